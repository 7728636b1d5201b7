/*
 * Contract for a tab view: it returns its root view, gets its data through onInitData, and is told
 * about selection, switching, clearing, refresh, orientation and back presses.
 */
package com.welmelin.android.common.tab;

import android.view.View;

/**
 * Callback interface for the Tabs 
 */
public interface TabAdapter {

    public View getMainView();

    public void onTabSelected();

    public void onTabBeforeSwitched(String newTabName);

    public void onInitData(OnTabFeedBackEventListener listener);

    public void onClear();

    public void onRefresh();

    public void onChangeViewOrientation(int orientation);

    public boolean onKeyback();

}
