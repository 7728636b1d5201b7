package com.belrito.android.common.connection;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.belrito.android.common.application.ClientCommonApplication;

/**
 * Supplies the location data for the PANI header to the native layer. It prefers a GPS fix, then a
 * network fix, and falls back to the GSM cell id.
 */
public class PaniHeaderInfoProvider {
	private ClientCommonApplication app;
	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	private CurrentLocationListener gpsLocationListener;
	private CurrentLocationListener networkLocationListener;
	private static int UNKNOWN = -1;

	public PaniHeaderInfoProvider(ClientCommonApplication ctx) {
		app = ctx;
		locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

		gpsLocationListener = new CurrentLocationListener();
		networkLocationListener = new CurrentLocationListener();
	}

	public void registerForGPSEvents() {
		if (app.isPaniEnabled()) {
			final long locationUpdateInterval = ClientCommonApplication.getInstance().getUCConfiguration()
			        .getGpsLocationUpdateInterval();

			// requestLocationUpdates without a Looper argument needs a thread that has a Looper.
			// Posting to the main looper lets callers use any thread.
			Handler h = new Handler(app.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					// Updates come at most once per interval and after at least 200 metres of
					// movement. Each provider has its own listener.
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, locationUpdateInterval, 200,
					        gpsLocationListener);
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, locationUpdateInterval, 200,
					        networkLocationListener);
				}
			});
		}
	}

	public void unregisterForGPSEvents() {
		if (app.isPaniEnabled()) {
			Handler h = new Handler(app.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					// Removal is posted to the same looper as registration, so it runs after any
					// registration still queued.
					locationManager.removeUpdates(gpsLocationListener);
					locationManager.removeUpdates(networkLocationListener);
				}
			});
		}
	}

	/**
	 * Thrown only when neither a location nor a cell id is known. The native value is then left
	 * unchanged.
	 */
	private class PaniHeaderException extends Throwable {
		private static final long serialVersionUID = -8014189996178723370L;
	}

	/**
	 * Calculate the information of the PANI header and pass it to the native layer.
	 */

	public void updatePaniHeaderInfo() {
		if (app.isPaniEnabled()) {

			try {
				app.getTPJniManager().setPaniHeaderInfo(generatePaniHeaderData());
			} catch (PaniHeaderException e) {
				// no location information available - nothing to set
			}
		}
	}

	private PaniHeaderInfo generatePaniHeaderData() throws PaniHeaderException {
		Location location = getLocationFromProvider(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = getLocationFromProvider(LocationManager.NETWORK_PROVIDER);
		}

		// -200 is outside both latitude (±90) and longitude (±180), so it cannot be a real
		// coordinate. It stays when only a cell id is sent.
		double latitude = -200;
		double longitude = -200;
		// Stays -1 whenever coordinates are sent, so the header carries either coordinates or a
		// cell id.
		int cellId = UNKNOWN;

		if (location == null) {
			// If the GPS data is unavailable (neither provider is enabled, or the last known
			// location from both providers is null), use the cellular location info instead
			cellId = getCellId();
			if (cellId == UNKNOWN) {
				throw new PaniHeaderException();
			}
		} else {
			// A location is available, use its latitude & longitude
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}

		return new PaniHeaderInfo(latitude, longitude, cellId);
	}

	/**
	 * Returns a Location indicating the data from the last known location fix obtained from the
	 * given provider. This can be done without starting the provider.
	 * However, if the provider is currently disabled, null is returned.
	 * 
	 * @param provider
	 *            the name of the provider
	 * @return the last location for the given provider, or null if there is no last location or if
	 *         the provider is disabled
	 */
	private Location getLocationFromProvider(String provider) {
		return locationManager.isProviderEnabled(provider) ? locationManager
		        .getLastKnownLocation(provider) : null;
	}

	/**
	 * Get the GSM cell id.
	 * 
	 * @return -1 if the cell id is unknown, otherwise the GSM cell id.
	 */
	private int getCellId() {
		GsmCellLocation cellLocation = null;

		try {
			// The cast throws for non-GSM cell locations. That case is caught below and treated as
			// an unknown cell.
			cellLocation = (GsmCellLocation) telephonyManager.getCellLocation();
		} catch (Exception ex) {
			// cell location not available or not a GSM one
		}

		int cellId = UNKNOWN;

		if (cellLocation != null) {
			cellId = cellLocation.getCid();
		}
		return cellId;
	}

	private class CurrentLocationListener implements LocationListener {
		public void onLocationChanged(Location loc) {
			// Recomputes from the providers' last known locations rather than from loc, so a GPS
			// fix still wins over a network one.
			updatePaniHeaderInfo();
		}

		public void onProviderDisabled(String provider) {

		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}
	}
}
