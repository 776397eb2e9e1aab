/*
 * Stands for the temp directory named by SystemInfo.tmpDirName, whatever its own name. It grants
 * the given actions on everything under that directory and the same actions minus "delete" on the
 * directory itself. It does this by holding two FileAccessPermissions, and implies succeeds if
 * either one does.
 */
package com.lanvotro.standalone.security;

import com.lanvotro.lib.NoObfuscation;
import com.lanvotro.standalone.common.util.StringHelper;
import com.lanvotro.standalone.common.util.SystemInfo;

import java.io.File;
import java.security.BasicPermission;
import java.security.Permission;

public class TempDirPermission extends BasicPermission implements NoObfuscation {

	private FileAccessPermission perm;
	private Permission permItself = null;
	private static String skippedAction = "delete";
	
	public TempDirPermission(String name, String actions) {
		super(name, actions);
		String tmpDirPath = SystemInfo.tmpDirName;
		// When StringHelper.isEmpty reports the actions as empty, both inner permissions stay
		// null, so implies is false and getActions returns "".
		if (!StringHelper.isEmpty(actions)) {
			String[] actionNames = actions.split(",");
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < actionNames.length; i++) {
				String s = actionNames[i].trim();
				if (!"".equals(s) && !skippedAction.equals(s)) {
					sb.append(s).append(',');
				}
			}
			// Drops the trailing comma, so "read,write,delete" becomes "read,write" for the
			// directory itself. Actions of plain "delete" leave permItself null.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
				
				this.permItself = new FileAccessPermission(tmpDirPath, sb.toString());
			}
			// The subtree permission gets the untrimmed actions text, with delete included.
			perm = new FileAccessPermission(tmpDirPath + File.separator + "-", actions); 
		}
	}

    public String getActions() {
    	return perm == null ? "" : perm.getActions(); 
    }    

    public boolean implies(Permission permission) {
    	return perm != null && perm.implies(permission) || permItself != null && permItself.implies(permission);
    }
    
    // Decodes the obfuscated string constants.
    private static char[] toXorChars(String toXor) {
    	char[] xorBytes = toXor.toCharArray();
    	if (xorBytes.length < 2) xorBytes[0] ^= 30;
    	return xorBytes;
    }
    
    private static String xorDecode(char[] xored) {
    	for (int i = 0, anz = xored.length; i < anz; i++) {
    		xored[i] ^= i % 5 == 0 ? 122 : i % 5 == 1 ? 30 : i % 5 == 2 ? 19 : i % 5 == 3 ? 48 : 30;
    	}
    	return new String(xored).intern();
    }


}
