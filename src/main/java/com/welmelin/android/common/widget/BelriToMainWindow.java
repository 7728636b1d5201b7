/*
 * A main window that creates the BelriTo call log, contact, chat and dialpad tab adapters. It adds
 * the XMPP chat UI listener after the base initView has run and removes it before the base onClose
 * runs. After the base handling of a contact card selection, it asks the feedback listener for
 * adjust-pan soft input. After any tab background switch, it asks for unspecified soft input.
 * Every soft input request goes through the listener given to the constructor.
 */
package com.welmelin.android.common.widget;

import android.app.ActivityGroup;
import android.content.Context;
import android.view.WindowManager;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.service.XMPPChatManagerUIListener;
import com.welmelin.android.common.tab.BelriToCallLogTab;
import com.welmelin.android.common.tab.BelriToChatTab;
import com.welmelin.android.common.tab.BelriToContactTab;
import com.welmelin.android.common.tab.BelriToDailpadTabEx;
import com.welmelin.android.common.tab.OnMainFeedBackEventListener;
import com.welmelin.android.common.tab.TabAdapter;

/**
 * MainWindow that supplies the BelriTo tabs, keeps the chat UI listener registered while open,
 * and reports soft input mode changes.
 */
public class BelriToMainWindow extends MainWindow {
    private static final String TAG = "BelriToMainWindow";

    /**
     * Both initView and onClose pass this context to XMPPChatManagerUIListener.getInstance, so the
     * add and unregister calls use the same lookup argument.
     */
    private Context context;

    /**
     * This is never checked for null, so a null listener makes onContactCardSelected and
     * switchTabBackground throw.
     */
    private OnMainFeedBackEventListener mainFeedBackEventListener;

    public BelriToMainWindow(Context context, OnMainFeedBackEventListener listener) {
        super(context);
        this.context = context;
        this.mainFeedBackEventListener = listener;
    }

    @Override
    public void initView(ActivityGroup activityGroup) {
        super.initView(activityGroup);
        ClientCommonApplication.getInstance().getXmppManager()
                .addChatListener(XMPPChatManagerUIListener.getInstance(context));
    }

    @Override
    public void onClose() {
        ClientCommonApplication.getInstance().getXmppManager()
                .unregisterChatListener(XMPPChatManagerUIListener.getInstance(context));
        super.onClose();
    }

    /**
     * Method override for subclass.
     */
    @Override
    protected TabAdapter onCreateCallLogTab() {
        return new BelriToCallLogTab(getContext());
    }

    /**
     * Method override for subclass.
     */
    @Override
    protected TabAdapter onCreateContactTab() {
        return new BelriToContactTab(getContext());
    }

    /**
     * Method override for subclass.
     */
    @Override
    protected TabAdapter onCreateChatTab() {
        return new BelriToChatTab(getContext());
    }

    /**
     * Method override for subclass.
     */
    @Override
    protected TabAdapter onCreateDialpadTab() {
        return new BelriToDailpadTabEx(getContext());
    }

    @Override
    public void onContactCardSelected() {
        Log.i(TAG, "onContactCardSelected");
        super.onContactCardSelected();
        // This runs after super.onContactCardSelected, so the pan mode request follows the base
        // class's handling.
        mainFeedBackEventListener.onSoftInputModeChanged(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void switchTabBackground(String tId) {
        Log.i(TAG, "switchTabBackground#" + "tId=" + tId);
        super.switchTabBackground(tId);
        // Any tab switch resets the request to unspecified, replacing a pan mode set earlier by a
        // contact card selection.
        mainFeedBackEventListener.onSoftInputModeChanged(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
    }

    @Override
    protected int getDialpadId() {
        return R.id.dialPad;
    }

}
