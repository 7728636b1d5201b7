/*
 * Starts outgoing calls by one of several routes: a SIP call (voice or video) through the call
 * manager, a native mobile call, a call-through that first asks the request manager for a number
 * to dial natively, a callback request, or a chooser dialog listing the routes currently allowed.
 * makeVoiceCall and makeVideoCall are the entry points. Each first lets handleFAC send star or
 * pound codes to VoIP, then runs shouldMakeCall, which filters empty, busy and emergency cases
 * before any route runs. Network work runs in AsyncTask subclasses that show a progress dialog
 * from onPreExecute until onPostExecute. A SIP start without a connection falls back to the
 * chooser, and a chooser pick re-enters makeVoiceCall.
 */
package com.belrito.android.common.calls;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.belrito.android.common.R;
import com.belrito.android.common.activity.DialogActivity;
import com.belrito.android.common.application.ClientCommonApplication;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.utils.BackgroundToast;
import com.welmelin.android.common.GSMCallStateHandler;
import com.welmelin.android.common.module.LicenseManager;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.NativeCallUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.welmelin.android.common.xsi.CallInfoData;
import com.welmelin.android.common.xsi.XsiRequestException;
import com.welmelin.android.common.xsi.XsiRequestManager;

import java.util.ArrayList;

public class CallHelper {
    
    /**
     * Dialed like any other number, but the chooser never offers the mobile route for it.
     */
    public static final String CALL_PULL_NUMBER = "*11";

    /**
     * Used for strings, settings, dialogs, toasts and for starting every activity this class
     * launches.
     */
    private Context ctx;
    
    /**
     * Prefixes that make isFACNumber treat a number as a code.
     */
    private static final String STAR = "*";
    private static final String POUND = "#";

