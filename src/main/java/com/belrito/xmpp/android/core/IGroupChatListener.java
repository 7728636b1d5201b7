package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;

/**
 * Everything a group chat room reports: declined invitations, participant status, subject changes
 * and participant presence packets.
 */
public interface IGroupChatListener extends InvitationRejectionListener, ParticipantStatusListener,
        SubjectUpdatedListener, PacketListener {
}
