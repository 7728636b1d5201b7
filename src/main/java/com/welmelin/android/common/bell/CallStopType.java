/*
 * Enumerates the ways a call can be stopped, pairing each with a fixed integer id from 0 to 3 that
 * the constructor stores in a final field.
 */
package com.welmelin.android.common.bell;

public enum CallStopType {
    // Call is normally stopped(e.g. when call is connected and stopped)
    CALLSTOP_TYPE_TERMINAL(0),

    // Stopped(rejected) any incoming call - including queued calls
    CALLSTOP_TYPE_DECLINEINCOMING(1),

    // Stopped(rejected) queued and ringing incoming call. Call state
    // must be CallType_QueuedIncoming or CallType_Incoming.
    CALLSTOP_TYPE_REJECT(2),

    // Stopped(rejected) queued and ringing incoming call, and notifies
    // missed call as server does
    CALLSTOP_TYPE_MISSCALL(3),
    ;

    /**
     * Set once per constant; the ids follow declaration order.
     */
    private final int id;

    CallStopType(int id) {
        this.id = id;
    }
}
