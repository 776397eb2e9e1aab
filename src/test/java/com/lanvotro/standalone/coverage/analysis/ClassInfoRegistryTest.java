/*
 * Compiles two small classes into a temporary directory, registers their bytecode with a
 * ClassInfoRegistry, and queries the dataflow results it builds: where a method's value comes
 * from, which accesses touch a field or local, which constants an argument is compared with, and
 * which instructions feed a call's operands. It also runs the instrumenter chain on Calc and loads
 * the result. The registry's enabled flag is static, so setUp sets it and tearDown clears it again
 * before deleting the compiled classes.
 */
package com.lanvotro.standalone.coverage.analysis;

import com.lanvotro.standalone.coverage.ClassCoverage;
import com.lanvotro.standalone.coverage.CompiledClasses;
import com.lanvotro.standalone.coverage.InstrumenterChain;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;
import junit.framework.TestCase;

public class ClassInfoRegistryTest extends TestCase {
    private File dir;
    private byte[] bytes;
    private ClassInfoRegistry registry;

    protected void setUp() throws Exception {
        // The string array alternates a class path without extension and its source text.
        dir = CompiledClasses.compile(CompiledClasses.tempDir(), new String[] {
            "p/Calc", "package p; public class Calc { int total;\n"
                + "  int add(int v) { total += v; return total; }\n"
                + "  public static int twice(int v) { int r = v * 2; return helper(r); }\n"
                + "  static int helper(int x) { return x; } }",
            "p/Pick", "package p; public class Pick {\n"
                + "  static int check(int a, int b) { if (b == 7) return 1; if (a == 3) return 2; return 0; }\n"
                + "  static int sum(int x, int y) { return x + y; }\n"
                + "  static int pick(boolean f, int y) { return sum(y, f ? 1 : 2); } }"});
        bytes = CompiledClasses.read(new File(dir, "p/Calc.class"));
        ClassInfoRegistry.enabled = true;
        registry = new ClassInfoRegistry();
        registry.registerBytes(bytes);
    }

    protected void tearDown() {
        ClassInfoRegistry.enabled = false;
        CompiledClasses.delete(dir);
    }

    public void testRegisteredClassGivesCallFieldAndLocalResults() {
        ClassInfo info = registry.getClassInfo("p.Calc");
        MethodContext add = info.getMethod(MethodContext.makeKey("p.Calc", "add", "(I)I"));
        // add ends in a single return, so one result is expected and it is a return source.
        List results = add.getCallResults(new HashSet());
        assertEquals(1, results.size());
        assertTrue(((StackSource) results.get(0)).isReturn());

        FieldAnalysis total = info.getField(FieldAnalysis.makeKey("p.Calc", "total", "I"));
        // javac compiles total += v to a read and a write of the field and return total to one
        // more read, so three accesses are expected.
        assertEquals(3, total.getReport(new HashSet()).getMembers().size());

        MethodContext twice = info.getMethod(MethodContext.makeKey("p.Calc", "twice", "(I)I"));
        // twice is static and has no this, so local index 1 is the parameter v.
        twice.analyzeIndex(1, new HashSet());
        assertEquals(3, ((CoverageNode) twice.getVariableNodesByIndex().get(new Integer(1))).getMembers().size());
    }

    public void testFieldReportAskedBeforeAnyMethod() {
        // The field report is requested with no method analyzed first, so it must build what it
        // needs itself.
        FieldAnalysis total = registry.getClassInfo("p.Calc").getField(FieldAnalysis.makeKey("p.Calc", "total", "I"));
        assertEquals(3, total.getReport(new HashSet()).getMembers().size());
    }

    public void testArgumentValuesAndOperandSources() throws Exception {
        registry.registerBytes(CompiledClasses.read(new File(dir, "p/Pick.class")));
        ClassInfo info = registry.getClassInfo("p.Pick");
        List values = new ArrayList();
        info.getMethod(MethodContext.makeKey("p.Pick", "check", "(II)I"))
                .runDataflow(0, 0, "int", 0, new HashSet(), values, registry);
        // check compares b with 7 and a with 3; only the constant compared with argument index 0,
        // a, is collected, giving [3].
        assertEquals("constants compared with the first argument only", "[3]", values.toString());

        MethodContext pick = info.getMethod(MethodContext.makeKey("p.Pick", "pick", "(ZI)I"));
        List insns = pick.getInstructions();
        int call = 0;
        while (!(insns.get(call) instanceof MethodInsnNode)) call++;
        List sources = StackSource.create(pick, (AbstractInsnNode) insns.get(call), call).getSources();
        // The sum call's operands come from the load of y plus the two constants 1 and 2 of the
        // conditional, three sources in all, and the first is the load of slot 1, y.
        assertEquals(sources.toString(), 3, sources.size());
        assertEquals(1, ((VarInsnNode) sources.get(0)).var);
    }

    public void testChainFindsClassRegisteredUnderInternalName() throws Exception {
        // Dotted and slash-separated class names must resolve to the same ClassInfo instance.
        assertSame(registry.getClassInfo("p.Calc"), registry.getClassInfo("p/Calc"));
        byte[] instrumented = InstrumenterChain.create(registry, new ClassCoverage("p/Calc", dir),
                Logger.getAnonymousLogger()).instrument(bytes).toByteArray();
        ClassInfo info = registry.getClassInfo("p/Calc");
        // The four distinct methods of Calc are the constructor, add, twice and helper.
        assertEquals(4, info.getDistinctMethods().size());
        assertTrue(info.getMethod(MethodContext.makeKey("p.Calc", "add", "(I)I")).getDepth() > 0);

        Class calc = new CompiledClasses().define("p.Calc", instrumented).loadClass("p.Calc");
        // twice(3) computes r = 6 and returns helper(6), so 6 shows that the instrumented bytes
        // still load and run.
        assertEquals(new Integer(6), calc.getMethod("twice", new Class[] {int.class}).invoke(null, new Object[] {new Integer(3)}));
    }
}
