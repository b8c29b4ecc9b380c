/*
 * Shows a login screen over the host activity's content and reports the outcome to a listener.
 * attachTo stores the listener in a static field and adds the fragment. onCreateView then resolves
 * the layout and button ids by name and picks which buttons are visible from Bridge flags. onClick
 * dispatches on those ids to one of three paths: Facebook login through the shared
 * callbackManager, a guest confirmation dialog, or reuse of cached Facebook credentials. Each path
 * that completes calls LoginCompleteListener.onLoginResult. detachFrom removes the fragment again
 * by its tag.
 */
package com.garrania.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garrania.plugin.Bridge;

import java.util.Arrays;

public class LoginFragment extends Fragment implements View.OnClickListener{
	/**
	 * The layout and button ids are looked up by name with getIdentifier at runtime, so these
	 * resource names must exist in the app package.
	 */
	private static final String LAYOUT_NAME = "activity_login";
    private static final String FRAG_TAG = "loginFrag";
    private static final String PERMISSION = "public_profile";
    /**
     * Static, so it is shared by every instance and the last attachTo call wins; each click path
     * reads it, so attachTo must have run before any button is pressed.
     */
    private static LoginFragment.LoginCompleteListener _loginCompleteListener;
    private final static String FLAG= "Login";
    
    private Activity _activity;
    private View _view;
    /**
     * These ids stay 0 until onCreateView resolves them; onClick compares the clicked view's id
     * against them to choose a path.
     */
    private int _btn_FB_id = 0;
    private int _btn_guest_id = 0;
    private int _btn_FB_default_id = 0;
    private ImageButton _btn_FB = null;
    private ImageButton _btn_guest = null;
    private ImageButton _btn_FB_default = null;
    /**
     * Created once when the class loads and shared by all instances; onActivityResult forwards to
     * it, and the Facebook callback is registered on it.
     */
    public static CallbackManager callbackManager = CallbackManager.Factory.create();
	
    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup viewGroup, Bundle saveIdInstanceState){
    	// The host activity is read again here, replacing the value attachTo set before the
    	// fragment was attached.
    	_activity = getActivity();
    	String packageName = _activity.getPackageName();
    	int activity_login = _activity.getResources().getIdentifier(LAYOUT_NAME,"layout",packageName);
    	_btn_FB_id = _activity.getResources().getIdentifier("imageButtonFB", "id", packageName);
        _btn_guest_id = _activity.getResources().getIdentifier("imageButtonYK", "id", packageName);
        _btn_FB_default_id = _activity.getResources().getIdentifier("imageButtonFBdefault", "id", packageName);
    	_view = inflater.inflate(activity_login, viewGroup, false);
        _btn_FB = _view.findViewById(_btn_FB_id);
        _btn_guest = _view.findViewById(_btn_guest_id);
        _btn_FB_default = _view.findViewById(_btn_FB_default_id);
        
        // In default mode only the cached-credential button works; the other two are INVISIBLE, so
        // they still take up layout space.
        if(Bridge.isDefaultFbLogin()){
        	_btn_guest.setVisibility(View.INVISIBLE);
        	_btn_FB.setVisibility(View.INVISIBLE);
        	_btn_FB_default.setOnClickListener(this);
        }else{
        	_btn_FB_default.setVisibility(View.INVISIBLE);
        	String isLoginByFacebook = Bridge.getFacebookCache("isLoginByFacebook");
        	// A cached flag of "1" hides the guest button and centres the Facebook button with
        	// fresh RelativeLayout params, which replace any rules the layout file gave it.
        	if("1".equals(isLoginByFacebook)){
        		_btn_guest.setVisibility(View.INVISIBLE);
        		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); 
        		params.addRule(RelativeLayout.CENTER_IN_PARENT);     
        		_btn_FB.setLayoutParams(params);
        	}
        	_btn_FB.setOnClickListener(this);
        	_btn_guest.setOnClickListener(this);
        }
        return _view;
    }
    
    public interface LoginCompleteListener{
        void onLoginResult(LoginFragment loginFrag,boolean isSuccess,String UID,String Session);
    }

    /**
     * The listener is stored before the transaction commits, and the fragment is added on top of
     * android.R.id.content. commitAllowingStateLoss lets the add go through even after the
     * activity has saved its state.
     */
    public static void attachTo(Activity activity, LoginFragment.LoginCompleteListener loginCompleteListener) {
        android.app.FragmentManager fm = activity.getFragmentManager();
        android.app.FragmentTransaction ft = fm.beginTransaction();
        LoginFragment f = new LoginFragment();
        f._activity = activity;
        _loginCompleteListener = loginCompleteListener;
 
        ft.add(android.R.id.content, f, FRAG_TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Does nothing if no fragment with the tag is found.
     */
    public static void detachFrom(Activity activity) {
        android.app.FragmentManager fm = activity.getFragmentManager();
        Fragment f = fm.findFragmentByTag(FRAG_TAG);
        if (f != null) {
            android.app.FragmentTransaction ft = fm.beginTransaction();
            ft.remove(f);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the result of the login activity to the shared callbackManager, which fires the
        // registered FacebookCallback.
        if (callbackManager != null) {
        	callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        try {
        
	        int id = v.getId();
	        if(id == _btn_FB_id)  {
	            
	            // App event activation uses the Application of GameActivity.instance rather than
	            // this fragment's activity.
	            AppEventsLogger.activateApp(GameActivity.instance.getApplication());        
	            LoginManager loginManager = LoginManager.getInstance();
	            //清理登录cookie
	            loginManager.logOut();
	            loginManager.setDefaultAudience(loginManager.getDefaultAudience());
	            loginManager.setLoginBehavior(loginManager.getLoginBehavior());
	            // Passing this fragment makes the login result come back through this fragment's
	            // onActivityResult.
	            loginManager.logInWithReadPermissions(this, Arrays.asList(PERMISSION));
	            // A new callback is registered on the shared callbackManager on every press of
	            // this button.
	            LoginManager.getInstance().registerCallback(callbackManager, 
	                    new FacebookCallback<LoginResult>() {
	                        @Override
	                        public void onSuccess(LoginResult loginResult) {
	                            Log.i("as", "login success");
	                            AccessToken accessToken = loginResult.getAccessToken();
	                            String uid = accessToken.getUserId();
	                            String session = accessToken.getToken();
	                            String appid = accessToken.getApplicationId();
	                            
	                            // The user id and token are stored under "openID" and "token",
	                            // which the default button reads back later in onClick.
	                            Bridge.addFacebookCache("appID", appid);
	                            Bridge.addFacebookCache("openID", uid);
	                            Bridge.addFacebookCache("token", session);
	                             
	                            // On success, UID is the Facebook user id and Session is the
	                            // access token string.
	                            _loginCompleteListener.onLoginResult(LoginFragment.this, true,uid,session );
	                        }
	
	                        @Override
	                        public void onCancel() {
	                            // Cancel only logs, so the listener is not called and the screen
	                            // stays up.
	                            Log.i("as", "login cancle");
	                        }
	
	                        // 发生错误
	                        @Override
	                        public void onError(FacebookException exception) {
	                            Log.i("as", "login error");
	                            // An authorization error logs the user out so the next attempt
	                            // starts fresh; any other error is only logged.
	                            if(exception instanceof FacebookAuthorizationException){
	                            	LoginManager.getInstance().logOut(); 
	                            }
	                        }
	                    });
	            
	        }else if(id == _btn_guest_id){     
	            showYKTipAlert();
	        }else if(id == _btn_FB_default_id){
	        	// Reuses the cached values stored by an earlier Facebook success and always
	        	// reports success.
	        	String uid = Bridge.getFacebookCache("openID");
	            String session = Bridge.getFacebookCache("token");
	            _loginCompleteListener.onLoginResult(LoginFragment.this, true,uid,session );
	        }
        } catch ( Exception e) {
        	// Any exception in the click paths is reported as a failure with empty UID and
        	// Session.
        	_loginCompleteListener.onLoginResult(LoginFragment.this, false,"","" );
		} 
        
    }


    private void showYKTipAlert(){
    	
        // The dialog is shown before its content is set on the window, and the buttons are found
        // in that window afterwards, so the lookups must come after setContentView.
        final AlertDialog dlg = new AlertDialog.Builder(_activity).create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
        Window window = dlg.getWindow();
       
        String packageName = _activity.getPackageName();
        int mydialog = _activity.getResources().getIdentifier("mydialog","layout",packageName);
        
        window.setContentView(mydialog);
        
        // swallow every key so the dialog can only be closed by its buttons
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener(){
  
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                KeyEvent event) {
                return true;
            }
        });
        
        Button btn_ok = window.findViewById(_activity.getResources().getIdentifier("btn_ok", "id", packageName));
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog closes first. The listener is then called on a new background thread,
                // so it runs off the UI thread, with the hashed device id as UID and an empty
                // session.
                dlg.cancel();
                new Thread(new Runnable() {
                    public void run() {
                        _loginCompleteListener.onLoginResult(LoginFragment.this, true, Bridge.getHashDeviceId(),"" );
                    }
                }).start();
            } 
        });    
        
        Button btn_cancel = window.findViewById(_activity.getResources().getIdentifier("btn_cancel", "id", packageName));
        btn_cancel.setOnClickListener(new View.OnClickListener(){
             public void onClick(View v) {
                // Cancel only closes the dialog; the listener is not called.
                dlg.cancel();
             } 
         });                     
    }
}
