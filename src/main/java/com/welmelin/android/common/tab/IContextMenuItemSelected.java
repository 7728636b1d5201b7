/*
 * Callback that lets a tab handle a selected context menu item.
 */
package com.welmelin.android.common.tab;

import android.view.MenuItem;

public interface IContextMenuItemSelected {
    boolean onContextMenuItemSelected(MenuItem item);
}
