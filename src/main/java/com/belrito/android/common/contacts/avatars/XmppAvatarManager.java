/*
 * Supplies bitmaps to the shared avatar loader by decoding the avatar bytes that the XMPP manager
 * holds for the key; missing data yields null.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;

import com.belrito.android.common.application.ClientCommonApplication;

public class XmppAvatarManager extends AvatarManager {
    
    public XmppAvatarManager() {
    }
    
    @Override
    protected Bitmap getBitmap(String key) {
        byte[] avatar = ClientCommonApplication.getInstance().getXmppManager().getAvatar(key);
        return AvatarUtils.createBitmap(avatar);
    }
}
