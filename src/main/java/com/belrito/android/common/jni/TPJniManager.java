/*
 * Connects a native library to the app. It declares the native methods the app calls, and event
 * methods that pass events on to the application's call and connection managers. Most event
 * methods log on the calling thread and then queue a task on the single-thread pool, so handling
 * happens later, one task at a time. The application singleton is looked up only when each task
 * runs. Methods that must return a value, and those that only log or show a toast, work directly
 * on the calling thread instead.
 */
package com.belrito.android.common.jni;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.connection.PaniHeaderInfo;
import com.belrito.android.common.listener.OperationListener;
import com.belrito.android.service.FailbackTimerService;
import com.belrito.android.service.WiFiWakeService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.util.DnsSrvUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Only SipConnectionJniCallbacks is declared here. The call-event methods match
 * SipCallJniCallbacks by name and signature, but the class does not implement that interface, so
 * the compiler will not flag a mismatch if either side changes.
 */
public class TPJniManager implements SipConnectionJniCallbacks {
	private static final String TAG = Log.getTagClient(TPJniManager.class);
	/**
	 * The pool runs a single thread. Further tasks wait in an unbounded queue and run one at a
	 * time in the order they were queued, so onConnected and onConnectionLost reach the
	 * connection manager in the order the native layer reported them.
	 */
	private ThreadPoolExecutor callBacksPool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	/**
	 * Creating the object only logs. Field initializers run before this body, so the pool already
	 * exists and events can be queued as soon as the constructor returns.
	 */
	public TPJniManager() {
		Log.d("JniManager", "Constructor");
	}

