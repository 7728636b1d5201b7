/*
 * The constructor fixes the chat state to active, so an instance is ready to attach with no
 * further setup.
 */
package com.belrito.android.xmpp;

import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.packet.ChatStateExtension;

/**
 * XEP-0085 chat state "active": the sender takes part in the chat but is not typing.
 */
public class ActivePacketExtension extends ChatStateExtension {

    public ActivePacketExtension() {
        super(ChatState.active);
    }
}
