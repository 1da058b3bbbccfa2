/*
 * Plain holder for the server id, role id and role name from sqSDKReportServerCode. All three
 * start null, and MenuView reads a null role name as no role reported yet.
 */
package com.qualevel.gm99.crop.floatview.model;

/**
 * The game role that the game reported last.
 */
public class RoleData {
    private String serverId;
    private String roleId;
    private String roleName;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }
}
