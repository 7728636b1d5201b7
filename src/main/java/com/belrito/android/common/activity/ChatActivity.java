/*
 * Abstract base screen for a one-to-one or group chat. When the user is logged in, it builds the
 * views, finds the chat named by the intent extra through MockMSRPChatManager and hands it to the
 * subclass via applyChatBean. It then registers for contact and history changes. Those callbacks
 * and XmppManager typing notifications are posted to the shared handler, which updates the history
 * adapter and the typing label. Pulling the list down reloads history in an AsyncTask, and a menu
 * item clears it in another task. onClear, run from onDestroy, unregisters the listeners and drops
 * the current chat.
 */
package com.belrito.android.common.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.INotificationListener;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.adapter.SmileyAdapter;
import com.welmelin.android.common.adapter.XMPPChatHistoryAdapter;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.bo.GroupChatBean;
import com.welmelin.android.common.bo.SingleChatBean;
import com.welmelin.android.common.bo.Smiley;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.module.OnChatHistoryChangedEventListener;
import com.welmelin.android.common.module.OnContactChangedEventListener;
import com.welmelin.android.common.service.XMPPMessageUIListener;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.view.ChatEditText;
import com.welmelin.android.common.view.DragRefreshListView;
import com.welmelin.android.common.window.SmileyImageGetter;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.MessageListener;

