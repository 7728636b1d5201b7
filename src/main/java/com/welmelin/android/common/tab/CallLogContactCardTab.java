/*
 * Shows a single call log entry as a contact card with its type icon, name, number and action
 * buttons. The entry must be set through setListDataEntry before onInitData, which reads it to
 * fill the views and shows or hides the video call button according to the stored preference.
 * Clicks reach onClick, which acts on the same entry's number and name: a voice call, a video
 * call, SMS/MMS, or adding it to the phone book. Each constructor calls initView, which inflates
 * the layout before onInitControls looks up the views by id.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.R;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;
import com.welmelin.android.common.xsi.CallLogInfo;

public class CallLogContactCardTab extends LinearLayout implements TabAdapter, OptionMenuAdapter, View.OnClickListener,
        TabLanguageSwitchable {

    /** The instance of CallLogInfo. */
    private CallLogInfo listDataEntry;

    private LinearLayout contactcardlayout;

    /** The instance of TextView for the phone number. */
    private TextView phonelink;

    /** The instance of TextView for Name. */
    private TextView nametxt;

    /** The instance of Button for Send SMS MMS. */
    private Button sendSmsMmsButton;

    /** The instance of Button for Add contact. */
    private Button addToContactsButton;

    private Button btnVoiceCall;

    private Button btnVideoCall;

    private ImageView callLogTypeIcon;

    private TextView tv_phoneno;

    private TextView tv_other;

    private TextView tv_sendSmsMms;

    private TextView tv_addToContact;
    
    private String TAG  = "CallLogContactCardTab";

    public CallLogContactCardTab(final Context context) {

        super(context);
        initView();
    }

    public CallLogContactCardTab(final Context context, final AttributeSet attrs) {

        super(context, attrs);
        initView();
    }

    /**
     * Set calllogentry information.
     * 
     * @param listDataEntryInfo
     *            the calllogentry information
     */
    public void setListDataEntry(final CallLogInfo listDataEntryInfo) {
        // Only stores the entry; the views change the next time onInitData runs.
        this.listDataEntry = listDataEntryInfo;
    }

    @Override
    public void onInitData(final OnTabFeedBackEventListener listener) {

        Log.i(TAG, "onInitData()#started");
       
        // The icon is set only for missed, received or placed entries; an entry that is none of
        // these keeps the icon the view already shows.
        if (listDataEntry.isMissed()) {
            callLogTypeIcon.setImageResource(R.drawable.missed);
        } else if (listDataEntry.isReceived()) {
            callLogTypeIcon.setImageResource(R.drawable.incoming);
        } else if (listDataEntry.isPlaced()) {
            callLogTypeIcon.setImageResource(R.drawable.outgoing);
        }

        // An empty name leaves the name view blank, not with the previous entry's name.
        nametxt.setText(listDataEntry.getName());
        
        // A null or empty number shows the no_number string instead.
        if (!TextUtils.isEmpty(listDataEntry.getNumber())) {
            phonelink.setText(listDataEntry.getNumber());
        } else {
            phonelink.setText(R.string.no_number);
        }
        
        // Read again on every onInitData, so the button follows the current video call preference,
        // as the call history context menu does.
        if (UCSharedPreference.isVideocallEnabled()) {
		    btnVideoCall.setVisibility(View.VISIBLE);
		} else {
		    btnVideoCall.setVisibility(View.GONE);
		}
        
     
        Log.i(TAG, "onInitData()#finished");
    }

    @Override
    public void onTabSelected() {
    }

    @Override
    public void onTabBeforeSwitched(final String newFragmentTag) {

    }

    @Override
    public View getMainView() {
        return this;
    }

    /**
     * Gets the layout res id.
     * 
     * @return the layout res id
     */
    protected int onGetLayoutResId() {

        // A subclass may return another layout, but onInitControls expects all the ids it looks up
        // to be present in it.
        return R.layout.directory_calllog;
    }

    /**
     * Inits the view.
     */
    private void initView() {

        LayoutInflater li = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the inflated views to this LinearLayout so the findViewById calls that follow
        // find them.
        li.inflate(onGetLayoutResId(), this, true);

        onInitControls();
    }

    /**
     * Inits the controls.
     */
    protected void onInitControls() {
        contactcardlayout = (LinearLayout) findViewById(R.id.directory_contactcard);
        callLogTypeIcon = (ImageView) findViewById(R.id.call_Log_type_icon);

        nametxt = (TextView) findViewById(R.id.name);
        phonelink = (TextView) findViewById(R.id.phoneno_link);

        sendSmsMmsButton = (Button) findViewById(R.id.send_sms_mms_button);
        btnVoiceCall = (Button) findViewById(R.id.voice_call);
        btnVideoCall = (Button) findViewById(R.id.video_call);
        addToContactsButton = (Button) findViewById(R.id.addtocontact);

        tv_phoneno = (TextView) findViewById(R.id.phoneno);
        tv_other = (TextView) findViewById(R.id.other);
        tv_sendSmsMms = (TextView) findViewById(R.id.send_sms_mms);
        tv_addToContact = (TextView) findViewById(R.id.add_to_contact);
        btnVideoCall.setOnClickListener(this);
        btnVoiceCall.setOnClickListener(this);
        sendSmsMmsButton.setOnClickListener(this);
        addToContactsButton.setOnClickListener(this);
        // The card layout also gets this listener, but onClick has no branch for it, so a tap on
        // the card does nothing.
        contactcardlayout.setOnClickListener(this);
    }

    @Override
    public void onClear() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onChangeViewOrientation(final int currentOrientaion) {

    }

    @Override
    public boolean onKeyback() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Activity activity, final Menu menu) {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(Activity activity, final MenuItem item) {
        return false;
    }

    @Override
    public void onClick(final View v) {

        // A CallHelper is created for every click, including clicks that match no button.
        CallHelper callHelper = new CallHelper(getContext());

        if (v == btnVoiceCall) {
            // The voice call uses the outgoing call option stored in CallSettings when the button
            // is pressed.
            int outgoingCallOption = CallSettings.getInstance(getContext()).getOutgoingCallOption();
            callHelper.makeVoiceCall(listDataEntry.getNumber(), outgoingCallOption);
        } else if (v == btnVideoCall) {
            callHelper.makeVideoCall(listDataEntry.getNumber());
        } else if (v == sendSmsMmsButton) {
            ContextUtils.sendSmsMms(getContext(), listDataEntry.getNumber());
        } else if (v == addToContactsButton) {
            PhoneBookUtils.addToNativePhonebook(getContext(), listDataEntry.getNumber(), listDataEntry.getName());
        }
    }

    @Override
    public void onLanguageSwitched() {
        // Only the fixed labels are set again; the name and number stay as onInitData set them.
        tv_phoneno.setText(R.string.phone_number);
        tv_other.setText(R.string.other_separator);
        tv_sendSmsMms.setText(R.string.send_sms_mms);
        tv_addToContact.setText(R.string.btn_search_addcontact);

    }
}
