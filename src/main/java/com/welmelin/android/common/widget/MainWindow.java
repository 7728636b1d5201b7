/*
 * Hosts the four main tabs in a TabHost and routes work between them. initView builds the tab
 * adapters from the abstract factories, gives each adapter this window, adds one indicator and
 * content per tab, and then registers for tab changes and group chat events. Tab switches always
 * pass through onTabChanged, which keeps currentTabAdapter and the indicator backgrounds in step
 * with the TabHost. Refresh, orientation and language events go to the current tab or to all tabs.
 * Requests from one tab to open a chat or a contact card go to the chat tab, the contact tab or a
 * chat activity. tabHost, tabs and indicators are filled only in initView, so the other methods
 * depend on it having run.
 */
package com.welmelin.android.common.widget;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.SingleChatActivity;
import com.belrito.android.common.activity.SipSimpleChatActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.sipsimple.SipSimpleContact;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.OnGroupChatManagementEventListener;
import com.belrito.xmpp.android.core.contacts.Contact;
import com.welmelin.android.common.bo.ChatBean;
import com.welmelin.android.common.bo.GroupChatBean;
import com.welmelin.android.common.chat.MockMSRPChatManager;
import com.welmelin.android.common.tab.OnBackgroundCheckable;
import com.welmelin.android.common.tab.OnTabFeedBackEventListener;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.tab.TabChatable;
import com.welmelin.android.common.tab.TabContactSwitchable;
import com.welmelin.android.common.tab.TabLanguageSwitchable;
import com.welmelin.android.common.util.ContextUtils;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Main screen host. Layout main holds a TabHost (R.id.tabhost) whose four tabs are the views of
 * the onCreate*Tab() adapters, in the order call log, contact, chat, dialpad. Tab tags are the
 * TABNAME_* names. Key, menu, orientation and language events go to the tabs from here.
 */
