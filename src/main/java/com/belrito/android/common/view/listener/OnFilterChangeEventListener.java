package com.belrito.android.common.view.listener;

/**
 * Called on every setCurrentFilter, including repeats of the same value.
 */
public interface OnFilterChangeEventListener {
	/**
	 * Invoked when filter was changed
	 * 
	 * @param filter - new filter value
	 */
	public void onFilterChanged(int filter);

}
