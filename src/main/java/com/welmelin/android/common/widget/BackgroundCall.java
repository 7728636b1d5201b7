/*
 * A LinearLayout that inflates call_waiting_item into itself and shows a caller name and number in
 * its two TextViews. The child views are looked up once after inflation, and every
 * setCurrentNameAndNumber call stores both values and then writes them to those views.
 */
package com.welmelin.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.R;

public class BackgroundCall extends LinearLayout {

	private TextView name = null;
	private TextView mobile = null;

	/**
	 * Empty defaults mean the first refreshView, run from initView, shows blank text.
	 */
	private String currentName = "";
	private String currentNumber = "";

	public BackgroundCall(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		// The children are attached to this layout, which initView needs because it finds them by
		// id.
		inflater.inflate(R.layout.call_waiting_item, this, true);

		initView();
	}

	public BackgroundCall(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.call_waiting_item, this, true);

		initView();
	}
	
	private void initView() {
		name = (TextView) findViewById(R.id.name);
		mobile = (TextView) findViewById(R.id.mobile);

		refreshView();
	}

	public void setCurrentNameAndNumber(String name, String number) {
		currentName = name;
		currentNumber = number;
		refreshView();
	}

	private void refreshView() {
		name.setText(currentName);
		mobile.setText(currentNumber);
	}
}
