/*
 * Turns each received broadcast into a CALL_STATE_CHANGED message that carries the receiving
 * context. The handler then asks the call-state handler singleton to register its telephony
 * listeners.
 */
package com.welmelin.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.belrito.android.utils.Log;

public class GSMCallStateReceiver extends BroadcastReceiver {
	
	private static final String TAG = "GSMCallStateReceiver";
	
	public static final int CALL_STATE_CHANGED = 0;
	
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CALL_STATE_CHANGED:
				GSMCallStateHandler.getInstance().notifyCallStateChanged((Context) msg.obj);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		};
	};
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive#started");
		// Posting instead of calling directly defers the registration to the handler's looper
		// thread, after onReceive has returned.
		Message msg = mHandler.obtainMessage(CALL_STATE_CHANGED);
		msg.obj = context;
		mHandler.sendMessage(msg);
		Log.d(TAG, "onReceive#finished");
	}
}
