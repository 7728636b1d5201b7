/*
 * Shows one contact's details and lets the user call, chat, add to or remove from favorites, edit
 * or delete that contact. initContact resolves the contact from the intent's EXTRA_FROM string and
 * stores it in the contact field, which nearly every other method reads and branches on by runtime
 * type. initView then inflates the layout, onInitControls binds the views and registers this
 * activity for contact changes, and onInitData fills the views and, for an ExtendedContact, starts
 * a background directory sync. The editMode flag switches the layout between read-only text and
 * edit fields. onContactDataChanged looks the contact up again and repaints it on the main thread
 * through handler.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.contacts.ContactInfo;
import com.belrito.android.common.contacts.ContactsData;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.android.sipsimple.SipSimpleUserPresenceState;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.GeoLocation;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.EditFailedException;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.ActivityBase;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.bo.XMPPContact;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.module.OnContactDataChangedEventListener;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Every button is routed to onClick through View.OnClickListener.
 * OnContactDataChangedEventListener lets the XMPP contact manager push changes; registration
 * happens at the end of onInitControls and is undone in onDestroy.
 */
public class ViewContactActivity extends ActivityBase implements
        View.OnClickListener, OnContactDataChangedEventListener {
    /**
     * Per-instance tag; ContactManageTask prefixes its own tag with this value.
     */
    private final String TAG = Log.getTagUI(ViewContactActivity.class);

    /**
     * Command codes for ContactManageTask; its doInBackground acts only on CONTACT_COMMAND_REMOVE
     * and returns false for every other value.
     */
    public static final int CONTACT_COMMAND_CHAT = 1002;
    public static final int CONTACT_COMMAND_REMOVE = 1005;
    public static final int CONTACT_COMMAND_DELETE_LOGS = 1017;
    public static final int CONTACT_COMMAND_ADD_FAVORITE = 1018;
    public static final int CONTACT_COMMAND_REMOVE_FAVORITE = 1019;
    public static final int CONTACT_COMMAND_CONTACT_CARD = 1013;
    public static final int CONTACT_COMMAND_SUBSCRIBE = 1014;
    public static final int CONTACT_COMMAND_UNSUBSCRIBE = 1015;

    /**
     * View references from here down are assigned only in onInitControls, after setContentView in
     * initView, and stay null before that.
     */
    private ImageView avatar;
    private ImageView imgstatus;
    private TextView nametxt;
    private TextView freetxt;
    private TextView location_text;
    private TextView chat_id;

    private TextView chat_link;
    private TextView tv_phoneno;

    private TextView sip_phone;
    private TextView conf_phone;
    private TextView conf_pin1;
    private TextView conf_pin2;
    private TextView home_phone;
    private TextView work_phone;
    private TextView mobile_phone;
    private TextView ext_phone;
    private TextView weburl;
    private TextView favorites_text;

    /**
     * Edit fields that are visible only in edit mode. On entering edit mode each is seeded from
     * the matching read-only view, and on leaving it each is emptied.
     */
    private EditText displayname_edit;
    private EditText conf_phone_edit;
    private EditText conf_pin1_edit;
    private EditText conf_pin2_edit;
    private EditText home_phone_edit;
    private EditText weburl_edit;

    /**
     * Voice and video buttons for each number kind; onClick identifies them by reference
     * comparison. The video buttons are hidden in initContactData unless LicenseManager reports a
     * video licence.
     */
    private Button voice_call_sip;
    private Button video_call_sip;
    private Button voice_call_conf;
    private Button video_call_conf;
    private Button voice_call_home;
    private Button video_call_home;
    private Button voice_call_work;
    private Button video_call_work;
    private Button voice_call_mobile;
    private Button video_call_mobile;
    private Button voice_call_ext;
    private Button video_call_ext;

    private Button btnchat;
    private Button favorites_button;
    private Button ok_button;
    private Button cancel_button;

    /**
     * One row per number kind. updateLayout shows or hides each row from the contact's data and
     * the edit state, and initContactData later decides sip_layout on its own.
     */
    private RelativeLayout sip_layout;
    private RelativeLayout conf_layout;
    private RelativeLayout home_layout;
    private RelativeLayout work_layout;
    private RelativeLayout mobile_layout;
    private RelativeLayout extension_layout;
    private RelativeLayout weburl_layout;
    private RelativeLayout chat_layout;
    private RelativeLayout favorites_layout;

    /**
     * Button bars inside the rows. They are hidden in edit mode, and edit_buttons (OK and Cancel)
     * is shown in their place.
     */
    private LinearLayout sip_buttons;
    private LinearLayout conf_buttons;
    private LinearLayout home_buttons;
    private LinearLayout work_buttons;
    private LinearLayout mobile_buttons;
    private LinearLayout ext_buttons;
    private LinearLayout chat_buttons;
    private LinearLayout edit_buttons;

    /**
     * Contact being displayed: an XMPPContact, SipSimpleContact, ExtendedContact or another
     * Contact subtype. It is replaced by initContact and onContactDataChanged, and
     * ContactManageTask reads it from its background thread.
     */
    private Contact contact;
    /**
     * Fetched in onCreate before initContact runs, because initContactData uses it to load XMPP
     * avatars.
     */
    private XmppAvatarManager xmppAvatarManager;

    /**
     * True while the edit fields are shown. setEditMode is the normal way to change it;
     * ContactManageTask clears it directly just before finishing. onBackPressed reads it to leave
     * edit mode instead of closing the screen.
     */
    private boolean editMode = false;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper; onContactDataChanged posts view updates here from whatever thread delivers the
     * change.
     */
    private Handler handler = new Handler();

    protected ListView contactListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a logged-in session the screen finishes at once and setContentView is never
        // reached.
        if (ClientCommonApplication.getInstance().isLoggedIn()) {
            xmppAvatarManager = ClientCommonApplication.getInstance()
                    .getXmppAvatarManager();
            // initContact either builds the views or finishes the activity.
            initContact();
        } else {
            finish();
        }
    }

    /**
     * Resolves the contact from the EXTRA_FROM extra. The enabled mode decides the lookup: XMPP
     * first tries the string as an XMPP URI and then as a numeric address-book id; SIP SIMPLE
     * looks it up as a SIP SIMPLE contact. Any failed resolution finishes the activity; otherwise
     * initView builds the screen.
     */
    private void initContact() {
        String uri = getIntent().getStringExtra(
                "com.belrito.android.common.activity.EXTRA_FROM");
        // XMPP is checked before SIP SIMPLE, so when both are enabled only the XMPP lookup runs.
        if (ClientCommonApplication.getInstance().isXmppEnabled()) {
            contact = ClientCommonApplication.getInstance()
                    .getXmppContactManager().findContactByXmppUri(uri);

            // This fallback runs only when the URI lookup found nothing. For example, an extra
            // "42" that matches no URI becomes address-book id 42. A non-numeric string throws
            // NumberFormatException, which is caught here along with any exception from the
            // lookup, and the activity finishes.
            if (contact == null)
                try {
                    int resourceId = Integer.parseInt(uri);
                    contact = ClientCommonApplication.getInstance()
                            .getXmppContactManager().getAddressbook()
                            .getContactById(resourceId);
                } catch (Exception e) {
                    finish();
                    return;
                }
        } else if (ClientCommonApplication.getInstance().isSipSimpleEnabled()) {
            // No numeric fallback exists on this path; an unknown URI leaves contact null.
            contact = ClientCommonApplication.getInstance().getSipSimpleManager()
                    .getSipSimpleContact(uri);
        }

        // When neither mode is enabled, contact keeps its previous value: null on a first launch,
        // or the earlier contact after onNewIntent.
        if (contact == null)
            finish();
        else
            initView();
    }

    /**
     * Reuses this instance for a new contact. After setIntent, getIntent in initContact returns
     * the new extra, and initView rebuilds the whole layout from scratch.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (ClientCommonApplication.getInstance().isLoggedIn()) {
            // Must come before initContact, which reads the extra through getIntent.
            setIntent(intent);
            initContact();
        } else {
            finish();
        }
    }

    /**
     * The order matters: views exist only after setContentView, onInitControls looks them up, and
     * only then can onInitData write into them.
     */
    private void initView() {
        setContentView(onGetLayoutResId());
        onInitControls();
        onInitData();
    }

    /**
     * Subclasses can override this to supply another layout. That layout must contain every id
     * onInitControls looks up, because each result is cast and many are dereferenced at once.
     */
    protected int onGetLayoutResId() {
        return R.layout.xmppbuddy_contact;
    }

    /**
     * In edit mode, the first Back only leaves edit mode, and the layout pass empties the edit
     * fields, so typed text is discarded. Otherwise onClear wipes the views and finishes before
     * the default handling runs.
     */
    @Override
    public void onBackPressed() {
        if (editMode)
            setEditMode(false);
        else {
            onClear();
            super.onBackPressed();
        }
    }

    /**
     * Sets row visibility for the current editMode. An ExtendedContact gets its own rules; every
     * other contact type shows only presence, chat and SIP rows, and in edit mode only its display
     * name can be changed.
     */
    private void updateLayout() {
        // ExtendedContact rows depend on which number lists are filled, so that logic lives in a
        // separate method.
        if (contact instanceof ExtendedContact) {
            updateExtendedContactLayout((ExtendedContact) contact);
        } else {
            favorites_layout.setVisibility(View.GONE);
            conf_layout.setVisibility(View.GONE);
            home_layout.setVisibility(View.GONE);
            work_layout.setVisibility(View.GONE);
            extension_layout.setVisibility(View.GONE);
            mobile_layout.setVisibility(View.GONE);
            weburl_layout.setVisibility(View.GONE);

            imgstatus.setVisibility(View.VISIBLE);
            chat_layout.setVisibility(View.VISIBLE);
            sip_layout.setVisibility(View.VISIBLE);

            // In edit mode the name label is replaced by displayname_edit, and the chat and SIP
            // bars give way to OK and Cancel.
            if (editMode) {
                nametxt.setVisibility(View.GONE);

                String text = contact.getName();

                // The visibility check limits the name copy, focus and keyboard toggle to the
                // transition into edit mode. Later refreshes, such as a redraw from
                // onContactDataChanged, therefore keep what the user typed.
                if (displayname_edit.getVisibility() != View.VISIBLE) {
                    displayname_edit.setVisibility(View.VISIBLE);
                    displayname_edit.setText(text);
                    displayname_edit.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) displayname_edit
                            .getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // Toggles the soft keyboard for the focused name field. When getName returned
                    // null, the selection step below is skipped.
                    inputMethodManager.toggleSoftInput(0,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    if (text != null)
                        displayname_edit.setSelection(text.length());
                }

                chat_buttons.setVisibility(View.GONE);
                sip_buttons.setVisibility(View.GONE);
                edit_buttons.setVisibility(View.VISIBLE);
            } else {
                // Read-only mode: restore the action bars and the name label.
                edit_buttons.setVisibility(View.GONE);
                chat_buttons.setVisibility(View.VISIBLE);
                sip_buttons.setVisibility(View.VISIBLE);

                nametxt.setVisibility(View.VISIBLE);

                // Emptying the hidden field makes the next entry into edit mode copy a fresh name
                // from the contact.
                displayname_edit.setVisibility(View.GONE);
                displayname_edit.setText("");
            }
        }
    }

    /**
     * An ExtendedContact has presence, chat and SIP rows only when its first JID resolves to a
     * known XMPP contact. The work, extension and mobile rows follow whether their lists are
     * empty, in both modes. In edit mode the conf, home and web rows always appear with editable
     * copies of the current text; outside edit mode they appear only when the contact has data for
     * them.
     */
    private void updateExtendedContactLayout(ExtendedContact extendedContact) {
        XMPPContact xmppContact = null;

        // Only the first JID is consulted; any later JIDs do not affect the layout.
        if (!extendedContact.getJidList().isEmpty()) {
            xmppContact = ClientCommonApplication.getInstance()
                    .getXmppContactManager()
                    .findContactByXmppUri(extendedContact.getJidList().get(0));
        }

        if (xmppContact == null) {
            imgstatus.setVisibility(View.GONE);
            chat_layout.setVisibility(View.GONE);
            sip_layout.setVisibility(View.GONE);
        } else {
            imgstatus.setVisibility(View.VISIBLE);
            chat_layout.setVisibility(View.VISIBLE);
            sip_layout.setVisibility(View.VISIBLE);
        }

        // These three rows have no edit fields, so their visibility is the same in both modes.
        if (extendedContact.getWorkPhoneList().isEmpty()) {
            work_layout.setVisibility(View.GONE);
        } else {
            work_layout.setVisibility(View.VISIBLE);
        }

        if (extendedContact.getExtNumberList().isEmpty()) {
            extension_layout.setVisibility(View.GONE);
        } else {
            extension_layout.setVisibility(View.VISIBLE);
        }

        if (extendedContact.getMobilePhoneList().isEmpty()) {
            mobile_layout.setVisibility(View.GONE);
        } else {
            mobile_layout.setVisibility(View.VISIBLE);
        }

        // Edit mode hides every action bar and favorites, and turns the name, conference, home and
        // web fields into EditTexts.
        if (editMode) {
            nametxt.setVisibility(View.GONE);

            String text = extendedContact.getName();
            // The name is copied only when the field was hidden, so edits survive a refresh.
            if (displayname_edit.getVisibility() != View.VISIBLE) {
                displayname_edit.setVisibility(View.VISIBLE);
                displayname_edit.setText(text);
            }

            // These rows show even when the contact has no such data, so the user can add a
            // conference number, home number or web address.
            conf_layout.setVisibility(View.VISIBLE);
            home_layout.setVisibility(View.VISIBLE);
            weburl_layout.setVisibility(View.VISIBLE);

            sip_buttons.setVisibility(View.GONE);
            conf_buttons.setVisibility(View.GONE);
            home_buttons.setVisibility(View.GONE);
            work_buttons.setVisibility(View.GONE);
            mobile_buttons.setVisibility(View.GONE);
            ext_buttons.setVisibility(View.GONE);
            chat_buttons.setVisibility(View.GONE);
            favorites_layout.setVisibility(View.GONE);
            edit_buttons.setVisibility(View.VISIBLE);

            // Edit fields are seeded from the displayed TextViews, not from the contact, so they
            // hold whatever initContactData last wrote there. For example, conf_pin1_edit receives
            // the PIN taken from the first conference number.
            conf_phone.setVisibility(View.GONE);
            conf_phone_edit.setVisibility(View.VISIBLE);
            conf_phone_edit.setText(conf_phone.getText());

            conf_pin1.setVisibility(View.GONE);
            conf_pin1_edit.setVisibility(View.VISIBLE);
            conf_pin1_edit.setText(conf_pin1.getText());

            conf_pin2.setVisibility(View.GONE);
            conf_pin2_edit.setVisibility(View.VISIBLE);
            conf_pin2_edit.setText(conf_pin2.getText());

            home_phone.setVisibility(View.GONE);
            home_phone_edit.setVisibility(View.VISIBLE);
            home_phone_edit.setText(home_phone.getText());

            weburl.setVisibility(View.GONE);
            weburl_edit.setVisibility(View.VISIBLE);
            weburl_edit.setText(weburl.getText());
        } else {
            // Favorites is offered only outside edit mode.
            favorites_layout.setVisibility(View.VISIBLE);

            // Button bars are only switched on here. When a list is empty its whole row is hidden,
            // so the state of its button bar has no visible effect.
            if (!extendedContact.getConfNumberList().isEmpty()) {
                conf_layout.setVisibility(View.VISIBLE);
                conf_buttons.setVisibility(View.VISIBLE);
            } else {
                conf_layout.setVisibility(View.GONE);
            }
            if (!extendedContact.getHomePhoneList().isEmpty()) {
                home_layout.setVisibility(View.VISIBLE);
                home_buttons.setVisibility(View.VISIBLE);
            } else {
                home_layout.setVisibility(View.GONE);
            }
            if (!extendedContact.getWorkPhoneList().isEmpty()) {
                work_buttons.setVisibility(View.VISIBLE);
            }
            if (!extendedContact.getMobilePhoneList().isEmpty()) {
                mobile_buttons.setVisibility(View.VISIBLE);
            }
            if (!extendedContact.getExtNumberList().isEmpty()) {
                ext_buttons.setVisibility(View.VISIBLE);
            }

            // Chat and SIP buttons need the resolved XMPP contact; without it their rows were
            // already hidden above.
            if (xmppContact != null) {
                chat_buttons.setVisibility(View.VISIBLE);
                sip_buttons.setVisibility(View.VISIBLE);
            }

            // The web row appears only when getWeb returns non-empty text; TextUtils.isEmpty
            // treats null as empty.
            if (!TextUtils.isEmpty(extendedContact.getWeb())) {
                weburl_layout.setVisibility(View.VISIBLE);
            } else {
                weburl_layout.setVisibility(View.GONE);
            }

            // Leaving edit mode restores the read-only views and empties every edit field, which
            // is how Cancel and Back discard unsaved text.
            edit_buttons.setVisibility(View.GONE);

            nametxt.setVisibility(View.VISIBLE);
            displayname_edit.setVisibility(View.GONE);
            displayname_edit.setText("");

            conf_phone.setVisibility(View.VISIBLE);
            conf_phone_edit.setVisibility(View.GONE);
            conf_phone_edit.setText("");

            conf_pin1.setVisibility(View.VISIBLE);
            conf_pin1_edit.setVisibility(View.GONE);
            conf_pin1_edit.setText("");

            conf_pin2.setVisibility(View.VISIBLE);
            conf_pin2_edit.setVisibility(View.GONE);
            conf_pin2_edit.setText("");

            home_phone.setVisibility(View.VISIBLE);
            home_phone_edit.setVisibility(View.GONE);
            home_phone_edit.setText("");

            weburl.setVisibility(View.VISIBLE);
            weburl_edit.setVisibility(View.GONE);
            weburl_edit.setText("");
        }
    }

    /**
     * Stores the flag and redraws through updateLayout. When entering edit mode it then focuses
     * the name field, toggles the keyboard and moves the cursor to the end of the text.
     */
    private void setEditMode(boolean editMode) {
        this.editMode = editMode;
        updateLayout();

        // updateLayout has already made displayname_edit visible at this point, so focusing it
        // works.
        if (editMode) {
            displayname_edit.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) displayname_edit
                    .getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(0,
                    InputMethodManager.HIDE_NOT_ALWAYS);

            // Cursor goes after the last character; for example, a name "Ann" gives
            // setSelection(3). An empty field skips the call.
            String text = displayname_edit.getText().toString();
            if (!TextUtils.isEmpty(text))
                displayname_edit.setSelection(text.length());
        }
    }

    /**
     * Binds every view by id, routes all buttons to onClick, and finally registers this activity
     * with the XMPP contact manager. From that point until onDestroy, onContactDataChanged and
     * onAddressBookLoaded can be called; registration happens whichever protocol is active.
     */
    protected void onInitControls() {
        Log.started(TAG, "onInitControls()#started");

        sip_layout = (RelativeLayout) findViewById(R.id.sip_layout);
        conf_layout = (RelativeLayout) findViewById(R.id.conf_layout);
        home_layout = (RelativeLayout) findViewById(R.id.home_layout);
        work_layout = (RelativeLayout) findViewById(R.id.work_layout);
        mobile_layout = (RelativeLayout) findViewById(R.id.mobile_layout);
        extension_layout = (RelativeLayout) findViewById(R.id.extension_layout);
        weburl_layout = (RelativeLayout) findViewById(R.id.weburl_layout);

        chat_layout = (RelativeLayout) findViewById(R.id.chat_layout);
        sip_buttons = (LinearLayout) findViewById(R.id.sip_buttons);
        conf_buttons = (LinearLayout) findViewById(R.id.conf_buttons);
        home_buttons = (LinearLayout) findViewById(R.id.home_buttons);
        work_buttons = (LinearLayout) findViewById(R.id.work_buttons);
        mobile_buttons = (LinearLayout) findViewById(R.id.mobile_buttons);
        ext_buttons = (LinearLayout) findViewById(R.id.extension_buttons);
        chat_buttons = (LinearLayout) findViewById(R.id.chat_button);
        edit_buttons = (LinearLayout) findViewById(R.id.edit_buttons);
        favorites_layout = (RelativeLayout) findViewById(R.id.favorites_layout);

        avatar = (ImageView) findViewById(R.id.avatar);
        imgstatus = (ImageView) findViewById(R.id.pre_icon);
        tv_phoneno = (TextView) findViewById(R.id.phoneno);
        chat_id = (TextView) findViewById(R.id.chat_id);
        chat_link = (TextView) findViewById(R.id.chat_link);
        nametxt = (TextView) findViewById(R.id.name_view);
        location_text = (TextView) findViewById(R.id.location_text);
        freetxt = (TextView) findViewById(R.id.free_text);
        sip_phone = (TextView) findViewById(R.id.sip_phone);
        conf_phone = (TextView) findViewById(R.id.conf_phone);
        conf_pin1 = (TextView) findViewById(R.id.conf_pin1);
        conf_pin2 = (TextView) findViewById(R.id.conf_pin2);
        home_phone = (TextView) findViewById(R.id.home_phone);
        work_phone = (TextView) findViewById(R.id.work_phone);
        mobile_phone = (TextView) findViewById(R.id.mobile_phone);
        ext_phone = (TextView) findViewById(R.id.extension_phone);
        weburl = (TextView) findViewById(R.id.weburl);
        favorites_text = (TextView) findViewById(R.id.favorites_text);

        displayname_edit = (EditText) findViewById(R.id.displayname_edit);
        conf_phone_edit = (EditText) findViewById(R.id.conf_phone_edit);
        conf_pin1_edit = (EditText) findViewById(R.id.conf_pin1_edit);
        conf_pin2_edit = (EditText) findViewById(R.id.conf_pin2_edit);
        home_phone_edit = (EditText) findViewById(R.id.home_phone_edit);
        weburl_edit = (EditText) findViewById(R.id.weburl_edit);

        // Every call button uses this activity as its listener; onClick tells them apart by
        // reference.
        voice_call_sip = (Button) findViewById(R.id.voice_call_sip);
        voice_call_sip.setOnClickListener(this);
        video_call_sip = (Button) findViewById(R.id.video_call_sip);
        video_call_sip.setOnClickListener(this);
        voice_call_conf = (Button) findViewById(R.id.voice_call_conf);
        voice_call_conf.setOnClickListener(this);
        video_call_conf = (Button) findViewById(R.id.video_call_conf);
        video_call_conf.setOnClickListener(this);
        voice_call_home = (Button) findViewById(R.id.voice_call_home);
        voice_call_home.setOnClickListener(this);
        video_call_home = (Button) findViewById(R.id.video_call_home);
        video_call_home.setOnClickListener(this);

        voice_call_work = (Button) findViewById(R.id.voice_call_work);
        voice_call_work.setOnClickListener(this);
        video_call_work = (Button) findViewById(R.id.video_call_work);
        video_call_work.setOnClickListener(this);
        voice_call_mobile = (Button) findViewById(R.id.voice_call_mobile);
        voice_call_mobile.setOnClickListener(this);
        video_call_mobile = (Button) findViewById(R.id.video_call_mobile);
        video_call_mobile.setOnClickListener(this);
        voice_call_ext = (Button) findViewById(R.id.voice_call_extension);
        voice_call_ext.setOnClickListener(this);
        video_call_ext = (Button) findViewById(R.id.video_call_extension);
        video_call_ext.setOnClickListener(this);

        btnchat = (Button) findViewById(R.id.chat);
        btnchat.setOnClickListener(this);

        favorites_button = (Button) findViewById(R.id.favorites);
        favorites_button.setOnClickListener(this);

        ok_button = (Button) findViewById(R.id.ok_button);
        ok_button.setOnClickListener(this);
        cancel_button = (Button) findViewById(R.id.cancel_button);
        cancel_button.setOnClickListener(this);

        // Registration is done last, after all views are bound, because a callback redraws through
        // initContactData, which uses those views.
        ClientCommonApplication.getInstance().getXmppContactManager()
                .addContactModificationListener(this);

        Log.finished(TAG, "onInitControls()#finished");
    }

    /**
     * Fills the views synchronously. For an ExtendedContact it then starts syncDirectoryData on a
     * plain Thread, which keeps the XsiRequestManager lookups off the main thread.
     */
    public void onInitData() {
        Log.started(TAG, "onInitData()#started");
        initContactData();

        if (contact instanceof ExtendedContact) {
            // The thread reads the contact field once at its start and works on a copy of it; any
            // upload it triggers is posted back to the UI thread.
            new Thread() {
                @Override
                public void run() {
                    syncDirectoryData();
                }
            }.start();
        }
        Log.finished(TAG, "onInitData()#finished");
    }

    /**
     * Writes the current contact into the views. updateLayout runs first to set visibility; each
     * contact-type branch then supplies the presence icon, avatar, note, chat link and SIP URI,
     * and a shared tail applies the presence icon, the SIP row and the video licence.
     * onContactDataChanged calls this again on every change.
     */
    private void initContactData() {
        Log.started(TAG, "initContactData#started");

        // Layout runs before the data writes so the edit fields are seeded from the TextViews as
        // they stood before this pass.
        updateLayout();
        String displayName = contact.getDisplayName();

        // A display name that is the literal "null null" is treated like an empty one and is not
        // shown here; the branches below may supply a fallback name.
        if (!TextUtils.isEmpty(displayName)
                && !displayName.equals("null null"))
            nametxt.setText(displayName);

        // Defaults for when a branch does not set a value: offline icon, and empty note, link and
        // SIP URI. An empty sipUri hides the SIP row at the end.
        int presenceId = R.drawable.status_offline;
        String freetext = "";
        String xmppLink = "";
        String sipUri = "";

        // XMPP contact: presence, avatar, note and chat link all come from the contact itself.
        if (contact instanceof XMPPContact) {
            XMPPContact xmppContact = (XMPPContact) contact;
            if (xmppContact.isOffline()) {
                imgstatus.setImageResource(R.drawable.status_offline);
            }
            // This replaces the offline image set just above whenever the lookup yields a positive
            // resource id (see the check at the end).
            presenceId = ResUtils.getXMPPStatusResId(xmppContact,
                    xmppContact.getXmppPresenceState());

            xmppLink = xmppContact.getUri();
            // The avatar is tagged with the URI it should show before displayImage runs; the
            // non-XMPP branches set the tag to null.
            avatar.setTag(xmppLink);
            xmppAvatarManager.displayImage(xmppLink, avatar);

            if (!TextUtils.isEmpty(xmppContact.getNote()))
                freetext = xmppContact.getNote();
            freetxt.setText(freetext);
            sipUri = contact.getSipUri();

            String link = xmppLink;
            chat_link.setText(link);

            // When there is no display name, the raw URI is shown instead.
            if (TextUtils.isEmpty(displayName)) {
                displayName = contact.getUri();
                nametxt.setText(displayName);
            }
        } else if (contact instanceof SipSimpleContact) {
            // SIP SIMPLE contact: the note joins the localized mode text and the contact's own
            // free text with " - ". For example, "Away" and "In a meeting" give "Away - In a
            // meeting", and with no mode text only the free text is shown.
            SipSimpleContact sipSimpleContact = (SipSimpleContact) contact;
            SipSimplePresence sipSimplePresence = sipSimpleContact
                    .getPresence();
            if (contact.isOffline()) {
                imgstatus.setImageResource(R.drawable.status_offline);
            }
            // Without a presence object the contact is shown with the offline icon and the offline
            // status text.
            if (sipSimplePresence != null) {
                String note = ResUtils.getSipSimpleStatusText(this,
                        sipSimplePresence.getPresenceMode());

                // The presence mode is mapped to a SipSimpleUserPresenceState and back to that
                // state's associated text, which is then used to look up the icon.
                presenceId = ResUtils
                        .getSipSimpleStatusResId(SipSimpleUserPresenceState
                                .searchByAssociatedText(
                                        sipSimplePresence.getPresenceMode())
                                .getAssociatedText());

                if (!TextUtils.isEmpty(note))
                    freetext = note;
                // The separator is added only when a mode text already exists, so a lone free text
                // gets no leading dash.
                if (!TextUtils.isEmpty(sipSimplePresence.getFreeText())) {
                    if (!TextUtils.isEmpty(freetext))
                        freetext += " - ";
                    freetext += sipSimplePresence.getFreeText();
                }
            } else {
                // No presence object: icon and text both come from the OFFLINE state.
                presenceId = ResUtils
                        .getSipSimpleStatusResId(SipSimpleUserPresenceState.OFFLINE
                                .getAssociatedText());
                freetext = ResUtils.getSipSimpleStatusText(this,
                        SipSimpleUserPresenceState.OFFLINE.getAssociatedText());
            }

            freetxt.setText(freetext);

            // The contact's own drawable is used when present; otherwise the default avatar is
            // shown.
            Drawable image = sipSimpleContact.getAvatarDrawable();
            if (image != null) {
                avatar.setImageDrawable(image);
            } else {
                avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
            }
            // The chat link shows the contact URI, and the SIP row uses the contact's SIP URI.
            sipUri = contact.getSipUri();
            String link = contact.getUri();
            chat_link.setText(link);

            if (TextUtils.isEmpty(displayName)) {
                displayName = contact.getUri();
                nametxt.setText(displayName);
            }
        } else if (contact instanceof ExtendedContact) {
            // ExtendedContact (address-book entry): details come from its lists, and presence
            // comes from the XMPP contact behind its first JID, if any.
            ExtendedContact extendedContact = (ExtendedContact) contact;

            // The label names the action the favorites button will perform, and the button's
            // selected state mirrors the current flag.
            if (extendedContact.isFavorite())
                favorites_text.setText(R.string.remove_from_favorites);
            else
                favorites_text.setText(R.string.add_to_favorites);
            favorites_button.setSelected(extendedContact.isFavorite());

            // Only the first JID is used to find a live XMPP contact.
            List<String> jidList = extendedContact.getJidList();
            XMPPContact xmppContact = null;
            if (jidList.size() > 0) {
                xmppContact = ClientCommonApplication.getInstance()
                        .getXmppContactManager()
                        .findContactByXmppUri(jidList.get(0));
            }

            // When the first JID resolves, location, presence, avatar, note and chat link come
            // from the XMPP contact. Location is left empty when no geolocation is known.
            if (xmppContact != null) {
                String location = "";
                GeoLocation geolocation = xmppContact.getLatestGeolocation();
                if (geolocation != null) {
                    location = geolocation.getDisplayString();
                }
                location_text.setText(location);

                if (xmppContact.isOffline()) {
                    imgstatus.setImageResource(R.drawable.status_offline);
                }
                presenceId = ResUtils.getXMPPStatusResId(xmppContact,
                        xmppContact.getXmppPresenceState());

                xmppLink = xmppContact.getUri();
                avatar.setTag(xmppLink);
                xmppAvatarManager.displayImage(xmppLink, avatar);

                if (!TextUtils.isEmpty(xmppContact.getNote()))
                    freetext = xmppContact.getNote();

                String link = xmppContact.getUri();
                chat_link.setText(link);

            } else {
                // When it does not resolve, the entry's own status gives the icon, the default
                // avatar is shown, and the link is the first JID or else the contact URI.
                presenceId = ResUtils.getStatusResId(contact.getStatus());
                avatar.setTag(null);
                avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());

                List<String> jids = extendedContact.getJidList();
                if (!jids.isEmpty()) {
                    chat_link.setText(extendedContact.getJidList().get(0));
                } else {
                    chat_link.setText(contact.getUri());
                }
            }
            freetxt.setText(freetext);

            // Fallback when the display name is empty or "null null": the first JID, then the
            // first conference number, then the first non-empty home number, then the first
            // non-empty SIP number passed through ContactUtils.getContactUri. For example, no name
            // and no JID with conference number "5551000" shows "5551000". If none applies,
            // nametxt receives contactName unchanged.
            String contactName = extendedContact.getDisplayName();
            if (TextUtils.isEmpty(contactName)
                    || contactName.equals("null null")) {
                // Each step checks both that the list has an entry and that its first entry or
                // number is usable before taking it.
                if (((ExtendedContact) contact).getJidList().size() > 0
                        && ((ExtendedContact) contact).getJidList().get(0) != null) {
                    contactName = ((ExtendedContact) contact).getJidList()
                            .get(0);
                } else if (((ExtendedContact) contact).getConfNumberList()
                        .size() > 0
                        && ((ExtendedContact) contact).getConfNumberList()
                        .get(0) != null) {
                    Communication communication = ((ExtendedContact) contact)
                            .getConfNumberList().get(0);
                    contactName = communication.getNumber();
                } else if (((ExtendedContact) contact).getHomePhoneList()
                        .size() > 0
                        && !TextUtils
                        .isEmpty(((ExtendedContact) contact)
                                .getHomePhoneList().get(0).getNumber())) {
                    contactName = ((ExtendedContact) contact)
                            .getHomePhoneList().get(0).getNumber();
                } else if (((ExtendedContact) contact).getSipPhoneList().size() > 0
                        && !TextUtils
                        .isEmpty(((ExtendedContact) contact)
                                .getSipPhoneList().get(0).getNumber())) {
                    contactName = ((ExtendedContact) contact)
                            .getSipPhoneList().get(0).getNumber();
                    // Only the SIP number is converted with getContactUri before display; the
                    // other fallbacks are shown as stored.
                    contactName = ContactUtils.getContactUri(contactName);
                }

                nametxt.setText(contactName);
            }

            // The SIP URI comes from the first SIP phone entry. Without one, the vCard for the
            // first JID is asked for a SIP URI; when it has one, that URI is added to the contact
            // as a SIP phone and the contact is saved through editExtendedContact.
            if (!extendedContact.getSipPhoneList().isEmpty()) {
                sipUri = extendedContact.getSipPhoneList().get(0).getNumber();
            } else {
                // No JID and no SIP phone leaves sipUri empty, which hides the SIP row below.
                if (!extendedContact.getJidList().isEmpty()) {
                    XmppManager xmppManager = ClientCommonApplication
                            .getInstance().getXmppManager();
                    XMPPVCard vCard = xmppManager.getEntryCard(extendedContact
                            .getJidList().get(0));
                    if (vCard != null) {
                        sipUri = vCard.getSipUri();
                        if (!TextUtils.isEmpty(sipUri)) {
                            // This writes to the shared contact object and the address book during
                            // a view refresh, not only in local display state.
                            extendedContact.createSipPhone(sipUri);
                            xmppManager
                                    .editExtendedContact(
                                            extendedContact,
                                            ClientCommonApplication
                                                    .getInstance()
                                                    .getXmppContactManager()
                                                    .getAddressbook());
                        }
                    }
                }
            }

            // Only the first conference entry is shown, with its number and two PINs. An empty
            // list blanks all three so a refresh does not leave old values.
            if (!extendedContact.getConfNumberList().isEmpty()) {
                Communication communication = extendedContact
                        .getConfNumberList().get(0);

                conf_phone.setText(communication.getNumber());
                conf_pin1.setText(communication.getPinOne());
                conf_pin2.setText(communication.getPinTwo());
            } else {
                conf_phone.setText("");
                conf_pin1.setText("");
                conf_pin2.setText("");
            }

            // Home, work, mobile and extension rows each show only the first number of their list
            // and are blanked when the list is empty.
            if (!extendedContact.getHomePhoneList().isEmpty()) {
                String number = extendedContact.getHomePhoneList().get(0)
                        .getNumber();

                home_phone.setText(number);
            } else {
                home_phone.setText("");
            }

            if (!extendedContact.getWorkPhoneList().isEmpty()) {
                String number = extendedContact.getWorkPhoneList().get(0)
                        .getNumber();

                work_phone.setText(number);
            } else {
                work_phone.setText("");
            }

            if (!extendedContact.getMobilePhoneList().isEmpty()) {
                String number = extendedContact.getMobilePhoneList().get(0)
                        .getNumber();

                mobile_phone.setText(number);
            } else {
                mobile_phone.setText("");
            }

            if (!extendedContact.getExtNumberList().isEmpty()) {
                String number = extendedContact.getExtNumberList().get(0)
                        .getNumber();

                ext_phone.setText(number);
            } else {
                ext_phone.setText("");
            }

            // The web address is shown as stored; updateLayout has already hidden the row when it
            // is empty.
            String webUrl = extendedContact.getWeb();
            weburl.setText(webUrl);
        } else {
            // Any other Contact type uses its own status icon, the default avatar and its URI as
            // chat link.
            presenceId = ResUtils.getStatusResId(contact.getStatus());
            avatar.setTag(null);
            avatar.setImageDrawable(AvatarUtils.getDefaultAvatarImage());

            xmppLink = contact.getUri();
            chat_link.setText(xmppLink);
        }

        // A non-positive presenceId from the ResUtils lookups, such as 0, falls back to the
        // offline icon.
        if (presenceId > 0)
            imgstatus.setImageResource(presenceId);
        else
            imgstatus.setImageResource(R.drawable.status_offline);

        // This overrides the sip_layout visibility chosen by updateLayout: the row is visible
        // exactly when a SIP URI was found. The shown text is the URI after stripSipUri; the value
        // from getContactIndenty is only logged.
        if (!TextUtils.isEmpty(sipUri)) {
            String phoneNumber = ContactUtils.getContactIndenty(sipUri);
            Log.i(TAG, "initContactData#phoneNumber=" + phoneNumber);

            sip_phone.setText(SipSimpleUtils.stripSipUri(sipUri));
            sip_layout.setVisibility(View.VISIBLE);
        } else {
            sip_layout.setVisibility(View.GONE);
        }

        // All six video buttons are shown or hidden together, based solely on the video licence.
        if (LicenseManager.getInstance().isVideoLicensed()) {
            video_call_sip.setVisibility(View.VISIBLE);
            video_call_conf.setVisibility(View.VISIBLE);
            video_call_home.setVisibility(View.VISIBLE);
            video_call_work.setVisibility(View.VISIBLE);
            video_call_mobile.setVisibility(View.VISIBLE);
            video_call_ext.setVisibility(View.VISIBLE);
        } else {
            video_call_sip.setVisibility(View.GONE);
            video_call_conf.setVisibility(View.GONE);
            video_call_home.setVisibility(View.GONE);
            video_call_work.setVisibility(View.GONE);
            video_call_mobile.setVisibility(View.GONE);
            video_call_ext.setVisibility(View.GONE);
        }

        Log.i(TAG, "contact.getSipUri()=" + contact.getSipUri());

        Log.finished(TAG, "initContactData#finished");
    }

    /**
     * Dispatches by comparing the clicked view with each stored button. For an ExtendedContact,
     * call buttons use the first number of the matching list; for other contact types they fall
     * back to the contact's SIP URI. Voice calls also pass the outgoing call option from
     * CallSettings.
     */
    @Override
    public void onClick(View v) {
        Log.started(TAG, "onClick()#started   view=" + v);

        // An XMPP connection takes priority over SIP SIMPLE; with neither connected, a toast
        // reports the lost connection.
        if (v == btnchat) {
            Log.i(TAG, "onClick()#btnchat");

            Log.d(TAG,
                    "Here we start initializing the XMPP chat window");
            if (ClientCommonApplication.getInstance().isXmppConnected()) {
                // For an ExtendedContact the chat target is the XMPP contact found from its first
                // JID.
                if (contact instanceof ExtendedContact) {
                    XMPPContact xmppContact = ClientCommonApplication
                            .getInstance().getXmppContactManager()
                            .findContactByXmppUri(((ExtendedContact) contact)
                                    .getJidList().get(0));
                    onCreateChat(xmppContact);
                } else {
                    onCreateChat(contact);
                }
            }
            else if (ClientCommonApplication.getInstance().isSipSimpleConnected()) {
                // SIP SIMPLE chat uses the contact field directly.
                onCreateSipSimpleChat(contact);
            }
            else {
                Toast.makeText(ViewContactActivity.this, R.string.connectionlost,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v == favorites_button) {
            // Flips the favorite flag, adds the contact to or removes it from the address book's
            // favorites group, saves that group through XmppManager.editGroup, and notifies
            // listeners. Since this activity is a listener, onContactDataChanged then redraws the
            // label and selected state. Other contact types ignore the button.
            if (contact instanceof ExtendedContact) {
                ExtendedContact extendedContact = (ExtendedContact) contact;

                Addressbook addressbook = ClientCommonApplication.getInstance()
                        .getXmppContactManager().getAddressbook();
                Group favoritesGroup = addressbook.getFavorites();
                boolean contactOnFavorites = extendedContact.isFavorite();
                extendedContact.setFavorite(contactOnFavorites ? false : true);
                if (contactOnFavorites)
                    favoritesGroup.removeContact(extendedContact);
                else
                    favoritesGroup.addContact(extendedContact);

                XmppManager xmppManager = ClientCommonApplication.getInstance()
                        .getXmppManager();
                xmppManager.editGroup(favoritesGroup, addressbook);

                ClientCommonApplication.getInstance()
                        .getXmppContactManager().notifyContactDataChanged();
            }
        } else if (v == voice_call_sip) {
            // The outgoing call option is read fresh from CallSettings on every voice click, so a
            // setting change applies to the next call.
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            int option = CallSettings.getInstance(this)
                    .getOutgoingCallOption();

            if (contact instanceof ExtendedContact) {
                // For an ExtendedContact, the SIP voice button dials getPriorityNumber rather than
                // the first SIP list entry used by the video button.
                String phoneNo = ((ExtendedContact) contact).getPriorityNumber();

                callHelper.makeVoiceCall(phoneNo, option);
            } else {
                callHelper.makeVoiceCall(contact.getSipUri(), option);
            }
        } else if (v == video_call_sip) {
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            // Video calls take no call option; only the number goes to makeVideoCall.
            if (contact instanceof ExtendedContact) {
                String phoneNo = ((ExtendedContact) contact).getSipPhoneList()
                        .get(0).getNumber();

                callHelper.makeVideoCall(phoneNo);
            } else {
                callHelper.makeVideoCall(contact.getSipUri());
            }
        } else if (v == voice_call_conf) {
            // Conference voice calls dial only the number; the PINs shown in the row are not
            // passed to CallHelper.
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            int option = CallSettings.getInstance(this)
                    .getOutgoingCallOption();

            if (contact instanceof ExtendedContact) {
                String phoneNo = ((ExtendedContact) contact)
                        .getConfNumberList().get(0).getNumber();

                callHelper.makeVoiceCall(phoneNo, option);
            } else {
                callHelper.makeVoiceCall(contact.getSipUri(), option);
            }
        } else if (v == video_call_conf) {
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            if (contact instanceof ExtendedContact) {
                // Unlike the other video buttons, this one checks the conference list and falls
                // back to the SIP URI when the list is empty.
                if (!((ExtendedContact) contact).getConfNumberList().isEmpty()) {
                    String phoneNo = ((ExtendedContact) contact)
                            .getConfNumberList().get(0).getNumber();

                    callHelper.makeVideoCall(phoneNo);
                } else {
                    callHelper.makeVideoCall(contact.getSipUri());
                }
            } else {
                callHelper.makeVideoCall(contact.getSipUri());
            }
        } else if (v == voice_call_home) {
            // Home, work, mobile and extension buttons follow the same pattern: the first entry of
            // the matching list for an ExtendedContact, otherwise the SIP URI.
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            int option = CallSettings.getInstance(this)
                    .getOutgoingCallOption();

            if (contact instanceof ExtendedContact) {
                String phoneNo = ((ExtendedContact) contact).getHomePhoneList()
                        .get(0).getNumber();

                callHelper.makeVoiceCall(phoneNo, option);
            } else {
                callHelper.makeVoiceCall(contact.getSipUri(), option);
            }
        } else if (v == video_call_home) {
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            if (contact instanceof ExtendedContact) {
                String phoneNo = ((ExtendedContact) contact).getHomePhoneList()
                        .get(0).getNumber();

                callHelper.makeVideoCall(phoneNo);
            } else {
                callHelper.makeVideoCall(contact.getSipUri());
            }
        } else if (v == voice_call_work) {
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            int option = CallSettings.getInstance(this)
                    .getOutgoingCallOption();

            if (contact instanceof ExtendedContact) {
                String phoneNo = ((ExtendedContact) contact).getWorkPhoneList()
                        .get(0).getNumber();

                callHelper.makeVoiceCall(phoneNo, option);
            } else {
                callHelper.makeVoiceCall(contact.getSipUri(), option);
            }
        } else if (v == video_call_work) {
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            if (contact instanceof ExtendedContact) {
                String phoneNo = ((ExtendedContact) contact).getWorkPhoneList()
                        .get(0).getNumber();

                callHelper.makeVideoCall(phoneNo);
            } else {
                callHelper.makeVideoCall(contact.getSipUri());
            }
        } else if (v == voice_call_mobile) {
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            int option = CallSettings.getInstance(this)
                    .getOutgoingCallOption();

            if (contact instanceof ExtendedContact) {
                String phoneNo = ((ExtendedContact) contact)
                        .getMobilePhoneList().get(0).getNumber();

                callHelper.makeVoiceCall(phoneNo, option);
            } else {
                callHelper.makeVoiceCall(contact.getSipUri(), option);
            }
        } else if (v == video_call_mobile) {
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            if (contact instanceof ExtendedContact) {
                String phoneNo = ((ExtendedContact) contact)
                        .getMobilePhoneList().get(0).getNumber();

                callHelper.makeVideoCall(phoneNo);
            } else {
                callHelper.makeVideoCall(contact.getSipUri());
            }
        } else if (v == voice_call_ext) {
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            int option = CallSettings.getInstance(this)
                    .getOutgoingCallOption();

            if (contact instanceof ExtendedContact) {
                String phoneNo = ((ExtendedContact) contact).getExtNumberList()
                        .get(0).getNumber();

                callHelper.makeVoiceCall(phoneNo, option);
            } else {
                callHelper.makeVoiceCall(contact.getSipUri(), option);
            }
        } else if (v == video_call_ext) {
            CallHelper callHelper = new CallHelper(ViewContactActivity.this);
            if (contact instanceof ExtendedContact) {
                String phoneNo = ((ExtendedContact) contact).getExtNumberList()
                        .get(0).getNumber();

                callHelper.makeVideoCall(phoneNo);
            } else {
                callHelper.makeVideoCall(contact.getSipUri());
            }
        } else if (v == ok_button) {
            // OK saves the edits by building a new ExtendedContact instead of changing the current
            // one; the keyboard is hidden first.
            ContextUtils.hideSoftInput(ViewContactActivity.this,
                    getCurrentFocus());
            String displayName = displayname_edit.getText().toString();

            String web = weburl_edit.getText().toString();

            String conf = conf_phone_edit.getText().toString();
            String pinOne = conf_pin1_edit.getText().toString();
            String pinTwo = conf_pin2_edit.getText().toString();

            String home = home_phone_edit.getText().toString();

            // The new contact starts empty, and each contact type below decides what it carries
            // over besides the edited fields.
            ExtendedContact newExtendedContact = new ExtendedContact();

            // A SIP SIMPLE contact only has its display name saved, through the SIP SIMPLE
            // manager. The method returns here, so the length check and upload below do not apply
            // to it.
            if (contact instanceof SipSimpleContact) {
                setEditMode(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                ClientCommonApplication.getInstance()
                        .getSipSimpleManager()
                        .editContact(contact.getUri(), displayName);
                return;
            } else if (contact instanceof ExtendedContact) {
                // Carried over: id, default number, favorite flag, address, email, first JID,
                // first and last name, and the first work and mobile numbers. Name, web, home and
                // conference values come from the edit fields instead.
                ExtendedContact extendedContact = (ExtendedContact) contact;

                newExtendedContact.setId(extendedContact.getId());
                newExtendedContact.setDefaultNumber(extendedContact
                        .getDefaultNumber());
                newExtendedContact.setFavorite(extendedContact.isFavorite());
                newExtendedContact.setAddress(extendedContact.getAddress());
                newExtendedContact.setEmail(extendedContact.getEmail());

                if (!extendedContact.getJidList().isEmpty()) {
                    String jid = extendedContact.getJidList().get(0);
                    newExtendedContact.addJid(jid);
                }

                newExtendedContact
                        .setFirstName(extendedContact.getFirstName());
                newExtendedContact.setLastName(extendedContact.getLastName());

                if (!extendedContact.getWorkPhoneList().isEmpty()) {
                    Communication workPhone = extendedContact
                            .getWorkPhoneList().get(0);
                    newExtendedContact.addWorkPhone(workPhone);
                }
                if (!extendedContact.getMobilePhoneList().isEmpty()) {
                    Communication mobilePhone = extendedContact
                            .getMobilePhoneList().get(0);
                    newExtendedContact.addMobilePhone(mobilePhone);
                }
            } else if (contact instanceof XMPPContact) {
                // An XMPP-only contact starts its new entry with its URI as the only JID.
                newExtendedContact.addJid(contact.getUri());
            }

            // Names longer than 100 characters are refused with a toast and edit mode stays on:
            // 101 characters is rejected, 100 is accepted.
            if (displayName.length() > 100) {
                Toast.makeText(ViewContactActivity.this,
                        getString(R.string.contactdisplaynametoolong),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            if (newExtendedContact != null) {
                newExtendedContact.setName(displayName);
                newExtendedContact.setWeb(web);

                // An empty home or conference field adds no entry, so clearing a field drops that
                // number from the saved copy. The PINs are stored only together with a conference
                // number.
                if (!TextUtils.isEmpty(home))
                    newExtendedContact.createHomePhone(home);
                if (!TextUtils.isEmpty(conf)) {
                    newExtendedContact.createConfNumber(conf, pinOne,
                            pinTwo);
                }
            }

            // Edit mode ends before the upload starts, so the screen shows the old values until a
            // change notification triggers a redraw.
            setEditMode(false);
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // ContactTask runs only when the address book allows uploads; otherwise the built
            // contact is dropped after edit mode ends.
            if (ClientCommonApplication.getInstance()
                    .getXmppContactManager().getAddressbook()
                    .canUploadAddressBook()) {
                new ContactTask(ViewContactActivity.this, newExtendedContact)
                        .execute();
            }
        } else if (v == cancel_button) {
            // Cancel only leaves edit mode, which empties the edit fields, and hides the keyboard;
            // nothing is saved.
            setEditMode(false);
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return;
        }

        Log.finished(TAG, "onClick()#finished");
    }

    /**
     * Opens SingleChatActivity only when MockMSRPChatManager returns a chat for this contact,
     * passing the contact URI under the same EXTRA_FROM key this activity reads. A null chat does
     * nothing.
     */
    private void onCreateChat(Contact contact) {
        ChatBean chatBean = MockMSRPChatManager.getInstance()
                .retrieveContactChat(ViewContactActivity.this, contact, null);
        if (chatBean != null) {
            Intent intent = new Intent(ViewContactActivity.this,
                    SingleChatActivity.class);
            intent.putExtra("com.belrito.android.common.activity.EXTRA_FROM",
                    contact.getUri());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * Builds the chat from the contact field cast to SipSimpleContact, while the extra uses the
     * parameter's URI; onClick passes that same field as the parameter.
     */
    private void onCreateSipSimpleChat(Contact contact) {
        // The cast requires the displayed contact to be a SipSimpleContact.
        ChatBean chatBean = MockMSRPChatManager.getInstance().createSipSimpleChatBean((SipSimpleContact) this.contact);
        if (chatBean != null) {
            Intent intent = new Intent(ViewContactActivity.this, SipSimpleChatActivity.class);
            intent.putExtra("com.belrito.android.common.activity.EXTRA_FROM", contact.getUri());
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }

    /**
     * The menu is cleared and re-inflated each time it is prepared, so items never pile up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.contactcard, menu);
        return true;
    }

    /**
     * Remove asks for confirmation, and OK starts a ContactManageTask with CONTACT_COMMAND_REMOVE.
     * Edit enters edit mode only when not already in it. Every item other than remove returns
     * false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.started(TAG, "onOptionsItemSelected()#started   item=" + item);
        // Only remove is consumed here; true is returned after the dialog is shown.
        if (item.getItemId() == R.id.remove) {
            Dialog rmdialog = new AlertDialog.Builder(ViewContactActivity.this)
                    .setMessage(R.string.deletecontactremind)
                    .setTitle(R.string.contact_delete)
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                    // The dialog is dismissed before the task starts, and the task
                                    // then shows its own progress dialog.
                                    new ContactManageTask(CONTACT_COMMAND_REMOVE)
                                            .execute();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).create();

            rmdialog.show();
        } else {
            // Edit returns false even after switching modes.
            if (item.getItemId() == R.id.edit && !editMode) {
                setEditMode(true);
            }
            return false;
        }

        return true;
    }

    /**
     * Looks the contact up again in its source store and repaints. XMPP: the first address-book
     * entry with that JID, else the XMPP contact by URI. ExtendedContact: the entry with the same
     * id. SIP SIMPLE: the contact by SIP URI. A null result keeps the old contact and skips the
     * redraw.
     */
    @Override
    public void onContactDataChanged() {
        Log.started(TAG, "onContactDataChanged()#started");
        Contact newContact = null;
        // After this branch an XMPPContact can be replaced by an ExtendedContact, so later
        // refreshes and clicks take the ExtendedContact paths.
        if (contact instanceof XMPPContact) {
            List<ExtendedContact> contacts = ClientCommonApplication
                    .getInstance().getXmppContactManager().getAddressbook()
                    .getContactsByJid(contact.getUri());
            if (contacts != null) {
                newContact = contacts.get(0);
            } else {
                newContact = ClientCommonApplication.getInstance()
                        .getXmppContactManager()
                        .findContactByXmppUri(contact.getUri());
            }
        } else if (contact instanceof ExtendedContact) {
            // Lookup by id, so edits that change names or numbers still find the same entry.
            newContact = ClientCommonApplication.getInstance()
                    .getXmppContactManager()
                    .getAddressbook()
                    .getContactById(
                            ((ExtendedContact) contact).getId());
        } else if (contact instanceof SipSimpleContact) {
            // The SIP URI is the key used to find the SIP SIMPLE contact again.
            newContact = ClientCommonApplication.getInstance()
                    .getSipSimpleManager().getSipSimpleContact(((SipSimpleContact) contact).getSipUri());
        }

        // The contact field is swapped on the calling thread, but the view work is posted to
        // handler. That matters because listeners can be called from
        // ContactManageTask.doInBackground, which runs off the main thread.
        if (newContact != null) {
            contact = newContact;
            // initContactData touches views, so it has to run on the main looper that handler is
            // bound to.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Log.started(TAG,
                            "onContactDataChanged()#run()#started");
                    initContactData();

                    Log.finished(TAG,
                            "onContactDataChanged()#run()#finished");
                }
            });

        }
        Log.finished(TAG, "onContactDataChanged()#finished");
    }

    /**
     * Empties the main text views and the name and web edit fields, hides the keyboard and
     * finishes; onBackPressed calls it outside edit mode.
     */
    public void onClear() {
        nametxt.setText("");

        location_text.setText("");
        freetxt.setText("");
        chat_link.setText("");
        weburl.setText("");

        displayname_edit.setText("");
        weburl_edit.setText("");

        // The window token comes from displayname_edit, so the keyboard is hidden even when that
        // field no longer has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(displayname_edit.getWindowToken(), 0);

        finish();
    }

    /**
     * Unregistering here stops the contact manager from calling into this activity after it is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        ClientCommonApplication.getInstance().getXmppContactManager()
                .removeContactModificationListener(this);
        super.onDestroy();
    }

    /**
     * A freshly loaded address book may hold a newer version of this contact, so it is looked up
     * again the same way as for any other change.
     */
    @Override
    public void onAddressBookLoaded() {
        onContactDataChanged();
    }

    /**
     * Login is checked on every resume, so the screen closes after a logout. The two labels are
     * reset from resources each time.
     */
    @Override
    public void onResume() {
        super.onResume();
        // On a first launch without login, onCreate has already called finish, and this check
        // finishes again before the label views are used.
        if (ClientCommonApplication.getInstance().isLoggedIn()) {
            tv_phoneno.setText(R.string.phone_number);
            chat_id.setText(R.string.chat_id);
        } else {
            finish();
        }
    }

    /**
     * Runs on a worker thread. It copies the first entry of each of the ExtendedContact's lists,
     * asks XsiRequestManager for directory data, and takes the first enterprise contact returned.
     * Changed names and missing or different work, extension and mobile numbers are merged into
     * the copy. If anything changed and uploads are allowed, a ContactTask is started on the UI
     * thread.
     */
    private void syncDirectoryData() {
        boolean needToUpdate = false;
        ExtendedContact extendedContact = (ExtendedContact) contact;
        // Final so the Runnable at the end can pass it to ContactTask; the displayed contact
        // itself is not modified here.
        final ExtendedContact newExtendedContact = new ExtendedContact();

        newExtendedContact.setId(extendedContact.getId());
        newExtendedContact.setDefaultNumber(extendedContact
                .getDefaultNumber());
        newExtendedContact.setFavorite(extendedContact.isFavorite());
        newExtendedContact.setName(extendedContact.getName());
        newExtendedContact.setAddress(extendedContact.getAddress());
        newExtendedContact.setEmail(extendedContact.getEmail());
        newExtendedContact.setWeb(extendedContact.getWeb());

        if (!extendedContact.getJidList().isEmpty()) {
            newExtendedContact.addJid(extendedContact.getJidList().get(0));
        }

        newExtendedContact.setFirstName(extendedContact.getFirstName());
        newExtendedContact.setLastName(extendedContact.getLastName());
        if (!extendedContact.getWorkPhoneList().isEmpty()) {
            newExtendedContact.addWorkPhone(extendedContact
                    .getWorkPhoneList().get(0));
        }
        if (!extendedContact.getMobilePhoneList().isEmpty()) {
            newExtendedContact.addMobilePhone(extendedContact
                    .getMobilePhoneList().get(0));
        }
        if (!extendedContact.getHomePhoneList().isEmpty()) {
            newExtendedContact.addHomePhone(extendedContact
                    .getHomePhoneList().get(0));
        }
        if (!extendedContact.getExtNumberList().isEmpty()) {
            newExtendedContact.addExtPhone(extendedContact
                    .getExtNumberList().get(0));
        }
        if (!extendedContact.getSipPhoneList().isEmpty()) {
            newExtendedContact.addSipPhone(extendedContact
                    .getSipPhoneList().get(0));
        }
        if (!extendedContact.getConfNumberList().isEmpty()) {
            Communication confNumber = extendedContact.getConfNumberList()
                    .get(0);
            newExtendedContact.createConfNumber(confNumber.getNumber(),
                    confNumber.getPinOne(), confNumber.getPinTwo());
        }

        // Only one lookup key is used: the JID wins over the first conference number, which wins
        // over the first home number. With none of them nothing is requested and needToUpdate
        // stays false.
        XsiRequestManager xsiRequestManager = new XsiRequestManager(
                ClientCommonApplication.getInstance());
        // The JID is passed to getContactInfoByEmail as the lookup value.
        if (!newExtendedContact.getJidList().isEmpty()) {
            ContactsData contactsData = xsiRequestManager
                    .getContactInfoByEmail(newExtendedContact.getJidList()
                            .get(0));

            if (contactsData != null) {
                ArrayList<ContactInfo> contactInfoList = contactsData
                        .getEnterpriseContacts();
                if (!contactInfoList.isEmpty()) {
                    ContactInfo contactInfo = contactInfoList.get(0);

                    // A null directory name keeps the local one, and an equal name does not count
                    // as a change.
                    if (contactInfo.getFirstName() != null
                            && !contactInfo.getFirstName().equals(
                            newExtendedContact.getFirstName())) {
                        newExtendedContact.setFirstName(contactInfo
                                .getFirstName());
                        needToUpdate = true;
                    }
                    if (contactInfo.getLastName() != null
                            && !contactInfo.getLastName().equals(
                            newExtendedContact.getLastName())) {
                        newExtendedContact.setLastName(contactInfo
                                .getLastName());
                        needToUpdate = true;
                    }

                    // Number merge rule: an empty list gets a new entry; a first number that
                    // already contains the directory value as a substring is kept; anything else
                    // has entry 0 replaced. For example, local "+1 555 0100 x2" contains "555
                    // 0100" and is kept, while "5550199" does not and is replaced.
                    if (!TextUtils.isEmpty(contactInfo.getNumber())) {
                        // Only entry 0 is compared or edited; further work numbers are not carried
                        // into the copy anyway.
                        if (newExtendedContact.getWorkPhoneList()
                                .isEmpty()) {
                            newExtendedContact.createWorkPhone(contactInfo
                                    .getNumber());
                            needToUpdate = true;
                        } else if (newExtendedContact.getWorkPhoneList()
                                .get(0).getNumber()
                                .contains(contactInfo.getNumber())) {
                            // do nothing
                        } else {
                            // If an EditFailedException is thrown, the number and needToUpdate are
                            // left as they were.
                            try {
                                newExtendedContact.editWorkPhone(0,
                                        contactInfo.getNumber());
                                needToUpdate = true;
                            } catch (EditFailedException e) {
                                // ignored
                            }
                        }
                    }

                    // Extension and mobile numbers follow the same create, keep-if-contained,
                    // edit-entry-0 rule as the work number.
                    if (!TextUtils.isEmpty(contactInfo.getExtension())) {
                        if (newExtendedContact.getExtNumberList().isEmpty()) {
                            newExtendedContact.createExtension(contactInfo
                                    .getExtension());

                            needToUpdate = true;
                        } else if (newExtendedContact.getExtNumberList()
                                .get(0).getNumber()
                                .contains(contactInfo.getExtension())) {
                            // do nothing
                        } else {
                            try {
                                newExtendedContact.editExtPhone(0,
                                        contactInfo.getExtension());
                                needToUpdate = true;
                            } catch (EditFailedException e) {
                                // ignored
                            }
                        }
                    }

                    // A mobile number from the directory fills an empty mobile list or replaces
                    // one that does not contain it.
                    if (!TextUtils.isEmpty(contactInfo.getMobile())) {
                        if (newExtendedContact.getMobilePhoneList()
                                .isEmpty()) {
                            newExtendedContact.createMobilePhone(contactInfo
                                    .getMobile());
                            needToUpdate = true;
                        } else if (newExtendedContact.getMobilePhoneList()
                                .get(0).getNumber()
                                .contains(contactInfo.getMobile())) {
                            // do nothing
                        } else {
                            try {
                                newExtendedContact.editMobilePhone(0,
                                        contactInfo.getMobile());
                                needToUpdate = true;
                            } catch (EditFailedException e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        } else if (!newExtendedContact.getConfNumberList().isEmpty()) {
            // Conference-number lookup: same merge of names and work, extension and mobile numbers
            // as the JID branch.
            ContactsData contactsData = xsiRequestManager
                    .getContactInfoByNumber(newExtendedContact
                            .getConfNumberList().get(0).getNumber());

            if (contactsData != null) {
                ArrayList<ContactInfo> contactInfos = contactsData
                        .getEnterpriseContacts();

                if (!contactInfos.isEmpty()) {
                    ContactInfo contactInfo = contactInfos.get(0);
                    if (contactInfo.getFirstName() != null
                            && !contactInfo.getFirstName().equals(
                            newExtendedContact.getFirstName())) {
                        newExtendedContact.setFirstName(contactInfo
                                .getFirstName());
                        needToUpdate = true;
                    }
                    if (contactInfo.getLastName() != null
                            && !contactInfo.getLastName().equals(
                            newExtendedContact.getLastName())) {
                        newExtendedContact.setLastName(contactInfo
                                .getLastName());
                        needToUpdate = true;
                    }

                    if (!TextUtils.isEmpty(contactInfo.getNumber())) {
                        if (newExtendedContact.getWorkPhoneList()
                                .isEmpty()) {
                            newExtendedContact.createWorkPhone(contactInfo
                                    .getNumber());
                            needToUpdate = true;
                        } else if (newExtendedContact.getWorkPhoneList()
                                .get(0).getNumber()
                                .contains(contactInfo.getNumber())) {
                            // do nothing
                        } else {
                            try {
                                newExtendedContact.editWorkPhone(0,
                                        contactInfo.getNumber());
                                needToUpdate = true;
                            } catch (EditFailedException e) {
                                // ignored
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(contactInfo.getExtension())) {
                        if (newExtendedContact.getExtNumberList().isEmpty()) {
                            newExtendedContact.createExtension(contactInfo
                                    .getExtension());
                            needToUpdate = true;
                        } else if (newExtendedContact.getExtNumberList()
                                .get(0).getNumber()
                                .contains(contactInfo.getExtension())) {
                            // do nothing
                        } else {
                            try {
                                newExtendedContact.editExtPhone(0,
                                        contactInfo.getExtension());
                                needToUpdate = true;
                            } catch (EditFailedException e) {
                                // ignored
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(contactInfo.getMobile())) {
                        if (newExtendedContact.getMobilePhoneList()
                                .isEmpty()) {
                            newExtendedContact.createMobilePhone(contactInfo
                                    .getMobile());
                            needToUpdate = true;
                        } else if (newExtendedContact.getMobilePhoneList()
                                .get(0).getNumber()
                                .contains(contactInfo.getMobile())) {
                            // do nothing
                        } else {
                            try {
                                newExtendedContact.editMobilePhone(0,
                                        contactInfo.getMobile());
                                needToUpdate = true;
                            } catch (EditFailedException e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        } else if (!newExtendedContact.getHomePhoneList().isEmpty()) {
            // Home-number lookup, used only when there is neither a JID nor a conference number;
            // the directory result is merged in the same order.
            ContactsData contactsData = xsiRequestManager
                    .getContactInfoByNumber(newExtendedContact
                            .getHomePhoneList().get(0).getNumber());

            if (contactsData != null) {
                ArrayList<ContactInfo> contactInfos = contactsData
                        .getEnterpriseContacts();

                if (!contactInfos.isEmpty()) {
                    ContactInfo contactInfo = contactInfos.get(0);
                    if (contactInfo.getFirstName() != null
                            && !contactInfo.getFirstName().equals(
                            newExtendedContact.getFirstName())) {
                        newExtendedContact.setFirstName(contactInfo
                                .getFirstName());
                        needToUpdate = true;
                    }
                    if (contactInfo.getLastName() != null
                            && !contactInfo.getLastName().equals(
                            newExtendedContact.getLastName())) {
                        newExtendedContact.setLastName(contactInfo
                                .getLastName());
                        needToUpdate = true;
                    }

                    if (!TextUtils.isEmpty(contactInfo.getNumber())) {
                        if (newExtendedContact.getWorkPhoneList()
                                .isEmpty()) {
                            newExtendedContact.createWorkPhone(contactInfo
                                    .getNumber());
                            needToUpdate = true;
                        } else if (newExtendedContact.getWorkPhoneList()
                                .get(0).getNumber()
                                .contains(contactInfo.getNumber())) {
                            // do nothing
                        } else {
                            try {
                                newExtendedContact.editWorkPhone(0,
                                        contactInfo.getNumber());
                                needToUpdate = true;
                            } catch (EditFailedException e) {
                                // ignored
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(contactInfo.getExtension())) {
                        if (newExtendedContact.getExtNumberList().isEmpty()) {
                            newExtendedContact.createExtension(contactInfo
                                    .getExtension());
                            needToUpdate = true;
                        } else if (newExtendedContact.getExtNumberList()
                                .get(0).getNumber()
                                .contains(contactInfo.getExtension())) {
                            // do nothing
                        } else {
                            try {
                                newExtendedContact.editExtPhone(0,
                                        contactInfo.getExtension());
                                needToUpdate = true;
                            } catch (EditFailedException e) {
                                // ignored
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(contactInfo.getMobile())) {
                        if (newExtendedContact.getMobilePhoneList()
                                .isEmpty()) {
                            newExtendedContact.createMobilePhone(contactInfo
                                    .getMobile());
                        } else if (newExtendedContact.getMobilePhoneList()
                                .get(0).getNumber()
                                .contains(contactInfo.getMobile())) {
                            // do nothing
                        } else {
                            try {
                                newExtendedContact.editMobilePhone(0,
                                        contactInfo.getMobile());
                            } catch (EditFailedException e) {
                                // ignored
                            }
                        }
                        needToUpdate = true;
                    }
                }
            }
        }

        // The copy is uploaded only when a field changed and the address book allows uploads.
        if (needToUpdate) {
            if (ClientCommonApplication.getInstance().getXmppContactManager()
                    .getAddressbook().canUploadAddressBook()) {
                // AsyncTask must be created and executed on the UI thread, so ContactTask is
                // started through runOnUiThread rather than from this worker thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ContactTask(ViewContactActivity.this,
                                newExtendedContact).execute();
                    }
                });
            }
        }
    }

    /**
     * Runs a contact command off the main thread behind a modal progress dialog. Only
     * CONTACT_COMMAND_REMOVE does any work, and its result tells onPostExecute whether to show a
     * failure toast or finish the screen. It reads the outer contact field directly, so it acts on
     * whichever contact is shown when doInBackground runs.
     */
    protected class ContactManageTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The outer tag followed by this class's tag, so log lines carry both.
         */
        private final String TAG = ViewContactActivity.this.TAG
                + Log.getTagUI(ContactManageTask.class);

        /**
         * Null when onPreExecute found the activity finishing; onPostExecute checks for that.
         */
        protected ProgressDialog progressDialog;

        /**
         * Fixed at construction and checked in both doInBackground and onPostExecute.
         */
        private final int type;
        private ExtendedContact newExtendedContact;

        /**
         * The remove command needs only the type; newExtendedContact stays null.
         */
        public ContactManageTask(int type) {
            this.type = type;
        }

        public ContactManageTask(int type, ExtendedContact newExtendedContact) {
            this.type = type;
            this.newExtendedContact = newExtendedContact;
        }

        /**
         * Shows an indeterminate progress dialog unless the activity is already finishing.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The isFinishing test keeps a dialog from being attached to a closing window.
            if (ViewContactActivity.this != null
                    && !ViewContactActivity.this.isFinishing()) {
                String progressMessage = ViewContactActivity.this.getString(R.string.processing);
                progressDialog = ProgressDialog.show(ViewContactActivity.this, "",
                        progressMessage, true);
            }
        }

        /**
         * For an XMPPContact, deletes it from the server by URI. For an ExtendedContact, deletes
         * its first JID from the server when it has one, removes it from the local address book
         * and through XMPPConnector, and notifies listeners. The contact's chat is then closed for
         * every contact type, and true is returned.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            Log.started(TAG, "doInBackground()#started");
            Boolean result = false;

            // Any other type returns false immediately without logging a result.
            if (type == CONTACT_COMMAND_REMOVE) {
                if (contact instanceof XMPPContact) {
                    ClientCommonApplication.getInstance().getXmppContactManager()
                            .deleteContactFromServer(ViewContactActivity.this, contact.getUri());
                } else if (contact instanceof ExtendedContact) {
                    ExtendedContact extendedContact = (ExtendedContact) contact;
                    // An address-book entry without a JID is removed only locally and through
                    // XMPPConnector.
                    if (!extendedContact.getJidList().isEmpty()) {
                        ClientCommonApplication.getInstance()
                                .getXmppContactManager()
                                .deleteContactFromServer(ViewContactActivity.this,
                                        extendedContact.getJidList().get(0));
                    }
                    // Local removal comes before notifyContactDataChanged, so this activity's
                    // listener no longer finds the entry by id and keeps the old contact instead
                    // of redrawing.
                    ClientCommonApplication.getInstance().getXmppContactManager()
                            .getAddressbook().removeContact(extendedContact);
                    XMPPConnector.getInstance(ViewContactActivity.this)
                            .removeExtendedContact(
                                    extendedContact,
                                    ClientCommonApplication.getInstance()
                                            .getXmppContactManager()
                                            .getAddressbook());
                    // Listener callbacks from here run on this background thread;
                    // onContactDataChanged posts its redraw to handler for that reason.
                    ClientCommonApplication.getInstance()
                            .getXmppContactManager()
                            .notifyContactDataChanged();
                }

                //close chat
                MockMSRPChatManager.getInstance().closeContactChat(ViewContactActivity.this, contact);

                // Removal reports success once the calls return; no failure is detected on this
                // path, so the toast in onPostExecute is only reached through other results.
                result = true;
            } else {
                // Commands other than remove log completion here and return false.
                Log.finished(TAG, "doInBackground()#finished");
                return false;
            }

            return result;
        }

        /**
         * Dismisses the dialog, then, if the activity is still alive, either shows a failure toast
         * or clears editMode and finishes after a successful removal.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            Log.started(TAG, "onPostExecute()#started");
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // When the activity is already finishing, nothing beyond dismissing the dialog
            // happens.
            if (ViewContactActivity.this != null
                    && !ViewContactActivity.this.isFinishing()) {
                if (type == CONTACT_COMMAND_REMOVE) {
                    if (!result) {
                        Toast.makeText(ViewContactActivity.this,
                                R.string.removecontactfailure, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // editMode is cleared directly, without a layout pass, because the screen is
                    // closing right after.
                    editMode = false;
                    ViewContactActivity.this.finish();
                }

                Log.finished(TAG, "onPostExecute()#finished");
            }
        }
    }
}
