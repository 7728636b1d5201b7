/*
 * Collects CallLogInfo entries into one combined list plus one list per call type. addCallLog
 * files each entry, and sortAllCallLogs reorders only the combined list. The getters return the
 * live lists, so changes made by callers alter this object.
 */
package com.welmelin.android.common.xsi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CallLogData {

	private ArrayList<CallLogInfo> receivedCallLogs = new ArrayList<CallLogInfo>();

	private ArrayList<CallLogInfo> missedCallLogs = new ArrayList<CallLogInfo>();

	private ArrayList<CallLogInfo> placedCallLogs = new ArrayList<CallLogInfo>();
	
	private ArrayList<CallLogInfo> allCallLogs = new ArrayList<CallLogInfo>();

	public ArrayList<CallLogInfo> getAllCallLogs() {
		return allCallLogs;
	}

	public ArrayList<CallLogInfo> getPlacedCallLogs() {
		return placedCallLogs;
	}

	public ArrayList<CallLogInfo> getMissedCallLogs() {
		return missedCallLogs;
	}

	public ArrayList<CallLogInfo> getReceivedCallLogs() {
		return receivedCallLogs;
	}

	/**
	 * Each log goes into at most one typed list, the first that matches among received, missed and
	 * placed. A log of any other type lands only in allCallLogs, and duplicates are kept.
	 */
	public void addCallLog(CallLogInfo log) {
		if (log.isReceived()) {
			receivedCallLogs.add(log);
		} else if (log.isMissed()) {
			missedCallLogs.add(log);
		} else if (log.isPlaced()) {
			placedCallLogs.add(log);
		}
		allCallLogs.add(log);
	}

	/**
	 * compareTo compares time strings in reverse, so "10" sorts before "09". A null time throws.
	 * The typed lists keep their insertion order.
	 */
	public void sortAllCallLogs() {
		Collections.sort(allCallLogs, new Comparator<CallLogInfo>() {
			@Override
			public int compare(CallLogInfo lhs, CallLogInfo rhs) {
				return lhs.compareTo(rhs);
			}
		});
	}
}
