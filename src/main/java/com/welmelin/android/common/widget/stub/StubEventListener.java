/*
 * Callbacks the tabs use to ask their host to switch tab type or exit the app, beside login
 * events.
 */
package com.welmelin.android.common.widget.stub;

import com.welmelin.android.common.module.OnLoginEventListener;

public interface StubEventListener
    extends OnLoginEventListener {

  void onSwitchTab(StubTabBase stub, int tabType, boolean reinitData);

  void onExitApp();
}
