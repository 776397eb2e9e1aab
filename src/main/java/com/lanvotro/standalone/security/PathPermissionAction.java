/*
 * Runs as a privileged action that sets up a FileAccessPermission. It parses the actions text into
 * a mask, checks the mask, then turns the name into a PathPattern, storing both on the permission
 * through FileAccessPermission's static setters. It always returns null and reports failure by
 * exception.
 */
package com.lanvotro.standalone.security;

import java.security.PrivilegedAction;

/**
 * Privileged action that initializes the actions mask and the path pattern of
 * a FileAccessPermission.
 */
@SuppressWarnings("unchecked")
class PathPermissionAction implements PrivilegedAction {

    private final FileAccessPermission permission;
    private final String actionsText;
    
    private static String[] strings = { "invalid actions mask", "name can't be null", };

    PathPermissionAction(FileAccessPermission permission, String actionsText) {
        this.permission = permission;
        this.actionsText = actionsText;
    }

    public Object run() {
        FileAccessPermission.setMask(permission, FileAccessPermission.parseActionsText(actionsText));
        // Backslashes become '/', so C:\tmp\x and C:/tmp/x yield the same pattern.
        String name = permission.getName().replace('\\', '/');

        // The mask is stored before this check runs. It must be non-zero and set no bit outside
        // ALL_ACTIONS; otherwise IllegalArgumentException is thrown and no path is set.
        if ((FileAccessPermission.maskOf(permission) & FileAccessPermission.ALL_ACTIONS) != FileAccessPermission.maskOf(permission)
                || FileAccessPermission.maskOf(permission) == 0) {
            throw new IllegalArgumentException(strings[0]);
        } else if (name == null) {
            throw new NullPointerException(strings[1]);
        } else {
            PathPattern pathPattern = PathPattern.fromString(name);
            FileAccessPermission.setPath(permission, pathPattern);
        }
        return null;
    }
    
    // Decodes the obfuscated string constants.
    private static char[] toXorChars(String toXor) {
    	char[] xorBytes = toXor.toCharArray();
    	if (xorBytes.length < 2) xorBytes[0] ^= 39;
    	return xorBytes;
    }
    
    private static String xorDecode(char[] xored) {
    	for (int i = 0, anz = xored.length; i < anz; i++) {
    		xored[i] ^= i % 5 == 0 ? 56 : i % 5 == 1 ? 64 : i % 5 == 2 ? 28 : i % 5 == 3 ? 11 : 39;
    	}
    	return new String(xored).intern();
    }

}
