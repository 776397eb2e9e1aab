/*
 * Tests accessor detection in two ways. The first runs GettersAndSetters' main in a child JVM over
 * a jar holding one compiled bean, then reads back the state file it writes. The second queries
 * the shared instance about the nested Bean on this class path. Only the plainly named accessors
 * are expected to count: compute and reset also use the field but must not be listed.
 */
package com.lanvotro.standalone.common.asm;

import com.lanvotro.standalone.coverage.CompiledClasses;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import junit.framework.TestCase;

public class GettersAndSettersTest extends TestCase {

    /**
     * Loaded from the test class path; the lookup test expects getInstance to already know about
     * its getter and setter.
     */
    public static class Bean {
        private int x;
        public int getX() { return x; }
        public void setX(int v) { x = v; }
        public int compute() { return x + 1; }
    }

    public void testMainWritesCacheOfBeanAccessors() throws Exception {
        File dir = CompiledClasses.compile(CompiledClasses.tempDir(), new String[] {
            "javax/lanvotrotest/Bean", "package javax.lanvotrotest; public class Bean { private int x; private String name;\n"
                + "  public int getX() { return x; } public void setX(int x) { this.x = x; }\n"
                + "  public String getName() { return name; } public int compute() { return x * 2; }\n"
                + "  public void reset(int v) { x = v + 1; } }"});
        try {
            File jar = new File(dir, "beans.jar");
            JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
            out.putNextEntry(new ZipEntry("javax/lanvotrotest/Bean.class"));
            out.write(CompiledClasses.read(new File(dir, "javax/lanvotrotest/Bean.class")));
            out.close();
            // The child runs the java binary from this JVM's java.home with the same class path,
            // and gets the jar and the suffix t as arguments. The working directory is dir, which
            // is where the accessors-t file is expected. stderr is merged into stdout so that any
            // failure text appears in the assertion message.
            Process p = new ProcessBuilder(new String[] {
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-cp", System.getProperty("java.class.path"), GettersAndSetters.class.getName(),
                    jar.getPath(), "t"}).directory(dir).redirectErrorStream(true).start();
            InputStream in = p.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // All output is read before waitFor so the child cannot stall on a full pipe buffer.
            for (int c; (c = in.read()) != -1;) text.write(c);
            assertEquals(0, p.waitFor());
            assertTrue(text.toString(), text.toString().startsWith("2 classes read back in "));

            ResourceMaps maps = GettersAndSetters.readState(new FileInputStream(new File(dir, "accessors-t")));
            Set getters = (Set) maps.getFirstMap().get("javax.lanvotrotest.Bean");
            Set setters = (Set) maps.getSecondMap().get("javax.lanvotrotest.Bean");
            assertTrue(getters.contains("getX()I") && getters.contains("getName()Ljava/lang/String;"));
            assertFalse(getters.contains("compute()I"));
            assertTrue(setters.contains("setX(I)V"));
            assertFalse(setters.contains("reset(I)V"));
        } finally {
            CompiledClasses.delete(dir);
        }
    }

    public void testLookupsAnswerForLoadedClass() throws Exception {
        GettersAndSetters accessors = GettersAndSetters.getInstance();
        String owner = Bean.class.getName();
        assertTrue(accessors.hasGetter(owner, "getX()I"));
        // isGetter takes a reflective Method, while hasGetter takes the name-and-descriptor
        // string, and both are expected to agree.
        assertFalse(accessors.isGetter(owner, Bean.class.getMethod("compute", new Class[0])));
        assertTrue(accessors.isSetter(owner, Bean.class.getMethod("setX", new Class[] {int.class})));
        assertFalse(accessors.hasSetter(owner, "compute()I"));
        // A class with no recorded accessors gives false rather than failing.
        assertFalse(accessors.hasGetter("java.lang.Object", "hashCode()I"));
    }
}
