/*
 * Collects a new contact's messaging ID, display name, home and conference numbers, two PINs and a
 * web URL, and starts ContactTask with them once they pass validation. When the messaging ID field
 * loses focus, its listener rewrites the text to add a missing domain for XMPP, or a missing
 * "sip:" prefix and domain for SIP Simple. Tapping OK reads every field again, requires at least
 * one identifier, checks the ID's characters and format, refuses one's own account or an existing
 * contact, and limits the display name to 100 characters before starting ContactTask. Cancel only
 * finishes the activity.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.ActivityBase;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.util.UsernameDomainItem;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Add contact activity
 */
public class ContactAddActivity extends ActivityBase implements View.OnClickListener {
    private static final String TAG = "ContactAddActivity";
    private EditText editDisplayName;
    private EditText editMessagingId;
    private Button spinnerGroup;
    /**
     * Passed unchanged to ContactTask as the contact's group; the only assignment in this class
     * sets it to null, so it always reaches ContactTask as null.
     */
    private Group currentGroup;

    private EditText homeNumberEditText;
    private EditText confNumberEditText;
    private EditText pin1EditText;
    private EditText pin2EditText;
    private EditText webUrlEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, otherwise the
        // call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_add_dialog);
        // Add title bar
        TextView dialogTitle = (TextView) findViewById(R.id.app_title_bar_text_id);
        // The title is set only when the layout provides the title bar view.
        if (dialogTitle != null) {
            dialogTitle.setText(R.string.addcontact);
        }
        spinnerGroup = (Button) findViewById(R.id.spinnergroup);
        TextView tvgroup = (TextView) findViewById(R.id.group);
        editDisplayName = (EditText) findViewById(R.id.displayname);
        // initiate other field for dialog layout
        homeNumberEditText = (EditText) findViewById(R.id.homePhoneEditText);
        confNumberEditText = (EditText) findViewById(R.id.confNumberEditText);
        pin1EditText = (EditText) findViewById(R.id.pin1EditText);
        pin2EditText = (EditText) findViewById(R.id.pin2EditText);
        webUrlEditText = (EditText) findViewById(R.id.webUrlEditText);

