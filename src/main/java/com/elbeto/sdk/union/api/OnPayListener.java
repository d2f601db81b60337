/*
 * Game-side callback for a payment's outcome, with a message on failure.
 */
package com.elbeto.sdk.union.api;

public interface OnPayListener {
    void onPaySuccess();

    void onPayFailed(String message);
}
