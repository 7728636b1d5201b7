/*
 * Turns the private-storage contact XML into an Addressbook. The Addressbook holds contacts with
 * their names, address parts and communication entries, plus groups and a favourites group that
 * refer to contacts by id. The string entry point builds a pull parser and hands it to the parser
 * entry point. That method walks events until the contact_storage end tag and sends each
 * recognised start tag to a helper. Each helper starts on its element's start tag, advances the
 * shared parser to that element's end tag and returns there, so the caller's loop resumes after
 * it. Any exception, such as a non-numeric id, abandons the rest of the parse and leaves the
 * download state unset.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;
import android.util.Log;

import com.belrito.xmpp.android.core.contacts.Contact;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ContactStoreParser {

	public static Addressbook getAddressbook(String rawXml) {
		// An empty or null string returns a fresh Addressbook without parsing, so on this path the
		// download state is never set to the latest state.
		if (TextUtils.isEmpty(rawXml)) {
			return new Addressbook();
		} else {
			try {
				// Re-decodes the string's bytes, taken in the platform default charset, as UTF-8.
				// UTF-8 is always supported, so the exception cannot occur and the catch is left
				// empty.
				rawXml = new String(rawXml.getBytes(), "utf-8");
			} catch (UnsupportedEncodingException e) {
			}

			XmlPullParser xpp = null;
			try {
				// Create pull parser
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				xpp = factory.newPullParser();
				xpp.setInput(new StringReader(rawXml));
			} catch (Exception e) {
				// If this fails, xpp stays null. The call below then throws inside the other
				// overload's try, which returns an Addressbook whose download state is not set.
				Log.e("test", e.getMessage(), e);
			}

			return getAddressbook(xpp);
		}
	}

	/**
	 * @param xpp
	 *            - The parser positioned on the private storage XML
	 * @return - The parsed address book
	 */
	public static Addressbook getAddressbook(XmlPullParser xpp) {
		Addressbook ab = new Addressbook();

		try {
			int ev = xpp.getEventType();
			String tagName = xpp.getName();
			// Only the end tag of contact_storage ends the loop normally; reaching the end of the
			// document ends the parse as a failure. Other elements are stepped over.
			while (ev != XmlPullParser.END_TAG || !"contact_storage".equals(tagName)) {
				ev = xpp.next();
				if (ev == XmlPullParser.END_DOCUMENT) {
					throw new Exception("contact_storage end tag not found");
				}
				tagName = xpp.getName();

				if (ev == XmlPullParser.START_TAG) {
					if ("addressbook".equals(tagName)) {
						// A missing timestamp attribute passes null to setTimestamp.
						String value = xpp.getAttributeValue(null, "timestamp");
						ab.setTimestamp(value);
						value = xpp.getAttributeValue(null, "schema-version");
						Integer schemaVersion = null;
						// An absent or empty schema-version means version 1. For example,
						// schema-version="3" gives 3, while a non-numeric value throws and ends
						// the whole parse.
						if (TextUtils.isEmpty(value)) {
							schemaVersion = 1;
						} else {
							schemaVersion = new Integer(value);
						}
						ab.setSchemaVersion(schemaVersion);

					} else if ("contacts".equals(tagName)) {
						ArrayList<Contact> contactList = parseContacts(xpp);
						ab.setContactList(contactList);
					} else if ("groups".equals(tagName)) {
						// Groups and favourites look up member ids in ab as it stands at this
						// point, so the order of elements in the document matters. Lookups that
						// return null are skipped.
						parseGroups(xpp, ab);
					} else if ("favourites".equals(tagName)) {
						parseFavourites(xpp, ab);
					}
				}
			}

			// Set download state to successful.
			ab.setDownloadState(Addressbook.LATEST_DOWNLOAD_STATE);
		} catch (Exception e) {
			e.printStackTrace();
			// Download state of Addressbook is not set.
		}
		// Returned even after a failure, holding whatever was parsed before the exception.
		return ab;
	}

	private static void parseFavourites(XmlPullParser xpp, Addressbook ab) throws Exception {
		Group favourites = new Group();
		int ev = xpp.getEventType();
		String tagName = xpp.getName();
		// Entered on the favourites start tag, so the first test always passes. The loop ends only
		// on the favourites end tag.
		while (ev != XmlPullParser.END_TAG || !"favourites".equals(tagName)) {
			ev = xpp.next();
			tagName = xpp.getName();
			if ("favourite".equals(tagName) && ev == XmlPullParser.START_TAG) {
				// A missing or non-numeric id throws NumberFormatException, which aborts the
				// entire address book parse, not just this entry.
				int id = new Integer(xpp.getAttributeValue(null, "id"));
				ExtendedContact c = ab.getContactById(id);
				if (c != null) {
					favourites.addContact(c);
					c.setFavorite(true);
				}
			}
		}

		// Set even when no favourite matched, so a favourites element always gives the Addressbook
		// a Group, possibly empty.
		ab.setFavorites(favourites);
	}

	private static void parseGroups(XmlPullParser xpp, Addressbook ab) throws Exception {
		ArrayList<Group> groupList = new ArrayList<Group>();

		String tagName = xpp.getName();
		int ev = xpp.getEventType();
		while (ev != XmlPullParser.END_TAG || !"groups".equals(tagName)) {
			ev = xpp.next();
			tagName = xpp.getName();
			// parseGroup returns on this group's end tag, so the loop then carries on with the
			// next sibling.
			if ("group".equals(tagName) && ev == XmlPullParser.START_TAG) {
				groupList.add(parseGroup(xpp, ab));
			}
		}

		// Stored even when empty, replacing nothing but the group list.
		ab.setGroupList(groupList);
	}

	private static Group parseGroup(XmlPullParser xpp, Addressbook ab) throws Exception {
		Group g = new Group();

		String tagName = xpp.getName();
		int ev = xpp.getEventType();

		// Set Group Id
		int id = new Integer(xpp.getAttributeValue(null, "id"));
		g.setId(id);

		// Set Group name
		String name = xpp.getAttributeValue(null, "display_name");
		g.setName(name);

		// Set group order from the Q value
		int q = new Integer(xpp.getAttributeValue(null, "q"));
		// q sets the group's order. Like id, it must be present and numeric, or the whole parse
		// fails.
		g.setOrder(q);

		// Only a group end tag ends the loop. Member ids that do not resolve to a contact are left
		// out of the group.
		while (ev != XmlPullParser.END_TAG || !"group".equals(tagName)) {
			ev = xpp.next();
			tagName = xpp.getName();
			if ("member".equals(tagName) && ev == XmlPullParser.START_TAG) {
				// Add the referenced contact to the group
				id = new Integer(xpp.getAttributeValue(null, "id"));
				ExtendedContact c = ab.getContactById(id);
				if (c != null) {
					g.addContact(c);
				}
			}
		}
		return g;
	}

	private static ArrayList<Contact> parseContacts(XmlPullParser xpp) throws Exception {
		ArrayList<Contact> result = new ArrayList<Contact>();

		String tagName = xpp.getName();
		int ev = xpp.getEventType();
		while (ev != XmlPullParser.END_TAG || !"contacts".equals(tagName)) {
			ev = xpp.next();
			tagName = xpp.getName();
			if ("contact".equals(tagName) && ev == XmlPullParser.START_TAG) {
				// Start Parsing Contacts
				ExtendedContact c = parseContact(xpp);
				result.add(c);
			}
		}
		return result;
	}

	private static ExtendedContact parseContact(XmlPullParser xpp) throws Exception {
		ExtendedContact c = new ExtendedContact();
		// Address parts are gathered in locals and combined once the contact end tag is reached,
		// since they may arrive in any order or not at all.
		String street = null;
		String postalCode = null;
		String city = null;
		String country = null;

		String tagName = xpp.getName();
		int ev = xpp.getEventType();

		// Set contact Id
		int id = new Integer(xpp.getAttributeValue(null, "id"));
		c.setId(id);

		// Set contact type
		String type = xpp.getAttributeValue(null, "type");
		// The type attribute may be absent, in which case null is stored.
		c.setType(type);

		while (ev != XmlPullParser.END_TAG || !"contact".equals(tagName)) {
			ev = xpp.next();
			tagName = xpp.getName();
			if ("display_name".equals(tagName) && ev == XmlPullParser.START_TAG) {
				// Text children are read by stepping to the TEXT event and then over the end tag.
				// An empty element such as <display_name/> yields END_TAG instead, which is
				// consumed and leaves the field unset. In both cases ev still holds START_TAG, so
				// the loop goes on.
				if (xpp.next() == XmlPullParser.TEXT) {
					c.setDisplayName(xpp.getText());
					xpp.next(); // move over end tag
				}
			} else if ("first_name".equals(tagName) && ev == XmlPullParser.START_TAG) {
				if (xpp.next() == XmlPullParser.TEXT) {
					c.setFirstName(xpp.getText());
					xpp.next(); // move over end tag
				}
			} else if ("last_name".equals(tagName) && ev == XmlPullParser.START_TAG) {
				if (xpp.next() == XmlPullParser.TEXT) {
					c.setLastName(xpp.getText());
					xpp.next(); // move over end tag
				}
			} else if ("email".equals(tagName) && ev == XmlPullParser.START_TAG) {
				if (xpp.next() == XmlPullParser.TEXT) {
					c.setEmail(xpp.getText());
					xpp.next(); // move over end tag
				}
			} else if ("web".equals(tagName) && ev == XmlPullParser.START_TAG) {
				if (xpp.next() == XmlPullParser.TEXT) {
					c.setWeb(xpp.getText());
					xpp.next(); // move over end tag
				}
			} else if ("street".equals(tagName) && ev == XmlPullParser.START_TAG) {
				if (xpp.next() == XmlPullParser.TEXT) {
					street = xpp.getText();
					xpp.next(); // move over end tag
				}
			} else if ("postal_code".equals(tagName) && ev == XmlPullParser.START_TAG) {
				if (xpp.next() == XmlPullParser.TEXT) {
					postalCode = xpp.getText();
					xpp.next(); // move over end tag
				}
			} else if ("city".equals(tagName) && ev == XmlPullParser.START_TAG) {
				if (xpp.next() == XmlPullParser.TEXT) {
					city = xpp.getText();
					xpp.next(); // move over end tag
				}
			} else if ("country".equals(tagName) && ev == XmlPullParser.START_TAG) {
				if (xpp.next() == XmlPullParser.TEXT) {
					country = xpp.getText();
					xpp.next(); // move over end tag
				}
			} else if ("communication".equals(tagName) && ev == XmlPullParser.START_TAG) {
				// parseCommunication leaves the parser on the communication end tag, whether or
				// not the element had text.
				parseCommunication(xpp, c);
			}
		}

		// Built even when every part is null, so each parsed contact gets an Address.
		Address address = new Address(street, postalCode, city, country);
		c.setAddress(address);

		return c;

	}

	private static void parseCommunication(XmlPullParser xpp, ExtendedContact c) throws Exception {
		xpp.getEventType();

		// Only a default value equal to "true", ignoring case, makes isDefault true. Any other
		// value, or a missing attribute, leaves it false.
		boolean isDefault = false;
		String type = xpp.getAttributeValue(null, "type");
		String source = xpp.getAttributeValue(null, "source");
		String sequence = xpp.getAttributeValue(null, "sequence");
		String tmp = xpp.getAttributeValue(null, "default");
		if (tmp != null) {
			isDefault = new Boolean(tmp);
		}

		// Fill communication object and add to appropriate list in contact
		Communication com = new Communication();
		com.setSequence(sequence);
		com.setSource(source);
		com.setType(type);

		// Each type fills its own list on the contact. A default entry overwrites the contact's
		// default number, so with several defaults the last one in document order wins. If the
		// element has no text, nothing is added for any type.
		if ("work_phone".equals(type)) {
			if (xpp.next() == XmlPullParser.TEXT) {
				String number = xpp.getText();
				com.setNumber(number);
				c.addWorkPhone(com);
				if (isDefault) {
					c.setDefaultNumber(number);
				}
				xpp.next(); // move over end tag
			}
		} else if ("home_phone".equals(type)) {
			if (xpp.next() == XmlPullParser.TEXT) {
				String number = xpp.getText();
				com.setNumber(number);
				c.addHomePhone(com);
				if (isDefault) {
					c.setDefaultNumber(number);
				}
				xpp.next(); // move over end tag
			}
		} else if ("mobile_phone".equals(type)) {
			if (xpp.next() == XmlPullParser.TEXT) {
				String number = xpp.getText();
				com.setNumber(number);
				c.addMobilePhone(com);
				if (isDefault) {
					c.setDefaultNumber(number);
				}
				xpp.next(); // move over end tag
			}
		} else if ("sip".equals(type)) {
			if (xpp.next() == XmlPullParser.TEXT) {
				String number = xpp.getText();
				com.setNumber(number);
				c.addSipPhone(com);
				if (isDefault) {
					c.setDefaultNumber(number);
				}
				xpp.next(); // move over end tag
			}
		} else if ("jid".equals(type)) {
			if (xpp.next() == XmlPullParser.TEXT) {
				String jid = xpp.getText();
				c.addJid(jid);
				if (isDefault) {
					c.setDefaultNumber(jid);
				}
				xpp.next(); // move over end tag
			}
		} else if ("conference_number".equals(type)) {
			// The pins are read before next() because attributes are only available while the
			// parser sits on the start tag.
			String conferencePin1 = xpp.getAttributeValue(null, "pin1");
			String conferencePin2 = xpp.getAttributeValue(null, "pin2");
			com.setPinOne(conferencePin1);
			com.setPinTwo(conferencePin2);
			if (xpp.next() == XmlPullParser.TEXT) {
				String number = xpp.getText();
				com.setNumber(number);
				c.addConfNumber(com);
				if (isDefault) {
					c.setDefaultNumber(number);
				}
				xpp.next(); // move over end tag
			}
		} else if ("extension_number".equals(type)) {
			if (xpp.next() == XmlPullParser.TEXT) {
				String number = xpp.getText();
				com.setNumber(number);
				c.addExtPhone(com);
				if (isDefault) {
					c.setDefaultNumber(number);
				}
				xpp.next(); // move over end tag
			}
		} else { // other number
			if (xpp.next() == XmlPullParser.TEXT) {
				String number = xpp.getText();
				com.setNumber(number);
				c.addOtherPhone(com);
				if (isDefault) {
					c.setDefaultNumber(number);
				}
				xpp.next(); // move over end tag
			}
		}
	}
}
