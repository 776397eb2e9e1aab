package com.lanvotro.standalone.security;

import java.io.Serializable;
import java.security.Permission;
import java.security.PermissionCollection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Collection of FileAccessPermission objects.
 */
public class FileAccessPermissionCollection extends PermissionCollection
	implements Serializable {

	//Set of permissions
	private Set permissions = new HashSet();

	public void add(Permission permission) {
		if (!(permission instanceof FileAccessPermission)) {
			throw new IllegalArgumentException(messages[0] + permission);
		} else if (isReadOnly()) {
			throw new SecurityException(messages[1]);
		}
		// at this point, the permission is confirmed to be an instance of
		// FileAccessPermission and conversion is no longer needed
		permissions.add(permission);
	}

	public boolean implies(Permission permission) {
		if (permission instanceof FileAccessPermission) {
			FileAccessPermission accessPerm = (FileAccessPermission) permission;
			int requiredMask = accessPerm.getMask();
			int possibleMask = requiredMask; // bits that still need to be found
			int foundMask = 0; // bits already found
			FileAccessPermission currentPermission;
			for (Iterator it = permissions.iterator(); it.hasNext();) {
				currentPermission = (FileAccessPermission) it.next();
				// skip permissions that grant none of the bits still needed
				if ((possibleMask & currentPermission.getMask()) != 0) {
					if (currentPermission.impliesFile(accessPerm)) {
						foundMask |= currentPermission.getMask();
						if ((foundMask & requiredMask) == requiredMask) {
							return true;
						}
						// masks that have been found still need to match desired actions
						// and provide a basis for determining possible actions that are
						// left
						possibleMask = requiredMask ^ foundMask;
					}
				}
			}
			return false;
		} else {
			return false; // specified permission is not the same or compatible with this one
		}

	}

	public Enumeration elements() {
		return Collections.enumeration(this.permissions);
	}

	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x58;
		}
		return cs;
	}

	// XOR-decodes an encoded string constant
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 50;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 105;
					break;
				default:
					key = 88;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

	private static String[] messages = { "invalid permission: ", "attempt to add a Permission to a readonly PermissionCollection" };

}
