/*
 * A window adapter contract for login screens, with login, signing-in and sign-out pages and back
 * handling.
 */
package com.welmelin.android.common.widget;

public interface ILoginWindowAdapter extends IWindowAdapter {

    void showLoginPage(boolean animation);

    void showLoginPage();

    void changeLoginView();

    void showSigningInPage();
    
    void showSignOutPage();
    
    boolean onBeforeGoBack();
}
