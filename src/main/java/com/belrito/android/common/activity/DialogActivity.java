/*
 * Shows dialogs in response to intent actions: buddy or group-chat invitation confirmations, a
 * progress spinner and an emergency warning. Both onCreate and onNewIntent hand the intent to
 * processIntent, which picks a dialog by action. Confirmation dialogs are kept in a static map
 * keyed by sender, so a later intent can cancel them by key. Each button, cancel or hide path ends
 * in finishIfNeeded, which closes the activity once no tracked alert and no progress dialog
 * remain.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.belrito.android.common.application.ClientCommonApplication;

import java.util.Collection;
import java.util.HashMap;

/**
 * Carries no layout of its own; its only visible content is the dialogs it opens.
 */
public class DialogActivity extends Activity {
	public static final String ACTION_SHOW_CONFIRMATION_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_CONFIRMATION_DIALOG";
	public static final String ACTION_SHOW_ROOM_CONFIRMATION_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ROOM_CONFIRMATION_DIALOG";
	public static final String ACTION_CANCEL_CONFIRMATION_DIALOG = "com.belrito.android.common.activity.ACTION_CANCEL_CONFIRMATION_DIALOG";
	public static final String ACTION_SHOW_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_DIALOG";
	public static final String ACTION_HIDE_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_HIDE_PROGRESS_DIALOG";
	public static final String ACTION_SHOW_EMERGENCY_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_EMERGENCY_DIALOG";
	public static final String EXTRA_FROM = "com.belrito.android.common.activity.EXTRA_FROM";
	public static final String EXTRA_TYPE = "com.belrito.android.common.activity.EXTRA_TYPE";
	public static final String EXTRA_ROOM = "com.belrito.android.common.activity.EXTRA_ROOM";
	public static final String EXTRA_CONTACT_NAME = "com.belrito.android.common.activity.EXTRA_CONTACT_NAME";
	public static final String EXTRA_QUESTION = "com.belrito.android.common.activity.EXTRA_QUESTION";
	public static final int TYPE_XMPP = 0;
	public static final int TYPE_SIP_SIMPLE = 1;

	/**
	 * Static, so it is shared by every instance and outlives a single activity. Keys are the
	 * sender for buddy requests and sender@room for group-chat invitations.
	 */
	private static HashMap<String, AlertDialog> dialogs = new HashMap<String, AlertDialog>();
	/**
	 * Non-null only while a spinner is showing; finishIfNeeded treats a non-null value as work
	 * still pending.
	 */
	protected ProgressDialog progressDialog;
	
	/**
	 * Lets other code check whether any confirmation is still open, without needing an instance of
	 * this activity.
	 */
	public static boolean hasDialogs(){
		return !dialogs.isEmpty();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		processIntent(intent);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent returns the newest request rather than the
		// launching one.
		setIntent(intent);
		processIntent(intent);
	}
	
