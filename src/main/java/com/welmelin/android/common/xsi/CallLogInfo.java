package com.welmelin.android.common.xsi;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.R;
import com.welmelin.android.common.util.DateUtils;

import java.text.DateFormat;
import java.util.Date;

/**
 * Ordering uses time only, while equals compares every field. Two unequal logs with the same time
 * therefore compare as 0.
 */
public class CallLogInfo implements Comparable<CallLogInfo>{
	public static final int MISSED = 1;

	public static final int RECEIVED = 2;

	public static final int PLACED = 3;
	
	private String name;

	private String number;

	private String time;

	private String id;

	/**
	 * Counts as missed until setType is called.
	 */
	private int type = MISSED;
	
	private Context ctx;

	public CallLogInfo(Context context) {
		this.ctx = context;
	}

	/**
	 * @param name
	 *            The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param number
	 *            The number to set.
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * @param time
	 *            The time to set.
	 */
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * @param id
	 *            The id to set.
	 */
	public void setId(String id) {
		this.id = id;
	}

	public boolean isMissed() {
		return type == MISSED;
	}

	public boolean isReceived() {
		return type == RECEIVED;
	}

	public boolean isPlaced() {
		return type == PLACED;
	}

	public String getId() {
		return id;
	}

	/**
	 * Test if this entry describes the same call log as another.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof CallLogInfo)) {
			return false;
		}
		CallLogInfo that = (CallLogInfo) other;

		// Null and empty are treated alike for every string field.
		return isFieldEqual(this.name, that.name) && isFieldEqual(this.id, that.id)
				&& isFieldEqual(this.number, that.number) && isFieldEqual(this.time, that.time)
				&& (this.type == that.type);
	}

	/**
	 * Test if two fields are either both empty or both equal.
	 */
	private boolean isFieldEqual(String one, String two) {
		return (TextUtils.isEmpty(one) && TextUtils.isEmpty(two)) || (!TextUtils.isEmpty(one) && one.equals(two));
	}

	/**
	 * Hash of a field; empty and null fields hash alike, as in isFieldEqual.
	 */
	private int fieldHash(String field) {
		return TextUtils.isEmpty(field) ? 0 : field.hashCode();
	}

	/**
	 * Calculate a hash value based on all the fields of this data object.
	 */
	@Override
	public int hashCode() {
		// Uses the usual 17/37 scheme over fieldHash, so empty and null fields hash the same, as
		// equals requires.
		int result = 17;
		result = 37 * result + fieldHash(name);
		result = 37 * result + fieldHash(number);
		result = 37 * result + fieldHash(time);
		result = 37 * result + fieldHash(id);
		result = 37 * result + type;
		return result;
	}

	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return TextUtils.isEmpty(name) ? "" : name;
	}

	/**
	 * @return Returns the number.
	 */
	public String getNumber() {
		return TextUtils.isEmpty(number) ? "" : PhoneNumberUtils.formatNumber(number);
	}

	/**
	 * @return The formatted call time, or an empty string if no time is set.
	 */
	public String getTime() {
		StringBuilder callType = new StringBuilder();

		if (!TextUtils.isEmpty(time)) {
			// The time is expected as RFC 3339 text.
			Date date = DateUtils.parseDateIn3339(time);
			long when = date.getTime();

			// Calls from today show only the time. Older calls show date and time, both in the
			// default locale's format.
			if (android.text.format.DateUtils.isToday(when)) {
				callType.append(ctx.getString(R.string.calllog_title_today,
						DateFormat.getTimeInstance().format(date)));
			} else {
				callType.append(ctx.getString(R.string.calllog_title_not_today,
						DateFormat.getDateInstance().format(date), DateFormat.getTimeInstance()
						.format(date)));
			}
		}

		return callType.toString();
	}

	@Override
	public int compareTo(CallLogInfo another) {
		String anotherTime = another.time;
		String thisTime = this.time;
		// Arguments are swapped, so later times sort first. Raw string order matches time order
		// only while every value shares one RFC 3339 layout and offset. A null time on either side
		// throws NullPointerException.
		return anotherTime.compareTo(thisTime);
	}

}
