package com.welmelin.android.common.tab;

/**
 * Callback interface for tabs that refresh their texts when the language changes
 */
public interface TabLanguageSwitchable {

    /**
     * Called after a language change so the tab resets its label texts.
     */
    void onLanguageSwitched();
}
