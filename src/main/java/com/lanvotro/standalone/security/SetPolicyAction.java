/*
 * Privileged action that installs an AgPolicy as the JVM-wide Policy and records this in
 * AgPolicy.isInstalled, unless a standard security manager is already active.
 */
package com.lanvotro.standalone.security;

import com.lanvotro.standalone.common.logging.CustomLevel;
import com.lanvotro.standalone.common.logging.LoggingConfig;

import java.security.Policy;
import java.security.PrivilegedAction;

class SetPolicyAction implements PrivilegedAction {

    private final AgPolicy policy;
    private static String[] strings = { "java.", "security", "A standard security manager is installed; the security policy is not replaced", };

    SetPolicyAction(AgPolicy policy) {
        this.policy = policy;
    }

    public Object run() {
        // Installation is skipped only when the policy is non-null, its class name does not start
        // with "java.", and the active security manager's class name does. For example,
        // java.lang.SecurityManager with an AgPolicy gives the warning, while having no security
        // manager leads to setPolicy.
        if (policy != null && !policy.getClass().getName().startsWith(strings[0]) && System.getSecurityManager() != null && System.getSecurityManager().getClass().getName().startsWith(strings[0])) {
            // The policy is not replaced in this case; only a warning is logged.
            LoggingConfig.getLogger(strings[1]).log(
                    CustomLevel.WARNING,
                    strings[2],
                    new Exception());
            return null;
        } else {
            // A null policy is passed on unchanged, and isInstalled is set to true in either case.
            Policy.setPolicy(policy);
            AgPolicy.isInstalled = true;
            return null;
        }
    }
    
    // Decodes the obfuscated string constants.
    private static char[] toXorChars(String toXor) {
    	char[] xorBytes = toXor.toCharArray();
    	if (xorBytes.length < 2) xorBytes[0] ^= 52;
    	return xorBytes;
    }
    
    private static String xorDecode(char[] xored) {
    	for (int i = 0, anz = xored.length; i < anz; i++) {
    		xored[i] ^= i % 5 == 0 ? 120 : i % 5 == 1 ? 21 : i % 5 == 2 ? 21 : i % 5 == 3 ? 23 : 52;
    	}
    	return new String(xored).intern();
    }

}
