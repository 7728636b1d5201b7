/*
 * Serves as both request and result. A new instance has no id and serializes to an empty unique
 * element; the nested Provider sets the private uniqueId from the reply text, which the outer
 * class lets it reach.
 */
package com.belrito.xmpp.android.core;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * XEP-0307: asks the MUC service for a unique room name. The result carries it as the text of the
 * unique element; the Provider parses it.
 */
public class UniqueIQ extends IQ {

    public static final String ELEMENT_NAME = "unique";

    public static final String NAMESPACE = "http://jabber.org/protocol/muc#unique";

    private String uniqueId;

    public String getUniqueId() {
        return uniqueId;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT_NAME).append(" xmlns=\"").append(NAMESPACE).append("\"");
        // The request form is an empty element. With an id, the text is XML-escaped, so a
        // character such as & cannot break the stanza.
        if (uniqueId == null) {
            buf.append("/>");
        } else {
            buf.append(">").append(StringUtils.escapeForXML(uniqueId)).append("</").append(ELEMENT_NAME).append(">");
        }
        return buf.toString();
    }

    /**
     * Register with ProviderManager under ELEMENT_NAME and NAMESPACE.
     */
    public static class Provider implements IQProvider {

        @Override
        public IQ parseIQ(XmlPullParser parser) throws Exception {
            // uniqueId is assigned directly; the class has no setter for it.
            UniqueIQ iq = new UniqueIQ();
            // leaves the parser on the end tag of the unique element
            iq.uniqueId = parser.nextText();
            return iq;
        }
    }
}
