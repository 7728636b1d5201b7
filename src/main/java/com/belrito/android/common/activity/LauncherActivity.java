/*
 * Routes every app launch to the right screen and then finishes itself. If the native libraries
 * are not loaded it shows a toast and stops. Otherwise it opens login when logged out, the video
 * call screen during a call, or the main screen, and the main screen gets the launch intent's
 * extras and action. onNewIntent repeats the same routing.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.Log;

/**
 * Activity to handle shared application startup operations.
 */
public class LauncherActivity extends Activity{

    private static final String TAG = Log.getTagClient(LauncherActivity.class);
    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()#started this=" + toString());
		super.onCreate(savedInstanceState);
		
		// Without the native libraries the app cannot run here, so it only shows a message and
		// closes.
		if (!ClientCommonApplication.areLibsLoaded()){
			Toast.makeText(LauncherActivity.this, getString(R.string.application_not_compatible), Toast.LENGTH_LONG).show();
			finish();
		}else{
			// The no-title feature is requested before any content is set, since it has no effect
			// later.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			Intent intent = getIntent();
			startNeededActivity(intent);

			// Finishing right after starting the target keeps the launcher out of the back stack.
			finish();
		}
	}

	@Override
	protected void onStop() {
		// The application is told of both stop and resume so it can track whether an activity is
		// visible.
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		ClientCommonApplication.getInstance().notifyActivityStateChanged();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A new launch while this instance exists is routed the same way as in onCreate.
		startNeededActivity(intent);
        finish();
	}
	
	private void startNeededActivity(Intent intent){
		if(app.isLoggedIn() == false){
			// TSM is set up before login is shown.
			app.initTSM(this);
			startLoginActivity();
		}else{
			if(app.getSipCallManager().isCurrentlyCalling()){
				startCallActivity();
			}else{
				startMainActivity(intent);
			}
		}
		
	}
	
	/**
     * Start the application login screen activity.
     */
    private void startLoginActivity() {
        Intent loginIntent = IntentUtils.createSingleTopActivityIntent(app, LoginActivity.class);
        loginIntent.putExtra("requestCode", 0);
        startActivity(loginIntent);
    }
    
    /**
     * Start the application call screen activity.
     */
    private void startCallActivity() {
    	Intent callActivityIntent = IntentUtils.createSingleTopActivityIntent(app, VideoCallActivity.class);
    	// The call screen gets the id of the call in progress.
    	callActivityIntent.putExtra(SipCallManager.EXTRA_CALL_ID, app.getSipCallManager().getCurrentCall().getId());
        startActivity(callActivityIntent);
    }

    /**
     * Start the application main screen activity.
     */
    private void startMainActivity(Intent launcherIntent) {
    	Intent mainIntent = IntentUtils.createSingleTopActivityIntent(this, MainActivity.class);
    	if(launcherIntent != null)
    	{
    		// The launch intent's extras and action are passed on so the main screen can act on
    		// what started the app.
    		mainIntent.putExtras(launcherIntent);
    		mainIntent.setAction(launcherIntent.getAction());
    	}
        startActivity(mainIntent);
    }
}
