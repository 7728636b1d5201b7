/*
 * Builds a tab row and a ViewPager over one list of fragment classes, so a tab index and a page
 * index always name the same fragment. onCreate fills that list through addPage, gives the pager
 * an adapter that creates each fragment from its class, and then links the two views with
 * listeners so that whichever one the user moves, the other follows. The activity closes as soon
 * as a number arrives through onContactNumberChosen.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.fragments.CallLogsFragment;
import com.belrito.android.common.fragments.ContactsFragment;
import com.belrito.android.common.fragments.DialpadFragment;
import com.belrito.android.common.fragments.XMPPBuddiesFragment;
import com.belrito.android.common.listener.ContactChooserListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a number during a call (new call, transfer, conference) from the dialpad, contacts, call
 * logs or buddies. The tabs and the pager follow each other. The chosen number is returned as
 * RESULT_OK with the extra "extra_number".
 */
public class IncallContactChooserActivity extends FragmentActivity implements ContactChooserListener,
        TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    public static final String EXTRA_NUMBER = "extra_number";

    private TabHost tabHost;

    private ViewPager pager;

    /**
     * Fragment classes in tab order. addPage appends here and adds the matching tab in the same
     * call, which keeps both indexes in step. The list holds three entries, or four when the
     * buddies tab is added.
     */
    private final List<Class<? extends Fragment>> pages = new ArrayList<Class<? extends Fragment>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_tabs_pager);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // TabHost needs setup() before its first addTab when it is found through findViewById
        // rather than hosted by a TabActivity.
        tabHost.setup();
        pager = (ViewPager) findViewById(R.id.pager);

        addPage("dialpad", R.string.tabname_dialpad, DialpadFragment.class);
        addPage("contacts", R.string.tabname_contact, ContactsFragment.class);
        addPage("calllogs", R.string.tabname_calllog, CallLogsFragment.class);
        // Buddies come from XMPP or SIP SIMPLE.
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (app.isXmppEnabled() || app.isSipSimpleEnabled()) {
            addPage("buddies", R.string.chat_contacts, XMPPBuddiesFragment.class);
        }

        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Fragment.instantiate builds each page from its class name, so every page class
                // needs a public no-argument constructor.
                return Fragment.instantiate(IncallContactChooserActivity.this, pages.get(position).getName());
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        // The listeners are attached last, once both views hold all their entries. Each listener
        // moves the other view to the index it already shows, so a change made in one view settles
        // after a single round.
        tabHost.setOnTabChangedListener(this);
        pager.setOnPageChangeListener(this);
    }

    /**
     * The tab itself shows an empty view; the page is the pager's fragment.
     */
    private void addPage(String tag, int label, Class<? extends Fragment> page) {
        pages.add(page);
        tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(getString(label))
                .setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return new View(IncallContactChooserActivity.this);
                    }
                }));
    }

    @Override
    public void onTabChanged(String tabId) {
        pager.setCurrentItem(tabHost.getCurrentTab());
    }

    @Override
    public void onPageSelected(int position) {
        tabHost.setCurrentTab(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onContactNumberChosen(final String contactNumber) {
        Intent data = new Intent();
        // The number is passed on as given, null included, and the activity closes right after
        // setting the result.
        data.putExtra(EXTRA_NUMBER, contactNumber);
        setResult(RESULT_OK, data);
        finish();
    }
}
