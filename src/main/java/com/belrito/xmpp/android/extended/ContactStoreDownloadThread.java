/*
 * Background thread that loads the contact store after login. It first reads a timestamp from the
 * server's private storage to decide whether the stored book is newer than the local one. If it
 * is, the thread downloads and parses the full book; otherwise, on a first run, it loads the saved
 * file. Either result goes to AddressbookManager.onAddressbookLoaded. On a first run the thread
 * then subscribes to a per-user pubsub update node, creating that node once if the server reports
 * it missing. Each server call retries up to MAX_RETRY_COUNT times, sleeping for the configured
 * timeout between tries.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.jivesoftware.smackx.provider.PrivateDataProvider;
import org.xmlpull.v1.XmlPullParser;

public class ContactStoreDownloadThread extends Thread {
    private final static String TAG = Log.getTagClient(ContactStoreDownloadThread.class);
    private String username;
    private Connection con;
    private PrivateDataManager privateDataManager;
    private Context ctx;
    private long timeout;
    /**
     * Turns on both the local-file fallback and the pubsub subscription.
     */
    private boolean isFirstTime;
    private UserConfiguration config;

    public ContactStoreDownloadThread(Context context, Connection connection,
            UserConfiguration config, boolean isFirstTime) {
        this.username = config.getOwnJid();
        this.ctx = context;
        this.isFirstTime = isFirstTime;
        this.timeout = config.getTimeout();
        this.con = connection;
        this.config = config;
        privateDataManager = new PrivateDataManager(connection, username);
    }

    public void run() {
        // Stays an empty book in INITIAL state if nothing replaces it.
        Addressbook addressbook = new Addressbook();

        // Defaults to true, so if every timestamp check fails the full download is still
        // attempted.
        boolean shouldDownload = true;

        // Stops at the first success. After an exception it sleeps for the timeout; an interrupt
        // during that sleep is only logged, and the loop goes on.
        for (int retries = 0; retries < AddressbookManager.MAX_RETRY_COUNT; retries++) {
            try {
                shouldDownload = shouldDownloadStorage();
                break;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                try {
                    sleep(timeout);
                } catch (InterruptedException e1) {
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }
        }

        if (shouldDownload) {
            // Registers the parser so that getPrivateData returns an Addressbook built by
            // ContactStoreParser.
            PrivateDataManager.addPrivateDataProvider(ContactStoreElements.TAG_CONTACT_STORAGE,
                    ContactStoreElements.NAMESPACE, new ContactStorageDataProvider());

            for (int retries = 0; retries < AddressbookManager.MAX_RETRY_COUNT; retries++) {
                try {
                    addressbook = (Addressbook) privateDataManager.getPrivateData(
                            ContactStoreElements.TAG_CONTACT_STORAGE, ContactStoreElements.NAMESPACE);
                    break;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    try {
                        sleep(timeout);
                    } catch (InterruptedException e1) {
                        Log.e(TAG, e1.getMessage(), e1);
                    }
                }
            }
            
            // A book still in INITIAL state, including the empty default when every try failed, is
            // marked FAILED, which makes onAddressbookLoaded report the failure.
            if(addressbook.getDownloadState() == Addressbook.INITIAL_DOWNLOAD_STATE) {
            	addressbook.setDownloadState(Addressbook.FAILED_DOWNLOAD_STATE);
            }
            
        } else if(isFirstTime) {
            String addrXml = ContactStoreWriter.readFromFile(ctx, username);

            addressbook = ContactStoreParser.getAddressbook(addrXml);
            
            // Marked LATEST so that canUploadAddressBook allows a later upload.
            addressbook.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
        }

        // When no download was needed and this is not a first run, the empty INITIAL book from
        // above is what gets passed on.
        XMPPConnector.getInstance(ctx).getAddressbookManager().onAddressbookLoaded(addressbook);

        if (!isFirstTime) {
            return;
        }

        boolean nodeCreated = false;
        for (int retries = 0; retries < AddressbookManager.MAX_RETRY_COUNT; retries++) {
            try {
                sendContactStoragePubSub("subscribe");
                break;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);

                // item-not-found (404) means the update node does not exist yet. After creating it once, retries--
                // keeps that attempt from using up one of the subscribe tries.
                if (!nodeCreated && e.getMessage().contains("item-not-found")) {
                    nodeCreated = true;
                    handleNewContactStoragePubSubNode();
                    retries--;
                } else {
                    try {
                        sleep(timeout);
                    } catch (InterruptedException e1) {
                        Log.e(TAG, e1.getMessage(), e1);
                    }
                }
            }
        }
    }

    /**
     * Create failures are only logged; the caller goes on with its remaining subscribe tries.
     */
    private void handleNewContactStoragePubSubNode() {
        for (int retries = 0; retries < AddressbookManager.MAX_RETRY_COUNT; retries++) {
            try {
                sendContactStoragePubSub("create");
                break;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                try {
                    sleep(timeout);
                } catch (InterruptedException e1) {
                    Log.e(TAG, e1.getMessage(), e1);
                }
            }
        }
    }

    /**
     * Registers a provider for the timestamp element, fetches it, and compares its value with the
     * local copy through ContactStoreTimestampUtils. Any exception goes up to the retry loop in
     * run.
     */
    private boolean shouldDownloadStorage() throws XMPPException {
        String elementName = "timestamp";

        PrivateDataManager.addPrivateDataProvider(elementName, ContactStoreElements.NAMESPACE,
                new TimestampDataProvider());

        DefaultPrivateData timestampData = (DefaultPrivateData) privateDataManager.getPrivateData(
                elementName, ContactStoreElements.NAMESPACE);

        String insertedTimestamp = timestampData.getValue(ContactStoreElements.ATTRIBUTE_TIMESTAMP);

        return ContactStoreTimestampUtils.isNewerDownload(ctx, insertedTimestamp, username);
    }

    /**
     * Builds a pubsub IQ of the given type, subscribe or create. For user u and service s, the
     * node is contact-storage-update-u-s and the IQ is sent to pubsub.s.
     */
    private void sendContactStoragePubSub(final String pubSubType) throws Exception {
        IQ privateDataSet = new IQ() {
            @Override
            public String getChildElementXML() {
                StringBuilder buf = new StringBuilder();

                buf.append("<").append("pubsub").append(" xmlns=\"")
                        .append("http://jabber.org/protocol/pubsub").append("\">");
                buf.append("<" + pubSubType + " node=\"")
                        .append("contact-storage-update-").append(config.getUser()).append("-")
                        .append(config.getService()).append("\" jid=\"")
                        .append(username).append("\"/>");
                buf.append("</").append("pubsub").append(">");

                return buf.toString();
            }
        };

        privateDataSet.setType(IQ.Type.SET);
        privateDataSet.setTo("pubsub." + config.getService());

        // The collector filters on this packet id and is created before sending, so the reply
        // cannot arrive before anyone is listening for it.
        PacketCollector collector = con.createPacketCollector(new PacketIDFilter(privateDataSet
                .getPacketID()));

        con.sendPacket(privateDataSet);

        // Waits up to timeout ms. No reply throws an exception, and so does an ERROR reply.
        IQ response = (IQ) collector.nextResult(timeout);

        // Cancelled before the result is checked, so it is released on every outcome.
        collector.cancel();

        if (response == null) {
            throw new XMPPException("No response from the server.");
        } else if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
    }

    private class ContactStorageDataProvider implements PrivateDataProvider {

        @Override
        public Addressbook parsePrivateData(XmlPullParser parser) throws Exception {
            // Parsing is handed entirely to ContactStoreParser.
            Addressbook addressbook = ContactStoreParser.getAddressbook(parser);

            return addressbook;
        }
    }

    private class TimestampDataProvider implements PrivateDataProvider {

        /**
         * Reads until the closing timestamp tag. Every text node is stored under the timestamp
         * key, so the last text seen wins, and an empty element stores "" under its own name.
         */
        @Override
        public DefaultPrivateData parsePrivateData(XmlPullParser parser) throws Exception {
            String elementName = ContactStoreElements.ATTRIBUTE_TIMESTAMP;
            DefaultPrivateData timestampData = new DefaultPrivateData(elementName,
                    ContactStoreElements.NAMESPACE);

            boolean done = false;

            while (!done) {
                int eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    if (parser.isEmptyElementTag()) {
                        timestampData.setValue(name, "");
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    String value = parser.getText();
                    timestampData.setValue(elementName, value);
                } else if (eventType == XmlPullParser.END_TAG) {
                    String name = parser.getName();

                    if (name.equals(elementName)) {
                        done = true;
                    }
                }
            }

            return timestampData;
        }
    }

}
