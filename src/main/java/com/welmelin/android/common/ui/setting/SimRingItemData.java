/*
 * One entry: its address text and whether answering needs confirmation.
 */
package com.welmelin.android.common.ui.setting;

public class SimRingItemData {
    public boolean bAnswerConf;
    public String address;
}
