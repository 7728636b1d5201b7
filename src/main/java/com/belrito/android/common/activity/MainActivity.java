/*
 * Runs the main screen of a logged-in client: it hosts a tabbed main window and passes it menu,
 * key, orientation and soft-input events. It also acts on incoming intents for chat messages,
 * calls, voicemail and missed calls. onCreate, onNewIntent and onResume each check the login
 * state; when logged out, they start LauncherActivity and finish. Chat intents go through a
 * Handler with a 100 ms delay and either open one chat or switch to the chat list tab. A
 * connection listener, registered in onCreate, shows dialogs and toasts for lost and restored
 * connections and for XMPP-only login and logout. Every key, touch and trackball event is reported
 * to the idle state manager.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.contacts.DirectoryContactsManager;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.sipsimple.SipSimpleChatBean;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.bo.GroupChatBean;
import com.welmelin.android.common.bo.SingleChatBean;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.tab.BelriToContactTab;
import com.welmelin.android.common.tab.IContextMenuItemSelected;
import com.welmelin.android.common.tab.OnMainFeedBackEventListener;
import com.welmelin.android.common.tab.OptionMenuAdapter;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.Settings;
import com.welmelin.android.common.util.CommonFunction;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.widget.BelriToMainWindow;
import com.welmelin.android.common.widget.IWindowAdapter;
import com.welmelin.android.common.widget.MainWindow;

import java.util.List;

public class MainActivity extends ActivityGroup implements OnMainFeedBackEventListener {
    private static final String TAG = Log.getTagClient(MainActivity.class);
    /**
     * Handler message codes. A start-chat message carries the contact URI as its obj; a show-chats
     * message carries nothing.
     */
    private static final int MESSAGE_TYPE_STARTCHAT = 5;
    private static final int MESSAGE_TYPE_SHOWCHATS = 8;
    /**
     * The window whose view is the content. onCreate and onRestart set it to mainWindowAdapter,
     * and back-key and orientation handling act only while it is that window.
     */
    private IWindowAdapter currentWindowAdapter;
    
    public static final String ACTION_XMPP_MESSAGE = "action_xmpp_message";
    public static final String ACTION_NATIVE_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";
    public static final String ACTION_VOICEMAIL = "action_voicemail";
    public static final String ACTION_MISSED_CALLS = "action_missed_calls";

    /**
     * Both fields are read from the application singleton when the activity object is built, so
     * the singleton must already exist by then.
     */
    private ClientCommonApplication app = ClientCommonApplication.getInstance();

    private ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();

    private InitThread initThread;

    /**
     * Created only when the user is logged in at onCreate, and set back to null by
     * disconnectFromServer, which is why most callbacks check it for null first.
     */
    protected MainWindow mainWindowAdapter;

    /**
     * Builds the user agent string and loads the smiley map off the UI thread, so onCreate does
     * not wait for them. A smiley loading failure is logged and swallowed, and the thread then
     * ends normally.
     */
    class InitThread extends Thread {

        public void run() {
            CommonFunction.createUserAgentString(MainActivity.this);
            try {
                SmileyHelper.initSmileysMap(MainActivity.this);
            } catch (Exception e) {
                Log.e(Log.getTagClient(this.getClass()), "", e);
            }
        }
    }

    /**
     * The Handler is built with the activity object, normally on the main thread, so its messages
     * run there. A start-chat message is dropped unless XMPP or SIP SIMPLE is connected when it
     * arrives.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            if (message.what == MESSAGE_TYPE_STARTCHAT) {
                String sipUri = (String) message.obj;
                if (app.isXmppConnected() || app.isSipSimpleConnected()) {
                    startChat(sipUri);
                        
                }
            } else if (message.what == MESSAGE_TYPE_SHOWCHATS) {
                showChatList();
            }
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()#started this=" + this.toString());
        super.onCreate(savedInstanceState);
        // A logged-out user is sent to LauncherActivity and this instance finishes without
        // building a window, so mainWindowAdapter stays null.
        if (!this.app.isLoggedIn()) {
            Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this,
                    LauncherActivity.class);
            startActivity(launcherIntent);
            finish();
        } else {
            // The no-title feature has to be requested before setContentView; Android rejects
            // feature requests once content has been added.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // From here on, connection loss, reconnection and XMPP-only connect and disconnect
            // events reach the listener defined below.
            this.connectionManager.setConnectionEventListener(connectionEventListener);
            initThread = new InitThread();
            initThread.start();
            // The activity is passed twice, as the context and as the feedback listener that
            // receives calls such as onSoftInputModeChanged. initView must build the view before
            // getView is used as the content.
            mainWindowAdapter = new BelriToMainWindow(this, this);
            mainWindowAdapter.initView(this);
            setContentView(mainWindowAdapter.getView());
            currentWindowAdapter = mainWindowAdapter;
            // Dialogs queued in DialogActivity are shown on top of the main window as soon as it
            // is created.
            if (DialogActivity.hasDialogs()) {
                Intent dailogIntent = IntentUtils.createSingleTopActivityIntent(this,
                        DialogActivity.class);
                startActivity(dailogIntent);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!this.app.isLoggedIn()) {
            Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this,
                    LauncherActivity.class);
            startActivity(launcherIntent);
            finish();
        } else {
            // An intent without an action is ignored. Any other intent becomes the activity's
            // current intent, so later getIntent calls return it.
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                this.setIntent(intent);
                Log.v(TAG, "MainActivity onNewIntent this=" + this.toString() + ";action="
                        + action + ";data=" + intent.getDataString());
                if (ACTION_XMPP_MESSAGE.equals(action)) { 
                    Log.d(TAG, "onNewIntent#ACTION_MESSAGE");
                    MainWindow.currentIncomingMsgState = 3;
                    app.getAppNotificationManager().cancelXMPPMessage();
                    // With more than one pending chat notification, the chat list tab is shown;
                    // for example, two notified URIs lead to MESSAGE_TYPE_SHOWCHATS. With one or
                    // none, the chat for the "contacturi" extra is opened. Both paths run 100 ms
                    // later through the handler, after onNewIntent has returned.
                    if(MockMSRPChatManager.getInstance().getNotificationUrisSize() > 1) {
                        Message message = handler.obtainMessage(MESSAGE_TYPE_SHOWCHATS);
                        handler.sendMessageDelayed(message, 100);
                    } else {
                        Bundle bundle = intent.getExtras();
                        // An intent without extras sends no message, so nothing is opened.
                        if (bundle != null){
                            Message message = handler.obtainMessage(MESSAGE_TYPE_STARTCHAT);
                            message.obj = bundle.getString("contacturi");
                            handler.sendMessageDelayed(message, 100);
                        }
                    }
                    
                } else if (ACTION_NATIVE_CALL_PRIVILEGED.equals(action)) {
                    String number = intent.getStringExtra("remoteContactUri");
                    CallHelper helper = new CallHelper(this);
                    // A video call needs the video licence, as the dialpad's video button does.
                    if (intent.hasExtra("videocall") && LicenseManager.getInstance().isVideoLicensed()) {
                        helper.makeVideoCall(number);
                    } else {
                        // A voice call uses the outgoing call option chosen in call settings. This
                        // path is also taken when "videocall" is present but video is not
                        // licensed.
                        int callOption = CallSettings.getInstance(this).getOutgoingCallOption();
                        helper.makeVoiceCall(number, callOption);
                    }
                } else if (ACTION_VOICEMAIL.equals(action)) {
                    CallHelper callHelper = new CallHelper(this);
                    callHelper.makeVoicemailCall();
                } else if (ACTION_MISSED_CALLS.equals(action)) {
                    // Opens the call log tab, then clears the missed-calls notification.
                    mainWindowAdapter.onSwitchTab("calllog");
                    app.getAppNotificationManager().cancelMissedCallsNotification();
                }
            }
        }
    }
    
    /**
     * Asks for confirmation first. Only the OK button signs out: it clears the cached directory
     * contacts and then leaves through disconnectFromServer. Cancel only closes the dialog.
     */
    public void signOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.exitconfirm)
               .setTitle(getString(R.string.signout))
               .setPositiveButton(getString(R.string.ok),
                       new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               dialog.dismiss();
                               DirectoryContactsManager.getInstance(ClientCommonApplication
                                       .getInstance()).clear();
                               disconnectFromServer();
                           }
                       });

        builder.setNegativeButton(getString(R.string.cancel),
                   new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.dismiss();
                       }
                   });

        Dialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * Clears the main window and drops the reference, so later callbacks that check
     * mainWindowAdapter do nothing. It then starts LoginActivity with a "requestCode" extra of 1
     * and finishes this activity.
     */
    private void disconnectFromServer() {
        Log.d(TAG, "[reconnect] disconnectFromServer");
        if (mainWindowAdapter != null) {
            mainWindowAdapter.clear();
            mainWindowAdapter = null;
        }
        Intent intent = IntentUtils.createSingleTopActivityIntent(
                this, LoginActivity.class);
        intent.putExtra("requestCode", 1);
        startActivity(intent);
        finish();
        Log.d(TAG, "[reconnect] disconnectFromServer finish");
    }

  
    
    /**
     * Rebuilds the menu each time it is prepared. The menu is cleared, the current tab adds its
     * items and decides whether the menu shows, and then the main menu items are added. Tabs that
     * are not OptionMenuAdapter always let it show. With no window, the menu stays empty and false
     * is returned, so no menu appears.
     */
    public boolean onPrepareOptionsMenu(Menu menu) { 
        Log.v("menuitem", "onPrepareOptionsMenu");
        menu.clear();
        boolean result = false;
        if (mainWindowAdapter != null) {
            TabAdapter tabAdapter = mainWindowAdapter.getCurrentTabAdapter();
            if (tabAdapter instanceof OptionMenuAdapter) {
                OptionMenuAdapter omAdapter = (OptionMenuAdapter) tabAdapter;
                result = omAdapter.onPrepareOptionsMenu(this, menu);
            } else {
                result = true;
            }

            getMenuInflater().inflate(R.menu.main_menu, menu);

        }
        return result;
    }
    
    /* Handles item selections */
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings, About and Sign out are handled here and return true. Any other item goes to
        // the current tab when it is an OptionMenuAdapter; otherwise it is reported as handled,
        // even when there is no window.
        boolean result = true;

        if (item.getItemId() == R.id.btn_settings) {
            Intent intent = new Intent(this, Settings.class);
            // Request code 2 is the one onActivityResult checks for a language change.
            startActivityForResult(intent, 2);
        } else if(item.getItemId() == R.id.pre_about){
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.signout) {
            signOut();
        }else if (mainWindowAdapter != null) {
            TabAdapter tabAdapter = mainWindowAdapter.getCurrentTabAdapter();
            if (tabAdapter instanceof OptionMenuAdapter) {
                OptionMenuAdapter omAdapter = (OptionMenuAdapter) tabAdapter;
                result = omAdapter.onOptionsItemSelected(this, item);
            }
        }

        return result;
    }

    public boolean onContextItemSelected(MenuItem aItem) {
        // The item goes to the current tab when that tab implements IContextMenuItemSelected;
        // otherwise it is reported as handled.
        return (mainWindowAdapter.getCurrentTabAdapter() instanceof IContextMenuItemSelected) ? ((IContextMenuItemSelected) mainWindowAdapter
                .getCurrentTabAdapter()).onContextMenuItemSelected(aItem)
                : true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean status = true;
        // When the back key is released without repeats and a window exists, the event is always
        // consumed. The task moves to the background, without finishing the activity, only when
        // onBeforeMoveTaskToBack returns true. Every other key release uses the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)
                && (mainWindowAdapter != null)) {
            if (mainWindowAdapter.onBeforeMoveTaskToBack()) {
                moveTaskToBack(true);
            }
        } else {
            status = super.onKeyUp(keyCode, event);
        }
        return status;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // A first back press goes to the main window only while it is the current content. If the
        // window returns false, default handling runs as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getRepeatCount() == 0) {
                if (mainWindowAdapter != null && currentWindowAdapter == mainWindowAdapter) {
                    result = mainWindowAdapter.onKeyBack();
                }

            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU&&mainWindowAdapter==null) {
            result = true;
        }
        return result ? result : super.onKeyDown(keyCode, event);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "MainActivity onActivityResult requestCode=" + requestCode + ";resultCode="
                + resultCode);
        // Only a successful Settings result (request 2) that carries data is handled here. If that
        // result has no language flag, nothing happens and super is not called.
        if (resultCode == Activity.RESULT_OK && requestCode == 2 && data != null) {
            if(data.hasExtra(Settings.LANGUAGE_CHANGED_RESULT)){
                Log.v(TAG, "MainActivity onActivityResult data.hasExtra");
                if(mainWindowAdapter != null){
                    // The window reloads its texts, and the options menu is invalidated so it is
                    // rebuilt in the new language.
                    mainWindowAdapter.onLanguageChanged();
                    ActivityCompat.invalidateOptionsMenu(this);
                }
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void onDestroy() {
        Log.d(TAG, "[reconnect] onDestroy");
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();
        // Uses the same login check as onCreate. While logged in, the application is told the
        // activity state changed and the window refreshes its content.
        if (!this.app.isLoggedIn()) {
            Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this,
                    LauncherActivity.class);
            startActivity(launcherIntent);
            finish();
        } else {
            this.app.notifyActivityStateChanged();
            if (mainWindowAdapter != null) {
                mainWindowAdapter.refresh();
              }
        }
    }

    protected void onRestart() {
        super.onRestart();
        // When the activity comes back from the stopped state, the window's view is set as the
        // content again and marked as current.
        if (mainWindowAdapter != null && app.isLoggedIn()) {
            this.setContentView(mainWindowAdapter.getView());
            currentWindowAdapter = mainWindowAdapter;
        }
    }

    protected void onStart() {
        super.onStart();
        // Each reminder shows at most once, because its preference flag is cleared before the
        // dialog is built. Both dialogs can appear on the same start, with the welcome dialog
        // created second.
        if (UCSharedPreference.shouldShowAnywhereReminder() && ClientCommonApplication
                .getInstance().getUCConfiguration().isBroadworksAnywhereMandatory()) {
            UCSharedPreference.setShowAnywhereReminder(false);
            createAnywhereRemindDialog();
        }
        if (UCSharedPreference.shouldShowWelcomeDialog() && ClientCommonApplication.getInstance()
                .getUCConfiguration().isWelcomeDialogEnabled()) {
            UCSharedPreference.setShowWelcomeDialog(false);
            createWelcomeDialog();
        }
    }

    protected void onStop() {
        // Pairs with the notification in onResume and is sent before the default stop handling.
        this.app.notifyActivityStateChanged();
        super.onStop();
    }
    
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v(TAG, "onConfigurationChanged" + newConfig.orientation);
        // Only landscape and portrait are passed on, and only while the main window is the current
        // content; any other orientation value is ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (mainWindowAdapter != null && currentWindowAdapter == mainWindowAdapter) {
                mainWindowAdapter.changeViewOrientation(Configuration.ORIENTATION_LANDSCAPE);
            }

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mainWindowAdapter != null && currentWindowAdapter == mainWindowAdapter) {
                mainWindowAdapter.changeViewOrientation(Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }
    /**
     * Inspects the top activity of the most recent running task and returns true when its class
     * name contains "Launcher". An empty or null task list returns false.
     */
    public boolean checkLauncher() {
        ActivityManager activityManager = (ActivityManager) this
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = activityManager.getRunningTasks(1);
        if (list != null && list.size() > 0) {
            ActivityManager.RunningTaskInfo info = list.get(0);
            ComponentName currentActivity = info.topActivity;
            if (currentActivity.getClassName().indexOf("Launcher") >= 0) {
                return true;
            }
        }
        return false;
    }
    


    /**
     * Looks the chat up by its URI; with no window or an unknown URI, nothing happens. Single and
     * SIP SIMPLE chats open through onStartChat, and group chats reopen their room through
     * onGroupChatCreated.
     */
    protected void startChat(String uri) {

        Log.v(TAG, "#############startChat############### uri=" + uri);
        if (mainWindowAdapter != null) {
            ChatBean chatbean = MockMSRPChatManager.getInstance().findChatByXmppUri(uri);
            if (chatbean != null) {
                if (chatbean instanceof SingleChatBean || chatbean instanceof SipSimpleChatBean) {
                    mainWindowAdapter.onStartChat(null, chatbean);
                } else if (chatbean instanceof GroupChatBean) {
                    mainWindowAdapter.onGroupChatCreated(
                            ((GroupChatBean) chatbean).getRoom(),
                            ((GroupChatBean) chatbean).getRoom().getRoom());
                }
                // The chat is open now, so its pending notification and new message count are cleared
                MockMSRPChatManager.getInstance().removeNotificationUri(uri);
                chatbean.clearNewMessageCount();
                ClientCommonApplication.getInstance().getAppNotificationManager()
                        .notifyMessageRead();
            }
        }

    }
    
    /**
     * Switches the window to its "chat" tab. There is no effect once the window has been cleared.
     */
    private void showChatList(){
        Log.d(TAG, "#############showChats###############");
        if(mainWindowAdapter != null){
            mainWindowAdapter.onSwitchTab("chat");
        }
    }
    /**
     * Each dialog field holds the last dialog of its kind, so a new connection event can dismiss
     * whatever is still showing before it opens another.
     */
    private final ConnectionEventListener connectionEventListener = new ConnectionEventListener() {
        private Dialog connectLostDialog = null;
        private Dialog reconnectedDialog = null;
        private ProgressDialog xmppConnectDialog = null;
        private ProgressDialog xmppDisconnectDialog = null;

        // Dismisses every dialog created so far but leaves the fields set, so later calls dismiss
        // the same dialogs again.
        private void dismissDialogs() {
            if (connectLostDialog != null) {
                connectLostDialog.dismiss();
            }
            if (reconnectedDialog != null) {
                reconnectedDialog.dismiss();
            }
            if (xmppConnectDialog != null) {
                xmppConnectDialog.dismiss();
            }
            if (xmppDisconnectDialog != null) {
                xmppDisconnectDialog.dismiss();
            }    
        }

        @Override
        public void onConnectionLost() {
            dismissDialogs();
            // A finishing activity gets no new dialog. The dialog is built on the UI thread,
            // because runOnUiThread runs the code at once on that thread and posts it from any
            // other.
            if (!isFinishing()) {
                showConnectionLostDialog();
            }
        }

        @Override
        public void onReconnected() {
            dismissDialogs();
            if (!isFinishing()) {
                showReconnectedDialog();
            }
        }

        private void showReconnectedDialog() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.connectionrestoredmessage)
                            .setTitle(R.string.connectionrestored)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                }
                            });

                    reconnectedDialog = builder.create();
                    reconnectedDialog.show();
                }
            });
        }

        private void showConnectionLostDialog() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.connectionlostmessage)
                            .setTitle(R.string.connectionlost)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int arg1) {
                                    dialog.dismiss();
                                }
                            });

                    connectLostDialog = builder.create();
                    connectLostDialog.show();
                }
            });
        }
        
        // The connecting dialog cannot be cancelled by the user; it stays up until
        // onXmppOnlyConnect or onXmppOnlyConnectFailed dismisses it.
        private void showXmppConnectDialog() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    xmppConnectDialog = new ProgressDialog(MainActivity.this);
                    xmppConnectDialog.setCancelable(false);
                    xmppConnectDialog.setMessage(MainActivity.this.getString(R.string.connecting));
                    xmppConnectDialog.show();
                }
            });
        }
        
        // The disconnecting dialog cannot be cancelled either; it stays up until
        // onXMPPOnlyDisconnect dismisses it.
        private void showXmppDisconnectDialog() {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    xmppDisconnectDialog = new ProgressDialog(MainActivity.this);
                    xmppDisconnectDialog.setCancelable(false);
                    xmppDisconnectDialog.setMessage(MainActivity.this.getString(R.string.disconnecting));
                    xmppDisconnectDialog.show();
                }
            });
        }

        @Override
        public void onXMPPOnlyDisconnect() {
            if (xmppDisconnectDialog != null) {
                // The field is cleared after dismissal, so later calls to dismissDialogs skip this
                // dialog.
                xmppDisconnectDialog.dismiss();
                xmppDisconnectDialog = null;
            }
        }

        @Override
        public void onLogoutXmppOnlyStarted() {
            showXmppDisconnectDialog();
        }

        @Override
        public void onLoginXmppOnlyStarted() {
            showXmppConnectDialog();        
        }

        @Override
        public void onXmppOnlyConnectFailed() {
            // On failure, the connecting dialog is closed and cleared, then a long toast reporting
            // the failure is shown on the UI thread.
            if (xmppConnectDialog != null) {
                xmppConnectDialog.dismiss();
                xmppConnectDialog = null;
            }
            
            MainActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.xmpp_failed_to_connect,
                            Toast.LENGTH_LONG).show();
                }
            });
            
        }

        @Override
        public void onXmppOnlyConnect() {
            // On success, the connecting dialog is closed and cleared, then a long toast
            // confirming the connection is shown on the UI thread.
            if (xmppConnectDialog != null) {
                xmppConnectDialog.dismiss();
                xmppConnectDialog = null;
            }
            MainActivity.this.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(MainActivity.this, R.string.xmpp_connected, Toast.LENGTH_LONG)
                            .show();
                    
                }
            });
        }
    };
    
    public void setCurrentTab(int index){
        if(mainWindowAdapter != null){
            // After the switch, if the new current tab is the contact tab and a chat is current,
            // that tab's showPrevious is called.
            mainWindowAdapter.setCurrentTab(index);
            if(mainWindowAdapter.getCurrentTabAdapter() instanceof BelriToContactTab 
                    && MockMSRPChatManager.getInstance().getCurrentChat() != null) {
                ((BelriToContactTab) mainWindowAdapter.getCurrentTabAdapter()).showPrevious();
            }
        }               
    }
    private void createAnywhereRemindDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both the title and the message are format strings filled with the name of the matching
        // call setting. The dialog has only an OK button, which dismisses it.
        builder.setTitle(getString(R.string.broadworks_anywhere_reminder_title, getString(R.string.callsettings_broadworks_anywhere)));
        builder.setMessage(getString(R.string.broadworks_anywhere_reminder, getString(R.string.callsettings_broadworks_anywhere)));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void createWelcomeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The welcome title is filled with the same setting name, and the body uses the short
        // welcome text.
        builder.setTitle(
                getString(R.string.welcome_title, getString(R.string.callsettings_broadworks_anywhere)));
        builder.setMessage(getString(R.string.welcome_text_short));
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The window reports soft input mode changes here. The mode is final so the runnable can
     * capture it, and the runnable applies it on the UI thread.
     */
    @Override
    public void onSoftInputModeChanged(final int mode) {
        Log.i(TAG, "onSoftInputModeChanged mode=" + mode);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                MainActivity.this.getWindow().setSoftInputMode(mode);
            }

        });

    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        // Each key, touch or trackball event is counted as usage by the idle state manager before
        // normal dispatch. The result of normal dispatch is returned unchanged.
        ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
        return super.dispatchKeyEvent(ev);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.detector(TAG, "dispatchTouchEvent()#started");
        ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
        return super.dispatchTouchEvent(ev);
    }
    
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        Log.detector(TAG, "dispatchTrackballEvent()#started");
        ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
        return super.dispatchTrackballEvent(ev);
    }
    
    
}
