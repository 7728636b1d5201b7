/*
 * Base view for a contact list tab. It plugs into the tab host through TabAdapter, keeps its list
 * current through contact-change callbacks, and turns context-menu command ids into calls, chats,
 * subscriptions or removal. onRefresh registers the tab as a modification listener and onClear
 * unregisters it, so the tab gets change callbacks only between those two calls. Change callbacks
 * do not touch views; they post messages to ContactHandler, which then calls refreshContactList or
 * onDataChangedInUi on the handler's thread. Removal asks the user to confirm, then runs on a
 * background task that deletes the contact from each service its type belongs to.
 */
package com.welmelin.android.common.tab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.bo.XMPPContact;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.module.OnContactDataChangedEventListener;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.util.List;

public abstract class ContactTabBase extends RelativeLayout implements TabAdapter,
        OnContactDataChangedEventListener  {

    /**
     * Ids start at 1000 and serve both as context-menu item ids and as the command value passed to
     * onContactCommand.
     */
    public static final int CONTACT_COMMAND_CALL = 1000;
    public static final int CONTACT_COMMAND_CHAT = 1002;

    public static final int CONTACT_COMMAND_REMOVE = 1005;
    public static final int CONTACT_COMMAND_CONTACT_CARD = 1013;
    public static final int CONTACT_COMMAND_SUBSCRIBE = 1014;
    public static final int CONTACT_COMMAND_UNSUBSCRIBE = 1015;
    public static final int CONTACT_COMMAND_VIDEO_CALL = 1012;
    public static final int CONTACT_COMMAND_EDIT = 1016;
    public static final int CONTACT_COMMAND_DELETE_LOGS = 1017;
    public static final int CONTACT_COMMAND_ADD_FAVORITE  = 1018;
    public static final int CONTACT_COMMAND_REMOVE_FAVORITE = 1019;

    private static final String TAG = Log.getTagClient(ContactTabBase.class);

    /**
     * Created while the view is constructed, so it is bound to the looper of the constructing
     * thread, and messages posted from any thread are handled there.
     */
    protected ContactHandler contactHandler = new ContactHandler();

    public ContactTabBase(Context context) {
        super(context);
    }

    @Override
    public void onTabSelected() {
        // empty implementation
    }

    @Override
    public void onTabBeforeSwitched(String newTabName) {
        // empty implementation
    }

    @Override
    public View getMainView() {
        return this;
    }

    @Override
    public void onChangeViewOrientation(int orientation) {
        // empty implementation
    }

    @Override
    public void onRefresh() {
        // Registration comes first, so a change reported while the list is sorted and rebuilt
        // still posts a refresh.
        ClientCommonApplication.getInstance().getXmppContactManager()
                .addContactModificationListener(this);
        // Only one backing list is sorted: the SIP SIMPLE manager's when that connection is up,
        // otherwise the XMPP contact manager's.
        if(ClientCommonApplication.getInstance().isSipSimpleConnected()){
            ClientCommonApplication.getInstance().getSipSimpleManager().sort();
        }else{
            ClientCommonApplication.getInstance().getXmppContactManager()
            .sort();
        }
        
        refreshContactList();
    }

    @Override
    public void onClear() {
        // Undoes the registration made in onRefresh, so change callbacks stop once the tab is
        // cleared.
        ClientCommonApplication.getInstance().getXmppContactManager()
                .removeContactModificationListener(this);

    }

    @Override
    public void onInitData(OnTabFeedBackEventListener listener) {
        // empty implementation
    }

    protected abstract int onGetLayoutResId();

    protected abstract void onInitControls();

    /**
     * Hook for subclasses that need more than a list rebuild when a REFRESH message arrives; by
     * default it only rebuilds.
     */
    protected void onDataChangedInUi() {
        refreshContactList();
    }

    @Override
    public void onContactDataChanged() {
        // Only posts REFRESH, so the rebuild runs on contactHandler's looper whatever thread
        // reports the change.
        contactHandler.sendEmptyMessage(ContactHandler.MESSAGE_TYPE_REFRESH);
    }

    @Override
    public void onAddressBookLoaded() {
        // An address book load posts UPDATE, which rebuilds the list directly and skips
        // onDataChangedInUi.
        contactHandler.sendEmptyMessage(ContactHandler.MESSAGE_TYPE_UPDATE);
    }

    protected abstract void refreshContactList();

    /**
     * Subclasses call this to fill a contact's context menu; each item id is a CONTACT_COMMAND
     * value that onContactCommand handles.
     */
    protected void onCreateContactContextMenu(ContextMenu menu, Contact contact) {
        menu.setHeaderTitle(contact.getDisplayName());
        
        // Voice and video items stay in the menu but are disabled when the contact has no SIP URI;
        // null and the empty string both count as missing.
        menu.add(0, CONTACT_COMMAND_CALL, 0, R.string.contextmenu_voicecall).setEnabled(contact
                .getSipUri() != null
                && contact.getSipUri().length() > 0);
        menu.add(0, CONTACT_COMMAND_VIDEO_CALL, 0, R.string.contextmenu_videocall).setEnabled(contact
                .getSipUri() != null
                && contact.getSipUri().length() > 0);
        menu.add(0, CONTACT_COMMAND_CHAT, 0, R.string.contextmenu_chat);
        menu.add(0, CONTACT_COMMAND_CONTACT_CARD, 0, R.string.contextmenu_contactcard);
        menu.add(0, CONTACT_COMMAND_REMOVE, 0, R.string.contextmenu_deletecontact);
    }

    /**
     * The CHAT command only forwards the contact here; starting the chat is left to subclasses.
     */
    protected abstract void onStartChat(Contact contact);

    @SuppressWarnings("deprecation")
	protected void onContactCommand(final Contact contact, int command) {
        Log.started(TAG, "onContactCommand()#started   contact=" + contact + "   command=" + command);

        CallHelper helper = new CallHelper(getContext());
        // Commands without a case, such as EDIT, DELETE_LOGS and the favorite ids, fall through
        // the switch and do nothing here.
        switch (command) {
        case CONTACT_COMMAND_CALL: {
            int callOption = CallSettings.getInstance(getContext()).getOutgoingCallOption();
            // Extended contacts are dialled at their priority number and others at their SIP URI;
            // the outgoing call option from call settings is passed through unchanged.
            if (contact instanceof ExtendedContact) {
                String defaultNumber = ((ExtendedContact) contact).getPriorityNumber();
                helper.makeVoiceCall(defaultNumber, callOption);
            } else {
                 helper.makeVoiceCall(contact.getSipUri(), callOption);
            }
        }
            break;
        case CONTACT_COMMAND_CHAT:
            onStartChat(contact);
            break;
        case CONTACT_COMMAND_VIDEO_CALL: {

            // Video calls to extended contacts use the SIP number resolved by
            // getSipNumberOfExtendedContact, not the priority number used for voice.
            if (contact instanceof ExtendedContact) {
                String defaultNumber = getSipNumberOfExtendedContact((ExtendedContact) contact);
                helper.makeVideoCall(defaultNumber);
            } else {
                helper.makeVideoCall(contact.getSipUri());
            }

        }
            break;

        case CONTACT_COMMAND_REMOVE: {
            Dialog rmdialog = null;
            // Nothing is removed until the user confirms: OK dismisses the dialog and starts a
            // ContactRemoveTask, while Cancel only dismisses it.
            rmdialog = new AlertDialog.Builder(getContext())
                    .setMessage(R.string.removecontactremind)
                    .setTitle(R.string.contact_remove)
                    .setPositiveButton(getContext().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    new ContactRemoveTask(contact).execute();
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    }).create();
            rmdialog.show();
        }
            break;
        case CONTACT_COMMAND_SUBSCRIBE:
            // Subscribe and unsubscribe go to the SIP SIMPLE manager when it is connected,
            // otherwise to the XMPP manager, keyed by the contact's URI in both cases.
            if(ClientCommonApplication.getInstance().isSipSimpleConnected()){
                ClientCommonApplication.getInstance().getSipSimpleManager().sendSubscribe(contact.getUri());
            }else{
                ClientCommonApplication.getInstance().getXmppManager().sendSubscribe(contact.getUri());
            }
            break;
        case CONTACT_COMMAND_UNSUBSCRIBE:
            if(ClientCommonApplication.getInstance().isSipSimpleConnected()){
                ClientCommonApplication.getInstance().getSipSimpleManager().sendUnsubscribe(contact.getUri());
            }else{
                ClientCommonApplication.getInstance().getXmppManager().sendUnSubscribe(contact.getUri());
            }
            break;
        }

    }

    /**
     * Resolves the video-call number in three steps: the first SIP phone entry if there is one;
     * otherwise the SIP URI of the XMPP contact found for the first JID; otherwise the empty
     * string. For example, with no SIP phones and JIDs [a, b], only a is looked up, and the result
     * is "" if no contact matches a.
     */
    private String getSipNumberOfExtendedContact(ExtendedContact extContact) {
        String defaultNumber = "";
        if (extContact.getSipPhoneList().isEmpty()) {
            List<String> jids = extContact.getJidList();
            if (jids.size() > 0) {
                XMPPContact contactWithSipUri = ClientCommonApplication.getInstance()
                        .getXmppContactManager().findContactByXmppUri(jids.get(0));
                if (contactWithSipUri != null) {
                    defaultNumber = contactWithSipUri.getSipUri();
                }
            }
        } else {
            defaultNumber = extContact.getSipPhoneList().get(0).getNumber();
        }
        return defaultNumber;
    }

    /**
     * Removes a contact off the UI thread while a modal progress dialog is shown; as an inner
     * class it uses the tab's context for both the dialog and the service calls.
     */
    private class ContactRemoveTask extends AsyncTask<Void, Void, Boolean> {
        private final String TAG = Log.getTagClient(ContactRemoveTask.class);

        protected ProgressDialog progressDialog;
        private Contact contact;
        /**
         * Set to true and never changed in this class, so onPreExecute always shows the dialog.
         */
        private boolean showProgressDialog = true;

        public ContactRemoveTask(Contact contact) {
            this.contact = contact;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String message = getContext().getString(R.string.processing);

            if (showProgressDialog) {
                // Indeterminate dialog with an empty title; onPostExecute dismisses it.
                progressDialog = ProgressDialog.show(getContext(), "", message, true);
            }

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Log.started(TAG, "doInBackground()#started");

            // The type checks are separate ifs, not else-ifs, so a contact of several of these
            // types is removed from every matching service.
            if (contact instanceof XMPPContact) {
                ClientCommonApplication
                        .getInstance()
                        .getXmppContactManager()
                        .deleteContactFromServer(getContext(), contact.getUri());
            }
            
            if (contact instanceof SipSimpleContact) {
                ClientCommonApplication
                        .getInstance()
                        .getSipSimpleManager()
                        .deleteContact(contact.getSipUri());
            }
            

            // For extended contacts, only the first JID is deleted on the server. The contact is
            // then removed from the address book and through the connector against that same
            // address book, and the change notification comes last, after both updates.
            if (contact instanceof ExtendedContact) {
                ExtendedContact extContact = (ExtendedContact) contact;
                List<String> uriList = extContact.getJidList();
                if (!uriList.isEmpty()) {
                    ClientCommonApplication
                            .getInstance()
                            .getXmppContactManager()
                            .deleteContactFromServer(getContext(),
                                    ((ExtendedContact) contact).getJidList().get(0));
                }
                ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                        .removeContact(extContact);
                XMPPConnector.getInstance(getContext()).removeExtendedContact(extContact,
                        ClientCommonApplication.getInstance().getXmppContactManager()
                                .getAddressbook());
                ClientCommonApplication.getInstance().getXmppContactManager()
                        .notifyContactDataChanged();
            }

            // Any open chat with the contact is closed, whatever its type, after the service
            // removals.
            MockMSRPChatManager.getInstance().closeContactChat(getContext(), contact);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.started(TAG, "onPostExecute()#started");
            // The null check covers the case where no dialog was shown.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (!result) {
                Toast.makeText(getContext(), R.string.removecontactfailure, Toast.LENGTH_SHORT)
                        .show();
            }
        }

    }

    /**
     * Dispatches posted messages on the handler's looper: REFRESH goes through onDataChangedInUi,
     * UPDATE rebuilds the list, and INITCONTACT rebuilds the list and then registers the tab for
     * changes.
     */
    protected class ContactHandler extends Handler {

        public static final int MESSAGE_TYPE_UPDATE = 0;

        public static final int MESSAGE_TYPE_INITCONTACT = 1;

        public static final int MESSAGE_TYPE_REFRESH = 2;

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_TYPE_REFRESH) {
                onDataChangedInUi();
            } else if (msg.what == MESSAGE_TYPE_INITCONTACT) {
                refreshContactList();
                // Registers the tab the same way onRefresh does; onClear is what removes this
                // registration.
                ClientCommonApplication.getInstance().getXmppContactManager()
                        .addContactModificationListener(ContactTabBase.this);
            } else if (msg.what == MESSAGE_TYPE_UPDATE) {
                refreshContactList();
            }
        }

    }

}
