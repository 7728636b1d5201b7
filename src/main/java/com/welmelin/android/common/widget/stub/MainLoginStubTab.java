/*
 * Drives the first-run licence screen and the login form on one inflated layout, choosing which
 * part is visible from a boolean kept in the default shared preferences. Edits to the fields drive
 * updateSignInButton and the links between the checkboxes. A sign-in click turns the entry into a
 * name@domain account and hands it to startLogin. startLogin saves the choices in the user info
 * object and in UCSharedPreference, then calls the listener's onStartLogin. When
 * TurkcellManager.isTurkcellBuild is true, the form stays hidden and this class, as a
 * TurkcellIdListener, feeds its onSuccess result into the same startLogin path.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.customers.TurkcellManager;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.Settings;
import com.welmelin.android.common.util.CommonFunction;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.ralvetro.turkcellsdk.listener.TurkcellIdListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles user interaction with the login activity. It controls the login related Ui
 * components, like text fields, clickable buttons etc. The interface StubEventListener is used to
 * remove any biz logic association with the Ui components.
 *
 * The class handles both the Eula first time logic screen (one-time appearing screen
 * after installation) as well as the login screen of the app. If the EULA is accepted, then the
 * login screen is shown automatically, otherwise, the EULA one-time screen is shown.
 *
 * For the TCELL build, the Eula screen is bypassed once it is accepted, and further the user is
 * shown a third-party login activity to handle the login end-points. This is initiated by the call
 * to the TurkcellManager class.
 *
 * This class also controls the visibility conditions and behaviour of the other UI elements, like
 * for ex, the version string field, or the autologin button, rememberpwd button, etc.
 *
 */
