/*
 * Turns a resource URL into a File for the directory or archive that holds the resource, as a
 * PrivilegedAction whose run returns that File or null.
 */
package com.lanvotro.standalone.common.util;

import com.lanvotro.standalone.common.logging.CustomLevel;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.PrivilegedAction;

class UrlFileAction implements PrivilegedAction {
    private final URL url;
    private final String resourceName;

    private static String[] strings = {"^file:", "bundle", ": ", "Cannot resolve URL ", "getLocalURL"};

    UrlFileAction(URL url, String resourceName) {
        this.url = url;
        this.resourceName = resourceName;
    }

    public Object run() {
        String f = null;

        URL urlObj = url;
        if (urlObj != null) {
            // For protocols starting with "bundle", looks up a public no-argument method named by
            // strings[4] on the connection's class and uses the URL it returns. Any failure is
            // logged as a warning and the original URL is kept.
            if (urlObj.getProtocol().startsWith(strings[1])) {
                try {
                    URLConnection conn = urlObj.openConnection();
                    Method getter = conn.getClass().getMethod(strings[4]);
                    urlObj = (URL) getter.invoke(conn);
                } catch (Throwable t) {
                    Log.getLogger().log(CustomLevel.WARNING,
                            strings[3] + urlObj.toExternalForm() + strings[2] + t.getMessage());
                }
            }
            String fileStr = urlObj.getFile();
            // A '!' separates an archive from the entry inside it: "file:/a/lib.jar!/x/Y.class"
            // becomes "/a/lib.jar" once the leading "file:" is stripped. A '!' at index 0 is
            // ignored.
            int bangLoc = fileStr.indexOf('!');
            if (bangLoc > 0) {
                f = fileStr.substring(0, bangLoc).replaceAll(strings[0], ""); //$NON-NLS-1$
            } else {
                // Otherwise the path is cut at the first occurrence of resourceName:
                // "/a/classes/x/Y.class" with "x/Y.class" gives "/a/classes/". A match at index 0,
                // or no match, gives null.
                int sepLoc = fileStr.indexOf(resourceName);
                if (sepLoc > 0) {
                    fileStr = fileStr.substring(0, sepLoc);
                    f = fileStr;
                } else {
                    f = null;
                }
            }
            if (f != null) {
                // Percent escapes such as "%20" are decoded before the File is built, so paths
                // with spaces resolve.
                String decodedString = URLDecoder.decode(f);
                File fileObj = new File(decodedString);
                f = fileObj.getAbsolutePath();
            }
        }
        if (f == null) {
            return null;
        } else {
            return new File(f);
        }
    }

    private static char[] toChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x7e;
        }
        return chars;
    }

    private static String decode(char[] input) {
        char[] chars = input;
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] ^= (char) switch (i % 5) {
                case 1: yield 111;
                case 2: yield 37;
                case 3: yield 118;
                case 4: yield 126;
                default: yield 25;
            };
        }
        return new String(chars).intern();
    }

}
