package com.welmelin.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.belrito.android.common.R;

/**
 * Implementation for Dialpad which extends {@link Dialpad} and works as a normal Dialpad Widget.
 *
 */
public class DialpadEx extends Dialpad {

    /**
     * Constructor
     *
     * @param context The Context base class
     * @param attrs   The attributes
     */
    public DialpadEx(Context context, AttributeSet attrs) {
        // The super constructor inflates getLayoutId() and builds digitsButtons from the getters
        // below before this class's body runs.
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#initButtons()
     */
    @Override
    protected void initButtons() {
        // Same as the base loop, but compares against R.id.button0/button1 directly. If
        // getButton0Id or getButton1Id change, this keeps long-click on the old ids, while
        // onLongClick checks the getters.
        for (Integer buttonId : digitsButtons.keySet()) {
            ImageButton but = (ImageButton) findViewById(buttonId);
            but.setOnClickListener(this);
            // Integer == int unboxes, so this is a value comparison.
            if (buttonId == R.id.button0) {
                but.setOnLongClickListener(this);
            }

            if (buttonId == R.id.button1) {
                but.setOnLongClickListener(this);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getLayoutId()
     */
    @Override
    public int getLayoutId() {
        // Must contain ImageButtons with all twelve ids returned below, or initButtons throws.
        return R.layout.dialpad;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButton0Id()
     */
    @Override
    public int getButton0Id() {
        return R.id.button0;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButton1Id()
     */
    @Override
    public int getButton1Id() {
        // Button 1 is one of only two buttons that report long presses.
        return R.id.button1;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButton2Id()
     */
    @Override
    public int getButton2Id() {
        return R.id.button2;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButton3Id()
     */
    @Override
    public int getButton3Id() {
        return R.id.button3;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButton4Id()
     */
    @Override
    public int getButton4Id() {
        return R.id.button4;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButton5Id()
     */
    @Override
    public int getButton5Id() {
        return R.id.button5;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButton6Id()
     */
    @Override
    public int getButton6Id() {
        return R.id.button6;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButton7Id()
     */
    @Override
    public int getButton7Id() {
        return R.id.button7;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButton8Id()
     */
    @Override
    public int getButton8Id() {
        return R.id.button8;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButton9Id()
     */
    @Override
    public int getButton9Id() {
        return R.id.button9;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButtonPoundId ()
     */
    @Override
    public int getButtonPoundId() {
        // Mapped to digitNum 11 in Dialpad.digitsButtons.
        return R.id.buttonpound;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.welmelin.android.common.widget.Dialpad#getButtonStarId ()
     */
    @Override
    public int getButtonStarId() {
        // Mapped to digitNum 10 in Dialpad.digitsButtons.
        return R.id.buttonstar;
    }

}
