/*
 * Turns presence strings from XMPP and SIP SIMPLE, and Smack Presence.Mode ordinals, into the
 * integer codes 0, 3, 5 and 100, and checks status and mood strings. Each method is a static pure
 * function of its arguments. Null, empty and unmatched input falls back to 0, or to "unknown" for
 * moods.
 */
package com.welmelin.android.common.util;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.Presence;

public class StatusUtils {
  public static final String CONTACT_XMPPSTATUS_UNAVAILABLE =
      "unavailable";
  public static final String CONTACT_XMPPSTATUS_ONLINE = "available";
  public static final String CONTACT_XMPPSTATUS_DO_NOT_DISTURB = "dnd";
  public static final String CONTACT_XMPPSTATUS_AWAY = "away";
  public static final String CONTACT_XMPPSTATUS_CHAT = "chat";
  public static final String CONTACT_XMPPSTATUS_XA = "xa";
  public static final String CONTACT_XMPPSTATUS_UNSUBSCRIBED = "unsubscribed";

  public static final String CONTACT_SIPSIMPLE_STATUS_UNAVAILABLE =
      "unavailable";
  public static final String CONTACT_SIPSIMPLE_STATUS_AVAILABLE =
      "available";
  public static final String CONTACT_SIPSIMPLE_STATUS_UNKNOWN =
      "unknown";
  public static final String CONTACT_SIPSIMPLE_STATUS_AWAY = "away";
  public static final String CONTACT_SIPSIMPLE_STATUS_DO_NOT_DISTURB =
      "dnd";

  // XMPPSUBSCRIPTION
  public static final String CONTACT_XMPPSUBSCRIPTION_SUBSCRIBE =
      "subscribe";
  public static final String CONTACT_XMPPSUBSCRIPTION_UNSUBSCRIBE =
      "unsubscribe";
  public static final String CONTACT_XMPPSUBSCRIPTION_SUBSCRIBED =
      "subscribed";
  public static final String CONTACT_XMPPSUBSCRIPTION_UNSUBSCRIBED =
      "unsubscribed";

  public static final String CONTACT_STATUS_BUSY = "busy";
  public static final String CONTACT_STATUS_AWAY = "away";
  public static final String CONTACT_STATUS_INVISIBLE = "invisible";
  public static final String CONTACT_STATUS_APPEAR = "appear";
  public static final String CONTACT_STATUS_UNSUBSCRIBED =
      "unsubscribed";
  public static final String CONTACT_STATUS_AVAILABLE = "available";
  public static final String CONTACT_STATUS_ONLINE = "unknown";
  public static final String CONTACT_STATUS_OFFLINE = "offline";

  /**
   * Eight selectable values mixing CONTACT_STATUS and XMPP constants; CONTACT_STATUS_ONLINE here
   * is the string "unknown".
   */
  public static final String[] CONTACT_STATUS_ARRAY =
      { CONTACT_STATUS_ONLINE, CONTACT_STATUS_BUSY, CONTACT_STATUS_AWAY,
          CONTACT_STATUS_INVISIBLE, CONTACT_STATUS_APPEAR,
          CONTACT_XMPPSTATUS_XA, CONTACT_XMPPSTATUS_DO_NOT_DISTURB,
          CONTACT_XMPPSTATUS_CHAT };

  /**
   * Matching ignores case and compares against the constant values: "unknown"
   * (CONTACT_STATUS_ONLINE) gives 100, "away" gives 3, "busy" or "dnd" gives 5. Null, empty,
   * "unavailable" and any other string give 0.
   */
  public static int getContactStatus(String statusStr) {
    int status = 0;
    if (!TextUtils.isEmpty(statusStr)
        && !statusStr.equalsIgnoreCase(CONTACT_XMPPSTATUS_UNAVAILABLE)) {
      if (statusStr.equalsIgnoreCase(CONTACT_STATUS_ONLINE)) {
        status = 100;
      } else if (statusStr.equalsIgnoreCase(CONTACT_STATUS_AWAY)) {
        status = 3;
      } else if (statusStr.equalsIgnoreCase(CONTACT_STATUS_BUSY)
          || statusStr.equalsIgnoreCase(CONTACT_XMPPSTATUS_DO_NOT_DISTURB)) {
        status = 5;
      }
    }
    return status;
  }

  /**
   * Null and empty count as invisible too.
   */
  public static boolean isContactInvisible(String statusStr) {
    return TextUtils.isEmpty(statusStr)
        || statusStr.equalsIgnoreCase(CONTACT_STATUS_INVISIBLE);
  }

  /**
   * "available" gives 100, "away" 3 and "dnd" 5, ignoring case; null and every other value,
   * "unknown" included, give 0.
   */
  public static int getSipSimpleContactStatus(String ownStatus) {
    int status = 0;
    if (ownStatus != null) {
      if (ownStatus.equalsIgnoreCase(CONTACT_SIPSIMPLE_STATUS_AVAILABLE)) {
        status = 100;
      } else if (ownStatus.equalsIgnoreCase(CONTACT_SIPSIMPLE_STATUS_AWAY)) {
        status = 3;
      } else if (ownStatus.equalsIgnoreCase(CONTACT_SIPSIMPLE_STATUS_DO_NOT_DISTURB)) {
        status = 5;
      } else {
        status = 0;
      }
    }
    return status;
  }

  /**
   * Unlike the other checks, the type test is case-sensitive. A null, empty or exactly
   * "unavailable" type gives 0 whatever the mode.
   */
  public static int getXmppUserPresenceState(String type, int statusMode) {
    int presenceState = 0;
    if (!TextUtils.isEmpty(type) && !type.equals(CONTACT_XMPPSTATUS_UNAVAILABLE)) {
      presenceState = getMode(statusMode);
    }
    return presenceState;
  }

  /**
   * statusMode must be a Presence.Mode ordinal from the same Smack enum: away or xa give 3, dnd
   * gives 5, and every other int, out-of-range values included, gives 100.
   */
  private static int getMode(int mode) {
    int result =
        (mode != Presence.Mode.away.ordinal()
          && mode != Presence.Mode.xa.ordinal())
            ? mode == Presence.Mode.dnd.ordinal()
                ? 5
                : 100
            : 3;
    return result;
  }

  public static boolean isContactNoMood(String moodStr) {
    return TextUtils.isEmpty(moodStr)
        || moodStr.equalsIgnoreCase("none");
  }

  /**
   * Uses the same null, empty or "none" test as isContactNoMood, returning "unknown" in that case.
   */
  public static String getContactMoodPresence(String moodStr) {
    return TextUtils.isEmpty(moodStr)
        || moodStr.equalsIgnoreCase("none")
        ? CONTACT_SIPSIMPLE_STATUS_UNKNOWN
        : moodStr;
  }

}
