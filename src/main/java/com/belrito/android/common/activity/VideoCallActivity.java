/*
 * Runs the in-call screen for one or more SIP calls, audio or video. It reads the call id from the
 * launching intent, shows the outgoing, incoming or waiting state, and turns taps into
 * SipCallManager requests such as answer, hold, mute, transfer, conference and swap.
 * SipCallManager reports back through the SipEventsListener callbacks, which can arrive on other
 * threads, so most of them move to the UI thread before calling switchCallState; that method
 * stores callState and enables or disables the button groups. Extra calls are shown as background
 * bars in backgroundCallsHashMap, keyed by call id, while updateCurrentCallInfo refreshes the
 * foreground call's names, clock and buttons. Video is drawn in a view obtained through the
 * application's getTSM(), and nativeProxyUI lets a worker thread run a native UI call on the main
 * thread and wait for its result.
 */
package com.belrito.android.common.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipEventsListener;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.task.CallTimerListener;
import com.belrito.android.common.task.CallTimerTask;
import com.belrito.android.common.task.CallTonePlayer;
import com.belrito.android.common.task.WakeLockManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ActivityBase;
import com.welmelin.android.common.bell.CallStopType;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.widget.BackgroundCall;
import com.welmelin.android.common.widget.DialpadPopupWindowImpl;
import com.welmelin.android.common.window.DialpadPopupWindow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

/**
 * Video Call activity
 * 
 */
