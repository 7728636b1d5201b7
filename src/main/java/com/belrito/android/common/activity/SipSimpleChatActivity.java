/*
 * Shows a one-to-one chat with a SIP SIMPLE contact. applyChatBean loads that contact's stored
 * messages from the SipSimpleManager into a list adapter, shows the contact's name and presence
 * icon, and makes the bean the current chat of MockMSRPChatManager. Sending reads the edit box on
 * the UI thread and hands it to an AsyncTask, which converts the text to HTML, sends it on a
 * background thread and updates the list back on the UI thread. A context menu on the chat header
 * offers a voice call, an optional video call and the contact card, all working from
 * currentChatBean, which most methods cast to SipSimpleChatBean.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.sipsimple.SipSimpleChatBean;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.sipsimple.SipSimpleManager;
import com.belrito.android.sipsimple.SipSimplePresence;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.adapter.XMPPChatHistoryAdapter;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.tab.ContactTabBase;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.util.StringUtils;

import java.util.Date;
import java.util.List;

public class SipSimpleChatActivity extends ChatActivity {
	
	protected ImageView presenceImageView;
	private final static String TAG = Log.getTagClient(SipSimpleChatActivity.class); 
	
    /**
     * The manager is taken from the application singleton once, when the activity object is
     * created.
     */
    private SipSimpleManager sipSimpleManager = ClientCommonApplication.getInstance().getSipSimpleManager();
    
    /**
     * Switching to a different bean, compared by reference, clears the input and reloads history
     * keyed by the contact's SIP URI. It then reuses the adapter if one exists or creates and
     * attaches one, scrolls to the last row and refreshes the name and presence. Last, it zeroes
     * the bean's unread count and tells MockMSRPChatManager which chat is current. Passing the
     * bean already shown only redraws the existing adapter.
     */
    @Override
	protected void applyChatBean(ChatBean chatBean){
    	if(this.currentChatBean != chatBean) {
			this.currentChatBean = chatBean;

			this.editMessage.setText("");
			List<DBMessage> list = this.sipSimpleManager.getContactHistory(((SipSimpleChatBean)this.currentChatBean).getContact().getSipUri());
		  	  		  	  	  		  
	  		if(this.chatHistoryAdapter != null){
	  			this.chatHistoryAdapter.replaceStory(list,false);
	  			this.chatHistoryAdapter.setChatBean(this.currentChatBean);
	  			this.chatHistoryAdapter.notifyDataSetChanged();	  			
	  			this.handler.sendEmptyMessage(0);	  				  			
	  		}else{
	  			this.chatHistoryAdapter = new XMPPChatHistoryAdapter(this, list, false);
	  			this.chatHistoryAdapter.setChatBean(this.currentChatBean);
	  			this.chatlistView.setAdapter(this.chatHistoryAdapter);
	  		}
				            
			// Selecting position getCount(), one past the last row, scrolls the list to its end.
			this.chatlistView.setSelection(this.chatHistoryAdapter.getCount());
			
			this.setContactPresenceStatus();
			/* clear the new message queue if there is any */
			chatBean.clearNewMessageCount();			
			 MockMSRPChatManager.getInstance().setCurrentChat(this.currentChatBean);			
			 MockMSRPChatManager.getInstance().notifyChatChanged(null);
		}else{
			if(this.chatHistoryAdapter != null){
  			  this.chatHistoryAdapter.notifyDataSetChanged();	  			  
  		    }	  		
		}
									
		Log.finished(TAG, "setChatBean()#finished");	
    }
	
    /**
     * Uses the offline icon when the contact is offline, or when ResUtils gives no positive
     * resource id for its presence mode; a null presence is looked up as an empty mode string.
     * Also writes the contact's local name into the title view, and does nothing while no chat
     * bean is set.
     */
    private void setContactPresenceStatus(){
		Log.started(TAG, "setContactPresenceStatus()#started");
		if(this.currentChatBean != null){
			SipSimpleChatBean chatBean = (SipSimpleChatBean)this.currentChatBean;
			this.tvdisplayname.setText(chatBean.getContact().getLocalName());
			if(chatBean.getContact().isOffline()){
				this.presenceImageView.setImageResource(R.drawable.status_offline);
			}else{
				SipSimpleContact xmppContact = chatBean.getContact();
				
				SipSimplePresence presence = xmppContact.getPresence();

				String presenceMode = "";
				if(presence != null){
					presenceMode = presence.getPresenceMode();
				}
					int presenceId = ResUtils.getSipSimpleStatusResId(presenceMode);
					if(presenceId > 0){
						this.presenceImageView.setImageResource(presenceId);
					}else{
						this.presenceImageView.setImageResource(R.drawable.status_offline);
					}
			}											
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.chat_tab;
	}

	/**
	 * Only an update for the contact of the open chat is kept. On matching URIs it replaces the
	 * contact inside the bean, casting the passed object to SipSimpleContact, and sends message 1
	 * to the handler; updates for other contacts are ignored.
	 */
	public void onContactChanged(com.belrito.xmpp.android.core.contacts.Contact contact) {
		Log.started(TAG, "onContactChanged()#started   contact=" + contact);
		if (this.currentChatBean != null) {
			SipSimpleChatBean chatBean = (SipSimpleChatBean) this.currentChatBean;
			if (contact.getUri().equals(chatBean.getContact().getUri())) {
				chatBean.setContact((SipSimpleContact) contact);
				this.handler.sendEmptyMessage(1);			
			}
		}
		Log.finished(TAG, "onContactChanged()#finished");
	}
	
	/**
	 * presenceImageView is looked up here before setContactPresenceStatus runs, since that method
	 * draws into it.
	 */
	@Override
	public void initView(){
		super.initView();
		chat_top_view.setOnCreateContextMenuListener(this);
		this.presenceImageView = (ImageView) this.findViewById(R.id.presenceicon);
		this.setContactPresenceStatus();
	}
	
	/**
	 * Before sending, checks in order that the SIP SIMPLE connection is up and that the text is
	 * not empty, showing a short toast for either failure; clicks on other views go to the
	 * superclass handler.
	 */
	public void onClick(View v) {
		if(v == this.btnSend){
			this.removeSmileysLayout();		
			if(!ClientCommonApplication.getInstance().isSipSimpleConnected()){
				Toast.makeText(this, R.string.connectionlost, Toast.LENGTH_SHORT).show();
			}else{
				String msg = this.editMessage.getText().toString();
				if(StringUtils.isEmpty(msg)){
					Toast.makeText(this, getString(R.string.chat_send_message_null), Toast.LENGTH_SHORT).show();
				}else{
					if(this.currentChatBean != null){
					    
						// The Editable itself, not its string, is passed so the task can turn its
						// spans into HTML.
						new SipSimpleSendMessageTask().execute(this.editMessage.getText());
					 
					}
				}
			}
		}else{
			super.onClick(v);
		}
	}
	/**
	 * Runs one send: onPreExecute disables the send button on the UI thread, doInBackground
	 * converts and sends off it, and onPostExecute clears the input and adds the returned message
	 * to the list.
	 */
	private class SipSimpleSendMessageTask extends AsyncTask<Editable, Void, DBMessage>{
		
			    
		@Override
		protected void onPreExecute() {	
			btnSend.setEnabled(false);
	    }
	        
		@Override                                                                                                                     
		protected DBMessage doInBackground(Editable... params) {
			Log.started(TAG, "SipSimpleSendMessageTask.doInBackground()#started");
							
			Editable editable = params[0];
			String msg = editable.toString();			
			Log.i(TAG, "msg=" + msg);						
			String originText;
			try {
				// If any step of the HTML conversion throws, the plain string of the input is sent
				// instead.
				String htmlContent = Html.toHtml(editable);
				originText = SmileyHelper.filterHtml(htmlContent);
				originText = HtmlUtils.filterFont(originText).trim();
			} catch (Exception e) {
				originText = msg;
			}
						
			DBMessage chatHistory = null;
			// If sendMessage throws or returns null, null is returned and onPostExecute skips the
			// list update.
			try {
			    chatHistory = sipSimpleManager.sendMessage(currentChatBean.getSessionId(), originText);
				// The last message and its time are recorded only when the send succeeded.
				currentChatBean.setLastMessage(originText);
				currentChatBean.setLastMessageTime(new Date());
			} catch (Exception e) {
				Log.e(com.belrito.android.utils.Log.getTagClient( this.getClass()),"",e);
			}	
			Log.finished(TAG, "SipSimpleSendMessageTask.doInBackground()#finished   chatHistory=" + chatHistory);
			return chatHistory;
		}
	        
		@Override
		protected void onPostExecute(DBMessage result) {
			Log.started(TAG, "SipSimpleSendMessageTask.onPostExecute()#started   result=" + result);
			
			// The input is cleared only when a message was returned, so unsent text is kept.
			if (result != null) {  					
				editMessage.setText(""); 			
				if(chatHistoryAdapter != null){
					onDataChangedInUi(result);
				} 
			} else {
				// The send button is re-enabled here only on the null-result path; the success
				// path leaves it as onPreExecute set it.
				btnSend.setEnabled(true);
			}								
			
			Log.finished(TAG, "SipSimpleSendMessageTask.onPostExecute()#finished");
		}				
	}
	
	@Override
	public void clearHistory(String sessionId) {
		sipSimpleManager.clearHistory(sessionId);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Ids must match the cases in onContextItemSelected. The call items
		// are disabled when the SIP URI is null or empty.
		if(v == chat_top_view && currentChatBean != null && currentChatBean instanceof SipSimpleChatBean) {
			SipSimpleChatBean chatBean = (SipSimpleChatBean) currentChatBean;
			menu.setHeaderTitle(R.string.contextmenu);		
			
			MenuItem voiceCallItem = menu.add(0, ContactTabBase.CONTACT_COMMAND_CALL, 0, R.string.contextmenu_voicecall);
			voiceCallItem.setEnabled(chatBean.getContact().getSipUri() == null || 
			        chatBean.getContact().getSipUri().length()<=0?false:true);
			// The video item is added only while video calls are enabled in UCSharedPreference;
			// the contact card item is always added.
			if(UCSharedPreference.isVideocallEnabled()){
			    MenuItem videoCallItem = menu.add(0, ContactTabBase.CONTACT_COMMAND_VIDEO_CALL, 0, R.string.contextmenu_videocall);
			    videoCallItem.setEnabled(chatBean.getContact().getSipUri() == null || 
			            chatBean.getContact().getSipUri().length()<=0?false:true);
			}
			menu.add(0, ContactTabBase.CONTACT_COMMAND_CONTACT_CARD, 0, R.string.contextmenu_contactcard);
		}
    }
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = false;		
		if(currentChatBean != null && currentChatBean instanceof SipSimpleChatBean) {
			SipSimpleChatBean chatBean = (SipSimpleChatBean) currentChatBean;
			CallHelper callHelper = new CallHelper(this);
			switch (item.getItemId()) {
				case ContactTabBase.CONTACT_COMMAND_CALL:
					if(chatBean.getContact() != null && chatBean.getContact().getSipUri() != null) {
					    int callType = CallSettings.getInstance(this).getOutgoingCallOption();
					    callHelper.makeVoiceCall(chatBean.getContact().getSipUri(),callType);
					}					
					break;
				case ContactTabBase.CONTACT_COMMAND_VIDEO_CALL:
					if(chatBean.getContact() != null && chatBean.getContact().getSipUri() != null) {
					    callHelper.makeVideoCall(chatBean.getContact().getSipUri());
					}
					break;
				case ContactTabBase.CONTACT_COMMAND_CONTACT_CARD:
					Log.d(TAG, "CONTACT_COMMAND_CONTACT_CARD");
					// The contact is looked up by session id, and the contact activity opens only
					// when one is found, receiving the session id as the EXTRA_FROM extra.
					Contact contact = ClientCommonApplication.getInstance().getSipSimpleManager().getSipSimpleContact(currentChatBean.getSessionId());
					if(contact != null){
						Intent it = new Intent(this, ViewContactActivity.class);
						it.putExtra("com.belrito.android.common.activity.EXTRA_FROM", currentChatBean.getSessionId());
						it.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(it);																	
					}
					
				default:
					break;
			}
			ret =  true;
		}
		return ret;
	}
	
	@Override
	public List<DBMessage> getChatBeanMessages() {
		// History here is keyed by the session id, and currentChatBean must be set.
		return ClientCommonApplication.getInstance().getSipSimpleManager().getContactHistory(currentChatBean.getSessionId());
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem mi = menu.findItem(R.id.group_chat);
		if(mi != null){
			menu.removeItem(R.id.group_chat);
		}
		return true;
	}

}