    public CallHelper(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Make the voice call according to the given Option
     * 
     * @param number
     *            - the destination number
     * @param callOption
     *            - the call option
     */
    public void makeVoiceCall(final String number, int callOption) {
        // handleFAC runs first and short-circuits, so a star or pound code sent during a GSM call
        // goes to VoIP without the busy and emergency checks in shouldMakeCall. Any callOption
        // outside 0 to 5 falls through the switch and does nothing.
        if (!handleFAC(number) && shouldMakeCall(number)) {
            // do request according to the option:
            switch (callOption) {
                case 0: // call through
                    handleCallThrough(number);
                    break;
                case 1: // call back
                    handleCallBack(number);
                    break;
                case 2: // mobile
                    handleMobile(number);
                    break;
                case 3: // VoIP
                    handleVoIP(number);
                    break;
                // Shows the chooser; each pick calls back into this method with the picked option,
                // so the checks run again.
                case 4: // ask
                    handleAsk(number);
                    break;
                case 5: // video
                    makeVideoCall(number);
                    break;
            }
        }
    }
    
    /**
     * Returns true only when it has already started a VoIP call, which needs SIP enabled and
     * connected, VoIP shown in the configuration, a GSM call in progress and a code number.
     * Otherwise the caller goes on with its normal path.
     */
    private boolean handleFAC(String number) {
        ClientCommonApplication clientApp = ClientCommonApplication.getInstance();

        boolean wasProcessed = false;

        if (clientApp.isSipEnabled() && clientApp.isSipConnected() &&
                ClientCommonApplication.getInstance().getUCConfiguration().isVoipShown() &&
                GSMCallStateHandler.getInstance().isGSMCallInProgress()) {
            if (isFACNumber(number)) {
                handleVoIP(number);
                wasProcessed = true;
            }
        }
        return wasProcessed;
    }
    
    private boolean isFACNumber(String number) {
        // Example: "*72" and "#31" match, while "72*" and an empty or null number do not.
        return !TextUtils.isEmpty(number) && (number.startsWith(POUND) || number.startsWith(STAR));
    }

    /**
     * Making voicemail call according to the outgoingCallOption in the settings
     */
    public void makeVoicemailCall() {
        // Without a configured number nothing happens, not even a toast.
        String voicemailNumber = ClientCommonApplication.getInstance().getUCConfiguration()
                .getVoicemailCenterNumber();
        if (!TextUtils.isEmpty(voicemailNumber)) {
            // Uses the saved default route, which may be 4, so the chooser can open from here too.
            int callOption = CallSettings.getInstance(ctx).getOutgoingCallOption();
            makeVoiceCall(voicemailNumber, callOption);
        }
    }

    public void makeVideoCall(String number) {
        if (!handleFAC(number) && shouldMakeCall(number)) {
            // true selects video in VoIPCallStartTask; handleVoIP passes false to the same task.
            new VoIPCallStartTask(true, number).execute();
        }
    }

    /**
     * Returns true only when a call may go ahead; every false branch has already told the user, by
     * toast, native dialer or emergency dialog.
     */
    private boolean shouldMakeCall(String number) {
        // The number is compared, ignoring case, with the localized "unknown" label, so a party
        // shown as unknown is not dialed.
        if (TextUtils.isEmpty(number) || number.equalsIgnoreCase(ctx.getString(R.string.unknown))) {
            BackgroundToast.show(ctx, ctx.getString(R.string.sipuri_is_empty));
            return false;
        } else if (ClientCommonApplication.getInstance().getSipCallManager().isCurrentlyCalling()
                || GSMCallStateHandler.getInstance().isGSMCallInProgress()) {
            // Busy covers both an ongoing SIP call and a GSM call.
            BackgroundToast.show(ctx, ctx.getString(R.string.callisbusy));
            return false;
        } else if (PhoneNumberUtils.isEmergencyNumber(number) || (ClientCommonApplication
                .getInstance().getUCConfiguration().isEmergencyNumberFromConfig(number))) {
            // An emergency number is never sent over VoIP or the other routes; on a device with
            // phone capability it is put into the native dialer.
            if (ContextUtils.hasPhoneCapabilities(ctx)) {
                NativeCallUtils.prepopulateNativeDialer(ctx, number);
            } else {
                // Show dialing dialog only if needed
                String dialingBehavior = ClientCommonApplication.getInstance().getUCConfiguration()
                        .getDialingBehavior();
                // Without phone capability the configured dialing behavior decides:
                // "native-dialer" still prepopulates the native dialer, while any other value,
                // including null, opens DialogActivity with the emergency dialog action.
                if ("native-dialer".equals(dialingBehavior)) {
                    // just call with the native dialer
                    NativeCallUtils.prepopulateNativeDialer(ctx, number);
                } else {
                    Intent intent = new Intent(ctx, DialogActivity.class);
                    intent.setAction("com.belrito.android.common.activity.ACTION_SHOW_EMERGENCY_DIALOG");
                    ctx.startActivity(intent);
                }
            }
            // Returns false in every emergency branch, so makeVoiceCall and makeVideoCall start
            // nothing themselves.
            return false;
        } else {
            return true;
        }
    }

    /**
     * Asks for the user's own number when none is saved, then starts call-through with it as the
     * calling party and calledParty as the destination.
     */
    private void createOwnNumberDialog(final String calledParty) {

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(ctx);
        builder.setTitle(R.string.text_please_input_number);
        final EditText input = new EditText(ctx);
        // The phone input type brings up a numeric keypad.
        input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        builder.setContentView(input);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.text_call, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String callingParty = input.getText().toString();
                // An empty entry starts and saves nothing, but the keyboard is still hidden. A
                // leading 1 gets a plus, so "1234" becomes "+1234"; unlike handleCallThrough,
                // separators are not stripped here.
                if (!TextUtils.isEmpty(callingParty)) {
                    // Change 1X to +1X
                    if (callingParty.charAt(0) == '1') {
                        callingParty = "+" + callingParty;
                    }

                    // Save the number.
                    CallSettings.getInstance(ctx).setOwnPhoneNumber(callingParty);

                    // Start the call through task.
                    new CallThroughTask(callingParty, calledParty).execute();
                }

                // Hide keyboard.
                InputMethodManager imm = (InputMethodManager) ctx
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hidden with the input's window token, after the call-through task has been
                // started.
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        ThemedAlertDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Lists only the routes allowed now and keeps itemIds parallel to items, so the clicked
     * position maps to the option number for makeVoiceCall.
     */
    private void handleAsk(final String number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.callsettings_broadworks_mobility_chooser_title);
        
        // The order of adding is the display order: VoIP, video, callback, call-through, mobile.
        final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
        final ArrayList<Integer> itemIds = new ArrayList<Integer>();
        
        if (ClientCommonApplication.getInstance().isSipEnabled() && ClientCommonApplication.getInstance().getUCConfiguration().isVoipShown()) {
            items.add(ctx.getString(R.string.callsettings_broadworks_mobility_chooser_voip));
            itemIds.add(3); // VoIP
        
            if (LicenseManager.getInstance().isVideoLicensed()) {
                String voicemailCenterNumber = ClientCommonApplication.getInstance().getUCConfiguration().getVoicemailCenterNumber();
                // Video is offered only inside the VoIP branch, with a video license, and only
                // when the number equals the voicemail center number.
                if (!TextUtils.isEmpty(voicemailCenterNumber) && voicemailCenterNumber.equals(number)) {
                    items.add(ctx.getString(R.string.callsettings_chooser_voicemail_video_call));
                    itemIds.add(5); // video
                }
            }
        }
        
        if (CallSettings.getInstance(ctx).canCallBack() && ClientCommonApplication.getInstance().getUCConfiguration().isCallBackShown()) {
            items.add(ctx.getString(R.string.callsettings_broadworks_mobility_chooser_callback));
            itemIds.add(1); // call back
        }
        
        if (CallSettings.getInstance(ctx).canCallThrough() && ClientCommonApplication.getInstance().getUCConfiguration().isCallThroughShown()) {
            items.add(ctx.getString(R.string.callsettings_broadworks_mobility_chooser_callthrough));
            itemIds.add(0); // call through
        }
        
        // Mobile needs mobile phone functionality, circuit-switched calls enabled, the option
        // shown, and a number other than CALL_PULL_NUMBER.
        if (NativeCallUtils.hasMobilePhoneFunctionality() && ClientCommonApplication.getInstance().getUCConfiguration().isCallsCircuitSwitchedEnabled() &&
                !CALL_PULL_NUMBER.equals(number) && ClientCommonApplication.getInstance().getUCConfiguration().isMobileShown()) {
            items.add(ctx.getString(R.string.callsettings_broadworks_mobility_chooser_mobile));
            itemIds.add(2); // mobile
        }

        // Copies the list into the array form that setItems takes.
        CharSequence[] itemsArray = new CharSequence[items.size()];

        for (int i = 0; i < itemsArray.length; i++) {
            itemsArray[i] = items.get(i);
        }

        builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the clicked position; itemIds gives the option it stands for.
                int callOption = itemIds.get(which);

                // make call with the chosen option
                makeVoiceCall(number, callOption);

                // close dialog
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();

        // finally display dialog
        alertDialog.show();
    }

    /**
     * Uses the saved own number as calling party; when it is empty after stripping, the number is
     * asked for in a dialog instead of starting the task.
     */
    private void handleCallThrough(final String number) {

        String callingParty = CallSettings.getInstance(ctx).getOwnPhoneNumber(ctx);

        // The destination passes through partialStripSipUri and then loses its separators.
        final String calledParty = PhoneNumberUtils.stripSeparators(SipSimpleUtils
                .partialStripSipUri(number));

        // Separators are stripped before emptiness is checked, so a number of separators only
        // is asked for again.
        callingParty = PhoneNumberUtils.stripSeparators(callingParty);
        // Example: a saved "1-234" strips to "1234", then gets a plus and becomes "+1234".
        if (!TextUtils.isEmpty(callingParty)) {
            // Change 1X to +1X
            if (callingParty.charAt(0) == '1') {
                callingParty = "+" + callingParty;
            }
            // Start task
            new CallThroughTask(callingParty, calledParty).execute();

        } else {
            // Must ask for the info in dialog box
            createOwnNumberDialog(calledParty);
        }

    }

    /**
     * Shows a progress dialog, asks the request manager on a worker thread for the number to dial
     * for this calling and called pair, then dials that number with the intent from
     * getActionCallIntent.
     */
    private class CallThroughTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        private String callingParty;
        private String calledParty;

        public CallThroughTask(String callingParty, String calledParty) {
            this.callingParty = callingParty;
            this.calledParty = calledParty;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(ctx);
            dialog.setMessage(ctx.getString(R.string.callsettings_broadworks_mobility_callthrough_performing));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                // Runs on the worker thread; a request failure lands in the outer catch and its
                // message is shown as a toast.
                CallInfoData data = new XsiRequestManager(ctx).getCallingPartyNumberRequest(
                        callingParty, calledParty);

                // The returned callingPartyNumber, not either input, is what gets dialed.
                String realNumber = data.callingPartyNumber;

                try {
                    // Start intent call
                    ctx.startActivity(IntentUtils.getActionCallIntent(realNumber));

                } catch (ActivityNotFoundException e) {

                    // With no activity to handle the call intent, the user sees
                    // feature_not_supported instead.
                    BackgroundToast.show(ctx, ctx.getString(R.string.feature_not_supported));
                }

            } catch (XsiRequestException e) {
                // The exception message is shown as it is.
                String errMessage = e.getMessage();
                BackgroundToast.show(ctx, errMessage);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread once the background work ends, whether the request succeeded
            // or threw XsiRequestException.
            dialog.dismiss();
        }

    }

