/*
 * Base dialpad tab. It inflates a layout supplied by a subclass, wires the keypad, the delete
 * button and the call buttons, and places voice, video, voicemail or call-pull calls through
 * CallHelper. Digits reach digitsText only through the on-screen Dialpad, and every edit re-runs
 * updateFontSize. onClear saves a non-empty number as the last dialed number before blanking the
 * field, and pressing a call button on an empty field recalls that number instead of calling.
 * Orientation changes re-inflate the layout but keep the typed digits, and the visibility of the
 * video and call-pull buttons follows the video licence and the configuration.
 */
package com.welmelin.android.common.tab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.VideoCallActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.widget.Dialpad;

public abstract class DialpadTab extends LinearLayout implements View.OnClickListener, TabAdapter {

    private static final String TAG = Log.getTagClient(DialpadTab.class);
    
    /**
     * Key in the default shared preferences for the number that onClear saves and onClick recalls.
     */
    private static final String LAST_DIALED_NUMBER = "last_dialed_number";

    protected EditText digitsText;

    protected View btnVideoCall;

    protected View btnCall;
    
    protected View btnCallPull;
    
    private CallHelper helper;

    public DialpadTab(Context context) {
        super(context);
        initView();
    }

    public DialpadTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    public View getMainView() {
        Log.finished(TAG, "getMainView()#finished   view=" + this);
        return this;
    }

    /**
     * Removes any earlier layout before inflating, so re-inflation on an orientation change does
     * not stack a second copy; onInitControls then rebinds every view reference.
     */
    private void initView() {

        removeAllViews();
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(onGetLayoutResId(), this, true);
        onInitControls();

    }

    protected void onInitControls() {

        Log.i(TAG, "onInitControls()#started");

        helper = new CallHelper(getContext());

        // On re-inflation, digitsText still points at the old view, so its text is read before the
        // field is rebound; on the first call from the constructor the field is null and nothing
        // is carried over.
        String text = null;
        if (digitsText != null) {
            text = digitsText.getText().toString();
        }

        digitsText = (EditText) findViewById(getDigitsEditTextId());
        // TYPE_NULL keeps the field from taking soft-keyboard input, so digits come only from the
        // Dialpad listeners below.
        digitsText.setInputType(InputType.TYPE_NULL);

        if (text != null) {
            digitsText.setText(text);
            digitsText.requestFocus();
            // Focus is restored and the cursor placed at the end, so new digits append after the
            // carried-over text.
            digitsText.setSelection(text.length());
        }
        updateFontSize();

        Dialpad dialPad = (Dialpad) findViewById(getDialpadId());
        
        dialPad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {
            public void onTrigger(int keyCode, int dialTone) {

                Log.i(TAG, "dialPad.OnDialKeyListener()#started   digitsText=" + digitsText);

                if (digitsText != null) {

                    // Characters are inserted at the cursor, not appended. Dial tone 10 becomes *,
                    // 11 becomes #, and any other value is written as its decimal form, so 7 gives
                    // "7".
                    int cursor = digitsText.getSelectionStart();

                    if (dialTone == 10) {
                        digitsText.getText().insert(cursor, "*");
                    } else if (dialTone == 11) {
                        digitsText.getText().insert(cursor, "#");
                    } else {
                        digitsText.getText().insert(cursor, String.valueOf(dialTone));
                    }

                    updateFontSize();

                    Log.i(TAG, "dialPad.OnDialKeyListener()#finished");
                }
            
            }

        });
        
        dialPad.setOnDialKeyLongListener(new Dialpad.OnDialKeyLongListener() {
            
            public void onTrigger(int keyCode, int dialTone) {

                Log.i(TAG, "dialPad.OnDialKeyLongListener()#started   digitsText=" + digitsText);

                if (digitsText != null) {

                    int cursor = digitsText.getSelectionStart();

                    // On a long press, tone 0 inserts + at the cursor, tone 1 starts a voicemail
                    // call without changing the text, and other tones change nothing.
                    if (dialTone == 0) {
                        digitsText.getText().insert(cursor, "+");
                    } else if(dialTone == 1) {
                        helper.makeVoicemailCall();
                    }

                    updateFontSize();

                    Log.i(TAG, "dialPad.OnDialKeyLongListener()#finished");
                }
            
            }

        });