	/**
	 * Action matching ignores case, and a null action matches nothing, so it falls to the final
	 * branch that may finish.
	 */
	@SuppressWarnings("deprecation")
	private void processIntent(Intent intent){
		final String action = intent.getAction();
		if(ACTION_SHOW_CONFIRMATION_DIALOG.equalsIgnoreCase(action)){
			final String from = intent.getStringExtra(EXTRA_FROM);
			final String contactName = intent.getStringExtra(EXTRA_CONTACT_NAME);
			final int type = intent.getIntExtra(EXTRA_TYPE, TYPE_XMPP);
			// Without a sender there is no key to store and no one to reply to, so no dialog is
			// shown.
			if(!TextUtils.isEmpty(from)){
				showConfirmationDialog(contactName, from, type);
			} else{
				finishIfNeeded();
			}
					
		} else if(ACTION_SHOW_ROOM_CONFIRMATION_DIALOG.equalsIgnoreCase(action)){
			final String from = intent.getStringExtra(EXTRA_FROM);
			final String contactName = intent.getStringExtra(EXTRA_CONTACT_NAME);
			final String room = intent.getStringExtra(EXTRA_ROOM);
			if(!TextUtils.isEmpty(from)){
				showRoomConfirmationDialog(contactName, from, room);
			} else{
				finishIfNeeded();
			}
			
		} else if(ACTION_CANCEL_CONFIRMATION_DIALOG.equalsIgnoreCase(action)){
			final String from = intent.getStringExtra(EXTRA_FROM);
			// A null or unknown sender removes nothing, but the activity may still finish.
			cancelDialog(from);
					
		} else if(ACTION_SHOW_PROGRESS_DIALOG.equalsIgnoreCase(action)){
			String message = getString(R.string.processing);
			// Title is empty and the spinner is indeterminate; a second show action replaces the
			// field and loses the reference to the first spinner.
			progressDialog = ProgressDialog.show(this, "", message, true);
			progressDialog.setCancelable(true);
			// Cancelling by back press or by the hide action clears the field before checking
			// whether to finish.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					progressDialog = null;
					finishIfNeeded();
				}
			});
		} else if(ACTION_HIDE_PROGRESS_DIALOG.equalsIgnoreCase(action)){
			if(progressDialog!=null){
				// cancel runs the cancel listener above, which clears the field and finishes if
				// nothing else is open.
				progressDialog.cancel();
			} else{
				finishIfNeeded();
			}
		} else if(ACTION_SHOW_EMERGENCY_DIALOG.equalsIgnoreCase(action)){
			// This dialog is not put in the map, so it does not keep the activity open when
			// finishIfNeeded runs on some other path.
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.emergency_warning_text_short)
				.setTitle(R.string.emergency_warning_title)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finishIfNeeded();
					}
				})
				.create();
			
				
			dialog.show();
		} else{
			// Unknown actions end the activity at once unless earlier dialogs are still tracked.
			finishIfNeeded();
		}
	}
	
	private void showRoomConfirmationDialog(String name, final String from, final String room){
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(room);
				clean(from + "@" + room, dialog);
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				ClientCommonApplication.getInstance().getXmppManager().declineGroupChat(room, from);
				clean(from + "@" + room, dialog);
			}
		};
		// Uses the display name when present, else the sender; for example name "Bob" gives "Bob "
		// plus the invitation text.
		String question = (TextUtils.isEmpty(name)?from:name) + " " + getString(R.string.group_chat_invitation);
		dialogBuilder = dialogBuilder
				.setMessage(question)
				.setCancelable(true)
				.setTitle(getString(R.string.group_chat_title))
				.setPositiveButton(getString(R.string.group_chat_join), okListener)
				.setNegativeButton(getString(R.string.group_chat_decline), noListener);
		
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				ClientCommonApplication.getInstance().getXmppManager().declineGroupChat(room, from);
				clean(from + "@" + room, dialog);
			}
		};
		// The cancel listener is attached after show, and cancelling counts as a decline, the same
		// as the negative button.
		AlertDialog dialog = dialogBuilder.show(); 
		dialog.setOnCancelListener(onCancelListener);
		// A second invitation with the same sender and room replaces the earlier map entry.
		dialogs.put(from + "@" + room, dialog);
	}
	
	private void showConfirmationDialog(String name, final String from, final int type){
		int captionResId = R.string.buddy_request_caption;
		int okBtnResId = R.string.buddy_request_allow;
		int noBtnResId = R.string.buddy_request_deny;
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				// Any type other than TYPE_SIP_SIMPLE, including unknown values, answers over
				// XMPP.
				switch (type) {
				case TYPE_SIP_SIMPLE:
					ClientCommonApplication.getInstance().getSipSimpleManager().replySubscribed(from);
					break;
				default:
					ClientCommonApplication.getInstance().getXmppManager().sendSubscribeAccepted(from);
					break;
				}					
				clean(from, dialog);
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				switch (type) {
				case TYPE_SIP_SIMPLE:
					ClientCommonApplication.getInstance().getSipSimpleManager().replyUnsubscribed(from);
					break;
				default:
					ClientCommonApplication.getInstance().getXmppManager().sendSubscribeRejected(from);
					break;
				}
				clean(from, dialog);
			}
		};
		String question = (TextUtils.isEmpty(name)?from:name) + " " + getString(R.string.buddy_request_message);
		dialogBuilder = dialogBuilder
				.setMessage(question)
				.setCancelable(true)
				.setTitle(captionResId)
				.setPositiveButton(okBtnResId, okListener)
				.setNegativeButton(noBtnResId, noListener);
		
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				switch (type) {
				case TYPE_SIP_SIMPLE:
					ClientCommonApplication.getInstance().getSipSimpleManager().replyUnsubscribed(from);
					break;
				default:
					ClientCommonApplication.getInstance().getXmppManager().sendSubscribeRejected(from);
					break;
				}
				clean(from, dialog);
			}
		};
		// Shown first, then registered under the sender alone; a back press rejects the request
		// the same way Deny does.
		AlertDialog dialog = dialogBuilder.show(); 
		dialog.setOnCancelListener(onCancelListener);
		dialogs.put(from, dialog);
	}
	
	/**
	 * Dismisses, removes the map entry and may finish; shared by the button and cancel paths of
	 * both confirmation kinds.
	 */
	private void clean(String from, DialogInterface dialog){
		dialog.dismiss();
		dialogs.remove(from);
		finishIfNeeded();
	}
	
	/**
	 * Used when a request is withdrawn elsewhere, so no reply is sent, unlike clean's callers.
	 */
	private void cancelDialog(String from){
		AlertDialog dialog = dialogs.remove(from);
		if(dialog!=null){
			dialog.dismiss();
		}
		finishIfNeeded();
	}
	
	/**
	 * Both conditions must hold; a spinner alone keeps the activity alive even with an empty map.
	 */
	private void finishIfNeeded(){
		if(dialogs.isEmpty() && progressDialog==null){
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Dismisses every tracked dialog, then empties the shared map so hasDialogs reports false
		// after this activity is gone.
		Collection<AlertDialog> dialogValues = dialogs.values();
		for(AlertDialog dialog:dialogValues){
			dialog.dismiss();
		}
		dialogs.clear();
		super.onDestroy();
	}
}
