/*
 * Callback through which a plugin tells the game a user was logged out.
 */
package com.elbeto.sdk.union.api;

import com.elbeto.sdk.union.bridge.UserInfo;

public interface OnSdkLogoutListener {
    void onLogout(UserInfo userInfo);
}