        View deleteButton = findViewById(getDeleteButtonId());

        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Log.i(TAG, "deleteButton.OnClickListener()#started   digitsText=" + digitsText);

                if (digitsText != null) {

                    // Deletes from one before the selection start up to the selection end. With
                    // text 123 and the cursor after the 3, this is delete(2, 3), which leaves 12;
                    // with the cursor at 0, selection is -1 and nothing is removed.
                    int cursor = digitsText.getSelectionStart();
                    int selection = cursor - 1;
                    int selectEnd = digitsText.getSelectionEnd();
                    if (selection > -1) {
                        digitsText.getText().delete(selection, selectEnd);
                    }
                    updateFontSize();
                }
                Log.i(TAG, "deleteButton.OnCliclListener()#finished");
            }

        });

        deleteButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                Log.i(TAG, "deleteButton.OnLongClickListener()#started   digitsText=" + digitsText);

                if (digitsText != null) {
                    // Clears the whole number, but only when the cursor is past the first
                    // position; with the cursor at 0, nothing is cleared.
                    if ((digitsText.getSelectionStart() - 1) > -1) {
                        digitsText.getText().clear();
                    }

                    updateFontSize();
                }
                Log.i(TAG, "deleteButton.OnLongClickListener()#finished");
                return true;
            }
        });

        btnVideoCall = findViewById(getVideoCallButtonId());
        btnCall = findViewById(getVoiceCallButtonId());
        btnCallPull = findViewById(getCallPullButtonId());

        // All three call buttons share onClick, which tells them apart by view id.
        btnCallPull.setOnClickListener(this);
        btnVideoCall.setOnClickListener(this);
        btnCall.setOnClickListener(this);

        btnCall.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                // The number is read before onClear saves and blanks the field. The call then uses
                // option 4 instead of the configured option, and the text is passed on even when
                // empty, unlike a short press.
                String phoneNumber = digitsText.getText().toString();

                onClear();

                helper.makeVoiceCall(phoneNumber, 4);

                return true;
            }
        });
        // Status is set only after the buttons are bound, because both status methods dereference
        // these fields.
        setBtnVideoCallStatus();
        setBtnCallPullStatus();

        Log.i(TAG, "onInitControls()#finished");
    }

    protected abstract int onGetLayoutResId();
    
    protected abstract int getVoiceCallButtonId();

    protected abstract int getVideoCallButtonId();
    
    protected abstract int getCallPullButtonId();

    protected abstract int getDigitsEditTextId();

    protected abstract int getDeleteButtonId();

    protected abstract int getDialpadId();

    /**
     * Only a non-empty number overwrites the saved one, so clearing an empty field keeps the
     * previous value; commit writes synchronously before the field is blanked.
     */
    @Override
    public void onClear() {
        Log.started(TAG, "onClear()#started");
        
        // Save last dialed number
        String phoneNumber = digitsText.getText().toString();
        if (!TextUtils.isEmpty(phoneNumber)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor e = prefs.edit();
            e.putString(LAST_DIALED_NUMBER, phoneNumber);
            e.commit();
        }
        
        digitsText.setText("");
        updateFontSize();
        Log.finished(TAG, "onClear()#finished");
    }

    @Override
    public void onInitData(OnTabFeedBackEventListener listener) {
        Log.started(TAG, "onInitData()#started");
        setBtnVideoCallStatus();
        Log.finished(TAG, "onInitData()#finished");
    }

    protected void updateFontSize() {
        // There are only two sizes: 36sp while any character is present and 25sp when the field is
        // empty.
        if (digitsText.getText().length() > 0) {
            digitsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        } else {
            digitsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        }
    }

    /**
     * The video button and its separator are shown together only when the licence manager reports
     * video as licensed; the shared preference read here is only logged.
     */
    protected void setBtnVideoCallStatus() {
        Log.i("DEVLOG", "isVideoCallEnabled"+ UCSharedPreference.isVideocallEnabled());
        View separator2 = findViewById(R.id.separator2);
        if (!LicenseManager.getInstance().isVideoLicensed()) {
            btnVideoCall.setVisibility(View.GONE);
            separator2.setVisibility(View.GONE);
        } else {
            btnVideoCall.setVisibility(View.VISIBLE);
            separator2.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Call pull needs both SIP enabled and call pull turned on in the configuration; otherwise the
     * button and separator1 are set to GONE and take no space.
     */
    protected void setBtnCallPullStatus() {
        View separator1 = findViewById(R.id.separator1);
        // Loading from config file
        if (ClientCommonApplication.getInstance().isSipEnabled() 
                && ClientCommonApplication.getInstance().getUCConfiguration().isCallPullEnabled()) {
            btnCallPull.setVisibility(View.VISIBLE);
            separator1.setVisibility(View.VISIBLE);
        } else {
            btnCallPull.setVisibility(View.GONE);
            separator1.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabSelected() {

        Log.started(TAG, "onTabSelected()#started");

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard for this window when the tab is entered.
        imm.hideSoftInputFromWindow(digitsText.getWindowToken(), 0);

        setBtnVideoCallStatus();
        
        // If a sip call is in progress, start video call activity
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // If a SIP call is in progress, selecting the tab opens the video call screen and passes
        // it the current call id.
        if (app.getSipCallManager().isCurrentlyCalling()) {
            Intent intent = IntentUtils.createSingleTopActivityIntent(app, VideoCallActivity.class);
            intent.putExtra(SipCallManager.EXTRA_CALL_ID, app.getSipCallManager().getCurrentCall().getId());
            app.startActivity(intent);
        }

        Log.finished(TAG, "onTabSelected()#finished");

    }
 
    @Override
    public void onTabBeforeSwitched(String newTabName) {

    }

    @Override
    public void onRefresh() {
        Log.started(TAG, "onRefresh()#started");
        setBtnVideoCallStatus();
        Log.finished(TAG, "onRefresh()#finished");
    }

    @Override
    public void onChangeViewOrientation(int orientation) {
        Log.started(TAG, "onChangeViewOrientation()#started");
        // Re-inflation keeps the typed digits through onInitControls; the video button status is
        // then applied again.
        initView();
        setBtnVideoCallStatus();
        Log.finished(TAG, "onChangeViewOrientation()#finished");
    }

    public boolean onSearch() {
        Log.finished(TAG, "onSearch()#finished");
        return false;
    }

    @Override
    public boolean onKeyback() {
        Log.finished(TAG, "onKeyback()#finished");
        return false;

    }

    @Override
    public void onClick(View view) {

        Log.i(TAG, "onClick()#started   view=" + view);

        // Call pull dials the fixed code *11 with the configured call option, except that option 2
        // is replaced by 4: a setting of 2 dials with 4, and a setting of 3 dials with 3. The
        // digits are then cleared without being saved as the last dialed number.
        if (getCallPullButtonId() == view.getId()) {
            int callOption = CallSettings.getInstance(getContext()).getOutgoingCallOption();
            if (callOption == 2) {
                callOption = 4;
            }
            helper.makeVoiceCall("*11", callOption);
            digitsText.setText("");
        } else {
            
            String number = digitsText.getText().toString();
            Log.i(TAG, "onClick()#   number=" + number);

            // On an empty field, a call button acts as redial: the saved number is loaded with the
            // cursor at its end and no call is made; if nothing is saved, a short toast is shown.
            if (TextUtils.isEmpty(number)) {
                
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                String lastCalledNumber = prefs.getString(LAST_DIALED_NUMBER, "");
                
                if (lastCalledNumber != null && !TextUtils.isEmpty(lastCalledNumber)) {
                    digitsText.setText(lastCalledNumber);
                    digitsText.setSelection(lastCalledNumber.length());
                    digitsText.setCursorVisible(true);
                } else {
                    Toast.makeText(getContext(), R.string.numberremind, Toast.LENGTH_SHORT).show();
                }
                
                updateFontSize();
                Log.i(TAG, "onClick()#finished#1");
            } else if (getVoiceCallButtonId() == view.getId()) {

                // onClear runs before dialling, so the number is saved as last dialed and the
                // field emptied; the call still gets the number because it was read beforehand.
                onClear();
                int callOption = CallSettings.getInstance(getContext()).getOutgoingCallOption();
                 helper.makeVoiceCall(number, callOption);
            } else if (getVideoCallButtonId() == view.getId()) {
                onClear();
                helper.makeVideoCall(number);
            }
        }

    }
}
