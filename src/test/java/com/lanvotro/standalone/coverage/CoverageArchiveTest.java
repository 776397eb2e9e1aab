/*
 * Round-trips a CoverageArchive through a temporary file and checks its signature: the archive
 * read back must verify, carry a coverage.marker property plus the supplied properties, and leave
 * out a class whose counters are all zero. Changing one counter in the map from getCoverageMap
 * makes verify fail, so verify checks that map's current contents.
 */
package com.lanvotro.standalone.coverage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import junit.framework.TestCase;

public class CoverageArchiveTest extends TestCase {

    private File file;

    protected void setUp() throws IOException {
        file = File.createTempFile("archive", ".zcov");
    }

    protected void tearDown() {
        file.delete();
    }

    public void testWriteReadVerify() throws IOException {
        Map counters = new HashMap();
        counters.put("a.B", new int[] {3, 0, 1});
        counters.put("a.B$1", new int[] {0, 0});
        // A 100000-entry array with only its last slot set checks that a large, mostly zero array
        // keeps its final index.
        int[] large = new int[100000];
        large[99999] = 7;
        counters.put("a.Large", large);
        Properties props = new Properties();
        props.setProperty("agent.properties", "{includes[a.*]}");

        CoverageArchive.write(new CoverageArchive(counters, props), file);
        CoverageArchive read = CoverageArchive.read(file);

        assertTrue(read.verify());
        assertEquals("lanvotro-coverage-archive", read.getProperties().getProperty("coverage.marker"));
        assertEquals("{includes[a.*]}", read.getProperties().getProperty("agent.properties"));
        Map map = read.getCoverageMap();
        assertEquals(2, map.size());
        // a.B$1 holds only zeros and is expected to be absent, leaving 2 of the 3 classes.
        assertFalse(map.containsKey("a.B$1"));
        int[] b = (int[]) map.get("a.B");
        assertEquals(3, b.length);
        assertEquals(3, b[0]);
        assertEquals(1, b[2]);
        assertEquals(7, ((int[]) map.get("a.Large"))[99999]);

        b[1] = 5;
        assertFalse(read.verify());
    }

    public void testUnsignedArchiveDoesNotVerify() {
        Map counters = new HashMap();
        counters.put("a.B", new int[] {1});
        // An archive built in memory and never written has no signature, so verify returns false.
        assertFalse(new CoverageArchive(counters, null).verify());
    }
}
