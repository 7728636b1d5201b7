/*
 * Maps each presence state to the protocol texts that name it. The first text is the one sent out,
 * and a static map built from every text, lowercased, gives case-insensitive lookup from received
 * text back to a state.
 */
package com.belrito.android.sipsimple;

import com.belrito.android.utils.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum SipSimpleUserPresenceState {
    ONLINE("available", "online"), OFFLINE("unavailable"), AWAY("away"), IDLE(
            "away"), DND("dnd", "busy"), UNKNOWN("unknown");

    private static final String TAG = Log
            .getTagClient(SipSimpleUserPresenceState.class);

    /**
     * Filled in declaration order, so a later state sharing a text replaces an earlier one: "away"
     * is put by AWAY and then by IDLE, so it looks up IDLE.
     */
    private static final Map<String, SipSimpleUserPresenceState> map = Collections
            .synchronizedMap(new HashMap<String, SipSimpleUserPresenceState>());

    static {
        for (SipSimpleUserPresenceState item : SipSimpleUserPresenceState
                .values()) {
            final String[] texts = item.getAssociatedTexts();
            if (null != texts) {
                for (final String t : texts)
                    map.put(t.toLowerCase(), item);
            }
        }
    }

    private final String[] associatedTexts;

    /**
     * Each state needs at least one text, because getAssociatedText reads the first element.
     */
    SipSimpleUserPresenceState(String... associatedTexts) {
        this.associatedTexts = associatedTexts;
    }

    public String[] getAssociatedTexts() {
        return associatedTexts;
    }

    /**
     * The text used when sending, such as "available" for ONLINE and "dnd" for DND.
     */
    public String getAssociatedText() {
        final String res = associatedTexts[0];
        return res;
    };

    /**
     * Compares against every text of this state, ignoring case; null gives false.
     */
    public boolean isOneOfAssociatedTexts(String text) {
        boolean result = false;
        if (null != text) {
            for (final String item : associatedTexts) {
                if (0 == item.compareToIgnoreCase(text)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Null or unknown text gives OFFLINE, not UNKNOWN; only the text "unknown" gives UNKNOWN.
     * "BUSY" gives DND.
     */
    public static SipSimpleUserPresenceState searchByAssociatedText(String text) {
        SipSimpleUserPresenceState result = OFFLINE;
        if (null != text) {
            final SipSimpleUserPresenceState state = map.get(text.toLowerCase());
            if (null != state) {
                result = state;
            }
        }
        return result;
    }

    public static boolean isItInActiveMode(SipSimpleUserPresenceState any) {
        boolean result = false;
        if (any == ONLINE) {
            result = true;
        }
        return result;
    }

    /**
     * True for ONLINE and IDLE; isItInActiveMode is true only for ONLINE.
     */
    public static boolean isItInActiveOrIdleMode(SipSimpleUserPresenceState any) {
        boolean result = false;
        if (any == ONLINE) {
            result = true;
        } else if (any == IDLE) {
            result = true;
        }
        return result;
    }

    public static boolean isItInAwayOrIdleMode(SipSimpleUserPresenceState any) {
        boolean result = false;
        if (any == AWAY) {
            result = true;
        } else if (any == IDLE) {
            result = true;
        }
        return result;
    }
}
