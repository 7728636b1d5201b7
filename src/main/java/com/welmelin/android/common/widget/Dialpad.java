package com.welmelin.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class that declares main behaviours of Dialpad in the UI
 */
public abstract class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Interface declaration for Callback which is used for Long Click.
     */
    public interface OnDialKeyLongListener {
        /**
         * Method override for trigger Long Click event for Digits button.
         *
         * @param keyCode  The keyCode which will be used for button.
         * @param digitNum The digit number of button.
         */
        void onTrigger(int keyCode, int digitNum);
    }

    /**
     * Interface declaration for Callback when keyCode is send or user presses on the
     * dialpad button.
     */
    public interface OnDialKeyListener {
        /**
         * Method override for trigger event for Digits button.
         *
         * @param keyCode  The keyCode which will be used for button.
         * @param digitNum The digit number of button.
         */
        public void onTrigger(int keyCode, int digitNum);
    }

    /**
     * Null until set. Dispatch skips a null listener.
     */
    OnDialKeyListener onDialKeyListener;
    OnDialKeyLongListener onDialKeyLongListener;

    /**
     * Maps a button id to {digitNum, keyCode}. This runs during Dialpad field init, before any
     * subclass field or constructor body, so the getters must return only constants. Two getters
     * returning the same id keep only the later entry.
     */
    protected final Map<Integer, int[]> digitsButtons = new HashMap<Integer, int[]>() {
        private static final long serialVersionUID = -6640726621906396734L;

        {
            put(getButton0Id(), new int[]{0, KeyEvent.KEYCODE_0});
            put(getButton1Id(), new int[]{1, KeyEvent.KEYCODE_1});
            put(getButton2Id(), new int[]{2, KeyEvent.KEYCODE_2});
            put(getButton3Id(), new int[]{3, KeyEvent.KEYCODE_3});
            put(getButton4Id(), new int[]{4, KeyEvent.KEYCODE_4});
            put(getButton5Id(), new int[]{5, KeyEvent.KEYCODE_5});
            put(getButton6Id(), new int[]{6, KeyEvent.KEYCODE_6});
            put(getButton7Id(), new int[]{7, KeyEvent.KEYCODE_7});
            put(getButton8Id(), new int[]{8, KeyEvent.KEYCODE_8});
            put(getButton9Id(), new int[]{9, KeyEvent.KEYCODE_9});
            // Pound is digit 11 and star is 10, so the digit order does not follow the put order.
            put(getButtonPoundId(), new int[]{11, KeyEvent.KEYCODE_POUND});
            put(getButtonStarId(), new int[]{10, KeyEvent.KEYCODE_STAR});
        }
    };

    /**
     * Constructor
     *
     * @param context The Context base class.
     * @param attrs   The attribute set.
     */
    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attached to this, so button ids are found with this view's findViewById.
        inflater.inflate(getLayoutId(), this, true);
    }

    /**
     * {@inheritDoc}
     *
     * @see android.widget.LinearLayout#onFinishInflate()
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only when the dialpad is itself inflated from XML. A dialpad built
        // in code gets no button listeners.
        initButtons();
    }

    /**
     * Method for initialize buttons. This method is used for setting {@link View.OnClickListener} and
     * {@link View.OnLongClickListener} on the concrete buttons.
     */
    protected void initButtons() {
        for (Integer buttonId : digitsButtons.keySet()) {
            // Every mapped id must be an ImageButton in the layout, or this throws.
            ImageButton but = (ImageButton) findViewById(buttonId);
            but.setOnClickListener(this);
            // Integer == int unboxes, so this compares values. Only buttons 0 and 1 get
            // long-click.
            if (buttonId == getButton0Id()) {
                but.setOnLongClickListener(this);
            }

            if (buttonId == getButton1Id()) {
                but.setOnLongClickListener(this);
            }
        }
    }

    /**
     * Method for set the Listener when concrete button is pressed.
     *
     * @param listener the Listener as a implemented interface.
     */
    public void setOnDialKeyListener(OnDialKeyListener listener) {
        onDialKeyListener = listener;
    }

    /**
     * Method for trigger event for Digits button.
     *
     * @param buttonId The ID of the button.
     */
    private void dispatchDialKeyEvent(int buttonId) {
        if (onDialKeyListener != null && digitsButtons.containsKey(buttonId)) {
            int[] datas = digitsButtons.get(buttonId);
            // Arguments are keyCode first, then digitNum, the reverse of the array order.
            onDialKeyListener.onTrigger(datas[1], datas[0]);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    public void onClick(View v) {
        int id = v.getId();
        // Clicks on views whose id is not mapped are dropped.
        dispatchDialKeyEvent(id);
    }

    /**
     * Method for set the Long Listener when concrete button is pressed.
     *
     * @param listener the {@link OnDialKeyLongListener} as a implemented interface.
     */
    public void setOnDialKeyLongListener(OnDialKeyLongListener listener) {
        onDialKeyLongListener = listener;
    }

    /**
     * Method for trigger event for Long press on the Digits buttons.
     *
     * @param buttonId, The ID of the Button as int value.
     */
    private void dispatchDialKeyLongEvent(int buttonId) {
        if (onDialKeyLongListener != null && digitsButtons.containsKey(buttonId)) {
            int[] datas = digitsButtons.get(buttonId);
            onDialKeyLongListener.onTrigger(datas[1], datas[0]);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see android.view.View.OnLongClickListener#onLongClick(android.view.View)
     */
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == getButton0Id() || id == getButton1Id()) {
            dispatchDialKeyLongEvent(id);
            // Returning true consumes the long press, so no click follows. Other buttons return
            // false and keep their click.
            return true;
        }

        return false;
    }

    /**
     * This layout must hold ImageButtons for every id returned below.
     */
    public abstract int getLayoutId();

    public abstract int getButton0Id();

    public abstract int getButton1Id();

    public abstract int getButton2Id();

    public abstract int getButton3Id();

    public abstract int getButton4Id();

    public abstract int getButton5Id();

    public abstract int getButton6Id();

    public abstract int getButton7Id();

    public abstract int getButton8Id();

    public abstract int getButton9Id();

    public abstract int getButtonPoundId();

    public abstract int getButtonStarId();
}
