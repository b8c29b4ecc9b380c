/*
 * Stand-in for the Cocos2d-x engine's activity (not the engine): a plain Activity with no GL view.
 * The "GL thread" is the UI thread here, so work queued for the engine runs in order after the
 * current message.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
