package com.belrito.android.common.activity;

import android.app.ListActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;

/**
 * List activity that reports visibility changes and every key, touch and trackball event to the
 * application's idle state manager.
 */
public class BaseListActivity extends ListActivity {

	private static final String TAG = Log.getTagClient(BaseListActivity.class);

	@Override
	protected void onStop() {
		Log.started(TAG, "onStop()#started");

		// notify idle state manager about activity changes
		ClientCommonApplication.getInstance().notifyActivityStateChanged();

		super.onStop();

		Log.finished(TAG, "onStop()#finished");
	}

	@Override
	protected void onResume() {
		Log.detector(TAG, "onResume()#started");

		// notify idle state manager about activity changes
		ClientCommonApplication.getInstance().notifyActivityStateChanged();

		super.onResume();

		Log.detector(TAG, "onResume()#finished");
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.detector(TAG, "dispatchKeyEvent()#started");

		// handle in user action in Idle State manager
		ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();

		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.detector(TAG, "dispatchTouchEvent()#started");

		// handle in user action in Idle State manager
		ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		Log.detector(TAG, "dispatchTrackballEvent()#started");

		// handle in user action in Idle State manager
		ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();

		return super.dispatchTrackballEvent(ev);
	}

}
