package com.lanvotro.standalone.security;

import java.security.PrivilegedAction;

class PatternFactory implements PrivilegedAction {
	private final String path;
	private static String[] keywords = { "<<ALL FILES>>", "**" };

	PatternFactory(String path) {
		this.path = path;
	}

	public Object run() {
		if (path.equals(keywords[0])) {
			return new AnyPattern();
		} else if (path.startsWith(keywords[1])) {
			return new WildcardNameMatch(path);
		} else if (path.length() >= 2
			&& path.charAt(path.length() - 1) == '*'
			&& path.charAt(path.length() - 2) == PathPattern.SEPARATOR) {
			// "/*" (i.e., as in "/usr/local/*")
			return new DirectoryPattern(PathPattern.normalize(path));
		} else if (path.length() >= 2
			&& path.charAt(path.length() - 1) == '-'
			&& path.charAt(path.length() - 2) == PathPattern.SEPARATOR) {
			// "/-" (i.e., as in "/-" which is c:/ or / depending on the os.).
			return new RecursivePattern(PathPattern.normalize(path));
		} else if (path.indexOf('*') >= 0) {
			// contains wildcards (i.e., as in "/usr/local/jdk1/*.class")
			return new WildcardNameMatch(PathPattern.normalize(path));
		} else {
			// exact path (i.e., "/usr/local")
			return new ExactNameMatch(PathPattern.normalize(path));
		}
	}

	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x27;
		}
		return cs;
	}

	// XOR-decodes an encoded string constant
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 10;
					break;
				case 1:
					key = 110;
					break;
				case 2:
					key = 77;
					break;
				case 3:
					key = 71;
					break;
				default:
					key = 39;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
