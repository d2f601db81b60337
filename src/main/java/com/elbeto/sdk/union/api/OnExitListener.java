/*
 * Callback through which exit hands closing the game back to the game.
 */
package com.elbeto.sdk.union.api;

public interface OnExitListener {
    void onExit();
}