	public void onIncomingCall(final int callId, final String remoteParty, final boolean isVideo) {
		Log.d(TAG, String.format("onIncomingCall %d %s", callId, remoteParty));
		// execute returns once the task is queued. The queue has no bound, so the caller does not
		// wait for earlier events to finish.
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				// getInstance() is called inside the task. The call manager is therefore looked up
				// when the task runs, not when the event arrived.
				ClientCommonApplication.getInstance().getSipCallManager().onIncomingCall(callId, remoteParty, isVideo);
			}
		});
	}

	public void onIncomingCallAcceptedSuccess(final int callId) {
		// Logs under the name onIncomingCallAnsweredSuccess, which is the text to search for in
		// logs.
		Log.d(TAG, "onIncomingCallAnsweredSuccess " + callId);
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onIncomingCallAcceptedSuccess(callId);
			}
		});
	}

	public void onCallTerminated(final int callId) {
		Log.d(TAG, String.format("onCallTerminated %d", callId));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onCallTerminated(callId);
			}
		});
	}

	public void onOutgoingCallAnswered(final int callId, final boolean hasVideo, final String newSipUri,
			final String newName) {
		// Only the callId is logged. hasVideo, the new URI and the new name are passed on but not
		// recorded.
		Log.d(TAG, String.format("onOutgoingCallAnswered %d", callId));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onOutgoingCallAnswered(callId, hasVideo,
						newSipUri, newName);
			}
		});
	}

	public void onOutgoingCallRejected(final int callId) {
		Log.d(TAG, String.format("onOutgoingCallRejected %d", callId));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onOutgoingCallRejected(callId);
			}
		});
	}

	public void onRemoteHold(final int callId) {
		Log.d(TAG, String.format("onRemoteHold %d", callId));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onRemoteHold(callId);
			}
		});
	}

	public void onRemoteResume(final int callId) {
		Log.d(TAG, String.format("onRemoteResume %d", callId));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onRemoteResume(callId);
			}
		});
	}

	/**
	 * Not part of either callback interface. The event is forwarded to the call manager's
	 * onCallHoldUpdated.
	 */
	public void onCallUpdated(final int callId) {
		Log.d(TAG, String.format("onCallUpdated %d", callId));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onCallHoldUpdated(callId);
			}
		});
	}

	public void onVideoInvite(final int callId) {
		Log.d(TAG, String.format("onVideoInvite %d", callId));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onVideoInvite(callId);
			}
		});
	}

	/**
	 * Logs only and queues nothing. The image is logged by its length, not its content, and a null
	 * image prints NULL instead of throwing. For a 2,000-character image the line ends with
	 * "image(size): 2000".
	 */
	public void onAvatarUpdated(String uri, String image) {
		Log.d(TAG, String.format("onAvatarUpdated, contact: %s image(size): %s", uri, image != null ? image.length() : "NULL"));
	}

	public void onDowngradeToAudio(final int callId) {
		Log.d(TAG, String.format("onDowngradeToAudio %d", callId));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onDowngradeToAudio(callId);
			}
		});
	}

	public void onUpgradeToVideoAccepted(final int callId) {
		Log.d(TAG, String.format("onUpgradeToVideoAccepted %d", callId));
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onUpgradeToVideoAccepted(callId);
			}
		});
	}

	/**
	 * This callback and the other conference callbacks, except onConferenceCreateSuccess, queue
	 * their task without writing a log line here.
	 */
	public void onConferenceParticipantAddSuccess() {
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceParticipantAddSuccess();
			}
		});
	}

	public void onConferenceParticipantAddFailed() {
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceParticipantAddFailed();
			}
		});
	}

	public void onConferenceCreateSuccess() {
		Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceCreateSuccess();
			}
		});
	}

	public void onConferenceCreateFailed() {
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onConferenceCreateFailed();
			}
		});
	}

	/**
	 * The count goes to the application object itself, not to the call manager, through the same
	 * pool as call events.
	 */
	public void onMwiNotify(final int count) {
		Log.d(TAG, "[trace] onMwiNotify(): " + count);
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().subscriptionNotify(count);
			}
		});
	}

	@Override
	public void onConnectionFailed() {
		Log.d(TAG, "onConnectionFailed");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onConnectionFailed();
			}
		});
	}

	@Override
	public void onConnected() {
		Log.d(TAG, "onConnected");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onConnected();
			}
		});
	}

	@Override
	public void onConnectionLost() {
		Log.d(TAG, "onConnectionLost");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onConnectionLost();
			}
		});
	}

	@Override
	public void onDisconnected() {
		Log.d(TAG, "onDisconnected");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getConnectionManager().onDisconnected();
			}
		});
	}

	/**
	 * Runs on the calling thread, so the caller waits for the SRV lookup of service "sip" over
	 * transportProtocol at domainServer. The String[][] result is returned as Object and must be
	 * cast back by whoever uses it.
	 */
	public Object getSipSrvRecords(String transportProtocol, String domainServer) {
		String[][] records = DnsSrvUtils.resolveSRV("sip", transportProtocol, domainServer);
		return records;
	}

	/**
	 * Logs the three values, then passes them to the private native overload in the order cellId,
	 * latitude, longitude. A null paniHeaderInfo throws NullPointerException at the log line,
	 * before any native call.
	 */
	public void setPaniHeaderInfo(PaniHeaderInfo paniHeaderInfo) {
		Log.d(TAG, "[pani] lat: "+paniHeaderInfo.getLatitude()+" long: "+paniHeaderInfo.getLongitude()+" cid: "+paniHeaderInfo.getCellId());
		setPaniHeaderInfo(paniHeaderInfo.getCellId(), paniHeaderInfo.getLatitude(), paniHeaderInfo.getLongitude());
	}

	/**
	 * Not queued. The busy message is shown from the calling thread, so it can appear before call
	 * events that are still waiting in the pool.
	 */
	public void onUserBusy() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();

		BackgroundToast.show(app, app.getString(R.string.user_busy));
	}

	/**
	 * Ring control goes through the same pool. A startRing and stopRing issued close together
	 * therefore run one after the other, in the order they were issued.
	 */
	public void startRing() {
		Log.d(TAG, "startRing was called.");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().startRingtone();
			}
		});
	}

	public void stopRing() {
		Log.d(TAG, "stopRing was called");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().stopRingtone();
			}
		});
	}

	/**
	 * Ringback shares the pool with startRing and stopRing. A stopRing issued after this one runs
	 * only after the ringback task has finished.
	 */
	public void startRingBack() {
		Log.d(TAG, "startRingBack was called");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().startRingBack();
			}
		});
	}

	public void onTransferFailed() {
		Log.d(TAG, "onTransferFailed was called");
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				ClientCommonApplication.getInstance().getSipCallManager().onTransferFailed();
			}
		});
	}

	/**
	 * The expiry value is stored through the static WiFiWakeService.setRegisterExpire. It is
	 * queued like the call events, so it is applied after any earlier event.
	 */
	public void onRegisterExpiresUpdated(final int expire) {
		Log.d(TAG, "onRegisterExpiresUpdated was called expire:" + expire);
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				WiFiWakeService.setRegisterExpire(expire);
			}
		});
	}
	
	/**
	 * Runs directly, so native log lines keep the caller's order. The levels "e", "i" and "v" map
	 * to the matching Log calls. Any level not matched below, including null (equals then returns
	 * false), is logged at debug.
	 */
	public void onLog(String log, String level) {
		if ("w".equals(level)) {
			Log.i("native", log);
		} else if ("e".equals(level)) {
			Log.e("native", log);
		} else if ("i".equals(level)) {
			Log.i("native", log);
		} else if ("v".equals(level)) {
			Log.v("native", log);
		} else {
			Log.d("native", log);
		}
	}

	/**
	 * Queued without a log line. The timer value goes to the static
	 * FailbackTimerService.onCreateFailbackTimer.
	 */
	public void onCreateFailbackTimer(final int timer) {
		callBacksPool.execute(new Runnable() {

			@Override
			public void run() {
				FailbackTimerService.onCreateFailbackTimer(timer);
			}
		});
	}

	/**
	 * Runs on the calling thread because the int result from nativeProxyUI must be returned to the
	 * caller. It can therefore run before events that are still queued in the pool.
	 */
	public int nativeToUICall(int messageType, int param1, int param2, int param3) {
		// Only param1 is logged; messageType, param2 and param3 are not.
		Log.d(TAG, String.format("nativeToUICall %d", param1));
		return ClientCommonApplication.getInstance().getSipCallManager().nativeProxyUI(messageType, param1, param2,
				param3);
	}

	//native methods
	public native void init(String ersAddressIN, String deviceIdIN);
	public native void runTP(Object configuration);
	public native void setAudioCodecs(String codecs);
	public native void setVideoCodecs(String codecs);
	public native void setBitrate(String bitrate);
	public native void setResolution(String resolution);
	public native void setFramerate(String framerate);
	public native void setSpiritLog(boolean enabled);
	public native void setRotation(boolean enabled);
	public native void setLoggingInfo(boolean enabled, boolean verboseLogging);
	public native void setArs(boolean enabled);
	public native void setSync(boolean enabled);
	public native void sendRefreshRegister();
	public native void internetUnavailable();
	public native boolean connectSip();
	public native void disconnectSip();
	public native boolean isSipConnected();
	
	public native int createOutgoingCall();

	public native boolean startOutgoingAudioCall(int call, String remoteUri);

	public native boolean startOutgoingVideoCall(int call, String remoteUri);

	public native boolean acceptIncomingAudioCall(int call);

	public native boolean acceptIncomingVideoCall(int call);

	public native void stopCall(int call);

	public native void rejectCall(int call);

	public native void hangupCall(int call);

	public native void addVideo(int call);
	
	public native void removeVideo(int call);
	
	public native void acceptVideoInvite(int call);

	public native void rejectVideoInvite(int call);

	public native String getCallVideoResolution(int call);

	public native String getCallVideoCodec(int call);

	public native String getCallAudioCodec(int call);
	
	public native String getCallVideoFPS(int call);

	public native boolean holdCall(int call);

	public native boolean resumeCall(int call);

	public native void setVolume(int volume);

	public native void setSpeakerOn(boolean isHandsfree);
	
	public native boolean getSpeakerOn();

	public native boolean rotateCamera(int call, int rotation, boolean isGSMReverse);

	public native boolean setReceivingArea(int call, int index, int x, int y, int z);

	public native boolean swapCamera();

	public native void muteCall(int call, boolean mute);

	public native void transferCall(int transferorCall, int transferTargetCall, String contact);

	public native void holdCallWithListener(int call, OperationListener callback);

	public native void createConference(int call, String conference);
	
	public native void addParticipantToConference(int callId, String participant);

	public native void unload();
	
	public native void doFailback();
	
	/**
	 * Private, so it is reached only through the public setPaniHeaderInfo(PaniHeaderInfo) above,
	 * which unpacks the object first.
	 */
	private native void setPaniHeaderInfo(int cellId, double latitude, double longitude);

	public native void sendDTMF(int sessionId, int dtmf, boolean inbound);
	
	/**
	 * Has the same four int parameters and int result as nativeToUICall.
	 */
	public native int UItoNativeCall(int messageType, int param1, int param2, int param3);
}
