package com.lanvotro.standalone.security;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedAction;

/**
	 * Replaces any '\' in path with '/'. Does so by using new File(path), and similar means,
	 * which return a path that matches the convention of the underlying operating system.
	 * Windows uses \, which looks bad when mixed with SEPARATOR.
	 */
	class CanonicalPathAction implements PrivilegedAction {

		private String path;

		public CanonicalPathAction(String path) {
			this.path = path;
		}

		public Object run() {
			File file = new File(path.replace(PathPattern.SEPARATOR, File.separatorChar));
			// paths containing a NUL character are not canonicalized
			if (path.indexOf('\u0000') >= 0) {
				return file.getAbsolutePath().replace(File.separatorChar, PathPattern.SEPARATOR);
			} else {
				try {
					return file.getCanonicalPath().replace(File.separatorChar, PathPattern.SEPARATOR);
				} catch (IOException e) {
					return file.getAbsolutePath().replace(File.separatorChar, PathPattern.SEPARATOR);
				}
			}
		}
	}
