/*
 * Game-side callback for a login's outcome: the user, or a failure message.
 */
package com.elbeto.sdk.union.api;

import com.elbeto.sdk.union.bridge.UserInfo;

public interface OnLoginListener {
    void onLoginSuccess(UserInfo userInfo);

    void onLoginFailed(String message);
}
