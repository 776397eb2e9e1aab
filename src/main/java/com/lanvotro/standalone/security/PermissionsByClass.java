package com.lanvotro.standalone.security;

import java.io.FilePermission;
import java.net.SocketPermission;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 A collection of permissions stored in other collections, ordered by permission class.
 All permissions of a given class are by default stored in a PermissionSet. If a
 Permission subclass provides a newPermissionCollection() implementation that returns
 a non-null result, then the returned PermissionCollection will be used instead.
 <p>
 In order to ensure read-only semantics, this permission collection must be made explicitly
  read-only before use.
  */

public class PermissionsByClass extends PermissionCollection {
  private Map collections = new HashMap();
  private boolean hasAllPermission;

  public void addAll(List list) {
    for (Object x : list) {
      Permission permission = (Permission) x;
      add(permission);
    }
  }

  public void add(Permission permission) {
    Permission normalized = normalize(permission);
    if (isReadOnly())
      throw new SecurityException(readOnlyMessage);
    if (normalized instanceof AllPermission)
      hasAllPermission = true;
    PermissionCollection collection = getOrCreateCollection(normalized, true);
    collection.add(normalized);
  }

  public boolean implies(Permission permission) {
    Permission p = normalize(permission);
    PermissionCollection collection = getOrCreateCollection(p, false);
    return (hasAllPermission || (collection != null && collection.implies(p)));
  }

  private static Permission normalize(final Permission p) {
    Permission result = p;
    if (p instanceof java.io.FilePermission) {
      result = new FileAccessPermission(p.getName(), p.getActions());
    } else if (p instanceof java.net.SocketPermission) {
      result = new AgSocketPermission((java.net.SocketPermission) p);
    }
    return result;
  }

  public Enumeration elements() {
    return new CompoundPermissionEnumeration(this, collections.values().iterator());
  }

  private PermissionCollection getOrCreateCollection(Permission permission, boolean create) {
    Class permClass = permission.getClass();
    PermissionCollection collection;
    synchronized (collections) {
      collection = (PermissionCollection) collections.get(permClass);
      if (collection == null && create) {
        collection = permission.newPermissionCollection();
        if (collection == null)
          collection = new PermissionSet(this);
        collections.put(permClass, collection);
      }
    }
    return collection;
  }

  // XORs each character with a repeating five-value key.
  private static String unscramble(char[] message) {
    int sz = message.length;
    char[] vv = message;
    for (int i = 0; i < sz; i++) {
      int k;
      switch (i % 5) {
        case 0:
          k = 92;
          break;
        case 1:
          k = 123;
          break;
        case 2:
          k = 11;
          break;
        case 3:
          k = 9;
          break;
        default:
          k = 50;
          break;
      }
      vv[i] = (char) (vv[i] ^ k);
    }
    return new String(vv).intern();
  }

  private static char[] toScrambledChars(String s) {
    char[] result = s.toCharArray();
    if (result.length < 2) {
      result[0] =  (char)((int)(result[0]) ^ 50);
    }
    return result;
  }

  private static String readOnlyMessage = "attempt to add a Permission to a readonly PermissionCollection";
}
