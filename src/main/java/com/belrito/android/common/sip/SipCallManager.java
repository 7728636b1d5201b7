/*
 * Keeps the app's list of SIP calls and which of them is current, turning user actions into calls
 * on TPJniManager and native callbacks (SipCallJniCallbacks) into Call state changes and
 * notifications to a single SipEventsListener. Every call lives in a CallInfoHolder, and
 * currentCallId picks the one that most actions act on; when that call ends it moves to the first
 * remaining call, or to -1 when none remain. Accepting a waiting call, swapping calls and placing
 * a second outgoing call all put the current call on hold first through explicitHoldCurrentCall,
 * and the hold result carries the action on. Incoming calls open VideoCallActivity with the call
 * id, tones come from CallTonePlayer, and contact details are filled in later by CallInfoLoader.
 */
package com.belrito.android.common.sip;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.VideoCallActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.contacts.CallInfoLoader;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.jni.SipCallJniCallbacks;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.CallInfoUpdateListener;
import com.belrito.android.common.listener.OperationListener;
import com.belrito.android.common.task.CallTonePlayer;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.GSMCallStateHandler;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

public class SipCallManager implements SipCallJniCallbacks {

	public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";
	public static final String TAG = Log.getTagClient(SipCallManager.class);

	/**
	 * Reads the application singleton when the field is initialised, so the application instance
	 * must exist before the manager is constructed.
	 */
	private ClientCommonApplication app = ClientCommonApplication.getInstance();
	private CallTonePlayer callTonePlayer;
	/**
	 * Holds only the most recent hold listener: each of explicitHold, acceptWaitingCall, swapCall
	 * and onOutgoingCall overwrites it.
	 */
	private OperationListener holdListener;
	private CallInfoHolder callHolder = new CallInfoHolder();
	private Ringtone ringtone;
	private TPJniManager jniManager;
	private Vibrator vibrator;
	/**
	 * At most one UI listener. Every notification checks it for null except the ones in
	 * acceptWaitingCall and swapCall.
	 */
	private SipEventsListener sipEventsListener;
	/**
	 * Id of the call that hold, mute, video, DTMF and transfer act on, or NO_CURRENT_CALL_ID (-1)
	 * when no call is selected.
	 */
	private int currentCallId;

	private static final int NO_CURRENT_CALL_ID = -1;
	/**
	 * onIncomingCall rejects a new call once the holder already has this many calls, so at most
	 * one call is current and one waits or is held.
	 */
	private static final int MAX_SUPPORTED_CALLS_COUNT = 2;

