/*
 * Compiles a small set of classes once per test, runs Instrumenter2.main over their class files,
 * which writes an .instr and an .acov file beside each, and loads the instrumented bytes through
 * CompiledClasses to run them. Counters read back from CoverageManager's static registry are then
 * matched against the points in each .acov. Further tests check that instrumentation keeps the
 * serial UID, annotations and interface methods, that SerialVersionUidAdder treats null and empty
 * interface arrays alike, that an already instrumented file is skipped, and that instrumentByName
 * rewrites Caller's calls into Target.
 */
package com.lanvotro.standalone.coverage;

import com.lanvotro.standalone.common.asm.SerialVersionUidAdder;
import com.lanvotro.standalone.coverage.analysis.ClassInfoRegistry;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import junit.framework.TestCase;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Constants;

public class Instrumenter2Test extends TestCase {
    private static final String[] SHOP = {
        "Shop", "class Sign { static int sign(int n) {\n"
            + "    if (n > 0)\n"
            + "      return 1;\n"
            + "    return -1; } }\n"
            + "public class Shop implements java.io.Serializable {\n"
            + "  private int stock = 3;\n"
            + "  @Deprecated public static int price(int n) { return n > 10 ? n * 9 : n * 10; }\n"
            + "  public static String run() {\n"
            + "    Runnable r = new Runnable() { public void run() { } }; r.run();\n"
            + "    return new Item(\"pen\").label() + price(3) + new Named() { }.name();\n"
            + "  }\n}\n"
            + "class Item { private final String n; Item(String n) { this.n = n; }\n"
            + "  String label() { return n.length() > 0 ? n + \":\" : \"?\"; } }\n"
            + "interface Named { default String name() { return \"named\"; } }\n"};
    /**
     * Order matters: the tests read .acov files by index, 0 for Shop and 5 for Sign, and use index
     * 3 for Item.
     */
    private static final String[] NAMES = {"Shop", "Shop$1", "Shop$2", "Item", "Named", "Sign"};

    private File dir;

    protected void setUp() throws Exception {
        dir = CompiledClasses.compile(CompiledClasses.tempDir(), SHOP);
    }

    protected void tearDown() {
        CompiledClasses.delete(dir);
    }

    private String[] instrumentAll() throws Exception {
        String[] files = new String[NAMES.length];
        for (int i = 0; i < NAMES.length; i++)
            files[i] = new File(dir, NAMES[i] + ".class").getPath();
        Instrumenter2.main(files);
        return files;
    }

    /**
     * Suffix ".instr" loads the instrumented output and "" the original class files, each under
     * the same names.
     */
    private CompiledClasses load(String[] files, String suffix) throws Exception {
        CompiledClasses loader = new CompiledClasses();
        for (int i = 0; i < NAMES.length; i++)
            loader.define(NAMES[i], CompiledClasses.read(new File(files[i] + suffix)));
        return loader;
    }

    public void testMainInstrumentsEachClassFile() throws Exception {
        String[] files = instrumentAll();
        Class shop = load(files, ".instr").loadClass("Shop");
        // "pen:" from Item.label, then price(3) = 3 * 10 = 30, then "named" from the default
        // method give "pen:30named".
        assertEquals("pen:30named", shop.getMethod("run").invoke(null));

        ClassCoverage cc = new ClassCoverage("Shop", dir);
        DataInputStream in = new DataInputStream(new FileInputStream(files[0] + ".acov"));
        cc.read(in);
        in.close();
        int[] counters = CoverageManager.getCounters("Shop");
        // One counter is expected per raw point stored in the .acov.
        assertEquals(cc.getRawPoints().size(), counters.length);
        boolean reached = false, missed = false;
        for (int i = 0; i < counters.length; i++) {
            reached |= counters[i] > 0;
            missed |= counters[i] == 0;
        }
        // price(3) takes only the n * 10 side of its ternary, so some counter stays 0 while others
        // are positive.
        assertTrue("price(3) takes one branch only", reached && missed);
    }

    public void testCountersFollowBranchesTaken() throws Exception {
        String[] files = instrumentAll();
        Method sign = load(files, ".instr").loadClass("Sign").getDeclaredMethod("sign", new Class[] {int.class});
        sign.setAccessible(true);
        sign.invoke(null, new Object[] {new Integer(5)});
        sign.invoke(null, new Object[] {new Integer(7)});
        sign.invoke(null, new Object[] {new Integer(-1)});
        ClassCoverage cc = new ClassCoverage("Sign", dir);
        DataInputStream in = new DataInputStream(new FileInputStream(files[5] + ".acov"));
        cc.read(in);
        in.close();
        int[] counters = CoverageManager.getCounters("Sign");
        // sign is called with 5, 7 and -1: the if line runs 3 times, return 1 twice and return -1
        // once.
        assertEquals(3, counters[cc.getPointForLine(2)]);
        assertEquals(2, counters[cc.getPointForLine(3)]);
        assertEquals(1, counters[cc.getPointForLine(4)]);
    }

