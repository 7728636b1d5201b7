/*
 * Uploads an address book to the user's XMPP private storage, then publishes its timestamp over
 * pubsub. run sends a timestamp element and then the address book XML as two private-storage set
 * requests, retrying the pair up to ten times. Only when both succeed does it record the upload
 * timestamp in preferences under the own JID and publish the timestamp to a pubsub node. Each
 * request waits for the reply with the matching packet id, and a missing or error reply throws so
 * the loop retries.
 */
package com.belrito.xmpp.android.extended;

import android.content.Context;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.UserConfiguration;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;

public class ContactStoreUploadThread extends Thread {

	private final static String TAG = Log.getTagClient(ContactStoreUploadThread.class);

	private Connection con;
	/**
	 * In milliseconds; bounds both each reply wait and the pause between retries.
	 */
	private long timeout;
	private String timestamp;
	private String addressbookXml;
	/**
	 * The own JID, used as the target of private-storage requests and as the account key for the
	 * upload preference.
	 */
	private String username;
	private UserConfiguration config;
	private Context ctx;

	public ContactStoreUploadThread(Context ctx, Connection con, UserConfiguration c, String timestamp,
			String addressbookXml) {
		this.ctx = ctx;
		this.con = con;
		this.addressbookXml = addressbookXml;
		this.timestamp = timestamp;
		username = c.getOwnJid();
		timeout = c.getTimeout();
		this.config = c;
	}

	@Override
	public void run() {
		String timestampXml = generateTimestampXml();
		int numberOfTries = 10;
		int counter;
		// A failed attempt resends both elements, including a timestamp that may already have been
		// stored.
		for (counter = 0; counter < numberOfTries; counter++) {
			try {
				// First upload the timestamp
				uploadData(timestampXml);
				// Attempt to upload the addressbook data.
				uploadData(addressbookXml);
				break;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				// Wait before retrying.
				try {
					// An interrupt only cuts this pause short; the retries continue.
					sleep(timeout);
				} catch (InterruptedException e1) {
					Log.e(TAG, e1.getMessage(), e1);
				}
			}
		}
		// counter reaches numberOfTries only when no attempt broke out, so nothing is recorded or
		// published.
		if (counter == numberOfTries) {
			return;
		}
		// Remember this timestamp for next time.
		for (counter = 0; counter < numberOfTries; counter++) {
			// This loop runs only after the uploads above succeeded.
			try {
				// The preference is written before publishing. If publishing fails, the catch
				// resets it to the epoch, so a later isNewerUpload check treats any real timestamp
				// as newer. After ten failures, the epoch remains stored.
				ContactStoreTimestampUtils.setUploadPreference(ctx, timestamp,
						username);
				// Publish to PubSub
				uploadPubSub();
				break;
			} catch (Exception e) {
				ContactStoreTimestampUtils.setUploadPreference(ctx,
						ContactStoreTimestampUtils.EPOCH_TIMESTAMP, username);
				Log.e(TAG, e.getMessage(), e);
				// Wait before retrying.
				try {
					sleep(timeout);
				} catch (InterruptedException e1) {
					Log.e(TAG, e1.getMessage(), e1);
				}
			}
		}

	}

	private String generateTimestampXml() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append("timestamp").append(" xmlns=\"").append(
				"bsft-private-storage").append("\">");
		buf.append(timestamp);
		buf.append("</").append("timestamp").append(">");

		return buf.toString();
	}

	private void uploadData(final String xml) throws Exception {
		IQ privateDataSet = new IQ() {
			@Override
			public String getChildElementXML() {
				StringBuilder buf = new StringBuilder();
				buf.append("<query xmlns=\"jabber:iq:private\">");
				buf.append(xml);
				buf.append("</query>");
				return buf.toString();
			}
		};
		privateDataSet.setType(IQ.Type.SET);
		privateDataSet.setTo(username);

		// The collector is registered before sending so that a fast reply with this packet id is
		// not missed. It is cancelled after the wait.
		PacketCollector collector = con.createPacketCollector(new PacketIDFilter(privateDataSet.getPacketID()));
		con.sendPacket(privateDataSet);
		// Returns null when no reply arrives within timeout, which becomes the no-response
		// exception below.
		IQ response = (IQ) collector.nextResult(timeout);

		collector.cancel();

		if (response == null) {
			throw new XMPPException("No response from the server.");
		}
		// If the server replied with an error, throw an exception.
		else if (response.getType() == IQ.Type.ERROR) {
			throw new XMPPException(response.getError());
		}
	}

	private void uploadPubSub() throws Exception {
		IQ privateDataSet = new IQ() {

			@Override
			public String getChildElementXML() {
				StringBuilder buf = new StringBuilder();
				buf.append("<pubsub xmlns=\"http://jabber.org/protocol/pubsub\">");
				buf.append("<publish node=\"contact-storage-update-").append(config.getUser()).append("-").append(config.getService()).append("\">");
				buf.append("<item id=\"contact-storage-date-item-").append(config.getUser()).append("-").append(config.getService()).append("\">");
				buf.append("<last-update>");
				buf.append(timestamp);
				buf.append("</last-update>");
				buf.append("</item>");
				buf.append("</publish>");
				buf.append("</pubsub>");
				return buf.toString();
			}
		};
		privateDataSet.setType(IQ.Type.SET);
		// Sent to the pubsub component of the configured service; for example, a service of
		// example.org gives pubsub.example.org.
		privateDataSet.setTo("pubsub." + config.getService());

		PacketCollector collector = con.createPacketCollector(new PacketIDFilter(privateDataSet.getPacketID()));
		con.sendPacket(privateDataSet);
		IQ response = (IQ) collector.nextResult(timeout);

		collector.cancel();

		if (response == null) {
			throw new XMPPException("No response from the server.");
		}
		// If the server replied with an error, throw an exception.
		else if (response.getType() == IQ.Type.ERROR) {
			throw new XMPPException(response.getError());
		}
	}

}
