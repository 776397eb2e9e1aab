/*
 * Checks that Version's main prints the bundled version line and that the bundled release parts
 * read back. It then parses a version string into vendor, product, release, patch and bracketed
 * text, and compares releases component by component as numbers.
 */
package com.lanvotro.standalone.common.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import junit.framework.TestCase;

public class VersionTest extends TestCase {
    public void testMainPrintsBundledLineWithItsRelease() {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // System.out is captured and restored in finally.
        System.setOut(new PrintStream(out, true));
        try {
            Version.main(new String[0]);
        } finally {
            System.setOut(old);
        }
        assertEquals("Lanvotro 1.0.0 (Coverage [build 1])", out.toString().trim());
        assertEquals("1.0.0", Version.getInstance().getRelease());
        assertEquals("1", Version.getInstance().getMajor());
    }

    public void testParsesPartsAndComparesNumerically() {
        // Vendor is the first word and product is vendor plus release; the patch is the last
        // release component and the bracketed text comes from inside the brackets.
        Version v = new Version("Lanvotro 1.2.3 (build 7 [2024-06-01])");
        assertEquals("Lanvotro", v.getVendor());
        assertEquals("Lanvotro 1.2.3", v.getProduct());
        assertEquals("1.2.3", v.getRelease());
        assertEquals("3", v.getPatch());
        assertEquals("2024-06-01", v.getBracketedText());
        // Components compare as numbers, so 2 < 10 puts 1.2.3 below 1.10.0.
        assertEquals(Version.RESULT_LESS, v.compareTo(new Version("Lanvotro 1.10.0 (build 1)")));
        // 1.2.3 ranks above 1.2 because it has an extra component.
        assertEquals(Version.RESULT_GREATER, v.compareTo(new Version("Lanvotro 1.2 (build 1)")));
        // Vendor and a "v" prefix do not affect the result; only the release numbers are compared.
        assertEquals(Version.RESULT_EQUAL, v.compareTo(new Version("Other v1.2.3 (x)")));
        // The three-part constructor produces the same version string as parsing the full text.
        assertEquals(v.getVersionString(), new Version("Lanvotro", "1.2.3", "build 7 [2024-06-01]").getVersionString());
    }
}
