/*
 * Base activity that reports its lifecycle and user input to the shared application object. onStop
 * and onResume tell the application that the activity state changed, and each key, touch or
 * trackball dispatch first reports usage to the idle state manager and then runs the normal
 * dispatch. Subclasses keep this reporting only if they call through to these overrides.
 */
package com.welmelin.android.common;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;

/**
 * The base Activity of all activities
 */
public abstract class ActivityBase extends Activity
{
	private static final String TAG = Log.getTagClient(ActivityBase.class);
	
	@Override
	protected void onStop() {
		Log.started(TAG, "onStop()");
		
		// Notified before super.onStop(), while onResume notifies only after super.onResume() has
		// run.
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		Log.detector(TAG, "onResume()");
		
		super.onResume();
		
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent ev){
		Log.detector(TAG, "dispatchKeyEvent()#started");
		// Usage is recorded before the event reaches any view, so it counts even when a view
		// consumes the event.
		ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
		return super.dispatchKeyEvent(ev);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.detector(TAG, "dispatchTouchEvent()#started");
		ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev){
		Log.detector(TAG, "dispatchTrackballEvent()#started");
		ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
		return super.dispatchTrackballEvent(ev);
	}
}
