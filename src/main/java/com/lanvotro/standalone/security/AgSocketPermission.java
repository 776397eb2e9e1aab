/*
 * Represents a host-and-port permission that either keeps its own name and comma-separated actions
 * or wraps a java.net.SocketPermission and delegates to it. It can only imply other
 * AgSocketPermission objects. It supplies its own collection type, which Permissions uses when
 * grouping it.
 */
package com.lanvotro.standalone.security;

import com.lanvotro.lib.NoObfuscation;

import java.net.SocketPermission;
import java.security.BasicPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Arrays;

public class AgSocketPermission extends BasicPermission implements NoObfuscation {

    private SocketPermission socketPermission = null;
    private String actions = null;

    public AgSocketPermission(String name, String actions) {
        super(name, actions);
        this.actions = actions;
    }

    public AgSocketPermission(SocketPermission socketPermission) {
        super(socketPermission.getName(), socketPermission.getActions());
        this.socketPermission = socketPermission;
    }

    /**
     * Without a wrapped permission, the other name must match exactly or start with this name plus
     * ':', so 'localhost' implies 'localhost:8080'. Each comma-split action of the other must also
     * appear verbatim in this list, so ' resolve' with a leading space does not match 'resolve'.
     * In wrapped mode, only the two wrapped SocketPermissions are compared.
     */
    public boolean implies(Permission permission) {
        if (permission instanceof AgSocketPermission) {
            if (socketPermission == null) {
                if ((permission.getName().equals(getName()) ||
                        permission.getName().startsWith(getName() + ":")) &&
                                Arrays.asList(actions.split(",")).containsAll(Arrays.asList(permission.getActions().split(",")))) {
                    return true;
                } else {
                    return false;
                }
            } else {
                AgSocketPermission agSocketPermission = (AgSocketPermission) permission;
                return socketPermission.implies(agSocketPermission.socketPermission);
            }
        } else return false;
    }

    public String getActions() {
        if (socketPermission != null) {
            return socketPermission.getActions();
        } else {
            return actions;
        }
    }

    public PermissionCollection newPermissionCollection() {
        return new HashPermissionCollection();
    }
}
