/*
 * Keeps permissions in a hash set and answers implies by checking for an equal permission first,
 * then asking each stored permission whether it implies the request.
 */
package com.lanvotro.standalone.security;

import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class PermissionSet extends PermissionCollection {

  private final Set permissions = new HashSet();
  private final PermissionsByClass owner;

  PermissionSet(PermissionsByClass owner) {
    super();
    this.owner = owner;
  }

  public void add(Permission perm) {
    // Adding a permission equal to one already held has no effect.
    permissions.add(perm);
  }

  public boolean implies(Permission perm) {
    // Hash lookup catches exact matches before the linear scan.
    if (permissions.contains(perm))
      return true;

    for (Iterator it = permissions.iterator(); it.hasNext();) {
      Permission p = (Permission) it.next();
      if (p.implies(perm))
        return true;
    }
    
    // An empty set implies nothing.
    return false;
  }

  public Enumeration elements() {
    return Collections.enumeration(permissions);
  }
}
