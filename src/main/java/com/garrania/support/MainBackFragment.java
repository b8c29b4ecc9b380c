/*
 * Adds a full-screen background layout over the activity content and removes it again by tag,
 * using the same fragment transactions as the login screen.
 */
package com.garrania.support;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hireal.tfsg.ggp.R;

public class MainBackFragment extends Fragment{
	public static final String TAG = "mainback";
	private View thisView;
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
    	thisView = inflater.inflate(R.layout.main_background, container, false);
        return thisView;
    }
    
    /**
     * The add does not check for an existing instance, so two calls stack two fragments, and
     * detachFrom removes only the one found by tag.
     */
    public static void attachTo(Activity activity) {
        android.app.FragmentManager fm = activity.getFragmentManager();
        android.app.FragmentTransaction ft = fm.beginTransaction();
        MainBackFragment f = new MainBackFragment();
 
        ft.add(android.R.id.content, f, TAG);
        ft.commitAllowingStateLoss();
    }
    public static void detachFrom(Activity activity) {
        android.app.FragmentManager fm = activity.getFragmentManager();
        Fragment f = fm.findFragmentByTag(TAG);
        if (f != null) {
            android.app.FragmentTransaction ft = fm.beginTransaction();
            ft.remove(f);
            ft.commitAllowingStateLoss();
        }
    }
}
