/*
 * Base for the login screen tabs. The constructor stores the shared activity, listener and user
 * info and inflates the given ViewStub, so subclasses can look up views in their own constructors.
 * Each subclass reports a type constant and loads its data in initData.
 */
package com.welmelin.android.common.widget.stub;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

public abstract class StubTabBase {

  public static final int STUBTAB_SYPE_MAIN = 0;

  public static final int STUBTAB_SYPE_DMGMT = 1;

  public static final int STUBTAB_SYPE_LOGINSIGNING = 4;

  public static final int STUBTAB_SYPE_LOGOUTSIGNING = 5;

  public static final int STUBTAB_SYPE_LOGINCANCEL = 6;

  protected Activity activity;

  protected StubEventListener listener;

  protected SigningUserInfo currentUserInfo;

  protected ViewStub viewStub;

  protected View mainView;

  public StubTabBase(Activity activity, ViewStub viewStub, SigningUserInfo userInfo,
      StubEventListener listener) {
    super();
    this.activity = activity;
    this.viewStub = viewStub;
    this.listener = listener;
    this.currentUserInfo = userInfo;

    // ViewStub.inflate replaces the stub in its parent and fails if called a second time, so each
    // stub can back only one tab.
    mainView = viewStub.inflate();
  }

  public abstract void initData(boolean init);

  public abstract int getStubTabType();

  public View getView() {
    return mainView;
  }

  public void onTouchEvent(MotionEvent event) {

  }

}
