/*
 * Holds the current user's login, SIP, XMPP, XSI and display settings and moves them to and from
 * storage in two forms. writeToJson and parseJson round-trip every field through a JSONObject;
 * each of the three passwords goes through DESUtil with the class key constant in each direction,
 * so only the encrypted hex form is written. toString and parseString handle a shorter
 * newline-separated text of phone number, password and remember flag. equals compares only the
 * phone number, against either another UserInfo or a plain String.
 */
package com.welmelin.android.common.bo;

import com.belrito.android.common.deprecated.DESUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which holds information about the current user.
 */
@Deprecated
public class UserInfo implements Serializable {
    /**
     * Auto generated serial version UID.
     */
    private static final long               serialVersionUID        = 1;

    /**
     * Key string used in encrypting/decrypting the user password.
     */
    private static final String             password_keyString      = "PLACEHOLDER_PASSWORD_KEY";

    /**
     * User mobile phone number.
     */
    private String                          phoneNumber;

    /**
     * User password.
     */
    private String                          password;

    /**
     * True/false depending on if the password should be remembered or not.
     */
    private boolean                         rememberPassword        = false;

    /**
     * True/false depending on if the auto-signin option.
     */
    private boolean                         autoSignin              = false;

    /**
     * User SIP uri.
     */
    private String                          sipUri;

    /**
     * User tel SIP uri.
     */
    private String                          telUri;

    /**
     * User status message.
     */
    private String                          status;

    /**
     * User mood message.
     */
    private String                          mood;

    /**
     * User note message.
     */
    private String                          note;

    /**
     * Home page URL.
     */
    private String                          homepage;

    /* XMPP STARTS */
    /**
     * User's XMPP contact uri.
     */
    private String                          xmppUri;

    /**
     * User's XMPP account.
     */
    private String                          xmppAccount;

    /**
     * User's XMPP password.
     */
    private String                          xmppPassword;

    /**
     * User's XMPP domain.
     */
    private String                          xmppDomain;

    // specifies XSI account username
    private String                          xsiAccount;

    // specifies XSI account password
    private String                          xsiPassword;

    // specifies the subscription status for the user
    public static final int                 SUBSCRIPTION_STATUS_ALLOW = 0;
    public static final int                 SUBSCRIPTION_STATUS_DECLINE = 1;
    public static final int                 SUBSCRIPTION_STATUS_ASK = 2;
    /**
     * Starts at ASK until set or read from JSON; setSubscriptionStatus and parseJson accept any
     * int, not only these three values.
     */
    private int                             subscriptionStatus = SUBSCRIPTION_STATUS_ASK;
    // XMPP ENDS

    // URL for the DMGMT server: http[s]://host:port
    private String                          dmgmtURI;

    /**
     * Used to check if the contact status icon is already updated
     */
    private String                          statusIconETag          = null;

    /**
     * True/false depending on if the chat time should be displayed in
     * conversations or not.
     */
    private boolean                         chatTime                = true;

    /**
     * Block contact setting.
     */
    private boolean                         blockContact            = true;

    /**
     * True/false depending if the message sound alert is on for this contact
     * or not.
     */
    private boolean                         messageSound            = true;



    public int getSubscriptionStatus() {
        return subscriptionStatus;
    }

