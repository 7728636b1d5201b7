/*
 * Callback contract for a package sale: JSON result on success, close, cancel, or coded error
 * message.
 */
package com.ralvetro.turkcellsdk.listener;

import org.json.JSONObject;

public interface TurkcellPackageSalesListener {

    void onSuccess(JSONObject jsonObject);

    void onClose();

    void onCancel();

    void onError(int code, String message);
}
