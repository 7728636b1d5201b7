/*
 * Wraps the region, locality, timezone and country values of a Smack geoloc packet extension and
 * turns them into one line of display text. The constructor reads all four values and builds that
 * text once. The clock time in it is therefore the time of construction and does not advance
 * later. toPacketExtension writes the same four values into a new extension, so a parsed location
 * can be sent back unchanged.
 */
package com.belrito.android.xmpp;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.DefaultPacketExtension;

public class GeoLocation {

    public static final String GEOLOCATION_NAMESPACE = "jabber:client";

    public static final String GEOLOCATION_NAME = "geoloc";

    public static final String GEOLOCATION_COUNTRY = "country";

    public static final String GEOLOCATION_REGION = "region";
    
    public static final String GEOLOCATION_LOCALITY = "locality";
    
    public static final String GEOLOCATION_TIMEZONE = "timezone";

    private String region;

    private String locality;

    private String timezone;

    private String country;

    private String displayString;

    public GeoLocation(DefaultPacketExtension geolocation) {
        this.region = geolocation.getValue(GEOLOCATION_REGION);
        this.locality = geolocation.getValue(GEOLOCATION_LOCALITY);
        this.timezone = geolocation.getValue(GEOLOCATION_TIMEZONE);
        this.country = geolocation.getValue(GEOLOCATION_COUNTRY);
        this.displayString = generateDisplayString();
    }

    /**
     * Joins the non-empty parts in the order country, region, locality, local time, putting a
     * comma and space before any part that follows an earlier one. For example, country "France",
     * no region, locality "Paris" and timezone "+01:00" give "France, Paris, " followed by the
     * current time in that zone, such as "09:15 PM".
     */
    private String generateDisplayString() {
        StringBuffer displayString = new StringBuffer();
        boolean separate = false;
        if (!TextUtils.isEmpty(country)) {
            displayString.append(country);
            separate = true;
        }
        if (!TextUtils.isEmpty(region)) {
            if(separate)
            	displayString.append(", ");
            displayString.append(region);
            separate = true;
        }
        if (!TextUtils.isEmpty(locality)) {
            if(separate)
            	displayString.append(", ");
            displayString.append(locality);
            separate = true;
        }
        if (!TextUtils.isEmpty(timezone)) {
        	if(separate)
            	displayString.append(", ");
			// The calendar's instant is the current moment whatever its zone. Only the formatter's
			// zone, built as "GMT" plus the timezone value, changes the printed hour. Java maps an
			// unrecognized ID to GMT.
			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getTimeZone("GMT" + timezone));
			Date date = (cal.getTime());
    		SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a"); 
        	sdf.setTimeZone(cal.getTimeZone());
        	displayString.append(sdf.format(date));
		}
        return displayString.toString();
    }

    public DefaultPacketExtension toPacketExtension() {

        DefaultPacketExtension geolocation = new DefaultPacketExtension(
                GEOLOCATION_NAME, GEOLOCATION_NAMESPACE);
        geolocation.setValue(GEOLOCATION_LOCALITY, locality);
        geolocation.setValue(GEOLOCATION_REGION, region);
        geolocation.setValue(GEOLOCATION_TIMEZONE, timezone);
        geolocation.setValue(GEOLOCATION_COUNTRY, country);

        return geolocation;
    }

    public String getDisplayString() {
        return displayString;
    }
}
