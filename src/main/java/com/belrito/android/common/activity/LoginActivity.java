/*
 * Runs the sign-in screen: it shows a login window, hands the entered credentials to the
 * application's connection manager, and reacts to the results that come back through one shared
 * listener. Every listener callback that touches views or dialogs is posted with runOnUiThread, so
 * it runs on the UI thread whichever thread calls it. An intent extra "requestCode" chooses
 * between building the login window (0) and signing out (1), and onNewIntent repeats that choice
 * for a reused instance. After a successful login, configuration and CallSettings checks may put
 * up one dialog before the main activity starts and this activity finishes.
 */
package com.belrito.android.common.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.listener.LoginEventsListener;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ActivityBase;
import com.welmelin.android.common.module.OnLoginEventListener;
import com.welmelin.android.common.service.task.ConnectTypeObject;
import com.welmelin.android.common.ui.setting.BroadWorksAnywhereActivity;
import com.welmelin.android.common.ui.setting.BroadWorksAnywhereLocActivity;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.Settings;
import com.welmelin.android.common.widget.ILoginWindowAdapter;
import com.welmelin.android.common.widget.LoginWindow;
import com.welmelin.android.common.widget.stub.StubTabBase;

import java.util.List;

public class LoginActivity extends ActivityBase implements OnLoginEventListener {

	private final static String TAG = Log.getTagClient(LoginActivity.class);

	/**
	 * onActivityResult treats only results carrying this request code as coming from Settings, and
	 * only those can trigger a language reload.
	 */
	public static final int ACTIVITY_REQUESTCODE_SETTINGS = 2;

	/**
	 * Stays null until initActivity or disconnectFromServer builds a window, which is why
	 * onKeyDown and onConfigurationChanged check it first; each rebuild replaces the previous
	 * adapter.
	 */
	private ILoginWindowAdapter loginWindowAdapter;

