package com.welmelin.android.common.widget;

import android.view.View;

/**
 * Top level adapter class.
 *
 * SubClass MUST implement this interface and override
 * the method {@link #getView()}.
 */
public interface IWindowAdapter {

    /**
     * Get the current view.
     */
    View getView();

}
