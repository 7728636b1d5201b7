/*
 * Shows a progress screen while signing in or out. The constructor inflates the stub through
 * StubTabBase and looks up the label, spinner and cancel button. Later, setStubTabType picks the
 * label text for the new state and makes the spinner visible. A click on cancel reaches the
 * listener's onCancelLogin only while the tab is in the sign-in state.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrito.android.common.R;

public class LoginSpinnerStubTab extends StubTabBase
    implements View.OnClickListener
{

  /**
   * Starts in the sign-in state, so cancel works even before setStubTabType is first called.
   */
  private int stubTabType = STUBTAB_SYPE_LOGINSIGNING;

  private ProgressBar progressbar;

  private TextView signinTextView;

  public LoginSpinnerStubTab(Activity activity, ViewStub viewStub, SigningUserInfo userInfo,
      StubEventListener listener)
  {
    super(activity, viewStub, userInfo, listener);

    initTab();
  }

  @Override
  public void initData(boolean initLoad)
  {

  }

  /**
   * Runs after the super constructor, because mainView exists only once the stub has been
   * inflated.
   */
  private void initTab()
  {
    signinTextView = (TextView) mainView.findViewById(R.id.signin);
    progressbar = (ProgressBar) mainView.findViewById(R.id.progressbar);
    mainView.findViewById(R.id.cancel).setOnClickListener(this);
  }

  @Override
  public int getStubTabType()
  {
    return stubTabType;
  }

  @Override
  public void onClick(View view)
  {
    int viewId = view.getId();
    if (viewId == R.id.cancel && STUBTAB_SYPE_LOGINSIGNING == stubTabType)
    {
      listener.onCancelLogin();
    }
  }

  /**
   * Any other type value keeps the previous label text but still shows the spinner.
   */
  public void setStubTabType(int stubTabType)
  {
    this.stubTabType = stubTabType;
    showSignInSignOutPage(stubTabType);
    if (STUBTAB_SYPE_LOGINSIGNING == stubTabType)
    {
      signinTextView.setText(R.string.signing);
    }
    else if(STUBTAB_SYPE_LOGOUTSIGNING == stubTabType)
    {
      signinTextView.setText(R.string.signouting);
    }
    else if(STUBTAB_SYPE_LOGINCANCEL == stubTabType){
      signinTextView.setText(R.string.cancel);
    }
  }

  public void showSignInSignOutPage(int stubTabType)
  {
    progressbar.setVisibility(android.view.View.VISIBLE);
  }

}
