/*
 * Maps the result events of the sign-in dialog to listener calls, so exactly one listener method
 * runs for each result.
 */
package com.ralvetro.turkcellsdk.widget;

import android.app.Activity;
import android.net.Uri;

import com.ralvetro.turkcellsdk.listener.TurkcellIdListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sign-in pages in a dialog. success carries the account as JSON (msisdn, token, id,
 * MsisdnVerified); unreadable data, close and error end as onClose.
 */
public class TurkcellIdDialog extends WebResultDialog {
	private final TurkcellIdListener listener;

	public TurkcellIdDialog(Activity activity, String url, TurkcellIdListener listener)
	{
		super(activity, url, true);
		this.listener = listener;
	}

	@Override
	protected void onResult(String event, Uri uri)
	{
		if ("success".equals(event))
		{
			try
			{
				// The account JSON comes from the data query parameter of the result URI; a parse
				// failure is reported as onClose.
				listener.onSuccess(new JSONObject(uri.getQueryParameter("data")));
			} catch (JSONException e)
			{
				listener.onClose();
			}
		} else if ("cancel".equals(event))
		{
			listener.onCancel();
		} else
		{
			// Any event other than success or cancel, an unknown one included, ends in onClose.
			listener.onClose();
		}
	}
}
