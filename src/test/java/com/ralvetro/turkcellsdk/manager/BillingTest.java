/*
 * Checks that purchases are refused until a test route marks billing as paid, using two purchase
 * paths. In the first, the package sales dialog's web page is browsed and its buy link followed.
 * In the second, PurchaseManager buys an asset and buy answers the security-code dialog. Listener
 * callbacks write into the one-slot outcome array, which buy clears before each purchase and then
 * polls. The paid flag is set through a test route and reset in a finally block.
 */
package com.ralvetro.turkcellsdk.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;

import com.belrito.android.AppDriver;
import com.ralvetro.turkcellsdk.listener.PurchaseListener;
import com.ralvetro.turkcellsdk.listener.TurkcellPackageSalesListener;
import com.ralvetro.turkcellsdk.model.Asset;
import com.ralvetro.turkcellsdk.util.NetworkUtil;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	/**
	 * Derives the base of the test routes from the proxy URL by replacing the proxy server's path
	 * segment with test/. Billing and captcha are then requested from the same host.
	 */
	private static final String TEST_ROUTES = NetworkUtil.PROXY_SERVER_URL.replace("TurkcellSDKProxyServer/", "test/");

	private final AppDriver driver = new AppDriver();
	/**
	 * A one-element array lets the anonymous listeners write the latest outcome where the test can
	 * read it, since they can capture only effectively final locals.
	 */
	private final String[] outcome = new String[1];

	@Test
	public void everyBuyIsRefusedUnlessTheBillingWasSetPaid() throws Exception {
		Activity main = driver.signIn("alice");

		// Each callback overwrites the outcome with a readable form; for example, onError with 402
		// and a message gives 402 followed by that message.
		new TurkcellPackageSalesManager(7).openAvaiblePackageList(main, new TurkcellPackageSalesListener() {
			public void onSuccess(JSONObject jsonObject) {
				outcome[0] = "success " + jsonObject;
			}

			public void onClose() {
				outcome[0] = "close";
			}

			public void onCancel() {
				outcome[0] = "cancel";
			}

			public void onError(int code, String message) {
				outcome[0] = code + " " + message;
			}
		});
		Dialog sales = ShadowDialog.getLatestDialog();
		WebView web = AppDriver.find(sales.getWindow().getDecorView(), WebView.class);
		// The last URL the WebView loaded is the package list page. AppDriver.browse is given the
		// WebView and that URL, and its result is used as the page text.
		String page = shadowOf(web).getLastLoadedUrl();
		String list = AppDriver.browse(web, page);
		assertTrue(list.contains("Internet 1 GB, 19.90 TL"));
		// The regex keeps the first href that starts with buy and drops everything else. The link
		// is resolved against the list page's directory, so .../pkg/list with buy?x gives
		// .../pkg/buy?x.
		AppDriver.browse(web, page.substring(0, page.lastIndexOf('/') + 1) + list.replaceAll("(?s).*?href=\"(buy[^\"]*)\".*", "$1"));
		// The refusal arrives through onError with code 402, and the sales dialog must be closed.
		assertEquals("402 The payment was refused: Internet 1 GB was not bought", outcome[0]);
		assertFalse(sales.isShowing());

		PurchaseManager purchases = PurchaseManager.newInstance();
		Asset[] assets = purchases.getAssetList("YOUR_APP_ID");
		// The asset list has two entries, and the first is the one bought in both attempts.
		assertEquals(2, assets.length);
		assertEquals("HD video calls", assets[0].getName());
		buy(purchases, assets[0], main);
		// PurchaseListener.error records only the message, so no code precedes it.
		assertEquals("The payment was refused: HD video calls was not bought", outcome[0]);

		get(TEST_ROUTES + "billing?paid=true");
		// The reset in finally runs even if the paid purchase fails, so the server does not stay
		// in the paid state.
		try {
			buy(purchases, assets[0], main);
			assertEquals("success", outcome[0]);
			assertEquals("İşleminiz başarılı", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			get(TEST_ROUTES + "billing?paid=false");
		}
	}

	/** Buys as a user does: waits for the purchase dialog, types the security code it shows and confirms. */
	private void buy(PurchaseManager purchases, Asset asset, Activity activity) throws Exception {
		// Cleared first so the wait at the end ends only on an outcome from this purchase.
		outcome[0] = null;
		// The dialog shown before buying is remembered so the wait can tell the new purchase
		// dialog from it. A ProgressDialog is also an AlertDialog and is skipped.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		purchases.buyAsset(asset, activity, new PurchaseListener() {
			public void success() {
				outcome[0] = "success";
			}

			public void error(String message) {
				outcome[0] = message;
			}

			public void cancel() {
				outcome[0] = "cancel";
			}
		});
		driver.waitFor("the purchase dialog", new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				return dialog != before && !(dialog instanceof ProgressDialog) && dialog.isShowing();
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(1008)).setText(get(TEST_ROUTES + "captcha"));
		// The captcha text fetched from the test route is typed into the dialog's field, and the
		// neutral button confirms the purchase.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		driver.waitFor("the purchase outcome", new Callable<Boolean>() {
			public Boolean call() {
				return outcome[0] != null;
			}
		});
	}

	/**
	 * Reads the whole response body as UTF-8 text in one token through the \A delimiter.
	 */
	private static String get(String url) throws Exception {
		return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
