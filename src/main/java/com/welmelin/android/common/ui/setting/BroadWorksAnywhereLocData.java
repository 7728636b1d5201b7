/*
 * One alert location's number, description and four flags, as exchanged with XsiRequestManager.
 */
package com.welmelin.android.common.ui.setting;

public class BroadWorksAnywhereLocData {
	public String tn;
	public String description;
	public boolean bActive;
	public boolean bCallControl;
	public boolean bUseDiversionInhibitor;
	public boolean bAnswerConf;
}
