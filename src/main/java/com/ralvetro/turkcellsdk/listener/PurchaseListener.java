/*
 * Callback contract for a purchase outcome: success, an error message, or cancellation.
 */
package com.ralvetro.turkcellsdk.listener;

public interface PurchaseListener {
    public void success();

    public void error(String message);

    public void cancel();
}
