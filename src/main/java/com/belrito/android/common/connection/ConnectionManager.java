/*
 * Logs a client in over three channels (an XSI web-service check, a SIP registration through
 * TPJniManager, and an XMPP session) and then keeps them connected. login downloads a
 * configuration file over authenticated HTTP on a background thread, then starts SIP, XMPP and
 * XSI, each on its own thread. SIP and XMPP report back through the callback methods, which update
 * the three volatile per-channel states and call verifyLoginCompleted; it acts once no channel is
 * still waiting. After a successful login, a network broadcast receiver and a ReconnectThread with
 * doubling intervals retry whichever enabled channel has dropped. logout runs the same pattern in
 * reverse, and verifyLogoutCompleted reports once SIP and XMPP are both disconnected.
 */
package com.belrito.android.common.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCConfigurationParser;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.jni.SipConnectionJniCallbacks;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XmppManager;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.service.task.ConnectTypeObject;
import com.welmelin.android.common.ui.setting.CallSettingsData;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.HttpClientUtils;
import com.welmelin.android.common.xsi.AccessDevice;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ConnectionManager implements SipConnectionJniCallbacks, XMPPConnectionListener {
    private static final String TAG = Log.getTagClient(ConnectionManager.class);

    /**
     * Channel states. The values are only compared for equality, so each just has to be distinct.
     * WAITING_LOGIN_RESULT holds back verifyLoginCompleted, WAITING_LOGOUT_RESULT suppresses
     * reconnects, and SINGLE_CONNECT and SINGLE_DISCONNECT mark the XMPP-only login and logout
     * paths.
     */
    private static final int STATE_WAITING_LOGIN_RESULT = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_DISCONNECTED = 3;
    private static final int STATE_RECONNECTING = 5;
    private static final int STATE_WAITING_LOGOUT_RESULT = 7;
    private static final int STATE_SINGLE_CONNECT = 9;
    private static final int STATE_SINGLE_DISCONNECT = 11;
    /**
     * Starting XMPP login timeout in ms. onXMPPConnectionFailed doubles it up to MAX_XMPP_TIMEOUT,
     * and both a successful connect and a disconnect reset it, so repeated failures give 10000,
     * 20000, 40000, 60000, 60000.
     */
    private static final int DEFAULT_XMPP_TIMEOUT = 10000;
    private static final int MAX_XMPP_TIMEOUT = 60000;

    /**
     * Single UI listener for connection events. Every use checks it for null, because logout
     * clears it and removeConnectionEventListener may as well.
     */
    private ConnectionEventListener listener;
    /**
     * Receives login and logout outcomes. It is replaced by login, cancelLogin(listener) and
     * logout, and the verify methods call it without a null check, so one of those must have set
     * it first.
     */
    private LoginEventsListener loginListener;
    private ConnectTypeObject connectTypeObject;
    private ClientCommonApplication app = ClientCommonApplication.getInstance();
    /**
     * Set by cancelLogin(listener) and reset by whichever of verifyLoginCompleted or
     * verifyLogoutCompleted reports next; a new login also clears it.
     */
    private boolean isCancel;
    /**
     * Makes notifyUI report a lost connection only once per outage; onConnected and logout clear
     * it.
     */
    private boolean isConnectionLostNotified;
    /**
     * Set when SIP answers a login with connect, connection lost or disconnect, and cleared by
     * initSIP and onConnectionFailed. verifyLoginCompleted starts the reconnect thread only when
     * it is set, and the XMPP reconnect paths stop that thread when it is not.
     */
    private boolean hasValidCredentials;
    /**
     * Shared by hasNetworkConnectivity and getNetworkType, and obtained from the application
     * context when the class is initialised.
     */
    private static ConnectivityManager cm = (ConnectivityManager) ClientCommonApplication.getInstance()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Created fresh on each login. It is registered in verifyLoginCompleted only when at least one
     * channel connected, and unregistered when the SIP logout disconnect arrives.
     */
    private NetworkReciever networkReciever;
    /**
     * Holds at most one retry thread. Start and stop are synchronized, and null means none is
     * running.
     */
    private ReconnectThread reconnectThread;
    /**
     * Volatile because these states are written from the login, logout and callback threads and
     * read by the receiver and retry threads.
     */
    private volatile int xsiState = STATE_DISCONNECTED; // Broadworks Login
    private volatile int sipState = STATE_DISCONNECTED; // SIP Login
    private volatile int xmppState = STATE_DISCONNECTED; // XMPP Login
    private int xmppTimeout = DEFAULT_XMPP_TIMEOUT;

    public ConnectTypeObject getConnectTypeObject() {
        return connectTypeObject;
    }

    public void setConnectionEventListener(ConnectionEventListener listener) {
        this.listener = listener;
    }

    /**
     * Clears only when the same instance is registered, so removing a listener that was already
     * replaced leaves the newer one in place.
     */
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        if (listener == this.listener) {
            this.listener = null;
        }
    }

    // Cancel login in progress.
    public void cancelLogin() {
        // Marks all three channels disconnected without telling any listener or stopping the login
        // threads. Callbacks that arrive later then take their non-login branches; for example,
        // onConnected in DISCONNECTED is handled as a reconnect.
        xsiState = STATE_DISCONNECTED;
        sipState = STATE_DISCONNECTED;
        xmppState = STATE_DISCONNECTED;
    }

    /**
     * Resumes dmLogin after onLoginRequiresConfirmation. It records the one-time acceptance and
     * then starts SIP, XMPP and XSI as dmLogin would have. The states are still
     * WAITING_LOGIN_RESULT from login, so the callbacks count as login results.
     */
    public void continueLogin() {
        UCSharedPreference.acceptOneTimeEmergencyDialog();
        initSIP();
        initXMPP();
        loginXSI();
    }

    public void login(final ConnectTypeObject connectTypeObject, LoginEventsListener loginListener) {
        this.loginListener = loginListener;
        this.connectTypeObject = connectTypeObject;
        // Dropping the flag here discards a cancel left over from an earlier attempt.
        isCancel = false;
        // The new receiver records the current connectivity and network type as its baseline in
        // its constructor.
        networkReciever = new NetworkReciever();

        // All three start as waiting, so verifyLoginCompleted holds back until each channel has
        // reported. initSIP and initXMPP resolve disabled channels straight away.
        xsiState = STATE_WAITING_LOGIN_RESULT;
        sipState = STATE_WAITING_LOGIN_RESULT;
        xmppState = STATE_WAITING_LOGIN_RESULT;

        // Network work runs off the caller's thread, and the result comes back only through
        // loginListener, from whichever thread finishes last.
        new Thread("loginThread") {
            public void run() {
                dmLogin(connectTypeObject, loginListener);
            }

            /**
             * Uses BroadWorks platform to obtain credentials and credentials
             * url.
             * 
             * @param connectTypeObject
             *            Object containing username/account and password
             */
            private void xsiLogin(ConnectTypeObject connectTypeObject, LoginEventsListener loginListener) {
                String mobileLicenseString = null;
                AccessDevice mobileDevice = null;

                XsiRequestManager xsiRequestManager = new XsiRequestManager(app);

                // Check if supported services contains "Mobile" and if user
                // credentials are correct
                final CallSettingsData callSettingsData = xsiRequestManager.getCallSettingsSupportedServicesRequest();
                if (callSettingsData != null) {
                    mobileLicenseString = callSettingsData.getMobileLicense();

                    if (mobileLicenseString == null) { // Check if user has
                                                       // "Mobile" license
                        onLoginFailed(loginListener, R.string.login_failed_missing_license);
                        return;
                    }
                } else {
                    onLoginFailed(loginListener, R.string.login_failed_wrong_username_and_or_password);
                    return;
                }

                xsiState = STATE_CONNECTED; // Login to xsi was successful at
                                            // this point.

                LicenseManager.getInstance().setLicense(mobileLicenseString);

                // Check if user has assigned mobile devices
                final ArrayList<AccessDevice> accessDevices = xsiRequestManager.getAccessDevices();
                if (accessDevices == null || accessDevices.isEmpty()) {
                    onLoginFailed(loginListener, R.string.login_failed_no_mobile_device_assigned_to_user);
                    return;
                }
                // Find first assigned mobile device
                for (AccessDevice accessDevice : accessDevices) {
                    if (accessDevice.isDeviceMobile()) {
                        mobileDevice = accessDevice;
                        break;
                    }
                }
                if (mobileDevice == null) {
                    onLoginFailed(loginListener, R.string.login_failed_no_mobile_device_assigned_to_user);
                    return;
                }

                // Download and load configuration
                boolean configLoaded = downloadConfiguration(mobileDevice.getDeviceTypeUrl() + "/config.xml",
                        mobileDevice.getUserName(), mobileDevice.getPassword());

                if (!configLoaded) {
                    onLoginFailed(loginListener, R.string.login_failed);
                    return;
                }

                if (shouldShowEmergencyDialog()) {
                    onLoginRequiresConfirmation(loginListener);
                    return;
                }

                initSIP();
                initXMPP();
            }

            // Loads the configuration from the stored server URL using the account credentials. On
            // success, SIP, XMPP and XSI are started together; on failure, onLoginFailed resets
            // the states and reports login_failed.
            private void dmLogin(ConnectTypeObject connectTypeObject, LoginEventsListener loginListener) {
                boolean configLoaded = downloadConfiguration(UCSharedPreference.getServerUrl(),
                        connectTypeObject.getAccount(), connectTypeObject.getPassword());

                if (configLoaded) {

                    // The license is set from a fixed string rather than from anything the server
                    // returned.
                    LicenseManager.getInstance().setLicense("broadtouch business communicator mobile - video");

                    // Returning here leaves all three states waiting, and continueLogin picks up
                    // from this point.
                    if (shouldShowEmergencyDialog()) {
                        onLoginRequiresConfirmation(loginListener);
                        return;
                    }

                    initSIP();
                    initXMPP();
                    loginXSI();

                } else {
                    onLoginFailed(loginListener, R.string.login_failed);
                }
            }

            // Resets every state before informing the listener, so callbacks that arrive later are
            // not taken as login results.
            private void onLoginFailed(LoginEventsListener loginListener, int errorMsgId) {
                // Finish login process immediately, and mark states for
                // logged out
                xsiState = STATE_DISCONNECTED;
                sipState = STATE_DISCONNECTED;
                xmppState = STATE_DISCONNECTED;

                loginListener.onLoginFailed(app.getString(errorMsgId));
            }

            private void onLoginRequiresConfirmation(LoginEventsListener loginListener) {
                loginListener.onLoginRequiresConfirmation();
            }
        }.start();
    }

    /**
     * Clears chat state, then either starts an XMPP login or, when XMPP is disabled, calls
     * onXMPPConnectionFailed directly. That resolves the waiting XMPP state to disconnected so
     * verifyLoginCompleted can proceed, and it also doubles xmppTimeout.
     */
    private void initXMPP() {
        MockMSRPChatManager.getInstance().clear();
        if (app.isXmppEnabled()) {
            loginXMPP();
        } else {
            onXMPPConnectionFailed();
        }
    }

    /**
     * Pushes media settings to TPJniManager, initialises it with the config.xml that
     * downloadConfiguration just wrote plus the logs directory, and starts registration.
     * hasValidCredentials is cleared so that only a fresh SIP answer sets it again. When SIP is
     * disabled, the state is resolved immediately.
     */
    private void initSIP() {
        if (app.isSipEnabled() || app.isSipSimpleEnabled()) {
            sendConfigSettings();

            // Sip is enabled
            hasValidCredentials = false;
            app.getTPJniManager().init(app.getFilesDir().getAbsolutePath() + "/config.xml",
                    Log.getLogsDirectory().getAbsolutePath());

            app.getSipSimpleManager();
            loginSIP();
        } else {
            sipState = STATE_DISCONNECTED;
            verifyLoginCompleted();
        }
    }

    /**
     * Returns false on devices with phone capabilities; otherwise the downloaded configuration
     * decides. This is why it must run after downloadConfiguration has installed UCConfiguration.
     */
    private boolean shouldShowEmergencyDialog() {
        if (ContextUtils.hasPhoneCapabilities(app)) {
            return false;
        }

        return ClientCommonApplication
                .getInstance()
                .getUCConfiguration()
                .shouldShowWarningDialogForEmergencyDialing();
    }

    public void cancelLogin(LoginEventsListener listener) {
        // Only a flag. It is handled when login or logout next completes in verifyLoginCompleted
        // or verifyLogoutCompleted; a new login clears it.
        isCancel = true;
        loginListener = listener;
    }

    /**
     * Stops retries and drops the UI listener first, so reconnect logic and connection-lost
     * notices stay quiet during teardown. SIP and XMPP become WAITING_LOGOUT_RESULT, which
     * reconnectSIP, reconnectXMPP and the network receiver all check. XSI is only marked
     * disconnected.
     */
    public void logout(LoginEventsListener listener) {
        Log.d(TAG, "[reconnect] logout");
        stopReconnectThread();

        this.listener = null;
        isConnectionLostNotified = false;

        sipState = STATE_WAITING_LOGOUT_RESULT;
        xmppState = STATE_WAITING_LOGOUT_RESULT;
        loginListener = listener;
        // The SIP and XMPP teardowns each start their own thread, so this thread ends at once;
        // completion is reported through verifyLogoutCompleted.
        new Thread("logoutThread") {
            public void run() {
                logoutSIP();
                logoutXMPP();
                xsiState = STATE_DISCONNECTED;
            }
        }.start();
    }

    /**
     * Disconnects XMPP alone. SINGLE_DISCONNECT makes onXMPPDisconnected call clearAll(false) and
     * notify the UI listener instead of running verifyLogoutCompleted.
     */
    public void logoutXMPPOnly() {
        xmppState = STATE_SINGLE_DISCONNECT;
        if (listener != null) {
            listener.onLogoutXmppOnlyStarted();
        }
        logoutXMPP();
    }

    /**
     * SINGLE_CONNECT routes the result to onXmppOnlyConnect or onXmppOnlyConnectFailed on the UI
     * listener, and reconnectXMPP keeps that state while it is still pending.
     */
    public void loginXMPPOnly() {
        xmppState = STATE_SINGLE_CONNECT;
        if (listener != null) {
            listener.onLoginXmppOnlyStarted();
        }
        loginXMPP();
    }

    /**
     * When XMPP is not connected there is nothing to close, so onXMPPDisconnected is called
     * directly; this still settles the state and runs the logout check.
     */
    private void logoutXMPP() {
        new Thread("logoutXMPPThread") {
            public void run() {
                Log.d(TAG, "[reconnect] logoutXMPP");
                final XmppManager xmppManager = app.getXmppManager();
                if (app.isXmppConnected()) {
                    MockMSRPChatManager.getInstance().clear();
                    xmppManager.closeXmpp();
                } else {
                    onXMPPDisconnected();
                }
            }
        }.start();
    }

    /**
     * When SIP is not connected, onDisconnected is called directly. In WAITING_LOGOUT_RESULT that
     * unregisters the receiver, runs the logout check and unloads TPJniManager.
     */
    private void logoutSIP() {
        new Thread("logoutSIPThread") {
            public void run() {
                Log.d(TAG, "[reconnect] logoutSIP");

                if (app.isSipConnected()) {
                    app.getTPJniManager().disconnectSip();
                    app.getSipCallManager().onSipConnectionLost();
                } else {
                    onDisconnected();
                }
            }
        }.start();
    }

    /**
     * Returns true only when the URL is non-empty, the authenticated GET returns data, the bytes
     * are written to config.xml in the app files directory, and they parse into a UCConfiguration
     * that is then installed on the app. Any exception from the network, file or parser is logged
     * and yields false. The file is written before parsing, so config.xml holds the downloaded
     * bytes even when parsing returns null.
     */
    private boolean downloadConfiguration(final String url, final String username, final String password) {
        boolean configLoaded = false;
        if (!TextUtils.isEmpty(url)) {
            try {
                Log.v(TAG, "[reconnect] downloadConfiguration in with URL=" + url);
                byte[] data = HttpClientUtils.doHttpGetWithAuthentication(app, url, username, password);

                if (data != null) {
                    // create file in storage to store configuration file
                    File configFile = new File(app.getFilesDir(), "config.xml");
                    configFile.delete();

                    // write downloaded configuration file to created
                    // file in storage
                    FileOutputStream output = new FileOutputStream(configFile);
                    output.write(data);
                    output.close();

                    // parse configuration
                    String configString = new String(data);
                    UCConfiguration ucConfiguration = loadConfigurationFromString(configString);

                    if (ucConfiguration != null) {
                        app.setUCConfiguration(ucConfiguration);
                        configLoaded = true;
                    }
                }
            } catch (Exception e) {
                String exceptionMsg = e.getMessage();
                Log.v(TAG, "[reconnect] downloadConfiguration exception =" + exceptionMsg);
            }
        }
        return configLoaded;
    }

    /**
     * Parser exceptions are logged and turned into null, which downloadConfiguration treats as a
     * failed load.
     */
    private UCConfiguration loadConfigurationFromString(String configString) {
        UCConfiguration ucConfiguration = null;

        try {
            ucConfiguration = UCConfigurationParser.loadConfigFromString(configString);
        } catch (Exception e) {
            Log.e(TAG, "[reconnect]", e);
        }

        return ucConfiguration;
    }

    /**
     * Passes this object as the callback target, so the outcome arrives through the onXMPP
     * methods, and uses the current backoff timeout.
     */
    private void loginXMPP() {
        new Thread("loginXMPPThread") {
            public void run() {
                Log.v(TAG, "[reconnect] loginXMPP");
                app.getXmppManager().loginXmpp(ConnectionManager.this, xmppTimeout);
            }
        }.start();
    }

    /**
     * Registers for GPS events and refreshes header info before connecting; onConnectionLost,
     * onConnectionFailed and onDisconnected each unregister GPS again. runTP(null) is called only
     * when connectSip returns true.
     */
    private void loginSIP() {
        new Thread("loginSIPThread") {
            public void run() {
                Log.v(TAG, "[reconnect] loginSIP");
                app.getPaniHeaderInfoProvider().registerForGPSEvents();

                app.getPaniHeaderInfoProvider().updatePaniHeaderInfo();
                if (app.getTPJniManager().connectSip()) {
                    Log.d(TAG, "[reconnect] RunTP executed!");
                    app.getTPJniManager().runTP(null);
                }

            }
        }.start();
    }

    /**
     * XSI success depends only on checkXsiConnection, and the services request's result is not
     * stored here. In both cases the state stops waiting and verifyLoginCompleted is called.
     */
    private void loginXSI() {
        new Thread("loginXSIThread") {
            public void run() {
                Log.v(TAG, "[reconnect] loginXSI");

                XsiRequestManager xsiRequestManager = new XsiRequestManager(app);
                if (xsiRequestManager.checkXsiConnection()) {
                    xsiRequestManager.getBroadWorksEnabledServicesRequest();
                    xsiState = STATE_CONNECTED;
                } else {
                    xsiState = STATE_DISCONNECTED;
                }

                verifyLoginCompleted();
            }
        }.start();
    }

    /**
     * Synchronized because callbacks from several threads funnel here. It does nothing while any
     * channel is still waiting. Login fails only if none of XSI, SIP and XMPP connected; for
     * example, XSI connected with SIP rejected and XMPP disabled still counts as success.
     */
    private synchronized void verifyLoginCompleted() {
        Log.v(TAG, "[reconnect] verifyLoginCompleted");
        if (xsiState == STATE_WAITING_LOGIN_RESULT || sipState == STATE_WAITING_LOGIN_RESULT
                || xmppState == STATE_WAITING_LOGIN_RESULT) {
            return;
        }
        if (xsiState != STATE_CONNECTED && sipState != STATE_CONNECTED && xmppState != STATE_CONNECTED) {
            if (isCancel) {
                isCancel = false;
                loginListener.onLoginFailed(app.getString(R.string.login_canceled));
            } else {
                loginListener.onLoginFailed(app.getString(R.string.login_failed));
            }

            // On total failure it stops any retries and unloads TPJniManager when SIP is enabled;
            // the network receiver has not been registered on this path.
            stopReconnectThread();
            if (app.isSipEnabled()) {
                app.getTPJniManager().unload();
            }
            return;
        }
        // Registered only after at least one channel connected. The logout branch of
        // onDisconnected unregisters it and tolerates it not being registered.
        app.registerReceiver(networkReciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // A cancel that arrives after channels connected becomes a full logout, and its
        // verifyLogoutCompleted then reports login_canceled.
        if (isCancel) {
            logout(loginListener);
        } else {
            app.setLoggedIn(true);

            // Make UI refresh
            app.notifyActivityStateChanged();

            loginListener.onLoginSuccess();
            // Retries start only when SIP credentials proved valid; startReconnectThread also
            // requires isLoggedIn, which was set just above.
            if (hasValidCredentials) {
                startReconnectThread();
            }
        }
    }

    /**
     * Reports whenever both SIP and XMPP are disconnected at the time of the check; XSI is not
     * considered. During logout, that happens when the second of the two settles.
     */
    private synchronized void verifyLogoutCompleted() {
        Log.v(TAG, "[reconnect] verifyLogoutCompleted");
        if (sipState == STATE_DISCONNECTED && xmppState == STATE_DISCONNECTED) {
            ClientCommonApplication.getInstance().setLoggedIn(false);
            if (isCancel) {
                isCancel = false;
                loginListener.onLoginFailed(app.getString(R.string.login_canceled));
            } else {
                loginListener.onLogoutSuccess();
            }
        }
    }

    /**
     * Called by the retry thread on each tick. With a network, it restarts only the enabled
     * channels that are down, and stops the thread once neither needs it. Without a network, it
     * notifies the UI once and stops the thread; the network receiver restarts it on the next
     * connectivity or type change.
     */
    private void checkConnectivityState() {
        boolean isXMPPDisconnected;
        boolean isSipDisconnected;

        Log.d(TAG, "[reconnect] checkConnectivityState");

        if (hasNetworkConnectivity()) {
            Log.d(TAG, "[reconnect] hasNetwork");

            isXMPPDisconnected = !app.isXmppConnected() && app.isXmppEnabled();
            isSipDisconnected = !app.isSipConnected() && app.isSipEnabled();

            Log.d(TAG, "[reconnect] checkConnectivityState isXMPPDisconnected " + isXMPPDisconnected
                    + " isSipDisconnected " + isSipDisconnected);

            if (!isXMPPDisconnected && !isSipDisconnected) {
                stopReconnectThread();
                return;
            }

            if (isXMPPDisconnected) {
                reconnectXMPP();
            }

            if (isSipDisconnected) {
                reconnectSIP();
            }
        } else {
            notifyUI();
            stopReconnectThread();
        }
    }

    /**
     * Reports a lost connection only when SIP is enabled, and at most once until onConnected or
     * logout clears the flag. It tells both the UI listener, if present, and the call manager.
     */
    private void notifyUI() {
        if (!isConnectionLostNotified && app.isSipEnabled()) {
            if (listener != null) {
                listener.onConnectionLost();
            }
            app.getSipCallManager().onSipConnectionLost();
            isConnectionLostNotified = true;
        }
    }

    /**
     * Does nothing if a thread is already running or the app is not logged in, so repeated failure
     * callbacks and network events share one thread and its growing interval.
     */
    private synchronized void startReconnectThread() {
        Log.v(TAG, "[reconnect] startReconnectThread");

        if (reconnectThread == null && app.isLoggedIn()) {
            reconnectThread = new ReconnectThread();
            reconnectThread.start();
        }
    }

    /**
     * Signals and interrupts the thread and forgets it; the next start creates a new one,
     * beginning again at the 5000 ms interval.
     */
    private synchronized void stopReconnectThread() {
        Log.v(TAG, "[reconnect] stopReconnectThread");

        if (reconnectThread != null) {
            reconnectThread.stopReconnectThread();
            reconnectThread = null;
        }
    }

    /**
     * Skipped during logout. RECONNECTING routes the SIP callbacks to their retry branches. Only
     * loginSIP runs again, not initSIP, and notifyUI does nothing if the loss was already
     * reported.
     */
    private void reconnectSIP() {
        if (app.isSipEnabled() && sipState != STATE_WAITING_LOGOUT_RESULT) {
            Log.d(TAG, "[reconnect] reconnectSIP: oldSipState = " + sipState);

            sipState = STATE_RECONNECTING;
            loginSIP();
            notifyUI();
        }
    }

    /**
     * An XMPP-only login that is still pending keeps SINGLE_CONNECT, so its result still reaches
     * the UI listener; any other state becomes RECONNECTING.
     */
    private void reconnectXMPP() {
        if (app.isXmppEnabled() && xmppState != STATE_WAITING_LOGOUT_RESULT) {
            Log.d(TAG, "[reconnect] reconnectXMPP");

            if (xmppState != STATE_SINGLE_CONNECT) {
                xmppState = STATE_RECONNECTING;
            }
            loginXMPP();
        }
    }

    @Override
    public void onConnectionLost() {
        Log.v(TAG, "[reconnect] onConnectionLost: oldSipState = " + sipState);

        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();

        if (sipState == STATE_CONNECTED) { // Unexpected SIP disconnection, try
                                           // to reconnect
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
            notifyUI();
        } else if (sipState == STATE_WAITING_LOGIN_RESULT) { // Can get this
                                                             // here as well
            sipState = STATE_DISCONNECTED;
            hasValidCredentials = true; // If we got this event it means that
                                        // credentials were valid
            verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING) {
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (sipState == STATE_WAITING_LOGOUT_RESULT) {
            onDisconnected();
        }
    }

    @Override
    public void onConnectionFailed() {
        Log.v(TAG, "[reconnect] onConnectionFailed: oldSipState = " + sipState);

        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();

        hasValidCredentials = false;
        if (sipState == STATE_WAITING_LOGIN_RESULT) {
            sipState = STATE_DISCONNECTED;
            verifyLoginCompleted();
            // Shown after the login outcome has already been reported to loginListener.
            BackgroundToast.show(app, app.getString(R.string.wrong_sip_credentials_message));
        } else if (sipState == STATE_RECONNECTING) {
            Log.d(TAG, "[reconnect] sip reconnected failed due to wrong credentials");
            sipState = STATE_DISCONNECTED;
        }
    }

    @Override
    public void onConnected() {
        if (app.isSipSimpleEnabled()) {
            ClientCommonApplication.getInstance().getOwnPresenceManager().onConnectionRestored();
        }

        Log.v(TAG, "[reconnect] onConnected: oldSipState = " + sipState);
        if (sipState == STATE_WAITING_LOGIN_RESULT) { // Connected because of
                                                      // login
            sipState = STATE_CONNECTED;
            hasValidCredentials = true;
            verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING || sipState == STATE_DISCONNECTED) { // Connected
                                                                                       // because
                                                                                       // of
                                                                                       // re-connection
            Log.d(TAG, "[reconnect] sip reconnected");
            sipState = STATE_CONNECTED;
            if (listener != null) {
                listener.onReconnected();
            }
            if (!app.isXmppEnabled() || app.isXmppConnected()) {
                stopReconnectThread();
            }
        }
        hasValidCredentials = true;
        isConnectionLostNotified = false;
    }

    /**
     * Copies the stored codec, resolution, bitrate, frame rate, rotation, ARS and sync preferences
     * into TPJniManager; initSIP calls it before TPJniManager.init.
     */
    private void sendConfigSettings() {
        final TPJniManager tpJniManager = app.getTPJniManager();

        tpJniManager.setAudioCodecs(UCSharedPreference.getConfigEnabledAudioCodecs(app));
        tpJniManager.setVideoCodecs(UCSharedPreference.getConfigEnabledVideoCodecs(app));
        tpJniManager.setResolution(UCSharedPreference.getConfigResolution(app));
        tpJniManager.setBitrate(UCSharedPreference.getConfigBitrate(app));
        tpJniManager.setFramerate(UCSharedPreference.getConfigFramesPerSecond(app));
        tpJniManager.setRotation(UCSharedPreference.getConfigRotation(app));
        tpJniManager.setArs(UCSharedPreference.getConfigArs(app));
        tpJniManager.setSync(UCSharedPreference.getConfigSync(app));
    }

    @Override
    public void onDisconnected() {
        Log.v(TAG, "[reconnect] onDisconnected: oldSipState = " + sipState);

        app.getPaniHeaderInfoProvider().unregisterForGPSEvents();

        if (sipState == STATE_WAITING_LOGIN_RESULT) { // Disconnected because
                                                      // of login
            sipState = STATE_DISCONNECTED;
            hasValidCredentials = true; // If we got this event it means that
                                        // credentials were valid
            verifyLoginCompleted();
        } else if (sipState == STATE_RECONNECTING) { // Re-connection failed
            Log.d(TAG, "[reconnect] sip reconnected failed");
            sipState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (sipState == STATE_WAITING_LOGOUT_RESULT) {// Disconnected
                                                             // because of
                                                             // logout
            try {
                // The receiver is registered only after a login in which something connected, so
                // unregistering can throw here; the exception is ignored.
                app.unregisterReceiver(networkReciever);
            } catch (Exception wasnt_registered) {
            }

            sipState = STATE_DISCONNECTED;
            verifyLogoutCompleted();

            app.getTPJniManager().unload();
        } else if (sipState == STATE_CONNECTED) { //Sip was previously connected -> problems on server side!
            onConnectionLost();
        }
    }

    @Override
    public void onXMPPConnectionLost() {
        Log.v(TAG, "[reconnect] onXMPPConnectionLost");
        if (xmppState == STATE_CONNECTED) { // Unexpected Xmpp disconnection,
                                            // try to reconnect
            xmppState = STATE_DISCONNECTED;
            notifyXmppConnectionLost();
            startReconnectThread();
        } else if (xmppState == STATE_WAITING_LOGIN_RESULT) {// Can get this
                                                             // here as well
            onXMPPConnectionFailed();
        } else if (xmppState == STATE_WAITING_LOGOUT_RESULT) {// Can get this
                                                              // here as well
            onXMPPDisconnected();
        }
    }

    // notify connection restored
    @Override
    public void onXMPPReconnected() {
        Log.v(TAG, "[reconnect] onXMPPReconnected");
        xmppState = STATE_CONNECTED;
        app.getOwnPresenceManager().onConnectionRestored();
        app.getIdleStateManager().onXmppConnectionRestored();
    }

    @Override
    public void onXMPPConnected() {
        Log.v(TAG, "[reconnect] onXMPPConnected");

        xmppTimeout = DEFAULT_XMPP_TIMEOUT;

        if (xmppState == STATE_WAITING_LOGIN_RESULT) { // Connected because of
                                                       // login
            xmppState = STATE_CONNECTED;
            verifyLoginCompleted();
        } else if (xmppState == STATE_RECONNECTING) { // Connected because of
                                                      // re-connection
            Log.d(TAG, "[reconnect] xmpp reconnected");
            xmppState = STATE_CONNECTED;
            if (!hasValidCredentials || !app.isSipEnabled() || app.isSipConnected()) {
                stopReconnectThread();
            }
        } else if (xmppState == STATE_SINGLE_CONNECT) {
            xmppState = STATE_CONNECTED;
            if (!hasValidCredentials || !app.isSipEnabled() || app.isSipConnected()) {
                stopReconnectThread();
            }
            if (listener != null) {
                listener.onXmppOnlyConnect();
            }
        }
        app.getOwnPresenceManager().onConnectionRestored();
        app.getIdleStateManager().onXmppConnectionRestored();
    }

    @Override
    public void onXMPPConnectionFailed() {
        xmppTimeout *= 2;
        if (xmppTimeout > MAX_XMPP_TIMEOUT) {
            xmppTimeout = MAX_XMPP_TIMEOUT;
        }

        Log.v(TAG, "[reconnect] onXMPPConnectionFailed");
        if (xmppState == STATE_WAITING_LOGIN_RESULT) { // Disconnected
                                                       // because of login
            xmppState = STATE_DISCONNECTED;
            verifyLoginCompleted();
        } else if (xmppState == STATE_RECONNECTING) { // Disconnected because
                                                      // of re-connection
                                                      // failed
            Log.d(TAG, "[reconnect] xmpp reconnect failed");
            xmppState = STATE_DISCONNECTED;
            startReconnectThread();
        } else if (xmppState == STATE_SINGLE_CONNECT) {
            xmppState = STATE_DISCONNECTED;
            if (listener != null) {
                listener.onXmppOnlyConnectFailed();
            }
            startReconnectThread();
        }
        notifyXmppConnectionLost();
    }

    @Override
    public void onXMPPConnectionUnauthorised() {
        Log.v(TAG, "[reconnect] onConnectionUnauthorised");
        if (xmppState == STATE_WAITING_LOGIN_RESULT) { // Disconnected because
                                                       // of login
            xmppState = STATE_DISCONNECTED;
            verifyLoginCompleted();
            loginListener.onXMPPConnectionUnauthorised();
        } else if (xmppState == STATE_RECONNECTING) { // Disconnected because
                                                      // of re-connection failed
            Log.d(TAG, "[reconnect] xmpp reconnect failed");
            xmppState = STATE_DISCONNECTED;
        }
        if (xmppState == STATE_SINGLE_CONNECT) { // Single connect failed
            xmppState = STATE_DISCONNECTED;
            if (listener != null) {
                listener.onXmppOnlyConnectFailed();
            }
        }
        notifyXmppConnectionLost();
    }

    @Override
    public void onXMPPDisconnected() {

        Log.v(TAG, "[reconnect] onXMPPDisconnected");

        xmppTimeout = DEFAULT_XMPP_TIMEOUT;
        app.getXmppManager().clearCredentials();

        if (xmppState == STATE_SINGLE_DISCONNECT) {
            // Disconnected from single connect
            xmppState = STATE_DISCONNECTED;
            app.getXmppContactManager().clearAll(false);
            if (listener != null) {
                listener.onXMPPOnlyDisconnect();
            }
        } else {
            xmppState = STATE_DISCONNECTED;
            app.getXmppContactManager().clearAll(true);
            verifyLogoutCompleted();
        }
        notifyXmppConnectionLost();
    }

    /**
     * Shared teardown for presence, idle state and chats. It runs after each XMPP failure,
     * unauthorised result and disconnect, and after a drop from CONNECTED.
     */
    private void notifyXmppConnectionLost() {
        app.getOwnPresenceManager().onConnectionLost();
        app.getIdleStateManager().onXmppConnectionLost();
        MockMSRPChatManager.getInstance().clearChats();
    }

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * gives false.
     */
    public boolean hasNetworkConnectivity() {
        boolean hasNetworkConnetctivity = false;

        NetworkInfo info = cm.getActiveNetworkInfo();

        if (info != null && info.isConnected()) {
            hasNetworkConnetctivity = true;
        }
        Log.v(TAG, "[reconnect] hasNetwork " + hasNetworkConnetctivity);
        return hasNetworkConnetctivity;
    }

    /**
     * Returns an empty string rather than null when there is no active network, so callers can
     * compare types directly.
     */
    public String getNetworkType() {
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info == null ? "" : info.getTypeName());

    }

    /**
     * Sleeps, checks connectivity, then doubles the interval up to a cap, giving waits of 5000,
     * 10000, 20000, 40000 and then 60000 ms onward. shouldStop is checked after the sleep and
     * again after the check, because checkConnectivityState may stop this very thread.
     */
    private class ReconnectThread extends Thread {

        private static final int START_RECONNECT_INTERVAL = 5000;
        private static final int MAX_RECONNECT_INTERVAL = 60000;

        private int reconnectInterval = START_RECONNECT_INTERVAL;
        private boolean shouldStop = false;

        public void stopReconnectThread() {
            Log.v(TAG, "[reconnect] stopReconnectThread");

            shouldStop = true;
            // The interrupt cuts a pending sleep short, so the loop sees shouldStop without
            // waiting out the full interval.
            this.interrupt();
        }

        @Override
        public void run() {
            while (!shouldStop) {
                Log.v(TAG, "[reconnect] runReconnectThread loop");
                try {
                    Thread.sleep(reconnectInterval);
                } catch (InterruptedException e) {
                    // ignore
                }
                if (shouldStop) {
                    break;
                }

                checkConnectivityState();
                if (shouldStop) {
                    break;
                }

                if (reconnectInterval < MAX_RECONNECT_INTERVAL) {
                    Log.d(TAG, "[reconnect] ReconnectThread - increment timeout");
                    reconnectInterval *= 2;
                    if (reconnectInterval > MAX_RECONNECT_INTERVAL) {
                        reconnectInterval = MAX_RECONNECT_INTERVAL;
                    }
                }
            }
        }
    }

    /**
     * Remembers the last connectivity and network type seen, so only real changes trigger work.
     * The accessors are synchronized because each broadcast is handled on a new thread.
     */
    private class NetworkReciever extends BroadcastReceiver {

        private boolean isPreviouslyConnected;
        private String previousNetworkType;

        public synchronized boolean isPreviouslyConnected() {
            return isPreviouslyConnected;
        }

        public synchronized String getPreviousNetworkType() {
            return previousNetworkType;
        }

        public synchronized void changePreviousNetworkInfo(boolean isConnected, String networkType) {
            previousNetworkType = networkType;
            isPreviouslyConnected = isConnected;
        }

        /**
         * The baseline is taken when login constructs the receiver, before it is registered, so a
         * broadcast that only repeats the state seen at login changes nothing.
         */
        public NetworkReciever() {
            changePreviousNetworkInfo(hasNetworkConnectivity(), getNetworkType());
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Handled on a new thread instead of in onReceive, which runs on the main thread.
            new Thread() {
                @Override
                public void run() {
                    Log.v(TAG, "[reconnect] onNetwork State change Receive");

                    String action = intent.getAction();
                    // EXTRA_NO_CONNECTIVITY defaults to false, so a broadcast without it counts as
                    // connected.
                    boolean hasConnectivity = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                    boolean isPreviouslyConnected = isPreviouslyConnected();
                    String newType = getNetworkType();
                    String oldType = getPreviousNetworkType();
                    Log.v(TAG, "[reconnect] onNetwork State change Receive hasConnectivity " + hasConnectivity
                            + " isPreviouslyConnected " + isPreviouslyConnected);
                    Log.v(TAG, "[reconnect] onNetwork State change Receive new network type " + newType
                            + " old net type " + oldType);

                    boolean connectivityChanged = isPreviouslyConnected != hasConnectivity;
                    // Compared case-insensitively; newType is never null because getNetworkType
                    // returns an empty string instead.
                    boolean networkTypeChanged = !newType.equalsIgnoreCase(oldType);
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                            && (connectivityChanged || networkTypeChanged)) {

                        // if connectivity is lost or network type changed
                        // send "internetUnavailable" message to sip jni
                        if ((networkTypeChanged || !hasConnectivity) && app.isSipEnabled()) {
                            Log.v(TAG, "[reconnect] onNetwork State change Receive: send net unavailable");
                            app.getTPJniManager().internetUnavailable();
                        }

                        /**
                         * If Logout procedure is in progress, ignore connection
                         * lost and changes event
                         */
                        if (sipState != STATE_WAITING_LOGOUT_RESULT && xmppState != STATE_WAITING_LOGOUT_RESULT) {
                            startReconnectThread();
                        }
                    }

                    // The baseline is updated after every broadcast, including other actions and
                    // ones that changed nothing.
                    changePreviousNetworkInfo(hasConnectivity, newType);
                }

            }.start();

        }
    }

}
