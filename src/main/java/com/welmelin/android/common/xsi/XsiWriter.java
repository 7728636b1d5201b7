/*
 * Turns settings values into small UTF-8 XML request bodies, one public method per service
 * document, each returning the finished document as a String. Every method repeats the same
 * sequence on its own new StringWriter and XmlSerializer: set the output, start the document, open
 * a root element carrying the default and xsi namespace attributes, write child elements with
 * text, close the root, end and flush, then read the buffered text. Calls share nothing but the
 * log tag, so the methods can be called in any order. Any exception while building is logged and
 * the method returns null instead of a partial document.
 */
package com.welmelin.android.common.xsi;

import android.util.Xml;

import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.BroadWorksAnywhereLocData;
import com.welmelin.android.common.ui.setting.SimRingData;
import com.welmelin.android.common.ui.setting.SimRingItemData;

import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class XsiWriter 
{
	/**
	 * Log tag taken from the runtime class's simple name, so a subclass would log under its own
	 * name.
	 */
	private final String TAG = getClass().getSimpleName();

	// service codes: 200 do not disturb, 201-204 call forwarding (always, no answer, busy, not reachable),
	// 205 remote office, 206 calling line id delivery blocking
	public String writeXmlServices( int service, boolean enable, String aux )
	{
		// Stays null unless the whole sequence reaches toString, which is how a failed build shows
		// up to the caller.
		String s = null;
		StringWriter writer = new StringWriter();
		String mainTag = null;
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(writer);
			serializer.startDocument( "UTF-8", null );
			// Only codes 200 to 206 pick a root name; the later if blocks test the same code again
			// to decide which children follow the active element.
			if( service == 200 )
				mainTag = "DoNotDisturb";
			else if( service == 201 )
				mainTag ="CallForwardingAlways";
			else if( service == 202 )
				mainTag = "CallForwardingNoAnswer";
			else if( service == 203 )
				mainTag = "CallForwardingBusy";
			else if( service == 204 )
				mainTag = "CallForwardingNotReachable";
			else if( service == 205 )
				mainTag = "RemoteOffice";
			else if( service == 206 )
				mainTag = "CallingLineIDDeliveryBlocking";
			
			// The namespace attributes must come right after startTag, because XmlSerializer
			// accepts attributes only while the start tag is still open, before any text or child.
			serializer.startTag( null, mainTag );
			serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");
			serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			
			serializer.startTag(null, "active");
			serializer.text( String.valueOf(enable) );
			serializer.endTag(null, "active");
			// Only the four forwarding codes carry a target number; 200 and 206 send just active
			// (plus ringSplash for 200).
			if ( (service == 201)
					|| (service == 202)
					|| (service == 203)
					|| (service == 204)) 
			{
				serializer.startTag(null, "forwardToPhoneNumber");
				// A null or empty aux gives an element with no text and xsi:nil="true", e.g.
				// service 203 with aux "" yields an empty forwardToPhoneNumber marked nil; the
				// attribute is legal here because nothing has been written inside the tag yet.
				if( aux != null && aux.length() > 0 )
				{
					serializer.text( aux );
				}
				else
					serializer.attribute(null, "xsi:nil", "true");
				serializer.endTag(null, "forwardToPhoneNumber");
			}
			if( service == 205 )
			{
				serializer.startTag(null, "remoteOfficeNumber");
				// Same nil rule as the forwarding number, applied to the remote office number for
				// code 205.
				if( aux != null && aux.length() > 0 )
				{
					serializer.text( aux );
				}
				else
					serializer.attribute(null, "xsi:nil", "true");
				serializer.endTag(null, "remoteOfficeNumber");
			}
			// No-answer forwarding always sends a fixed ring count of 3; no parameter controls it.
			if ( service == 202)
			{
				serializer.startTag(null, "numberOfRings");
				serializer.text( "3" );
				serializer.endTag(null, "numberOfRings");
			}
			// ringSplash is written as true for codes 200 and 201 whatever the value of enable.
			if( service == 201 || service == 200)
			{
				serializer.startTag(null, "ringSplash");
				serializer.text( String.valueOf( true ));
				serializer.endTag(null, "ringSplash");
			}
			// Example: service 202, enable true, aux "5551234" gives a CallForwardingNoAnswer root
			// holding active true, forwardToPhoneNumber 5551234 and numberOfRings 3, with no
			// ringSplash.
			serializer.endTag(null, mainTag );
			serializer.endDocument();
			// flush pushes anything the serializer still buffers into the writer, so toString
			// below sees the whole document.
			serializer.flush();
			// Closing a StringWriter has no effect on its buffer, so toString still returns the
			// text afterwards.
			writer.close();
			s = writer.toString();
		} catch (Exception e) {
			// Only a fixed message is logged, not the exception, and s is left null for the
			// caller.
			Log.e( TAG, "error occurred while creating xml file");
		}

		return s;
		
	}
	/**
	 * Builds the simultaneous-ring document from data; a null data or null item throws inside the
	 * try, which is caught, so the result is null.
	 */
	public String writeSimRingPersonalServicesXml( SimRingData data )
	{
		String s = null;
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(writer);
			serializer.startDocument( "UTF-8", null );
			String mainTag = "SimultaneousRingPersonal";
			serializer.startTag( null, mainTag );
			serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");
			serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			
			serializer.startTag(null, "active");
			serializer.text( String.valueOf(data.bEnabled) );
			serializer.endTag(null, "active");
			
			// The boolean doNotRing is sent as one of two fixed phrases rather than as true or
			// false, so the text must match exactly what the receiving side expects.
			String calls = data.doNotRing ? "Do not Ring if on a Call" : "Ring for all Incoming Calls";
			serializer.startTag(null, "incomingCalls" );
			serializer.text( calls );
			serializer.endTag(null, "incomingCalls" );


			serializer.startTag( null,"simRingLocations" );
			// Each item, in list order, becomes one simRingLocation holding address and
			// answerConfirmationRequired, both turned to text with String.valueOf.
			if( data.simRingItems != null && data.simRingItems.size() > 0)
			{
				for ( SimRingItemData item: data.simRingItems)
				{
					serializer.startTag( null, "simRingLocation" );
					
						serializer.startTag(null, "address" );
						serializer.text( String.valueOf( item.address ));
						serializer.endTag(null, "address" );
						
						serializer.startTag(null, "answerConfirmationRequired" );
						serializer.text( String.valueOf( item.bAnswerConf ));
						serializer.endTag(null, "answerConfirmationRequired" );
					
					serializer.endTag( null, "simRingLocation" );
				}
			}
			else
			{
				// With a null or empty list the simRingLocations element stays empty and is marked
				// nil; the xs prefix is declared here on the element itself because the root
				// declares only xsi, and the nil attribute is written with the xs prefix.
				serializer.attribute(null, "xmlns:xs", "http://www.w3.org/2001/XMLSchema-instance");
				serializer.attribute(null, "xs:nil", "true");
			}
			serializer.endTag(null, "simRingLocations" );	
				
			serializer.endTag(null, mainTag );
			serializer.endDocument();
			serializer.flush();
			writer.close();
			s = writer.toString();
		} catch (Exception e) {
			Log.e( TAG, "error occurred while creating xml file");
		}

		return s;		
	}	
	/**
	 * Smallest document: a root holding one boolean child taken directly from the parameter.
	 */
	public String writeBroadWorksAnywhereServicesXml( boolean alertAllLocationsForClickToDialCalls )
	{
		String s = null;
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(writer);
			serializer.startDocument( "UTF-8", null );
			String mainTag = "BroadWorksAnywhere";
			serializer.startTag( null, mainTag );
			serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");
			serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			
			serializer.startTag(null, "alertAllLocationsForClickToDialCalls");
			serializer.text( String.valueOf( alertAllLocationsForClickToDialCalls ));
			serializer.endTag(null, "alertAllLocationsForClickToDialCalls");
			serializer.endTag(null, mainTag );
			serializer.endDocument();
			serializer.flush();
			writer.close();
			s = writer.toString();
		} catch (Exception e) {
			Log.e( TAG, "error occurred while creating xml file");
		}

		return s;
	}
	/**
	 * Writes fourteen children in a fixed order, each always present and turned to text with
	 * String.valueOf, unlike the location and mobility writers, which drop empty strings.
	 */
	public String writeVoiceMailEnabledServiceRequest( BroadWorksVoiceMailData data )
	{
		String s = null;
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput( writer );  
			serializer.startDocument( "UTF-8", null );

			String mainTag = "VoiceMessagingManagement";
			serializer.startTag( null, mainTag );
			serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");
			serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			
			serializer.startTag(null, "active");
			serializer.text( String.valueOf( data.isActive ));
			serializer.endTag(null, "active");
		
			serializer.startTag(null, "processing");
			serializer.text( String.valueOf( data.processing ));
			serializer.endTag(null, "processing");			
			
			serializer.startTag(null, "voiceMessageDeliveryEmailAddress");
			serializer.text( String.valueOf( data.voiceMessageDeliveryEmailAddress ));
			serializer.endTag(null, "voiceMessageDeliveryEmailAddress");
			
			serializer.startTag(null, "usePhoneMessageWaitingIndicator");
			serializer.text( String.valueOf( data.usePhoneMessageWaitingIndicator ));
			serializer.endTag(null, "usePhoneMessageWaitingIndicator");
			
			serializer.startTag(null, "sendVoiceMessageNotifyEmail");
			serializer.text( String.valueOf( data.sendVoiceMessageNotifyEmail ));
			serializer.endTag(null, "sendVoiceMessageNotifyEmail");
			
			serializer.startTag(null, "voiceMessageNotifyEmailAddress");
			// Element names do not always match field names: notifyMeEmail feeds
			// voiceMessageNotifyEmailAddress and carbonCopyEmail feeds
			// voiceMessageCarbonCopyEmailAddress.
			serializer.text( String.valueOf( data.notifyMeEmail ));
			serializer.endTag(null, "voiceMessageNotifyEmailAddress");		
			
			serializer.startTag(null, "sendCarbonCopyVoiceMessage");
			serializer.text( String.valueOf( data.sendCarbonCopyVoiceMessage ));
			serializer.endTag(null, "sendCarbonCopyVoiceMessage");
			
			serializer.startTag(null, "voiceMessageCarbonCopyEmailAddress");
			serializer.text( String.valueOf( data.carbonCopyEmail ));
			serializer.endTag(null, "voiceMessageCarbonCopyEmailAddress");
			
			serializer.startTag(null, "transferOnZeroToPhoneNumber");
			serializer.text( String.valueOf( data.transferOnZeroToPhoneNumber ));
			serializer.endTag(null, "transferOnZeroToPhoneNumber");
			
			serializer.startTag(null, "transferPhoneNumber");
			serializer.text( String.valueOf( data.transferPhoneNumber ));
			serializer.endTag(null, "transferPhoneNumber");
			
			// The three redirect flags come from bSendAllCalls, bSendBusyCalls and
			// bSendUnansweredCalls, in that order.
			serializer.startTag(null, "alwaysRedirectToVoiceMail");
			serializer.text( String.valueOf( data.bSendAllCalls ));
			serializer.endTag(null, "alwaysRedirectToVoiceMail");			
			
			serializer.startTag(null, "busyRedirectToVoiceMail");
			serializer.text( String.valueOf( data.bSendBusyCalls ));
			serializer.endTag(null, "busyRedirectToVoiceMail");
			
			serializer.startTag(null, "noAnswerRedirectToVoiceMail");
			serializer.text( String.valueOf( data.bSendUnansweredCalls ));
			serializer.endTag(null, "noAnswerRedirectToVoiceMail");
			
			serializer.startTag(null, "outOfPrimaryZoneRedirectToVoiceMail");
			serializer.text( String.valueOf( data.outOfPrimaryZoneRedirectToVoiceMail ));
			serializer.endTag(null, "outOfPrimaryZoneRedirectToVoiceMail");
			serializer.endTag(null, mainTag );
			
			serializer.endDocument();
			serializer.flush();
			writer.close();
			s = writer.toString(); 
		} catch (Exception e) {
			Log.e( TAG, "error occurred while creating xml file");
		}
		return s;
	}	
	public String writeBroadWorksAnywhereLocServicesXml( BroadWorksAnywhereLocData data )
	{
		String s = null;
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(writer);
			serializer.startDocument( "UTF-8", null );
			String mainTag = "BroadWorksAnywhereLocation";
			serializer.startTag( null, mainTag );
			serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");
			serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			
			// phoneNumber is left out entirely, not marked nil, when tn is null or empty;
			// description follows the same rule.
			if (data.tn != null && data.tn.length() > 0) {
				serializer.startTag(null, "phoneNumber");				
				serializer.text(data.tn);
				serializer.endTag(null, "phoneNumber");
			}
			
			if (data.description != null && data.description.length() > 0) {
				serializer.startTag(null, "description");				
				serializer.text(data.description);
				serializer.endTag(null, "description");
			}
			
			// The four booleans are always written, after the optional text elements, in this
			// order.
			serializer.startTag(null, "active");
			serializer.text( String.valueOf( data.bActive ));
			serializer.endTag(null, "active");	
			
			serializer.startTag( null, "broadworksCallControl" );
			serializer.text( String.valueOf( data.bCallControl ));
			serializer.endTag(null, "broadworksCallControl");
			
			serializer.startTag( null, "useDiversionInhibitor" );
			serializer.text( String.valueOf( data.bUseDiversionInhibitor ));
			serializer.endTag(null, "useDiversionInhibitor");
			
			serializer.startTag( null, "answerConfirmationRequired" );
			serializer.text( String.valueOf( data.bAnswerConf ));
			serializer.endTag(null, "answerConfirmationRequired");
			
			serializer.endTag(null, mainTag );
			serializer.endDocument();
			serializer.flush();
			writer.close();
			s = writer.toString();
		} catch (Exception e) {
			Log.e( TAG, "error occurred while creating xml file");
		}

		return s;		
	}
	
	public String writeBroadWorksMobilityServicesXml( BroadWorksMobilityData data )
	{
		String s = null;
		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();
		try {
			serializer.setOutput(writer);
			serializer.startDocument( "UTF-8", null );
			String mainTag = "BroadWorksMobility";			
			serializer.startTag( null, mainTag );
			serializer.attribute(null, "xmlns", "http://schema.belrito.com/xsi");
			serializer.attribute(null, "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			
			serializer.startTag(null, "active");
			// Only the active flag goes through a local before being written; the result is the
			// same "true" or "false" text as the other booleans.
			String _active = String.valueOf( data.isActive );
			serializer.text( _active );
			serializer.endTag(null, "active");
			
			// phonesToRing and mobilePhoneNumber are omitted when null or empty, so a document may
			// hold only the boolean elements.
			if (data.phonesToRing != null && data.phonesToRing.length() > 0) {
				serializer.startTag(null, "phonesToRing");
				serializer.text( data.phonesToRing);
				serializer.endTag(null, "phonesToRing");
			}
			
			if (data.mobilePhoneNumber != null && data.mobilePhoneNumber.length()>0) {
				serializer.startTag(null, "mobilePhoneNumber");
				serializer.text( data.mobilePhoneNumber);
				serializer.endTag(null, "mobilePhoneNumber");
			}
		
			serializer.startTag(null, "alertClickToDialCalls");			
			serializer.text( String.valueOf( data.bAlertClickToDialCalls ));
			serializer.endTag(null, "alertClickToDialCalls");
			
			serializer.startTag(null, "alertGroupPagingCalls");			
			serializer.text( String.valueOf( data.bAlertGroupPagingCalls ));
			serializer.endTag(null, "alertGroupPagingCalls");
			
			// bUseDiversionInhibitor and bAnswerConf map here to enableDiversionInhibitor and
			// requireAnswerConfirmation, names that differ from the location document's
			// useDiversionInhibitor and answerConfirmationRequired.
			serializer.startTag(null, "enableDiversionInhibitor");
			serializer.text( String.valueOf( data.bUseDiversionInhibitor ));
			serializer.endTag(null, "enableDiversionInhibitor");		
			
			serializer.startTag( null, "requireAnswerConfirmation" );
			serializer.text( String.valueOf( data.bAnswerConf ));
			serializer.endTag(null, "requireAnswerConfirmation");
			
			serializer.startTag( null, "broadworksCallControl" );
			serializer.text( String.valueOf( data.bCallControl ));
			serializer.endTag(null, "broadworksCallControl");
		
			serializer.endTag(null, mainTag );
			serializer.endDocument();
			serializer.flush();
			writer.close();
			s = writer.toString();
		} catch (Exception e) {
			Log.e( TAG, "error occurred while creating xml file");
		}
		return s;		
	}
}