	public SipCallManager() {
		currentCallId = NO_CURRENT_CALL_ID;
		jniManager = app.getTPJniManager();
		vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * True while the holder has any call in any state: ringing, waiting, active or held.
	 */
	public synchronized boolean isCurrentlyCalling() {
		return !callHolder.getCallsList().isEmpty();
	}

	public void setUIListener(SipEventsListener sipEventsListener) {
		this.sipEventsListener = sipEventsListener;
	}

	/**
	 * Clears the listener only if it is the same one that is registered (equals), so a UI that is
	 * closing cannot remove a newer UI's listener.
	 */
	public void removeUIListener(SipEventsListener sipEventsListener) {
		if (this.sipEventsListener != null
				&& this.sipEventsListener.equals(sipEventsListener)) {
			Log.d(TAG, "[videocall] removeUIListener hash: "
					+ sipEventsListener.hashCode());
			this.sipEventsListener = null;
		}
	}

	/**
	 * Notification vibration pattern
	 */
	public void startVibrate() {
		// Per Vibrator.vibrate(long[], int), the values alternate off and on times in milliseconds
		// (wait 100, vibrate 10, wait 100, vibrate 100), and repeat index 0 loops the pattern
		// until cancelVibrate.
		long pattern[] = { 100, 10, 100, 100 };
		vibrator.vibrate(pattern, 0);
	}

	public void cancelVibrate() {
		if (null != vibrator) {
			vibrator.cancel();
		}
	}

	/**
	 * Terminates the call only if it was accepted, then removes it from the holder. If it was the
	 * current call, the current id moves to the first remaining call (see changeCurrentCallId).
	 */
	private synchronized void endCall(int callId) {
		Call endedCall = getCall(callId);

		if (endedCall != null && endedCall.isAccepted()) {
			endedCall.terminateCall();
		}

		callHolder.removeCall(callId);

		if (currentCallId == callId) {
			changeCurrentCallId();
		}
	}

	/**
	 * Passes NO_CURRENT_CALL_ID as the second call id, which finalizeTransferTalkFirst replaces
	 * with a real call, so this is the transfer made without a second call.
	 */
	public void transferCurrentCall(String sipUri) {
		jniManager.transferCall(currentCallId, NO_CURRENT_CALL_ID, sipUri);
	}

	/**
	 * Asks native code to hold callId and runs the result on a fresh named thread so the native
	 * callback thread is not blocked. For the current call the local Call is marked held before
	 * the caller's listener hears of success.
	 */
	private void explicitHold(final int callId,
			final OperationListener operationListener,
			final boolean isCurrentCall) {
		Log.d(TAG, "[videocall] explicitHold");

		holdListener = new OperationListener() {

			@Override
			public void operationSuccessed() {
				new Thread("ExplicitHoldOperationSuccessThread") {
					@Override
					public void run() {
						Log.d(TAG,
								"[videocall] operationSuccessed is called holdListener");
						if (isCurrentCall) {
							onExplicitHoldSuccess(operationListener);
						} else {
							operationListener.operationSuccessed();
						}
					}
				}.start();
			}

			@Override
			public void operationFailed() {
				new Thread("ExplicitHoldOperationFailedThread") {
					@Override
					public void run() {
						Log.d(TAG, "[videocall] onExplicitHoldFail is called");
						operationListener.operationFailed();
					}
				}.start();
			}

		};
		jniManager.holdCallWithListener(callId, holdListener);
	}

	/**
	 * Uses getCurrentCall() at the time of the callback, so currentCallId must not have moved
	 * between the hold request and its success.
	 */
	private void onExplicitHoldSuccess(OperationListener operationListener) {
		Log.d(TAG, "[videocall] onExplicitHoldSuccess is called");

		getCurrentCall().holdCall();
		operationListener.operationSuccessed();
	}

	/**
	 * Rejects in native code, marks the local call terminated, then drops it through endCall.
	 * endCall terminates again only if the call had been accepted.
	 */
	public void rejectCall(int callId) {
		Log.d(TAG, "2call rejectCall");
		
		jniManager.rejectCall(callId);
		Call rejectedCall = getCall(callId);
		if (rejectedCall != null) {
			rejectedCall.terminateCall();
		}
		
		endCall(callId);
	}

	/**
	 * The receiving area is set before the toggle thread starts so video has its display size. The
	 * false flag means add video, and removeVideo passes true.
	 */
	public void addVideo() {
		setReceivingArea();
		new ToggleVideoThread(false, getCurrentCall().getId()).start();
	}

	/**
	 * Clears the local video flag at once and only then starts the native toggle, so the UI reads
	 * the call as audio while the downgrade runs.
	 */
	public void removeVideo() {
		videoToAudio(currentCallId);
		new ToggleVideoThread(true, getCurrentCall().getId()).start();
	}

	/**
	 * Marks the call terminated before starting the hangup thread, so a second hangup on the same
	 * call does nothing. The conference flag goes to the thread with the id.
	 */
	public void hangupCall() {
		Call currentCall = getCurrentCall();

		if (currentCall != null && !currentCall.isTerminated()) {
			currentCall.terminateCall();
			new HangupThread(currentCall.getId(), currentCall.isConference())
					.start();
		}
	}

	/**
	 * Builds a line such as "audio codec: A; video codec: V; resolution: R; frames per second: F;
	 * ", leaving out empty parts and every video part for audio calls. Returns null when no
	 * current call has been accepted, or when any native query throws (such as a missing JNI
	 * method).
	 */
	public String getCallSettingsInfo() {
		try {
			if (hasCurrentCall() && getCurrentCall().isAccepted()) {
				StringBuffer sb = new StringBuffer();

				String audioCodec = jniManager.getCallAudioCodec(currentCallId);
				if (!TextUtils.isEmpty(audioCodec)) {
					sb.append("audio codec: " + audioCodec + "; ");
				}

				if (getCurrentCall().isVideo()) {
					String videoCodec = jniManager
							.getCallVideoCodec(currentCallId);
					if (!TextUtils.isEmpty(videoCodec)) {
						sb.append("video codec: " + videoCodec + "; ");
					}

					String resolution = jniManager
							.getCallVideoResolution(currentCallId);
					if (!TextUtils.isEmpty(resolution)) {
						sb.append("resolution: " + resolution + "; ");
					}

					String fps = jniManager.getCallVideoFPS(currentCallId);
					if (!TextUtils.isEmpty(fps)) {
						sb.append("frames per second: " + fps + "; ");
					}

				}
				return sb.toString();
			}
		} catch (Throwable e) {
			Log.e(TAG, "missing jni settings methods");
		}
		return null;
	}

	/**
	 * Assumes a current call exists. The local hold flag decides the direction, so a hold that is
	 * still in flight is read as already held.
	 */
	public void toggleHold() {
		if (getCurrentCall().isOnHold()) {
			resumeCall();
		} else {
			holdCall();
		}
	}

	/**
	 * Tells the UI, marks the call held locally, then sends the native hold off the caller thread.
	 * ToggleHoldThread gets false for hold and true for resume.
	 */
	private void holdCall() {
		if (sipEventsListener != null) {
			sipEventsListener.onExecuteCurrentCallHold();
		}
		getCurrentCall().holdCall();
		new ToggleHoldThread(false, currentCallId).start();
	}

	private void resumeCall() {
		if (sipEventsListener != null) {
			sipEventsListener.onExecuteCurrentCallResume();
		}
		getCurrentCall().resumeCall();
		new ToggleHoldThread(true, currentCallId).start();
	}

	/**
	 * Mute and unmute change the local flag first and then the native state of the current call.
	 * Both assume a current call exists.
	 */
	public void muteCall() {
		getCurrentCall().muteCall();
		jniManager.muteCall(currentCallId, true);
	}

	public void unmuteCall() {
		getCurrentCall().unmuteCall();
		jniManager.muteCall(currentCallId, false);
	}

	/**
	 * Null when currentCallId is -1 or names a call the holder no longer has.
	 */
	public synchronized Call getCurrentCall() {
		return callHolder.getCall(currentCallId);
	}

	/**
	 * Looks only at calls other than the current one; hasBackgroundVideoCall below does the same
	 * for video.
	 */
	public synchronized boolean hasBackgroundConference() {
		ArrayList<Call> callList = callHolder.getCallsList();
		int arraySize = callList.size();
		for (int i = 0; i < arraySize; ++i) {
			Call call = callList.get(i);

			if (null != call && call.getId() != currentCallId) {
				if (call.isConference()) {
					return true;
				}
			}
		}
		return false;
	}

	public synchronized boolean hasBackgroundVideoCall() {
		ArrayList<Call> callList = callHolder.getCallsList();
		int arraySize = callList.size();
		for (int i = 0; i < arraySize; ++i) {
			Call call = callList.get(i);

			if (null != call && call.getId() != currentCallId) {
				if (call.isVideo()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first conference call in holder order, current or not, or null if there is none.
	 */
	public synchronized Call getConfCall() {
		ArrayList<Call> callList = callHolder.getCallsList();
		int arraySize = callList.size();
		for (int i = 0; i < arraySize; ++i) {
			Call call = callList.get(i);

			if (null != call) {
				if (call.isConference()) {
					return call;
				}
			}
		}
		return null;
	}

	/**
	 * Makes the accepted call current before the native accept, so callbacks and getCurrentCall
	 * already see it.
	 */
	public void acceptIncomingAudioCall(int callId) {
		Log.e(TAG, "[videocall] 2call acceptIncoming " + callId);
		currentCallId = callId;
		jniManager.acceptIncomingAudioCall(callId);
		Log.e(TAG, "[videocall] 2call after acceptIncoming ");
	}

	/**
	 * currentCallId must be set before setReceivingArea, which reads it to pick the call whose
	 * video area is set.
	 */
	public void acceptIncomingVideoCall(int callId) {
		Log.d(TAG, "[videocall] acceptIncomingVideoCall");
		currentCallId = callId;
		setReceivingArea();
		jniManager.acceptIncomingVideoCall(callId);
	}

	/**
	 * Native confirmation of an accept: the call is started and the UI is told it is established.
	 * Unknown ids are ignored.
	 */
	@Override
	public void onIncomingCallAcceptedSuccess(int callId) {
		Call call = getCall(callId);

		if (call != null) {
			 if (call.isVideo()) {
				 videoToAudio(callId);
			 }

			call.startCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCallEstablished(call);
			}
		}
	}

	public void stopRingtone() {
		if (null != ringtone && ringtone.isPlaying()) {
			ringtone.stop();
		}
		if (null != callTonePlayer) {
			callTonePlayer.stopTone();
		}
	}

	/**
	 * No tone while a mobile (GSM) call is in progress. A waiting call gets the waiting tone;
	 * otherwise a ringing call plays the phone ringtone with the speaker on, and only if it is not
	 * already playing.
	 */
	public void startRingtone() {
		if (!GSMCallStateHandler.getInstance().isGSMCallInProgress()) {
			if (hasWaitingCall()) {
				callTonePlayer = new CallTonePlayer(app);
				callTonePlayer.playWaitingTone();
			} else if (hasRingingCall()) {
				ringtone = CallTonePlayer.getRingToneTypePhone(app);
				if (null != ringtone && !ringtone.isPlaying()) {
					jniManager.setSpeakerOn(true);
					ringtone.play();
				}
			}
		}
	}

	/**
	 * Reuses an existing CallTonePlayer, so stopRingtone can stop the ringback through the same
	 * instance.
	 */
	public void startRingBack() {
		if (null == callTonePlayer) {
			callTonePlayer = new CallTonePlayer(app);
		}
		callTonePlayer.playOutgoingTone();
	}

	public void sendDTMF(char dtmf) {
		jniManager.sendDTMF(getCurrentCall().getId(), dtmf, false);
	}

	/**
	 * Returns false without calling native code when there is no current call.
	 */
	public boolean rotateCamera(int degrees, boolean landscape) {
		return hasCurrentCall() ? jniManager.rotateCamera(getCurrentCall()
				.getId(), degrees, landscape) : false;
	}

	/**
	 * Holds the current call first and accepts the waiting call only on success. oldCall is read
	 * before acceptIncoming*Call moves currentCallId, so the listener gets both the held call and
	 * the new call.
	 */
	public void acceptWaitingCall(final boolean isVideo, final int callId) {
		Log.d(TAG, "[videocall] acceptWaitingCall");
		holdListener = new OperationListener() {

			@Override
			public void operationSuccessed() {
				Call oldCall = SipCallManager.this.getCurrentCall();
				Log.d(TAG, "[videocall] operationSuccessed");

				if (isVideo) {
					acceptIncomingVideoCall(callId);
				} else {
					acceptIncomingAudioCall(callId);
				}

				sipEventsListener.onAcceptWaitingCallSuccess(oldCall,
						getCurrentCall());
			}

			@Override
			public void operationFailed() {
				sipEventsListener.onAcceptWaitingCallFailed();
			}
		};

		explicitHoldCurrentCall(holdListener);
	}

	/**
	 * If the current call is already held, success runs at once on the caller's thread; otherwise
	 * it arrives later on a new thread from explicitHold. Assumes a current call exists.
	 */
	private void explicitHoldCurrentCall(OperationListener operationListener) {
		if (getCurrentCall().isOnHold()) {
			operationListener.operationSuccessed();
		} else {
			explicitHold(currentCallId, operationListener, true);
		}
	}

	/**
	 * Once the current call is held, callId becomes current and is resumed unless the remote side
	 * has it on hold. For example, swapping from call 3 to held call 5 holds 3, sets currentCallId
	 * to 5, resumes 5 and reports (3, 5).
	 */
	public void swapCall(final int callId) {
		holdListener = new OperationListener() {

			@Override
			public void operationSuccessed() {
				new Thread("swapCallHoldOperationSuccessThread") {
					@Override
					public void run() {
						Call oldCall = SipCallManager.this.getCurrentCall();
						currentCallId = callId;
						if (!getCurrentCall().isRemoteHold()) {
							resumeCall();
						}
						sipEventsListener
								.onSwapSuccess(oldCall, getCall(callId));
					}
				}.start();
			}

			@Override
			public void operationFailed() {
				new Thread("swapCallHoldOperationFailedThread") {
					@Override
					public void run() {
						sipEventsListener.onSwapFailed();
					}
				}.start();
			}
		};

		explicitHoldCurrentCall(holdListener);
	}

	/**
	 * Rejects at once when a call is already ringing or waiting, a mobile call is in progress, or
	 * two calls already exist. Otherwise the call is added as waiting if there is a current call
	 * and as ringing if not, and the call screen is opened.
	 */
	@Override
	public void onIncomingCall(int callId, String remoteParty, boolean isVideo) {
		Log.d(TAG, "[videocall] onIncomingCall from " + remoteParty);

		String sipUsername = extractSipUsername(remoteParty);

		if (hasRingingCall() || hasWaitingCall()
				|| GSMCallStateHandler.getInstance().isGSMCallInProgress()
				|| hasReachedMaxNumberOfCalls()) {
			rejectCall(callId);
		} else {
			// The contact starts empty and is filled in by the asynchronous lookup started below.
			ContactInfo contact = new ContactInfo();
			Call call;
			// state 4: waiting call, state 2: ringing call
			if (hasCurrentCall()) {
				call = new Call(callId, contact, 4, isVideo);
			} else {
				call = new Call(callId, contact, 2, isVideo);
			}
			callHolder.addCall(call);

			startContactInfoLookup(sipUsername, contact, call);
			sendCallIntent(callId);

			Log.finished(TAG, "incomeCallReceived()#finished");
		}
	}

	/**
	 * Returns "" for parties without "@" or marked anonymous. Otherwise it takes the text after
	 * "sip:" up to the first ";" or, failing that, the first ">". For example "\"Bob\"
	 * <sip:bob@host;transport=udp>" gives "bob@host". A party that begins with "sip:" (index 0) is
	 * left at "".
	 */
	private String extractSipUsername(String remoteParty) {
		String username = "";
		if (!remoteParty.contains("@") || remoteParty.contains("Anonymous") ||
				remoteParty.contains("anonymous")) {
			return username;
		}
		int beginUriIndex = remoteParty.indexOf("sip:");
		if (beginUriIndex > 0) {
			username = remoteParty.substring(beginUriIndex + 4,
					remoteParty.length());
			int endUriIndex = username.indexOf(";");
			if (endUriIndex > 0) {
				username = username.substring(0, endUriIndex);
			} else {
				endUriIndex = username.indexOf(">");
				if (endUriIndex > 0) {
					username = username.substring(0, endUriIndex);
				}
			}
		}
		return username;
	}

	/**
	 * When the loader reports new details, the UI gets the whole Call so it can redraw that call's
	 * contact.
	 */
	private void startContactInfoLookup(String remoteParty,
			ContactInfo contact, final Call call) {
		CallInfoLoader callInfoLoader = ClientCommonApplication.getInstance()
				.getCallInfoLoader();
		callInfoLoader.extractInfoForUri(contact, remoteParty,
				new CallInfoUpdateListener() {
					@Override
					public void onCallInfoUpdated() {
						if (SipCallManager.this.sipEventsListener != null) {
							SipCallManager.this.sipEventsListener
									.onCallInfoGathered(call);
						}
					}
				});
	}

	/**
	 * Starts VideoCallActivity from the application context with the call id as EXTRA_CALL_ID. The
	 * intent comes from createSingleTopActivityIntent.
	 */
	private void sendCallIntent(int callId) {
		Intent intent = IntentUtils.createSingleTopActivityIntent(app,
				VideoCallActivity.class);
		intent.putExtra(EXTRA_CALL_ID, callId);
		app.startActivity(intent);
	}

	public synchronized Call getCall(int id) {
		return callHolder.getCall(id);
	}

	/**
	 * State 2 marks a ringing call and state 4 a waiting call, per the comment in onIncomingCall.
	 */
	private synchronized boolean hasRingingCall() {
		ArrayList<Call> callList = callHolder.getCallsList();
		int arraySize = callList.size();
		for (int i = 0; i < arraySize; ++i) {
			Call call = callList.get(i);
			if (null != call && call.getState() == 2) {
				return true;
			}
		}
		return false;
	}

	private synchronized boolean hasWaitingCall() {
		ArrayList<Call> callList = callHolder.getCallsList();
		int arraySize = callList.size();
		for (int i = 0; i < arraySize; ++i) {
			Call call = callList.get(i);
			if (null != call && call.getState() == 4) {
				return true;
			}
		}
		return false;
	}

	/**
	 * For example, with one active call and one held call the size is 2, which reaches the limit.
	 */
	private synchronized boolean hasReachedMaxNumberOfCalls() {
		return callHolder.getCallsList().size() >= MAX_SUPPORTED_CALLS_COUNT;
	}

	/**
	 * Also false when currentCallId points at a call already removed from the holder.
	 */
	private boolean hasCurrentCall() {
		return getCurrentCall() != null;
	}

	/**
	 * -1 as the transfer-talk-first id marks an ordinary outgoing call.
	 */
	public void onOutgoingCall(boolean isVideo, String remoteContactUri) {
		onOutgoingCall(isVideo, remoteContactUri, -1);
	}

	/**
	 * The native layer assigns the call id before any hold, and the contact lookup starts at once.
	 * If a call is active it is held first and the new call starts on a new thread; if the hold
	 * fails the new call is never added to the holder and the UI and a toast report failure.
	 */
	public void onOutgoingCall(final boolean isVideo,
			final String remoteContactUri, int transferTalkFirstCallId) {

		app.getPaniHeaderInfoProvider().updatePaniHeaderInfo();

		final ContactInfo contact = new ContactInfo();
		int callId = jniManager.createOutgoingCall();
		final Call call = new Call(callId, contact, 1, isVideo,
				transferTalkFirstCallId);
		startContactInfoLookup(remoteContactUri, contact, call);

		if (hasCurrentCall()) {
			holdListener = new OperationListener() {

				@Override
				public void operationSuccessed() {
					new Thread("outgoingCallHoldOperationSuccessThread") {
						@Override
						public void run() {
							startNewCall(isVideo, remoteContactUri, call);
						}
					}.start();
				}

				@Override
				public void operationFailed() {
					new Thread("outgoingCallHoldOperationFailedThread") {

						@Override
						public void run() {
							if (sipEventsListener != null) {
								sipEventsListener.onOutgoingCallFailed(call);
							}

							BackgroundToast
									.show(app,
											app.getString(R.string.call_establish_failure));
						}
					}.start();
				}
			};

			explicitHoldCurrentCall(holdListener);
		} else {
			startNewCall(isVideo, remoteContactUri, call);
		}
	}

	/**
	 * The new call becomes current and is added to the holder. A transfer-talk-first call sends
	 * its INVITE directly without opening the call screen; any other call opens the call screen.
	 */
	private synchronized void startNewCall(final boolean isVideo,
			final String remoteContactUri, final Call newCall) {
		currentCallId = newCall.getId();
		callHolder.addCall(newCall);
		if (newCall.isTransferTalkFirst()) {
			startInviteThread(isVideo, remoteContactUri);
		} else {
			sendCallIntent(currentCallId);
		}
	}

	/**
	 * Sends the INVITE for currentCallId, so startNewCall must have set it first. The number
	 * becomes a SIP URI with the default domain, and video calls get their receiving area before
	 * the invite.
	 */
	public void startInviteThread(boolean isVideo, String remoteContactUri) {
		if (sipEventsListener != null) {
			sipEventsListener.onCallRinging();
		}
		if (isVideo) {
			setReceivingArea();
		}

		InviteListener inviteListener = new InviteListener();
		String s = ContactUtils.createSipUriWithDefaultDomain(app,
				remoteContactUri);
		new InviteThread(currentCallId, s, isVideo, inviteListener).start();
	}

	/**
	 * Receives the result of an InviteThread. Failure ends the call and shows a toast; success
	 * only starts the local call.
	 */
	private class InviteListener implements OnCallInviteFinishedListener {

		@Override
		public void onInviteFail(int callId) {
			// The call is fetched before endCall removes it, so the UI still gets the Call object.
			Call callToBeClosed = getCall(callId);
			endCall(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onOutgoingCallFailed(callToBeClosed);
			}

			BackgroundToast.show(app,
					app.getString(R.string.call_establish_failure));
		}

		@Override
		public void onInviteSuccessful(int callId) {
			final Call call = getCall(callId);
			if (null != call) {
				call.startCall();
			}
		}
	}

	/**
	 * Uses the full display size in pixels from DisplayMetrics, placed at origin (0, 0), as the
	 * area for currentCallId.
	 */
	public void setReceivingArea() {
    WindowManager wm = (WindowManager)app.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    Log.d(TAG, "setReceivingArea metWi:"+metrics.widthPixels + " wi " + display.getWidth() + " metHi:" + metrics.heightPixels + " hi " + display.getHeight());
    jniManager.setReceivingArea(currentCallId, 0, 0, metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * Transfers the background call saved in the current call's transfer-talk-first id to the
	 * current call, using the first remote contact's default number as a SIP URI with the default
	 * domain.
	 */
	public void finalizeTransferTalkFirst() {
		Call currentCall = getCurrentCall();
		int bgCallId = currentCall.getTransferTalkFirstId(); //background call id
		String number = currentCall.getRemoteContactInfosList().get(0).getDefaultNumber();
		number = ContactUtils.createSipUriWithDefaultDomain(app, number);
    jniManager.transferCall(bgCallId, currentCallId, number);
	}

	/**
	 * These helpers only change the local video flag and never call native code. They assume the
	 * call exists.
	 */
	private synchronized void videoToAudio(int callId) {
		Call call = callHolder.getCall(callId);
		call.setVideo(false);
	}

	private synchronized void audioToVideo(int callId) {
		Call call = callHolder.getCall(callId);
		call.setVideo(true);
	}

	/**
	 * With no current call this reports not outgoing, and isIncomingCall reports incoming, so the
	 * screen treats a call that is only ringing as incoming.
	 */
	public boolean isOutgoingCall() {
		return currentCallId == NO_CURRENT_CALL_ID ? false
				: isOutgoingCall(currentCallId);
	}

	private synchronized boolean isOutgoingCall(int callId) {
		Call call = callHolder.getCall(callId);
		return call.isOutgoing();
	}

	public boolean isIncomingCall() {
		return currentCallId == NO_CURRENT_CALL_ID ? true
				: isIncomingCall(currentCallId);
	}

	private synchronized boolean isIncomingCall(int callId) {
		Call call = callHolder.getCall(callId);
		return !call.isOutgoing();
	}

	/**
	 * With no current call, such as an incoming call not yet accepted, the answer comes from the
	 * first call in the holder; false if the holder is empty.
	 */
	public synchronized boolean isVideoCall() {
		boolean result = false;
		if (currentCallId == NO_CURRENT_CALL_ID) {
			ArrayList<Call> callsList = callHolder.getCallsList();
			if (!callsList.isEmpty()) {
				Call incomingCall = callsList.get(0);
				result = incomingCall.isVideo();
			}
		} else {
			result = isVideoCall(currentCallId);
		}
		return result;
	}

	/**
	 * Adds the participant's contact to the current call after the native request.
	 * onConferenceCreateSuccess looks up the details of this last-added contact, and the failure
	 * callbacks remove it.
	 */
	public void createConference(ContactInfo newParticipant) {
		Log.d(TAG, "conf: addConfParticipant");
		jniManager.createConference(currentCallId,
				newParticipant.getDefaultNumber());
		getCurrentCall().addRemoteContactInfo(newParticipant);
	}

	/**
	 * Starts the contact lookup for the participant against the current call before the native
	 * add, so the UI can update when details arrive.
	 */
	public void addConfParticipant(ContactInfo newParticipant) {
		Log.d(TAG, "conf: addConfParticipant");
		String participantNumber = newParticipant.getDefaultNumber();
		startContactInfoLookup(participantNumber, newParticipant,
				getCurrentCall());
		jniManager.addParticipantToConference(currentCallId,
				participantNumber);
	}

	private synchronized boolean isVideoCall(int callId) {
		Call call = callHolder.getCall(callId);
		return call.isVideo();
	}

	public boolean isVoiceIncomingCall(int callId) {
		return isIncomingCall(callId) && !isVideoCall(callId);
	}

	private boolean isVideoOutgoingCall(int callId) {
		return isOutgoingCall(callId) && isVideoCall(callId);
	}

	/**
	 * With no current call this reads the first call in the holder, so at least one call must
	 * exist.
	 */
	public synchronized boolean isCallAccepted() {
		boolean callAccepted;
		if (currentCallId == NO_CURRENT_CALL_ID) {
			Call incomingCall = callHolder.getCallsList().get(0);
			callAccepted = isCallAccepted(incomingCall.getId());
		} else {
			callAccepted = isCallAccepted(currentCallId);
		}
		return callAccepted;
	}

	public synchronized boolean isCallAccepted(int callId) {
		Call call = callHolder.getCall(callId);
		return call.isAccepted();
	}

	/**
	 * Falls back to the first call in holder order. For example, ending current call 3 while call
	 * 5 is held makes 5 current, and no resume is sent.
	 */
	private synchronized void changeCurrentCallId() {
		ArrayList<Call> callsList = callHolder.getCallsList();
		if (callsList.isEmpty()) {
			currentCallId = NO_CURRENT_CALL_ID;
		} else {
			currentCallId = callsList.get(0).getId();
		}
	}

	/**
	 * Starts the call and merges any identity the answer carries: name and URI both replace the
	 * first contact's fields, a name alone replaces the name, and a URI alone starts a new lookup.
	 * A video call answered without video goes back to audio before the UI hears the result.
	 */
	@Override
	public synchronized void onOutgoingCallAnswered(int callId,
			boolean hasVideo, String newSipUri, String newName) {
		boolean hasNewName = true, hasNewUri = true;
		Log.v(TAG, "CallEventDispatcher#onOutgoingCallAnswered#");
		Call call = callHolder.getCall(callId);
		if (call != null) {
			call.startCall();

			if (TextUtils.isEmpty(newSipUri)) {
				hasNewUri = false;
			}
			if (TextUtils.isEmpty(newName)) {
				hasNewName = false;
			}

			if (hasNewName && hasNewUri) {
				ContactInfo contact = call
						.getRemoteContactInfosList().get(0);
				contact.setDisplayName(newName);
				contact.setNumber(newSipUri);

				if (sipEventsListener != null) {
					sipEventsListener.onCallInfoGathered(call);
				}
			} else if (hasNewName) {
				ContactInfo contact = call
						.getRemoteContactInfosList().get(0);
				contact.setDisplayName(newName);

				if (sipEventsListener != null) {
					sipEventsListener.onCallInfoGathered(call);
				}
			} else if (hasNewUri) {
				ContactInfo contact = call
						.getRemoteContactInfosList().get(0);
				startContactInfoLookup(newSipUri, contact, call);
			}

			if (sipEventsListener != null) {
				sipEventsListener.onCallEstablished(call);
			}

			if (isVideoOutgoingCall(callId)) {
				if (!hasVideo) {
					videoToAudio(callId);
				}

				if (sipEventsListener != null) {
					sipEventsListener.onVideoInviteAnswered(hasVideo);
				}
			}
		}
	}

	/**
	 * Only calls the manager still tracks are reported, so a rejection after a local hangup has
	 * removed the call causes no UI event. The true flag marks a rejection and onCallTerminated
	 * passes false.
	 */
	@Override
	public void onOutgoingCallRejected(int callId) {
		Log.v(TAG, "onOutgoingCallRejected#");
		Call terminatedCall = getCall(callId);
		if (terminatedCall != null) {
			endCall(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(true, terminatedCall);
			}
		}
	}

	@Override
	public synchronized void onCallTerminated(int callId) {
		Log.v(TAG, "onCallTerminated#");
		Call terminatedCall = callHolder.getCall(callId);
		if (terminatedCall != null) {
			endCall(callId);
			if (sipEventsListener != null) {
				sipEventsListener.onCallTerminated(false, terminatedCall);
			}
		}
	}

	/**
	 * Puts a call that is not held on hold when it is a background call (for example one the
	 * remote side resumed) or when a mobile call is in progress. A background call only changes
	 * its local flag, while the current call goes through holdCall, which also tells native code
	 * and the UI.
	 */
	public void onCallHoldUpdated(int callId) {
		Log.d(TAG, "onCallHoldUpdated#" + callId);
		Call call = getCall(callId);
		if (call != null) {
			final boolean isGsmCallInProgress = GSMCallStateHandler
					.getInstance().isGSMCallInProgress();
			if (!call.isOnHold()
					&& (isGsmCallInProgress || callId != currentCallId)) {
				Log.d(TAG,
						"onCallHoldUpdated# puts background call on hold "
								+ "if remote resumed or puts current call on hold if gsm call is active");
				Log.d(TAG, "onCallHoldUpdated# currentCall " + currentCallId
						+ " bgCall " + callId);
				if (callId != currentCallId) {
					call.holdCall();
				} else {
					holdCall();
				}

				if (isGsmCallInProgress) {
					BackgroundToast.show(
							app,
							app.getString(R.string.autohold_by_mobile_call_in_progress));
				}
			}
			// The UI is refreshed only for the current call, since it shows that call.
			if (sipEventsListener != null && callId == currentCallId) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	/**
	 * Holds the current SIP call when a mobile call is answered, but only if it was accepted and
	 * is not already on hold.
	 */
	public void onMobileCallAnswered() {
		if (hasCurrentCall() && getCurrentCall().isAccepted()
				&& !getCurrentCall().isOnHold()) {
			holdCall();
		}
	}

	/**
	 * Sets the local video flag and reports the answer. The call screen is refreshed only when the
	 * upgraded call is current.
	 */
	@Override
	public void onUpgradeToVideoAccepted(int callId) {
		Call call = getCall(callId);
		if (call != null) {
			audioToVideo(callId);

			if (sipEventsListener != null) {
				sipEventsListener.onVideoInviteAnswered(true);
			}

			if (sipEventsListener != null && callId == currentCallId) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	/**
	 * If the call had video, the remote side dropped it. If it did not, this is the reply to a
	 * local upgrade request, reported as a declined video invite.
	 */
	@Override
	public void onDowngradeToAudio(int callId) {
		Call call = getCall(callId);
		if (call != null) {
			if (call.isVideo()) {
				videoToAudio(callId);

				if (sipEventsListener != null) {
					sipEventsListener.onDowngradedToAudio();
				}
			} else {
				if (sipEventsListener != null) {
					sipEventsListener.onVideoInviteAnswered(false);
				}
			}

			if (sipEventsListener != null && callId == currentCallId) {
				sipEventsListener.onCallUpdated(call);
			}
		}
	}

	/**
	 * Asks the user only when video is licensed and no other call already has video; otherwise
	 * native code rejects the invite. The user's answer sets the local flag before the native
	 * accept or reject, and an accept also sets the receiving area.
	 */
	@Override
	public void onVideoInvite(final int callId) {
		final Call call = getCall(callId);
		if (call != null) {
			if (LicenseManager.getInstance().isVideoLicensed()
					&& !hasBackgroundVideoCall()) {
				if (sipEventsListener != null) {
					sipEventsListener.askForVideoUpgrade(call,
							new VideoUpgradeListener() {

								@Override
								public void rejectVideoUpgrade() {
									videoToAudio(callId);
									jniManager.rejectVideoInvite(callId);
								}

								@Override
								public void acceptVideoUpgrade() {
									audioToVideo(callId);
									setReceivingArea();
									jniManager.acceptVideoInvite(callId);
								}

							});
				}
			} else {
				Log.v(TAG, "reject upgrade to video");
				jniManager.rejectVideoInvite(callId);
			}
		}
	}

	/**
	 * Marks the remote hold, tells the UI, then runs onCallHoldUpdated so the current-call and
	 * mobile-call hold rules are applied.
	 */
	@Override
	public synchronized void onRemoteHold(int callId) {
		final Call call = callHolder.getCall(callId);
		if (call != null) {
			call.remoteHoldCall();
			if (sipEventsListener != null) {
				sipEventsListener.onRemoteHold();
			}
			onCallHoldUpdated(callId);
		}
	}

	/**
	 * The remote-resume event goes to the UI only for the current call and only while no mobile
	 * call is active, because onCallHoldUpdated will hold the call again in that case.
	 */
	@Override
	public synchronized void onRemoteResume(int callId) {
		final Call call = callHolder.getCall(callId);
		if (call != null) {
			call.resumeCall();
			if (sipEventsListener != null && callId == currentCallId
					&& !GSMCallStateHandler.getInstance().isGSMCallInProgress()) {
				sipEventsListener.onRemoteResume();
			}
			onCallHoldUpdated(callId);
		}
	}

	/**
	 * Marks the current call as a conference and looks up details for the participant that
	 * createConference just added.
	 */
	@Override
	public void onConferenceCreateSuccess() {
		Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			currentCall.startConference();
			String participantNumber = getCurrentCall()
					.getLastConferenceContact().getDefaultNumber();
			startContactInfoLookup(participantNumber, getCurrentCall()
					.getLastConferenceContact(), getCurrentCall());
			if (sipEventsListener != null) {
				sipEventsListener.onCreateConferenceSuccess();
			}
		}
	}

	/**
	 * Drops the participant added by createConference and resumes the current call.
	 */
	@Override
	public void onConferenceCreateFailed() {
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			currentCall.removeLastConferenceContact();
			resumeCall();
			if (sipEventsListener != null) {
				sipEventsListener.onCreateConferenceFailed();
			}
		}
	}

	@Override
	public void onConferenceParticipantAddSuccess() {
		if (sipEventsListener != null) {
			sipEventsListener.onAddConferenceParticipantSuccess();
		}
	}

	/**
	 * After removing the failed participant, the conference call is sent back so the UI redraws
	 * its participant list.
	 */
	@Override
	public void onConferenceParticipantAddFailed() {
		Call currentCall = getCurrentCall();
		if (currentCall != null) {
			currentCall.removeLastConferenceContact();
			if (sipEventsListener != null) {
				sipEventsListener.onAddConferenceParticipantFailed();
				sipEventsListener.onCallInfoGathered(getConfCall());
			}
		}
	}

	/**
	 * Resumes the current call when the native transfer fails, then tells the UI.
	 */
	@Override
	public void onTransferFailed() {
		if (hasCurrentCall()) {
			resumeCall();
			if (sipEventsListener != null) {
				sipEventsListener.onTransferFailed();
			}
		}
	}

	/**
	 * Iterates over a clone because onCallTerminated removes each call from the holder's list. The
	 * nested synchronized calls work because Java monitors are reentrant.
	 */
	public synchronized void onSipConnectionLost() {
		@SuppressWarnings("unchecked")
		ArrayList<Call> callList = (ArrayList<Call>) callHolder.getCallsList()
				.clone();
		int arraySize = callList.size();
		for (int i = 0; i < arraySize; ++i) {
			Call call = callList.get(i);
			if (null != call) {
				onCallTerminated(call.getId());
			}
		}
	}
	
	
	/**
	 * Sends the request through the UI listener while one is registered, and otherwise straight to
	 * native code. Returns -1 only if neither path sets a value.
	 */
	public int nativeProxyUI( int type, int a, int b, int c ){
	  Log.d(TAG, "[videocall] nativeProxyUI");
		int rez=-1;
		if( sipEventsListener!=null ){
		  rez=sipEventsListener.nativeProxyUI( type,  a,  b,  c );
		}else {
		  Log.d(TAG, "[videocall] nativeProxyUI direct call, VideoCallActivity is destroyed");
			TPJniManager	tpJniManager=ClientCommonApplication.getInstance().getTPJniManager();
			rez=tpJniManager.UItoNativeCall( type,  a,  b,  c);
		}
		return rez;
	}

}