	/**
	 * The same instance is passed to login, logout and cancelLogin, so every connection outcome is
	 * routed back into this activity's handlers.
	 */
	private final LoginEventsListener connectionEventListener = new LoginEventsListener() {
		@Override
		public void onLoginFailed(final String errorMsg) {
			LoginActivity.this.onLoginFailed(errorMsg);
		}

		// Called from the dialog's Cancel button after cancelLogin, so the user lands back on the
		// login page.
		protected void onLoginConfirmationDeclined() {
			runOnUiThread(new Runnable() {
				public void run() {
					Log.i(TAG, "onLoginConfirmationDeclined()#started");
					loginWindowAdapter.showLoginPage();
				}
			});
		}

		@Override
		public void onLoginSuccess() {
			LoginActivity.this.onLoginSuccess();
		};

		@Override
		public void onLogoutSuccess() {
			LoginActivity.this.onLogoutSuccess();
		}

		// Shows two long toasts in a row; the login page is not restored here.
		@Override
		public void onXMPPConnectionUnauthorised() {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(LoginActivity.this, R.string.xmpp_server_certificate_not_trusted, Toast.LENGTH_LONG)
							.show();
					Toast.makeText(LoginActivity.this, R.string.xmpp_login_aborted, Toast.LENGTH_LONG).show();
				}
			});
		}

		// The dialog is not cancelable, so the user must pick a button: OK resumes the pending
		// login with continueLogin, while Cancel aborts it and returns to the login page.
		public void onLoginRequiresConfirmation() {
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
					builder.setTitle(R.string.emergency_warning_title).setMessage(R.string.emergency_warning_text);

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							ClientCommonApplication.getInstance().getConnectionManager().continueLogin();
							dialog.dismiss();
						}
					});

					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							ClientCommonApplication.getInstance().getConnectionManager().cancelLogin();
							onLoginConfirmationDeclined();
							dialog.dismiss();
						}
					});

					builder.setCancelable(false);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate()#started this=" + this.toString());
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which initActivity calls, because window features
		// cannot be requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		initActivity();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so initActivity reads the new requestCode rather than the one
		// the activity was first started with.
		setIntent(intent);

		initActivity();
	}

	private void initActivity() {
		// A missing extra defaults to 0, so a plain launch shows the login window; any value other
		// than 0 or 1 does nothing.
		int requestCode = getIntent().getIntExtra("requestCode", 0);

		switch (requestCode) {
		case 0:
			// Build the login window only once until a language change resets the flag.
			if (!isLogingIn) {
				isLogingIn = true;
				// Passes true as checkAutoSignin to the window.
				loginWindowAdapter = onCreateLoginWindow(true);
				setContentView(loginWindowAdapter.getView());
			}
			break;
		case 1:
			disconnectFromServer();
			break;
		}
	}

	/**
	 * Protected so a subclass can supply its own adapter; this overload takes a view type and is
	 * used for the sign-out screen.
	 */
	protected ILoginWindowAdapter onCreateLoginWindow(int viewType) {
		return new LoginWindow(this, this, viewType);
	}

	protected ILoginWindowAdapter onCreateLoginWindow(boolean checkAutoSignin) {
		return new LoginWindow(this, this, checkAutoSignin);
	}

	/**
	 * The window is built and the sign-out page shown before logout starts; completion arrives in
	 * onLogoutSuccess, which toasts and finishes the activity.
	 */
	private void disconnectFromServer() {
		loginWindowAdapter = onCreateLoginWindow(StubTabBase.STUBTAB_SYPE_LOGOUTSIGNING);
		setContentView(loginWindowAdapter.getView());
		loginWindowAdapter.showSignOutPage();
		onStartSignout();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of Back (repeat count 0) is offered to the adapter; when
		// onBeforeGoBack returns false the event is consumed and the activity stays, otherwise the
		// default handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && loginWindowAdapter != null
				&& !loginWindowAdapter.onBeforeGoBack()) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		Log.v(TAG, "onConfigurationChanged");

		// Landscape and portrait both call changeLoginView; any other orientation value leaves the
		// view unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Log.v(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE");

			if (loginWindowAdapter != null) {
				Log.v(TAG, "onConfigurationChanged ORIENTATION_LANDSCAPE loginWindowAdapter");
				loginWindowAdapter.changeLoginView();
			}
		}
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			Log.v(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT");

			if (loginWindowAdapter != null) {
				Log.v(TAG, "onConfigurationChanged ORIENTATION_PORTRAIT loginWindowAdapter");
				loginWindowAdapter.changeLoginView();
			}
		}
	}

	/**
	 * Asks only for the top running task and returns true when its top activity's class name
	 * contains "Launcher"; for example a class ending in "HomeLauncher" gives true, while an empty
	 * or null task list gives false.
	 */
	public boolean checkLauncher() {
		boolean result = true;

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> l = am.getRunningTasks(1);
		if (l != null && l.size() > 0) {
			ActivityManager.RunningTaskInfo rti = l.get(0);
			ComponentName cn = rti.topActivity;
			if (cn.getClassName().indexOf("Launcher") >= 0) {
				return result;
			}
		}

		return false;
	}

	protected void startMainActivity() {
		Intent mainIntent = IntentUtils.createSingleTopActivityIntent(this, MainActivity.class);
		startActivity(mainIntent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(TAG, "LoginActivity onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

		// Only an OK result with request code 2 and non-null data is handled here; such a result
		// without the language extra is consumed with no action and never reaches super.
		if (resultCode == RESULT_OK && requestCode == ACTIVITY_REQUESTCODE_SETTINGS && intent != null) {
			if (intent.hasExtra(Settings.LANGUAGE_CHANGED_RESULT)) {
				onLanguageChanged();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	private void onLanguageChanged() {
		Log.d(TAG, "LoginActivity onLanguageChanged");
		// Clearing the flag lets case 0 in initActivity rebuild the window, so it is recreated
		// with the new language's strings.
		isLogingIn = false;
		initActivity();
	}

	// ///////////////////////////////////
	// ///////////// Log in/out //////////
	// ///////////////////////////////////

	private boolean isLogingIn;

	/**
	 * With the mandatory flag set, the checks run in order: for example, an account that has
	 * Anywhere but no locations gets the no-locations dialog, and the active-location check is
	 * never reached; without the flag it goes straight to the main activity.
	 */
	private void onLoginSuccess() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Only the first unmet condition shows a dialog. When a dialog appears, the main
				// activity is started and this one finished once the user answers it.
				if (ClientCommonApplication.getInstance().getUCConfiguration().isBroadworksAnywhereMandatory()) {
						if (!CallSettings.getInstance(LoginActivity.this).hasAnywhere()){
							createNoAnywhereDialog();
							return;
						} else if (!CallSettings.getInstance(LoginActivity.this).isHasAnywhereLoactions()) {
							createNoLocationsDialog();
							return;
						} else if (!CallSettings.getInstance(LoginActivity.this).isHasActiveAnywhereLocation()) {
							createNoActiveLocationDialog();
							return;
						}
				}
				continueToMain();
			}
		});
	}

	/**
	 * Every dialog button ends here, so each successful-login path starts the main activity and
	 * finishes this one.
	 */
	private void continueToMain() {
		startMainActivity();
		finish();
	}

	/**
	 * Offers only OK and cannot be cancelled, so continuing to the main activity is the only way
	 * out.
	 */
	private void createNoAnywhereDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setTitle(getString(R.string.no_broadworks_anywhere_title, getString(R.string.callsettings_broadworks_anywhere)));
		builder.setMessage(getString(R.string.no_broadworks_anywhere, getString(R.string.callsettings_broadworks_anywhere)));
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {			    
				continueToMain();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void createNoLocationsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setTitle(getString(R.string.no_broadworks_anywhere_title, getString(R.string.callsettings_broadworks_anywhere)));
		builder.setMessage(getString(R.string.no_broadworks_anywhere_locations, getString(R.string.callsettings_broadworks_anywhere)));
		builder.setPositiveButton(android.R.string.yes, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Yes removes the seven alertloc_ keys from the default preferences; commit writes
				// them synchronously before the next screens are started.
				SharedPreferences sharedPrefs = PreferenceManager.
						getDefaultSharedPreferences(LoginActivity.this);
				SharedPreferences.Editor prefEditor = sharedPrefs.edit();
				prefEditor.remove("alertloc_tn");
				prefEditor.remove("alertloc_description");                
				prefEditor.remove("alertloc_active");
				prefEditor.remove("alertloc_outbound_alternative_number");				
				prefEditor.remove("alertloc_call_control");				
				prefEditor.remove("alertloc_diversion_inhibitor");	
				prefEditor.remove("alertloc_answer_confirmation");	
				prefEditor.commit();                
				continueToMain();
				// Started after continueToMain, so the locations screen is launched after the main
				// activity.
				Intent i = new Intent(LoginActivity.this, BroadWorksAnywhereLocActivity.class);
				startActivity(i);
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.no, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				continueToMain();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void createNoActiveLocationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setTitle(getString(R.string.no_broadworks_anywhere_title, getString(R.string.callsettings_broadworks_anywhere)));
		builder.setMessage(getString(R.string.no_active_broadworks_anywhere_locations, getString(R.string.callsettings_broadworks_anywhere)));
		builder.setPositiveButton(android.R.string.yes, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				continueToMain();
				// Same order as the no-locations dialog: the main activity first, then the
				// Anywhere screen is started.
				Intent i = new Intent(LoginActivity.this, BroadWorksAnywhereActivity.class);
				startActivity(i);
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.no, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				continueToMain();
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * The remember and auto sign-in flags are saved before login begins. The same account and
	 * password also fill the Xsi credentials. The outcome arrives later through
	 * connectionEventListener.
	 */
	public void onStartLogin(String account, String password, boolean rememberPassword, boolean autoSignin) {
		Log.v(TAG, "onStartLogin account=" + account);
		UCSharedPreference.setRememberPassword(rememberPassword);
		UCSharedPreference.setSignInAutomatically(autoSignin);
		ConnectTypeObject connectTypeObject = new ConnectTypeObject();
		connectTypeObject.setAccount(account);
		connectTypeObject.setPassword(password);
		connectTypeObject.setRememberPassword(rememberPassword);
		connectTypeObject.setAutoSignin(autoSignin);
		connectTypeObject.setXsiAccount(account);
		connectTypeObject.setXsiPassword(password);

		ConnectionManager connectionManager = ClientCommonApplication.getInstance().getConnectionManager();
		connectionManager.login(connectTypeObject, connectionEventListener);
	}

	public void onStartSignout() {
		ClientCommonApplication.getInstance().logout(connectionEventListener);
	}

	public void onCancelLogin() {
		Log.i(TAG, "onCancelLogin()#started");
		// Unlike the dialog's Cancel button, this call passes the listener, so the cancel result
		// can come back through it.
		ClientCommonApplication.getInstance().getConnectionManager().cancelLogin(connectionEventListener);
		Log.i(TAG, "onCancelLogin()#finished");
	}

	/**
	 * Protected so subclasses can change failure handling; a null or empty message returns to the
	 * login page without a toast.
	 */
	protected void onLoginFailed(final String errorMsg) {
		runOnUiThread(new Runnable() {
			public void run() {
				Log.i(TAG, "onLoginFailed()#started");
				loginWindowAdapter.showLoginPage();
				if (TextUtils.isEmpty(errorMsg) == false) {
					Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
				}
				Log.i(TAG, "onLoginFailed()#finished");
			}
		});
	}

	private void onLogoutSuccess() {
		Log.i(TAG, "[trace] onLogoutSuccess()");
		// The toast is shown before finish, and it stays visible after the activity closes because
		// it is not tied to the activity's window.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(LoginActivity.this, R.string.logout_successful, Toast.LENGTH_SHORT).show();
				finish();
			}
		});
	}
}