public class MainLoginStubTab extends StubTabBase
    implements View.OnClickListener, TurkcellIdListener {

  private static final String TAG = "MainLoginStubTab";

  /**
   * It creates a key-value pair that determines whether the EULA checkbox is checked. If it is not
   * checked, EULA is shown to user as soon as the application is launched for a first time since
   * its installation.
   */
  private static final String IS_ACCEPTED_FLAG = "isaccepted";

  /**
   * Enabled only while remember-password is checked; initAutoLogin and the rememberpwd click
   * listener both keep to this rule.
   */
  protected CheckBox autoLogin;

  protected Button buttonContinue;

  protected CheckBox checkBoxAgree;

  protected EditText passwordEdit;

  protected CheckBox rememberpwd;

  protected CheckBox showPwd;

  protected EditText usernameEdit;

  private Button btnNext;

  protected LinearLayout loginLayout;

  protected LinearLayout versionLayout;

  protected LinearLayout eulaView;

  private ImageView settings_button;

  /**
   * Attached to the account field. Any edit there clears the password field and unticks
   * remember-password, so a saved password does not stay next to a changed account. Clearing the
   * password also fires the password watcher, which disables sign-in.
   */
  private TextWatcher textWatcher = new TextWatcher() {

    @Override
    public void afterTextChanged(Editable s) {
      passwordEdit.setText("");
      rememberpwd.setChecked(false);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  };

  /**
   * The super constructor has already inflated the stub, so initTab can look up views at once.
   */
  public MainLoginStubTab(Activity activity, ViewStub viewStub, SigningUserInfo userInfo,
      StubEventListener listener) {
    super(activity, viewStub, userInfo, listener);

    initTab();
  }

  /**
   * Starts the external login only once the licence is accepted; on first run,
   * onEulaNextButtonClick starts it instead after the user agrees.
   */
  @Override
  public void initData(boolean initLoad) {
    if (isLisenceAccepted() && TurkcellManager.isTurkcellBuild(activity)) {
      TurkcellManager.login(activity, this);
    }
  }

  /**
   * With remember-password on, the box is enabled and shows the stored auto flag. With it off, the
   * box is disabled and cleared, so auto sign-in cannot be chosen without remembering the
   * password.
   */
  public void initAutoLogin() {
    if (currentUserInfo.getRememberPassword()) {
      autoLogin.setEnabled(true);
      autoLogin.setChecked(currentUserInfo.getAutoSignin());
    } else {
      autoLogin.setEnabled(false);
      autoLogin.setChecked(false);
    }
  }

  private void showPassword(boolean toShow) {
    if (toShow) {
      passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    } else {
      passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
    // Places the cursor after the last character, so typing continues at the end after the display
    // switch.
    passwordEdit.setSelection(passwordEdit.getText().toString().length());
  }

  /**
   * Reads the raw eula resource line by line, joining lines with no separator, and shows the
   * result in the WebView. Any exception while reading leaves the text null. Then the HTML scroll
   * view is hidden and the XML licence view in the layout is shown instead, as it is for an empty
   * file.
   */
  private void setEulaViews() {

    String eulaHtml = null;
    try {
      Resources res = activity.getResources();
      InputStream is = res.openRawResource(R.raw.eula);
      BufferedReader r = new BufferedReader( new InputStreamReader(is));
      StringBuilder total = new StringBuilder();
      String line;
      while ((line = r.readLine()) != null) {
        total.append(line);
      }
      r.close();
      eulaHtml = total.toString();

    } catch (Exception ex) {
      //ignore
    }

    ScrollView eulaHtmlScrollView = (ScrollView)mainView.findViewById(R.id.eula_html_scroll_view);
    WebView eulaHtmlView = (WebView)mainView.findViewById(R.id.eula_html);
    ScrollView eulaXmlScrollView = (ScrollView)mainView.findViewById(R.id.eula_xml_scroll_view);
    if (TextUtils.isEmpty(eulaHtml)) {
      eulaHtmlScrollView.setVisibility(View.GONE);
      eulaXmlScrollView.setVisibility(View.VISIBLE);
    } else {
      eulaHtmlScrollView.setVisibility(View.VISIBLE);
      eulaXmlScrollView.setVisibility(View.GONE);
      eulaHtmlView.loadData(eulaHtml, "text/html; charset=UTF-8", null);
    }
  }

  @Override
  public int getStubTabType() {
    // A fixed type; unlike the spinner tab, this tab never changes its type.
    return STUBTAB_SYPE_MAIN;
  }

  /**
   * Looks up and wires every widget. The order matters because helpers called here read fields set
   * earlier. For example, showPassword needs passwordEdit, and updateSignInButton needs both edit
   * fields and btnNext.
   */
  private void initTab() {

    /**
     * Ui Component for entering the phone number
     */
    usernameEdit = (EditText) mainView.findViewById(R.id.phonenumber);
    usernameEdit.setSelected(true);
    String username = currentUserInfo.getAccount();

    String defaultSettingsDomain = UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN;

    // Strips the default domain so the field shows only the local part. For example, with default
    // domain D, a stored account 1234@D shows as 1234; onLoginButtonClick adds the domain back on
    // sign-in.
    if (!TextUtils.isEmpty(defaultSettingsDomain) && !TextUtils.isEmpty(username)) {
        // if username contain default domain, remove it for showing only phonenumber
        if (username.contains(defaultSettingsDomain)) {
            String domainString = "@" + defaultSettingsDomain;
            username = username.replace(domainString, "");
        }
    }

    usernameEdit.setText(username);
    // Added only after the saved account is set. Otherwise filling the field would fire
    // textWatcher, which would clear the saved password and use passwordEdit before it is looked
    // up.
    usernameEdit.addTextChangedListener(textWatcher);

    /**
     * Ui Component for entering the password
     */
    passwordEdit = (EditText) mainView.findViewById(R.id.password);
    passwordEdit.setText(currentUserInfo.getPassword());
    // Added after the saved password is set, so it does not fire before showPwd and btnNext exist.
    passwordEdit.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void afterTextChanged(Editable s) {
        updateSignInButton();
        //refresh  showpwd checkbox state
        if(StringUtils.isEmpty(s.toString())) {
          // Once the field is emptied, show-password becomes usable again for a newly typed
          // password.
          showPwd.setEnabled(true);
        }

      }
    });

    /**
     * Ui Component for setting the remember password state. This is a check-box
     */
    rememberpwd = (CheckBox) mainView.findViewById(R.id.rememberpwd);
    rememberpwd.setChecked(currentUserInfo.getRememberPassword());
    // Applies the initAutoLogin rule on each user click. setChecked calls from code, such as the
    // one in textWatcher, do not trigger this listener.
    rememberpwd.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if (rememberpwd.isChecked()) {
          autoLogin.setEnabled(true);
        } else {
          autoLogin.setEnabled(false);
          autoLogin.setChecked(false);
        }
      }
    });

    settings_button = (ImageView)mainView.findViewById(R.id.settings_button);
    settings_button.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, Settings.class);
        activity.startActivityForResult(intent, 2);
      }
    });

    /**
     * Ui component for showing the given password string, in a button.
     */
    showPwd = (CheckBox)mainView.findViewById(R.id.showpwd);
    showPwd.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        showPassword(showPwd.isChecked());
      }
    });
    // Enabled only when no password was loaded, so a saved password cannot be revealed; emptying
    // the field later enables it through the password watcher.
    showPwd.setEnabled(StringUtils.isEmpty(passwordEdit.getText().toString()));
    showPwd.setChecked(false);
    showPassword(false);

    /**
     * Ui component for auto login button
     */
    autoLogin = (CheckBox)mainView.findViewById(R.id.autologin);
    // Reads currentUserInfo rather than the rememberpwd box, but both start from the same stored
    // value.
    initAutoLogin();

    /**
     * Ui component for the version tag, in the login screen.
     */
    TextView tv_version = (TextView) mainView.findViewById(R.id.tv_version);
    // findViewById returns null when the layout has no such id, so the version text is optional.
    if (tv_version != null) {
      tv_version.setText(CommonFunction.getFormattedVersionString(mainView.getContext()));
    }

    /**
     * Ui component for the EULA screen.
     */
    eulaView = (LinearLayout) mainView.findViewById(R.id.eula_layout);
    /**
     * Ui component for the login screen.
     */
    loginLayout = (LinearLayout) mainView.findViewById(R.id.login_layout);
    versionLayout = (LinearLayout) mainView.findViewById(R.id.linearLayout1);
    // The stored flag picks which part starts visible, and the licence text is loaded only when
    // the licence part is shown.
    if (isLisenceAccepted()) {
      eulaView.setVisibility(View.GONE);
      loginLayout.setVisibility(View.VISIBLE);
      versionLayout.setVisibility(View.VISIBLE);
    } else {
      eulaView.setVisibility(View.VISIBLE);
      setEulaViews();
      loginLayout.setVisibility(View.GONE);
      versionLayout.setVisibility(View.GONE);
    }

    /**
     * Ui components for the Eula screen check boxes and buttons.
     */
    checkBoxAgree = (CheckBox) mainView.findViewById(R.id.accept);
    // Continue follows the agree box: it is enabled when the box is ticked and disabled again when
    // it is unticked.
    checkBoxAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        buttonContinue.setEnabled(isChecked);
      }
    });

    /**
     * Ui component for continuing with the EULA screen.
     */
    buttonContinue = (Button) mainView.findViewById(R.id.accept_continue);
    buttonContinue.setOnClickListener(this);
    // Starts disabled because the agree box starts unticked.
    buttonContinue.setEnabled(false);

    /**
     * Button for signIn from the login screen.
     */
    btnNext = (Button) mainView.findViewById(R.id.signin);
    btnNext.setText(R.string.sign_in);
    btnNext.setOnClickListener(this);
    // Enables sign-in only when both fields hold text. For example, a saved account with no saved
    // password leaves the button disabled until a password is typed.
    updateSignInButton();
    setLoginInputWidgetText();

    // In this build the form is hidden even after acceptance, and login is driven by initData or
    // onEulaNextButtonClick.
    if (TurkcellManager.isTurkcellBuild(activity)) {
      loginLayout.setVisibility(View.GONE);
    }
  }

  private void setLoginInputWidgetText() {
    rememberpwd.setText(R.string.remember_my_password);
  }

  @Override
  public void onClick(View v) {
    if (buttonContinue == v) {
      onEulaNextButtonClick();

    } else if (btnNext == v) {
      onLoginButtonClick();
    }
  }

  /**
   * When the box is ticked, swaps the licence part for the login part, starts the external login
   * in that build, and stores acceptance so later launches skip the licence. Otherwise it stores
   * false and closes the activity.
   */
  private void onEulaNextButtonClick() {

    /**
     * Just go to the next page ie. login page
     */
    if (checkBoxAgree.isChecked()) {
      /**
       * Transition the activity from the EULA to Login page since the checkbox is now checked.
       */
      Log.d(TAG, "onClick# Switching to login page: checkBoxAgree.isChecked() = "
          + checkBoxAgree.isChecked());
      eulaView.setVisibility(View.GONE);
      versionLayout.setVisibility(View.VISIBLE);
      loginLayout.setVisibility(View.VISIBLE);

      if (TurkcellManager.isTurkcellBuild(activity)) {
        loginLayout.setVisibility(View.GONE);
        TurkcellManager.login(activity, this);
      }

      Log.d(TAG, "onClick# Committing the settings...");
      setLisenceAccepted(true);

    } else {
      /**
       * If the user does not checks the checkbox, then he cannot proceed further to login, So the
       * app is closed.
       */
      Log.d(TAG, "onClick# Finishing: checkBoxAgree.isChecked() = "
          + checkBoxAgree.isChecked());
      setLisenceAccepted(false);
      Log.d(TAG, "onClick# FINISHING THE ACTIVITY...");
      activity.finish();
    }
  }

  /**
   * This method is called when user tries to login, by pressing the login button. It is a Biz logic
   * method.
   */
  private void onLoginButtonClick() {

    /**
     * We should not display the progressbar in case there is absolutely no connectivity
     */
    if (!ClientCommonApplication.getInstance().getConnectionManager().hasNetworkConnectivity()) {
      // With no network, only a toast appears; nothing is stored and the listener is not called.
      Toast.makeText(activity, R.string.networkremind, Toast.LENGTH_SHORT).show();
    } else {
      //load username,password and other values than wait for the user to login
      String phonenumber = usernameEdit.getText().toString();
      String password = passwordEdit.getText().toString();
      // An empty account or password returns silently, without a message.
      if (!TextUtils.isEmpty(phonenumber) && !TextUtils.isEmpty(password)) {

        /**
         * Before doing anything, we need to verify what type of id has been entered by the user:
         * phone number or name@domain
         */
        if (phonenumber.contains("@")) {
          /**
           * User can enter account or quorum models as id, i.e. user and sip user name defined in
           * account
           */
          if (!CommonFunction.matcherCharacters(phonenumber)) {
            // An account that contains @ is used exactly as typed once it passes the character
            // check.
            Toast.makeText(activity, R.string.username_input_check,
                Toast.LENGTH_SHORT).show();
            return;
          }
        } else {
          /**
           * The user has only given a number as the Id, so we need to use the default domain
           */
          String defaultSettingsDomain = UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN;
          // A bare number gets the default domain, so 1234 becomes 1234@D, and the result is then
          // checked like a typed address. With no default domain configured, a bare number is
          // always rejected.
          if (!TextUtils.isEmpty(defaultSettingsDomain)) {
            String domainString = "@" + defaultSettingsDomain;
            phonenumber = phonenumber + domainString;
            if (!CommonFunction.matcherCharacters(phonenumber)) {
              Toast.makeText(activity, R.string.username_input_check,
                  Toast.LENGTH_SHORT).show();
              return;
            }
          } else {
            Toast.makeText(activity, R.string.username_input_check,
                Toast.LENGTH_SHORT).show();
            return;
          }
        }

        // Remember-password comes from its checkbox here; startLogin reads auto sign-in itself
        // from the autoLogin box.
        startLogin(phonenumber, password, rememberpwd.isChecked());
      }
    }
  }

  /**
   * Shared by the form and the external login path. It updates the in-memory user info, then the
   * stored preferences, hides the keyboard and hands off to the listener. In both paths, auto
   * sign-in comes from the autoLogin box.
   */
  private void startLogin(String account, String password, boolean remeberPwd) {

    currentUserInfo.setAccount(account);
    currentUserInfo.setPassword(password);
    currentUserInfo.setRememberPassword(remeberPwd);
    currentUserInfo.setAutoSignin(autoLogin.isChecked());

    UCSharedPreference.setLastLoggedInUser(account);
    // The password is stored only when remember is set; with remember off, an empty string
    // replaces any earlier stored password.
    UCSharedPreference.setLastLoggedInPassword(remeberPwd ? password : "");
    UCSharedPreference.setRememberPassword(remeberPwd);
    UCSharedPreference.setSignInAutomatically(currentUserInfo.getAutoSignin());

    ContextUtils.hideSoftInput(activity, usernameEdit);

    // The listener gets the password even when it was not stored.
    listener.onStartLogin(account, password, remeberPwd, currentUserInfo.getAutoSignin());
  }

  /**
   * This function is used for setting the checkbox value for EULA
   *
   * @param isChecked
   */
  private void setLisenceAccepted(boolean isChecked) {

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
    // commit writes synchronously, so a following isLisenceAccepted call already sees the new
    // value.
    settings.edit().putBoolean(IS_ACCEPTED_FLAG, isChecked).commit();
    Log.d(TAG,
        "setLisenceAccepted# IS_ACCEPTED_FLAG = "
            + settings.getBoolean(IS_ACCEPTED_FLAG, false));
  }

  /**
   * This function is used for getting the checkbox value of EULA
   */
  public boolean isLisenceAccepted() {

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

    Log.d(TAG,
        "isLisenceAccepted# IS_ACCEPTED_FLAG = "
            + settings.getBoolean(IS_ACCEPTED_FLAG, false));
    // Defaults to false, so a fresh install or cleared app data shows the licence screen.
    return settings.getBoolean(IS_ACCEPTED_FLAG, false);
  }

  @Override
  public void onCancel() {
    // In this build the form is hidden, so cancelling the external login closes the activity.
    activity.finish();
  }

  @Override
  public void onClose() {

  }

  /**
   * Builds credentials from the external login result. The msisdn value becomes the account, and
   * the password is the token, a space and the id, so token abc with id 7 gives "abc 7". The
   * MsisdnVerified flag serves as remember-password. A missing key throws JSONException, which is
   * logged, and no login starts.
   */
  @Override
  public void onSuccess(JSONObject jsonObj) {

    try {
      String username = jsonObj.getString("msisdn");
      String token = jsonObj.getString("token");
      String id = jsonObj.getString("id");
      String password = token + " " + id;
      boolean remeberPassword = jsonObj.getBoolean("MsisdnVerified");

      startLogin(username, password, remeberPassword);
    } catch (JSONException e) {
      Log.e(TAG, "Turkcell - parsing exception", e);
    }
  }

  /**
   * Called from initTab and after each password edit; account edits reach it only because
   * textWatcher clears the password.
   */
  private void updateSignInButton() {

    String phonenumber = usernameEdit.getText().toString();
    String password = passwordEdit.getText().toString();

    if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(phonenumber))
      btnNext.setEnabled(true);
    else
      btnNext.setEnabled(false);

  }
}
