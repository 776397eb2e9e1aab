package com.lanvotro.standalone.security;

import com.lanvotro.standalone.common.util.SystemInfo;

import java.io.File;

public abstract class PathPattern {

	public static final char SEPARATOR = '/';

	public static final String ALL_FILES;

	private static String caseInsensitiveOsPrefix = "Windows";

	static {
		ALL_FILES = "<<ALL FILES>>";
	}

	public static PathPattern fromString(String spec) {
		return (PathPattern) AgPolicy.doPrivilegedAction(new PatternFactory(spec));
	}

	abstract public boolean matches(String path);

	public int hashCode() {
		return toString().hashCode();
	}

	public boolean equals(Object obj) {
		return obj.getClass() == this.getClass() && obj.toString().equals(toString());
	}

	public static String normalize(String path) {
		String prefix = "";
		int idxStar = path.lastIndexOf('*');
		if (idxStar >= 0) {
			int idxFwdSlash = path.lastIndexOf(SEPARATOR, idxStar);
			if (idxFwdSlash < 0) {
				prefix =
					((String) AgPolicy.doPrivilegedAction(new SystemPropertyAction()))
						+ SEPARATOR;
			} else if (idxFwdSlash > 0) {
				prefix =
					(String) AgPolicy.doPrivilegedAction(
						new CanonicalPathAction(path.substring(0, idxFwdSlash)));
				path = path.substring(idxFwdSlash);
			}
			path = prefix + path;
		} else {
			path = (String) AgPolicy.doPrivilegedAction(new CanonicalPathAction(path));
		}
		if (SystemInfo.osName.startsWith(caseInsensitiveOsPrefix)) {
			path = path.toLowerCase();
		}
		return path.replace(File.separatorChar, SEPARATOR);
	}

	/**
	 * Matches a path against a pattern in which "*" matches within a single path
	 * segment and "**" also matches across SEPARATOR.
	 */
	private static boolean matchPath(String pattern, String path) {
		int patternLength = pattern.length();
		// this implementation does not recognize the escapes \*, \** or \-
		char patternChar = pattern.charAt(0);
		if (patternChar != '*') {
			return matchLiteralPrefix(pattern, path);
		} else if (patternLength == 1) {
			// pattern = "*".
			return path.indexOf(SEPARATOR) < 0;
		} else if (pattern.charAt(1) == '*') {
			return patternLength == 2 || matchDeepPattern(pattern, path);
		} else {
			return matchSuffixPattern(pattern, path);
		}
	}

	private static boolean matchLiteralPrefix(String pattern, String path) {
		// first character of pattern is a regular literal character.
		int firstWild = pattern.indexOf('*', 0);
		if (firstWild < 0) {
			return path.equals(pattern);
		} else {
			// path must begin with same text pattern
			return path.startsWith(pattern.substring(0, firstWild))
				&& matchPath(pattern.substring(firstWild), path.substring(firstWild));
		}
	}

	private static boolean matchSuffixPattern(String pattern, String path) {
		// pattern starts with "*" followed by some string (perhaps SEPARATOR).
		int secondWild = pattern.indexOf('*', 1);
		if (secondWild < 0) {
			// "*suffix".
			// See if everything upto suffix also matches '/' pattern.
			String suffix = pattern.substring(1);
			return path.endsWith(suffix)
				&& hasNoSeparatorBefore(path, path.length() - suffix.length());
		} else {
			// InnerText is between *'s.
			// If InnerText is not on next slash, fail.
			String innerText = pattern.substring(1, secondWild);
			int idx = 0;
			for (; idx < path.length();) {
				idx = path.indexOf(innerText, idx);
				int boundary = idx + innerText.length();
				if (idx < 0 || !hasNoSeparatorBefore(path, idx)) {
					return false;
				} else {
					if (matchPath(pattern.substring(secondWild), path.substring(boundary))) {
						return true;
					} else {
						++idx;
					}
				}
			}
			return false;
		}
	}

	private static boolean matchDeepPattern(String pattern, String path) {
		// pattern is "**" followed by some string (perhaps SEPARATOR).
		int secondWild = pattern.indexOf('*', 2);
		if (secondWild < 0) {
			// "**suffix".
			String tail = pattern.substring(2);
			return path.endsWith(tail);
		} else {
			// InnerText is between *'s.
			String innerText = pattern.substring(2, secondWild);
			int idx = 0;
			for (; idx < path.length();) {
				idx = path.indexOf(innerText, idx);
				int boundary = idx + innerText.length();
				if (idx < 0) {
					return false;
				} else {
					if (matchPath(pattern.substring(secondWild), path.substring(boundary))) {
						return true;
					} else {
						++idx;
					}
				}
			}
			return false;
		}
	}

	private static boolean hasNoSeparatorBefore(String path, int idx) {
		return path.substring(0, idx).indexOf(SEPARATOR) < 0;
	}

	// package-level access to matchPath
	static boolean matchesPattern(String pattern, String path) {
		return matchPath(pattern, path);
	}

	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x44;
		}
		return cs;
	}

	// XOR-decodes an encoded string constant
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 54;
					break;
				case 1:
					key = 54;
					break;
				case 2:
					key = 42;
					break;
				case 3:
					key = 109;
					break;
				default:
					key = 68;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

}