    /**
     * Dials through the native phone with a number stripped the same way as in handleCallThrough;
     * it runs on the caller's thread, with no progress dialog.
     */
    private void handleMobile(final String number) {

        // Strip separators from destination number
        final String cleanNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils
                .partialStripSipUri(number));

        try {

            ctx.startActivity(IntentUtils.getActionCallIntent(cleanNumber));

        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, R.string.callsettings_broadworks_mobility_mobile_error,
                    Toast.LENGTH_LONG).show();
        }

    }

    private void handleVoIP(final String number) {
        new VoIPCallStartTask(false, number).execute();
    }

    /**
     * isVideo and number are kept so that, when SIP is not connected, onPostExecute can show the
     * chooser for the same number.
     */
    private class VoIPCallStartTask extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog dialog;
        private boolean isVideo;
        // keep number, for rollback
        private String number;

        public VoIPCallStartTask(boolean isVideo, String number) {
            this.number = number;
            this.isVideo = isVideo;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Indeterminate and not cancelable, so it stays up until onPostExecute.
            dialog = ProgressDialog.show(ctx, null, ctx.getString(R.string.please_wait), true,
                    false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // The connection is checked once here; the dial thread below does not check it again.
            boolean sipConnected = ClientCommonApplication.getInstance().isSipConnected();
            if (sipConnected) {

                // Start dialing in a separate thread.
                Thread dialThread = new Thread("OnOutgoingCallThread") {
                    @Override
                    public void run() {
                        SipCallManager em = ClientCommonApplication.getInstance()
                                .getSipCallManager();

                        // The number is turned into a SIP URI with the default domain before
                        // onOutgoingCall gets it.
                        String sipUri = ContactUtils.createSipUriWithDefaultDomain(ctx, number);
                        em.onOutgoingCall(isVideo, sipUri);
                    }
                };
                // Started without joining, so the task returns, and the progress dialog closes, as
                // soon as the thread starts, not when dialing ends.
                dialThread.start();
            }

            // Only this flag reaches onPostExecute; nothing that happens inside the dial thread
            // does.
            return sipConnected;
        }

        @Override
        protected void onPostExecute(Boolean sipConnected) {
            dialog.dismiss();

            // On a lost connection, the toast is followed by the chooser, which builds its routes
            // from the current settings and configuration.
            if (!sipConnected) {
                Toast.makeText(ctx, R.string.connectionlost, Toast.LENGTH_SHORT).show();

                // try another destination
                handleAsk(number);
            }
        }
    }

    private void handleCallBack(String calledParty) {
        new CallBackTask(calledParty).execute();
    }

    /**
     * Strips the called number and sends a callback request on a worker thread; success and
     * failure are both reported by toast, and the progress dialog spans the request.
     */
    private class CallBackTask extends AsyncTask<Void, Void, Void> {

        private ProgressDialog dialog;
        // number of the called party
        private String number;

        public CallBackTask(String number) {
            this.number = number;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(ctx); 
            dialog.setMessage(ctx
                    .getString(R.string.callsettings_broadworks_mobility_callback_performing));
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Same stripping as the other routes: partialStripSipUri, then separators removed.
            String cleanNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils
                    .partialStripSipUri(this.number));
            try {

                // The success toast is shown only if this call returns without an exception.
                new XsiRequestManager(ctx).startNewCallbackServiceRequest(cleanNumber);

                BackgroundToast.show(ctx,
                        ctx.getString(R.string.callsettings_broadworks_mobility_callback_success));

            } catch (XsiRequestException e) {
                BackgroundToast.show(ctx, e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Dismissed after doInBackground returns, also when the request failed.
            dialog.dismiss();
        }
    }
}
