/*
 * Tracks whether a phone call is in progress and registers extra call-state listeners alongside
 * its own. One lazily created instance holds a built-in listener, which sets the in-progress flag
 * on off-hook and clears it on idle, plus a list of added listeners. Nothing is heard from the
 * telephony service until notifyCallStateChanged registers the built-in listener and every added
 * one for call-state events. removeListeners unregisters only the added listeners and then empties
 * the list.
 */
package com.welmelin.android.common;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class GSMCallStateHandler {

	private static final String TAG = "GSMCallStateHandler";
	
	private static GSMCallStateHandler instance = null;
	
	private List<PhoneStateListener> listeners = new ArrayList<PhoneStateListener>();
	
	private PhoneStateListener listener = new DefaultGSMCallListener();
	
	/**
	 * Starts false and stays false until the built-in listener is registered and receives a state;
	 * ringing leaves it unchanged, so it reflects only an active call.
	 */
	private boolean isGSMCallInProgress = false;
	
	private GSMCallStateHandler(){
		
	}
	
	public static GSMCallStateHandler getInstance() {
		if (instance == null) {
			instance = new GSMCallStateHandler();
		}
		
		return instance;
	}
	
	public void addListener(PhoneStateListener l) {
		Log.d(TAG, "addListener# add listener = " + l + " to listeners = " + listeners);
		listeners.add(l);
		Log.d(TAG, "addListener# added listeners = " + listeners);
	}
	
	public void removeListeners(Context context) {
		Log.d(TAG, "removeListeners#started");
		
		// When the service is null nothing is unregistered, but the list is still cleared below.
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr != null) {
			for (PhoneStateListener listener : listeners) {
				Log.d(TAG, "removeListeners# removing listener = " + listener + " from telephony manager");
				// The built-in listener is not in this list, so it keeps receiving call states
				// after removal.
				telMgr.listen(listener, PhoneStateListener.LISTEN_NONE);
			}
		}
		
		listeners.clear();
		Log.d(TAG, "removeListeners#finished");
	}
	
	public void notifyCallStateChanged(Context ctx) {
		Log.d(TAG, "notifyCallStateChanged#started");
		
		TelephonyManager telMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		
		telMgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		
		for (PhoneStateListener listener : listeners) {
			telMgr.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		
		Log.d(TAG, "notifyCallStateChanged#finished");
	}
	
	public boolean isGSMCallInProgress() {
		return isGSMCallInProgress;
	}
	
	private class DefaultGSMCallListener extends PhoneStateListener{
		
		private static final String TAG = "DefaultGSMCallListener";
		
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d(TAG, "CALL_STATE_IDLE");
				isGSMCallInProgress = false;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				Log.d(TAG, "CALL_STATE_OFFHOOK");
				isGSMCallInProgress = true;
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				Log.d(TAG, "CALL_STATE_RINGING");
				break;
			default:
				super.onCallStateChanged(state, incomingNumber);
			}
		}
	}
}
