/*
 * A row of four buttons that chooses which call-log entries to show: all, missed, received or
 * placed. Each button carries its filter constant as its view tag. A click reads the tag back and
 * passes it to setCurrentFilter, which selects that button, disables it and notifies the listener.
 * Both constructors inflate the layout into the bar itself before initView looks up the buttons,
 * so the layout must hold all four ids.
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

public class CallLogTypeSwitcherBar extends LinearLayout implements View.OnClickListener, TabLanguageSwitchable {

	private static final String TAG = Log.getTagUI(CallLogTypeSwitcherBar.class);
	/**
	 * Each value is a separate bit, but the bar holds one filter at a time and compares by
	 * equality only.
	 */
	public static final int FILTER_ALL = 16;
	public static final int FILTER_MISSED = 32;
	public static final int FILTER_RECEIVED = 64;
	public static final int FILTER_PLACED = 128;
	private Button btnLogAll;
	private Button btnLogMissed;
	private Button btnLogPlaced;
	private Button btnLogReceived;
	/**
	 * Starts on FILTER_ALL; initView applies it before any listener can be set.
	 */
	private int currentFilter = FILTER_ALL;
	private OnFilterChangeEventListener listener;

	public CallLogTypeSwitcherBar(Context context) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.call_log_type_switcher_bar, this, true);
		initView();

	}

	public CallLogTypeSwitcherBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.call_log_type_switcher_bar, this, true);
		initView();
	}

	private void initView() {
		btnLogAll = (Button) findViewById(R.id.btn_log_filter_all);
		// The int is autoboxed to an Integer tag, which onClick casts back.
		btnLogAll.setTag(FILTER_ALL);
		btnLogAll.setOnClickListener(this);

		btnLogMissed = (Button) findViewById(R.id.btn_log_filter_missed);
		btnLogMissed.setTag(FILTER_MISSED);
		btnLogMissed.setOnClickListener(this);

		btnLogReceived = (Button) findViewById(R.id.btn_log_filter_received);
		btnLogReceived.setTag(FILTER_RECEIVED);
		btnLogReceived.setOnClickListener(this);

		btnLogPlaced = (Button) findViewById(R.id.btn_log_filter_placed);
		btnLogPlaced.setTag(FILTER_PLACED);
		btnLogPlaced.setOnClickListener(this);

		// The listener is still null here, so construction only sets button states and reports
		// nothing.
		setCurrentFilter(currentFilter);
	}

	@Override
	public void onLanguageSwitched() {
		// Labels are reloaded from resources so they follow the current language; selection is
		// untouched.
		btnLogAll.setText(R.string.all);
		btnLogMissed.setText(R.string.missed);
		btnLogReceived.setText(R.string.received);
		btnLogPlaced.setText(R.string.placed);
	}

	/**
	 * Selects the button of the given filter and notifies the listener.
	 * 
	 * @param filter - {@link #FILTER_ALL}, {@link #FILTER_MISSED}, {@link #FILTER_RECEIVED}, {@link #FILTER_PLACED}
	 */
	public void setCurrentFilter(int filter) {
		// A value outside the four constants matches no case: it is still stored and reported, but
		// the buttons keep their previous states.
		currentFilter = filter;
		switch (currentFilter) {
			case FILTER_ALL:
				btnLogAll.setSelected(true);
				btnLogMissed.setSelected(false);
				btnLogReceived.setSelected(false);
				btnLogPlaced.setSelected(false);
				break;

			case FILTER_MISSED:
				btnLogAll.setSelected(false);
				btnLogMissed.setSelected(true);
				btnLogReceived.setSelected(false);
				btnLogPlaced.setSelected(false);
				break;
			case FILTER_RECEIVED:
				btnLogAll.setSelected(false);
				btnLogMissed.setSelected(false);
				btnLogReceived.setSelected(true);
				btnLogPlaced.setSelected(false);
				break;
			case FILTER_PLACED:
				btnLogAll.setSelected(false);
				btnLogMissed.setSelected(false);
				btnLogReceived.setSelected(false);
				btnLogPlaced.setSelected(true);
				break;
		}

		// Enabled is the inverse of selected, so the current filter's button cannot be pressed
		// again and each click is a real change.
		btnLogAll.setEnabled(!btnLogAll.isSelected());
		btnLogMissed.setEnabled(!btnLogMissed.isSelected());
		btnLogReceived.setEnabled(!btnLogReceived.isSelected());
		btnLogPlaced.setEnabled(!btnLogPlaced.isSelected());

		// Fires on every call, even when the filter is unchanged, e.g. calling
		// setCurrentFilter(FILTER_MISSED) twice notifies twice.
		if (listener != null) {
			listener.onFilterChanged(currentFilter);
		}
	}

	public int getCurrentFilter() {
		return currentFilter;
	}

	@Override
	public void onClick(View v) {
		// initView gives this listener only to the four buttons, each tagged with an Integer
		// filter.
		setCurrentFilter((Integer) v.getTag());
	}

	public void setListener(OnFilterChangeEventListener listener) {
		// One listener is kept; a new one replaces the old and null stops notifications.
		this.listener = listener;
	}
}
