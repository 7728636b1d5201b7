/*
 * Provides DialpadPopupWindow with the resource ids it asks for: the call_popup layout, its
 * container and dialer views, the twelve keys, the digits text and the dial actions. Every method
 * only returns a constant, and the constructor passes the context and number listener on
 * unchanged.
 */
package com.welmelin.android.common.widget;

import android.content.Context;

import com.belrito.android.common.R;
import com.welmelin.android.common.window.DialpadPopupWindow;

public class DialpadPopupWindowImpl extends DialpadPopupWindow {

    /**
     * The listener is handed straight to the base class and is not kept here.
     */
    public DialpadPopupWindowImpl(Context context, OnDialpadNumberEventListener listener) {
        super(context, listener);
    }

    @Override
    public int getLayoutId() {
        return R.layout.call_popup;
    }

    @Override
    public int getPopupContainer() {
        return R.id.dialpad_container;
    }

    @Override
    public int getPopupDialer() {
        return R.id.dialpad_dialer;
    }

    /**
     * The key ids have the same names that DialpadEx returns, so the call_popup layout and the
     * dialpad layout use the same button ids.
     */
    @Override
    public int getButton0Id() {
        return R.id.button0;
    }

    @Override
    public int getButton1Id() {
        return R.id.button1;
    }

    @Override
    public int getButton2Id() {
        return R.id.button2;
    }

    @Override
    public int getButton3Id() {
        return R.id.button3;
    }

    @Override
    public int getButton4Id() {
        return R.id.button4;
    }

    @Override
    public int getButton5Id() {
        return R.id.button5;
    }

    @Override
    public int getButton6Id() {
        return R.id.button6;
    }

    @Override
    public int getButton7Id() {
        return R.id.button7;
    }

    @Override
    public int getButton8Id() {
        return R.id.button8;
    }

    @Override
    public int getButton9Id() {
        return R.id.button9;
    }

    @Override
    public int getButtonPoundId() {
        return R.id.buttonpound;
    }

    @Override
    public int getButtonStarId() {
        return R.id.buttonstar;
    }

    /**
     * Unlike the key ids, the digits text and dial actions ids carry the call_popup prefix and
     * belong only to this layout.
     */
    @Override
    public int getDigitsTextId() {
        return R.id.call_popup_digitsText;
    }

    @Override
    public int getDialActionsId() {
        return R.id.call_popup_dial_actions;
    }
}
