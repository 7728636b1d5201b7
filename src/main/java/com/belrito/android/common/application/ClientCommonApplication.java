/*
 * Serves as the process-wide Android Application object for a VoIP and chat client, loading the
 * native media and SIP libraries in a static block before anything else runs. When those libraries
 * load, onCreate publishes the singleton and sets up licensing, logging, language and GSM call
 * watching. Managers for SIP, XMPP, avatars, presence and notifications are created lazily by
 * getters and shared through getInstance(). setLoggedIn drives the session lifecycle: login starts
 * the keep-alive service and screen receiver, while logout stops them and drops per-session
 * managers and the XMPP resource archive. Activity changes feed a debounced timer that reports
 * usage or background state to the idle-state manager.
 */
package com.belrito.android.common.application;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.connection.PaniHeaderInfoProvider;
import com.belrito.android.common.contacts.CallInfoLoader;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.listener.ScreenStateListener;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.receiver.ScreenReceiver;
import com.belrito.android.service.KeepAliveService;
import com.belrito.android.sipsimple.SipSimpleManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.FullJIDInfo;
import com.belrito.android.xmpp.IdleStateManager;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;
import com.welmelin.android.common.GSMCallStateHandler;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.module.XMPPContactManager;
import com.welmelin.android.common.util.VideoWhiteList;
import com.solrebex.tsm.TSM;
import com.solrebex.tsm.TSM_factory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public abstract class ClientCommonApplication extends Application {

	/**
	 * Runs on the Timer's thread. It reports usage while a SIP call is active, while the app is in
	 * the foreground, or while logged out, and reports background only when all three are false.
	 */
	private class NotificationTimerTask extends TimerTask {

		@Override
		public void run() {
			if (getSipCallManager().isCurrentlyCalling() || !isAppRunAtBackground() || !isLoggedIn()) {
				getIdleStateManager().notifyUsage();
			} else {
				getIdleStateManager().notifyBackground();
			}
		}

	}

	/**
	 * Cap on the number of XMPP resources kept per user JID in xmppResourceMap.
	 */
	private static final int MAX_XMPP_RESOURCE_LIST_SIZE = 5;

	private static final String LIBRARY_SPIRIT_DSP = "media_manager_gcc.armv7";

	private static final String LIBRARY_SPIRIT_DSP_NEON = "media_manager_gcc.armv7n";

	private static final String LIBRARY_TP2 = "tp2";

	private static final String LIBRARY_TP2_JNI = "tp2_integration";

	private static final String LIBRARY_TP2_JNI_NEON = "tp2_integration_neon";

	private static final String TAG = Log.getTagClient(ClientCommonApplication.class);

	private static ClientCommonApplication instance;

	static {
		// Any Throwable from loading, such as an UnsatisfiedLinkError, clears this flag, and
		// onCreate then skips all of its initialisation.
		boolean success = true;
		try {
			Log.d("JniManager", "Load TP2");
			System.loadLibrary(LIBRARY_TP2);
			String neon = hasNeon() ? "supported" : "not supported";
			Log.d("JniManager", "NEON is " + neon);
			Log.d("JniManager", "Load SPIRIT ME");

			// Libraries are loaded in this order: TP2 first, then the media engine, then the TP2
			// JNI bridge.
			System.loadLibrary(LIBRARY_SPIRIT_DSP);
			Log.d("JniManager", "Load TP2-JNI");
			System.loadLibrary(LIBRARY_TP2_JNI);
		} catch (Throwable t) {
			success = false;
		}
		areLibsLoaded = success;

		Log.d("JniManager", "Load Lib successfully");
	}

	/**
	 * This field has no initializer, so the value written by the static block above is kept.
	 */
	private static boolean areLibsLoaded;

	public static boolean areLibsLoaded() {
		return areLibsLoaded;
	}

	/**
	 * Scans /proc/cpuinfo for a line that starts with "Features" and contains "neon" after its
	 * first character. It returns false if the file is missing, has no such line, or throws
	 * IOException.
	 */
	private static boolean hasNeon() {

		File f = new File("/proc/cpuinfo");

		if (f.exists()) {
			String line;

			try {
				BufferedReader br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));

				while ((line = br.readLine()) != null) {
					if (line.startsWith("Features") && line.indexOf("neon") > 0) {
						return true;
					}
				}

				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private LicenseManager licenseManager;

	private VideoWhiteList videoWhiteList = new VideoWhiteList();

	private CallInfoLoader callInfoLoader;

	private SipCallManager sipCallManager;

	private OwnAvatarManager ownAvatarManager;

	private IdleStateManager idleStateManager;

	private OwnPresenceManager ownPresenceManager;

	private MockMSRPChatManager mockMSRPChatManager = MockMSRPChatManager.getInstance();

	private ContactAvatarManager contactAvatarManager;

	private XmppAvatarManager xmppAvatarManager;

	private ApplicationNotificationManager appNotificationManager;

	/**
	 * Voicemail count from the last subscriptionNotify; reset to zero by logout or when no
	 * voicemail applies.
	 */
	private int vmCount;

	/**
	 * Incremented once per missed call and reset to zero by notifyNewMissedCallsResolved.
	 */
	private int newMissedCallsCount = 0;

	private TPJniManager tpJniManager;

	private SipSimpleManager sipSimpleManager;

	private XmppManager xmppManager;

	private XMPPContactManager xmppContactManager;

	private UCConfiguration config;

	private ConnectionManager connectionManager;

	protected TSM mTSM = null; // for TSM

	private GSMCallStateHandler gsmCallStateHandler;

	private VideoCallGSMCallListener gsmCallListener;

	private PaniHeaderInfoProvider paniHeaderInfoProvider;

	private ScreenReceiver screenReceiver = ScreenReceiver.getInstance();

	/**
	 * Mirrors the last value given to setLoggedIn. NotificationTimerTask reads it.
	 */
	private boolean isLoggedIn;

	/**
	 * Maps a bare user JID to that user's most recently seen resources, oldest first. All access
	 * locks on the map object. clearResources replaces it, so the lock object changes on logout.
	 */
	private HashMap<String, List<FullJIDInfo>> xmppResourceMap = new HashMap<String, List<FullJIDInfo>>();

	public TSM getTSM() {
		return mTSM;
	}

	/**
	 * The TSM instance is created once, from the first Activity passed here. Later calls keep that
	 * instance.
	 */
	public void initTSM(Activity MainActivity) {
		if (mTSM == null) {
			mTSM = TSM_factory.createTSM(MainActivity);
		}
	}

	public int getVMCount() {
		return vmCount;
	}

	public int getNewMissedCallsCount() {
		return newMissedCallsCount;
	}

	/**
	 * From here on, each getter creates its manager on first call and returns the same object
	 * until clearResources nulls the field, at which point the next call builds a fresh one.
	 */
	public CallInfoLoader getCallInfoLoader() {
		if (callInfoLoader == null) {
			callInfoLoader = new CallInfoLoader();
		}
		return callInfoLoader;
	}

	public SipCallManager getSipCallManager() {
		if (sipCallManager == null) {
			sipCallManager = new SipCallManager();
		}
		return sipCallManager;
	}

	public OwnAvatarManager getOwnAvatarManager() {
		if (ownAvatarManager == null) {
			ownAvatarManager = new OwnAvatarManager();
		}
		return ownAvatarManager;
	}

	public OwnPresenceManager getOwnPresenceManager() {
		if (ownPresenceManager == null) {
			ownPresenceManager = new OwnPresenceManager();
		}
		return ownPresenceManager;
	}

	public ContactAvatarManager getContactAvatarManager() {
		if (contactAvatarManager == null) {
			contactAvatarManager = new ContactAvatarManager(this);
		}
		return contactAvatarManager;
	}

	public XmppAvatarManager getXmppAvatarManager() {
		if (xmppAvatarManager == null) {
			xmppAvatarManager = new XmppAvatarManager();
		}
		return xmppAvatarManager;
	}

	public ApplicationNotificationManager getAppNotificationManager() {
		if (appNotificationManager == null) {
			appNotificationManager = new ApplicationNotificationManager();
		}
		return appNotificationManager;
	}

	public TPJniManager getTPJniManager() {
		if (tpJniManager == null) {
			tpJniManager = new TPJniManager();
		}
		return tpJniManager;
	}

	/**
	 * The screen-state listener is registered only when the field is first filled, so the same
	 * instance is not registered twice.
	 */
	public SipSimpleManager getSipSimpleManager() {
		if (sipSimpleManager == null) {
			sipSimpleManager = SipSimpleManager.getInstance();
			registerScreenstateListener(sipSimpleManager);
		}
		return sipSimpleManager;
	}

	public XmppManager getXmppManager() {
		if (xmppManager == null) {
			xmppManager = new XmppManager();
		}
		return xmppManager;
	}

	public XMPPContactManager getXmppContactManager() {
		if (xmppContactManager == null) {
			xmppContactManager = new XMPPContactManager();
		}
		return xmppContactManager;
	}

	public ConnectionManager getConnectionManager() {
		if (connectionManager == null) {
			connectionManager = new ConnectionManager();
		}
		return connectionManager;
	}

	/**
	 * Like getSipSimpleManager, this registers the new instance with the screen receiver once, at
	 * creation.
	 */
	public IdleStateManager getIdleStateManager() {
		if (idleStateManager == null) {
			idleStateManager = new IdleStateManager();
			registerScreenstateListener(idleStateManager);

		}
		return idleStateManager;
	}

	public void setUCConfiguration(UCConfiguration config) {
		this.config = config;
	}

	public UCConfiguration getUCConfiguration() {
		return config;
	}

	/**
	 * Checks whether the application is running in the background.
	 */
	public boolean isAppRunAtBackground() {
		// Only the single top task is queried; when the list is null or empty, the method reports
		// the app as in the background.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks != null && tasks.size() > 0) {
			ComponentName topActivity = tasks.get(0).topActivity;

			/*
			 * The top activity's class can only be loaded here if it belongs
			 * to this application.
			 */
			String className = topActivity.getClassName();
			try {
				Class.forName(className);
				return false;
			} catch (ClassNotFoundException e) {
			}
		}
		return true;
	}

	@Override
	public void onCreate() {
		// ACRA is initialised before super.onCreate so that crash reporting covers the rest of
		// startup.
		ACRA.init(this);
		super.onCreate();
		// Without the native libraries, instance stays null, and getInstance() returns null for
		// the lifetime of the process.
		if (areLibsLoaded()) {
			instance = this;
			licenseManager = LicenseManager.getInstance();
			handleLogging();
			updateLanguage();
			gsmCallStateHandler = GSMCallStateHandler.getInstance();
			gsmCallListener = new VideoCallGSMCallListener();
			gsmCallStateHandler.addListener(gsmCallListener);
			paniHeaderInfoProvider = new PaniHeaderInfoProvider(this);
			ImageScaleUtils.setDensity(getResources().getDisplayMetrics().densityDpi);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the saved language, because a system configuration change would otherwise
		// replace the locale set in updateLanguage.
		updateLanguage();
	}

	private void handleLogging() {
		final boolean isEnabled = UCSharedPreference.isLoggingEnabled();

		try {
			Log.setApplicationName(getString(getApplicationInfo().labelRes),
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Native logging is switched off first, then switched back on below only when logging is
		// enabled, with file writing following its own preference.
		getTPJniManager().setLoggingInfo(false, false);

		if (isEnabled) {
			Log.enableLogging();

			final boolean isWritingEnabled = UCSharedPreference.isLogWritingEnabled();
			if (isWritingEnabled) {
				Log.enableWriteToFile();
			} else {
				Log.disableWriteToFile();
			}
			getTPJniManager().setLoggingInfo(true, isWritingEnabled);
		} else {
			Log.disableLogging();
			Log.disableWriteToFile();
		}

		// The media engine's log follows the main logging preference alone, whatever the
		// file-writing setting.
		getTPJniManager().setSpiritLog(isEnabled);

		if (UCBuildTimeProperties.SAVE_CRASHES_LOCALLY) {
			ACRA.enableLocalReporting();
		}
	}

	public void updateLanguage() {
		String lang = UCSharedPreference.getLanguage();
		Locale locale;
		// The saved value "zh-rTW" maps to Locale.TRADITIONAL_CHINESE. Any other value, such as
		// "de", is used as a plain language code, giving new Locale("de").
		if ("zh-rTW".equals(lang)) {
			locale = Locale.TRADITIONAL_CHINESE;
		} else {
			locale = new Locale(lang);
		}
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// The new Configuration only sets the locale, and it applies to this application's
		// Resources.
		getResources().updateConfiguration(config, null);
	}

	public PaniHeaderInfoProvider getPaniHeaderInfoProvider() {
		return paniHeaderInfoProvider;
	}

	public static ClientCommonApplication getInstance() {
		return instance;
	}

	public boolean isDeviceInVideoWhiteList() {
		return videoWhiteList.isDeviceInList();
	}

	/**
	 * This method is used to add resource information to the local archive.
	 * 
	 * @param user
	 *            the user jid
	 * @param resource
	 *            the resource jid
	 */
	public void addResource(String user, FullJIDInfo resource) {
		synchronized (xmppResourceMap) {
			// The list stays in insertion order, so index 0 is the oldest entry.
			List<FullJIDInfo> resources = xmppResourceMap.get(user);
			if (resources != null) {
				for (FullJIDInfo f : resources) {
					// When the full JID is already present, the old entry is moved to the end with
					// the new data. The return that follows stops the loop before it advances past
					// the removal.
					if (f.getFullJID().equals(resource.getFullJID())) {
						// update datestamp value
						resources.remove(f);
						resources.add(resource);
						xmppResourceMap.put(user, resources);
						return;
					}
				}

				// to archive only last 5 resource data
				if (resources.size() == MAX_XMPP_RESOURCE_LIST_SIZE) {
					// Example: a user already has 5 resources and a new JID arrives. Index 0, the
					// oldest, is dropped and the new one appended, so the size stays 5.
					resources.remove(0);
				}
			} else {
				resources = new ArrayList<FullJIDInfo>();
			}
			resources.add(resource);
			xmppResourceMap.put(user, resources);
		}
	}

	/**
	 * This method is used to remove a resource from the resource list for a
	 * provided user jid.
	 * 
	 * @param user
	 *            the user jid
	 * @param resource
	 *            the resource to be removed
	 */
	public void removeResource(String user, String resource) {
		synchronized (xmppResourceMap) {
			List<FullJIDInfo> resources = xmppResourceMap.get(user);

			if (resources != null) {
				for (FullJIDInfo f : resources) {
					// Only the first entry whose full JID matches is removed. An unknown user or
					// resource leaves the map unchanged.
					if (f.getFullJID().equals(resource)) {
						resources.remove(f);
						xmppResourceMap.put(user, resources);
						return;
					}
				}
			}
		}
	}

	/**
	 * This method is used to return the resource data archive as a List for the
	 * provided user jid.
	 * 
	 * @param user
	 *            the user jid
	 * 
	 * @return List<FullJIDInfo> list of resource data
	 */
	public List<FullJIDInfo> getResources(String user) {
		synchronized (xmppResourceMap) {
			// Returns the same list that the map holds, or null for an unknown user. Changes made
			// to it outside this lock bypass the synchronisation.
			List<FullJIDInfo> resources = xmppResourceMap.get(user);
			return resources;
		}
	}

	public void subscriptionNotify(int vmMessages) {
		// Requires setUCConfiguration to have been called first. Example: 3 messages with a
		// voicemail number configured gives vmCount 3 and a notification; zero messages or an
		// empty number resets the count and cancels the notification.
		if (vmMessages > 0 && !TextUtils.isEmpty(config.getVoicemailCenterNumber())) {
			vmCount = vmMessages;
			getAppNotificationManager().showVoicemailNotification(vmMessages);

		} else {
			vmCount = 0;
			getAppNotificationManager().cancelVoicemailNotification();
		}
	}

	/**
	 * Clears the voicemail count and every app notification before the connection manager starts
	 * the logout that reports to the listener.
	 */
	public void logout(LoginEventsListener listener) {
		vmCount = 0;
		getAppNotificationManager().cancelAll();
		getConnectionManager().logout(listener);
	}

	public void notifyNewMissedCall() {
		newMissedCallsCount++;
	}

	public void notifyNewMissedCallsResolved() {
		newMissedCallsCount = 0;
	}

	public boolean isSipEnabled() {
		// SIP needs both the audio licence and SIP credentials in the configuration; config must
		// already be set.
		return LicenseManager.getInstance().isAudioLicensed() && config.hasSipCredentials();
	}

	public boolean isXmppEnabled() {
		return LicenseManager.getInstance().isChatLicensed() && LicenseManager.getInstance().isXMPPEnabled();
	}

	/**
	 * Checks whether SIP SIMPLE chat is enabled.
	 * 
	 * @return true if SIP SIMPLE is enabled, false otherwise
	 */
	public boolean isSipSimpleEnabled() {
		return LicenseManager.getInstance().isChatLicensed() && LicenseManager.getInstance().isSipSimpleEnabled();
	}

	public boolean isPaniEnabled() {
		return isSipEnabled() && config.isPaniEnabled();
	}

	public boolean isSipConnected() {
		return isSipEnabled() ? getTPJniManager().isSipConnected() : false;
	}

	public boolean isSipSimpleConnected() {
		// Reuses the same native SIP connection state as isSipConnected, gated by the SIP SIMPLE
		// licence instead.
		return isSipSimpleEnabled() ? getTPJniManager().isSipConnected() : false;
	}

	public boolean isXmppConnected() {
		return isXmppEnabled() ? getXmppManager().isConnected() : false;
	}

	public int getNumberOfCameras() {
		// Starts at 1 if the device reports a camera feature, else 0. Camera.getNumberOfCameras is
		// then looked up by reflection, and a positive result replaces that value. For example, a
		// result of 2 returns 2, while a missing method keeps 1 or 0.
		int storedFrontCameraNumber = 0;
		boolean hasBackCamera = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		if (hasBackCamera) {
			storedFrontCameraNumber = 1;
		}
		Method numberOfCamerasMethod = null;
		try {
			numberOfCamerasMethod = Camera.class.getMethod("getNumberOfCameras", (Class<?>[]) null);
		} catch (NoSuchMethodException ex) {
		}
		if (numberOfCamerasMethod != null) {
			try {
				Integer result = (Integer) numberOfCamerasMethod.invoke(null);
				if (result > 0) {
					storedFrontCameraNumber = result;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return storedFrontCameraNumber;
	}

	public boolean isLoggedIn() {
		return isLoggedIn;
	}

	public void setLoggedIn(boolean isLoggedIn) {
		this.isLoggedIn = isLoggedIn;
		Intent keepAliveServiceIntent = new Intent(this, KeepAliveService.class);
		if (isLoggedIn) {
			// Login starts the keep-alive service and begins listening for screen on and off
			// events. Logout undoes both and then drops session data.
			startService(keepAliveServiceIntent);
			screenReceiver.register(this);
		} else {
			stopService(keepAliveServiceIntent);
			screenReceiver.unregister(this);
			clearResources();
		}
	}

	private void clearResources() {
		// Only per-session chat and avatar managers are dropped here; the SIP, connection, JNI and
		// idle-state managers stay in place.
		xmppContactManager = null;
		ownAvatarManager = null;
		ownPresenceManager = null;
		contactAvatarManager = null;
		xmppAvatarManager = null;
		xmppResourceMap = new HashMap<String, List<FullJIDInfo>>();
	}

	private Timer timer = new Timer();
	private TimerTask timerTask;

	/**
	 * Debounces bursts of activity changes. Each call cancels the pending check and purges it from
	 * the timer's queue, so only the last call within 100 ms runs NotificationTimerTask.
	 */
	public void notifyActivityStateChanged() {
		if (timerTask != null) {
			timerTask.cancel();
			timer.purge();
		}
		timerTask = new NotificationTimerTask();
		timer.schedule(timerTask, 100);
	}

	public void registerScreenstateListener(ScreenStateListener listener) {
		screenReceiver.addScreenStateListener(listener);
	}

	public boolean isScreenOff() {
		return screenReceiver.isScreenOff();
	}

	private class VideoCallGSMCallListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.d(TAG, "VideoCallGSMCallListener state: " + state);

			// Only the off-hook state is acted on, letting the SIP call manager respond once a
			// mobile call has been answered.
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				getSipCallManager().onMobileCallAnswered();
			}
		}
	}
}
