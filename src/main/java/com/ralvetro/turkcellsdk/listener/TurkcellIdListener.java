/*
 * Callback contract for an identity flow: cancel, close, or success with a JSON result.
 */
package com.ralvetro.turkcellsdk.listener;

import org.json.JSONObject;

public interface TurkcellIdListener {

    void onCancel();

    void onClose();

    void onSuccess(JSONObject jsonObject);
}
