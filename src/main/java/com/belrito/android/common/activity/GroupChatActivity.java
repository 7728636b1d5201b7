/*
 * Runs an XMPP multi-user chat room screen on top of ChatActivity, where currentChatBean is always
 * cast to GroupChatBean. applyChatBean loads the room's stored history into the shared
 * chatHistoryAdapter, then initChat starts a background thread that submits the room configuration
 * form and turns every other occupant into a "joined" system message, which is added on the UI
 * thread. Sending turns the editor text into filtered HTML, sends it as a groupchat message,
 * updates the bean's last message and archives it. The invite and participant dialogs build
 * ParticipantData lists from the contact manager; the participant dialog is built off the UI
 * thread and shown on it.
 */
package com.belrito.android.common.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.adapter.XMPPChatHistoryAdapter;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.bo.GroupChatBean;
import com.welmelin.android.common.bo.XMPPContact;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

public class GroupChatActivity extends ChatActivity 
{
	/**
	 * Log tag used by every log call in this class.
	 */
	private final static String TAG = Log.getTagClient(GroupChatActivity.class);
	/**
	 * Both buttons are wired to this activity's onClick in initView, which tells them apart by
	 * identity.
	 */
	protected ImageButton btn_add_participants,btn_participants;	
	/**
	 * Bare user string from the XMPP config, read once in onCreate; onClick uses it before any
	 * send.
	 */
	private String user;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The configured XMPP user. It is set as the From of outgoing messages.
        user  = XMPPConnector.getInstance(this).getConfig().getUser();
    }
	
	@Override
	protected void applyChatBean(ChatBean chatBean) 
	{
		// The log text says setChatBean although the method is applyChatBean.
		Log.started(TAG, "setChatBean()#started   chatBean=" + chatBean);
		
		// Without a live XMPP connection nothing is loaded or started, and currentChatBean keeps
		// its old value.
		if(ClientCommonApplication.getInstance().isXmppConnected()==false)
		{
			Toast.makeText(this, R.string.connectionlost,Toast.LENGTH_SHORT).show();
			return;
		}		
		// Compared by identity: the same bean object only refreshes the adapter, while a different
		// one reloads the history and resets the editor.
		if (currentChatBean != chatBean) 
        {
        	currentChatBean = chatBean;
            editMessage.setText("");
            
            // History is looked up by the room's address, so the new bean must hold a
            // MultiUserChat.
            final List<DBMessage> list = xmppManager.getLocalRoomHistory(((GroupChatBean)currentChatBean).getRoom().getRoom());
            // The adapter is created once and reused when the chat changes; replaceStory swaps its
            // rows instead of building a new adapter.
            if (chatHistoryAdapter != null) 
            {
                chatHistoryAdapter.replaceStory(list, true);
                chatHistoryAdapter.setChatBean(currentChatBean);
                chatHistoryAdapter.notifyDataSetChanged();
                handler.sendEmptyMessage(0);
            } 
            else 
            {
                chatHistoryAdapter = new XMPPChatHistoryAdapter(this, list, true);
                chatHistoryAdapter.setChatBean(currentChatBean);
                chatlistView.setAdapter(chatHistoryAdapter);
            }
            /* focus on the last item in the list */
            final int count = chatHistoryAdapter.getCount();
            // Passing the row count, one past the last index, scrolls the list to its end.
            chatlistView.setSelection(count);
            chatBean.clearNewMessageCount();
            
            /* Notify manager that chat has changed */
            MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);
            MockMSRPChatManager.getInstance().notifyChatChanged(null);
        } 
        else if (chatHistoryAdapter != null) 
        {
        	chatHistoryAdapter.notifyDataSetChanged();
        }
        
        // Runs on every call, so the occupant scan and its system messages repeat even when the
        // same bean is applied again.
        initChat();
        Log.finished(TAG, "setChatBean()#finished");
	}

	/**
	 * Shows the group chat title and starts the room set-up work on a new thread, so the server
	 * round trips in initBackgroundInfo do not run on the UI thread.
	 */
	private void initChat()
	{	
		//check if connection is available
		if(!ClientCommonApplication.getInstance().isXmppConnected())
		{
			Toast.makeText(this, R.string.connectionlost,Toast.LENGTH_SHORT).show();
			return;
		}
		// Initialize more stuff in the background
		new Thread()
		{
			public void run()
			{
				initBackgroundInfo();
			}
		}.start();
		
		String groupChatTitle = this.getString(R.string.group_chat_title);
		tvdisplayname.setText(groupChatTitle);
	}
	
	/**
	 * Runs on a worker thread. It touches the UI only through runOnUiThread at the end, and
	 * chatHistoryAdapter must already exist when that runnable runs.
	 */
	private void initBackgroundInfo()
	{
		if(currentChatBean != null)
		{
			GroupChatBean currentBean = (GroupChatBean)currentChatBean;
			
			MultiUserChat room = currentBean.getRoom();
			
			
			try
			{
                // If no configuration form comes back, an empty submit form is sent. Otherwise
                // each field of the received form is copied unchanged into a submit form. Any
                // failure is only printed, and the occupant scan still goes on.
                Form emptyForm = room.getConfigurationForm();
                if (emptyForm == null)
                {
                	room.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
                }
                else
                {
	                Form filledForm = new Form(Form.TYPE_SUBMIT); 
	               
	               	Iterator<FormField> iterator = emptyForm.getFields();
	               	while(iterator.hasNext())
	               	{
	               		FormField field = iterator.next();
	               		
	               		filledForm.addField(field);
	               	}		          
	                room.sendConfigurationForm(filledForm);	
                }	               	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			
			
			
			final ArrayList<DBMessage> systemMessages = new ArrayList<DBMessage>();
			
			// Each lookup fails on its own and leaves its variable null. Participants take
			// priority; the occupant iterator is used only when there are no participants.
			Collection<Occupant> roomParticipants = null;
			Iterator<String> roomOccupants = null;
			try
			{
				roomParticipants = room.getParticipants();
			}
			catch(Exception e)
			{
				
			}
			try
			{
				roomOccupants = room.getOccupants();
			}
			catch(Exception e)
			{
				
			}
			
			
			if(roomParticipants != null && !roomParticipants.isEmpty())
			{
				
				for(Occupant occupant: roomParticipants)
				{
	               	String userJID = occupant.getJid();
	               	Message systemMessage = new Message();
	               	
	               	// The user's own entry (the own bare JID) is skipped.
	               	if(!StringUtils.parseBareAddress(userJID).equals(XMPPConnector.getInstance(this).getConfig().getOwnJid()))
                	{
	               		if(userJID.contains(room.getRoom()))
	               		{
	               			// Strips "room/" from a full occupant address. Example: room
	               			// "lobby@muc" and userJID "lobby@muc/bob" give indexOf 0 + 9 + 1 = 10,
	               			// so userJID becomes "bob".
	               			int indexAfterroom = userJID.indexOf(room.getRoom())+room.getRoom().length()+1;
	               			userJID = userJID.substring(indexAfterroom);
	               		}
	               		
	               		// The stripped name is stored on the bean, and showContacts falls back to
	               		// these names when the server lists cannot be read.
	               		currentBean.addOccupant(userJID);
	               		
	               		systemMessage.setBody(userJID + " " + this.getString(R.string.group_chat_joined));
	               		// System entries use a fixed sender id so they are kept apart from real
	               		// users' messages.
	               		systemMessage.setFrom("system_messages_user_id");
	               		DBMessage dbMessage = XMPPConnector.getInstance(this).createDBMessage(systemMessage, "system_messages_user_id", true, null);
	               		systemMessages.add(dbMessage);
                	}
	               		
				}
			}
			else if(roomOccupants != null)
			{
				// A second getOccupants call gives a fresh iterator; the one fetched above is used
				// only to choose this branch.
				Iterator<String> iterator = room.getOccupants();
				while(iterator.hasNext())
				{
	               	String userJID = iterator.next();
	               	Message systemMessage = new Message();
	               	
	               	// Skips this client's own occupant entry, which is the room address plus our
	               	// nickname.
	               	if(!userJID.equals(room.getRoom() + "/" + room.getNickname()))
                	{
	               		if(userJID.contains(room.getRoom()))
	               		{
	               			int indexAfterroom = userJID.indexOf(room.getRoom())+room.getRoom().length()+1;
	               			userJID = userJID.substring(indexAfterroom);
	               		}
	               		
	               		currentBean.addOccupant(userJID);
	               		
	               		systemMessage.setBody(userJID + " " + this.getString(R.string.group_chat_joined));
	               		systemMessage.setFrom("system_messages_user_id");
	               		DBMessage dbMessage = XMPPConnector.getInstance(this).createDBMessage(systemMessage, "system_messages_user_id", true, null);
	               		systemMessages.add(dbMessage);
                	}
				}
			}
			
			
			// Adapter changes happen on the UI thread. The list is final and filled before
			// posting, so the runnable reads a complete list.
			runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					for(DBMessage dbMessage: systemMessages)
					{
	            		chatHistoryAdapter.addRecord(dbMessage);
	            		chatHistoryAdapter.notifyDataSetChanged();		
					}
				}
	        });
		}
	}
	
    @Override
    protected int getLayoutId() 
    {
        return R.layout.group_chat_view;
    }
    
    /**
     * Room history comes from the chat manager for the current bean, not from the local database
     * used in applyChatBean.
     */
    public List<DBMessage> getChatBeanMessages()
    {
    	return MockMSRPChatManager.getInstance().getChatRoomHistory(currentChatBean);
    }
    
    @Override
    public void initView() 
    {  
    	// The parent view set-up runs first; the two extra buttons exist only in the
    	// group_chat_view layout.
    	super.initView();
    	    	
        btn_add_participants = (ImageButton) findViewById(R.id.btn_add_participants);
        btn_add_participants.setOnClickListener(this);
        
        btn_participants = (ImageButton) findViewById(R.id.btn_participants);
        btn_participants.setOnClickListener(this);
    }  

	/**
	 * Contact changes are ignored in a group chat.
	 */
	@Override
	public void onContactChanged(Contact contact) 
	{		
	}

	@Override
	public void onClick(View view) 
	{
		if (view == btnSend) 
		{
			removeSmileysLayout();
			
			// Checked before reading the editor, so the typed text stays in place when the
			// connection is down.
			if(ClientCommonApplication.getInstance().isXmppConnected()==false)
			{
				Toast.makeText(this, R.string.connectionlost,Toast.LENGTH_SHORT).show();
				return;
			}
			
			Editable editable = editMessage.getText();
            String message = editable.toString();
            if (TextUtils.isEmpty(message)) 
            {
                Toast.makeText(this, getString(R.string.chat_send_message_null), Toast.LENGTH_SHORT).show();
                return;
            }
            Log.i(TAG, "message=" + message);
            
            String originText = null;
            try 
            {
                // Sends the styled HTML form of the text after the filters run. If conversion
                // fails, the plain editor text is sent instead.
                String htmlString = Html.toHtml(editable);
                originText = SmileyHelper.filterHtml(htmlString);
                originText = HtmlUtils.filterFont(originText);
                originText = originText.trim();
            }
            catch (Exception e) 
            {
                originText = message;
            }
            
            if (currentChatBean != null) 
            {
            	// The editor is cleared once the send succeeds. A failed send keeps the text and
            	// tells the user; archive failures are only printed.
            	boolean sent = false;
            	try
            	{
            		MultiUserChat room = ((GroupChatBean) currentChatBean).getRoom();
        			
        			// Addressed to the room's bare address with type groupchat, so the room server
        			// relays it to all occupants.
        			Message chatMessage = new Message(room.getRoom(), Message.Type.groupchat);
        			chatMessage.setBody(originText);
        			chatMessage.setFrom(user);
            		
            		room.sendMessage(chatMessage);
            		sent = true;
            		// Cleared right after sendMessage returns, before the local record is made, so
            		// a later failure does not bring the text back.
            		editMessage.setText("");
            		
            		DBMessage dbMessage = XMPPConnector.getInstance(this).createDBMessage(chatMessage, user, false, null);
            		
            		((GroupChatBean) currentChatBean).setLastMessage(dbMessage.getMessage());
            		((GroupChatBean) currentChatBean).setLastMessageTime(new Date(dbMessage.getArchivedTime()));
            		
            		onDataChangedInUi(dbMessage);
            		// Archived under the bare form of the From address, which is the configured
            		// user.
            		xmppManager.archiveMessageForRoom(chatMessage,StringUtils.parseBareAddress(chatMessage.getFrom()),false,((GroupChatBean) currentChatBean).getRoom().getRoom());
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            		if (!sent)
            		{
            			Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
            		}
            	}
            }
		}
		else if(view == this.btn_add_participants)
		{			
			this.inviteContacts();
		}
		else if(view == this.btn_participants)
		{
			// showContacts queries the room, so it runs off the UI thread and posts its dialog
			// back to the UI thread.
			new Thread() 
			{
				public void run() 
				{
					showContacts();		
				}
			}.start();
		}
		else
		{
			super.onClick(view);
		}		
	}
	
	/**
	 * Builds a multi-choice dialog of contacts that resolve to an XMPPContact and sends room
	 * invitations to the ones checked when OK is pressed.
	 */
	private void inviteContacts()
	{
		
		if(ClientCommonApplication.getInstance().isXmppConnected() == false)
		{
			Toast.makeText(this, R.string.connectionlost,Toast.LENGTH_SHORT).show();
			return;
		}

		List<Contact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getXMPPContacts();
		final ArrayList<XMPPContact> onlineContacts = new ArrayList<XMPPContact>();
		for(Contact contact: contacts)
		{
			if(contact instanceof ExtendedContact)
			{
				ExtendedContact extContact = (ExtendedContact)contact;
				
				List<String> jidList = extContact.getJidList();
				// An extended contact counts once, through the first of its JIDs that the contact
				// manager resolves; break stops a contact with several JIDs from being added
				// twice.
				if(jidList.isEmpty() == false)
				{
					for(String uri: jidList)
					{
						XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(uri);
						if(xmppContact != null)
						{
							onlineContacts.add(xmppContact);
							break;
						}
					}
				}
				
			}
			else
			{
				// Non-extended contacts are cast straight to XMPPContact, with no lookup.
				onlineContacts.add((XMPPContact)contact);	
			}	
		}
		
		if(onlineContacts.size() == 0)
		{
			Toast.makeText(this, R.string.contactallareoffline,Toast.LENGTH_SHORT).show();
			return;
		}
		
		List<ParticipantData> buddies = new ArrayList<ParticipantData>();
				
		for(XMPPContact c : onlineContacts)
		{
			buddies.add(new ParticipantData(c.getUri(), ResUtils.getXMPPStatusResId(c, c.getXmppPresenceState()), c.getDisplayName()));
		}
		
		// Holds the checked row positions in click order.
		final List<Integer> selections = new ArrayList<Integer>();
		DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener = 
				new DialogInterface.OnMultiChoiceClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) 
					{
						if (isChecked) 
						{
							selections.add(Integer.valueOf(which));
						} 
						else if (selections.contains(which)) 
						{
							// Integer.valueOf makes remove drop the matching value; remove(int)
							// would drop by index instead.
							selections.remove(Integer.valueOf(which));
						}
					}
		};

		ArrayAdapter<ParticipantData> adapter = new ParticipantAdapter(this, buddies, onMultiChoiceClickListener);
		
		// Display names are copied in the same order as onlineContacts, so a checked position is
		// also an index into this array.
		final CharSequence [] contactList = new CharSequence [onlineContacts.size()];
    	ArrayList<CharSequence> items = new ArrayList<CharSequence>();
    	for(XMPPContact contact: onlineContacts)
    	{
    		items.add(contact.getDisplayName());
    	}
    	for (int i=0;i<contactList.length;i++) 
    	{
    		contactList[i]=items.get(i);
    	}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.btn_manage_conference_value)
					.setAdapter(adapter, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
							sendInvitations(onlineContacts, selections, contactList);
						}
					})
					.setNegativeButton(R.string.cancel, null);			

		final AlertDialog dlg = builder.create();
		// The dialog can be closed only with OK or Cancel; Cancel sends nothing.
		dlg.setCancelable(false);
		dlg.show();
	}
	
	/**
	 * Runs on a worker thread. It reads participants, else occupants, else the names stored on the
	 * bean, and shows a dialog only when at least one entry was found.
	 */
	private void showContacts()
	{
		MultiUserChat room = ((GroupChatBean) currentChatBean).getRoom();
		
		Collection<Occupant> roomParticipants = null;
		Iterator<String> roomOccupants = null;
		try
		{
			roomParticipants = room.getParticipants();
		}
		catch(Exception e)
		{
			
		}
		try
		{
			roomOccupants = room.getOccupants();
		}
		catch(Exception e)
		{
			
		}
		final List<ParticipantData> participants = new ArrayList<ParticipantData>();
		
		if(roomParticipants != null && !roomParticipants.isEmpty())
		{
			for(Occupant contact : roomParticipants)
	    	{
				XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(contact.getJid());
				// A JID the contact manager does not know gets the status_requested icon.
				int presenceId = 0;
				if(xmppContact == null)
				{
					presenceId = R.drawable.status_requested;
				}
				else
				{
					presenceId = ResUtils.getXMPPStatusResId(xmppContact, xmppContact.getXmppPresenceState());
				}
				
				ArrayList<ExtendedContact>contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(contact.getJid());
				
				// Display name order: address book's first match, then the XMPP contact's name,
				// then the room nickname.
				String displayName = contact.getNick();
				if(contacts != null && !contacts.isEmpty())
				{
					displayName = contacts.get(0).getDisplayName();
				}
				else if(xmppContact != null)
				{
					displayName = xmppContact.getDisplayName();
				}
				
				extractParticipantDataFromContact(participants, displayName, contact.getJid(), presenceId);
	    	}
		}
		else if(roomOccupants != null)
		{
			Iterator<String> iterator = room.getOccupants();
			while(iterator.hasNext())
			{
				String jid = iterator.next();
               	// Same own-entry skip and "room/" stripping as initBackgroundInfo, so
               	// "lobby@muc/bob" becomes "bob" before lookup.
               	if(!jid.equals(room.getRoom() + "/" + room.getNickname()))
            	{
               		if(jid.contains(room.getRoom()))
               		{
               			int indexAfterroom = jid.indexOf(room.getRoom())+room.getRoom().length()+1;
               			jid = jid.substring(indexAfterroom);
               		}
               		
               		XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
    				int presenceId = 0;
    				if(xmppContact == null)
    				{
    					presenceId = R.drawable.status_requested;
    				}
    				else
    				{
    					presenceId = ResUtils.getXMPPStatusResId(xmppContact, xmppContact.getXmppPresenceState());
    				}
    				
    				ArrayList<ExtendedContact>contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(jid);
    				
    				// In this branch, and in the bean fallback below, the last resort name is the
    				// stripped JID, not a nickname.
    				String displayName = jid;
    				if(contacts != null && !contacts.isEmpty())
    				{
    					displayName = contacts.get(0).getDisplayName();
    				}
    				else if(xmppContact != null)
    				{
    					displayName = xmppContact.getDisplayName();
    				}
    				
    				extractParticipantDataFromContact(participants, displayName, jid, presenceId);
            	}
			}
		}
		else
		{
			// Last fallback: names stored on the bean by initBackgroundInfo, which are already
			// stripped of the room prefix.
			ArrayList<String> roomOcupants = ((GroupChatBean) currentChatBean).getOccupants();
			for(String jid: roomOcupants)
			{
				XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
				int presenceId = 0;
				if(xmppContact == null)
				{
					presenceId = R.drawable.status_requested;
				}
				else
				{
					presenceId = ResUtils.getXMPPStatusResId(xmppContact, xmppContact.getXmppPresenceState());
				}
				
				ArrayList<ExtendedContact>contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(jid);
				
				String displayName = jid;
				if(contacts != null && !contacts.isEmpty())
				{
					displayName = contacts.get(0).getDisplayName();
				}
				else if(xmppContact != null)
				{
					displayName = xmppContact.getDisplayName();
				}
				
				extractParticipantDataFromContact(participants, displayName, jid, presenceId);
	    	}
		}
		
		if(!participants.isEmpty())
		{
			ArrayAdapter<ParticipantData> adapter = new ParticipantAdapter(this, participants);			
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.btn_manage_conference_value)
			.setAdapter(adapter, null)					
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
			
			builder.setAdapter(adapter, null);
			builder.setCancelable(false);
	
			// the dialog must be shown on the UI thread, this method runs in a background thread
			this.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					AlertDialog dlg = builder.create();
					dlg.show();	
				}					
			});
		}					
		
	}
	
	/**
	 * Adds one row per call; this is the only place participant rows are made in showContacts.
	 */
	private void extractParticipantDataFromContact(List<ParticipantData> participants, String nick, String uri, int presenceId)
	{
		participants.add(new ParticipantData(uri, presenceId, nick));
	}
	
	
	/**
	 * Each checked position is turned back into a contact by comparing display names without case.
	 * If two contacts share a name, the first one in onlineContacts gets the invitation.
	 */
	private void sendInvitations(ArrayList<XMPPContact> onlineContacts, List<Integer> selections, CharSequence [] contactList)
	{
		for (Integer contactNumber : selections) 
		{	
			XMPPContact contact = null;
			for(XMPPContact onlineContact: onlineContacts)
			{
				if (onlineContact.getDisplayName().equalsIgnoreCase(contactList[contactNumber].toString())) 
				{
					contact=onlineContact;
		   			break;
				}
			}
			if(contact != null)
			{  		
		   		// Invitation packet that will be sent to the user
				GroupChatInvitation groupChatInvitation = new GroupChatInvitation(((GroupChatBean) currentChatBean).getRoom().getRoom());
					
				// Packet that will be sent to invite a user
				Message invitationMessage = new Message(contact.getUri());
				invitationMessage.addExtension(groupChatInvitation);
		   		
				// Each invitation is sent through the room object; a failure is printed and the
				// loop goes on with the next selection.
				try
				{
					((GroupChatBean) currentChatBean).getRoom().sendMessage(invitationMessage);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
		   	}
		}
		
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean processed = true;
        // Leaving hides the keyboard, leaves the room if it is still joined, clears the bean and
        // closes the screen.
        if (item.getItemId() == R.id.leave_chat) 
        {
           		Log.d(TAG, "onOptionsItemSelected# close_chat");
           		InputMethodManager imm = ( InputMethodManager ) getSystemService( INPUT_METHOD_SERVICE );
                imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0 );
    				
           		MultiUserChat room = ((GroupChatBean) currentChatBean).getRoom();
        		// A null room or one already left is not left again, but the activity still
        		// finishes.
        		if(room != null && room.isJoined())
        		{
        			((GroupChatBean) currentChatBean).leaveRoom();
        		}
        		
        		currentChatBean = null;
    			finish();
        }
        else
        {
            	processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	// The group_chat item is removed so a new group chat cannot be started from inside one.
    	super.onPrepareOptionsMenu(menu);
    	
		MenuItem item = menu.findItem(R.id.group_chat);
		
		if(item != null)
		{
			menu.removeItem(R.id.group_chat);
		}
			
        return true;
    }
}
