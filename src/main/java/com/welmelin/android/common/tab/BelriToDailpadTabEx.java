/*
 * Specializes the dialpad tab by supplying, through the base class's overridable hooks, the layout
 * resource and the ids of the digits field, dialpad and the delete, video call, voice call and
 * call pull buttons.
 */
package com.welmelin.android.common.tab;

import android.content.Context;

import com.belrito.android.common.R;

public class BelriToDailpadTabEx extends DialpadTab implements TabAdapter, TabLanguageSwitchable {

    public BelriToDailpadTabEx(Context context) {
        super(context);
    }

    @Override
    protected int onGetLayoutResId() {
        return R.layout.dialer_activity;
    }

    @Override
    public void onLanguageSwitched() {
        // On a language switch only the digits field hint is set again; the other views are left
        // as they are.
        digitsText.setHint(R.string.nameornumber);
    }

    @Override
    protected int getDigitsEditTextId() {
        return R.id.digitsText;
    }

    @Override
    protected int getDialpadId() {
        return R.id.dialPad;
    }

    @Override
    protected int getDeleteButtonId() {
        return R.id.deleteButton;
    }

    @Override
    protected int getVideoCallButtonId() {
        return R.id.video_button;
    }

    @Override
    protected int getVoiceCallButtonId() {
        return R.id.voice_button;
    }
    
    @Override
    protected int getCallPullButtonId() {
        return R.id.call_pull_button;
    }
   
}
