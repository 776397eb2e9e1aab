/*
 * Returns the "user.dir" system property, the JVM's working directory. PathPattern.normalize adds
 * this value plus a separator in front of wildcard specs that have no separator before their last
 * '*', so "*.txt" is resolved against the working directory.
 */
package com.lanvotro.standalone.security;

import java.security.PrivilegedAction;

	class SystemPropertyAction implements PrivilegedAction {
		private static final String propertyName = "user.dir";

		public Object run() {
			return System.getProperty(propertyName);
		}

		private static char[] toChars(String s) {
			char[] cs = s.toCharArray();
			if (cs.length < 2) {
				cs[0] ^= 0x33;
			}
			return cs;
		}

		// XOR-decodes an encoded string constant
		private static String decode(char[] cs) {
			for (int i = 0; i < cs.length; i++) {
				int key;
				switch (i % 5) {
					case 0:
						key = 90;
						break;
					case 1:
						key = 92;
						break;
					case 2:
						key = 93;
						break;
					case 3:
						key = 11;
						break;
					default:
						key = 51;
						break;
				}
				cs[i] = (char) (cs[i] ^ key);
			}
			return new String(cs).intern();
		}
	}