    public void testInstrumentedClassesKeepUidAnnotationsAndInterfaces() throws Exception {
        String[] files = instrumentAll();
        CompiledClasses loader = load(files, ".instr");
        Class shop = loader.loadClass("Shop");
        Field uid = shop.getDeclaredField("serialVersionUID");
        uid.setAccessible(true);
        // ObjectStreamClass computes the default UID from the uninstrumented Shop; the
        // instrumented class must hold that same value in its serialVersionUID field.
        Class original = load(files, "").loadClass("Shop");
        assertEquals(ObjectStreamClass.lookup(original).getSerialVersionUID(), uid.getLong(null));
        assertNotNull(shop.getMethod("price", new Class[] {int.class}).getAnnotation(Deprecated.class));

        // getDeclaredField throws NoSuchFieldException when the field is absent, so this call
        // alone checks that Item gained $lanvotro_cvg.
        loader.loadClass("Item").getDeclaredField("$lanvotro_cvg");
        // Named is an interface, and no $lanvotro-prefixed method may be added to it.
        Method[] methods = loader.loadClass("Named").getDeclaredMethods();
        for (int i = 0; i < methods.length; i++)
            assertFalse(methods[i].getName().startsWith("$lanvotro"));
    }

    public void testUidOfClassVisitedWithoutInterfaceArray() {
        final Object[] uids = new Object[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            SerialVersionUidAdder adder = new SerialVersionUidAdder();
            // The ClassWriter subclass only records the value of the field the adder emits,
            // storing it for run n.
            adder.setVisitor(new ClassWriter(false) {
                public void visitField(int access, String name, String desc, Object value, Attribute attrs) {
                    uids[n] = value;
                }
            });
            // Run 0 passes null for the interfaces and run 1 an empty array; both must give the
            // same non-null UID.
            adder.visit(Constants.V1_2, Constants.ACC_PUBLIC, "p/Plain", "java/lang/Object", n == 0 ? null : new String[0], null);
            adder.visitEnd();
        }
        assertNotNull(uids[0]);
        assertEquals(uids[1], uids[0]);
    }

    public void testAlreadyInstrumentedFileIsSkipped() throws Exception {
        String[] files = instrumentAll();
        // Moving Item's .instr output to Again.class produces a class file that is already
        // instrumented.
        new File(files[3] + ".instr").renameTo(new File(dir, "Again.class"));
        new File(files[3] + ".instr").delete();
        // Again.class must produce no .instr file, while Item.class in the same run still gets
        // one.
        Instrumenter2.main(new String[] {new File(dir, "Again.class").getPath(), files[3]});
        assertFalse(new File(dir, "Again.class.instr").exists());
        assertTrue(new File(files[3] + ".instr").exists());
    }

    public void testInstrumentByNameRedirectsCallsToTarget() throws Exception {
        File work = CompiledClasses.tempDir();
        try {
            CompiledClasses.compile(work, new String[] {
                "Caller", "public class Caller { public static String call() {\n"
                    + "  Target t = new Target(\"x\"); return t.twice(Target.base()) + Target.count; } }",
                "Target", "public class Target { static int count; final String s;\n"
                    + "  Target(String s) { this.s = s; count++; }\n"
                    + "  static int base() { return 2; }\n"
                    + "  String twice(int n) { return s + (n * 2); } }"});
            CoverageManager.setCoverageDir(new File(work, "cov"));
            CoverageManager.setInstrumentedClassDir(new File(work, "inst"));
            // The URLClassLoader has a null parent, so besides bootstrap classes it finds only the
            // classes compiled into work.
            Instrumenter2 instrumenter = new Instrumenter2(Collections.singleton("Caller"),
                    Collections.singleton("Target"), new URLClassLoader(new URL[] {work.toURI().toURL()}, null),
                    false, new ClassInfoRegistry());
            assertEquals(Instrumenter2.RESULT_OK, instrumenter.instrumentByName("Caller"));
            assertEquals(Instrumenter2.RESULT_NOT_FOUND, instrumenter.instrumentByName("Missing"));
            assertTrue(new File(work, "cov/Caller.acov").isFile());

            // The instrumented Caller from inst is paired with the unchanged Target.class.
            Class caller = new CompiledClasses()
                    .define("Caller", CompiledClasses.read(new File(work, "inst/Caller.class")))
                    .define("Target", CompiledClasses.read(new File(work, "Target.class")))
                    .loadClass("Caller");
            // "x" plus twice(2) = "x4", then count is 1 after one constructor call, giving "x41".
            assertEquals("x41", caller.getMethod("call").invoke(null));
            int bridges = 0;
            Method[] methods = caller.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++)
                if (methods[i].getName().startsWith("catTwoSynth$")) bridges++;
            // Caller makes three calls into Target (the constructor, base and twice), and three
            // catTwoSynth$ methods are expected in Caller.
            assertEquals(3, bridges);
        } finally {
            CompiledClasses.delete(work);
        }
    }
}
