/*
 * Extends the Smack vCard with a SIPURI value, read and written as a plain field, and with an
 * avatar stored twice: once as the encoded image and once as a raw PHOTO field.
 */
package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.packet.VCard;

/**
 * vcard-temp card with the user's SIP URI (an extra SIPURI element) and the avatar photo.
 */
public class ExtendedVCard extends VCard {

    private static final String FIELD_SIP_URI = "SIPURI";

    private static final String AVATAR_MIME_TYPE = "image/png";

    public String getSipUri() {
        return getField(FIELD_SIP_URI);
    }

    public void setSipUri(String sipUri) {
        setField(FIELD_SIP_URI, sipUri);
    }

    /**
     * @param encodedAvatar the image, Base64 encoded
     */
    public void setAvatar(String encodedAvatar, String mimeType) {
        setEncodedImage(encodedAvatar);
        // The PHOTO value is marked unescapable, so its TYPE and BINVAL tags go into the XML as
        // markup. The mime type and the data must therefore contain no XML special characters.
        setField("PHOTO", "<TYPE>" + mimeType + "</TYPE><BINVAL>" + encodedAvatar + "</BINVAL>", true);
    }

    /**
     * The loaded card keeps its photo only as image data, which save does not write. The photo is
     * put back so that saving the loaded card keeps it.
     */
    @Override
    public void load(Connection connection) throws XMPPException {
        super.load(connection);
        byte[] avatar = getAvatar();
        if (avatar != null) {
            // The photo is set again as PNG, whatever type the loaded card had.
            setAvatar(avatar, AVATAR_MIME_TYPE);
        }
    }
}
