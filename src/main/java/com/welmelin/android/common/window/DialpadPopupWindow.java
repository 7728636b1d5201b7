/*
 * A full-screen popup dialpad: a layout supplied by the subclass is inflated, its twelve key
 * buttons and two containers send their clicks to this window, and each key's String tag supplies
 * the character it enters. onClick passes that character to the listener and then appends it to
 * the digits field, where a phone-number formatting watcher rewrites it. show places the popup and
 * may prefill digits, and dismiss clears them so each showing starts empty.
 */
package com.welmelin.android.common.window;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public abstract class DialpadPopupWindow extends PopupWindow implements View.OnClickListener {
	private Context context;
	private View mainView;
	private EditText digitsText;
	private OnDialpadNumberEventListener listener;

	/**
	 * initView runs before the listener is stored, so nothing during construction may rely on it.
	 */
	public DialpadPopupWindow(Context context, OnDialpadNumberEventListener listener) {
		super(context);
		this.context = context;
		initView();
		this.listener = listener;
	}

	private void initView() {
		mainView = View.inflate(context, getLayoutId(), null);

		// Alpha 0 of 255 makes the popup's own background fully transparent, so only the inflated
		// layout shows.
		int alpha = 0; // [0..255]
		Drawable background = getBackground();
		background.setAlpha(alpha);
		setContentView(mainView);
		// Set dial actions alpha
		View dialActions = mainView.findViewById(getDialActionsId());
		background = dialActions.getBackground();
		// 80 of 255 gives the dial actions background about 31 percent opacity.
		final int ALPHA = 80;
		background.setAlpha(ALPHA);

		RelativeLayout popupView = (RelativeLayout) mainView.findViewById(getPopupContainer());
		// The full-screen container stands for "outside the dialer": onClick dismisses when a
		// RelativeLayout is clicked.
		popupView.setOnClickListener(this);

		LinearLayout dialPadPopup = (LinearLayout) mainView.findViewById(getPopupDialer());
		// The dialer panel takes its own clicks, which onClick ignores, so taps on it do not reach
		// the container and dismiss.
		dialPadPopup.setOnClickListener(this);

		// Each key's tag must be a non-empty String, because onClick casts it and reads its first
		// character.
		ImageButton button0 = (ImageButton) mainView.findViewById(getButton1Id());
		button0.setOnClickListener(this);

		ImageButton button1 = (ImageButton) mainView.findViewById(getButton2Id());
		button1.setOnClickListener(this);

		ImageButton button2 = (ImageButton) mainView.findViewById(getButton3Id());
		button2.setOnClickListener(this);

		ImageButton button3 = (ImageButton) mainView.findViewById(getButton4Id());
		button3.setOnClickListener(this);

		ImageButton button4 = (ImageButton) mainView.findViewById(getButton5Id());
		button4.setOnClickListener(this);

		ImageButton button5 = (ImageButton) mainView.findViewById(getButton6Id());
		button5.setOnClickListener(this);

		ImageButton button6 = (ImageButton) mainView.findViewById(getButton7Id());
		button6.setOnClickListener(this);

		ImageButton button7 = (ImageButton) mainView.findViewById(getButton8Id());
		button7.setOnClickListener(this);

		ImageButton button8 = (ImageButton) mainView.findViewById(getButton9Id());
		button8.setOnClickListener(this);

		ImageButton button9 = (ImageButton) mainView.findViewById(getButtonStarId());
		button9.setOnClickListener(this);

		ImageButton button10 = (ImageButton) mainView.findViewById(getButton0Id());
		button10.setOnClickListener(this);

		ImageButton button11 = (ImageButton) mainView.findViewById(getButtonPoundId());
		button11.setOnClickListener(this);

		// Filling the parent lets the container cover the screen, so a tap anywhere outside the
		// dialer reaches it.
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.MATCH_PARENT);
		setTouchable(true);
		setFocusable(true);

		digitsText = (EditText) mainView.findViewById(getDigitsTextId());
		digitsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				digitsText.setCursorVisible(true);
			}
		});

		// After the formatter rewrites the text, the selection collapses to a single caret at its
		// end.
		digitsText.addTextChangedListener(new PhoneNumberFormattingTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				int position = digitsText.getSelectionEnd();
				Selection.setSelection(s, position);
			}
		});
	}

	/**
	 * initView calls these from the superclass constructor before subclass fields are initialized,
	 * so implementations should return constant resource ids, not instance fields.
	 */
	public abstract int getDialActionsId();

	public abstract int getPopupContainer();

	public abstract int getPopupDialer();

	public abstract int getDigitsTextId();

	public abstract int getButton1Id();

	public abstract int getButton2Id();

	public abstract int getButton3Id();

	public abstract int getButton4Id();

	public abstract int getButton5Id();

	public abstract int getButton6Id();

	public abstract int getButton7Id();

	public abstract int getButton8Id();

	public abstract int getButton9Id();

	public abstract int getButtonStarId();

	public abstract int getButton0Id();

	public abstract int getButtonPoundId();

	public abstract int getLayoutId();

	@Override
	public void dismiss() {
		digitsText.setText("");
		digitsText.setCursorVisible(false);
		super.dismiss();
	}

	public void show(View parent, String softCode) {
		// The popup is centered horizontally at the top and moved down by parent.getTop() pixels.
		this.showAtLocation(parent, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, parent.getTop());
		// A null or empty softCode leaves the field as dismiss left it. Otherwise the caret goes
		// after the last character, so "123" puts it at 3.
		if (!TextUtils.isEmpty(softCode)) {
			digitsText.setText(softCode);
			digitsText.setSelection(softCode.length());
		}
	}

	@Override
	public void onClick(View v) {
		// A RelativeLayout click dismisses and then still reaches the tag check, so a container
		// without a tag only dismisses.
		if (!(v instanceof LinearLayout)) {
			if (v instanceof RelativeLayout) {
				dismiss();
			}
			String selectNumber = (String) v.getTag();
			// With no listener, the digit is neither reported nor appended. The listener runs
			// before the append, so it sees the field without the new character.
			if (selectNumber != null && listener != null) {
				listener.OnStartTouchDialpadNumber(v, selectNumber.charAt(0));
				digitsText.getText().append(selectNumber.charAt(0));
			}
		}
	}

	public interface OnDialpadNumberEventListener {
		public void OnStartTouchDialpadNumber(View v, char numberChar);
	}

	public String getDigitsText() {
		return digitsText != null ? digitsText.getText().toString() : null;
	}
}
