/*
 * Holds the user's own avatar bitmap and notifies registered listeners whenever it changes. The
 * byte-array setter only decodes and stores. The Bitmap setter also encodes the image and
 * publishes it to the SIP SIMPLE or XMPP presence service. The ImageView overload only reads the
 * stored bitmap.
 */
package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.xmpp.OwnAvatarChangedListener;

import java.util.ArrayList;

public class OwnAvatarManager {
    private ArrayList<OwnAvatarChangedListener> avatarChangedListener = new ArrayList<OwnAvatarChangedListener>();
    private Bitmap ownAvatar;


    public void addOwnAvatarChangedListener(OwnAvatarChangedListener listener) {
        avatarChangedListener.add(listener);
    }

    public void removeOwnAvatarChangedListener(OwnAvatarChangedListener listener) {
        avatarChangedListener.remove(listener);
    }

    /**
     * A null or undecodable array leaves the stored avatar null, so views then show the default
     * image.
     */
    public void setOwnAvatar(byte[] avatar) {
        ownAvatar = AvatarUtils.createBitmap(avatar);
        for(OwnAvatarChangedListener listener : avatarChangedListener){
            listener.onAvatarChanged();
        }
    }
    
    public void setOwnAvatar(Bitmap avatar) {
        ownAvatar = avatar;
        String avatarStr = AvatarUtils.convertBitmapToString(avatar);
        updatePresenceAvatar(avatarStr);
        for(OwnAvatarChangedListener listener : avatarChangedListener){
            listener.onAvatarChanged();
        }
    }
    
    /**
     * SIP SIMPLE takes precedence when connected; otherwise the update goes to the XMPP manager.
     */
    private void updatePresenceAvatar(String avatarStr){
    	if(ClientCommonApplication.getInstance().isSipSimpleConnected()){
    		ClientCommonApplication.getInstance().getSipSimpleManager().updateOwnAvatar(avatarStr);	
    	} else {
    		ClientCommonApplication.getInstance().getXmppManager().updateOwnAvatar(avatarStr);    		
    	}
    }


    public void setOwnAvatar(ImageView avatar) {
        if(ownAvatar == null) {
            avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
        } else {
            avatar.setImageBitmap(ownAvatar);
        }
    }
}
