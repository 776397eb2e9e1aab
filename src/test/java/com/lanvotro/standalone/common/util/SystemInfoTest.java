/*
 * Tests SystemInfo's Java version check, flag words and property-derived values. Because
 * SystemInfo reads properties once, the tests that set properties load a fresh copy of the class
 * in its own loader after setting one property, then restore the property.
 */
package com.lanvotro.standalone.common.util;

import java.net.URL;
import java.net.URLClassLoader;

import junit.framework.TestCase;

public class SystemInfoTest extends TestCase {
    /** Calls a method of a freshly loaded SystemInfo (it reads the properties once) with one system property set. */
    private static Object callWith(String key, String value, String method, Class[] types, Object[] args) throws Exception {
        // The old value is saved so finally can restore it, or clear the property when it was
        // unset.
        String old = System.getProperty(key);
        System.setProperty(key, value);
        try {
            URL classes = SystemInfo.class.getProtectionDomain().getCodeSource().getLocation();
            // A null parent stops delegation to the application loader, so SystemInfo's static
            // setup runs again and sees the new property.
            Class c = new URLClassLoader(new URL[] {classes}, null).loadClass(SystemInfo.class.getName());
            return c.getMethod(method, types).invoke(null, args);
        } finally {
            if (old == null) System.clearProperty(key); else System.setProperty(key, old);
        }
    }

    private static boolean atLeast(String javaVersion, int major, int minor, int patch) throws Exception {
        // The int arguments are autoboxed for the reflective invoke.
        return ((Boolean) callWith("java.version", javaVersion, "isJavaVersionAtLeast",
                new Class[] {int.class, int.class, int.class}, new Object[] {major, minor, patch})).booleanValue();
    }

    public void testJavaVersionCheckOnBareAndSuffixedVersions() throws Exception {
        // "17" counts as 17.0.0, so 17.0.1 is not reached.
        assertTrue(atLeast("17", 17, 0, 0));
        assertFalse(atLeast("17", 17, 0, 1));
        // The "-ea" suffix is ignored, and 17 is at least the old-style 1.6.0.
        assertTrue(atLeast("17-ea", 1, 6, 0));
        assertFalse(atLeast("17-ea", 18, 0, 0));
        // "1.8.0_392" ranks below 1.9.0.
        assertFalse(atLeast("1.8.0_392", 1, 9, 0));
        assertTrue(atLeast("17.0.9", 17, 0, 9));
    }

    public void testFlagWordsAndProgramValues() throws Exception {
        String[] values = {"true", "yes", "on", "1", "off", "no"};
        for (int i = 0; i < values.length; i++) {
            // The first four words, "true", "yes", "on" and "1", enable the flag, while "off" and
            // "no" leave it off.
            assertEquals(values[i], Boolean.valueOf(i < 4), callWith("lanvotro.debug", values[i], "isEnabled",
                    new Class[] {String.class}, new Object[] {"lanvotro.debug"}));
        }
        // These checks use the normally loaded SystemInfo, which reflects the real properties.
        assertEquals(System.getProperty("java.io.tmpdir"), SystemInfo.tmpDirName);
        java.io.File tmp = java.nio.file.Files.createTempDirectory("tmpdir").toFile();
        // A real directory is created so the path exists, and it is expected back unchanged.
        assertEquals(tmp.getPath(), callWith("java.io.tmpdir", tmp.getPath(), "getTmpDirPath", new Class[0], new Object[0]));
        tmp.delete();
        assertEquals(System.getProperty("line.separator"), SystemInfo.lineSeparator);
        assertTrue(SystemInfo.isJavaVersionAtLeast(17, 0, 0));
    }
}