public abstract class MainWindow extends LinearLayout implements IMainWindowAdapter,
        OnTabFeedBackEventListener, OnGroupChatManagementEventListener, TabHost.OnTabChangeListener {

    private static final String TAG = Log.getTagUI(MainWindow.class);

    /**
     * Extra under which startChatActivity passes the contact's URI to the chat activity.
     */
    private static final String EXTRA_FROM = "com.belrito.android.common.activity.EXTRA_FROM";

    /**
     * Set to 3 by MainActivity when it is opened from a chat message notification.
     */
    public static int currentIncomingMsgState = 0;

    /**
     * Tab tags by position. Index i here matches index i in TAB_TEXTS, TAB_ICONS, both background
     * arrays, tabs and indicators, so all of them must keep this order and length.
     */
    private static final String[] TAB_NAMES = {TABNAME_CALLLOG, TABNAME_CONTACT, TABNAME_CHAT, TABNAME_DIALPAD};

    private static final int[] TAB_TEXTS = {R.string.tabname_calllog, R.string.tabname_contact,
            R.string.tabname_chat, R.string.tabname_dialpad};

    private static final int[] TAB_ICONS = {R.drawable.tab_calllog, R.drawable.tab_contacts,
            R.drawable.tab_buddies, R.drawable.tab_dialpad};

    private static final int[] TAB_BKG_SELECTED = {R.drawable.tab_bkg_calllog_selected,
            R.drawable.tab_bkg_contact_selected, R.drawable.tab_bkg_chat_selected,
            R.drawable.tab_bkg_dialpad_selected};

    private static final int[] TAB_BKG_UNSELECTED = {R.drawable.tab_bkg_calllog_unselected,
            R.drawable.tab_bkg_contact_unselected, R.drawable.tab_bkg_chat_unselected,
            R.drawable.tab_bkg_dialpad_unselected};

    /**
     * Filled by initView in TAB_NAMES order, so the TabHost's integer tab positions used by
     * getCurrentTab and setCurrentTab match these indices.
     */
    private final TabAdapter[] tabs = new TabAdapter[TAB_NAMES.length];

    /**
     * Indicator view of each tab, kept so that switchTabBackground and onLanguageChanged can
     * restyle the indicators after the TabHost holds them.
     */
    private final View[] indicators = new View[TAB_NAMES.length];

    private TabHost tabHost;

    /**
     * Adapter of the selected tab, assigned only in onTabChanged; null until initView runs.
     */
    private TabAdapter currentTabAdapter;

    /**
     * Set when the current tab consumed the last back key, so the key-up does not move the task back.
     */
    private boolean keyBackConsumed;

    /**
     * Room callbacks come from the XMPP service thread; the chat is opened on the UI thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public MainWindow(Context context) {
        super(context);
    }

    protected abstract TabAdapter onCreateCallLogTab();

    protected abstract TabAdapter onCreateContactTab();

    protected abstract TabAdapter onCreateChatTab();

    protected abstract TabAdapter onCreateDialpadTab();

    protected abstract int getDialpadId();

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void initView(ActivityGroup activityGroup) {
        View.inflate(getContext(), R.layout.main, this);
        tabHost = (TabHost) findViewById(R.id.tabhost);
        // setup must run before addTab; the local activity manager comes from the hosting
        // ActivityGroup.
        tabHost.setup(activityGroup.getLocalActivityManager());

        // The factories are called in this order, so a subclass sees the call log tab created
        // first and the dialpad tab last.
        tabs[0] = onCreateCallLogTab();
        tabs[1] = onCreateContactTab();
        tabs[2] = onCreateChatTab();
        tabs[3] = onCreateDialpadTab();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < tabs.length; i++) {
            final TabAdapter tab = tabs[i];
            // Each adapter gets this window as its feedback listener before its indicator and
            // content are added.
            tab.onInitData(this);
            // Inflated with attachToRoot false so that addTab is what attaches the indicator to
            // the tab widget.
            indicators[i] = inflater.inflate(R.layout.tabcontent, tabHost.getTabWidget(), false);
            ((ImageView) indicators[i].findViewById(R.id.tab_icon)).setImageResource(TAB_ICONS[i]);
            ((TextView) indicators[i].findViewById(R.id.tab_text)).setText(TAB_TEXTS[i]);
            // The factory asks the adapter for its main view when the TabHost needs the tab's
            // content, so getMainView is called only after onInitData.
            tabHost.addTab(tabHost.newTabSpec(TAB_NAMES[i]).setIndicator(indicators[i])
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            return tab.getMainView();
                        }
                    }));
        }
        // The listener is set only after all tabs are added, so the first tab, which addTab
        // selects, fires no event. The explicit call below gives that tab its background and its
        // onTabSelected.
        tabHost.setOnTabChangedListener(this);
        onTabChanged(tabHost.getCurrentTabTag());

        // Registers this window with the application's XMPP manager for group chat management
        // events.
        ClientCommonApplication.getInstance().getXmppManager().setOnGroupChatManagementListener(this);
    }

    @Override
    public void onTabChanged(String tabId) {
        Log.i(TAG, "onTabChanged tabId=" + tabId);
        // tabId must be one of TAB_NAMES, since indexOf gives -1 for anything else.
        TabAdapter newTab = tabs[indexOf(tabId)];
        // The old tab hears of the switch, with the new tag, before currentTabAdapter moves. On
        // the first call from initView there is no old tab. Reselecting the same tab skips this
        // step but still runs onTabSelected.
        if (currentTabAdapter != null && currentTabAdapter != newTab) {
            currentTabAdapter.onTabBeforeSwitched(tabId);
        }
        currentTabAdapter = newTab;
        switchTabBackground(tabId);
        if (TABNAME_DIALPAD.equals(tabId)) {
            // The dialpad takes the focus so no text field of another tab keeps the soft keyboard.
            View dialpad = findViewById(getDialpadId());
            if (dialpad != null) {
                dialpad.requestFocus();
            }
        }
        newTab.onTabSelected();
    }

    protected void switchTabBackground(String tId) {
        // Exactly one indicator gets its selected background when tId is a known tag; an unknown
        // tag leaves all of them unselected.
        for (int i = 0; i < indicators.length; i++) {
            indicators[i].setBackgroundResource(TAB_NAMES[i].equals(tId) ? TAB_BKG_SELECTED[i] : TAB_BKG_UNSELECTED[i]);
        }
    }

    private int indexOf(String tabName) {
        // Linear search over the four tag names; -1 when the name is absent or null.
        for (int i = 0; i < TAB_NAMES.length; i++) {
            if (TAB_NAMES[i].equals(tabName)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCurrentTab() {
        return tabHost.getCurrentTab();
    }

    @Override
    public void setCurrentTab(int tabId) {
        tabHost.setCurrentTab(tabId);
    }

    @Override
    public String getCurrentTabName() {
        return tabHost.getCurrentTabTag();
    }

    @Override
    public TabAdapter getCurrentTabAdapter() {
        return currentTabAdapter;
    }

    @Override
    public void onSwitchTab(String tabName) {
        // Goes through the TabHost, so onTabChanged runs and the adapters are told, just as for a
        // user tap.
        tabHost.setCurrentTabByTag(tabName);
    }

    @Override
    public void refresh() {
        if (currentTabAdapter != null) {
            currentTabAdapter.onRefresh();
        }
    }

    @Override
    public void refreshAll() {
        // Unlike refresh, every tab refreshes, including tabs that are not shown.
        for (TabAdapter tab : tabs) {
            tab.onRefresh();
        }
    }

    /**
     * Called on sign-out: the tabs drop their data and the window closes.
     */
    @Override
    public void clear() {
        // Every tab clears first, then onClose runs. onClose is also public on its own for callers
        // that close without clearing.
        for (TabAdapter tab : tabs) {
            tab.onClear();
        }
        onClose();
    }

    public void onClose() {
        ClientCommonApplication.getInstance().getXmppManager().removeOnGroupChatCreatedListener();
    }

    @Override
    public boolean onKeyBack() {
        // Recomputed on every back press, so the flag reflects only the last one; with no current
        // tab nothing is consumed.
        keyBackConsumed = currentTabAdapter != null && currentTabAdapter.onKeyback();
        return keyBackConsumed;
    }

    @Override
    public boolean onBeforeMoveTaskToBack() {
        // The consumed back press is spent here. The first call after it returns false and resets
        // the flag, so the next back press is judged afresh.
        if (keyBackConsumed) {
            keyBackConsumed = false;
            return false;
        }
        // A tab without OnBackgroundCheckable always allows the move to the background; a
        // checkable tab decides through onBeforeGotoBackground.
        return !(currentTabAdapter instanceof OnBackgroundCheckable)
                || ((OnBackgroundCheckable) currentTabAdapter).onBeforeGotoBackground();
    }

    @Override
    public void changeViewOrientation(int newConfig) {
        // Every tab gets the value, whether shown or not.
        for (TabAdapter tab : tabs) {
            tab.onChangeViewOrientation(newConfig);
        }
    }

    @Override
    public void onLanguageChanged() {
        // Indicator labels are set again from their resource ids so they take the strings of the
        // new language; tabs implementing TabLanguageSwitchable redo their own texts.
        for (int i = 0; i < tabs.length; i++) {
            ((TextView) indicators[i].findViewById(R.id.tab_text)).setText(TAB_TEXTS[i]);
            if (tabs[i] instanceof TabLanguageSwitchable) {
                ((TabLanguageSwitchable) tabs[i]).onLanguageSwitched();
            }
        }
    }

    private TabAdapter getTab(String tabName) {
        // Same precondition as onTabChanged: tabName must be an entry of TAB_NAMES.
        return tabs[indexOf(tabName)];
    }

    @Override
    public void onCreateChat(TabAdapter tabAdapter, Contact contact) {
        // The tabAdapter argument is unused; the chat activity opens only when the chat manager
        // returns a bean for the contact.
        ChatBean chatBean = MockMSRPChatManager.getInstance().retrieveContactChat(getContext(), contact, null);
        if (chatBean != null) {
            startChatActivity(SingleChatActivity.class, contact.getUri());
        }
    }

    @Override
    public void onCreateSipSimpleChat(TabAdapter tabAdapter, Contact contact) {
        // The contact must be a SipSimpleContact or the cast throws ClassCastException.
        ChatBean chatBean = MockMSRPChatManager.getInstance().createSipSimpleChatBean((SipSimpleContact) contact);
        if (chatBean != null) {
            startChatActivity(SipSimpleChatActivity.class, contact.getUri());
        }
    }

    private void startChatActivity(Class<?> activity, String uri) {
        Intent intent = new Intent(getContext(), activity);
        intent.putExtra(EXTRA_FROM, uri);
        // The chat screen opens without a transition animation.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getContext().startActivity(intent);
    }

    /**
     * The chat tab opens the chat's activity by its type.
     */
    @Override
    public void onStartChat(TabAdapter tabAdapter, ChatBean chatBean) {
        // The chat tab is selected first so it is showing when it starts the chat; the cast
        // requires the chat adapter to implement TabChatable.
        onSwitchTab(TABNAME_CHAT);
        ((TabChatable) getTab(TABNAME_CHAT)).onStartChat(chatBean);
    }

    /**
     * The contact tab shows the card without this window switching tabs; its adapter must
     * implement TabContactSwitchable.
     */
    @Override
    public void onShowContactCard(TabAdapter tabAdapter, Contact contact) {
        ((TabContactSwitchable) getTab(TABNAME_CONTACT)).onShowContactCard(contact);
    }

    @Override
    public void onContactCardSelected() {
        // Hides the soft keyboard for this window when a card is picked.
        ContextUtils.hideSoftInput(getContext(), this);
    }

    /**
     * A created or joined room opens GroupChatActivity; the chat manager lists the room's chat
     * when it is first looked up.
     */
    @Override
    public void onGroupChatCreated(MultiUserChat room, final String id) {
        // Posted to the main looper, and the chat is looked up when the post runs rather than when
        // the event arrives.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(id);
                // A null result or a non-group bean is ignored. onStartChat receives null as the
                // source tab because no tab asked for this chat.
                if (chatBean instanceof GroupChatBean) {
                    onStartChat(null, chatBean);
                }
            }
        });
    }

    /**
     * The chat tab must implement TabChatable; closing all group chat rooms is left to it.
     */
    @Override
    public void onLeaveAllGroupChatRooms() {
        ((TabChatable) getTab(TABNAME_CHAT)).onCloseAllGroupChatRooms();
    }
}
