/*
 * Immutable snapshot of the game character that the game passes to onReportRoleInfo, with every
 * value held as a string, level and power included. The type names the reported event; the tests
 * use values such as enterServer and levelUp. Nothing is checked, so null and empty values reach
 * the plugin as given.
 */
package com.elbeto.sdk.union.api;

public class RoleInfo {

    private final String type;
    private final String serverId;
    private final String serverName;
    private final String roleId;
    private final String roleName;
    private final String roleLevel;
    private final String rolePower;

    public RoleInfo(String type, String serverId, String serverName, String roleId, String roleName,
                    String roleLevel, String rolePower) {
        this.type = type;
        this.serverId = serverId;
        this.serverName = serverName;
        this.roleId = roleId;
        this.roleName = roleName;
        this.roleLevel = roleLevel;
        this.rolePower = rolePower;
    }

    public String getType() {
        return type;
    }

    public String getServerId() {
        return serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public String getRoleLevel() {
        return roleLevel;
    }

    public String getRolePower() {
        return rolePower;
    }
}
