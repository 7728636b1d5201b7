/*
 * Turns XML response bodies, read from a Reader, into the app's settings, call log, directory,
 * call-info and device objects. Each public method builds its own pull parser and walks the events
 * in a single pass. It remembers the name of the most recent start tag so the next text event can
 * be assigned to a field, and clears that name on every end tag so whitespace between elements
 * lands nowhere. Most methods accept values only after an expected root element has been seen; if
 * that root never appears or parsing fails, they return null, or false for the boolean check. The
 * call log, directory and device parsers instead return whatever they collected, and the two
 * call-info parsers throw. The methods share no state apart from the Context, so they can be
 * called in any order.
 */
package com.welmelin.android.common.xsi;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.contacts.ContactsData;
import com.belrito.android.common.contacts.DirectoryContactsManager;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.BroadWorksAnywhereData;
import com.welmelin.android.common.ui.setting.BroadWorksAnywhereLocData;
import com.welmelin.android.common.ui.setting.CallSettingsData;
import com.welmelin.android.common.ui.setting.SimRingData;
import com.welmelin.android.common.ui.setting.SimRingItemData;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no per-parse state, so one instance can serve several responses; every method creates a
 * fresh parser on each call.
 */
public class XsiParser {
	
	/**
	 * Log tag for the debug messages and for the call log, directory and device errors; the other
	 * error paths build their own tag with Log.getTagClient(getClass()).
	 */
	private static final String TAG = Log.getTagClient(XsiParser.class);
	
	/**
	 * Needed to build each CallLogInfo and to reach DirectoryContactsManager for name lookups in
	 * the call log parser; the other methods do not use it.
	 */
	private Context ctx;
	
	public XsiParser(Context ctx) {
		this.ctx = ctx;
	}
	
