/*
 * Shows a web page full screen and turns the way the user leaves it into exactly one event. The
 * WebViewClient catches navigations to the result scheme, and the back key and the optional button
 * feed the same finish path. close() and its finished flag let only the first of these reach
 * onResult. Subclasses supply onResult and may override onPageError, calling close() first to take
 * part in the same guard. The page URL is loaded only in onCreate, so nothing happens until the
 * dialog is shown.
 */
package com.ralvetro.turkcellsdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Full-screen dialog holding a WebView on one of the service's pages. The page ends the flow by
 * opening turkcellsdk://success?data=<JSON object>, turkcellsdk://cancel, turkcellsdk://close or
 * turkcellsdk://error?code=<number>&message=<text>; the dialog then closes and hands that event
 * to onResult. The back key counts as cancel, the optional Kapat button as close.
 */
abstract class WebResultDialog extends Dialog {
	static final String RESULT_SCHEME = "turkcellsdk";

	private final String url;
	private final boolean closeButtonVisible;
	/**
	 * Set once by close() and never reset, so a dialog instance yields at most one event.
	 */
	private boolean finished;

	WebResultDialog(Activity activity, String url, boolean closeButtonVisible)
	{
		super(activity);
		this.url = url;
		this.closeButtonVisible = closeButtonVisible;
		// Routing cancel through finish means a cancel that comes after another event is dropped
		// by the finished flag.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				finish("cancel", null);
			}
		});
	}

	/**
	 * Gets each event once: uri is the result URL, or null for the back key and the close button.
	 */
	protected abstract void onResult(String event, Uri uri);

	/**
	 * A page that could not be loaded; the WebView shows its own error page unless this closes
	 * the dialog.
	 */
	protected void onPageError(int errorCode, String description)
	{
	}

	/**
	 * Closes the dialog; false when it was already closed with an event.
	 */
	protected boolean close()
	{
		if (finished)
		{
			return false;
		}
		// The flag is set before dismiss(), so any event that arrives while the dialog goes away
		// already sees it as finished.
		finished = true;
		dismiss();
		return true;
	}

	private void finish(String event, Uri uri)
	{
		if (close())
		{
			onResult(event, uri);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView below, or the window rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		if (closeButtonVisible)
		{
			Button closeButton = new Button(getContext());
			closeButton.setText("Kapat");
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					finish("close", null);
				}
			});
			layout.addView(closeButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}

		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Uri uri = Uri.parse(url);
				// Ordinary links return false so the WebView loads them itself; only the result
				// scheme is consumed.
				if (!RESULT_SCHEME.equals(uri.getScheme()))
				{
					return false;
				}
				// The host names the event: a result URL with host error gives the event "error",
				// and the full uri is passed on so onResult can read its query.
				finish(uri.getHost(), uri);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				onPageError(errorCode, description);
			}
		});
		layout.addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(layout);
		// Dialog windows wrap their content by default. Setting MATCH_PARENT after setContentView
		// makes this one full screen, and the WebView's height 0 with weight 1 fills whatever the
		// button leaves.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webView.loadUrl(url);
	}
}