    public void setSubscriptionStatus(int subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public String getHomepage() {
        return homepage;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    /**
     * Getter for phone number.
     * 
     * @return
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Setter for phone number.
     * 
     * @return
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Getter for password.
     * 
     * @return
     */
    public String getPassword() {
        return password;
    }

    /**
     * Setter for password.
     * 
     * @return
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Getter for getRememberPassword.
     * 
     * @return
     */
    public boolean getRememberPassword() {
        return this.rememberPassword;
    }

    /**
     * Setter for getRememberPassword.
     * 
     * @return
     */
    public void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    /**
     * Getter for AutoSignin.
     * 
     * @return
     */
    public boolean getAutoSignin() {
        return this.autoSignin;
    }

    /**
     * Setter for AutoSignin.
     * 
     * @return
     */
    public void setAutoSignin(boolean autoSignin) {
        this.autoSignin = autoSignin;
    }

    /**
     * Getter for SipUri.
     * 
     * @return
     */
    public String getSipUri() {
        return this.sipUri;
    }

    /**
     * Setter for SipUri.
     * 
     * @return
     */
    public void setSipUri(String sipUri) {
        this.sipUri = sipUri;
    }

    /**
     * Getter for TelUri.
     * 
     * @return
     */
    public String getTelUri() {
        return this.telUri;
    }

    /**
     * Setter for TelUri.
     * 
     * @return
     */
    public void setTelUri(String telUri) {
        this.telUri = telUri;
    }

    /**
     * Getter for Status.
     * 
     * @return
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Setter for Status.
     * 
     * @return
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Getter for Mood.
     * 
     * @return
     */
    public String getMood() {
        return this.mood;
    }

    /**
     * Setter for Mood.
     * 
     * @return
     */
    public void setMood(String mood) {
        this.mood = mood;
    }

    /**
     * Getter for Note.
     * 
     * @return
     */
    public String getNote() {
        return this.note;
    }

    /**
     * Setter for Note.
     * 
     * @return
     */
    public void setNote(String note) {
        this.note = note;
    }

    public boolean isChatTime() {
        return this.chatTime;
    }

    public void setChatTime(boolean chatTime) {
        this.chatTime = chatTime;
    }

    public boolean isBlockContact() {
        return blockContact;
    }

    public void setBlockContact(boolean blockContact) {
        this.blockContact = blockContact;
    }

    public boolean isMessageSound() {
        return this.messageSound;
    }

    public void setMessageSound(boolean messageSound) {
        this.messageSound = messageSound;
    }

    /**
     * Setter for the ETag which is a unique key for the user status icon.
     * 
     * @param eTag
     */
    public void setStatusIconETag(String eTag) {
        statusIconETag = eTag;
    }

    /**
     * Getter for the ETag which is a unique key for the user status icon.
     * 
     * @return
     */
    public String getStatusIconETag() {
        return statusIconETag;
    }

    /**
     * Getter for XMPP SIP URI.
     * @return xmpp uri
     */
    public String getXmppUri() {
        return xmppUri;
    }

    /**
     * Setter for XMPP SIP URI.
     * @param xmppUri xmpp uri
     */
    public void setXmppUri(String xmppUri) {
        this.xmppUri = xmppUri;
    }

    /**
     * Getter for XMPP Account.
     */
    public String getXMPPAccount() {
        return xmppAccount;
    }

    /**
     * Setter for XMPP Account.
     */
    public void setXMPPAccount(String account) {
        this.xmppAccount = account;
    }

    /**
     * Getter for XMPP Password
     */
    public String getXMPPPassword() {
        return xmppPassword;
    }

    /**
     * Setter for XMPP password
     */
    public void setXMPPPassword(String password) {
        this.xmppPassword = password;
    }

    /**
     * Getter for XMPP domain
     * 
     * @return XMPP domain
     */
    public String getXMPPDomain() {
        return xmppDomain;
    }

    /**
     * Setter for XMPP domain
     * 
     * @param xmppDomain XMPP domain
     */
    public void setXMPPDomain(String xmppDomain) {
        this.xmppDomain = xmppDomain;
    }

    /**
     * Getter for XSI account username
     * 
     * @return XSI account username
     */
    public String getXSiAccount() {
        return this.xsiAccount;
    }

    /**
     * Setter for XSI account username
     * 
     * @param account XSI account username
     */
    public void setXSiAccount(String account) {
        this.xsiAccount = account;
    }

    /**
     * Getter for XSI account password
     * 
     * @return XSI account password
     */
    public String getXSiPassword() {
        return this.xsiPassword;
    }

    /**
     * Setter for XSI account password
     * 
     * @param password XSI account password
     */
    public void setXSiPassword(String password) {
        this.xsiPassword = password;
    }

    /**
     * Getter for DMGMT server URI
     * 
     * @return dmgmtURI DMGMT server URI
     */
    public String getDMGMTUri() {
        return this.dmgmtURI;
    }

    /**
     * Setter for DMGMT server URI
     * 
     * @param dmgmtURI DMGMT server URI
     */
    public void setDMGMTUri(String dmgmtURI) {
        this.dmgmtURI = dmgmtURI;
    }

    @Override
    public String toString() {
        // Writes phoneNumber, password, the remember flag as "1" or "0", and dmgmtURI on four
        // lines; a null phone number or password becomes an empty line, while a null dmgmtURI is
        // appended as the text "null", e.g. phone "123", no password, remember on gives
        // "123\n\n1\nnull".
        StringBuilder builder = new StringBuilder(phoneNumber != null ? phoneNumber : "");
        builder.append('\n');
        if (password != null) {
            builder.append(password);
        }
        builder.append('\n');
        builder.append(rememberPassword ? "1" : "0");
        builder.append('\n');
        builder.append(dmgmtURI);

        return builder.toString();
    }

    /**
     * Parses a String and sets the result to the fields of this object.
     * 
     * @param format Input String to be parsed.
     */
    public void parseString(String format) {
        // phoneNumber<newline>password<newline>rememberPassword
        String[] p = format.split("\n");
        // Reads only the first three lines, so the dmgmtURI written by toString is ignored. An
        // empty password line survives split because only trailing empty strings are dropped;
        // fewer than three parts makes the indexing throw.
        this.phoneNumber = p[0];
        this.password = p[1];
        // Any value other than exactly "1" reads as false.
        this.rememberPassword = p[2].equals("1");
    }

    /**
     * Compares to strings or another object by comparing current phone number with the target.
     * 
     * @return
     */
    @Override
    public boolean equals(Object phoneNumber) {
        // Returns false whenever this phone number is null, whatever the argument.
        if (this.phoneNumber == null) {
            return false;
        }

        // A String argument is compared directly with the phone number, e.g. a UserInfo with phone
        // "123" equals "123".
        if (phoneNumber instanceof String) {
            return this.phoneNumber.equals(phoneNumber);
        }
        else if (phoneNumber instanceof UserInfo) {
            return this.phoneNumber.equals(((UserInfo) phoneNumber).phoneNumber);
        }

        return false;
    }

    /**
     *     Parses the data received in the JSON object and saves the information.
     * 
     * @param data        The JSON object to be parsed and put the values in current object.
     * @throws JSONException    in case can't read the JSON object.
     */
    public void parseJson(JSONObject data) throws JSONException {
        String value;

        // Optional string keys become null when absent; the boolean and int keys below are read
        // with getBoolean and getInt, which throw JSONException if the key is missing.
        this.phoneNumber = (data.has("phoneNumber")) ? data.getString("phoneNumber") : null;
        this.password = (data.has("password")) ? data.getString("password") : null;

        // The stored value is the hex that writeToJson produced, so it is decrypted with the same
        // key constant.
        if (password != null) {
            // decrypt password
            password = DESUtil.decrypthexstring(password_keyString, password);
        }

        this.sipUri = (data.has("sipUri")) ? data.getString("sipUri") : null;
        this.telUri = (data.has("telUri")) ? data.getString("telUri") : null;

        this.rememberPassword = data.getBoolean("rememberPassword");
        this.autoSignin = data.getBoolean("autoSignin");

        this.status = (data.has("status")) ? data.getString("status") : null;
        this.mood = (data.has("mood")) ? data.getString("mood") : null;
        this.note = (data.has("note")) ? data.getString("note") : null;

        blockContact = data.getBoolean("blockContact");
        this.chatTime = data.getBoolean("chatTime");
        this.messageSound = data.getBoolean("messageSound");
        // Replaces the ASK default with the stored int.
        subscriptionStatus = data.getInt("subscriptionStatus");
        value = (data.has("xmppUri")) ? data.getString("xmppUri") : null;
        this.xmppUri = value;

        value = (data.has("xmppAccount")) ? data.getString("xmppAccount") : null;
        this.xmppAccount = value;

        value = (data.has("xmppPassword")) ? data.getString("xmppPassword") : null;
        // decrypt password
        if (value != null) {
            value = DESUtil.decrypthexstring(password_keyString, value);
        }

        this.xmppPassword = value;

        value = (data.has("xmppDomain")) ? data.getString("xmppDomain") : null;
        this.xmppDomain = value;
        
        value = (data.has("xsiAccount")) ? data.getString("xsiAccount") : null;
        this.xsiAccount = value;
        
        // Same decrypt step as for the login and XMPP passwords.
        value = (data.has("xsiPassword")) ? data.getString("xsiPassword") : null;
        if (value != null) {
        	value = DESUtil.decrypthexstring(password_keyString,  value);
        }
        
        this.xsiPassword = value;
        
        value = (data.has("dmgmtURI")) ? data.getString("dmgmtURI") : null;
        this.dmgmtURI = value;
    }

    /**
     * 	Writes all the user information to JSON object.
     *
     * @param jsonObject	The JSON object to be filled with user data.
     * @throws JSONException	in case an error occurs while trying to add
     * 		user data to the JSON object.
     */
    public void writeToJson(JSONObject jsonObject) throws JSONException {

        String temp;
        // org.json drops a key when it is put with a null value, which is why parseJson checks
        // has() before each string field; the booleans and the int are always written, so
        // parseJson can read them with no has() check.
        jsonObject.put("phoneNumber", phoneNumber);

        // encrypt password
        temp = password;
        // Only the encrypted hex of the password is stored; a null password writes no key.
        if (temp != null) {
            temp = DESUtil.encrypthexstring(password_keyString, temp);
        }

        jsonObject.put("password", temp);

        jsonObject.put("sipUri", sipUri);
        jsonObject.put("telUri", telUri);
        jsonObject.put("rememberPassword", rememberPassword);
        jsonObject.put("autoSignin", autoSignin);
        jsonObject.put("status", status);
        jsonObject.put("mood", mood);
        jsonObject.put("note", note);

        jsonObject.put("blockContact", blockContact);
        jsonObject.put("chatTime", chatTime);
        jsonObject.put("messageSound", messageSound);
        jsonObject.put("subscriptionStatus", subscriptionStatus);

        jsonObject.put("xmppUri", xmppUri);
        jsonObject.put("xmppAccount", xmppAccount);

        // encrypt password
        temp = xmppPassword;
        // The XMPP password is encrypted with the same key before it is stored.
        if (temp != null) {
            temp = DESUtil.encrypthexstring(password_keyString, temp);
        }

        jsonObject.put("xmppPassword", temp);
        jsonObject.put("xmppDomain", xmppDomain);
        jsonObject.put("xsiAccount", xsiAccount);
        
        // encrypt password
        temp = xsiPassword;
        // The XSI password gets the same treatment, so all three passwords round-trip through
        // parseJson's matching decrypt steps.
        if (temp != null) {
            temp = DESUtil.encrypthexstring(password_keyString, temp);
        }
        
        jsonObject.put("xsiPassword", temp);
        
        jsonObject.put("dmgmtURI", dmgmtURI);
    }
}
