/*
 * A PermissionCollection that keeps permissions in a HashSet and asks each one in turn whether it
 * implies a request.
 */
package com.lanvotro.standalone.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HashPermissionCollection extends PermissionCollection {

    /**
     * For BasicPermission subclasses, equality is by class and name, so a later permission with
     * the same name but other actions is dropped and the first one is kept.
     */
    private Set permissions = new HashSet();

    public void add(Permission permission) {
        permissions.add(permission);
    }

    public Enumeration elements() {
        return Collections.enumeration(permissions);
    }

    public boolean implies(Permission permission) {
        for (Iterator iter = permissions.iterator(); iter.hasNext();) {
            Permission currentPermission = (Permission) iter.next();
            if (currentPermission.implies(permission)) {
                return true;
            }
        }
        return false;
    }
}
