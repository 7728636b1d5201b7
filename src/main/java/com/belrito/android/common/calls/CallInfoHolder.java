package com.belrito.android.common.calls;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Simple holder of data for the calls. Not thread safe.
 */
public class CallInfoHolder {

    /**
     * Map id of the call - Call
     */
    private HashMap<Integer, Call> callsMap = new HashMap<Integer, Call>();

    /**
     * Holds all calls
     */
    private ArrayList<Call> callsList = new ArrayList<Call>();

    /**
     * Reusing an id replaces the map entry but leaves both calls in the list.
     */
    public void addCall(Call call) {
        int id = call.getId();
        callsMap.put(id, call);
        callsList.add(call);
    }

    /**
     * An unknown id changes nothing.
     */
    public void removeCall(int id) {
        Call call = callsMap.get(id);
        callsMap.remove(id);
        callsList.remove(call);
    }

    public Call getCall(int id) {
        return callsMap.get(id);
    }

    public ArrayList<Call> getCallsList() {
        return callsList;
    }
}
