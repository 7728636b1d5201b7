package com.welmelin.android.common.tab;

/**
 * Main callback interface from the Tabs
 */
public interface OnMainFeedBackEventListener {

    /**
     * Tells the host a tab needs a different soft input mode.
     */
    void onSoftInputModeChanged(int mode);
}
