/*
 * A row of four buttons that chooses the contact source: buddies, all, global or local. Each
 * button holds its filter constant as its tag. A click passes that value to setCurrentFilter,
 * which selects the button, disables it, re-enables the rest and notifies the listener. The bar
 * starts on buddies; disableBuddies hides that button and moves to all. Both constructors inflate
 * the layout into the bar before initView looks up the buttons.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.R;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.tab.TabLanguageSwitchable;

public class FilterSwitcherBar extends LinearLayout implements View.OnClickListener, TabLanguageSwitchable {

	private static final String TAG = Log.getTagUI(FilterSwitcherBar.class);

	/**
	 * The values are single bits, but the switch matches one at a time, so a combined value such
	 * as FILTER_GLOBAL | FILTER_LOCAL (6) selects no button.
	 */
	public static final int FILTER_ALL = 0x01; // both global and local contact
	public static final int FILTER_GLOBAL = 0x02; // enterprise address book
	public static final int FILTER_LOCAL = 0x04; // user's private contact list
	public static final int FILTER_BUDDIES = 0x08; // user's buddies

	private Button btnContactBuddies;
	private Button btnContactAll;
	private Button btnContactGlobal;
	private Button btnContactLocal;

	/**
	 * Buddies is the starting selection, applied by initView.
	 */
	private int currentFilter = FILTER_BUDDIES;
	private OnFilterChangeEventListener listener;

	public FilterSwitcherBar(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.filter_switcher_bar, this, true);
		initView();
	}

	public FilterSwitcherBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.filter_switcher_bar, this, true);
		initView();
	}

	private void initView() {
		btnContactBuddies = (Button) findViewById(R.id.btn_contact_filter_buddies);
		btnContactBuddies.setTag(FILTER_BUDDIES);
		// The int tag is autoboxed to an Integer, which onClick casts back.
		btnContactBuddies.setOnClickListener(this);
		
		btnContactAll = (Button) findViewById(R.id.btn_contact_filter_all);
		btnContactAll.setTag(FILTER_ALL);
		btnContactAll.setOnClickListener(this);

		btnContactGlobal = (Button) findViewById(R.id.btn_contact_filter_global);
		btnContactGlobal.setTag(FILTER_GLOBAL);
		btnContactGlobal.setOnClickListener(this);

		btnContactLocal = (Button) findViewById(R.id.btn_contact_filter_local);
		btnContactLocal.setTag(FILTER_LOCAL);
		btnContactLocal.setOnClickListener(this);

		// No listener exists yet, so this only sets button states.
		setCurrentFilter(currentFilter);
	}

	@Override
	public void onLanguageSwitched() {
		// Reloads labels from resources after a language change; selection and enabled states stay
		// as they are.
		btnContactBuddies.setText(R.string.buddies);
		btnContactAll.setText(R.string.all);
		btnContactGlobal.setText(R.string.global);
		btnContactLocal.setText(R.string.local);
	}

	/**
	 * Selects the button of the given filter and notifies the listener.
	 * 
	 * @param filter - {@link #FILTER_ALL}, {@link #FILTER_GLOBAL}, {@link #FILTER_LOCAL}, {@link #FILTER_BUDDIES}
	 */
	public void setCurrentFilter(int filter) {

		// An unknown value is stored and reported, but no case matches, so the buttons keep their
		// old states.
		currentFilter = filter;

		switch (currentFilter) {
			case FILTER_BUDDIES:
				btnContactAll.setSelected(false);
				btnContactLocal.setSelected(false);
				btnContactGlobal.setSelected(false);
				btnContactBuddies.setSelected(true);
				break;
			case FILTER_ALL:
				btnContactAll.setSelected(true);
				btnContactLocal.setSelected(false);
				btnContactGlobal.setSelected(false);
				btnContactBuddies.setSelected(false);
				break;
			case FILTER_GLOBAL:
				btnContactAll.setSelected(false);
				btnContactLocal.setSelected(false);
				btnContactGlobal.setSelected(true);
				btnContactBuddies.setSelected(false);
				break;
			case FILTER_LOCAL:
				btnContactAll.setSelected(false);
				btnContactLocal.setSelected(true);
				btnContactGlobal.setSelected(false);
				btnContactBuddies.setSelected(false);
				break;
		}

		// A selected button is disabled, so clicking the current filter again cannot fire a repeat
		// event.
		btnContactAll.setEnabled(!btnContactAll.isSelected());
		btnContactLocal.setEnabled(!btnContactLocal.isSelected());
		btnContactGlobal.setEnabled(!btnContactGlobal.isSelected());
		btnContactBuddies.setEnabled(!btnContactBuddies.isSelected());
		
		// Notifies on every call, including when the filter is unchanged.
		if (listener != null) {
			listener.onFilterChanged(currentFilter);
		}
	}

	public int getCurrentFilter() {
		return currentFilter;
	}

	/**
	 * GONE removes the buddies button from the row's layout, not just from view. The switch to
	 * FILTER_ALL happens even when global or local was current, and it notifies the listener only
	 * if one is already set, so call this after setListener if the owner must hear of it.
	 */
	public void disableBuddies() {
		btnContactBuddies.setVisibility(View.GONE);
		setCurrentFilter(FILTER_ALL);
	}

	@Override
	public void onClick(View v) {
		// Only the four buttons get this listener in initView, and each was given an Integer tag.
		setCurrentFilter((Integer) v.getTag());
	}

	public void setListener(OnFilterChangeEventListener listener) {
		// A single listener is held; setting another replaces it.
		this.listener = listener;
	}
}
