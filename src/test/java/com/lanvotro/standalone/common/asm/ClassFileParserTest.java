/*
 * Compiles a small class at runtime and parses its bytes with ClassFileParser. The parser is
 * expected to give dotted names for the class, the superclass and the interfaces, with the
 * interfaces in declaration order. The lambda in run() puts method-handle and invokedynamic
 * entries into the constant pool, which comes before the class names. The parser therefore has to
 * step over those entries correctly to reach the names.
 */
package com.lanvotro.standalone.common.asm;

import com.lanvotro.standalone.coverage.CompiledClasses;

import java.io.File;
import java.util.Arrays;
import junit.framework.TestCase;

public class ClassFileParserTest extends TestCase {

    public void testNamesClassSuperAndInterfacesPastMethodHandleConstants() throws Exception {
        File dir = CompiledClasses.compile(CompiledClasses.tempDir(), new String[] {
            "p/Box", "package p; public class Box extends java.io.InputStream implements Comparable<Box>, Runnable {\n"
                + "  public int read() { return 0; } public int compareTo(Box b) { return 0; }\n"
                + "  public void run() { java.util.function.Supplier<String> s = () -> \"x\"; s.get(); } }"});
        try {
            ClassFileParser parser = new ClassFileParser(CompiledClasses.read(new File(dir, "p/Box.class")));
            assertEquals("p.Box", parser.className);
            assertEquals("java.io.InputStream", parser.superClassName);
            assertEquals(Arrays.asList(new String[] {"java.lang.Comparable", "java.lang.Runnable"}),
                    Arrays.asList(parser.interfaces));
        } finally {
            CompiledClasses.delete(dir);
        }
    }
}
