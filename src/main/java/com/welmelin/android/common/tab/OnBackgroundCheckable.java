package com.welmelin.android.common.tab;

/**
 * Interface that enables determination of whether the activity should be closed when the application goes to background.
 */
public interface OnBackgroundCheckable {
    
    /**
     * Called when the application is going into background.
     */
    boolean onBeforeGotoBackground();
    
}
