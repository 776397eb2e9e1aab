/*
 * Computes a target path relative to a base directory by a plain string prefix test, after turning
 * backslash separators into '/'.
 */
package com.lanvotro.standalone.common.util;

import java.io.File;

public class RelativePath {
	private final String target;
	private final String base;

	public RelativePath(File base, File target) {
		this(normalize(base), normalize(target));
	}

	private static String normalize(File f) {
		return normalizePath(FileUtils.canonicalPath(f));
	}

	/**
	 * Example: "a\b" becomes "a/b", while "a\\b" stays as is because its run of two backslashes is
	 * even. In an odd run only the last backslash is replaced.
	 */
	private static String normalizePath(String path) {
		StringBuffer buf = new StringBuffer(path);
		for (int i = 0; i < buf.length(); i++) {
			if (buf.charAt(i) == '\\') {
				if (i < buf.length() - 1 && buf.charAt(i + 1) == '\\') {
					continue;
				}
				int nBackslashes = countBackslashes(buf, i);
				if (nBackslashes % 2 == 1) {
					buf.setCharAt(i, '/');
				}
			}
		}
		return buf.toString();
	}

	private static int countBackslashes(StringBuffer buf, int i) {
		int count = 0;
		for (int j = i; j >= 0; j--) {
			if (buf.charAt(j) == '\\') {
				count++;
			} else {
				break;
			}
		}
		return count;
	}

	public RelativePath(String base, String target) {
		base = normalizePath(base);
		target = normalizePath(target);
		// The trailing '/' stops base "/x" from covering "/xy/f". For example, base "/p" and
		// target "/p/src/A" give "src/A", and a target outside the base is returned whole.
		if (!base.endsWith("/")) {
			base += "/";
		}
		this.base = base;
		this.target = target;
	}

	public String getRelativePath() {
		if (isUnderBase()) {
			return target.substring(base.length(), target.length());
		}
		return target;
	}

	public RelativePath relativeTo(File file) {
		return new RelativePath(target, normalize(file));
	}

	public boolean isUnderBase() {
		return target.startsWith(base);
	}
}
