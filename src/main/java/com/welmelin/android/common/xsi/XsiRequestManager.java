/*
 * Sends XSI requests for call control, directory lookup, call logs and per-user service settings,
 * and turns the replies into data objects or exceptions. Each request URL is the XSI root, the
 * account name and a resource path joined together; HttpRetriever sends it with the stored account
 * and password, XsiParser reads the reply and XsiWriter builds the bodies for PUT and POST. The
 * root, account and password are read once in the constructor, and every public request first
 * checks that all three are non-empty. Read methods return null or false on any failure, while the
 * write methods throw XsiRequestException carrying either a network message or the server's own
 * error text. Directory searches may send several GETs, paging through results and merging them.
 */
package com.welmelin.android.common.xsi;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.contacts.ContactsData;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.BroadWorksAnywhereData;
import com.welmelin.android.common.ui.setting.BroadWorksAnywhereLocData;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.CallSettingsData;
import com.welmelin.android.common.ui.setting.SimRingData;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class XsiRequestManager {

	/** Class tag. */
	private static final String TAG = Log.getTagClient(XsiRequestManager.class);

	/**
	 * Used to load the URL and message string resources and to reach the CallSettings instance.
	 */
	private Context ctx;

	private XsiParser xsiParser;

	private HttpRetriever httpRetriever;

	private XsiWriter xsiWriter;

	/**
	 * Account name taken when the manager is built; it is also the second segment of every request
	 * URL, so a later change to the connection settings is not seen by an existing instance.
	 */
	private String username;
	private String password;
	/**
	 * XSI root taken from the application's configuration; it starts every request URL, and an
	 * empty value makes every request fail the credentials check.
	 */
	private String domain;

	/**
	 * Construct xsi request manager.
	 *
	 * @param context Application context.
	 */
	public XsiRequestManager(Context context) {
		this.ctx = context;
		this.httpRetriever = new HttpRetriever();
		this.xsiParser = new XsiParser(context);
		this.xsiWriter = new XsiWriter();
		// These three calls read the current connection and configuration objects, so the manager
		// must be built after the application has them; getDomain also assigns the field itself
		// before it is assigned again here.
		this.username = getUsername();
		this.password = getPassword();
		this.domain = getDomain();
	}

	/**
	 * Request a call-through session from the calling number to the called number.
	 *
	 * @param callingPartyNumber string number to use when calling
	 * @param calledPartyNumber string number to call
	 * @return parsed call session data
	 * @throws XsiRequestException if settings are missing or the request fails
	 */
	public CallInfoData getCallingPartyNumberRequest(String callingPartyNumber, String calledPartyNumber)
		throws XsiRequestException {

		// Missing settings and a failed HTTP call raise the same exception with the same
		// call-through message, so callers cannot tell the two apart by the message.
		if (!hasCredentialsAndDomain()) {
			throw new XsiRequestException(ctx.getString(R.string.callsettings_broadworks_mobility_callthrough_error));
		}

		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getImrnUrl());

		try {
			finalUrlStringBuilder.append("?callingPartyAddress=");

			// Both numbers are URL-encoded so characters such as a leading "+" or spaces survive
			// the query string; for example "+1 555" becomes "%2B1+555".
			finalUrlStringBuilder.append(URLEncoder.encode(callingPartyNumber, "utf-8"));

			finalUrlStringBuilder.append("&calledPartyAddress=");

			finalUrlStringBuilder.append(URLEncoder.encode(calledPartyNumber, "utf-8"));

		} catch (UnsupportedEncodingException e) {
			Log.e(Log.getTagClient(XsiRequestManager.class), "", e);
		}

		// The event type is appended after the try block, so it is present even if one of the
		// encodings fails.
		finalUrlStringBuilder.append("&eventType=Orig");

		// The POST carries no body; all input travels in the query string.
		Reader httpResult = httpRetriever.post(finalUrlStringBuilder.toString(), username, password, null);

		if (httpResult == null) {
			throw new XsiRequestException(ctx.getString(R.string.callsettings_broadworks_mobility_callthrough_error));
		}

		try {
			return xsiParser.parseCallSessionXmlResponse(httpResult);
		} catch (Exception e) {
			throw new XsiRequestException(ctx.getString(R.string.callsettings_broadworks_mobility_callthrough_error));
		}
	}
	
	/**
	 * Starts a callback call to the given number and returns the parsed start-call reply, throwing
	 * XsiRequestException with the callback message when settings are missing, the POST fails or
	 * the reply cannot be parsed.
	 */
	public CallInfoData startNewCallbackServiceRequest(String calledPartyNumber)
			throws XsiRequestException {

		if (!hasCredentialsAndDomain()) {
			throw new XsiRequestException(ctx.getString(R.string.callsettings_broadworks_mobility_callback_error));
		}

		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getNewCallUrl());

		try {
			finalUrlStringBuilder.append("?address=");

			finalUrlStringBuilder.append(URLEncoder.encode(calledPartyNumber, "utf-8"));

			// This sends a separate GET for the mobility settings while the URL is still being
			// built, so one callback request can cost two round trips; the location parameter is
			// added only when mobility is active and rings "Both" or "Mobile".
			if (isBroadWorksAnywhereFeatureSupported()) {
				finalUrlStringBuilder.append("&location=Mobility");
			}

		} catch (UnsupportedEncodingException e) {
			Log.e(Log.getTagClient(XsiRequestManager.class), "", e);
		}

		Reader httpResult = httpRetriever.post(finalUrlStringBuilder.toString(), username, password, null);

		if (httpResult == null) {
			throw new XsiRequestException(ctx.getString(R.string.callsettings_broadworks_mobility_callback_error));
		}

		try {
			return xsiParser.parseCallStartInfoXmlResponse(httpResult);
		} catch (Exception e) {
			throw new XsiRequestException(ctx.getString(R.string.callsettings_broadworks_mobility_callback_error));
		}
	}

	/**
	 * Check response for the xsi services.
	 *
	 * @return boolean true if workflow successfully finished.
	 */
	public boolean checkXsiConnection() {
		boolean result = false;
		if (hasCredentialsAndDomain()) {
			// The bare services URL is fetched; success needs both a reply and a non-null parse,
			// so a reply the parser rejects still counts as a failed connection.
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());

			// If the GET failed, we should get null back.
			Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
			if (httpResult != null && xsiParser.parseServicesXmlResponse(httpResult) != null) {
				result = true;
			}
		}
		return result;
	}


	/**
	 * Get the available SIP devices of the user.
	 *
	 *@return ArrayList of devices, null if query failed.
	 */
	public ArrayList<AccessDevice> getAccessDevices() {
		// Null here is the failure value for both missing settings and a failed GET, which callers
		// must tell apart from an empty list the parser may return.
		ArrayList<AccessDevice> result = null;
		if (hasCredentialsAndDomain()) {
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultDeviceUrl());

			Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
			if (httpResult != null) {
				result = xsiParser.parseDeviceXmlResponse(httpResult);
			}
		}
		return result;
	}

	/**
	 * Check there are valid credentials and a domain.
	 *
	 */
	private boolean hasCredentialsAndDomain() {
		// All three must be non-empty; TextUtils.isEmpty treats null and "" alike, so an unset
		// value and a blank one are both rejected.
		return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(domain);
	}

	/**
	 * Searches the enterprise directory and returns the merged, paged results, or null if settings
	 * are missing or no reply was parsed. The text splits at the first space into first and last
	 * name; "Ann Lee" searches both fields, "Ann" searches first names then last names and merges
	 * them, and an empty text (after asterisks are removed) lists the whole directory.
	 */
	public ContactsData getDirRequest(String searchString) {
		ContactsData result = null;
		if (hasCredentialsAndDomain()) {
			// This sends one more GET before the search itself, to decide whether the "/i" suffix
			// may be added to the name filters.
			boolean isCaseInsenstiveSearchAllowed = checkServicesVersionRequest();
			StringBuilder finalUrlStringBuilder = generateEnterpriseUrlStringBuilder();
			String firstName = null;
			String lastName = null;
			// Remove asterisk (*) from string before replacing it with append
			// method. Makes
			// it so that when user enters no other characters, a request with
			// empty string
			// is not fired.
			String s = searchString.replace("*", "");
			
			int spaceLoc = s.indexOf(' ', 0);
			if(spaceLoc != -1)
			{
				try
				{
					// Each half is trimmed and URL-encoded; "Ann " gives lastName "" after
					// trimming, so that input falls to the first-name-only branch below.
					firstName = new String(URLEncoder.encode(s.substring(0, spaceLoc).trim(), "utf-8"));
					lastName = new String(URLEncoder.encode(s.substring(spaceLoc, s.length()).trim(), "utf-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					Log.e(TAG, "", e);
				}
			}
			else
			{
				try
				{
					firstName = new String(URLEncoder.encode(s, "utf-8"));
				}
				catch (UnsupportedEncodingException e)
				{
					Log.e(TAG, "", e);
				}
				// With no space the whole text is the first name, and the empty last name sends
				// this case to the first-name-only branch.
				lastName = "";
			}
			
			// A text such as " Lee" yields an empty first name, so it satisfies neither this test
			// nor the next and reaches the unfiltered listing in the last branch.
			if(!TextUtils.isEmpty(lastName) && !TextUtils.isEmpty(firstName))
			{
				finalUrlStringBuilder.append("lastName=");
				finalUrlStringBuilder.append(lastName);
				finalUrlStringBuilder.append("*");
				if(isCaseInsenstiveSearchAllowed)
				{
					finalUrlStringBuilder.append("/i");
				}
				
				finalUrlStringBuilder.append("&firstName=");
				finalUrlStringBuilder.append(firstName);
				finalUrlStringBuilder.append("*");
				if(isCaseInsenstiveSearchAllowed)
				{
					finalUrlStringBuilder.append("/i");
				}
				
				Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
				if (httpResult != null) {
					result = xsiParser.parseDirTotalXmlResponse(httpResult, result);
					
					// The loop counts on the parser adding each page's contacts to the passed
					// object and updating the total; e.g. with 120 records and 50 received, the
					// next request asks for start=51.
					while(result.getEnterpriseContacts().size() < result.getTotalAvailableRecords())
					{
						int previousSize = result.getEnterpriseContacts().size();
						String newUrl = finalUrlStringBuilder.toString() + "&start=" + Integer.toString(result.getEnterpriseContacts().size() + 1);
						httpResult = httpRetriever.get(newUrl, username, password);
						if (httpResult != null) {
							result = xsiParser.parseDirTotalXmlResponse(httpResult, result);
						}
						// A page that adds nothing, including a failed GET, ends the loop so a
						// total that never matches cannot cause endless requests.
						if (result.getEnterpriseContacts().size() <= previousSize) {
							break;
						}
					}
				}
			}
			else if(!TextUtils.isEmpty(firstName))
			{
				//We have just a first name search.
				String firstNameUrl = finalUrlStringBuilder.toString() + "firstName=" + firstName + "*";
				if(isCaseInsenstiveSearchAllowed)
				{
					firstNameUrl += "/i";
				}
				// Holds the first-name search's total so the later last-name paging can tell how
				// many merged contacts came from each search.
				int firstNameTotal = 0;
				
				Reader httpResult = httpRetriever.get(firstNameUrl, username, password);
				if (httpResult != null) {
					result = xsiParser.parseDirTotalXmlResponse(httpResult, result);
					
					while(result.getEnterpriseContacts().size() < result.getTotalAvailableRecords())
					{
						int previousSize = result.getEnterpriseContacts().size();
						String newUrl = firstNameUrl + "&start=" + Integer.toString(result.getEnterpriseContacts().size() + 1);
						httpResult = httpRetriever.get(newUrl, username, password);
						if (httpResult != null) {
							result = xsiParser.parseDirTotalXmlResponse(httpResult, result);
						}
						if (result.getEnterpriseContacts().size() <= previousSize) {
							break;
						}
					}
					// Read before the last-name search, because that search overwrites the total
					// in the shared result object.
					firstNameTotal = result.getTotalAvailableRecords();
				}
				
				//Search again--this time using last names.
				String lastNameUrl = finalUrlStringBuilder.toString() + "lastName=" + firstName + "*";
				// The same text is now used as a last name, so "Lee" also finds people whose
				// surname starts with it; its results are added to those of the first-name search.
				if(isCaseInsenstiveSearchAllowed)
				{
					lastNameUrl += "/i";
				}
				
				httpResult = httpRetriever.get(lastNameUrl, username, password);
				if (httpResult != null) {
					result = xsiParser.parseDirTotalXmlResponse(httpResult, result);
					
					// The target is both totals together; e.g. 30 first-name matches plus 45
					// last-name matches means paging continues until 75 contacts are held.
					while(result.getEnterpriseContacts().size() < (result.getTotalAvailableRecords() + firstNameTotal))
					{
						int previousSize = result.getEnterpriseContacts().size();
						// The start index is counted within the last-name results alone; with 30
						// first-name contacts and 50 held in all, the next page starts at 50 + 1 -
						// 30 = 21.
						String newUrl = lastNameUrl + "&start=" + Integer.toString(result.getEnterpriseContacts().size() + 1 - firstNameTotal);
						httpResult = httpRetriever.get(newUrl, username, password);
						if (httpResult != null) {
							result = xsiParser.parseDirTotalXmlResponse(httpResult, result);
						}
						if (result.getEnterpriseContacts().size() <= previousSize) {
							break;
						}
					}
				}
				
				if(result != null)
				{
					// Sorting puts equal contacts next to each other, so each one is compared only
					// with the contact before it and a match is removed; one person found by both
					// searches then appears once.
					if(result.getEnterpriseContacts().size() > 1)
					{
						result.sortEntContacts();
						
						ContactInfo temp = result.getEnterpriseContacts().get(0);
						for(int i = 1; i < result.getEnterpriseContacts().size(); ++i)
						{
							if(temp.equals( result.getEnterpriseContacts().get(i) ))
							{
								result.getEnterpriseContacts().remove(i);
							}
							
							if(i < result.getEnterpriseContacts().size())
							{
								temp = result.getEnterpriseContacts().get(i);
							}
						}
					}
					// The total is reset to the merged list size, because the parsed total only
					// described the last search.
					result.setTotalAvailableRecords(result.getEnterpriseContacts().size());
				}
			}
			else
			{
				// No filter is appended, so the bare enterprise URL returns the whole directory
				// page by page.
				Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
				if (httpResult != null) {
					result = xsiParser.parseDirTotalXmlResponse(httpResult, result);
					
					while(result.getEnterpriseContacts().size() < result.getTotalAvailableRecords())
					{
						int previousSize = result.getEnterpriseContacts().size();
						// No "&" comes before "start" here because the URL still ends with the "?"
						// from the enterprise prefix and has no other parameter.
						String newUrl = finalUrlStringBuilder.toString() + "start=" + Integer.toString(result.getEnterpriseContacts().size() + 1);
						httpResult = httpRetriever.get(newUrl, username, password);
						if (httpResult != null) {
							result = xsiParser.parseDirTotalXmlResponse(httpResult, result);
						}
						if (result.getEnterpriseContacts().size() <= previousSize) {
							break;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Get contact info by phone number.
	 * Calls external server internally.
	 *
	 * @param number Phone number to lookup.
	 *
	 * @return ContactsData object
	 */
	public ContactsData getContactInfoByNumber(String number) {
		ContactsData result = null;
		if (hasCredentialsAndDomain()) {
			// We will first try a call to the number search URL.
			// If these don't return valid information, we will check the extension search URL.
			// If these don't return information, then return null, so we can continue on with the workflow.

			String enterpriseUrlString = generateEnterpriseUrlStringBuilder().toString();

			// Looking for the number:
			result = getDirectoryNumberData(enterpriseUrlString, "number", number);
			// Only a single match counts as found; zero or several matches for this field send the
			// lookup on to the next field, and if all three fail the method returns null.
			if (result != null &&  result.getEnterpriseContacts().size() == 1) {
				return result;
			}

			// Looking for the extension:
			result = getDirectoryNumberData(enterpriseUrlString, "extension", number);
			if (result != null &&  result.getEnterpriseContacts().size() == 1) {
				return result;
			}

			// Looking for the mobile number:
			result = getDirectoryNumberData(enterpriseUrlString, "mobile", number);
			if (result != null &&  result.getEnterpriseContacts().size() == 1) {
				return result;
			}
			result = null;
		}
		return result;
	}

	/**
	 * Sends one GET with a single field filter, such as "number=%2B15551234", and returns the
	 * parsed directory reply or null; it does no credentials check of its own and is called only
	 * after one.
	 */
	private ContactsData getDirectoryNumberData( String enterpriseDirectoryUrlString, String numberType, String number) {
		ContactsData result = null;
		// Build the lookup URL for the given number type:
		StringBuilder phoneUrlStringBuilder = new StringBuilder(enterpriseDirectoryUrlString);
		phoneUrlStringBuilder.append(numberType);
		phoneUrlStringBuilder.append("=");
		// The number is URL-encoded so a leading "+" is not read as a space.
		try {
			phoneUrlStringBuilder.append(URLEncoder.encode(number, "utf-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(Log.getTagClient(XsiRequestManager.class), "", e);
		}

		Reader httpResult = httpRetriever.get(phoneUrlStringBuilder.toString(), username, password);

		if (httpResult != null) {
			// A null object is passed in, so the parser starts a fresh result instead of adding to
			// an earlier one.
			result = xsiParser.parseDirTotalXmlResponse(httpResult, result);
		}
		return result;
	}

	private StringBuilder generateEnterpriseUrlStringBuilder() {
		// Ends in "Enterprise?" so callers can append a query parameter straight away, without
		// their own "?".
		StringBuilder enterpriseUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultDirectoriesUrl());
		enterpriseUrlStringBuilder.append("Enterprise?");
		return enterpriseUrlStringBuilder;
	}

	private StringBuilder generateDefaultUrlStringBuilder(String urlType) {
		// The three parts are joined with no separator added, so any slashes between them must
		// come from the strings themselves.
		StringBuilder defaultUrlStringBuilder = new StringBuilder();
		defaultUrlStringBuilder.append(domain);
		defaultUrlStringBuilder.append(username);
		defaultUrlStringBuilder.append(urlType);
		return defaultUrlStringBuilder;
	}

	/**
	 * Get contact info by email address.
	 * Calls external server internally.
	 * @param email address to search.
	 *
	 * @return ContactsData object
	 */
	public ContactsData getContactInfoByEmail(String email) {
		ContactsData result = null;

		if (hasCredentialsAndDomain()) {

			StringBuilder enterpriseUrlStringBuilder = generateEnterpriseUrlStringBuilder();
			// The email is wrapped in wildcards on both sides and appended without URL encoding,
			// so it matches any id that contains it.
			enterpriseUrlStringBuilder.append("impId=*");
			enterpriseUrlStringBuilder.append(email);
			enterpriseUrlStringBuilder.append("*");

			Reader httpResult = httpRetriever.get(enterpriseUrlStringBuilder.toString(), username, password);
			if (httpResult != null) {
				result = xsiParser.parseDirTotalXmlResponse(httpResult, result);
			}
		}
		return result;
	}


	/**
	 *
	 * Check response for the xsi directories.
	 *
	 * @return boolean true if workflow successfully finished.
	 */
	private boolean checkServicesVersionRequest() {
		// Returns false both when settings are missing and when the GET fails, so directory
		// searches then leave out the "/i" suffix.
		boolean result = false;

		if (hasCredentialsAndDomain()) {
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultDirectoriesUrl());
			finalUrlStringBuilder.append("ReportingServers");
			// If the GET failed, we should get null back.
			Reader httpResult = new HttpRetriever().get(finalUrlStringBuilder.toString(), username, password);

			// Only a reply that parses as error code 1113 turns this false; a reply with no error
			// information or another code keeps it true.
			if (httpResult != null) {
				XsiError xsiError = xsiParser.parseErrorInfoXmlResponse(httpResult);
				result = (xsiError == null || xsiError.getErrorCode() != 1113);	// Valid unless the server reports error code 1113
			}
		}
		return result;
	}

	/**
	 * Each resource path is read from the string resources on every call, so a new string value
	 * takes effect on the next request.
	 */
	private String getNewCallUrl() {
		return ctx.getString(R.string.default_newcall_url);
	}

	private String getDefaultServicesUrl() {
		return ctx.getString(R.string.default_services_url);
	}

	private String getDefaultDeviceUrl() {
		return ctx.getString(R.string.default_device_url);
	}

	private String getDefaultCallLogUrl() {
		return ctx.getString(R.string.default_calllog_url);
	}

	private String getImrnUrl() {
		return ctx.getString(R.string.default_imrn_url);
	}

	private String getDefaultDirectoriesUrl() {
		return ctx.getString(R.string.default_directories_url);
	}

	/**
	 * Assigns the field as well as returning it, so the root is in place even before the
	 * constructor's own assignment.
	 */
	private String getDomain() {
		domain = ClientCommonApplication.getInstance().getUCConfiguration().getXsiRoot();
		return domain;
	}

	private String getPassword() {
		return ClientCommonApplication.getInstance().getConnectionManager().getConnectTypeObject().getXsiPassword();
	}

	private String getUsername() {
		return ClientCommonApplication.getInstance().getConnectionManager().getConnectTypeObject().getXsiAccount();
	}

	/**
	 * Return whether BroadWorksAnywhere feature is supported
	 *
	 * @return is broadWorksAnywhere supported
	 */
	private boolean isBroadWorksAnywhereFeatureSupported(){
		// This performs a network GET each time it is called; a failed request or missing data
		// counts as not supported.
		BroadWorksMobilityData mobData = getBroadWorksMobilityServicesRequest();
		return (mobData != null &&
				(mobData.isActive) &&
                	("Both".equalsIgnoreCase(mobData.phonesToRing)
                	|| "Mobile".equalsIgnoreCase(mobData.phonesToRing)));
	}


    /*
     * Send a request to get BroadWorksEnabledServices. The supported services are:
     * Remote Office, Mobility, VoiceMail, Anywhere and AnywhereLocations.
     */
    public void getBroadWorksEnabledServicesRequest() {
        // The four service queries run one after another, and each stores its result in
        // CallSettings as it returns; missing settings make them report false or null rather than
        // throw.
        CallSettings.getInstance(ctx).setHasRemoteOffice(getBroadWorksRemoteOfficeEnabledServiceRequest());
        CallSettings.getInstance(ctx).setHasMobility(getBroadWorksMobilityEnabledServiceRequest());
        BroadWorksVoiceMailData voiceData = getVoiceMailEnabledServiceRequest();
        // When the voice mail request fails, the stored voice mail flag is left as it was instead
        // of being set to false.
        if (voiceData != null){
        	CallSettings.getInstance(ctx).setHasVoiceMail(voiceData.isActive);

        }
        BroadWorksAnywhereData anywhereData = getBroadWorksAnywhereServicesRequest();
        // A failed Anywhere request sets the Anywhere flag to false but leaves both location flags
        // unchanged, since those are written only when data came back.
        CallSettings.getInstance(ctx).setHasAnywhere((anywhereData != null && anywhereData.isEnabled));
        if(anywhereData != null) {
        	CallSettings.getInstance(ctx).setHasAnywhereLoactions(!anywhereData.bwAnywherelocs.isEmpty());
        	// Cleared first so that a previous true does not survive when no location is active
        	// any more; the loop sets it again on the first active location.
        	CallSettings.getInstance(ctx).setHasActiveAnywhereLocation(false);
        	for (BroadWorksAnywhereLocData data : anywhereData.bwAnywherelocs) {
        		if (data.bActive){
        			CallSettings.getInstance(ctx).setHasActiveAnywhereLocation(true);
        			break;
        		}
        	}
        }
    }

	/**
	 * Get whether remote office is enabled service request.
	 *
	 * @return true if remote office is enabled.
	 */
	public boolean getBroadWorksRemoteOfficeEnabledServiceRequest() {
		boolean result = false;
		if (hasCredentialsAndDomain()) {
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());
			finalUrlStringBuilder.append("RemoteOffice");

			Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
			if (httpResult != null) {
				// The number tells the parser which service to read the enabled state for; a
				// failed GET or missing settings give false.
				result = xsiParser.parseBroadWorksEnabledServicesXmlResponse(httpResult,
						205);
			}
		}
		return result;
	}

	/**
	 * Get whether mobility is enabled service request.
	 *
	 * @return true if mobility is enabled.
	 */
	public boolean getBroadWorksMobilityEnabledServiceRequest() {
		boolean result = false;
		if (hasCredentialsAndDomain()) {
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());
			finalUrlStringBuilder.append("BroadWorksMobility");

			Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
			if (httpResult != null) {
				// Same request shape as the remote-office check, with the mobility resource and
				// its own service number passed to the parser.
				result = xsiParser.parseBroadWorksEnabledServicesXmlResponse(httpResult,
						208);
			}
		}
		return result;
	}

	/**
	 * Get voice mail service data.
	 *
	 * @return BroadWorksVoiceMailData, null if the request failed.
	 */
	public BroadWorksVoiceMailData getVoiceMailEnabledServiceRequest() {
		BroadWorksVoiceMailData result = null;
		if (hasCredentialsAndDomain()) {
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());
			finalUrlStringBuilder.append("VoiceMessagingManagement");

			Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
			if (httpResult != null) {
				// Unlike the two checks above, this returns the parsed voice mail data itself, or
				// null when settings are missing or the GET fails.
				result = xsiParser.parseVoiceMailEnabledServiceRequest(httpResult,
						214);
			}
		}
		return result;
	}

	/**
	 * Get simultaneous ring personal service request.
	 *
	 * @return SimRingData, null if the request failed.
	 */
	public SimRingData getSimRingServicesRequest() {
		SimRingData result = null;
		if (hasCredentialsAndDomain()) {
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());
			finalUrlStringBuilder.append("SimultaneousRingPersonal");

			Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
			if (httpResult != null) {
				// Returns null when settings are missing or the GET fails, so callers must check
				// before reading the simultaneous-ring data.
				result = xsiParser.parseSimRingServicesXmlResponse(httpResult);
			}
		}
		return result;
	}

	/**
	 * Get Broadworks Anywhere services request.
	 *
	 * @return BroadWorksAnywhereData. null indicates error.
	 */
	public BroadWorksAnywhereData getBroadWorksAnywhereServicesRequest() {
		BroadWorksAnywhereData result = null;
		if (hasCredentialsAndDomain()) {
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());
			finalUrlStringBuilder.append("BroadWorksAnywhere");

			Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
			if (httpResult != null) {
				result = xsiParser.parseBroadWorksAnywhereServicesXmlResponse(httpResult);
				if (result != null) {

					// The enabled flag is worked out from the locations: true as soon as one
					// location is active, false when none are or the list is empty, replacing
					// whatever value the parser set.
					boolean enabled = false;
					for (BroadWorksAnywhereLocData data : result.bwAnywherelocs) {
						if (data.bActive) {
							enabled = true;
							break;
						}
					}
					result.isEnabled = enabled;
				}
			}
		}
		return result;
	}

	/**
	 * Get call settings data containing information about which call settings
	 * are supported.
	 *
	 * @return CallSettingsData instance.
	 */
	public CallSettingsData getCallSettingsSupportedServicesRequest() {
		CallSettingsData result = null;
		if (hasCredentialsAndDomain()) {
			// No service path is appended, so this reads the list of all services instead of one
			// setting.
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());

			Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
			if (httpResult != null) {
				result = xsiParser.parseServicesXmlResponse(httpResult);
			}
		}
		return result;
	}

	/**
	 * Get call settings data containing information about which specific call
	 * setting is supported.
	 *
	 * DoNotDisturb = 200; CallForwardingAlways = 201; CallForwardingNoAnswer =
	 * 202; CallForwardingBusy = 203; CallForwardingNotReachable = 204;
	 * RemoteOffice = 205; CallingLineIDDeliveryBlocking = 206;
	 *
	 * @param type
	 *            Show which settings to check.
	 * @return CallSettingsData instance.
	 */
	public CallSettingsData getCallSettingsServicesRequest(int type) {
		CallSettingsData result = null;
		if (hasCredentialsAndDomain()) {
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());

			// A type outside 200 to 206 appends no path, so the GET goes to the bare services URL
			// while the parser is still given that type.
			if (type == 200) {
				finalUrlStringBuilder.append("DoNotDisturb");
			} else if (type == 201) {
				finalUrlStringBuilder.append("CallForwardingAlways");
			} else if (type == 202) {
				finalUrlStringBuilder.append("CallForwardingNoAnswer");
			} else if (type == 203) {
				finalUrlStringBuilder.append("CallForwardingBusy");
			} else if (type == 204) {
				finalUrlStringBuilder.append("CallForwardingNotReachable");
			} else if (type == 205) {
				finalUrlStringBuilder.append("RemoteOffice");
			} else if (type == 206) {
				finalUrlStringBuilder.append("CallingLineIDDeliveryBlocking");
			}

			Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
			if (httpResult != null) {
				result = xsiParser.parseServicesXmlResponse(httpResult, type);
			}
		}
		return result;
	}

	/**
	 * Get specific Broadworks Anywhere locations data.
	 *
	 * @return BroadWorksAnywhereLocData data. Null indicates error.
	 */
	public BroadWorksAnywhereLocData getBroadWorksAnywhereLocServicesRequest(String tn) {

		BroadWorksAnywhereLocData result = null;

		if (hasCredentialsAndDomain()) {

			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());

			finalUrlStringBuilder.append("BroadWorksAnywhere");
			finalUrlStringBuilder.append("/Location/");
			// The number is appended as it is, with no URL encoding, to address that one location.
			finalUrlStringBuilder.append(tn);

			Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);

			if (httpResult != null) {
				result = xsiParser.parseBroadWorksAnywhereLocServicesXmlResponse(httpResult);
			}
		}
		return result;
	}

	/**
	 * Set Broadworks Anywhere locations data.
	 *
	 * @param locData
	 *            BroadWorksAnywhereLocData.
	 */
	public void putBroadWorksAnywhereLocServicesRequest(String tn,
			BroadWorksAnywhereLocData locData) throws XsiRequestException {

		if (!hasCredentialsAndDomain()) {
			throw new XsiRequestException(ctx.getString(R.string.missing_xsi_settings));
		}

		// Get, put and delete address one location by number, while the POST below goes to the
		// bare "/Location/" path to add a new one.
		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());

			finalUrlStringBuilder.append("BroadWorksAnywhere");
			finalUrlStringBuilder.append("/Location/");
			finalUrlStringBuilder.append(tn);

			// The body is built before sending; a null reply becomes a network-error exception,
			// and a reply that parses as an XsiError raises that error's message.
			String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(locData);
			Reader httpResult = httpRetriever.put(finalUrlStringBuilder.toString() , username, password,
					httpBody);
			if (httpResult == null) {
				throw new XsiRequestException(ctx.getString(R.string.networkerror));
			}
			else
			{
				// Success is assumed whenever the reply does not parse as an XsiError, so an empty
				// or unrelated body counts as success.
				XsiError xsiError = xsiParser.parseErrorInfoXmlResponse(httpResult);
				if (xsiError != null) {
					throw new XsiRequestException(xsiError.getErrorMessage());
				}
			}
	}

	/**
	 * Returns the parsed call log, or null when settings are missing or the GET fails; the request
	 * uses a new HttpRetriever instead of the shared one.
	 */
	public CallLogData getCallLogServiceRequest() {
		CallLogData result = null;
		if (hasCredentialsAndDomain()) {
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultCallLogUrl());

			Reader httpResult = new HttpRetriever().get(finalUrlStringBuilder.toString(), username, password);
			if (httpResult != null) {
				result = xsiParser.parseCallLogXmlResponse(httpResult);
			}
		}
		return result;
	}

	public boolean deleteCallLogRequest() {
		boolean result = false;
		if (!hasCredentialsAndDomain()) {
			return false;
		}
		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultCallLogUrl());
		// Deletes the whole call log at the base call-log URL; the result is whatever the delete
		// call reports, with no reply parsing.
		boolean success = httpRetriever.delete(finalUrlStringBuilder.toString(), username, password);
		result = success;

		return result;
	}

	public boolean deleteUserCallLogRequest(CallLogInfo callLog) {
		boolean result = false;
		if (!hasCredentialsAndDomain()) {
			return false;
		}
		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultCallLogUrl());
		// Received is tested before missed, and any entry that is neither is treated as placed;
		// e.g. a received entry with id 42 targets "received/42".
		if (callLog.isReceived()){
			finalUrlStringBuilder.append("received");		
		}
		else if(callLog.isMissed()) {
			finalUrlStringBuilder.append("missed");		
		}
		else {
			finalUrlStringBuilder.append("placed");	
		}
		finalUrlStringBuilder.append("/");
		finalUrlStringBuilder.append(callLog.getId());
		boolean success = httpRetriever.delete(finalUrlStringBuilder.toString(), username, password);
		result = success;

		return result;
	}

	/**
	 * Add a new Broadworks location.
	 *
	 * @param locData BroadWorksAnywhereLocData.
	 */
	public void postBroadWorksAnywhereLocServicesRequest( BroadWorksAnywhereLocData locData)
			throws XsiRequestException {

		if (!hasCredentialsAndDomain()) {
			throw new XsiRequestException(ctx.getString(R.string.missing_xsi_settings));
		}

		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());

		// No location number is added; the number to create is expected to come from the XML body
		// built from locData.
		finalUrlStringBuilder.append("BroadWorksAnywhere");
		finalUrlStringBuilder.append("/Location/");

		String httpBody = xsiWriter.writeBroadWorksAnywhereLocServicesXml(locData);
		Reader httpResult = httpRetriever.post(finalUrlStringBuilder.toString(), username, password,
				httpBody);

		if (httpResult == null) {
			throw new XsiRequestException(ctx.getString(R.string.networkerror));
		} else {
			XsiError xsiError = xsiParser.parseErrorInfoXmlResponse(httpResult);
			if (xsiError != null) {
				throw new XsiRequestException(xsiError.getErrorMessage());
			}
		}
	}

	/**
	 * Delete specific Broadworks location.
	 *
	 * @param tn pn to delete.
	 *
	 * @return State of command.
	 */
	public boolean deleteBroadWorksAnywhereLocServicesRequest(String tn) {

		boolean result = false;

		if (hasCredentialsAndDomain()) {

			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());

			finalUrlStringBuilder.append("BroadWorksAnywhere");
			finalUrlStringBuilder.append("/Location/");
			finalUrlStringBuilder.append(tn);

			// Returns false both when settings are missing and when the delete fails, with no way
			// to tell the two apart.
			boolean success = httpRetriever.delete(finalUrlStringBuilder.toString() , username, password);
			result = success;
		}

		return result;
	}

	/**
	 * Get mobility service data for the user.
	 *
	 * @return BroadWorksMobilityData, null if the request failed.
	 */
	public BroadWorksMobilityData getBroadWorksMobilityServicesRequest() {
		BroadWorksMobilityData result = null;
		if (hasCredentialsAndDomain()) {
			StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());
			finalUrlStringBuilder.append("BroadWorksMobility");

			Reader httpResult = httpRetriever.get(finalUrlStringBuilder.toString(), username, password);
			if (httpResult != null) {
				// The parsed data feeds both the callback location choice above and callers'
				// settings screens; null means missing settings or a failed GET.
				result = xsiParser.parseBroadWorksMobilityServicesXmlResponse(httpResult);
			}
		}
		return result;
	}

	/**
	 * Set whether anywhere is active.
	 *
	 * @param isActive Whether anywhere is active.
	 */
	public void putBroadWorksAnywhereServicesRequest(boolean isActive) throws XsiRequestException {

		if (!hasCredentialsAndDomain()) {
			throw new XsiRequestException(ctx.getString(R.string.missing_xsi_settings));
		}

		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());
		finalUrlStringBuilder.append("BroadWorksAnywhere");

		// Only the active flag is sent; the locations themselves are changed through the separate
		// location requests.
		String httpBody = xsiWriter.writeBroadWorksAnywhereServicesXml(isActive);
		Reader httpResult = httpRetriever.put(finalUrlStringBuilder.toString(), username, password,
				httpBody);
		if (httpResult == null) {
			throw new XsiRequestException(ctx.getString(R.string.networkerror));
		} else {
			XsiError xsiError = xsiParser.parseErrorInfoXmlResponse(httpResult);
			if (xsiError != null) {
				throw new XsiRequestException(xsiError.getErrorMessage());
			}
		}
	}

	/**
	 * Set mobility service data.
	 *
	 * @param mobilityData Mobility settings to write.
	 */
	public void putBroadWorksMobilityServicesRequest(BroadWorksMobilityData mobilityData)
			throws XsiRequestException {

		if (!hasCredentialsAndDomain()) {
			throw new XsiRequestException(ctx.getString(R.string.missing_xsi_settings));
		}

		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());
		finalUrlStringBuilder.append("BroadWorksMobility");

		// Writes the full mobility settings from the given object, then uses the same error
		// handling as the other PUT requests.
		String httpBody = xsiWriter.writeBroadWorksMobilityServicesXml(mobilityData);
		Reader httpResult = httpRetriever.put(finalUrlStringBuilder.toString(), username, password,
				httpBody);
		if (httpResult == null) {
			throw new XsiRequestException(ctx.getString(R.string.networkerror));
		} else {
			XsiError xsiError = xsiParser.parseErrorInfoXmlResponse(httpResult);
			if (xsiError != null) {
				throw new XsiRequestException(xsiError.getErrorMessage());
			}
		}
	}

	/**
	 * Set voice mail service data.
	 *
	 * @param broadWorksVoiceMailData Voice mail settings to write.
	 */
	
	public void putVoiceMailEnabledServiceRequest(BroadWorksVoiceMailData broadWorksVoiceMailData)
			throws XsiRequestException {

		if (!hasCredentialsAndDomain()) {
			throw new XsiRequestException(ctx.getString(R.string.missing_xsi_settings));
		}

		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());
		finalUrlStringBuilder.append("VoiceMessagingManagement");

		// The voice mail settings object is turned into the request body and sent with PUT; a
		// failure raises XsiRequestException.
		String httpBody = xsiWriter.writeVoiceMailEnabledServiceRequest(broadWorksVoiceMailData);
		Reader httpResult = httpRetriever.put(finalUrlStringBuilder.toString(), username, password,
				httpBody);

		if (httpResult == null) {
			throw new XsiRequestException(ctx.getString(R.string.networkerror));
		} else {
			XsiError xsiError = xsiParser.parseErrorInfoXmlResponse(httpResult);
			if (xsiError != null) {
				throw new XsiRequestException(xsiError.getErrorMessage());
			}
		}
	}

	/**
	 * Set call settings data.
	 *
	 * @param type
	 *            Which setting to write.
	 * @param flag
	 *            Enabled or disabled.
	 * @param data
	 *            Target number for call forward.
	 *
	 * DoNotDisturb = 200; CallForwardingAlways = 201; CallForwardingNoAnswer =
	 * 202; CallForwardingBusy = 203; CallForwardingNotReachable = 204;
	 * RemoteOffice = 205; CallingLineIDDeliveryBlocking = 206;
	 */
	public void putCallSettingsServicesRequest(int type, boolean flag, String data) throws XsiRequestException {

		if (!hasCredentialsAndDomain()) {
			throw new XsiRequestException(ctx.getString(R.string.missing_xsi_settings));
		}

		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());

		// The path mapping must stay in step with the one in getCallSettingsServicesRequest; an
		// unknown type appends nothing and the PUT goes to the bare services URL.
		if (type == 200) {
			finalUrlStringBuilder.append("DoNotDisturb");
		} else if (type == 201) {
			finalUrlStringBuilder.append("CallForwardingAlways");
		} else if (type == 202) {
			finalUrlStringBuilder.append("CallForwardingNoAnswer");
		} else if (type == 203) {
			finalUrlStringBuilder.append("CallForwardingBusy");
		} else if (type == 204) {
			finalUrlStringBuilder.append("CallForwardingNotReachable");
		} else if (type == 205) {
			finalUrlStringBuilder.append("RemoteOffice");
		} else if (type == 206) {
			finalUrlStringBuilder.append("CallingLineIDDeliveryBlocking");
		}

		// The writer gets the same type, so the body matches the chosen service; the flag and
		// target number are passed through as given.
		String httpBody = xsiWriter.writeXmlServices(type, flag, data);
		Reader httpResult = httpRetriever.put(finalUrlStringBuilder.toString(), username, password,
				httpBody);

		if (httpResult == null) {
			throw new XsiRequestException(ctx.getString(R.string.networkerror));
		} else {
			XsiError xsiError = xsiParser.parseErrorInfoXmlResponse(httpResult);
			if (xsiError != null) {
				throw new XsiRequestException(xsiError.getErrorMessage());
			}
		}
	}

	/**
	 * Set simultaneous ring personal.
	 *
	 * @param data SimRingData instance holding data.
	 */
	public void putSimRingServicesRequest(SimRingData data) throws XsiRequestException {

		if (!hasCredentialsAndDomain()) {
			throw new XsiRequestException(ctx.getString(R.string.missing_xsi_settings));
		}

		StringBuilder finalUrlStringBuilder = generateDefaultUrlStringBuilder(getDefaultServicesUrl());
		finalUrlStringBuilder.append("SimultaneousRingPersonal");

		// Writes the full simultaneous-ring settings and reports failure through the same
		// exception path as the other PUT requests.
		String httpBody = xsiWriter.writeSimRingPersonalServicesXml(data);
		Reader httpResult = httpRetriever.put(finalUrlStringBuilder.toString(), username, password,
				httpBody);
		if (httpResult == null) {
			throw new XsiRequestException(ctx.getString(R.string.networkerror));
		} else {
			XsiError xsiError = xsiParser.parseErrorInfoXmlResponse(httpResult);
			if (xsiError != null) {
				throw new XsiRequestException(xsiError.getErrorMessage());
			}
		}
	}

}
