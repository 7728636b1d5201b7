/*
 * Mutable holder for the enable flag, do-not-ring flag and entry list that SimRingActivity edits.
 */
package com.welmelin.android.common.ui.setting;

import java.util.ArrayList;

public class SimRingData {
    public boolean bEnabled;
    public boolean doNotRing;
    public ArrayList<SimRingItemData> simRingItems;
}