	/**
	 * Reads a BroadWorksMobility document into a BroadWorksMobilityData and returns null when that
	 * root never appears or the parser fails. A boolean element becomes true only for the text
	 * "true" in any letter case, so "TRUE" gives true while "1" or "yes" give false.
	 */
	public BroadWorksMobilityData parseBroadWorksMobilityServicesXmlResponse(Reader response) {
		BroadWorksMobilityData bwMobilityData = new BroadWorksMobilityData();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(response);
			
			// The first event is START_DOCUMENT, so the loop's first pass matches no branch and
			// only advances.
			int eventType = xpp.getEventType();
			// Name of the innermost open element. Each end tag resets it to null, so text that
			// follows a child's end tag but precedes the parent's end tag is not taken as the
			// child's value.
			String currentTag = null;
			String mobilePhoneNumber = null;
			String phonesToRing = null;
			boolean bActive = false;
			boolean bAlertClickToDialCalls = false;
			boolean bAlertGroupPagingCalls = false; 
			boolean bCallControl = false; 
			boolean bUseDiversionInhibitor = false; 
			boolean bAnswerConf = false; 
			// Guards every field, so text read before the BroadWorksMobility start tag is ignored.
			boolean bProperXml = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("BroadWorksMobility".equals(currentTag)) {
						bProperXml = true;
					}
					
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("phonesToRing".equals(currentTag)) {
							phonesToRing = xpp.getText();
						}
						else if ("mobilePhoneNumber".equals(currentTag)) {
							mobilePhoneNumber = xpp.getText();
						}
						else if ("active".equals(currentTag)) {
							bActive = "true".equalsIgnoreCase(xpp.getText());
						}
						else if ("alertClickToDialCalls".equals(currentTag)) {
							bAlertClickToDialCalls = "true".equalsIgnoreCase(xpp.getText());
						}
						else if ("alertGroupPagingCalls".equals(currentTag)) {
							bAlertGroupPagingCalls = "true".equalsIgnoreCase(xpp.getText());
						}
						else if ("broadworksCallControl".equals(currentTag)) {
							bCallControl = "true".equalsIgnoreCase(xpp.getText());
						}
						else if ("enableDiversionInhibitor".equals(currentTag)) {
							bUseDiversionInhibitor = "true".equalsIgnoreCase(xpp.getText());
						}
						else if ("requireAnswerConfirmation".equals(currentTag)) {
							bAnswerConf = "true".equalsIgnoreCase(xpp.getText());
						}
					}
				}
				
				else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			
			// Strings are copied only when present, which leaves the object's defaults for missing
			// elements. Booleans are always written and default to false when absent.
			if (bProperXml) {
				if (phonesToRing != null) {
					bwMobilityData.phonesToRing = phonesToRing;
				}
				
				if (mobilePhoneNumber != null) {
					bwMobilityData.mobilePhoneNumber = mobilePhoneNumber;
				}
				
				bwMobilityData.isActive = bActive;
				bwMobilityData.bAlertClickToDialCalls = bAlertClickToDialCalls;
				bwMobilityData.bAlertGroupPagingCalls = bAlertGroupPagingCalls;
				bwMobilityData.bCallControl = bCallControl;
				bwMobilityData.bUseDiversionInhibitor = bUseDiversionInhibitor;
				bwMobilityData.bAnswerConf = bAnswerConf;
			} else {
				bwMobilityData = null;
			}
		} catch (XmlPullParserException e) {
			bwMobilityData = null;
		} catch (IOException e) {
			bwMobilityData = null;
		}
		
		return bwMobilityData;
	}
	
	/**
	 * Builds a CallLogData from a CallLogs document whose entries sit under received, placed and
	 * missed groups. Each group start tag sets the type stamped on the entries that follow it:
	 * missed is 1, received 2 and placed 3. Parse errors are logged, and the entries gathered so
	 * far are still sorted and returned, so the result is never null.
	 */
	public CallLogData parseCallLogXmlResponse(Reader response) {
		CallLogData callLogData = new CallLogData();
		
		try {
			String mainTag = "CallLogs";
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(response);
			
			int eventType = xpp.getEventType();
			boolean bProperXml = false; 
			int currentType = -1;
			String currentTag = null;
			boolean bProperXmlEntry = false;
			// Collects one entry's fields. At the end of each callLogsEntry it is handed to
			// callLogData and replaced, so the next entry starts empty.
			CallLogInfo temp = new CallLogInfo(ctx);
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					} else if ("received".equals(currentTag)) {
						currentType = 2;
						// Cleared at each group start so that only text inside a callLogsEntry is
						// taken, not text from group-level elements.
						bProperXmlEntry = false;
					} else if ("placed".equals(currentTag)) {
						currentType = 3;
						bProperXmlEntry = false;
					} else if ("missed".equals(currentTag)) {
						currentType = 1;
						bProperXmlEntry = false;
					} else if ("callLogsEntry".equals(currentTag)) {
						bProperXmlEntry = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml && bProperXmlEntry) {
						// Both element names feed the same setter; if an entry carries both, the
						// one later in the document wins.
						if ("name".equals(currentTag) || "callingPresentationName".equals(currentTag)) {
							temp.setName(xpp.getText());
						} else if ("phoneNumber".equals(currentTag) || "callingPresentationNumber".equals(currentTag)) {
							temp.setNumber(xpp.getText());
						} else if ("time".equals(currentTag)) {
							temp.setTime(xpp.getText());
						} else if ("callLogId".equals(currentTag)) {
							temp.setId(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Entries are stored only after the CallLogs root has been seen.
					if (bProperXml) {
						if ("callLogsEntry".equals(xpp.getName())) {
							// The type comes from the most recent group start tag; for example, an
							// entry inside placed is stamped 3.
							temp.setType(currentType);
							final String name = temp.getName();
							// When the server gives no name, or the text "unavailable" in any
							// case, the number is looked up in the directory. A non-empty match
							// replaces the name; otherwise the original value stays.
							if (TextUtils.isEmpty(name) || "unavailable".equalsIgnoreCase(name)) {
								final String contactName = DirectoryContactsManager.getInstance(ctx).getContactNameByPhone(temp.getNumber());
								if (!TextUtils.isEmpty(contactName)) {
									temp.setName(contactName);
								}
							}
							callLogData.addCallLog(temp);
							// A fresh object is needed for each entry; reusing temp would make
							// every stored entry the same instance.
							temp = new CallLogInfo(ctx);
						}
					}
					
					currentTag = null;
				}
				eventType = xpp.next();
			}
			
		} catch (XmlPullParserException e) {
			Log.e(TAG, "", e);
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
		
		// Sorting runs even after a parse error, over whatever entries were added before it.
		callLogData.sortAllCallLogs();

		return callLogData;
	}
	
	/**
	 * Adds the enterprise contacts found in an Enterprise document to orig and returns it,
	 * creating a new ContactsData when orig is null. Contacts are appended, so the same object can
	 * be passed in for several responses to accumulate them. Parser failures are logged, and
	 * contacts added before the error stay in place.
	 */
	public ContactsData parseDirTotalXmlResponse(Reader response, ContactsData orig) {
		String currentTotal = null;
		if (orig == null) {
			orig = new ContactsData();
		}
		boolean bProperXml = false; 
		try {
			String mainTag = "Enterprise";
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(response);
			
			int eventType = xpp.getEventType();
			String currentTag = null;
			// Set at the first directoryDetails start tag and never cleared, so contact fields are
			// read only from that point on.
			boolean bProperXmlEntryDetail = false;
			// The names are held apart from temp because the display name is built from both once
			// the entry ends.
			String firstName = null;
			String lastName = null;
			ContactInfo temp = new ContactInfo();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					} else if ("directoryDetails".equals(currentTag)) {
						bProperXmlEntryDetail = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						
						// Read anywhere under the root, independent of the contact entries.
						if ("totalAvailableRecords".equals(currentTag)) {
							currentTotal = xpp.getText();
						}
						
						if (bProperXmlEntryDetail) {
							if ("firstName".equals(currentTag)) {
								firstName = xpp.getText();
							} else if ("lastName".equals(currentTag)) {
								lastName = xpp.getText();
							}
							else if ("number".equals(currentTag)) {
								temp.setNumber(xpp.getText());
							}
							else if ("extension".equals(currentTag)) {
								temp.setExtension(xpp.getText());
							}
							else if ("mobile".equals(currentTag)) {
								temp.setMobile(xpp.getText());
							}
							else if ("impId".equals(currentTag)) {
								temp.setImpId(xpp.getText());
							}
							else if ("userId".equals(currentTag)) {
								temp.setId(xpp.getText());
							}
							else if ("emailAddress".equals(currentTag)) {
								temp.setEmailAddress(xpp.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Contacts are stored only after the Enterprise root has been seen.
					if (bProperXml) {
						if ("directoryDetails".equals(xpp.getName())) {
							temp.setFirstName(firstName);
							temp.setLastName(lastName);
							// Joined with a single space; for example, "Ann" and "Lee" give "Ann
							// Lee".
							temp.setDisplayName(firstName + " " + lastName);
							orig.addEnterpriseContact(temp);
							
							// Reset after each entry so one contact's fields do not carry into the
							// next.
							temp = new ContactInfo();
							firstName = null;
							lastName = null;
						}
					}
					currentTag = null;
				}
				
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			Log.e(TAG, "", e);
		} catch (IOException e) {
			Log.e(TAG, "", e);
		}
		
		
		// Applied only after the loop, and only when both the root and the count were seen. The
		// count text goes through the Integer constructor, so non-numeric text such as "ten"
		// throws NumberFormatException here, outside the try.
		if (bProperXml && currentTotal != null) {
			orig.setTotalAvailableRecords(new Integer(currentTotal));
		}
		
		return orig;
	}
	
	/**
	 * Reads one feature's settings document and stores its active flag and number under the
	 * feature code in a new CallSettingsData. The code selects the expected root element; for
	 * example, 203 expects CallForwardingBusy. Returns null if that root is not found or parsing
	 * fails.
	 */
	public CallSettingsData parseServicesXmlResponse(Reader response, int type) {
		
		CallSettingsData callSettingsData = new CallSettingsData();
		try {
			String mainTag;
			if (type == 200) {
				mainTag = "DoNotDisturb";
			} else if (type == 201) {
				mainTag = "CallForwardingAlways";
			} else if (type == 202) {
				mainTag = "CallForwardingNoAnswer";
			}  else if (type == 203) {
				mainTag = "CallForwardingBusy";
			} else if (type == 204) {
				mainTag = "CallForwardingNotReachable";
			} else if (type == 205) {
				mainTag = "RemoteOffice";
			} else if (type == 206) {
				mainTag = "CallingLineIDDeliveryBlocking";
			} else if (type == 214) {
				mainTag = "VoiceMessagingManagement";
			} else if (type == 215) {
				mainTag = "ThirdpartyVoiceMailSupport";
			} else {
				// Any other code gets this placeholder root name, so its response is accepted only
				// if the root carries that exact name.
				mainTag = "Unknown";
			}
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(response);
			
			int eventType = xpp.getEventType();
			boolean bProperXml = false; 
			String currentTag = null;
			boolean bEnabled = false;
			String tn = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						// The forwarding number is kept only for the codes 201 to 204, and the
						// remote office number only for 205. For every other code tn stays null.
						if ("forwardToPhoneNumber".equals(currentTag)) {
							if (type == 201 
									|| type == 202 
									|| type == 203
									|| type == 204) {
								tn = xpp.getText();
							}
						}
						else if ("remoteOfficeNumber".equals(currentTag)) {
							if (type == 205) {
								tn = xpp.getText();
							}
						}
						else if ("active".equals(currentTag)) {
							bEnabled = "true".equalsIgnoreCase(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				
				// setFeatureData is called even when tn is null, for example for code 200.
				callSettingsData.setFeatureEnabled(type, bEnabled);
				callSettingsData.setFeatureData(type, tn);
				
			} else {
				callSettingsData = null;
			}
		} catch (XmlPullParserException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			callSettingsData = null;
		} catch (IOException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			callSettingsData = null;
		}
		Log.d(TAG, "parseServicesXmlResponse#finished");
		return callSettingsData;
	}
	
/**
 * Reads the voice messaging settings document into a BroadWorksVoiceMailData. Only code 214
 * selects the VoiceMessagingManagement root; any other code uses a placeholder name. Returns null
 * when the root is absent or parsing fails.
 */
public BroadWorksVoiceMailData parseVoiceMailEnabledServiceRequest(Reader response, int type) {
		
		BroadWorksVoiceMailData voiceMailDataHolder = new BroadWorksVoiceMailData();
		
		try {
			String mainTag;
			if (type == 214) {
				mainTag = "VoiceMessagingManagement";
			} else {
				mainTag = "Unknown";
			}
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(response);
			
			int eventType = xpp.getEventType();
			boolean bProperXml = false; 
			String currentTag = null;
			
			boolean bEnabled = false;
			boolean alwaysRedirectToVoiceMail = false;
			boolean busyRedirectToVoiceMail = false;
			boolean noAnswerRedirectToVoiceMail = false;
			String voiceMessageNotifyEmailAddress = null;
			String voiceMessageCarbonCopyEmailAddress = null;
			String processing = null;
			String voiceMessageDeliveryEmailAddress = null;
			String transferPhoneNumber = null;
			boolean usePhoneMessageWaitingIndicator = false;
			boolean sendVoiceMessageNotifyEmail = false;
			boolean sendCarbonCopyVoiceMessage = false;
			boolean transferOnZeroToPhoneNumber = false;
			boolean outOfPrimaryZoneRedirectToVoiceMail = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						
						// These are independent if statements rather than an else-if chain.
						// Because the tag names all differ, at most one of them matches per text
						// event.
						if("active".equals(currentTag)) {
							bEnabled = "true".equalsIgnoreCase(xpp.getText());	
						}
						
						if("voiceMessageNotifyEmailAddress".equals(currentTag)) {
							voiceMessageNotifyEmailAddress = xpp.getText();
						}
						
						if("voiceMessageCarbonCopyEmailAddress".equals(currentTag)) {
							voiceMessageCarbonCopyEmailAddress = xpp.getText();
						}
						
						if("alwaysRedirectToVoiceMail".equals(currentTag)) {
							alwaysRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
						}
						
						if("busyRedirectToVoiceMail".equals(currentTag)) {
							busyRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
						}
						
						if("noAnswerRedirectToVoiceMail".equals(currentTag)) {
							noAnswerRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
						}
						
						if("processing".equals(currentTag)) {
							processing = (xpp.getText());
						}
						
						if("voiceMessageDeliveryEmailAddress".equals(currentTag)) {
							voiceMessageDeliveryEmailAddress = xpp.getText();
						}
						
						if("usePhoneMessageWaitingIndicator".equals(currentTag)) {
							usePhoneMessageWaitingIndicator = "true".equalsIgnoreCase(xpp.getText());
						}
						
						if("sendVoiceMessageNotifyEmail".equals(currentTag)) {
							sendVoiceMessageNotifyEmail = "true".equalsIgnoreCase(xpp.getText());
						}
						
						if("sendCarbonCopyVoiceMessage".equals(currentTag)) {
							sendCarbonCopyVoiceMessage = "true".equalsIgnoreCase(xpp.getText());
						}
						
						if("transferOnZeroToPhoneNumber".equals(currentTag)) {
							transferOnZeroToPhoneNumber = "true".equalsIgnoreCase(xpp.getText());
						}
						
						if("transferPhoneNumber".equals(currentTag)) {
							transferPhoneNumber = xpp.getText();
						}
						
						if("outOfPrimaryZoneRedirectToVoiceMail".equals(currentTag)) {
							outOfPrimaryZoneRedirectToVoiceMail = "true".equalsIgnoreCase(xpp.getText());
						}
						
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			if (bProperXml) {
				voiceMailDataHolder.isActive = bEnabled;
				// Text fields overwrite the holder's defaults only when non-empty, so an empty
				// element keeps the default instead of clearing it.
				if (!TextUtils.isEmpty(voiceMessageNotifyEmailAddress)) {
					voiceMailDataHolder.notifyMeEmail = voiceMessageNotifyEmailAddress;
				}
				
				if (!TextUtils.isEmpty(voiceMessageCarbonCopyEmailAddress)) {
					voiceMailDataHolder.carbonCopyEmail = voiceMessageCarbonCopyEmailAddress;
				}
				
				if (!TextUtils.isEmpty(processing)) {
					voiceMailDataHolder.processing = processing;
				}
				
				if (!TextUtils.isEmpty(voiceMessageDeliveryEmailAddress)) {
					voiceMailDataHolder.voiceMessageDeliveryEmailAddress = voiceMessageDeliveryEmailAddress;
				}
				
				if (!TextUtils.isEmpty(transferPhoneNumber)) {
					voiceMailDataHolder.transferPhoneNumber = transferPhoneNumber;
				}
				
				// The three redirect flags map, in order always, busy and no answer, onto the
				// holder's send-calls fields.
				voiceMailDataHolder.bSendAllCalls = alwaysRedirectToVoiceMail;
				voiceMailDataHolder.bSendBusyCalls = busyRedirectToVoiceMail;
				voiceMailDataHolder.bSendUnansweredCalls = noAnswerRedirectToVoiceMail;
				voiceMailDataHolder.usePhoneMessageWaitingIndicator = usePhoneMessageWaitingIndicator;
				voiceMailDataHolder.sendVoiceMessageNotifyEmail = sendVoiceMessageNotifyEmail;
				voiceMailDataHolder.sendCarbonCopyVoiceMessage = sendCarbonCopyVoiceMessage;
				voiceMailDataHolder.transferOnZeroToPhoneNumber = transferOnZeroToPhoneNumber;
				voiceMailDataHolder.outOfPrimaryZoneRedirectToVoiceMail = outOfPrimaryZoneRedirectToVoiceMail;
				
			} else {
				voiceMailDataHolder = null;
			}
		} catch (XmlPullParserException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			voiceMailDataHolder = null;
		} catch (IOException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			voiceMailDataHolder = null;
		}
		Log.d(TAG, "parseVoiceMailEnabledServiceRequest#finished");
		return voiceMailDataHolder;
	}
	
	/**
	 * Reports whether the feature named by the code is active: 205 expects RemoteOffice, 206
	 * BroadWorksAnywhere and 208 BroadWorksMobility. A temporary CallSettingsData holds the flag.
	 * A missing root, a parse failure and an inactive feature all return false.
	 */
	public boolean parseBroadWorksEnabledServicesXmlResponse(Reader response, int type) {
		
		CallSettingsData callSettingsData = new CallSettingsData();
		try {
			String mainTag;
			if (type == 205) {
				mainTag = "RemoteOffice";
			} else if (type == 206) {
				mainTag = "BroadWorksAnywhere";
			} else if (type == 208) {
				mainTag = "BroadWorksMobility";
			} else {
				mainTag = "Unknown";
			}
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(response);
			
			int eventType = xpp.getEventType();
			boolean bProperXml = false; 
			String currentTag = null;
			boolean bEnabled = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if (mainTag.equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						// Any active element under the root sets the flag, and the last one in the
						// document wins.
						if ("active".equals(currentTag)) {
							bEnabled = "true".equalsIgnoreCase(xpp.getText());
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			
			if (bProperXml) {
				callSettingsData.setFeatureEnabled(type, bEnabled);
			} else {
				callSettingsData = null;
			}
		} catch (XmlPullParserException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			callSettingsData = null;
		} catch (IOException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			callSettingsData = null;
		}
		
		Log.d(TAG, "parseBroadWorksEnabledServicesXmlResponse#finished");
		// callSettingsData is null only after a failure or a wrong root, and both cases map to
		// false.
		return callSettingsData != null ? callSettingsData.isFeatureEnabled(type) : false;
	}
	
	/**
	 * Reads a SimultaneousRingPersonal document into a SimRingData with one SimRingItemData per
	 * simRingLocation. The list is created up front, so a non-null result never has a null list.
	 * Returns null when the root is absent or parsing fails.
	 */
	public SimRingData parseSimRingServicesXmlResponse(Reader response) {
		
		SimRingData simRingData = new SimRingData();
		simRingData.simRingItems = new ArrayList<SimRingItemData>();
		try {
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(response);
			
			int eventType = xpp.getEventType();
			boolean bProperXml = false; 
			String currentTag = null;
			// These two flags drive deferred storing: a location's fields are complete only when
			// the next location starts or the document ends.
			boolean bProperXmlLocations = false; 
			boolean bProperXmlLocation = false;
			String ringOnIncoming = null;
			String address = null;
			boolean bActive = false;
			boolean bAnswerConf = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("SimultaneousRingPersonal".equals(currentTag)) {
						bProperXml = true;
					} else if ("simRingLocations".equals(currentTag)) {
						// Starting the list clears the pending flag, so nothing is stored before
						// the first simRingLocation.
						bProperXmlLocations = true;
						bProperXmlLocation = false;
					}
					else if ("simRingLocation".equals(currentTag)) {
						// The previous location is stored when the next one begins. With two
						// locations, the first start tag only sets the flag, the second start tag
						// stores the first location, and the block after the loop stores the
						// second.
						if (bProperXmlLocation) {
							SimRingItemData temp = new SimRingItemData();
							if (address != null) {
								temp.address = address;
							}
							temp.bAnswerConf = bAnswerConf;
							simRingData.simRingItems.add(temp);
						}
						bProperXmlLocation = true;
						// Reset so that a location without address or answerConfirmationRequired
						// does not inherit the previous location's values.
						address = null;
						bAnswerConf = false;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						
						// These two elements are read at any depth under the root.
						if ("incomingCalls".equals(currentTag)) {
							ringOnIncoming = xpp.getText();
						}
						else if ("active".equals(currentTag)) {
							bActive = "true".equalsIgnoreCase(xpp.getText());
						}
						
						if (bProperXmlLocations) {
							
							if ("address".equals(currentTag)) {
								address = xpp.getText();
							} else if ("answerConfirmationRequired".equals(currentTag)) {
								bAnswerConf = "true".equalsIgnoreCase(xpp.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			
			if (bProperXml) {
				
				simRingData.bEnabled = bActive;
				// True only for that exact phrase, ignoring case; any other incomingCalls text, or
				// none at all, gives false.
				simRingData.doNotRing = "Do not Ring if on a Call".equalsIgnoreCase(ringOnIncoming);
				
				// Stores the last location, which no later simRingLocation start tag has flushed.
				if (bProperXmlLocation) {
					SimRingItemData temp = new SimRingItemData();
					if (address != null) {
						temp.address = address;
					}
					temp.bAnswerConf = bAnswerConf;
					simRingData.simRingItems.add(temp);
				}
			} else {
				simRingData = null;
			}
		} catch (XmlPullParserException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			simRingData = null;
		} catch (IOException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			simRingData = null;
		}
		
		Log.d(TAG, "parseSimRingServicesXmlResponse#finished");
		return simRingData;
	}
	
	/**
	 * Reads a BroadWorksAnywhere document into a BroadWorksAnywhereData holding the
	 * alert-all-locations flag and one BroadWorksAnywhereLocData per location. Locations are
	 * stored with the same deferred pattern as the sim ring parser. Text inside
	 * criteriaActivations is skipped so that nested active flags do not overwrite a location's own
	 * flag. Returns null when the root is absent or parsing fails.
	 */
	public BroadWorksAnywhereData parseBroadWorksAnywhereServicesXmlResponse(Reader response) {

		BroadWorksAnywhereData bwAnywhereData = new BroadWorksAnywhereData();
		bwAnywhereData.bwAnywherelocs = new ArrayList<BroadWorksAnywhereLocData>();

		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(response);

			int eventType = xpp.getEventType();
			boolean bProperXml = false; 
			String currentTag = null;
			boolean bProperXmlLocations = false; 
			boolean bProperXmlLocation = false;
			boolean bFeatureActive = false; 
			String description = null;
			String tn = null;
			boolean bActive = false; 
			// True between the criteriaActivations start and end tags. It gates every text event,
			// including the alert flag.
			boolean isInCriteriaActivations = false;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("BroadWorksAnywhere".equals(currentTag)) {
						bProperXml = true;
					} else if ("locations".equals(currentTag)) {
						bProperXmlLocations = true;
						bProperXmlLocation = false;
					} else if ("location".equals(currentTag)) {
						// Stores the preceding location when a new one opens, then resets the
						// per-location fields to their defaults.
						if (bProperXmlLocation) {
							BroadWorksAnywhereLocData temp = new BroadWorksAnywhereLocData();
							if (description != null) {
								temp.description = description;
							}
							if (tn != null) {
								temp.tn = tn;
							}
							temp.bActive = bActive;
							bwAnywhereData.bwAnywherelocs.add(temp);
						}
						bProperXmlLocation = true;
						description = null;
						tn = null;
						bActive = false;
					}
					else if ("criteriaActivations".equals(currentTag)) {
						isInCriteriaActivations = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml && !isInCriteriaActivations) {
						if ("alertAllLocationsForClickToDialCalls".equals(currentTag)) {
							bFeatureActive = "true".equalsIgnoreCase(xpp.getText());
						}

						if (bProperXmlLocations) {
							if ("description".equals(currentTag)) {
								description = xpp.getText();
							} else if ("phoneNumber".equals(currentTag)) {
								tn = xpp.getText();
							} else if ("active".equals(currentTag)) {
								bActive = "true".equalsIgnoreCase(xpp.getText());
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Checked for every end tag, even outside the root, so the flag is cleared
					// whenever the block closes.
					if ("criteriaActivations".equals(xpp.getName())) {
						isInCriteriaActivations = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}

			if (bProperXml) {

				bwAnywhereData.bAlertAllLocations = bFeatureActive;

				// Stores the final location, which no later location start tag flushes.
				if (bProperXmlLocation) {
					BroadWorksAnywhereLocData temp = new BroadWorksAnywhereLocData();
					if (description != null) {
						temp.description = description;
					}
					if (tn != null) {
						temp.tn = tn;
					}
					temp.bActive = bActive;
					bwAnywhereData.bwAnywherelocs.add(temp);
				}
			} else {
				bwAnywhereData = null;
			}
		} catch (XmlPullParserException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			bwAnywhereData = null;
		} catch (IOException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			bwAnywhereData = null;
		}
		
		Log.d(TAG, "parseBroadWorksAnywhereServicesXmlResponse#finished");
		return bwAnywhereData;
	}

	/**
	 * Reads one BroadWorksAnywhereLocation document into a single BroadWorksAnywhereLocData. Text
	 * inside criteriaActivation is skipped so its fields cannot override the location's own.
	 * Returns null when the root is absent or parsing fails.
	 */
	public BroadWorksAnywhereLocData parseBroadWorksAnywhereLocServicesXmlResponse(Reader response) {
		BroadWorksAnywhereLocData bwAnywhereLocData = new BroadWorksAnywhereLocData();
		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(response);

			int eventType = xpp.getEventType();
			boolean bProperXml = false; 
			String currentTag = null;
			String description = null;
			String tn = null;
			boolean bActive = false;
			boolean bCallControl = false; 
			boolean bUseDiversionInhibitor = false; 
			boolean bAnswerConf = false; 
			boolean isInCriteriaActivation = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("BroadWorksAnywhereLocation".equals(currentTag)) {
						bProperXml = true;
					} else if ("criteriaActivation".equals(currentTag)) {
						isInCriteriaActivation = true;
					}
				} 
				else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml && !isInCriteriaActivation) {
						if ("description".equals(currentTag)) {
							description = xpp.getText();
						}
						else if ("phoneNumber".equals(currentTag)) {
							tn = xpp.getText();
						}
						else if ("active".equals(currentTag)) {
							bActive = "true".equalsIgnoreCase(xpp.getText());
						}
						else if ("broadworksCallControl".equals(currentTag)) {
							bCallControl = "true".equalsIgnoreCase(xpp.getText());
						}
						else if ("useDiversionInhibitor".equals(currentTag)) {
							bUseDiversionInhibitor = "true".equalsIgnoreCase(xpp.getText());
						}
						else if ("answerConfirmationRequired".equals(currentTag)) {
							bAnswerConf = "true".equalsIgnoreCase(xpp.getText());
						}
					}
				} 
				else if (eventType == XmlPullParser.END_TAG) {
					if ("criteriaActivation".equals(xpp.getName())) {
						isInCriteriaActivation = false;
					}
					currentTag = null;
				}
				eventType = xpp.next();
			}

			// Strings are copied only when present; booleans are always written and default to
			// false.
			if (bProperXml) {
				if (description != null) {
					bwAnywhereLocData.description = description;
				}
				if (tn != null) {
					bwAnywhereLocData.tn = tn;
				}
				bwAnywhereLocData.bActive = bActive;
				bwAnywhereLocData.bCallControl = bCallControl;
				bwAnywhereLocData.bUseDiversionInhibitor = bUseDiversionInhibitor;
				bwAnywhereLocData.bAnswerConf = bAnswerConf;
			} else {
				bwAnywhereLocData = null;
			}
		} catch (XmlPullParserException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			bwAnywhereLocData = null;
		} catch (IOException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			bwAnywhereLocData = null;
		}

		Log.d(TAG, "parseBroadWorksAnywhereLocServicesXmlResponse#finished");
		return bwAnywhereLocData;
		
	}
	
	/**
	 * Reads the Services list, marks each recognised service as supported in a new
	 * CallSettingsData, and records every service name seen. Names are matched case-insensitively
	 * against featureNames, and a match at index i marks featureSetCommands[i]; for example, "call
	 * forwarding busy" is index 3 and marks 203. Returns null when the Services root is absent or
	 * parsing fails.
	 */
	public CallSettingsData parseServicesXmlResponse(Reader response) {
		
		// Logs the Reader object itself, not the body text.
		Log.d(TAG, "parseServicesXmlResponse#started. response: " + response);
		
		// Paired with featureSetCommands by index, so the order of the two arrays must be kept in
		// step when either is edited.
		String[] featureNames = new String[] {
				"Do Not Disturb", 
				"Call Forwarding Always", 
				"Call Forwarding No Answer", 
				"Call Forwarding Busy", 
				"Call Forwarding Not Reachable", 
				"Remote Office", 
				"Calling Line ID Delivery Blocking",
				"BroadWorks Anywhere",
				"BroadWorks Mobility",
				"Simultaneous Ring Personal",
				"Third-Party Voice Mail Support",
				"Voice Portal Calling",
				"Logout",
				"App Version"
		};
		
		// "App Version" has no matching command
		int[] featureSetCommands = new int[] {
				200, 
				201,
				202, 
				203,
				204,
				205,
				206, 
				207,
				208,
				211,
				215,
				214,
				210
		};
		
		CallSettingsData callSettingsData = new CallSettingsData();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(response);
			ArrayList<String> serviceNames = new ArrayList<String>();
			int eventType = xpp.getEventType();
			boolean bProperXml = false; 
			String currentTag = null;
			String currentName = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("Services".equals(currentTag)) {
						bProperXml = true;
					} else if ("service".equals(currentTag)) {

						// A name is matched when the next service starts, because the name text
						// arrives after its own service start tag. The first service start
						// therefore finds currentName null and matches nothing.
						if (bProperXml && currentName != null) {
							// The loop bound comes from featureSetCommands, so a name with no
							// paired code is never compared.
							for (int i = 0; i < featureSetCommands.length; ++i) {
								if (currentName.equalsIgnoreCase(featureNames[i])) {
									callSettingsData.setFeatureSupported(featureSetCommands[i], true);
									break;
								}
							}
						}
						currentName = null;
					}

				} else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("name".equals(currentTag)) {
							currentName = xpp.getText();
							// Every name is kept, recognised or not, and duplicates are kept as
							// well.
							serviceNames.add(currentName);
						}
					}
				}
				else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}
			
			if (bProperXml) {
				// The last service has no following service start tag, so its name is matched
				// here.
				if (currentName != null) {
					for (int i = 0; i < featureSetCommands.length; ++i) {
						if (currentName.equalsIgnoreCase(featureNames[i])) {
							callSettingsData
							.setFeatureSupported(
									featureSetCommands[i],
									true);
							break;
						}
					}
				}
				callSettingsData.setServiceNames(serviceNames);
			} else {
				callSettingsData = null;
			}
		} catch (XmlPullParserException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			callSettingsData = null;
		} catch (IOException e) {
			Log.e(Log.getTagClient(getClass()), "", e);
			callSettingsData = null;
		}
		Log.d(TAG, "parseServicesXmlResponse#finished");	
		return callSettingsData;
	}
	
	/**
	 * Extracts the text of the imrn element as the calling party number. Unlike the settings
	 * parsers, it does not catch parser or I/O errors; they propagate to the caller. A plain
	 * Exception is thrown when no imrn text was found.
	 */
	public CallInfoData parseCallSessionXmlResponse(Reader response) throws Exception {
		CallInfoData callInfoData = new CallInfoData();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(response);
		int eventType = xpp.getEventType();
		boolean bProperXml = false; 
		String currentTag = null;
		String callPartyNumber = null;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				currentTag = xpp.getName();
				// Here the root element itself holds the value, so the same tag both validates the
				// document and supplies the text.
				if ("imrn".equals(currentTag)) {
					bProperXml = true;
				}
			} 
			
			else if (eventType == XmlPullParser.TEXT) {
				if (bProperXml) {
					if ("imrn".equals(currentTag)) {
						callPartyNumber = xpp.getText();
					}
				}
			}
			
			else if (eventType == XmlPullParser.END_TAG) {
				currentTag = null;
			}
			eventType = xpp.next();
		}
		
		// An empty imrn element produces no text event, so it also leads to the throw.
		if (bProperXml && callPartyNumber != null) {
			callInfoData.callingPartyNumber = callPartyNumber;
		} else {
			throw new Exception();
		}
		
		return callInfoData;
	}
	
	/**
	 * Builds an XsiError from the summary and errorCode of an ErrorInfo document. Returns null
	 * when the root or a non-empty summary is missing, or on parser and I/O errors. The code
	 * defaults to 0 when errorCode is absent.
	 */
	public XsiError parseErrorInfoXmlResponse(Reader response) {
		XsiError result = null;
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(response);
			
			int eventType = xpp.getEventType();
			boolean bProperXml = false; 
			String currentTag = null;
			String errorMsg = null;
			int errorCode = 0;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
					if ("ErrorInfo".equals(currentTag)) {
						bProperXml = true;
					}
				} 
				
				else if (eventType == XmlPullParser.TEXT) {
					if (bProperXml) {
						if ("summary".equals(currentTag)) {
							errorMsg = xpp.getText();
						}
						
						else if ("errorCode".equals(currentTag)) {
							// Integer.parseInt throws NumberFormatException on text such as "12a".
							// Neither catch below handles it, so it reaches the caller.
							errorCode = Integer.parseInt(xpp.getText());
						}
					}
				}
				
				else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = xpp.next();
			}

			if (bProperXml && !TextUtils.isEmpty(errorMsg)) {
				result = new XsiError(errorCode, errorMsg);
			}
			
		} catch (XmlPullParserException e) {
			result = null;
		} catch (IOException e) {
			result = null;
		}
		
		return result;
	}
	
	/**
	 * Reads callId and externalTrackingId from a CallStartInfo document into a CallInfoData.
	 * Either value may be absent, leaving its default. Only a missing root throws the plain
	 * Exception, while parser and I/O errors propagate as thrown.
	 */
	public CallInfoData parseCallStartInfoXmlResponse(Reader response) throws Exception {
		CallInfoData callInfoData = new CallInfoData();
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(response);
		int eventType = xpp.getEventType();
		boolean bProperXml = false; 
		String currentTag = null;
		String callId = null;
		String extTrackingId = null;
		
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				currentTag = xpp.getName();
				if ("CallStartInfo".equals(currentTag)) {
					bProperXml = true;
				}
			} 
			
			else if (eventType == XmlPullParser.TEXT) {
				if (bProperXml) {
					if ("callId".equals(currentTag)) {
						callId = xpp.getText();
					} else if ("externalTrackingId".equals(currentTag)) {
						extTrackingId = xpp.getText();
					}
				}
			}
			
			else if (eventType == XmlPullParser.END_TAG) {
				currentTag = null;
			}
			eventType = xpp.next();
		}
		
		if (bProperXml) {
			if (callId != null) {
				callInfoData.callId = callId;
			}
			if (extTrackingId != null) {
				callInfoData.extTrackingId = extTrackingId;
			}
		} else {
			throw new Exception();	
		}
		
		return callInfoData;
	}
	
	/**
	 * Reads access devices into a list of AccessDevice, filling in name, type, type URL and
	 * credentials. It steps the parser by hand with nested loops rather than the single event loop
	 * used elsewhere, and this parser is not set namespace-aware. Any failure is logged and the
	 * devices completed so far are returned, so the result is never null.
	 */
	public ArrayList<AccessDevice> parseDeviceXmlResponse(Reader httpResult) {
		// If setup fails, xpp stays null, the first call in the next try throws, and an empty list
		// is returned.
		XmlPullParser xpp = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			xpp = factory.newPullParser();
			xpp.setInput(httpResult);
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		
		ArrayList<AccessDevice> accessDevices = new ArrayList<AccessDevice>();
		
		int eventType;
		String currentTag;
		try {
			eventType = xpp.getEventType();
			currentTag = xpp.getName();
			// Runs until the AccessDevices end tag. currentTag is refreshed after every next() so
			// this test sees the current event's name.
			while (!(eventType == XmlPullParser.END_TAG &&
					"AccessDevices".equals(currentTag) ) ) {
				
				eventType = xpp.next();
				currentTag = xpp.getName();
				
				// Every start tag met at this level opens a record, and the inner loop consumes
				// events up to the next accessDevice end tag. With a root followed by accessDevice
				// elements, the root's start tag opens the first record, which collects the first
				// device's fields. Each later accessDevice start tag opens another record.
				if (eventType == XmlPullParser.START_TAG) {
					
					AccessDevice accessDevice = new AccessDevice();
				
					while (!(eventType == XmlPullParser.END_TAG &&
							"accessDevice".equals(currentTag) ) ) {
						
						// For a leaf element, next() moves to its text, which is stored, and a
						// second next() moves to its end tag. An empty element such as
						// <deviceName/> yields no text, so nothing is set.
						if ("deviceName".equals(currentTag) && (eventType == XmlPullParser.START_TAG)) {
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								accessDevice.setDeviceName(xpp.getText());
								eventType = xpp.next();
							}
						}
						else if ("deviceType".equals(currentTag) && (eventType == XmlPullParser.START_TAG)) {
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								accessDevice.setDeviceType(xpp.getText());
								eventType = xpp.next();
							}
						}
						else if ("deviceTypeUrl".equals(currentTag) && (eventType == XmlPullParser.START_TAG)) {
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								accessDevice.setDeviceTypeUrl(xpp.getText());
								eventType = xpp.next();
							}
						}
						else if ("deviceUserNamePassword".equals(currentTag) && (eventType == XmlPullParser.START_TAG)) {
							// Walks the credentials block up to its own end tag, picking up
							// userName and password inside it.
							while (!(eventType == XmlPullParser.END_TAG &&
									"deviceUserNamePassword".equals(currentTag) ) ) {
								eventType = xpp.next();
								currentTag = xpp.getName();
								
								if ("userName".equals(currentTag) && (eventType == XmlPullParser.START_TAG)) {
									eventType = xpp.next();
									if (eventType == XmlPullParser.TEXT) {
										accessDevice.setUserName(xpp.getText());
										eventType = xpp.next();
									}
								}
								else if ("password".equals(currentTag) && (eventType == XmlPullParser.START_TAG)) {
									eventType = xpp.next();
									if (eventType == XmlPullParser.TEXT) {
										accessDevice.setPassword(xpp.getText());
										eventType = xpp.next();
									}
								}
							}
						}

						// Advances past the event just handled. The name must be reread because
						// the loop test compares it.
						eventType = xpp.next();
						currentTag = xpp.getName();
					}
					
					// A record is added only after its end tag is reached, so a record interrupted
					// by an exception is dropped.
					accessDevices.add(accessDevice);
				}
				
				
			}
		} catch (Exception e) {
			// Catches any exception and keeps the list built so far.
			Log.e(TAG, "Cannot parse device response!", e);
			e.printStackTrace();
		}
		
		return accessDevices;
	}
}
