/*
 * Hosts the login screen as a LinearLayout that swaps among lazily built stub tabs: a server URL
 * page, a main credential page, and one spinner page shared by signing in, signing out and
 * cancelling. init loads the last user's details from preferences, or from the login database if
 * preferences hold none. It then either queues an auto-login message or shows the requested page.
 * Tabs report back through the StubEventListener methods. Those methods call switchStub to change
 * pages and forward login, sign-out and cancel requests to the OnLoginEventListener.
 * currentTabType is set by each switchStub call and decides how onStartLogin and onBeforeGoBack
 * react.
 */
package com.welmelin.android.common.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.belrito.android.common.R;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.deprecated.UserLoginDao;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.UriItem;
import com.welmelin.android.common.bo.UserInfo;
import com.welmelin.android.common.module.OnLoginEventListener;
import com.welmelin.android.common.widget.stub.LoginSpinnerStubTab;
import com.welmelin.android.common.widget.stub.MainLoginStubTab;
import com.welmelin.android.common.widget.stub.ServerUrlLoginStubTab;
import com.welmelin.android.common.widget.stub.SigningUserInfo;
import com.welmelin.android.common.widget.stub.StubEventListener;
import com.welmelin.android.common.widget.stub.StubTabBase;

public class LoginWindow extends LinearLayout implements
        ILoginWindowAdapter, StubEventListener {

    private final String TAG = getClass().getSimpleName();
    protected View mainView;
    /**
     * Tab that receives initData and touch events; null when the last type given to switchStub
     * matched no tab.
     */
    private StubTabBase currentStubTab;
    private int currentTabType;// 0主页缺省页，1,SERVERURL登录页，4,登录进度页面，5登出的进度页面，6取消登录页面。
    private ViewStub mainLoginViewStub;
    private StubTabBase mainLoginStubTab;
    protected LoginSpinnerStubTab loginSigningStubTab;
    private ViewStub loginSigningViewStub;
    /**
     * Credentials object passed to each tab constructor in switchStub and read again when the
     * auto-login message is handled.
     */
    private SigningUserInfo currentUserInfo;
    protected Activity parentActivity;
    protected OnLoginEventListener onloginListener;
    private ViewStub dmgmtLoginViewStub;
    private StubTabBase dmgmtLoginStubTab;
    private static final int MSG_AUTOLOGIN = 0;

    /**
     * Bound to the looper of the thread that builds the window, so the auto-login message runs
     * after the constructor and init have returned rather than inside them.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTOLOGIN:
                    // Reads currentUserInfo at delivery time and passes true for remember-password
                    // and auto-signin, whatever was stored. switchStub was not called on this
                    // path, so currentTabType still holds its default 0, and onStartLogin acts
                    // only if 0 equals the main or server URL type.
                    onStartLogin(currentUserInfo.getAccount(),
                                currentUserInfo.getPassword(), true, true);
                    break;
            }
        }
    };

    public LoginWindow(Activity parent, OnLoginEventListener listener) {
        // Delegates with view type 0 and no auto-login check.
        this(parent, listener, 0);
    }
    public LoginWindow(Activity parent, OnLoginEventListener listener, int viewType) {
        super(parent);
        this.onloginListener = listener;
        this.parentActivity = parent;
        init(viewType, false);
    }

    public LoginWindow(Activity parent, OnLoginEventListener listener, boolean checkAutoSignin) {
        super(parent);
        this.onloginListener = listener;
        this.parentActivity = parent;

        // With no build-time URL the window starts on type 1, otherwise on type 0; either path may
        // still auto-login.
        if (TextUtils.isEmpty(UCSharedPreference.getBuildTimeXsiURL())) {
            init(1, checkAutoSignin);
            Log.v(TAG, "LoginWindow isDMGMTFeatureEnabled");
        } else {
            Log.v(TAG, "LoginWindow else isDMGMTFeatureEnabled");
            init(0, checkAutoSignin);
        }
    }

    @Override
    public View getView() {
        return this;
    }

    // 初始化一个LOGIN ACTIVITY 中
    protected void init(int viewType, boolean checkAutoSignin) {
        // Inflates the layout into this view, so mainView is the window itself; the three stubs
        // looked up here are later handed to their tabs.
        mainView = View.inflate(getContext(), R.layout.login, this);

        dmgmtLoginViewStub = (ViewStub) mainView.findViewById(R.id.dmgmt_loginstub_input);
        mainLoginViewStub = (ViewStub) mainView.findViewById(R.id.loginstub_input);
        loginSigningViewStub = (ViewStub) mainView.findViewById(R.id.loginstub_signing);
        // 取出保存在xml中的关于账号相关信息
        String lastLoggedInUser = UCSharedPreference.getLastLoggedInUser();

        // 如果preference中没有登录用户，则从数据库读取上次登录的用户信息
        if (TextUtils.isEmpty(lastLoggedInUser)) {
            UserInfo lastUserInfo = null;
            // A missing login item and a missing user record both end in empty credentials with
            // both flags false.
            UriItem uriItem = UserLoginDao.getLastLoginUserItem(parentActivity);
            if (uriItem != null) {
                lastUserInfo = UserLoginDao.getUserInfo(parentActivity, uriItem.getId());
            }

            if (lastUserInfo == null) {
                currentUserInfo = new SigningUserInfo("", "", false, false);
            } else {

                // Only this path carries the server URI into the credentials; the preference path
                // uses the four-argument form.
                currentUserInfo =
                        new SigningUserInfo(lastUserInfo.getXSiAccount(),
                                            lastUserInfo.getXSiPassword(),
                                            lastUserInfo.getRememberPassword(),
                                            lastUserInfo.getAutoSignin(),
                                            lastUserInfo.getDMGMTUri());
            }

        } else {
            // 查询保存在preference的用户名 和密码.
            currentUserInfo =
                    new SigningUserInfo(lastLoggedInUser, UCSharedPreference.getLastLoggedInPassword(),
                            UCSharedPreference.shouldRememberPassword(), UCSharedPreference.shouldSignInAutomatically());
        }

        // 如果自动登录
        if (checkAutoSignin && currentUserInfo.hasCredentials() && currentUserInfo.getAutoSignin()) {
            // Auto-login needs all three: the caller's flag, stored credentials and the saved
            // auto-signin choice; in that case no page is shown here.
            mHandler.sendEmptyMessage(MSG_AUTOLOGIN);// 自动登录
        } else {
            // 加载默认页面或登录页面
            switchStub(viewType, true);
        }

    }

    // 加载登录页面，启动登录时间轴，登录失败，或登出页面。
    private void switchStub(int type, boolean initLoad) {
        // Each tab is created once and then reused. Visibility is toggled only for stubs whose tab
        // already exists; others are left untouched. Types other than the main, server URL and
        // spinner pages hide every created stub and leave currentStubTab null, so initData is not
        // called.
        currentTabType = type;
        currentStubTab = null;

        // first hide
        if (dmgmtLoginStubTab != null && dmgmtLoginViewStub != null) {
            dmgmtLoginViewStub.setVisibility(StubTabBase.STUBTAB_SYPE_DMGMT == type ? View.VISIBLE : View.GONE);
        }
        if (mainLoginStubTab != null) {
            mainLoginViewStub.setVisibility(StubTabBase.STUBTAB_SYPE_MAIN == type ? View.VISIBLE : View.GONE);
        }

        if (loginSigningStubTab != null) {
            // Example: moving from the signing-in page to the cancel page keeps this stub visible,
            // since both types share it, while the main stub is hidden.
            loginSigningViewStub.setVisibility((StubTabBase.STUBTAB_SYPE_LOGINSIGNING == type
                    || StubTabBase.STUBTAB_SYPE_LOGOUTSIGNING == type || StubTabBase.STUBTAB_SYPE_LOGINCANCEL == type)
                    ? View.VISIBLE : View.GONE);
        }

        // 加载相应的页面或view
        if (StubTabBase.STUBTAB_SYPE_MAIN == type) {
            if (null == mainLoginStubTab) {
                mainLoginStubTab =
                        new MainLoginStubTab(this.parentActivity, mainLoginViewStub, currentUserInfo, this);
            }
            currentStubTab = mainLoginStubTab;
        } else if (StubTabBase.STUBTAB_SYPE_DMGMT == type) {
            if (null == dmgmtLoginStubTab) {
                dmgmtLoginStubTab =
                        new ServerUrlLoginStubTab(this.parentActivity, dmgmtLoginViewStub, currentUserInfo, this);
            }
            currentStubTab = dmgmtLoginStubTab;
        } else if ((StubTabBase.STUBTAB_SYPE_LOGINSIGNING == type) || (StubTabBase.STUBTAB_SYPE_LOGOUTSIGNING == type)
                || (StubTabBase.STUBTAB_SYPE_LOGINCANCEL == type)) {
            if (null == loginSigningStubTab) {
                loginSigningStubTab =
                        new LoginSpinnerStubTab(this.parentActivity, loginSigningViewStub, currentUserInfo, this);
            }
            // The signing-in, signing-out and cancel pages share one spinner tab, and the type
            // selects its mode.
            loginSigningStubTab.setStubTabType(type);
            currentStubTab = loginSigningStubTab;
        }

        if (currentStubTab != null) {
            // initLoad is passed through unchanged; the tab decides what a first load means.
            currentStubTab.initData(initLoad);
        }
    }

    // 返回登录页面，标识，已经开始登出
    @Override
    public void showSignOutPage() {
        // loginSigningStubTab is non-null here because switchStub builds it for this type before
        // returning.
        switchStub(StubTabBase.STUBTAB_SYPE_LOGOUTSIGNING, false);
        loginSigningStubTab.setStubTabType(StubTabBase.STUBTAB_SYPE_LOGOUTSIGNING);
    }

    // 登录时间轴或进度圈
    @Override
    public void showSigningInPage() {
        switchStub(StubTabBase.STUBTAB_SYPE_LOGINSIGNING, false);
        loginSigningStubTab.setStubTabType(StubTabBase.STUBTAB_SYPE_LOGINSIGNING);
    }

    // 返回登录页方法
    @Override
    public void showLoginPage() {
        showLoginPage(false);
    }

    @Override
    public void showLoginPage(boolean initLoad) {
        switchStub(StubTabBase.STUBTAB_SYPE_MAIN, initLoad);
    }

    @Override
    public void changeLoginView() {
    }

    /**
     * The cancel page is shown before the listener is told. A back press during cancellation
     * then returns false without starting another cancel.
     */
    private void startCanceLogin() {
        switchStub(StubTabBase.STUBTAB_SYPE_LOGINCANCEL, false);

        if (onloginListener != null) {
            onloginListener.onCancelLogin();
        }
    }

    @Override
    public boolean onBeforeGoBack() {
        // Returns false on the spinner pages, and on the signing-in page it also starts cancelling
        // the login.
        // Returns true on every other page.
        boolean ret = false;
        if (currentTabType == StubTabBase.STUBTAB_SYPE_LOGINSIGNING) {
            startCanceLogin();
        } else {
            if (currentTabType != StubTabBase.STUBTAB_SYPE_LOGOUTSIGNING &&
            currentTabType != StubTabBase.STUBTAB_SYPE_LOGINCANCEL) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public void onSwitchTab(StubTabBase sender, int newTab, boolean initLoad) {
        switchStub(newTab, initLoad);
    }

    @Override
    public void onExitApp() {
        // Finishes the activity passed to the constructor.
        parentActivity.finish();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tab's own handling result is not used; the return value comes from the default
        // LinearLayout handling.
        if (currentStubTab != null) {
            currentStubTab.onTouchEvent(event);
        }
        return super.onTouchEvent(event);// 返回true则其他控件无法响应
    }

    @Override
    public void onStartLogin(String account, String password, boolean rememberPassword,
            boolean autoSignin) {

        // From the server URL page, this only moves to the main login page. The listener is called
        // only from the main login page, after the progress page is shown. Calls on any other page are dropped,
        // including a repeat while signing in.
        if (currentTabType == StubTabBase.STUBTAB_SYPE_DMGMT) {
            switchStub(StubTabBase.STUBTAB_SYPE_MAIN, true);
        } else if (currentTabType == StubTabBase.STUBTAB_SYPE_MAIN) {
            // Switches first so the progress page is up before the listener starts the login.
            switchStub(StubTabBase.STUBTAB_SYPE_LOGINSIGNING, false);
            if (onloginListener != null) {
                onloginListener.onStartLogin(account, password, rememberPassword, autoSignin);
            }
        }
    }

    @Override
    public void onStartSignout() {
        // Only forwards the request; the sign-out page appears when showSignOutPage is called.
        if (onloginListener != null) {
            onloginListener.onStartSignout();
        }
    }

    @Override
    public void onCancelLogin() {
        // Tab-driven cancels take the same path as a back press while signing in.
        startCanceLogin();
    }
}
