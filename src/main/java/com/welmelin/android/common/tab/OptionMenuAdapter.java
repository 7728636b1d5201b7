package com.welmelin.android.common.tab;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Activities can use this callback interface to communicate option menu events to the tab.
 */

public interface OptionMenuAdapter {

    /**
     * DirectoryContactCardTab returns false from both and adds no menu items.
     */
    public boolean onPrepareOptionsMenu(final Activity activity, final Menu menu);

    public boolean onOptionsItemSelected(final Activity activity, final MenuItem item);
    
}
