/*
 * Asks for the server address in an input dialog that opens from the constructor. The dialog is
 * prefilled from the stored XSI URL, or from the user info's dm URL when nothing is stored. A
 * non-blank entry is trimmed and stored with UCSharedPreference, and the listener is asked to
 * switch to the main tab with data reinitialised. Cancel asks the listener to exit the app.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewStub;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.InputDialog;

public class ServerUrlLoginStubTab extends StubTabBase {

  public ServerUrlLoginStubTab(Activity activity, ViewStub viewStub, SigningUserInfo userInfo,
      StubEventListener listener) {
    super(activity, viewStub, userInfo, listener);

    showUrlInputDialog();
  }

  private void showUrlInputDialog() {
    final InputDialog dmgmtUrlDialog = new InputDialog(activity,
        R.string.dmgmt_uri_input_heading, R.string.dmgmt_uri_input_text);

    String url = UCSharedPreference.getXsiURL();
    // The stored value wins, and the user info value is only a fallback when nothing is stored.
    if (TextUtils.isEmpty(url) && currentUserInfo.getDmUrl() != null) {
      url = currentUserInfo.getDmUrl();
    }

    dmgmtUrlDialog.setText(url);
    dmgmtUrlDialog.setOnInputOKEventListener(new InputDialog.OnInputOKEventListener() {

      @Override
      public void onInputOK(InputDialog dialog, String text) {
        // Input of only whitespace counts as empty: a toast appears and the dialog stays open.
        text = text.trim();
        if (TextUtils.isEmpty(text)) {
          Toast.makeText(activity, R.string.please_input_server_url, Toast.LENGTH_SHORT)
              .show();
        } else {
          dialog.dissmissKeyboard();
          dialog.dismiss();
          UCSharedPreference.setXsiURL(text);
          doSwitchTab();
        }

      }

      @Override
      public void onInputCancel(InputDialog dialog) {
        dialog.dismiss();
        exitFromTheApp();
      }
    });

    try {
      dmgmtUrlDialog.show();
    } catch (Exception e) {
      // A failure to show the dialog is only logged, leaving the tab with no prompt and no way
      // forward.
      Log.e(Log.getTagClient(getClass()), "", e);
    }
  }

  private void doSwitchTab() {
    listener.onSwitchTab(this, StubTabBase.STUBTAB_SYPE_MAIN, true);
  }

  private void exitFromTheApp() {
    listener.onExitApp();
  }

  @Override
  public void initData(boolean initLoad) {

  }

  @Override
  public int getStubTabType() {
    return STUBTAB_SYPE_DMGMT;
  }

}
