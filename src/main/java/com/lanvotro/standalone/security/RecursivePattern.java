/*
 * Matches every path below one directory, at any depth, for specs ending in "/-". The stored
 * prefix keeps the trailing separator, and any longer path that starts with it matches.
 */
package com.lanvotro.standalone.security;

class RecursivePattern extends PathPattern {
	private final String prefix;
	private static final String requiredSuffix = "/-";

	public RecursivePattern(String pathPattern) {
		assert pathPattern.endsWith(requiredSuffix);
		// remove the trailing "-", to keep the trailing SEPARATOR
		this.prefix = pathPattern.substring(0, pathPattern.length() - 1);
	}

	/**
	 * With prefix "/usr/", "/usr/a/b/c" matches, while "/usr/" itself (no extra characters) and
	 * "/usrx" do not.
	 */
	public boolean matches(String path) {
		return path != null && path.startsWith(prefix) && path.length() > prefix.length();
	}

	/**
	 * Restores the "/-" spec, which PathPattern's equals and hashCode compare.
	 */
	public String toString() {
		return prefix + '-';
	}

	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x18;
		}
		return cs;
	}

	// XOR-decodes an encoded string constant
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 89;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 8;
					break;
				default:
					key = 24;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
