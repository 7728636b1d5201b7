/*
 * Server-side BroadWorks Anywhere state: the alert-all flag, the locations and the enabled flag.
 */
package com.welmelin.android.common.ui.setting;

import java.util.ArrayList;

public class BroadWorksAnywhereData {
	public boolean bAlertAllLocations;
	public ArrayList<BroadWorksAnywhereLocData> bwAnywherelocs;
	public boolean isEnabled;
}
