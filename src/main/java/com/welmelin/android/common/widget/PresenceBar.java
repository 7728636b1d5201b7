/*
 * Shows the user's own presence as a bar with a status icon, status text, a status message and the
 * avatar, all read from the application's own presence and avatar managers. initView fills each
 * view once during construction. Later updates happen only when the owner calls onPresenceChanged,
 * onAvatarChanged or onLanguageSwitched.
 */
package com.welmelin.android.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.welmelin.android.common.tab.TabLanguageSwitchable;
import com.welmelin.android.common.util.ResUtils;

/**
 * The presence bar. It contains presence status icon, status text, status message, user avatar.
 */
public class PresenceBar extends RelativeLayout implements TabLanguageSwitchable {

    private static final String TAG = Log.getTagUI(PresenceBar.class);

    private static final String DEFAULT_FREE_TEXT = "";

    private TextView message;

    private ImageView presenceIcon;

    private ImageView avatar;

    private TextView presenceStatus;

    /**
     * Field initializers run right after the superclass constructor, so both managers are set
     * before initView uses them.
     */
    private OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance()
            .getOwnPresenceManager();

    private OwnAvatarManager ownAvatarManager = ClientCommonApplication.getInstance()
            .getOwnAvatarManager();

    private final Context context;

    public PresenceBar(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this with true puts the layout's views under the bar, so findViewById in
        // initView finds them.
        inflater.inflate(R.layout.presence_bar, this, true);
        initView();
    }

    public PresenceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.presence_bar, this, true);
        initView();
    }

    private void initView() {
        Log.i(TAG, "initView()#started");
        message = (TextView) findViewById(R.id.message);
        avatar = (ImageView) findViewById(R.id.avatar);
        presenceStatus = (TextView) findViewById(R.id.presence_text);
        presenceIcon = (ImageView) findViewById(R.id.presence_icon);
        ownAvatarManager.setOwnAvatar(avatar);
        displayStatus(ownPresenceManager.getStatus());
        displayStatusMessage(ownPresenceManager.getMessage());
        Log.i(TAG, "initView()#finished");
    }

    @Override
    public void onLanguageSwitched() {
        displayStatus(ownPresenceManager.getStatus());
        // Only the hint is reloaded; the message text is user content and stays as it is.
        message.setHint(R.string.personalmsg);
    }

    public void onAvatarChanged() {
        ownAvatarManager.setOwnAvatar(avatar);
    }

    public void onPresenceChanged() {
        displayStatus(ownPresenceManager.getStatus());
        displayStatusMessage(ownPresenceManager.getMessage());
    }

    /**
     * Text and icon both come from ResUtils for the same status value, so they stay in step.
     */
    private void displayStatus(int xmppStatus) {
        presenceStatus.setText(ResUtils.getXMPPStatusText(context, xmppStatus));
        int res = ResUtils.getStatusResId(xmppStatus);
        presenceIcon.setImageResource(res);
    }

    private void displayStatusMessage(String statusMessage) {
        // A null message clears any earlier text instead of leaving it shown.
        if (statusMessage != null) {
            message.setText(statusMessage);
        } else {
            message.setText(DEFAULT_FREE_TEXT);
        }
    }
}
