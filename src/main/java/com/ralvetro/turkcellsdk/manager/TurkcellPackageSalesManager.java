/*
 * Opens package-sales web pages in a dialog widget, building each URL under the proxy's
 * PackageSales/ path with client_version_num=2.0 and sender_client=android. The offer-result page
 * needs no reference value. The active and available package lists append ref_value, taken either
 * from an argument or from the refValue field. Overloads without an explicit value use the field,
 * and overloads without a flag show the close button.
 */
package com.ralvetro.turkcellsdk.manager;

import android.app.Activity;

import com.ralvetro.turkcellsdk.listener.TurkcellPackageSalesListener;
import com.ralvetro.turkcellsdk.util.NetworkUtil;
import com.ralvetro.turkcellsdk.widget.TurkcellPackageSalesDialog;

public class TurkcellPackageSalesManager {

	private static final String PACKAGE_SALES_ROOT = NetworkUtil.PROXY_SERVER_URL + "PackageSales/";
	private static final String CLIENT_VERSION_PARAM = "client_version_num";
	private static final String SENDER_CLIENT_PARAM = "sender_client";
	private static final String SENDER_CLIENT_VALUE = "android";
	private static final String REF_VALUE_PARAM = "ref_value";

	/**
	 * -1 marks the value as not set, and the list methods refuse it. Before opening a list, either
	 * construct with a value, call setRefValue, or pass a value explicitly.
	 */
	private Integer refValue = -1;

	public TurkcellPackageSalesManager() {

	}

	public TurkcellPackageSalesManager(Integer refValue) {
		this.refValue = refValue;
	}

	public Integer getRefValue() {
		return refValue;
	}

	public void setRefValue(Integer refValue) {
		this.refValue = refValue;
	}

	/**
	 * Sends no ref_value and always opens its dialog with the close-button flag set to false.
	 */
	public void getOfferResult(Activity activity,
			TurkcellPackageSalesListener resultListener) {
		String url = PACKAGE_SALES_ROOT
				+ String.format("packageUsage?%s=%s&%s=%s",
						CLIENT_VERSION_PARAM, "2.0",
						SENDER_CLIENT_PARAM, SENDER_CLIENT_VALUE);

		TurkcellPackageSalesDialog turkcellUsagePackageDialog = new TurkcellPackageSalesDialog(
				activity, url, resultListener, false);
		turkcellUsagePackageDialog.show();
	}

	public void openActivePackageList(Activity activity,
			TurkcellPackageSalesListener resultListener, Integer refValue,
			boolean clossButtonVisible) {

		// The Integer is unboxed for this comparison. Example: refValue 7 gives
		// PackageSales/activePackageList?client_version_num=2.0&sender_client=android&ref_value=7.
		if (refValue == -1) {
			throw new IllegalArgumentException(
					"Please provide the \"refValue\" parameter value");
		}

		String url = PACKAGE_SALES_ROOT
				+ String.format("activePackageList?%s=%s&%s=%s&%s=%s",
						CLIENT_VERSION_PARAM, "2.0",
						SENDER_CLIENT_PARAM, SENDER_CLIENT_VALUE,
						REF_VALUE_PARAM, refValue);
		TurkcellPackageSalesDialog turkcellPackageSalesDialog = new TurkcellPackageSalesDialog(
				activity, url, resultListener, clossButtonVisible);
		turkcellPackageSalesDialog.show();
	}

	public void openActivePackageList(Activity activity,
			TurkcellPackageSalesListener resultListener, Integer RefValue) {

		openActivePackageList(activity, resultListener, RefValue, true);
	}

	public void openActivePackageList(Activity activity,
			TurkcellPackageSalesListener resultListener, boolean clossButtonVisible) {
		// Reads the field at call time, so a later setRefValue changes what subsequent calls send.
		openActivePackageList(activity, resultListener, this.refValue, clossButtonVisible);
	}

	public void openActivePackageList(Activity activity,
			TurkcellPackageSalesListener resultListener) {
		openActivePackageList(activity, resultListener, this.refValue, true);
	}

	public void openAvaiblePackageList(Activity activity,
			TurkcellPackageSalesListener resultListener, Integer refValue,
			boolean clossButtonVisible) {

		// Same check and URL shape as openActivePackageList, but for the availablePackageList
		// page.
		if (refValue == -1) {
			throw new IllegalArgumentException(
					"Please provide the \"refValue\" parameter value");
		}

		String url = PACKAGE_SALES_ROOT
				+ String.format("availablePackageList?%s=%s&%s=%s&%s=%s",
						CLIENT_VERSION_PARAM, "2.0",
						SENDER_CLIENT_PARAM, SENDER_CLIENT_VALUE,
						REF_VALUE_PARAM, refValue);
		TurkcellPackageSalesDialog turkcellPackageSalesDialog = new TurkcellPackageSalesDialog(
				activity, url, resultListener, clossButtonVisible);
		turkcellPackageSalesDialog.show();
	}

	public void openAvaiblePackageList(Activity activity,
			TurkcellPackageSalesListener resultListener, Integer RefValue) {

		openAvaiblePackageList(activity, resultListener, RefValue, true);
	}
	
	public void openAvaiblePackageList(Activity activity,
			TurkcellPackageSalesListener resultListener, boolean clossButtonVisible) {
		// Like the active-list overload, this uses the current field value, which must already
		// differ from -1.
		openAvaiblePackageList(activity, resultListener, this.refValue, clossButtonVisible);
	}

	public void openAvaiblePackageList(Activity activity,
			TurkcellPackageSalesListener resultListener) {
		openAvaiblePackageList(activity, resultListener, this.refValue, true);
	}
}
