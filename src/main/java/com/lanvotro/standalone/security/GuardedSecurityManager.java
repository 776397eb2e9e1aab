package com.lanvotro.standalone.security;

import java.io.FileDescriptor;
import java.lang.reflect.ReflectPermission;
import java.security.AccessController;
import java.security.Permission;

/**
 * Security manager that only performs checks while AgPolicy is installed and the
 * current code is not in a privileged block. Reflection permissions and runtime
 * permissions with a given name prefix are always granted.
 */
public class GuardedSecurityManager extends SecurityManager {

	private final static String permissionPrefix = "accessClassInPackage";

	public void checkRead(String file) {
		if (!AgPolicy.isInstalled() || AgPolicy.inPrivilegedBlock()) {
			return;
		}
		super.checkRead(file);
	}

	public void checkRead(String file, Object context) {
		if (!AgPolicy.isInstalled() || AgPolicy.inPrivilegedBlock()) {
			return;
		}
		super.checkRead(file, context);
	}
	
	public void checkRead(FileDescriptor fd) {
		if (!AgPolicy.isInstalled() || AgPolicy.inPrivilegedBlock()) {
			return;
		}
		super.checkRead(fd);
	}

	public void checkMemberAccess(Class clazz, int type) {
	}

	public void checkPermission(Permission perm) {
		if (!AgPolicy.isInstalled() || AgPolicy.inPrivilegedBlock()) {
			return;
		}
		if (perm instanceof RuntimePermission
			&& perm.getName().startsWith(permissionPrefix)) {
			return;
		} else if (perm instanceof ReflectPermission) {
			return;
		} else {
			AccessController.checkPermission(perm);
		}
	}

	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x56;
		}
		return cs;
	}

	// XOR-decodes an encoded string constant
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 26;
					break;
				case 1:
					key = 98;
					break;
				case 2:
					key = 1;
					break;
				case 3:
					key = 36;
					break;
				default:
					key = 86;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