public class VideoCallActivity extends ActivityBase
		implements SipEventsListener, View.OnClickListener, DialpadPopupWindow.OnDialpadNumberEventListener {

	protected static final String TAG = Log.getTagUI(VideoCallActivity.class);

	/**
	 * Request codes passed to startActivityForResult when opening the in-call contact picker.
	 * onActivityResult branches on them, and onDestroy closes any picker still open under each
	 * code.
	 */
	public static final int REQUEST_CONFERENCE_PARTICIPANT = 1;
	public static final int REQUEST_TRANSFER_NUMBER = 2;
	public static final int REQUEST_NEW_CALL_NUMBER = 3;

	public static final int RESULTCODE_NORMAL = 0;
	public static final int RESULTCODE_MISSCALL = 1;

	/**
	 * Screen states applied by switchCallState. The value -1 means no state has been applied yet,
	 * and initWidget checks for it before replaying a stored state onto freshly bound views.
	 */
	private static final int CALLSTATUS_ISNT_INITIALIZED = -1;
	private static final int CALLSTATUS_CALLING = 1;
	private static final int CALLSTATUS_INCOMINGCALL = 2;
	private static final int CALLSTATUS_STOPPED = 3;
	private static final int CALLSTATUS_RINGING = 4;
	private static final int CALLSTATUS_INCALL = 5;
	private static final int CALLSTATUS_INCOMINGCALL_TO_INCALL = 6;
	private static final int CALLSTATUS_ONHOLD = 7;
	private static final int CALLSTATUS_RESUME = 8;
	private static final int CALLSTATUS_ACCEPT_ONHOLD_COMMAND = 9;
	private static final int CALLSTATUS_ACCEPT_RESUME_COMMAND = 10;
	private static final int CALLSTATUS_REJECT = 11;
	private static final int CALLSTATUS_END_REQUESTED = 12;

	/**
	 * Last state applied by switchCallState. onStart reads it to choose the wake lock, canAddVideo
	 * reads it to decide the add-video button, and initWidget replays it.
	 */
	private int callState = CALLSTATUS_ISNT_INITIALIZED;

	private AudioManager mAudioManager;
	/**
	 * Local copy of the platform AudioManager.MODE_IN_COMMUNICATION value. switchCallState applies
	 * it only on SDK level 11 and above.
	 */
	private static final int MODE_IN_COMMUNICATION = 3;
	private WakeLockManager wakeLockManager;

	/**
	 * Last angle, in degrees, that rotateCamera accepted. It starts at -1, so the first
	 * rotateCameraIfChanged call always attempts a rotation.
	 */
	private int mRotateAngle = -1;
	private boolean isConferenceEnabled;
	private boolean isTransferEnabled;

	private CallTonePlayer callTonePlayer;
	private ProgressDialog callOperationSpinner;
	private AlertDialog callWaitingDialog;

	/**
	 * Static, so every instance of this activity shares it. finish and the start of onDestroy set
	 * it, and the end of onDestroy clears it. waitToFinish polls it so that a new instance adds
	 * its video view only after an older instance has finished tearing its own view down.
	 */
	private static volatile boolean isFinishing = false;

	private View mainView;
	private FrameLayout ll_video_display;
	private LinearLayout ll_voice_display;
	private LinearLayout rl_call_layout;
	private LinearLayout rl_call_layout_incomingcall;
	private DialpadPopupWindow dialpadPopupWindow;
	private PopupWindow morePopupWindow;
	private RelativeLayout layout_call_presence;
	private TextView tv_displayName;
	private TextView tv_displayNumber;
	private TextView tv_callStatus;
	private Button btn_call_addcall;
	private Button btn_call_mergecall;
	private Button btn_manage_conference;
	private Button btn_call_mute;
	private Button btn_call_transfer;
	private Button btn_call_conference;
	private ImageView btn_hold_voice_call;
	private Button btn_call_addvideo;
	private Button btn_call_dialpad;
	private Button btn_call_speaker;
	private Button btn_call_hangup;
	private Button btn_call_reject;
	private Button btn_call_answer;
	private ImageButton btn_swap_camera;

	private Button btn_video_call_popup_end;
	private Button btn_video_call_popup_mute;
	private Button btn_video_call_popup_hold;
	private Button btn_video_call_popup_transfer;
	private Button btn_video_call_dial_pad_popup;
	private Button btn_video_call_popup_speaker;

	private Button btn_video_call_popup_voiceonly;
	private Button btn_video_call_popup_swap_calls;

	private Button btn_video_call_answer;
	private TextView tv_callClock;
	private TextView label_video_call_hold_status;

	private OrientationEventListener mOrientationListener;
	/**
	 * Stream volume seen at the previous volume key-up. It starts at -1, which no real volume
	 * equals, so the first press never counts as unchanged.
	 */
	private int mLastVolume = -1;

	public BroadcastsHandler receiver = null;

	private String currentCallerName;
	private String remoteContactUri;

	/**
	 * Set when the user asks to add video, and cleared when the remote side refuses. While it is
	 * set, canAddVideo returns true, so onCallUpdated keeps re-enabling the add-video button.
	 */
	private boolean add_video = false;
	/**
	 * Both managers are fetched from the application singleton while the instance is constructed,
	 * before onCreate runs.
	 */
	private SipCallManager sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();

	/**
	 * Created during construction, which takes place on the main thread, so its messages are
	 * handled on the UI thread; nativeProxyUI relies on this to run native calls there.
	 */
	private final VideoActivityHandler mHandler = new VideoActivityHandler();

	private TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
	private LinearLayout mLlRemoteSurface;
	private FrameLayout mFlSpiritSurface;
	private View mVV;
	/**
	 * Set in onDestroy so that a video-view creation still queued by createVideoView returns
	 * without adding its view.
	 */
	private boolean mIsDestroyed = false;

	/**
	 * Runs delayed or cross-thread work on the UI thread: the 30-second incoming-call auto
	 * decline, the 30-second spinner timeout, and native UI calls handed over by nativeProxyUI.
	 */
	final class VideoActivityHandler extends Handler {
		public static final int MSG_INCOMINGCALL_TIMEOUT = 9;
		public static final int MSG_HIDE_CALL_OPERATION_SPINNER = 11;
		public static final int MSG_NATIVE_PROXY_UI = 13;
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "Message arrived: " + msg);
			switch (msg.what) {
			case MSG_INCOMINGCALL_TIMEOUT:
				// startIncomingCall stores the ringing call's id in this tag. The reject and
				// answer paths remove this message before they clear the tag.
				int id = (Integer) rl_call_layout_incomingcall.getTag();
				declineIncomingCall(true, id);
				break;
			case MSG_HIDE_CALL_OPERATION_SPINNER:
				dismissDialog(callOperationSpinner);
				break;
			case MSG_NATIVE_PROXY_UI:
				handleNativeProxyUI(msg);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}

		/**
		 * Runs the native call on the UI thread with the arguments packed into Wait and stores the
		 * result. isReady is set only after the result, so the thread polling in nativeProxyUI
		 * never reads a result before it is written.
		 */
		private void handleNativeProxyUI(Message msg) {
			Wait wait = (Wait)msg.obj;
			Log.d(TAG, "[videocall] runOnUiThread runing");
			int res = ClientCommonApplication.getInstance().getTPJniManager().UItoNativeCall(wait.getType(), wait.getA(), wait.getB(), wait.getC());
			wait.setResult(res);
			wait.setIsReady(true);
			Log.d(TAG, "[videocall] runOnUiThread finsh");
		}
	}

	/**
	 * Follows wired-headset plug broadcasts. During a video call, plugging a headset turns the
	 * speaker off and unplugging turns it back on; audio calls keep whatever speaker setting they
	 * have.
	 */
	public class BroadcastsHandler extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				int state = intent.getExtras().getInt("state");
				// A state extra of 1 or 2 counts as plugged, and any other value as unplugged.
				if (state == 1 || state == 2) {
					if (sipCallManager.isVideoCall()) {
						switchSpeakerphone(false);
					}
					Log.v("VideoCallActivity", "no speaker, headset is plug");
				} else {
					Log.v("VideoCallActivity", "speaker, headset is unplug");
					if (sipCallManager.isVideoCall()) {
						switchSpeakerphone(true);
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.d(TAG, "onConfigurationChanged()# started " + newConfig.orientation);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			rotateCameraOnOrientationChange(0, false);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			rotateCameraIfChanged();
		}

		// A dialpad that is showing is dismissed and rebuilt for the new configuration, with its
		// typed digits carried over. A hidden dialpad is simply dropped, and the next showDialpad
		// builds a new one.
		if (dialpadPopupWindow != null) {
			if (dialpadPopupWindow.isShowing()) {
				final String digitsText = dialpadPopupWindow.getDigitsText();
				dialpadPopupWindow.dismiss();
				dialpadPopupWindow = null;
				showDialpad(digitsText);
			} else {
				dialpadPopupWindow = null;
			}
		}
		Log.d(TAG, "onConfigurationChanged()# ended.");
	}

	/**
	 * Tells whether the display's natural orientation is landscape, given the current rotation and
	 * whether the display is currently wider than tall. At 0 or 180 degrees the current shape is
	 * the natural one; at 90 or 270 it is the opposite. Example: rotation 90 on a wide display
	 * returns false, which means a portrait-natural device turned on its side.
	 */
	public boolean isLandsacpeRotation(int rotation, boolean isDeviceLandscape) {
		switch (rotation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			return isDeviceLandscape;
		default:
			return !isDeviceLandscape;
		}
	}

	/**
	 * Asks SipCallManager to rotate the camera. Any exception is logged and reported as false, so
	 * callers record only angles that were actually applied.
	 */
	public boolean rotateCameraOnOrientationChange(int angle, boolean remoteRotate) {
		Log.d(TAG, "rotateCameraOnOrientationChange " + angle);
		boolean result = false;
		try {
			result = sipCallManager.rotateCamera(angle, remoteRotate);
		} catch (Exception ex) {
			Log.e(Log.getTagClient(getClass()), "", ex);
		}
		return result;
	}

	/**
	 * Converts the display rotation to degrees and adds 90 on devices whose natural orientation is
	 * landscape, wrapping past 360. It rotates the camera only when the result differs from the
	 * last applied angle.
	 */
	private void rotateCameraIfChanged() {
		int degrees = 0;
		int angle = getWindowManager().getDefaultDisplay().getRotation();
		switch (angle) {
		case Surface.ROTATION_0:
			degrees = 0;
			break;
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		boolean isDeviceLandscape = false;
		if (getWindowManager().getDefaultDisplay().getHeight() > getWindowManager().getDefaultDisplay().getWidth()) {
			isDeviceLandscape = false;
		} else {
			isDeviceLandscape = true;
		}
		// Example: a landscape-natural device at ROTATION_270 gives 270 + 90 = 360, which wraps to
		// 0.
		if (isLandsacpeRotation(getWindowManager().getDefaultDisplay().getRotation(), isDeviceLandscape)) {
			Log.d(TAG, "Device is landscape by default");
			degrees += 90;
			if (degrees >= 360) {
				degrees -= 360;
			}
		}
		if (degrees != mRotateAngle) {
			// mRotateAngle changes only when the rotation succeeds, so a failed rotation is tried
			// again on the next orientation event.
			if (rotateCameraOnOrientationChange(degrees, isDeviceLandscape)) {
				mRotateAngle = degrees;
			}
		}
	}

	/**
	 * Passes a gain to the native layer; syncDeviceVolume supplies values from 0 to 0xFFFF. Errors
	 * are logged and not rethrown.
	 */
	public void setVolume(int volume) {
		try {
			if (jniManager != null) {
				jniManager.setVolume(volume);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception in setVolume: " + e.getMessage());
		}
	}

	@SuppressLint("Wakelock")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "[videocall] onCreate hash: " + this.hashCode());

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		isConferenceEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled();
		isTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTransferEnabled();
		boolean isCallAlive = sipCallManager.isCurrentlyCalling();
		if (!isCallAlive) {
			Log.d(TAG, "[videocall] onCreate no call hash: " + this.hashCode());
			Intent intent = IntentUtils.createSingleTopActivityIntent(this, LauncherActivity.class);
			startActivity(intent);
			finish();
		} else {
			callTonePlayer = new CallTonePlayer(this);
			wakeLockManager = new WakeLockManager(this);

			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// These flags let the call screen appear over the lock screen and dismiss the
			// keyguard, ignore cheek touches, and run fullscreen.
			int additionalFlags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
			additionalFlags = additionalFlags | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
					| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_FULLSCREEN;
			this.getWindow().addFlags(additionalFlags);
			this.getWindow().setFormat(PixelFormat.RGBX_8888);

			initWidget();
			sipCallManager.setUIListener(this);

			mFlSpiritSurface = (FrameLayout) findViewById(R.id.video_frame);
			createVideoView();

			mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			initAudioManager();

			ClientCommonApplication.getInstance().getOwnPresenceManager().notifyInCall();
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// A missing id (-1), or an id SipCallManager does not know, finishes the activity. The
			// video-view thread started above then waits for onDestroy, sees mIsDestroyed and adds
			// nothing.
			int id = getIntent().getIntExtra("EXTRA_CALL_ID", -1);
			if (id == -1) {
				finish();
			} else {
				Call call = sipCallManager.getCall(id);
				if (call == null) {
					finish();
				} else {
					// Only the first remote contact supplies the number and name shown for the
					// call.
					remoteContactUri = call.getRemoteContactInfosList().get(0).getDefaultNumber();
					currentCallerName = call.getRemoteContactInfosList().get(0).getDisplayName();
					if (call.isOutgoing()) {
						startOutgoingCall(call.isVideo());
					} else {
						startIncomingCall(id, call.isVideo());
					}

					// The listener is created here but is enabled only in onCallEstablished.
					// Readings of -1, which the platform reports when the device lies flat, are
					// ignored.
					mOrientationListener = new OrientationEventListener(this) {
						@Override
						public void onOrientationChanged(int orientation) {
							if (orientation != -1) {
								rotateCameraIfChanged();
							}
						}
					};
					Log.d(TAG, "[videocall] onCreate#finished");
				}

			}
		}
	}

	/**
	 * Blocks the calling thread, checking every 50 ms, until no instance is between finish and the
	 * end of onDestroy. Only the worker thread in createVideoView calls it, so the UI thread is
	 * not held here.
	 */
	private void waitToFinish() {
		Log.d(TAG, "[videocall] [spiritView] waitToFinish isFinishing: " + isFinishing);

		while (isFinishing) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "[videocall] [spiritView] waitToFinish waitingStoped");
	}

	/**
	 * Converts the voice-call stream volume into a native gain between 0 and 0xFFFF. Example:
	 * volume 3 of a maximum of 5 gives 0.6 * 65535 = 39321. Nothing happens when no call is
	 * active.
	 */
	private void syncDeviceVolume() {
		if (sipCallManager.isCurrentlyCalling()) {
			int maxvolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
			int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

			float fgain = ((float) volume / (float) maxvolume);

			int gain = (int) (fgain * 0xFFFF);

			setVolume(gain);
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "[videocall] onStart()#started");
		super.onStart();
		if (callState == CALLSTATUS_INCALL && !sipCallManager.isVideoCall()) {
			wakeLockManager.requestProximityWakeLock();
		} else {
			wakeLockManager.requestFullWakeLock();
		}

		ClientCommonApplication.getInstance().getAppNotificationManager().cancelCallingNotification();
		Log.d(TAG, "[videocall] onStart()#finished");
	}

	@Override
	protected void onRestart() {
		Log.v(TAG, "[videocall] onRestart()#started");
		super.onRestart();
		boolean isCallAlive = sipCallManager.isCurrentlyCalling();
		if (!isCallAlive) {
			Intent intent = IntentUtils.createSingleTopActivityIntent(this, LauncherActivity.class);
			startActivity(intent);
			finish();
		}
		Log.d(TAG, "[videocall] onRestart()#finished");
	}

	@Override
	protected void onStop() {
		Log.v(TAG, "[videocall] onStop()#started");

		if (sipCallManager.isCurrentlyCalling()) {
			// When there is an ongoing call showing the continuing
			// notification
			ClientCommonApplication.getInstance().getAppNotificationManager().showCallingNotification(currentCallerName);
		}
		if (wakeLockManager != null){
			wakeLockManager.requestPartialWakeLock();
			Log.d(TAG, "[videocall] releaseWakeLocks");
		}
		super.onStop();
		Log.v(TAG, "onStop()#finished");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("incall", "[videocall] onActivityResult " + requestCode + " " + resultCode);
		// A number chosen in the contact picker is refused when it matches the current caller
		// once both are reduced to their identity with separators stripped. This covers new call,
		// transfer and conference alike.
		if (resultCode == Activity.RESULT_OK) {
			String number = data.getStringExtra("extra_number");
			if (!sipCallManager.getCurrentCall().getRemoteContactInfosList().isEmpty()) {
				String currentCallerNumber = sipCallManager.getCurrentCall().getRemoteContactInfosList().get(0).getNumber();
				String numberOnly = ContactUtils.getContactIndenty(number);
				if (PhoneNumberUtils.stripSeparators(ContactUtils.getContactIndenty(currentCallerNumber))
						.equals(PhoneNumberUtils.stripSeparators(numberOnly))) {
					Toast.makeText(this, R.string.operation_not_allowed_for_the_same_caller, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			Log.d("incall", "[lookup] onActivityResult " + number);

			// When there is no background call, the transfer mode follows configuration: with full
			// transfer enabled the user picks the mode, with only talk-first enabled a
			// consultation call starts, and otherwise a direct transfer runs. When a background
			// call exists, the transfer is always direct.
			switch (requestCode) {
			case REQUEST_NEW_CALL_NUMBER:
				// New-call and conference requests show a spinner first. The matching success or
				// failure callback dismisses it, or the handler does after 30 seconds.
				showCallOperationSpinner(getString(getDialingStringId()));
				startAddParticipantOnBackground(number);
				break;
			case REQUEST_TRANSFER_NUMBER:
				if (backgroundCallsHashMap.isEmpty()) {
					if (ClientCommonApplication.getInstance().getUCConfiguration().isFullTransferEnabled()) {
						createTransferTypeChooserDialog(number);
					} else if (ClientCommonApplication.getInstance().getUCConfiguration().isTalkFirstTransferEnabled()) {
						startTransferTalkFirstOnBackground(number);
					} else {
						startDirectTransfer(number);
					}
				} else {
					startDirectTransfer(number);
				}
				break;

			case REQUEST_CONFERENCE_PARTICIPANT:
				showCallOperationSpinner(getString(getConferencingStringId()));
				startConferenceOnBackground(number);
				break;
			}
		}
	}

	/**
	 * Shows the spinner, then transfers on a worker thread. onTransferFailed, or the 30-second
	 * timeout, removes the spinner.
	 */
	private void startDirectTransfer(String number) {
		showCallOperationSpinner(getString(R.string.transferring));
		startTransferOnBackground(number);
	}

	/**
	 * Offers direct transfer, talk-first or cancel for the chosen number. It is reached only when
	 * full transfer is enabled and no background call exists.
	 */
	private void createTransferTypeChooserDialog(final String number) {
		AlertDialog.Builder builder = new AlertDialog.Builder(VideoCallActivity.this);
		builder.setMessage(getSelectTransferTypeStringId());
		builder.setPositiveButton(getTransferStringId(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startDirectTransfer(number);
			}
		});
		builder.setNeutralButton(getTalkFirstStringId(), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startTransferTalkFirstOnBackground(number);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * Assigns a new non-cancelable dialog to the spinner field and queues
	 * MSG_HIDE_CALL_OPERATION_SPINNER for 30 seconds later. dismissCallOperationSpinner removes
	 * that message when the operation reports back sooner.
	 */
	private void showCallOperationSpinner(String spinnerMessage) {
		callOperationSpinner = new ProgressDialog(VideoCallActivity.this);
		callOperationSpinner.setMessage(spinnerMessage);
		callOperationSpinner.setCancelable(false);
		callOperationSpinner.show();

		mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_HIDE_CALL_OPERATION_SPINNER, 30000);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(TAG, "[videocall] onNewIntent");
		int id = intent.getIntExtra("EXTRA_CALL_ID", -1);
		if (id != -1) {
			Call call = sipCallManager.getCall(id);
			if (call != null && call.getState() == 4) {
				String number = call.getRemoteContactInfosList().get(0).getDefaultNumber();
				String name = ContactUtils.getContactIndenty(remoteContactUri);

				Log.d(TAG, "[videocall] 2calls waiting call name: " + name + " number: " + number);
				dismissPopupWindows();
				createCallWaitingDialog(id, call.isVideo(), number);
			}
		}
	}

	/**
	 * Builds the call-waiting dialog for callId. Back and outside taps do not close it; its
	 * buttons do, and so do onCallTerminated and handleCallTerminated. Each button calls
	 * SipCallManager with callId and then dismisses the dialog. The video accept button is hidden
	 * when the waiting call is audio only.
	 */
	private void createCallWaitingDialog(final int callId, boolean isVideo, String number) {
		LayoutInflater inflater = getLayoutInflater();
		View dlgView = inflater.inflate(getCallWaitingDialogId(), null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getIncomingCallStringId()).setView(dlgView);
		callWaitingDialog = builder.create();
		callWaitingDialog.setCancelable(false);

		TextView message = (TextView) dlgView.findViewById(R.id.message);
		message.setText(number + " " + getString(getIsCallingStringId()));

		Button buttonAcceptAudio = (Button) dlgView.findViewById(getAcceptAudioButtonId());
		buttonAcceptAudio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sipCallManager.acceptWaitingCall(false, callId);
				callWaitingDialog.dismiss();
			}
		});

		Button buttonAcceptVideo = (Button) dlgView.findViewById(getAcceptVideoButtonId());
		buttonAcceptVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sipCallManager.acceptWaitingCall(true, callId);
				callWaitingDialog.dismiss();
			}
		});

		if (!isVideo) {
			buttonAcceptVideo.setVisibility(View.GONE);
		}

		Button buttonReject = (Button) dlgView.findViewById(getRejectCallButtonId());
		buttonReject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sipCallManager.rejectCall(callId);
				callWaitingDialog.dismiss();
			}
		});

		callWaitingDialog.show();
	}

	@Override
	public void onAcceptWaitingCallSuccess(final Call backgroundCall, final Call forgroundCall) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createBackgroundView(backgroundCall);
				updateVideoLayout(backgroundCall, forgroundCall);
			}
		});
	}

	@Override
	public void onAcceptWaitingCallFailed() {
		Log.e(TAG, "[videocall] accept call waiting error");
	}

	/**
	 * Fills in the caller, switches to the calling state and starts the invite thread. For video,
	 * the speaker is on unless a wired headset is plugged in. When the display name equals the
	 * URI, the number line is left blank so the same text is not shown twice.
	 */
	private void startOutgoingCall(boolean isVideoCall) {
		tv_displayName.setText(currentCallerName);
		if (currentCallerName != null && currentCallerName.equals(remoteContactUri)) {
			tv_displayNumber.setText("");
		} else {
			tv_displayNumber.setText(remoteContactUri);
		}
		switchCallStateFromBackground(CALLSTATUS_CALLING);
		if (isVideoCall) {
			if (mAudioManager.isWiredHeadsetOn()) {
				switchSpeakerphone(false);
			} else {
				switchSpeakerphone(true);
			}
		}
		sipCallManager.startInviteThread(isVideoCall, remoteContactUri);
	}

	/**
	 * Shows the incoming-call controls for call id. The video answer button is shown for a
	 * licensed video call, hidden when video is unlicensed, and otherwise keeps its layout
	 * visibility. The id goes into the incoming layout's tag before the state switch, because the
	 * INCOMINGCALL state reads the call back from that tag.
	 */
	private void startIncomingCall(int id, boolean isVideo) {
		Log.d(TAG, "[videocall] startIncomingCall()#started for callId " + id);

		if (LicenseManager.getInstance().isVideoLicensed()) {
			if (isVideo) {
				btn_video_call_answer.setVisibility(View.VISIBLE);
			}
		} else {
			btn_video_call_answer.setVisibility(View.GONE);
		}

		tv_displayName.setText(currentCallerName);
		if (currentCallerName != null && currentCallerName.equals(remoteContactUri)) {
			tv_displayNumber.setText("");
		} else {
			tv_displayNumber.setText(remoteContactUri);
		}
		rl_call_layout_incomingcall.setTag(Integer.valueOf(id));
		btn_call_answer.setEnabled(true);
		btn_video_call_answer.setEnabled(true);
		btn_call_reject.setEnabled(true);
		switchCallStateFromBackground(CALLSTATUS_INCOMINGCALL);

		// schedule automatic decline in 30s.
		mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT, 30000);
		Log.d(TAG, "[videocall] startImcomingCall()#finished");
	}

	/**
	 * Binds views and click handlers, builds the options popup and registers the headset receiver.
	 * mainView is inflated only once, so a later call reuses the same view tree. A state already
	 * applied is replayed onto the controls. Buttons are hidden when video is unlicensed, when
	 * conference or transfer is disabled, or when there are fewer than two cameras.
	 */
	public void initWidget() {
		Log.d(TAG, "[videocall] initWidget()#started");
		if (mainView == null) {
			mainView = View.inflate(getApplicationContext(), getMainLayoutId(), null);
		}

		setContentView(mainView);

		ll_voice_display = (LinearLayout) findViewById(getVoiceCallLayoutId());
		ll_video_display = (FrameLayout) findViewById(R.id.ll_video_call_id);

		rl_call_layout = (LinearLayout) findViewById(getCallLayoutId());
		rl_call_layout_incomingcall = (LinearLayout) findViewById(getIncomingCallLayoutId());
		initMorePopupView();

		mLlRemoteSurface = (LinearLayout) findViewById(getRemoteSurfaceViewId());
		mLlRemoteSurface.setOnClickListener(this);

		layout_call_presence = (RelativeLayout) findViewById(getCallPresenceLayoutId());
		tv_displayName = (TextView) findViewById(getDisplayNameTextViewId());
		tv_displayNumber = (TextView) findViewById(getDisplayNumberTextViewId());

		receiver = new BroadcastsHandler();

		tv_callStatus = (TextView) findViewById(getCallStatusTextViewId());
		tv_callClock = (TextView) findViewById(getCallClockTextViewId());
		btn_call_addcall = (Button) findViewById(getAddCallButtonId());
		btn_call_mergecall = (Button) findViewById(getMergeCallButtonId());
		btn_manage_conference = (Button) findViewById(getManageConferenceButtonId());
		btn_call_mute = (Button) findViewById(getMuteButtonId());
		btn_call_transfer = (Button) findViewById(getTransferButtonId());
		btn_call_conference = (Button) findViewById(getConferenceButtonId());
		btn_hold_voice_call = (ImageView) findViewById(getHoldButtonId());
		btn_call_addvideo = (Button) findViewById(getAddVideoButtonId());

		btn_call_dialpad = (Button) findViewById(getDialpadButtonId());
		btn_call_speaker = (Button) findViewById(getSpeakerButtonId());
		btn_call_hangup = (Button) findViewById(getHangupButtonId());
		btn_call_reject = (Button) findViewById(getRejectButtonId());
		btn_call_answer = (Button) findViewById(getAnswerButtonId());
		btn_swap_camera = (ImageButton) findViewById(getSwapCameraButtonId());
		label_video_call_hold_status = (TextView) findViewById(getVideoCallHoldStatusLabelId());
		btn_video_call_answer = (Button) findViewById(getVideoCallAnswerButtonId());

		btn_call_addcall.setOnClickListener(this);
		btn_call_mergecall.setOnClickListener(this);
		btn_manage_conference.setOnClickListener(this);
		btn_call_mute.setOnClickListener(this);
		layout_call_presence.setOnClickListener(this);
		btn_call_transfer.setOnClickListener(this);
		btn_call_conference.setOnClickListener(this);
		btn_call_addvideo.setOnClickListener(this);
		btn_call_dialpad.setOnClickListener(this);
		btn_call_speaker.setOnClickListener(this);
		btn_call_hangup.setOnClickListener(this);
		btn_call_reject.setOnClickListener(this);
		btn_call_answer.setOnClickListener(this);
		btn_swap_camera.setOnClickListener(this);
		btn_video_call_answer.setOnClickListener(this);

		registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

		if (callState != CALLSTATUS_ISNT_INITIALIZED) {
			switchCallStateFromBackground(callState);
		}

		if(!LicenseManager.getInstance().isVideoLicensed()) {
			btn_call_addvideo.setVisibility(View.GONE);
		}

		if (!isConferenceEnabled) {
			btn_call_conference.setVisibility(View.GONE);
		}

		if (!isTransferEnabled) {
			btn_call_transfer.setVisibility(View.GONE);
		}

		if (ClientCommonApplication.getInstance().getNumberOfCameras() < 2) {
			btn_swap_camera.setVisibility(View.GONE);
		}

		Log.d(TAG, "[videocall] initWidget()#finished");
	}

	/**
	 * Decides which second-row buttons appear for the current call. In a conference, add-video,
	 * conference, merge and transfer are hidden, manage-conference shows, and add-call shows only
	 * when there is no background call. For other calls, add-video follows the video license,
	 * add-call is hidden, and transfer follows configuration. With no background call and no
	 * talk-first transfer, the conference button follows configuration and merge is hidden.
	 * Otherwise conference is hidden, transfer is also hidden unless blind transfer is enabled or
	 * talk-first is in progress, and merge shows only when a background conference exists.
	 */
	private void updateSecondRowButtons() {
		Call currentCall = sipCallManager.getCurrentCall();

		if (currentCall != null) {
			if (currentCall.isConference()) {
				btn_call_addvideo.setVisibility(View.GONE);
				btn_call_conference.setVisibility(View.GONE);
				btn_manage_conference.setVisibility(View.VISIBLE);
				btn_call_mergecall.setVisibility(View.GONE);
				btn_call_transfer.setVisibility(View.GONE);
				if (backgroundCallsHashMap.isEmpty()) {
					btn_call_addcall.setVisibility(View.VISIBLE);
				} else {
					btn_call_addcall.setVisibility(View.GONE);
				}
			} else {
				int defaultVideoButtonVisibility = LicenseManager.getInstance().isVideoLicensed() ? View.VISIBLE : View.GONE;
				btn_call_addvideo.setVisibility(defaultVideoButtonVisibility);
				btn_manage_conference.setVisibility(View.GONE);
				btn_call_addcall.setVisibility(View.GONE);
				if (isTransferEnabled) {
					btn_call_transfer.setVisibility(View.VISIBLE);
				} else {
					btn_call_transfer.setVisibility(View.GONE);
				}
				if (backgroundCallsHashMap.isEmpty() && !currentCall.isTransferTalkFirst()) {
					if (isConferenceEnabled) {
						btn_call_conference.setVisibility(View.VISIBLE);
					} else {
						btn_call_conference.setVisibility(View.GONE);
					}
					btn_call_mergecall.setVisibility(View.GONE);
				} else {
					btn_call_conference.setVisibility(View.GONE);
					if (!ClientCommonApplication.getInstance().getUCConfiguration().isBlindTransferEnabled()
							&& !currentCall.isTransferTalkFirst()) {
						btn_call_transfer.setVisibility(View.GONE);
					}
					if (sipCallManager.hasBackgroundConference()) {
						btn_call_mergecall.setVisibility(View.VISIBLE);
					} else {
						btn_call_mergecall.setVisibility(View.GONE);
					}
				}
			}

		}

	}

	/**
	 * Posts switchCallState to the UI thread. runOnUiThread runs the task immediately when already
	 * on that thread, so calls made from UI code take effect before this returns, in the order
	 * they were made.
	 */
	private void switchCallStateFromBackground(final int state) {
		Log.i(TAG, "[videocall] switchCallStateFromBackground()#started    state=" + state);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switchCallState(state);
			}
		});

		Log.i(TAG, "[videocall] switchCallStateFromBackground()#finished");
	}

	/**
	 * Closes the popups, stores state in callState, then sets the status text and the enabled
	 * state of the button groups for that state. A value not listed is still stored but changes
	 * nothing else.
	 */
	private void switchCallState(int state) {
		Log.i(TAG, "[videocall] switchCallState()#started    callstatus=" + state);
		dismissPopupWindows();
		callState = state;
		switch (state) {
		case CALLSTATUS_CALLING:
		case CALLSTATUS_RINGING:
			updateHoldUiControls(false, R.string.btn_call_hold_value, false);
			updateCallFunctionsUIControls(false);
			tv_callStatus.setText(state == CALLSTATUS_RINGING ? R.string.ringing : R.string.callingnull);
			tv_callClock.setVisibility(View.INVISIBLE);
			layout_call_presence.setEnabled(false);
			break;

		case CALLSTATUS_REJECT:
			updateHoldUiControls(false, R.string.btn_call_hold_value, false);
			tv_callStatus.setText(R.string.call_rejected);
			updateCallFunctionsUIControls(false);
			updateSpeakerphoneControls(false);
			// Leaving the call restores a silent ringer to normal; a vibrate-only ringer is left
			// as it is.
			if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
			break;
		case CALLSTATUS_STOPPED:
			updateHoldUiControls(false, R.string.btn_call_hold_value, false);
			tv_callStatus.setText(R.string.call_canceled);
			updateCallFunctionsUIControls(false);
			updateSpeakerphoneControls(false);
			if (mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}
			break;

		case CALLSTATUS_INCALL:
			// The in-call audio mode is set only on SDK 11 and above, where MODE_IN_COMMUNICATION
			// exists.
			if (Build.VERSION.SDK_INT >= 11) {
				mAudioManager.setMode(MODE_IN_COMMUNICATION);
			}
			if (!sipCallManager.isVideoCall()) {
				wakeLockManager.requestProximityWakeLock();
			}

			updateHoldUiControls(true, R.string.btn_call_hold_value, false);
			updateCallFunctionsUIControls(true);
			updateSpeakerphoneControls(true);
			tv_callStatus.setText("");
			tv_callClock.setVisibility(View.VISIBLE);
			tv_callClock.setText(getString(getCallDurationInitStringId()));
			btn_hold_voice_call.setVisibility(View.VISIBLE);
			break;

		case CALLSTATUS_INCOMINGCALL:
			// Depends on startIncomingCall having stored the call id in the tag beforehand.
			int id = (Integer) rl_call_layout_incomingcall.getTag();
			Call call = sipCallManager.getCall(id);

			tv_callStatus.setText(call.isVideo() ? getIncomingVideoCallStringId() : getIncomingVoiceCallStringId());
			tv_callClock.setVisibility(View.INVISIBLE);
			rl_call_layout.setVisibility(View.GONE);
			rl_call_layout_incomingcall.setVisibility(View.VISIBLE);
			layout_call_presence.setEnabled(false);
			btn_hold_voice_call.setVisibility(View.INVISIBLE);
			break;

		// Only swaps the incoming controls for the in-call controls. onCallEstablished applies
		// CALLSTATUS_INCALL right after this to set the rest.
		case CALLSTATUS_INCOMINGCALL_TO_INCALL:
			rl_call_layout.setVisibility(View.VISIBLE);
			rl_call_layout_incomingcall.setVisibility(View.GONE);
			layout_call_presence.setEnabled(true);
			btn_hold_voice_call.setVisibility(View.VISIBLE);
			break;

		case CALLSTATUS_ONHOLD:
			updateHoldUiControls(false, R.string.btn_call_resume_value, true);
			tv_callStatus.setText(R.string.onhold);
			updateCallFunctionsUIControls(false);
			updateSpeakerphoneControls(false);
			break;

		case CALLSTATUS_RESUME:
			updateHoldUiControls(false, R.string.btn_call_hold_value, false);
			tv_callStatus.setText("");
			updateCallFunctionsUIControls(true);
			updateSpeakerphoneControls(true);
			break;

		case CALLSTATUS_ACCEPT_ONHOLD_COMMAND:
			Log.v(TAG, "[videocall] accept remote onhold");

			tv_callStatus.setText(R.string.onhold);
			updateHoldUiControls(false, R.string.btn_call_hold_value, true);
			updateCallFunctionsUIControls(false);
			updateSpeakerphoneControls(false);
			break;

		case CALLSTATUS_ACCEPT_RESUME_COMMAND:
			Log.v(TAG, "[videocall] accept remote resume");

			tv_callStatus.setText("");
			updateHoldUiControls(true, R.string.btn_call_hold_value, false);
			updateCallFunctionsUIControls(true);
			updateSpeakerphoneControls(true);
			break;

		case CALLSTATUS_END_REQUESTED:
			updateCallFunctionsUIControls(false);
			updateSpeakerphoneControls(false);
			updateHoldUiControls(false, -1, false);
			break;

		default:
			break;
		}
		Log.i(TAG, "[videocall] switchCallState2()#finished");
	}

	/**
	 * Does nothing for a popup that has not been created or is already hidden.
	 */
	private void dismissPopupWindows() {
		if (dialpadPopupWindow != null && dialpadPopupWindow.isShowing()) {
			dialpadPopupWindow.dismiss();
		}
		if (morePopupWindow != null && morePopupWindow.isShowing()) {
			morePopupWindow.dismiss();
		}
	}

	/**
	 * Toggles the dialpad: a showing dialpad is dismissed, and a hidden one is shown with
	 * digitsText. The first call creates it and attaches dismissListener, so the dialpad button
	 * loses its selected look however the dialpad closes.
	 */
	private void showDialpad(String digitsText) {
		Log.d(TAG, "[videocall] clickDialapd()#started");
		if (dialpadPopupWindow != null) {
			if (dialpadPopupWindow.isShowing()) {
				dialpadPopupWindow.dismiss();
			} else {
				dialpadPopupWindow.show(mainView, digitsText);
				btn_call_dialpad.setSelected(true);
				dialpadPopupWindow.update();
			}
		} else {
			dialpadPopupWindow = createDialpadPopupWindow();
			dialpadPopupWindow.setOnDismissListener(dismissListener);
			btn_call_dialpad.setSelected(true);
			dialpadPopupWindow.show(mainView, digitsText);
		}
		Log.d(TAG, "[videocall] clickDialapd()#finished");
	}

	/**
	 * Dispatches taps by comparing the view against the stored button references. The first chain
	 * handles in-call actions. The second runs only while SipCallManager reports an incoming call,
	 * and handles answer and reject. Hang-up returns early, so it never reaches the second chain.
	 */
	@Override
	public void onClick(View v) {
		Log.d(TAG, "[videocall] onClick()#started    v = " + v);
		if (v == btn_call_addcall) {
			Log.d(TAG, "onClick# btn_call_addcall has been clicked");
			Intent incallContactIntent = new Intent(this, getIncallContactChooserActivityClass());
			startActivityForResult(incallContactIntent, REQUEST_NEW_CALL_NUMBER);
		} else if (v == btn_call_mergecall) {
			Log.d(TAG, "onClick# btn_call_mergecall has been clicked");
			if (sipCallManager.hasBackgroundConference()) {
				String confNumber = ClientCommonApplication.getInstance().getUCConfiguration().getConferenceServiceUri();
				ContactInfo info = sipCallManager.getCurrentCall().getRemoteContactInfosList().get(0);
				sipCallManager.getConfCall().addRemoteContactInfo(info);
				startTransferOnBackground(confNumber);
			}
		} else if (v == btn_manage_conference) {
			Log.d(TAG, "onClick# btn_manage_conference has been clicked");
			Vector<ContactInfo> confContacts = sipCallManager.getConfCall().getRemoteContactInfosList();
			if (confContacts != null) {
				List<ParticipantData> participants = new ArrayList<ParticipantData>();
				for (ContactInfo contact : confContacts) {
					participants.add(new ParticipantData(contact.getDisplayName(), contact.getDefaultNumber()));
				}
				ArrayAdapter<ParticipantData> adapter = new ParticipantAdapter(this, participants);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.btn_manage_conference_value).setAdapter(adapter, null)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.setAdapter(adapter, null);
				AlertDialog dlg = builder.create();
				dlg.setCancelable(false);
				dlg.show();

			}
		} else if (v == btn_call_addvideo) {
			Log.d(TAG, "[videocall] onClick# btn_call_addvideo has been clicked");
			// While add_video is set, onCallUpdated re-enables this button through canAddVideo.
			// onVideoInviteAnswered clears the flag if the remote side refuses.
			add_video = true;
			sipCallManager.addVideo();
			btn_call_addvideo.setEnabled(false);
			updateHoldUiControls(false, -1, false);
		} else if (v == btn_call_dialpad || v == btn_video_call_dial_pad_popup) {
			Log.d(TAG, "[videocall] onClick# either btn_call_dialpad or btn_video_call_dial_pad_popup has been clicked");
			showDialpad(null);
		} else if (v == layout_call_presence || v == btn_video_call_popup_hold) {
			Log.d(TAG, "[videocall] onClick# either btn_hold_voice_call or btn_hold_video_call or btn_video_call_popup_hold has been clicked");
			// The voice-call presence area and the popup hold button share this single toggle.
			sipCallManager.toggleHold();
		} else if (v == btn_call_transfer || v == btn_video_call_popup_transfer) {
			// During a talk-first transfer, the transfer tap completes the transfer instead of
			// opening the picker again.
			if (sipCallManager.getCurrentCall().isTransferTalkFirst()) {
				showCallOperationSpinner(getString(R.string.transferring));
				finalizeTransferTalkFirstOnBackground();
			} else {
				Intent incallContactIntent = new Intent(this, getIncallContactChooserActivityClass());
				startActivityForResult(incallContactIntent, REQUEST_TRANSFER_NUMBER);
			}
		} else if (v == btn_call_conference) {
			Intent incallContactIntent = new Intent(this, getIncallContactChooserActivityClass());
			startActivityForResult(incallContactIntent, REQUEST_CONFERENCE_PARTICIPANT);
		} else if (v == btn_call_hangup) {
			Log.d(TAG, "[videocall] onClick# btn_call_hangup has been clicked");
			// The controls are disabled at once so repeated taps cannot act on the call being
			// ended. The screen itself closes later through closeCalling.
			wakeLockManager.requestPartialWakeLock();
			sipCallManager.hangupCall();

			btn_call_addvideo.setEnabled(false);
			btn_call_mute.setEnabled(false);
			updateHoldUiControls(false, -1, false);
			btn_call_dialpad.setEnabled(false);
			btn_call_speaker.setEnabled(false);
			btn_call_reject.setEnabled(false);
			btn_call_answer.setEnabled(false);
			btn_swap_camera.setEnabled(false);
			return;
		} else if (v == btn_call_mute) {
			Log.d(TAG, "[videocall] onClick# btn_call_mute has been clicked");
			executeMute();
		} else if (v == btn_video_call_popup_mute) {
			Log.d(TAG, "[videocall] onClick# either btn_video_mute or btn_video_call_popup_mute has been clicked");
			executeMute();
		} else if (v == btn_call_speaker || v == btn_video_call_popup_speaker) {
			Log.d(TAG, "[videocall] onClick# either btn_call_speaker or btn_video_call_popup_speaker has been clicked");
			switchSpeakerphone(!getSpeakerOn());
		} else if (v == btn_video_call_popup_end) {
			Log.d(TAG, "onClick# either btn_video_end or btn_video_call_popup_end has been clicked");
			sipCallManager.hangupCall();
			switchCallStateFromBackground(CALLSTATUS_END_REQUESTED);
		} else if (v == btn_swap_camera) {
			jniManager.swapCamera();
		} else if (v == mLlRemoteSurface) {
			showMorePopupWindow();
		} else if (v == btn_video_call_popup_voiceonly) {
			Log.d(TAG, "[videocall] onClick# btn_video_call_popup_voiceonly has been clicked");
			if (morePopupWindow != null && morePopupWindow.isShowing()) {
				morePopupWindow.dismiss();
			}
			extcuteRemoveVideo();
		} else if (v == btn_video_call_popup_swap_calls) {
			// The popup swap button is visible only when the map holds at least one background
			// call, so next() has an entry. When there are several, HashMap iteration order
			// decides which call is swapped.
			Iterator<Integer> iterator = backgroundCallsHashMap.keySet().iterator();
			int key = iterator.next();
			View backgroundCallView = backgroundCallsHashMap.get(key);
			swapCalls(backgroundCallView);
		}

		if (sipCallManager.isIncomingCall()) {
			if (v == btn_call_reject) {
				int id = (Integer) rl_call_layout_incomingcall.getTag();
				Log.d(TAG, "[videocall] onClick# btn_call_reject has been clicked");
				sipCallManager.cancelVibrate();
				mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
				declineIncomingCall(false, id);
			} else if (v == btn_call_answer || v == btn_video_call_answer) {
				Log.d(TAG, "[videocall] onClick# either btn_call_answer or btn_video_call_answer has been clicked");
				int id = (Integer) rl_call_layout_incomingcall.getTag();
				Call call = sipCallManager.getCall(id);
				sipCallManager.cancelVibrate();
				// The video answer button answers with video only when the call is a video call.
				// For an audio call it falls through to the audio branch, where the plain answer
				// button always goes. Both paths remove the 30-second auto decline first.
				if (call.isVideo() && v != btn_call_answer) {
					if (call.isVideo() && v == btn_video_call_answer) {
						Log.d(TAG, "[videocall] onClick# btn_video_call_answer has been clicked");
						mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
						acceptIncomingVideoCall(id);
					}
				} else {
					mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
					acceptIncomingAudioCall(id);
				}
			}
		}
		Log.d(TAG, "[videocall] onClick()#finished");
	}

	@Override
	public void onExecuteCurrentCallHold() {
		switchCallStateFromBackground(CALLSTATUS_ONHOLD);
	}

	@Override
	public void onExecuteCurrentCallResume() {
		switchCallStateFromBackground(CALLSTATUS_RESUME);
	}

	/**
	 * Decides from the call's own mute flag rather than from the button state, then shows the
	 * result on both mute buttons.
	 */
	private void executeMute() {
		Log.d(TAG, "[videocall] executeMute()#started");
		Call call = sipCallManager.getCurrentCall();
		if (call.isMuted()) {
			sipCallManager.unmuteCall();
			setUIToUnmute();
		} else {
			sipCallManager.muteCall();
			setUIToMute();
		}
	}

	/**
	 * Rebuilds the mute buttons from the current call, and shows them as unmuted when there is no
	 * call.
	 */
	private void updateMuteUIControls() {
		Call call = sipCallManager.getCurrentCall();
		if (call != null) {
			if (call.isMuted()) {
				setUIToMute();
			} else {
				setUIToUnmute();
			}
		} else {
			setUIToUnmute();
		}
	}

	/**
	 * Both mute buttons keep the same label; only the selected state marks mute.
	 */
	private void setUIToMute() {
		btn_call_mute.setText(R.string.btn_call_mute_value);
		btn_call_mute.setSelected(true);
		btn_video_call_popup_mute.setText(R.string.btn_call_mute_value);
		btn_video_call_popup_mute.setSelected(true);
	}

	private void setUIToUnmute() {
		btn_call_mute.setText(R.string.btn_call_mute_value);
		btn_call_mute.setSelected(false);
		btn_video_call_popup_mute.setText(R.string.btn_call_mute_value);
		btn_video_call_popup_mute.setSelected(false);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		dismissPopupWindows();
		return super.onTouchEvent(event);
	}

	@Override
	public void OnStartTouchDialpadNumber(View view, char dialButtonNumber) {
		sipCallManager.sendDTMF(dialButtonNumber);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode && (event.getRepeatCount() == 0)) {
			if (dialpadPopupWindow != null && dialpadPopupWindow.isShowing()) {
				dialpadPopupWindow.dismiss();
			}
			if (morePopupWindow != null && morePopupWindow.isShowing()) {
				morePopupWindow.dismiss();
			}
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			// The stream is stepped only when its volume equals the value seen at the previous
			// key-up. Example: previous 4 and now 4, so the stream is lowered to 3 and 3 is synced
			// to native, while mLastVolume becomes 4. The first press never steps, because
			// mLastVolume starts at -1.
			if (volume == mLastVolume) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			}
			mLastVolume = volume;
			syncDeviceVolume();
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
			if (volume == mLastVolume) {
				mAudioManager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			}
			mLastVolume = volume;
			syncDeviceVolume();
		}
		return true;
	}

	/**
	 * Chooses the ending path by whether any call is still alive. If one remains,
	 * handleCallTerminated updates the screen on the UI thread. If none remains,
	 * handleLastCallTerminated runs on the caller's thread and finishes the activity.
	 */
	private void closeCalling(final int callId, CallStopType type) {
		Log.i(TAG, "[videocall] closeCalling()#started   type=" + type);
		boolean isAnyCallAlive = sipCallManager.isCurrentlyCalling();
		if (isAnyCallAlive) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handleCallTerminated(callId);
				}
			});
		} else {
			handleLastCallTerminated(type);
		}
	}

	/**
	 * Stops the clock, clears the calling notification and in-call presence, shows the rejected or
	 * stopped state, and finishes. Only a rejected call plays the busy tone. Exceptions while
	 * cancelling the timer are swallowed, so the remaining steps still run.
	 */
	private void handleLastCallTerminated(CallStopType type) {
		try {
			if (callTimer != null) {
				callTimer.cancel();
			}

			if (callTimerTask != null) {
				callTimerTask.cancel();
			}
		} catch (Exception e) {
		}
		ClientCommonApplication.getInstance().getAppNotificationManager().cancelCallingNotification();
		ClientCommonApplication.getInstance().getOwnPresenceManager().notifyNormal();

		// Dismiss any popup window on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissPopupWindows();
			}
		});

		if (CallStopType.CALLSTOP_TYPE_REJECT == type) {
			switchCallStateFromBackground(CALLSTATUS_REJECT);
			callTonePlayer.playBusyTone();
		} else {
			switchCallStateFromBackground(CALLSTATUS_STOPPED);
		}
		finish();
		Log.i(TAG, "[videocall] closeCalling()#finished");
	}

	/**
	 * Runs when one call ends while another remains. If the ended call was in the background, its
	 * bar is removed and the mute and second-row controls are refreshed. Otherwise the remaining
	 * current call takes the screen: a call in state 4 is shown as incoming; any other call loses
	 * its background bar, the clock and names are updated, the layout follows its video flag, and
	 * the screen enters the on-hold state.
	 */
	private void handleCallTerminated(int callId) {
		mOrientationListener.disable();
		if (backgroundCallsHashMap.containsKey(callId)) {
			((LinearLayout) findViewById(getWaitingCallsLayoutId())).removeView(backgroundCallsHashMap.get(callId));
			backgroundCallsHashMap.remove(callId);
			if (morePopupWindow != null && morePopupWindow.isShowing() && backgroundCallsHashMap.isEmpty()) {
				btn_video_call_popup_swap_calls.setVisibility(View.GONE);
			}
			updateMuteUIControls();
			updateSecondRowButtons();
		} else {
			dismissPopupWindows();
			Call newCurrentCall = sipCallManager.getCurrentCall();
			int newCurrentCallId = newCurrentCall.getId();
			if (newCurrentCall.getState() == 4) {
				dismissDialog(callWaitingDialog);
				removeVideoLayout();
				startIncomingCall(newCurrentCallId, newCurrentCall.isVideo());
			} else {
				View bgView = backgroundCallsHashMap.get(newCurrentCallId);
				if (bgView != null) {
					((LinearLayout) findViewById(getWaitingCallsLayoutId())).removeView(bgView);
				}
				backgroundCallsHashMap.remove(newCurrentCallId);
				// A talk-first transfer whose consultation id matches the ended call becomes a
				// normal call.
				if (newCurrentCall.isTransferTalkFirst() && newCurrentCall.getTransferTalkFirstId() == callId) {
					newCurrentCall.transformToNormalCall();
				}
				updateCurrentCallInfo(newCurrentCall);

				if (newCurrentCall.isVideo()) {
					onPlayVideo();
				} else {
					removeVideoLayout();
				}

				switchCallStateFromBackground(CALLSTATUS_ONHOLD);

				// The state switch above runs immediately because this code is on the UI thread,
				// so this call overrides the disabled hold controls that ONHOLD just set. The
				// controls are marked selected when the call's state is 16.
				updateHoldUiControls(true, -1, newCurrentCall.getState() == 16);
			}

		}
	}

	/**
	 * Starts vibration for an incoming call from the ringer vibrate setting and the ringer mode.
	 * Traced through the condition: ON vibrates in normal and vibrate modes but not in silent,
	 * ONLY_SILENT vibrates in silent and vibrate modes but not in normal, and OFF never vibrates.
	 */
	private void initAudioManager() {
		if (mAudioManager != null) {
			if (sipCallManager.isIncomingCall()) {
				int vibrationType = mAudioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
				if (vibrationType != AudioManager.VIBRATE_SETTING_OFF) {
					int ringerMode = mAudioManager.getRingerMode();
					if ((ringerMode != AudioManager.RINGER_MODE_NORMAL || vibrationType != AudioManager.VIBRATE_SETTING_ONLY_SILENT)
							&& (ringerMode != AudioManager.RINGER_MODE_SILENT
							|| vibrationType == AudioManager.VIBRATE_SETTING_ONLY_SILENT)) {
						sipCallManager.startVibrate();
					}
				}
			}
		}
	}

	/**
	 * Turns the speaker off and returns audio to normal mode.
	 */
	private void resetAudioManager() {
		if (mAudioManager != null) {
			 switchSpeakerphone(false);
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "[videocall][spiritView] onDestroy hash: " + this.hashCode());
		isFinishing = true;
		sipCallManager.removeUIListener(this);
		mIsDestroyed = true;
		destroyVideoView();
		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}

		finishActivity(REQUEST_CONFERENCE_PARTICIPANT);
		finishActivity(REQUEST_NEW_CALL_NUMBER);
		finishActivity(REQUEST_TRANSFER_NUMBER);

		dismissDialog(callOperationSpinner);
		ClientCommonApplication.getInstance().getOwnPresenceManager().notifyNormal();

		resetAudioManager();

		if (receiver != null) {
			try {
				unregisterReceiver(receiver);
			} catch (Exception ex) {
				Log.e(Log.getTagClient(getClass()), "", ex);
			}
		}

		sipCallManager.cancelVibrate();

		if (callTimer != null) {
			try {
				callTimer.cancel();
			} catch (Exception e) {
			}
		}

		if (callTonePlayer != null) {
			callTonePlayer.stopTone();
		}

		if (wakeLockManager != null) {
			wakeLockManager.releaseWakeLocks();
		}

		ClientCommonApplication.getInstance().notifyActivityStateChanged();

		isFinishing = false;
		super.onDestroy();
	}

	/**
	 * Native errors are logged and swallowed.
	 */
	public void setSpeakerOn(boolean on) {
		try {
			jniManager.setSpeakerOn(on);
		} catch (Exception e) {
			Log.e(TAG, "Exception in setSpeakerOn: " + e.getMessage());
		}
	}

	/**
	 * Reads the speaker state from the native layer and falls back to false on any exception, so
	 * after a failure the next speaker tap turns the speaker on.
	 */
	public boolean getSpeakerOn() {
		boolean res = false;
		try {
			res = jniManager.getSpeakerOn();
		} catch (Exception e) {
			Log.e(TAG, "Exception in getSpeakerOn: " + e.getMessage());
		}
		return res;
	}

	/**
	 * Sets the native speaker and keeps the selected state of both speaker buttons in step with
	 * it.
	 */
	private void switchSpeakerphone(boolean enable) {
		setSpeakerOn(enable);
		btn_call_speaker.setSelected(enable);
		btn_video_call_popup_speaker.setSelected(enable);
	}

	/**
	 * Only enables or disables the speaker buttons; the speaker itself is not changed.
	 */
	private void updateSpeakerphoneControls(boolean enable) {
		btn_call_speaker.setEnabled(enable);
		btn_video_call_popup_speaker.setEnabled(enable);
	}

	/**
	 * After the answer request, the answer and reject buttons are disabled and the tag is cleared,
	 * so repeated taps cannot answer the same call twice.
	 */
	private void acceptIncomingAudioCall(int id) {
		sipCallManager.acceptIncomingAudioCall(id);
		btn_call_answer.setEnabled(false);
		btn_video_call_answer.setEnabled(false);
		btn_call_reject.setEnabled(false);
		rl_call_layout_incomingcall.setTag(null);
	}

	private void acceptIncomingVideoCall(int id) {
		Log.i(TAG, "[videocall] acceptIncomingVideoCall# " + id);
		sipCallManager.acceptIncomingVideoCall(id);
		btn_call_answer.setEnabled(false);
		btn_video_call_answer.setEnabled(false);
		btn_call_reject.setEnabled(false);
		rl_call_layout_incomingcall.setTag(null);
	}

	@Override
	public void onPlayVideo() {
		Log.d(TAG, "[videocall] initVideoDisplay()# started.");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (sipCallManager.isCurrentlyCalling()) {
					wakeLockManager.requestFullWakeLock();
					if (mAudioManager.isWiredHeadsetOn()) {
						switchSpeakerphone(false);
					} else {
						switchSpeakerphone(true);
					}
					ll_video_display.setVisibility(View.VISIBLE);
					ll_voice_display.setVisibility(View.GONE);

					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				}
			}
		});
	}

	/**
	 * Rejects call id and closes it as a declined incoming call. timeexpirted marks the automatic
	 * decline from the 30-second timeout, which also posts a missed-call notification.
	 */
	private void declineIncomingCall(boolean timeexpirted, int id) {
		Log.d(TAG, "[videocall] declineIncomingCall");
		sipCallManager.rejectCall(id);
		if (timeexpirted) {
			ClientCommonApplication.getInstance().getAppNotificationManager().showMissedCallsNotification(currentCallerName);
		}
		btn_call_answer.setEnabled(false);
		btn_video_call_answer.setEnabled(false);
		btn_call_reject.setEnabled(false);
		rl_call_layout_incomingcall.setTag(null);
		closeCalling(id, CallStopType.CALLSTOP_TYPE_DECLINEINCOMING);
	}

	@Override
	public void onCallRinging() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switchCallState(CALLSTATUS_RINGING);
			}
		});
	}

	@Override
	public void onVideoRinging() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switchCallState(CALLSTATUS_RINGING);
			}
		});
	}

	@Override
	public void onCallEstablished(final Call call) {
		Log.d(TAG, "[videocall] callEstablished");
		mOrientationListener.enable();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switchCallStateFromBackground(CALLSTATUS_INCOMINGCALL_TO_INCALL);
				switchCallStateFromBackground(CALLSTATUS_INCALL);
				if (call.isVideo()) {
					onPlayVideo();
				} else {
					if (!call.isOutgoing()){
						switchSpeakerphone(false);
					}
				}
				updateCurrentCallInfo(call);
				Log.d(TAG, "[videocall] callEstablished finished");
			}
		});
	}

	/**
	 * On first use, schedules CallTimerTask every 1000 ms starting from zero. Later calls, for
	 * example after a swap, reset the count to the whole seconds since the call's start time.
	 * Example: a start time 95,400 ms ago gives 95. Names, mute buttons and second-row buttons are
	 * refreshed afterwards.
	 */
	private void updateCurrentCallInfo(Call call) {
		Log.d(TAG, "[videocall] updateCurrentCallInfo is conf:" + call.isConference());
		if (callTimer == null) {
			callTimer = new Timer();
		}
		if (callTimerTask == null) {
			callTimerTask = new CallTimerTask(callClockListener);
			callTimer.schedule(callTimerTask, 0, 1000);
		} else {
			Date now = new Date();
			int newCount = (int) (now.getTime() - call.getStartTime().getTime()) / 1000;
			callTimerTask.resetCurrentCount(newCount);
		}
		updateCallsUI(call, false);
		updateMuteUIControls();
		updateSecondRowButtons();
	}

	@Override
	public void onVideoInviteAnswered(final boolean isVideoAccepted) {
		Log.d(TAG, "[videocall] onVideoInviteAnswered");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isVideoAccepted) {
					onPlayVideo();
				} else {
					// Reset add_video if video was not added,
					// and request the proximity wakelock
					add_video = false;
					wakeLockManager.requestProximityWakeLock();
				}
			}
		});
	}

	@Override
	public void onCallTerminated(final boolean isRejected, final Call terminatedCall) {
		if (terminatedCall.getState() == 4) {
			dismissDialog(callWaitingDialog);
		} else {
			dismissCallOperationSpinner();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "[videocall] callRejected()# started.");
					if (terminatedCall.isOutgoing() || terminatedCall.isAccepted()) {
						if (isRejected) {
							closeCalling(terminatedCall.getId(), CallStopType.CALLSTOP_TYPE_REJECT);
						} else {
							Toast.makeText(VideoCallActivity.this, R.string.call_terminated, Toast.LENGTH_SHORT).show();
							closeCalling(terminatedCall.getId(), CallStopType.CALLSTOP_TYPE_TERMINAL);
						}
					} else {
						ClientCommonApplication.getInstance().getAppNotificationManager().showMissedCallsNotification(currentCallerName);
						mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
						closeCalling(terminatedCall.getId(), CallStopType.CALLSTOP_TYPE_MISSCALL);
					}
				}
			});
		}
	}

	@Override
	public void askForVideoUpgrade(final Call call, final VideoUpgradeListener videoUpgradeListener) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				createVideoAcceptDialog(call.getId(), videoUpgradeListener);
			}
		});

	}

	/**
	 * A non-cancelable prompt that names the current caller through the format string. Accepting
	 * tells the listener and switches to the video layout at once.
	 */
	private void createVideoAcceptDialog(final int callId, final VideoUpgradeListener videoUpgradeListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(getUpgradeToVideoTitleStringId())).setIcon(getDialogVideoIconId())
				.setMessage(String.format(getString(getUpgradeToVideoMessageStringId()), currentCallerName)).setCancelable(false)
				.setPositiveButton(getString(R.string.accept), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						videoUpgradeListener.acceptVideoUpgrade();
						onPlayVideo();
					}
				}).setNegativeButton(getString(R.string.reject), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						videoUpgradeListener.rejectVideoUpgrade();
						// Refresh the hold and add-video controls for the call
						onCallUpdated(sipCallManager.getCall(callId));
					}
				});
		builder.create().show();
	}

	/**
	 * A remote hold disables local hold and the call functions, and marks hold as selected; a
	 * remote resume re-enables them.
	 */
	@Override
	public void onRemoteHold() {
		switchCallStateFromBackground(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
	}

	@Override
	public void onRemoteResume() {
		switchCallStateFromBackground(CALLSTATUS_ACCEPT_RESUME_COMMAND);
	}

	@Override
	public void onDowngradedToAudio() {
		Log.d(TAG, "[videocall] [spiritView] onDowngradedToAudio");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeVideoLayout();
			}
		});
	}

	@Override
	public void onCallUpdated(final Call call) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "[videocall] callUpdated#started");
				if (call.isRemoteHold()) {
					updateHoldUiControls(false, -1, true);
				} else if (call.isOnHold()){
					updateHoldUiControls(true, -1, true);
				} else {
					updateHoldUiControls(true, -1, false);
				}
				if (canAddVideo()) {
					Log.d(TAG, "callUpdated# add_video is true, setting buttons enabled");
					btn_call_addvideo.setEnabled(true);
				}
			}
		});
	}

	/**
	 * True while a requested video upgrade is pending, or when no foreground or background call
	 * has video and the screen is in the in-call, resumed or remote-resumed state. The ringing and
	 * held states return false.
	 */
	private boolean canAddVideo() {
		return add_video || (!hasVideoCall() && (callState == CALLSTATUS_INCALL || callState == CALLSTATUS_RESUME
				|| callState == CALLSTATUS_ACCEPT_RESUME_COMMAND));
	}

	private boolean hasVideoCall() {
		return sipCallManager.isVideoCall() || sipCallManager.hasBackgroundVideoCall();
	}

	/**
	 * Shows the voice layout before asking SipCallManager to drop video, then refreshes the hold
	 * and add-video controls for the current call.
	 */
	private void extcuteRemoveVideo() {
		Log.d(TAG, "[videocall] [spiritView] extcuteRemoveVideo");
		removeVideoLayout();
		sipCallManager.removeVideo();
		onCallUpdated(sipCallManager.getCurrentCall());
	}

	/**
	 * Returns to the voice layout: it takes the proximity wake lock, fixes portrait orientation,
	 * hides the video frame and closes the options popup.
	 */
	private void removeVideoLayout() {
		Log.d(TAG, "[videocall] [spiritView] removeVideoLayout");
		wakeLockManager.requestProximityWakeLock();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		ll_video_display.setVisibility(View.GONE);
		ll_voice_display.setVisibility(View.VISIBLE);
		if (morePopupWindow != null && morePopupWindow.isShowing()) {
			morePopupWindow.dismiss();
		}
	}

	/**
	 * Sets the enabled and selected state of the hold area and both hold buttons. A positive
	 * textId only relabels the popup hold button and skips the status label. With -1, the label
	 * shows held-by-remote for disabled and selected, on-hold for enabled and selected, and is
	 * hidden for enabled and unselected. Disabled and unselected leaves the label as it was.
	 */
	private void updateHoldUiControls(boolean enabledFlag, int textId, boolean selectedFlag) {
		Log.i(TAG, "[videocall] updateHoldUiControls()#started   enabledFlag=" + enabledFlag + "   selectedFlag=" + selectedFlag + "   textId=" + textId);

		layout_call_presence.setEnabled(enabledFlag);

		btn_video_call_popup_hold.setSelected(selectedFlag);
		btn_video_call_popup_hold.setEnabled(enabledFlag);

		btn_hold_voice_call.setSelected(selectedFlag);
		btn_hold_voice_call.setEnabled(enabledFlag);

		if (textId > 0) {
			btn_video_call_popup_hold.setText(textId);
		} else if (!enabledFlag && selectedFlag) {
			label_video_call_hold_status.setVisibility(View.VISIBLE);
			label_video_call_hold_status.setText(R.string.btn_call_held_remote_value);
		} else if (enabledFlag && selectedFlag) {
			label_video_call_hold_status.setVisibility(View.VISIBLE);
			label_video_call_hold_status.setText(R.string.onhold);
		} else if (enabledFlag && !selectedFlag) {
			label_video_call_hold_status.setVisibility(View.GONE);
			label_video_call_hold_status.setText("");
		}
		Log.i(TAG, "[videocall] updateHoldUiControls()#finished");
	}


	/**
	 * Enables or disables the call actions on the main screen and in the popup together. The
	 * speaker and hold controls are set by their own methods.
	 */
	private void updateCallFunctionsUIControls(boolean isEnabled) {
		btn_call_dialpad.setEnabled(isEnabled);
		btn_call_addcall.setEnabled(isEnabled);
		btn_call_mergecall.setEnabled(isEnabled);
		btn_call_transfer.setEnabled(isEnabled);
		btn_call_conference.setEnabled(isEnabled);

		btn_call_mute.setEnabled(isEnabled);
		btn_swap_camera.setEnabled(isEnabled);

		btn_video_call_dial_pad_popup.setEnabled(isEnabled);
		btn_video_call_popup_voiceonly.setEnabled(isEnabled);
		btn_video_call_popup_mute.setEnabled(isEnabled);
		btn_video_call_popup_transfer.setEnabled(isEnabled);

		// Always disable adding video when there ongoing video call
		if (isEnabled){
			btn_call_addvideo.setEnabled(hasVideoCall() ? false : true);
		} else {
			btn_call_addvideo.setEnabled(false);
		}
	}

	/**
	 * Builds the focusable video options popup and routes its buttons to onClick like the main
	 * buttons. setUIToMute, updateHoldUiControls, switchSpeakerphone and others use these button
	 * fields, so initWidget runs this before any of them.
	 */
	private void initMorePopupView() {
		View popupWindow_view = getLayoutInflater().inflate(getMorePopupLayoutId(), null, false);
		morePopupWindow = new PopupWindow(popupWindow_view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		morePopupWindow.setTouchable(true);
		morePopupWindow.setBackgroundDrawable(new BitmapDrawable());

		btn_video_call_popup_end = (Button) popupWindow_view.findViewById(getVideoCallPopupEndButtonId());
		btn_video_call_popup_mute = (Button) popupWindow_view.findViewById(getVideoCallPopupMuteButtonId());
		btn_video_call_popup_hold = (Button) popupWindow_view.findViewById(getVideoCallPopupHoldButtonId());
		btn_video_call_popup_transfer = (Button) popupWindow_view.findViewById(getVideoCallPopupTransferButtonId());
		btn_video_call_dial_pad_popup = (Button) popupWindow_view.findViewById(getVideoCallPopupDialpadButtonId());
		btn_video_call_popup_speaker = (Button) popupWindow_view.findViewById(getVideoCallPopupSpeakerButtonId());

		btn_video_call_popup_voiceonly = (Button) popupWindow_view.findViewById(getVideoCallPopupVoiceOnlyButtonId());

		btn_video_call_popup_swap_calls = (Button) popupWindow_view.findViewById(getVideoCallPopupSwapButtonId());

		btn_video_call_popup_end.setOnClickListener(this);
		btn_video_call_popup_mute.setOnClickListener(this);
		btn_video_call_popup_hold.setOnClickListener(this);
		btn_video_call_popup_transfer.setOnClickListener(this);
		btn_video_call_dial_pad_popup.setOnClickListener(this);
		btn_video_call_popup_speaker.setOnClickListener(this);

		btn_video_call_popup_voiceonly.setOnClickListener(this);
		btn_video_call_popup_swap_calls.setOnClickListener(this);

		if (!isTransferEnabled) {
			btn_video_call_popup_transfer.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles the options popup at the center of the screen, creating it again if needed. The swap
	 * button is shown only while a background call exists.
	 */
	public void showMorePopupWindow() {
		Log.d(TAG, "[videocall] showMorePopupWindow()#started");
		if (morePopupWindow != null) {
			if (morePopupWindow.isShowing()) {
				morePopupWindow.dismiss();
			} else {
				morePopupWindow.showAtLocation(mainView, Gravity.CENTER, 0, 0);
			}
		} else {
			initMorePopupView();
			morePopupWindow.showAtLocation(mainView, Gravity.CENTER, 0, 0);
		}

		if (backgroundCallsHashMap.isEmpty()) {
			btn_video_call_popup_swap_calls.setVisibility(View.GONE);
		} else {
			btn_video_call_popup_swap_calls.setVisibility(View.VISIBLE);
		}

		Log.d(TAG, "[videocall] showMorePopupWindow()#finished");
	}

	@Override
	public void onOutgoingCallFailed(final Call call) {
		new Thread() {
			public void run() {
				closeCalling(call.getId(), CallStopType.CALLSTOP_TYPE_TERMINAL);
			};
		}.start();
	}

	/**
	 * Builds the SIP URI with the default domain and transfers the current call, both off the UI
	 * thread.
	 */
	private void startTransferOnBackground(final String number) {
		new Thread() {
			public void run() {
				final String sipUri = ContactUtils.createSipUriWithDefaultDomain(VideoCallActivity.this, number);
				Log.d(TAG, "Trying to transfer to: " + sipUri);
				sipCallManager.transferCurrentCall(sipUri);
			};
		}.start();
	}

	/**
	 * For a video call, drops to the voice layout first, then places an audio call to the number
	 * on a worker thread, passing the current call's id along with it.
	 */
	private void startTransferTalkFirstOnBackground(final String number) {
		final Call currentCall = sipCallManager.getCurrentCall();
		if (currentCall.isVideo()) {
			removeVideoLayout();
		}
		new Thread() {
			public void run() {
				String sipUri = ContactUtils.createSipUriWithDefaultDomain(VideoCallActivity.this, number);
				sipCallManager.onOutgoingCall(false, sipUri, currentCall.getId());
			};
		}.start();
	}

	private void finalizeTransferTalkFirstOnBackground() {
		new Thread() {
			public void run() {
				sipCallManager.finalizeTransferTalkFirst();
			};
		}.start();
	}

	/**
	 * Wraps the number's SIP URI in a new ContactInfo and asks SipCallManager to build a
	 * conference with it. The result arrives through onCreateConferenceSuccess or
	 * onCreateConferenceFailed.
	 */
	private void startConferenceOnBackground(final String number) {
		new Thread() {
			public void run() {
				String sipUri = ContactUtils.createSipUriWithDefaultDomain(VideoCallActivity.this, number);
				Log.d(TAG, "[videocall] Trying to conference: " + sipUri);
				ContactInfo part = new ContactInfo();
				part.setNumber(sipUri);
				sipCallManager.createConference(part);
			};
		}.start();
	}

	/**
	 * Runs only when a conference call exists. The participant is added to the conference call's
	 * contact list before the request is sent, so it shows in manage-conference right away.
	 */
	private void startAddParticipantOnBackground(final String number) {
		final Call confCall = sipCallManager.getConfCall();
		if (confCall != null) {
			new Thread() {
				public void run() {
					String sipUri = ContactUtils.createSipUriWithDefaultDomain(VideoCallActivity.this, number);
					Log.d(TAG, "[videocall] Trying to conference: " + sipUri);
					ContactInfo part = new ContactInfo();
					part.setNumber(sipUri);
					confCall.addRemoteContactInfo(part);
					sipCallManager.addConfParticipant(part);
				};
			}.start();
		}
	}

	@Override
	public void onTransferFailed() {
		dismissCallOperationSpinner();

		BackgroundToast.show(this, getString(R.string.transfer_failed));
		Log.e(TAG, "[videocall] transfer failed");
	}

	/**
	 * Ignores a null dialog.
	 */
	private void dismissDialog(Dialog dialog) {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Hand-off record between a thread in nativeProxyUI and the UI-thread handler. The arguments
	 * are set before the message is sent. isReady and result are synchronized because the worker
	 * polls them while the UI thread writes them.
	 */
	private class Wait {
		private boolean isReady = false;
		private int result = -1;
		private int type = -1;
		private int a = -1;
		private int b = -1;
		private int c = -1;
		public synchronized boolean isReady() {
			return isReady;
		}
		public synchronized void setIsReady(boolean isReady) {
			this.isReady = isReady;
		}
		public synchronized int getResult() {
			return result;
		}
		public synchronized void setResult(int res) {
			this.result = res;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public int getA() {
			return a;
		}
		public void setA(int a) {
			this.a = a;
		}
		public int getB() {
			return b;
		}
		public void setB(int b) {
			this.b = b;
		}
		public int getC() {
			return c;
		}
		public void setC(int c) {
			this.c = c;
		}
	}

	@Override
	public void onCallInfoGathered(final Call call) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (backgroundCallsHashMap.containsKey(call.getId())) {
					updateCallsUI(call, true);
				} else {
					updateCallsUI(call, false);
				}
			}
		});
	}

	/**
	 * Adds a clickable bar for bcCall, tagged with its id and recorded in backgroundCallsHashMap.
	 * Tapping the bar swaps that call to the front. The map entry must exist before updateCallsUI,
	 * which reads the bar back from the map.
	 */
	private void createBackgroundView(Call bcCall) {
		BackgroundCall waitingCall = new BackgroundCall(this);
		int bcCallId = bcCall.getId();
		waitingCall.setTag(Integer.valueOf(bcCallId));
		waitingCall.setBackgroundResource(R.drawable.call_bar_bkg);
		backgroundCallsHashMap.put(bcCallId, waitingCall);
		waitingCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				swapCalls(v);
			}
		});

		((LinearLayout) findViewById(getWaitingCallsLayoutId())).addView(waitingCall);
		((LinearLayout) findViewById(getWaitingCallsLayoutId())).setVisibility(View.VISIBLE);
		updateCallsUI(bcCall, true);
	}

	/**
	 * Call id to background bar view. Whether it is empty drives the add-call, conference, merge,
	 * swap and transfer choices.
	 */
	private HashMap<Integer, View> backgroundCallsHashMap = new HashMap<Integer, View>();

	/**
	 * Builds the name and number for a call. A conference joins its contacts' names with ", " and
	 * uses the conference label as the number; for example, contacts A, B and C give "A, B, C". A
	 * background call updates its bar. A foreground call updates the caller fields, or, when its
	 * state is 4, the message of the waiting dialog if it is showing.
	 */
	private void updateCallsUI(Call call, boolean isBackground) {
		StringBuilder callName = new StringBuilder("");
		Vector<ContactInfo> contacts = call.getRemoteContactInfosList();
		String callNumber;
		if (call.isConference()) {
			for (ContactInfo info : contacts) {
				callName.append(info.getDisplayName());
				if (contacts.indexOf(info) != contacts.size() - 1) {
					callName.append(", ");
				}
			}
			callNumber = getString(R.string.btn_call_conference_value);
		} else {
			callName.append(call.getRemoteContactInfosList().get(0).getDisplayName());
			callNumber = call.getRemoteContactInfosList().get(0).getDefaultNumber();
		}
		String callNameStr = callName.toString();
		if (isBackground) {
			BackgroundCall backgroundCall = (BackgroundCall) backgroundCallsHashMap.get(call.getId());
			backgroundCall.setCurrentNameAndNumber(callNameStr, callNumber);
		} else {
			if (call.getState() != 4) {
				tv_displayName.setText(callNameStr);
				if (callNameStr != null && callNameStr.equals(callNumber)) {
					tv_displayNumber.setText("");
				} else {
					tv_displayNumber.setText(callNumber);
				}
			} else if (callWaitingDialog != null && callWaitingDialog.isShowing()) {
				TextView message = (TextView) callWaitingDialog.findViewById(R.id.message);
				message.setText(callNameStr + " " + getString(getIsCallingStringId()));
			}
		}
	}
	/**
	 * Ignored during a talk-first transfer. Otherwise it swaps to the call tagged on the bar, on a
	 * worker thread.
	 */
	private void swapCalls(View backgroundCallView) {
		Call currentCall = sipCallManager.getCurrentCall();
		if (!currentCall.isTransferTalkFirst()) {
			final Integer id = (Integer) backgroundCallView.getTag();
			new Thread("swapCallThread") {
				public void run() {
					sipCallManager.swapCall(id);
				}
			}.start();
		}
	}

	@Override
	public void onSwapFailed() {
		Log.e(TAG, "[videocall] 2call swap error");
	}

	@Override
	public void onSwapSuccess(final Call backgroundCall, final Call foregroundCall) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int oldBGCallId = foregroundCall.getId();

				View backgroundCallView = backgroundCallsHashMap.get(oldBGCallId);
				backgroundCallsHashMap.remove(oldBGCallId);
				((LinearLayout) findViewById(getWaitingCallsLayoutId())).removeView(backgroundCallView);

				createBackgroundView(backgroundCall);

				updateCurrentCallInfo(foregroundCall);

				if (foregroundCall.isRemoteHold()) {
					switchCallState(CALLSTATUS_ONHOLD);
				} else {
					switchCallState(CALLSTATUS_RESUME);
				}

				updateVideoLayout(backgroundCall, foregroundCall);
			}
		});
	}

	/**
	 * Changes the layout only when exactly one of the two calls has video; when both match, the
	 * current layout stays.
	 */
	private void updateVideoLayout(Call backgroundCall, Call foregroundCall) {
		if (foregroundCall.isVideo() && !backgroundCall.isVideo()) {
			onPlayVideo();
		} else if (!foregroundCall.isVideo() && backgroundCall.isVideo()) {
			removeVideoLayout();
		}
	}

	@Override
	public void onCreateConferenceSuccess() {
		Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
		dismissCallOperationSpinner();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateCurrentCallInfo(sipCallManager.getCurrentCall());
			}
		});
	}

	@Override
	public void onCreateConferenceFailed() {
		dismissCallOperationSpinner();
		BackgroundToast.show(this, getString(R.string.cannot_connect_to_conference_bridge));
	}

	@Override
	public void onAddConferenceParticipantSuccess() {
		dismissCallOperationSpinner();
	}

	@Override
	public void onAddConferenceParticipantFailed() {
		dismissCallOperationSpinner();
		BackgroundToast.show(this, getString(R.string.cannot_add_participant_to_the_conference));
	}

	/**
	 * Runs on every dialpad close, including taps outside and config rebuilds, so the dialpad
	 * button's selected look always matches.
	 */
	private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
		@Override
		public void onDismiss() {
			if (btn_call_dialpad != null) {
				btn_call_dialpad.setSelected(false);
			}
		}
	};

	/**
	 * Removes the pending 30-second hide message as well, so it cannot later dismiss a newer
	 * spinner.
	 */
	public void dismissCallOperationSpinner() {
		mHandler.removeMessages(VideoActivityHandler.MSG_HIDE_CALL_OPERATION_SPINNER);
		dismissDialog(callOperationSpinner);
	}

	/**
	 * CallTimerTask reports each tick from the timer thread, so the clock text is set on the UI
	 * thread.
	 */
	private CallTimerListener callClockListener = new CallTimerListener() {

		@Override
		public void onTimeChanged(final String clockTime) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tv_callClock.setText(clockTime);
				}
			});
		}
	};

	/**
	 * Created with the instance. updateCurrentCallInfo makes a new timer only when this is null;
	 * handleLastCallTerminated and onDestroy cancel it.
	 */
	private Timer callTimer = new Timer();
	private CallTimerTask callTimerTask;


	/**
	 * Creates the video view once. A worker thread waits in waitToFinish for any instance still
	 * tearing down, then adds the view to the video frame on the UI thread. It skips this if this
	 * instance was destroyed in the meantime.
	 */
	private void createVideoView() {
		Log.d(TAG, "[videocall] [spiritView] createVideoView mVV: " + mVV);
		if (mVV == null) {
			new Thread() {
				@Override
				public void run() {
					waitToFinish();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mIsDestroyed) {
								return;
							}
							mVV = ClientCommonApplication.getInstance().getTSM().createVideoView(VideoCallActivity.this);
							ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT);
							mFlSpiritSurface.addView(mVV, lp);
							Log.d(TAG, "[videocall] [spiritView] Video view created and added");
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Hides and detaches the video view and drops the reference, so a later createVideoView would
	 * create a new one.
	 */
	private void destroyVideoView() {
		Log.d(TAG, "[videocall] [spiritView] destroyVideoView mVV: " + mVV);
		if (mVV != null) {
			mVV.setVisibility(View.GONE);
			mFlSpiritSurface.removeView(mVV);
			mVV = null;
			Log.d(TAG, "[videocall] [spiritView] Video view destroyed");
		}
	}

	/**
	 * Each getter below returns a resource id or class. Subclasses can override them to supply
	 * their own layouts, texts, icons and views; most lookups in this class go through them.
	 */
	protected int getConferencingStringId() {
		return R.string.conferencing;
	}

	protected int getDialingStringId() {
		return R.string.dialing;
	}

	protected int getSelectTransferTypeStringId() {
		return R.string.select_transfer_type;
	}

	protected int getTransferStringId() {
		return R.string.transfer;
	}

	protected int getTalkFirstStringId() {
		return R.string.talk_first;
	}

	protected int getIncomingCallStringId() {
		return R.string.incoming_call;
	}

	protected int getIsCallingStringId() {
		return R.string.is_calling;
	}

	protected int getCallDurationInitStringId() {
		return R.string.call_duration_init;
	}

	protected int getIncomingVideoCallStringId() {
		return R.string.incoming_video_call;
	}

	protected int getIncomingVoiceCallStringId() {
		return R.string.incoming_voice_call;
	}

	protected int getUpgradeToVideoTitleStringId() {
		return R.string.upgradetovideo_title;
	}

	protected int getUpgradeToVideoMessageStringId() {
		return R.string.upgradetovideo;
	}

	protected int getCallWaitingDialogId() {
		return R.layout.call_waiting_dialog;
	}

	protected int getAcceptAudioButtonId() {
		return R.id.call_accept_audio;
	}

	protected int getAcceptVideoButtonId() {
		return R.id.call_accept_video;
	}

	protected int getRejectCallButtonId() {
		return R.id.call_reject;
	}

	protected int getMainLayoutId() {
		return R.layout.call;
	}

	protected int getVoiceCallLayoutId() {
		return R.id.ll_voice_call_id;
	}

	protected int getVideoCallLayoutId() {
		return R.id.ll_video_call_id;
	}

	protected int getCallLayoutId() {
		return R.id.rl_call_layout;
	}

	protected int getIncomingCallLayoutId() {
		return R.id.rl_call_layout_incomingcall;
	}

	protected int getRemoteSurfaceViewId() {
		return R.id.llRemoteView;
	}

	protected int getCallPresenceLayoutId() {
		return R.id.linearLayout_call_presence;
	}

	protected int getDisplayNameTextViewId() {
		return R.id.tv_call_displayname;
	}

	protected int getDisplayNumberTextViewId() {
		return R.id.tv_call_displaymobile;
	}

	protected int getCallStatusTextViewId() {
		return R.id.tv_call_status;
	}

	protected int getCallClockTextViewId() {
		return R.id.tv_call_clock;
	}

	protected int getAddCallButtonId() {
		return R.id.btn_call_addcall;
	}

	protected int getMergeCallButtonId() {
		return R.id.btn_call_mergecall;
	}

	protected int getManageConferenceButtonId() {
		return R.id.btn_manage_conference;
	}

	protected int getMuteButtonId() {
		return R.id.btn_call_mute;
	}

	protected int getTransferButtonId() {
		return R.id.btn_call_transfercall;
	}

	protected int getConferenceButtonId() {
		return R.id.btn_call_conference;
	}

	protected int getHoldButtonId() {
		return R.id.btn_call_hold;
	}

	protected int getAddVideoButtonId() {
		return R.id.btn_call_addvideo;
	}

	protected int getDialpadButtonId() {
		return R.id.btn_call_dialpad;
	}

	protected int getSpeakerButtonId() {
		return R.id.btn_call_speaker;
	}

	protected int getHangupButtonId() {
		return R.id.btn_call_hangup;
	}

	protected int getRejectButtonId() {
		return R.id.btn_call_reject;
	}

	protected int getAnswerButtonId() {
		return R.id.btn_call_answer;
	}

	protected int getSwapCameraButtonId() {
		return R.id.btn_swap_camera;
	}

	protected int getVideoCallHoldStatusLabelId() {
		return R.id.label_video_call_hold_status;
	}

	protected int getVideoCallAnswerButtonId() {
		return R.id.btn_video_call_answer;
	}

	protected int getWaitingCallsLayoutId() {
		return R.id.waiting_calls_layout;
	}

	protected int getMorePopupLayoutId() {
		return R.layout.call_more_option_popup;
	}

	protected int getVideoCallPopupEndButtonId() {
		return R.id.btn_video_call_popup_end;
	}

	protected int getVideoCallPopupMuteButtonId() {
		return R.id.btn_video_call_popup_mute;
	}

	protected int getVideoCallPopupHoldButtonId() {
		return R.id.btn_video_call_popup_hold;
	}

	protected int getVideoCallPopupTransferButtonId() {
		return R.id.btn_video_call_popup_transfer;
	}

	protected int getVideoCallPopupDialpadButtonId() {
		return R.id.btn_video_call_dial_pad_popup;
	}

	protected int getVideoCallPopupSpeakerButtonId() {
		return R.id.btn_video_call_popup_speaker;
	}

	protected int getVideoCallPopupVoiceOnlyButtonId() {
		return R.id.btn_video_call_popup_voiceonly;
	}

	protected int getVideoCallPopupSwapButtonId() {
		return R.id.btn_video_call_popup_swap_calls;
	}

	protected int getDialogVideoIconId() {
		return R.drawable.dialog_video;
	}

	protected int getConferenceParticipantItemLayoutId() {
		return R.layout.conference_participant_item;
	}

	protected int getNumberTextViewId() {
		return R.id.number;
	}

	protected int getSpiritVideoFrameLayoutId() {
		return R.id.video_frame;
	}

	/**
	 * This activity serves as both the context and the digit listener, so presses arrive at
	 * OnStartTouchDialpadNumber.
	 */
	protected DialpadPopupWindow createDialpadPopupWindow() {
		return new DialpadPopupWindowImpl(this, this);
	}

	protected Class<?> getIncallContactChooserActivityClass() {
		return IncallContactChooserActivity.class;
	}

	/**
	 * Shows each conference contact's label and number in the manage-conference dialog, reusing
	 * recycled row views when the list passes one in.
	 */
	public class ParticipantAdapter extends ArrayAdapter<ParticipantData> {

		private List<ParticipantData> participants;

		public ParticipantAdapter(Context context, List<ParticipantData> participantOlist) {
			super(context, VideoCallActivity.this.getConferenceParticipantItemLayoutId(), participantOlist);
			this.participants = participantOlist;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = View.inflate(getContext(), getConferenceParticipantItemLayoutId(), null);
			}
			ParticipantData entity = participants.get(position);
			TextView label = (TextView) v.findViewById(R.id.label);
			label.setText(entity.getLabel());

			TextView number = (TextView) v.findViewById(getNumberTextViewId());
			number.setText(entity.getNumber());
			return v;
		}
	}

	/**
	 * Display name and default number of one conference contact, as shown by ParticipantAdapter.
	 */
	public class ParticipantData {

		private String label;
		private String number;

		public ParticipantData(String label, String number) {
			this.label = label;
			this.number = number;
		}

		public String getLabel() {
			return label;
		}

		public String getNumber() {
			return number;
		}
	}

	@Override
	public void finish() {
		Log.d(TAG, "[videocall] finish");
		isFinishing = true;
		super.finish();
	}

	@Override
	public int nativeProxyUI(int type,  int a, int b, int c) {
		Log.d(TAG, "[videocall] nativeProxyUI ready");
		int  res = -1;

		if (Looper.getMainLooper().equals(Looper.myLooper())) {
			Log.d(TAG, "[videocall] nativeProxyUI is on UI thread - ui: " + Looper.getMainLooper().getThread().getId());
			res = ClientCommonApplication.getInstance().getTPJniManager().UItoNativeCall(type,  a, b, c);
		} else {
			Log.d(TAG, "[videocall] nativeProxyUI is NOT on UI thread - ui: " + Looper.getMainLooper().getThread().getId() +
					" current: " + Thread.currentThread().getId());
			 Wait wait = new Wait();
			 wait.setIsReady(false);
			 wait.setA(a);
			 wait.setB(b);
			 wait.setC(c);
			 wait.setType(type);
			 Message msg = new Message();
			 msg.obj = wait;
			 msg.what = VideoActivityHandler.MSG_NATIVE_PROXY_UI;
			 mHandler.sendMessageDelayed(msg, 100);
			 Log.d(TAG, "[videocall] nativeProxyUI sleeping");
			 while (!wait.isReady()){
			 try {
				 Thread.sleep(200);
			 } catch (InterruptedException e) {}
			 }
			 Log.d(TAG, "[videocall] nativeProxyUI finish");
			 res = wait.getResult();
		}

		return res;
	}
}
