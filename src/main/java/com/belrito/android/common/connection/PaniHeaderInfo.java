/*
 * Immutable value whose fields are set once in the constructor. Nothing checks ranges or which of
 * the two location forms is filled, so callers get both exactly as given.
 */
package com.belrito.android.common.connection;

/**
 * Location data for the PANI header: latitude and longitude, or a GSM cell id.
 */
public class PaniHeaderInfo {
	private double latitude;
	private double longitude;
	private int cellId;

	public PaniHeaderInfo(double latitude, double longitude, int cellId) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.cellId = cellId;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getCellId() {
		return cellId;
	}
}
