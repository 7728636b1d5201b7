/*
 * Hosts the chat list inside a view switcher and acts as the list's switch listener, turning its
 * events into separate chat activities instead of flipping views in place. Selecting or starting a
 * chat posts work to the hosting activity's UI thread, picks the activity class from the chat type
 * and passes the session id as an extra; group chats open directly. Menu, context-menu and back
 * key calls reach the list only while it is the current view. Progress dialogs are shown and
 * hidden by starting a dialog activity with a show or hide action.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ViewSwitcher;

import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.activity.GroupChatActivity;
import com.belrito.android.common.activity.SingleChatActivity;
import com.belrito.android.common.activity.SipSimpleChatActivity;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.welmelin.android.common.bo.ChatBean;

public class BelriToChatTab extends ViewSwitcher implements TabAdapter, TabChatable, OptionMenuAdapter, TabLanguageSwitchable, IContextMenuItemSelected, OnSwitchChatTabEventListener {
    private static final String TAG = Log.getTagUI(BelriToChatTab.class);
    
    private ChatListTabEx chatListTab = null;
    /**
     * Cast to Activity for runOnUiThread, so the constructor must be given an Activity context or
     * onSwitchChatTab throws a ClassCastException.
     */
    private Context context;
    
    /**
     * Stored by onInitData; onSwitchContactCardTab uses it without a null check, so onInitData
     * must run before a contact card is requested.
     */
    private OnTabFeedBackEventListener feedBacklistener;
    
    public BelriToChatTab(Context context) {
        super(context);
        this.context = context;
        
        // The list gets this object as its switch listener, so every switch callback below is
        // driven by the list.
        chatListTab = new ChatListTabEx(context, this);
        addView(chatListTab);
    }

    @Override
    public void onInitData(OnTabFeedBackEventListener listener) {
        feedBacklistener = listener;
        chatListTab.onInitData(listener);
    }
    
    @Override
    public void onTabSelected() {
        chatListTab.onTabSelected();
    }
    
    @Override
    public void onTabBeforeSwitched(String nextTabTag) {
        chatListTab.onTabBeforeSwitched(nextTabTag);
    }
    
    @Override
    public View getMainView() {
        return this;
    }
    
    @Override
    public void onClear() {
        chatListTab.onClear();
    }
    
    @Override
    public void onRefresh() {
        chatListTab.onRefresh();
    }
    
    @Override
    public void onChangeViewOrientation(int orientation) {
        chatListTab.onChangeViewOrientation(orientation);
    }

    @Override
    public boolean onKeyback() {
        // True only when the list is showing and itself consumed the key; in every other case the
        // caller handles back.
        if (chatListTab == getCurrentView() && chatListTab.onKeyback()) {
            return true;
        }
        return false;
    }
    
    @Override
    public void onSwitchChatTab(Object object, final ChatBean chatBean) {
        ((Activity) context).runOnUiThread(new Runnable(){

            @Override
            public void run() {
                Log.started(TAG, "OnSwitchChatTabEventListener.onSwitchChatTab()#started   chatBean=" + chatBean);
                Intent chatIntent = null;
                
                // chat types: 1 = single, 2 = group, 3 = SIP SIMPLE
                if (chatBean.getChatType() == 1) {
                    chatIntent = new Intent(getContext(), SingleChatActivity.class);
                } else if (chatBean.getChatType() == 2) {
                    chatIntent = new Intent(getContext(), GroupChatActivity.class);
                } else if (chatBean.getChatType() == 3) {
                    chatIntent = new Intent(getContext(), SipSimpleChatActivity.class);
                }
                
                // A chat type other than the three handled leaves the intent null, so nothing is
                // started.
                if (chatIntent != null) {
                    // The session id identifies the chat to the opened activity;
                    // onSwitchGroupChatTab uses the same extra key.
                    chatIntent.putExtra("com.belrito.android.common.activity.EXTRA_FROM", chatBean.getSessionId());
                    chatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    getContext().startActivity(chatIntent);
                }
            }
            
        });
    }

    @Override
    public void onSwitchGroupChatTab(Object object, ChatBean chatBean) {
        // A null bean is ignored; unlike onSwitchChatTab this starts the group activity directly
        // on the calling thread.
        if (chatBean != null) {
            Intent chatIntent = new Intent(getContext(), GroupChatActivity.class);
            chatIntent.putExtra("com.belrito.android.common.activity.EXTRA_FROM", chatBean.getSessionId());
            chatIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            getContext().startActivity(chatIntent);
        }
    }
    
    @Override
    public void onSwitchContactCardTab(Object object, Contact contact, ChatBean chatBean) {
        // Contact cards are not shown here; the request is passed up to the tab host with this tab
        // as sender.
        feedBacklistener.onShowContactCard(this, contact);       
    }
    
    @Override
    public void onSwitchListTab(Object object) {
        // Flips back only when another child is current, so the list stays as it is when already
        // showing.
        if (chatListTab != getCurrentView())
            showPrevious();
    }
    
    @Override
    public void onStartChat(final ChatBean chatBean) {
        // The list's progress dialog is hidden before the chat activity is opened.
        chatListTab.hideProgressDialog();
        onSwitchChatTab(this, chatBean);
    }
    
    @Override
    public void onMessageReceived(ChatBean chatBean, String msgText) {
        
    }
    
    @Override
    public void onCloseAllGroupChatRooms() {
        chatListTab.leaveAllGroupChatRooms();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Activity activity, Menu menu) {
        // While another child is current this answers true without consulting the list.
        return (chatListTab == getCurrentView() ? chatListTab.onPrepareOptionsMenu(activity, menu) : true);
    }
    
    @Override
    public boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        return (chatListTab == getCurrentView() ? chatListTab.onOptionsItemSelected(activity, item) : true);
    }
    
    @Override
    public void onLanguageSwitched() {
        chatListTab.onLanguageSwitched();
    }
    
    @Override
    public boolean onContextMenuItemSelected(MenuItem item) {
        boolean selected = false;
        
        if (chatListTab == getCurrentView()) {
            // The list's own result is dropped; the item counts as handled whenever the list is
            // current.
            chatListTab.onContextMenuItemSelected(item);
            selected = true;
        }
        
        return selected;
    }

    @Override
    public void onShowProgressDialog() {
        Intent progressIntent = new Intent(getContext(), DialogActivity.class); 
        // NEW_TASK lets startActivity work even when the context is not an Activity.
        progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        progressIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_DIALOG");
        getContext().startActivity(progressIntent);
    }

    @Override
    public void onHideProgressDialog() {
        Intent progressIntent = new Intent(getContext(), DialogActivity.class); 
        // Identical to onShowProgressDialog except for the action, so both requests reach the same
        // dialog activity.
        progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        progressIntent.setAction("com.belrito.android.common.activity.ACTION_HIDE_PROGRESS_DIALOG");
        getContext().startActivity(progressIntent);
    }
}
