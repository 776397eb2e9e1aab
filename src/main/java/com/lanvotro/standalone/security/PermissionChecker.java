/*
 * Contract for deciding whether a permission collection implies a given permission.
 */
package com.lanvotro.standalone.security;

import java.security.Permission;
import java.security.PermissionCollection;

/**
 * Interface for permission checking.
 */
public interface PermissionChecker {
  boolean implies(PermissionCollection pc, Permission p);
}