        editMessagingId = (EditText) findViewById(R.id.chat_id);
        // onClick builds the lookup URI again from the field text with the same XMPP domain rule,
        // so it does not depend on this listener having run.
        setupMessagingIdLostFocusListener(editMessagingId); // add sip: prefix and domain
        final Button buttonok = (Button) findViewById(R.id.ok);
        final Button buttonCancel = (Button) findViewById(R.id.cancel);
        buttonok.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        // The group picker and its label are hidden, so no group can be chosen on this screen.
        spinnerGroup.setVisibility(View.GONE);
        tvgroup.setVisibility(View.GONE);
    }

    /**
     * Gaining focus leaves username null, so that event takes the empty branch and only logs. XMPP
     * is checked before SIP Simple and only one branch runs; with neither mode on, the text stays
     * as typed.
     */
    private void setupMessagingIdLostFocusListener(final EditText editMessagingId) {
        if (editMessagingId != null) {
            View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String username = null;
                    if (!hasFocus) {
                        username = editMessagingId.getText()
                                .toString();
                    }
                    if (TextUtils.isEmpty(username)) {
                        Log.i(TAG,
                                "setupMessagingIdLostFocusListener()#onFocusChange()#    username is empty");
                    } else {
                        UsernameDomainItem usernameDomainItem = new UsernameDomainItem(username);
                        String userPart = usernameDomainItem.getUsername();
                        // XMPP IDs only get a domain, never a prefix.
                        if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                            if (!usernameDomainItem.hasDomain()) {
                                addDefaultDomain(userPart);

                            }
                        } /* SIP Simple */
                        else if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
                            // The prefix step runs first because the domain step appends to
                            // userPart, which by then holds the prefixed form; for a username part
                            // "bob" with neither prefix nor domain, the field becomes "sip:bob"
                            // and then "sip:bob@" plus the configured SIP domain.
                            if (!usernameDomainItem.hasPrefix()) {
                                userPart = addSipPrefix(userPart);
                            } else {
                                // An existing prefix is put back in front so the domain step below
                                // appends to the full prefixed form.
                                userPart = usernameDomainItem.getPrefix() + ":" + userPart;
                                editMessagingId.setText(userPart);
                            }
                            if (!usernameDomainItem.hasDomain()) {
                                addDefaultSipDomain(userPart);
                            } else {
                                userPart = userPart + "@" + usernameDomainItem.getDomain();
                                editMessagingId.setText(userPart);
                            }
                        }
                    }

                }

                // The domain comes from the text after the first '@' of the configured XMPP user
                // name when it has one, else from the configured XMPP domain; for a user name
                // "me@d" and username part "bob", the field becomes "bob@d".
                private void addDefaultDomain(String userPart) {
                    // add default domain-XMPP
                    String user = ClientCommonApplication.getInstance()
                            .getUCConfiguration().getXmppUserName();
                    String defaultXmppDomain = ClientCommonApplication.getInstance()
                            .getUCConfiguration().getXmppDomain();
                    if (!TextUtils.isEmpty(user) && user.indexOf("@") > -1) {
                        defaultXmppDomain = user.substring(user.indexOf("@") + 1);
                    }
                    String newUserName = userPart + "@" + defaultXmppDomain;
                    editMessagingId.setText(newUserName);
                }

                private String addSipPrefix(String userPart) {
                    // add sip: prefix
                    String newUserName = "sip:" + userPart;
                    editMessagingId.setText(newUserName);
                    return newUserName;
                }

                // Appends the configured SIP domain to whatever userPart holds, including any
                // prefix already added.
                private String addDefaultSipDomain(String userPart) {
                    String defaultSipDomain = ClientCommonApplication.getInstance()
                            .getUCConfiguration().getDomain();
                    String newUserName = userPart + "@" + defaultSipDomain;
                    editMessagingId.setText(newUserName);
                    return newUserName;
                }
            };
            editMessagingId.setOnFocusChangeListener(onFocusChangeListener);
        }
    }

    /**
     * For OK, every failed check shows a toast and returns, leaving the screen open with the input
     * intact so it can be corrected.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel) {
            finish();
        } else if (view.getId() == R.id.ok) {
            ContextUtils.hideSoftInput(this, editDisplayName);
            String idName = editMessagingId.getEditableText()
                    .toString();

            String homePhone = homeNumberEditText.getEditableText()
                    .toString();
            String conferencePhone = confNumberEditText.getEditableText()
                    .toString();
            String pin1 = pin1EditText.getEditableText()
                    .toString();
            String pin2 = pin2EditText.getEditableText()
                    .toString();
            String webUrl = webUrlEditText.getEditableText()
                    .toString();

            // Stays null when no messaging ID is entered, so ContactTask then gets a phone-only
            // contact with a null jid.
            String sipUri = null;
            // check if one of the numbers is set
            if (TextUtils.isEmpty(idName) && TextUtils.isEmpty(conferencePhone)
                    && TextUtils.isEmpty(homePhone)) {

                // Display name, PINs and URL alone are not enough: the messaging ID, the
                // conference number or the home number must be filled.
                Toast.makeText(ContactAddActivity.this,
                        getString(R.string.please_input_contact_phone), Toast.LENGTH_SHORT)
                        .show();

            } else {
                // Both flags are read once; when both are on, XMPP decides which URI is built, and
                // either manager can report an existing contact.
                boolean xmppEnabled = ClientCommonApplication.getInstance()
                        .isXmppEnabled();
                boolean sipSimpleEnabled = ClientCommonApplication.getInstance()
                        .isSipSimpleEnabled();

                // check messaging ID
                if (!TextUtils.isEmpty(idName)) {
                    // An ID needs XMPP with confirmed parameters or SIP Simple; otherwise it is
                    // refused before any format check.
                    if (xmppEnabled) {
                        if (!ClientCommonApplication.getInstance()
                                .getXmppManager().hasConfirmedParams()) {
                            String msg = getString(R.string.xmppremind);
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }

                    } else if (!sipSimpleEnabled) {
                        String msg = getString(R.string.contact_addfalse,
                                ContactUtils.getContactIndenty(idName));
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (currentGroup == null) {
                        currentGroup = null;
                    }
                    // The whole ID must consist of letters, digits and the listed symbols; "bob
                    // smith" fails because of its space, while "sip:bob@host" passes.
                    Pattern pattern = Pattern.compile("^[A-Za-z0-9+=@:#$%^&._\\-*]+$");
                    Matcher matcher = pattern.matcher(idName);
                    if (!matcher.find()) {
                        Toast.makeText(ContactAddActivity.this,
                                getString(R.string.invalidcontactname), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // An '@' after the first character means the ID must also match the e-mail or
                    // SIP URI pattern of StringUtils; an ID that starts with '@' skips this check.
                    if (idName.indexOf("@") > 0 && !StringUtils.isMatchEMail(idName)
                            && !StringUtils.isMatchSipUri(idName)) {

                        Toast.makeText(ContactAddActivity.this,
                                getString(R.string.invalidcontactname), Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }
                    // prepare sipUri to detect if the contact already exists
                    if (xmppEnabled) {
                        // A full address is used as typed; a bare name gets the same domain rule
                        // as the focus listener, combined through the uri string resource.
                        if (idName.indexOf("@") > 0) {
                            sipUri = idName;
                        } else {
                            // add default domain-XMPP
                            String user = ClientCommonApplication.getInstance()
                                    .getUCConfiguration().getXmppUserName();
                            String xmppDomain = ClientCommonApplication.getInstance()
                                    .getUCConfiguration().getXmppDomain();
                            if (!TextUtils.isEmpty(user) && user.indexOf("@") > -1) {
                                xmppDomain = user.substring(user.indexOf("@") + 1);
                            }
                            sipUri = getString(R.string.uri, idName, xmppDomain);
                        }
                        // check if the user is adding oneself as contact
                        UCConfiguration config = ClientCommonApplication.getInstance()
                                .getUCConfiguration();
                        String username = config.getXmppUserName();
                        // Compared without regard to case with the configured XMPP user name, so
                        // one's own account cannot be added.
                        if (sipUri.equalsIgnoreCase(username)) {
                            Toast.makeText(this, getString(R.string.contactownerremind),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                    } else {
                        // Both the entered ID and the own SIP user name go through getSipUri, so
                        // the comparison sees them in the same prefix and domain form.
                        sipUri = getSipUri(idName);
                        String ownSipUri = getOwnSipUri();
                        if (sipUri.equalsIgnoreCase(ownSipUri)) {
                            Toast.makeText(this, getString(R.string.contactownerremind),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            return;
                        }
                    }

                    // A match in either enabled mode stops the add; the toast shows the field text
                    // as typed, not the normalised URI.
                    boolean contactExists = (xmppEnabled && ClientCommonApplication
                            .getInstance().getXmppContactManager()
                            .findContact(sipUri) != null) || (sipSimpleEnabled && ClientCommonApplication
                            .getInstance().getSipSimpleManager()
                            .isExistingContact(sipUri));
                    if (contactExists) {
                        Toast.makeText(
                                this,
                                getString(R.string.search_exists, editMessagingId.getText()
                                        .toString()), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                String displayName = editDisplayName.getEditableText()
                        .toString();

                // Checked only after the ID checks pass; an empty display name is accepted.
                if (displayName.length() > 100) {
                    Toast.makeText(ContactAddActivity.this,
                            getString(R.string.contactdisplaynametoolong), Toast.LENGTH_SHORT)
                            .show();
                } else if (sipSimpleEnabled || ClientCommonApplication.getInstance().getXmppContactManager()
                        .getAddressbook().canUploadAddressBook()) {
                    // The task starts for SIP SIMPLE, or when the address book can be uploaded;
                    // otherwise the tap shows nothing.
                    ContactTask contactTask = new ContactTask(this,
                            sipUri,
                            displayName,
                            homePhone,
                            conferencePhone,
                            pin1,
                            pin2,
                            webUrl,
                            currentGroup);
                    // ContactTask shows a progress dialog, performs the add and, on success,
                    // finishes this activity from onPostExecute.
                    contactTask.execute();
                }
            }
        }
    }

    private String getOwnSipUri() {
        String ownSipUri = ClientCommonApplication.getInstance().getUCConfiguration()
                .getSipUserName();
        ownSipUri = getSipUri(ownSipUri);
        return ownSipUri;
    }

    /**
     * Adds "sip:" unless that text occurs anywhere in the value, and "@" plus the configured SIP
     * domain unless an '@' is present; "bob" becomes "sip:bob@" followed by the domain, while
     * "sip:bob@host" comes back unchanged.
     */
    private String getSipUri(String sipUri) {
        if (!sipUri.contains("sip:")) {
            sipUri = "sip:" + sipUri;
        }
        if (!sipUri.contains("@")) {
            sipUri = sipUri + "@"
                    + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
        }
        return sipUri;
    }

    /**
     * Shows each group by its name instead of the ArrayAdapter default of toString. Positions
     * index both the superclass list and groups, so both must be the same list, as the constructor
     * passes it.
     */
    public class GroupListAdapter extends ArrayAdapter<Group> {
        private List<Group> groups;

        public GroupListAdapter(Context context, List<Group> groups) {
            super(context, android.R.layout.simple_spinner_item, groups);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            this.groups = groups;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                TextView tv = (TextView) view;
                Group group = groups.get(position);
                tv.setText(group.getName());
            }
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The row is built by getView with the simple_spinner_item layout, which is a
            // TextView, so the cast holds.
            View view = super.getView(position, convertView, parent);
            if (view != null) {
                TextView tv = (TextView) view;
                Group group = groups.get(position);
                tv.setText(group.getName());
            }
            return view;
        }
    }

    /**
     * Runs on every start, not only on creation, so returning to the screen always shows the
     * single-contact editor with the phone-book list hidden.
     */
    @Override
    protected void onStart() {
        super.onStart();
        View contact = findViewById(R.id.edit_single_contact);
        contact.setVisibility(View.VISIBLE);
        View listcontacts = findViewById(R.id.display_phone_book_list);
        listcontacts.setVisibility(View.GONE);
    }
}
