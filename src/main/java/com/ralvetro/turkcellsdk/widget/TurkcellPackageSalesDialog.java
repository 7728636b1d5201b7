/*
 * Routes the events of the web-result dialog to a package sales listener. A success event carries
 * a JSON object read from the data query parameter. An error event carries a numeric code and a
 * message. Cancel maps to onCancel, and any other host, close included, ends as onClose.
 */
package com.ralvetro.turkcellsdk.widget;

import android.app.Activity;
import android.net.Uri;

import com.ralvetro.turkcellsdk.listener.TurkcellPackageSalesListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The package sales pages in a dialog. A page that fails to load ends as onError with the
 * WebView's error code; unreadable success data as onError -1.
 */
public class TurkcellPackageSalesDialog extends WebResultDialog {
	private final TurkcellPackageSalesListener listener;

	public TurkcellPackageSalesDialog(Activity activity, String url, TurkcellPackageSalesListener listener,
			boolean closeButtonVisible)
	{
		super(activity, url, closeButtonVisible);
		this.listener = listener;
	}

	@Override
	protected void onResult(String event, Uri uri)
	{
		if ("success".equals(event))
		{
			try
			{
				listener.onSuccess(new JSONObject(uri.getQueryParameter("data")));
			} catch (JSONException e)
			{
				listener.onError(-1, e.getMessage());
			}
		} else if ("cancel".equals(event))
		{
			listener.onCancel();
		} else if ("error".equals(event))
		{
			listener.onError(Integer.parseInt(uri.getQueryParameter("code")), uri.getQueryParameter("message"));
		} else
		{
			listener.onClose();
		}
	}

	@Override
	protected void onPageError(int errorCode, String description)
	{
		// close() returns false once an event has already closed the dialog, so a load error
		// arriving after a result never reaches the listener a second time.
		if (close())
		{
			listener.onError(errorCode, description);
		}
	}
}
