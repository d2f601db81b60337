/*
 * Immutable payment request handed to pay: a server-built payload (JSON text in the tests) plus
 * the server and role ids. All three are set once and never checked here.
 */
package com.elbeto.sdk.union.api;

public class PayInfo {

    private final String serverPayData;
    private final String serverId;
    private final String roleId;

    public PayInfo(String serverPayData, String serverId, String roleId) {
        this.serverPayData = serverPayData;
        this.serverId = serverId;
        this.roleId = roleId;
    }

    public String getServerPayData() {
        return serverPayData;
    }

    public String getServerId() {
        return serverId;
    }

    public String getRoleId() {
        return roleId;
    }
}