public abstract class ChatActivity extends BaseListActivity implements
		OnContactChangedEventListener, View.OnClickListener, OnChatHistoryChangedEventListener,
		ChatEditText.EmptyListener, AbsListView.OnScrollListener, INotificationListener {

	private static final String TAG = Log.getTagClient(ChatActivity.class);

	/**
	 * Values of Message.what read by handler; for CONTACT_DATA_CHANGED, a null obj means reload
	 * everything and a DBMessage obj means append that one record.
	 */
	protected static final int CONTACT_DATA_CHANGED = 0, CONTACT_PRESENCE_CHANGED = 1 ,
							   CONTACT_IS_TYPING = 2, CONTACT_STOPPED_TYPING = 3; // Handler messages;

	/**
	 * Read from the application singleton while the activity is being constructed, so the
	 * application must already hold its XmppManager by then.
	 */
	protected XmppManager xmppManager = ClientCommonApplication.getInstance().getXmppManager();

	private FrameLayout chatListFrameLayout;

	private LinearLayout chatListLayout;

	protected LinearLayout chat_top_view;

	private LinearLayout smileysLayout;

	protected DragRefreshListView chatlistView;

	protected ChatEditText editMessage;

	protected Button btnSend;

	protected ImageButton btnSmileys;

	private GridView gv;

	XMPPChatHistoryAdapter chatHistoryAdapter;

	protected TextView tvdisplayname;
	protected TextView isTypingTextView;

	/**
	 * Every chat-dependent path here reads this field, and this class only ever clears it (in
	 * onClear), so the callbacks null-check it before use.
	 */
	protected ChatBean currentChatBean = null;

	private SmileyImageGetter smileyImageGetter;

	/**
	 * True while the smiley panel is hidden, so the next press of the smiley button opens it;
	 * showSmileysLayout sets it false and removeSmileysLayout sets it back to true.
	 */
	private boolean shouldShowSmileys = true;

	/**
	 * Called from DragRefreshChatHistoryTask.doInBackground on a worker thread as well as from the
	 * handler, so implementations must not touch views.
	 */
	protected abstract List<DBMessage> getChatBeanMessages();

	protected abstract void applyChatBean(ChatBean chatBean);

	protected abstract int getLayoutId();

	MessageListener xmppMessageListener = XMPPMessageUIListener.getInstance(this);

	/**
	 * Runs getChatBeanMessages off the main thread. onPostExecute swaps the whole adapter contents
	 * only for a non-null list, but it ends the refresh indicator in every case.
	 */
	private class DragRefreshChatHistoryTask extends AsyncTask<Void, Void, List<DBMessage>> {

		@Override
		protected List<DBMessage> doInBackground(Void... args) {
			Log.started(TAG, "DragRefreshChatHistoryTask.doInBackground()#started");
			List<DBMessage> list = getChatBeanMessages();
			Log.finished(TAG,
					"DragRefreshChatHistoryTask.doInBackground()#finished   list=" + (list != null ? Arrays.toString(list.toArray(new DBMessage[] {})) : "EMPTY"));
			return list;
		}

		@Override
		protected void onPostExecute(List<DBMessage> result) {
			Log.started(TAG,
					"DragRefreshChatHistoryTask.onPostExecute()#started   result=" + (result == null ? "empty" : Arrays.toString(result.toArray(new DBMessage[] {}))));
			if (result != null) {
				// The second argument tells the adapter whether the messages belong to a group
				// chat.
				chatHistoryAdapter.replaceStory(result, currentChatBean instanceof GroupChatBean);
				chatHistoryAdapter.notifyDataSetChanged();
			}
			chatlistView.onRefreshComplete();
			Log.finished(TAG, "DragRefreshChatHistoryTask.onPostExecute()#finished");
		}

	};

	/**
	 * 
	 * Clear History Task
	 * 
	 */

	private class ClearHistoryTask extends AsyncTask<Void, Void, Void> {
		protected ProgressDialog progressDialog;
		/**
		 * Captured when the task is created on the main thread, so the task keeps its chat even if
		 * onClear later nulls currentChatBean.
		 */
		private final ChatBean chatBean = currentChatBean;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			String message = getString(R.string.processing);
			progressDialog = ProgressDialog.show(ChatActivity.this, "", message, true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Log.started(TAG, "XMPPClearHistoryTask.doInBackground()#started");
			// The manager's stored history and the chat's last-message summary are cleared first.
			// Then the stored messages are deleted, by room name for group chats or by session id
			// for other chats.
			MockMSRPChatManager.getInstance().clearHistory(chatBean);
			chatBean.setLastMessage(null);
			chatBean.setLastMessageTime(null);
			
			if (chatBean instanceof GroupChatBean) {
				xmppManager.deleteMessagesForRoom(((GroupChatBean) chatBean).getRoom().getRoom());
			} else {
				clearHistory(chatBean.getSessionId());
			}
			Log.finished(TAG, "XMPPClearHistoryTask.doInBackground()#finished");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Log.started(TAG, "XMPPClearHistoryTask.onPostExecute()#started");
			// Dismisses the dialog opened in onPreExecute, then empties the adapter so the screen
			// matches the deleted store.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (chatHistoryAdapter != null) {
				chatHistoryAdapter.clearRecords();
				chatHistoryAdapter.notifyDataSetChanged();
			}
			Log.finished(TAG, "XMPPClearHistoryTask.onPostExecute()#finished");
		}

	}

	/**
	 * Created during field initialization, so messages run on the thread that constructed the
	 * activity. Listener callbacks post here instead of changing views themselves.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Log.started(TAG, "handler.dispatchMessage()#started   msg.what=" + msg.what);
			if (msg.what == CONTACT_DATA_CHANGED) {

				// A full reload also re-passes the chat to the adapter; onDataChangedInUi(null)
				// then only calls notifyDataSetChanged.
				if (msg.obj == null) {
					List<DBMessage> list = getChatBeanMessages();
					chatHistoryAdapter.replaceStory(list, currentChatBean instanceof GroupChatBean);
					chatHistoryAdapter.setChatBean(currentChatBean);
					onDataChangedInUi(null);
				} else {
					onDataChangedInUi((DBMessage) msg.obj);
				}

			} else if (msg.what == CONTACT_PRESENCE_CHANGED)
				onDataChangedInUi(null);
			else if (msg.what == CONTACT_IS_TYPING) {
				if (isTypingTextView != null && currentChatBean != null) {
					// The cast assumes a one-to-one chat. onTypingNotification posts this message
					// only when the notifying uri equals the chat's session id.
					SingleChatBean singleChatBean = (SingleChatBean) currentChatBean;
					isTypingTextView
							.setText(Html.fromHtml("<i>" + String.format(ChatActivity.this.getString(R.string.contact_is_typing),
									singleChatBean.getContact().getDisplayName()) + "</i>"));
					isTypingTextView.setVisibility(View.VISIBLE);
				}
			} else if (msg.what == CONTACT_STOPPED_TYPING) {
				if (isTypingTextView != null) isTypingTextView.setVisibility(View.INVISIBLE);
			}
			
		}
	};
	
    /**
     * Reuses this instance for a new chat intent: a logged-out user closes the screen, otherwise
     * the stored intent is replaced so prepareChat reads the new extra.
     */
    protected void onNewIntent(Intent intent) {
    	if (! ClientCommonApplication.getInstance().isLoggedIn()) {
    		finish();
    	} else {
    		setIntent(intent);
    		prepareChat();
    	}
    }
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	// Without a login nothing is built, so the fields set in initView stay null for this
    	// finishing activity.
    	if (! ClientCommonApplication.getInstance().isLoggedIn()) {
    		finish();
    	} else {
    		initView();
    		prepareChat();
    	}
	}
	
	/**
	 * Builds the smiley image getter before anything can insert a smiley, then resolves the chat
	 * from the EXTRA_FROM string. Listeners are registered only after applyChatBean, so incoming
	 * callbacks can compare against the applied chat.
	 */
	private void prepareChat() {

		smileyImageGetter = new SmileyImageGetter(this);
		
		Intent intent = getIntent();
		String from = intent.getStringExtra("com.belrito.android.common.activity.EXTRA_FROM");
		ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(from);	
		applyChatBean(chatBean);
		
		onInitData();
		
	}
	
	public void initView() {
		Log.started(TAG, "initView()#started");
		setContentView(getLayoutId());
		chat_top_view = (LinearLayout) findViewById(R.id.rl_chat_top);
		chatListFrameLayout = (FrameLayout) findViewById(R.id.chatListFrameLayout);
		// Taps on the list area, like taps on the top bar, only close the smiley panel (see
		// onClick).
		chatListFrameLayout.setOnClickListener(this);

		chatListLayout = (LinearLayout) findViewById(R.id.chatListLayout);
		chatListLayout.setOnClickListener(this);

		smileysLayout = (LinearLayout) findViewById(R.id.smileysLayout);
		// Inflated once with no parent. showSmileysLayout adds this same grid to smileysLayout,
		// and removeSmileysLayout removes all child views, so the grid is detached before it is
		// added again.
		gv = (GridView) View.inflate(this, R.layout.smileys_grid, null);

		btnSend = (Button) findViewById(R.id.btn_chat_send);
		btnSend.setOnClickListener(this);

		btnSmileys = (ImageButton) findViewById(R.id.chat_smileys);
		btnSmileys.setOnClickListener(this);

		chatlistView = (DragRefreshListView) getListView();
		// A cache color hint of 0 makes the list's scrolling cache transparent.
		chatlistView.setCacheColorHint(0);
		chatlistView.setOnScrollListener(this);

		chatlistView.setOnRefreshListener(new DragRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				Log.started(TAG, "initView()#onRefresh()#started");
				// Only non-group chats reload history. Group chats just end the refresh indicator
				// at once.
				if (!(currentChatBean instanceof GroupChatBean)) {
					new DragRefreshChatHistoryTask().execute();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							chatlistView.onRefreshComplete();
						}
					});
				}
				Log.finished(TAG, "initView()#onRefresh()#finished");
			}
		});

		editMessage = ((ChatEditText) findViewById(R.id.edit_chat_msg));
		editMessage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the input closes the smiley panel. Returning false lets the EditText
				// still handle the touch to focus and place the cursor.
				removeSmileysLayout();
				return false;
			}
		});
		// Through emptyNotification, the send button is enabled only while the input holds text.
		editMessage.registerListener(this);
		View.OnKeyListener onKeyListener = new View.OnKeyListener() {

			@Override
			public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
				Log.i(TAG, "onKey()    arg0=" + arg0 + "   arg1=" + arg1 + "   arg2=" + arg2);

				return false;
			}
		};
		editMessage.setOnKeyListener(onKeyListener);

		TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				Log.i(TAG, "onEditorAction()    arg0=" + arg0 + "   arg1=" + arg1 + "   arg2=" + arg2);

				return false;
			}
		};
		editMessage.setOnEditorActionListener(onEditorActionListener);

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.started(TAG, "afterTextChanged()#started   editable=" + s);
				// Lets the box grow to at most two lines: a line count of 3 still sets 2, while a
				// single or empty line sets 1.
				int lineCount = editMessage.getLineCount();
				if (lineCount > 1) {
					editMessage.setLines(2);
					Log.i(TAG, "afterTextChanged()    setLines(2)");
				} else {
					editMessage.setLines(1);
					Log.i(TAG, "afterTextChanged()    setLines(1)");
				}
			}
		};
		editMessage.addTextChangedListener(textWatcher);
		editMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean consumed = false;

				// The keyboard's send action triggers the send button's click only when the button
				// is enabled, meaning there is text. Otherwise it returns false so default
				// handling continues.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					if (btnSend.isEnabled()) {
						btnSend.performClick();
						consumed = true;
					}
				}
				return consumed;
			}
		});

		tvdisplayname = (TextView) findViewById(R.id.tv_chat_displayname);
		isTypingTextView = (TextView) findViewById(R.id.is_typing_text_view);
		// Typing callbacks come back through onTypingNotification and
		// onTypingNotificationCanceled, which filter by the current session id.
		xmppManager.setTypingNotificationListener(this);
		
		Log.finished(TAG, "initView()#finished");
		
		
	}

	/**
	 * initiate data.
	 */
	public void onInitData() {
		Log.started(TAG, "onInitData()#started");
		ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);
		MockMSRPChatManager.getInstance().addChatHistoryChangedListener(this);
		Log.finished(TAG, "onInitData()#finished");
	}

	/**
	 * when quit, recall
	 */
	public void onClear() {
		Log.started(TAG, "onClear()#started");

		// Resets the unread count and notifies the manager so other chat views can refresh. It
		// then unregisters both listeners and clears the manager's current chat. Nulling
		// currentChatBean last makes any late callback ignore this screen.
		if(currentChatBean != null) {
			currentChatBean.clearNewMessageCount();
			MockMSRPChatManager.getInstance().notifyChatChanged();
		}
		ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
		MockMSRPChatManager.getInstance().setCurrentChat(null);
		MockMSRPChatManager.getInstance().removeChatHistoryChangedListener(this);
		
		currentChatBean = null;
		Log.finished(TAG, "onClear()#finished");
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open smiley panel and only leaves the screen when no panel was
		// showing.
		if (!removeSmileysLayout()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		// The manager releases the chat while the screen is paused; onResume sets it as current
		// again.
		MockMSRPChatManager.getInstance().releaseChat();
		super.onPause();
	}

	@Override
	public void onContactChanged(Contact contact) {
		Log.started(TAG, "onContactChanged()#started   contact=" + contact);
		if (currentChatBean != null) {

			// The cast assumes a one-to-one chat. Only a contact whose URI matches the chat
			// partner's is stored, and a presence refresh is then posted.
			SingleChatBean singleChatBean = (SingleChatBean) currentChatBean;
			if (contact.getUri().equals(singleChatBean.getContact().getUri())) {
				singleChatBean.setContact(contact);
				handler.sendEmptyMessage(CONTACT_PRESENCE_CHANGED);
			}
		}
		Log.finished(TAG, "onContactChanged()#finished");
	}

	/**
	 * Hides the smileys panel if it is shown; returns true if it was removed.
	 */
	protected boolean removeSmileysLayout() {
		boolean removed = false;
		// Clearing the views detaches the shared grid so showSmileysLayout can add it again.
		if (!shouldShowSmileys) {
			smileysLayout.removeAllViews();
			smileysLayout.setVisibility(View.GONE);
			shouldShowSmileys = true;
			removed = true;
		}
		return removed;
	}

	@Override
	protected void onDestroy() {
		onClear();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		Log.started(TAG, "onClick()#started   view=" + v);
		// The soft keyboard is hidden before the panel opens so the two do not compete for screen
		// space; a second press closes the panel.
		if (v == btnSmileys) {
			if (shouldShowSmileys) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
				showSmileysLayout();
			} else {
				removeSmileysLayout();
			}
		} else if (v == chatListFrameLayout || v == chatListLayout || v == chat_top_view) {
			removeSmileysLayout();
		}
		Log.finished(TAG, "onClick()#finished");
	}

	@Override
	public void emptyNotification(boolean isEmpty) {
		if (btnSend != null) {
			btnSend.setEnabled(!isEmpty);
		}
	}

	@Override
	public void onChatHistoryChanged(ChatBean chatBean, DBMessage chatHistory) {
		Log.started(TAG, "onChatHistoryChanged()#started   chatBean=" + chatBean + "   chatHistory=" + chatHistory+"   currentChatBean="+currentChatBean);
		if (chatBean != null) {
			// Events for other sessions are dropped. For the matching session, a message is posted
			// when there is a new record or an adapter to refresh.
			if (currentChatBean != null && chatBean.getSessionId().equals(currentChatBean.getSessionId())) {
				if (chatHistory != null || chatHistoryAdapter != null) {
					Message msg = new Message();
					msg.what = CONTACT_DATA_CHANGED;
					msg.obj = chatHistory;
					handler.sendMessage(msg);
				}
			}
		}
		Log.finished(TAG, "onChatHistoryChanged()#finished");
	}

	public void onDataChangedInUi(DBMessage chatHistory) {
		Log.started(TAG, "onDataChangedInUi()#started");
		// A non-null record is appended; either way the list is redrawn.
		if (chatHistoryAdapter != null) {
			if (chatHistory != null) {
				chatHistoryAdapter.addRecord(chatHistory);
			}
			chatHistoryAdapter.notifyDataSetChanged();
		}
		Log.finished(TAG, "onDataChangedInUi()#finished");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and inflated again each time it is about to show, so items never
		// pile up.
		menu.clear();
		getMenuInflater().inflate(R.menu.xmpp_chat_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for any item, so every selection counts as handled here.
		if (item.getItemId() == R.id.clear_history) {
			new ClearHistoryTask().execute();
		}
		return true;
	}
	
	private void showSmileysLayout() {

		Log.started(TAG, "showPopup()#started");
		// A new adapter is built from the smiley list each time the panel opens.
		gv.setAdapter(new SmileyAdapter(this, SmileyHelper.getSmilys()));
		smileysLayout.addView(gv);
		smileysLayout.setVisibility(View.VISIBLE);

		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				Smiley smiley = (Smiley) adapterView.getItemAtPosition(position);
				Log.v(TAG, "smiley=" + smiley);
				// The smiley key becomes the src of an img tag. smileyImageGetter turns it into a
				// drawable, and the resulting span is inserted at the end of the current
				// selection.
				Spanned text = Html.fromHtml(String.format("<img src='%1$s'/>", smiley.getKey()), smileyImageGetter, null);
				Log.v(TAG, "text=" + text);
				editMessage.getText().insert(editMessage.getSelectionEnd(), text);
			}

		});
		// Set after the panel is shown, so the next button press or back press closes it.
		shouldShowSmileys = false;
		Log.finished(TAG, "showPopup()#finished");
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Keeps the drag-refresh list told which item is first visible after every scroll.
		chatlistView.setFirstItemIndex(firstVisibleItem);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
	
	@Override
	public void onTypingNotification( String uri ) {		
		// Only notifications whose uri equals the current chat's session id show the typing label.
		if (this != null && handler != null && currentChatBean != null && uri.equals(currentChatBean.getSessionId())) {		
				handler.sendEmptyMessage(CONTACT_IS_TYPING);
		}
	}
	
	@Override
	public void onTypingNotificationCanceled(String uri) {
		// Cancellation uses the same match, and the handler hides the label without clearing its
		// text.
		if (this != null && handler != null && currentChatBean != null && uri.equals(currentChatBean.getSessionId())) {
			handler.sendEmptyMessage(CONTACT_STOPPED_TYPING);
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
    	// When logged in, the current chat is marked as the manager's current one, its
    	// notification is removed and its unread count is reset. The app is told the messages were
    	// read, and the send label, hint and list are refreshed.
    	if (! ClientCommonApplication.getInstance().isLoggedIn()) {
    		finish();
    	} else {	
			if( currentChatBean != null ) {
				MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);
				MockMSRPChatManager.getInstance().removeNotificationUri(currentChatBean.getSessionId());
				currentChatBean.clearNewMessageCount();
				ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
			}
			btnSend.setText(R.string.btn_chat_sendtext);
			editMessage.setHint(R.string.type_to_compose);
			if ( chatHistoryAdapter != null ) {
				chatHistoryAdapter.notifyDataSetChanged();
			}
    	}
	}
	
	/**
	 * Deletes stored messages by the given session id.
	 */
	public void clearHistory(String sessionId) {
		// Delegates to XmppManager with the one-to-one chat's session id; ClearHistoryTask calls
		// it from a worker thread.
		xmppManager.clearHistory(sessionId);
	}
	

}
