package com.lanvotro.standalone.coverage.analysis;

import com.lanvotro.standalone.coverage.ClassCoverage;
import com.lanvotro.standalone.coverage.CompiledClasses;
import com.lanvotro.standalone.coverage.InstrumenterChain;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;
import junit.framework.TestCase;

public class ClassInfoRegistryTest extends TestCase {
    private File dir;
    private byte[] bytes;
    private ClassInfoRegistry registry;

    protected void setUp() throws Exception {
        dir = CompiledClasses.compile(CompiledClasses.tempDir(), new String[] {
            "p/Calc", "package p; public class Calc { int total;\n"
                + "  int add(int v) { total += v; return total; }\n"
                + "  public static int twice(int v) { int r = v * 2; return helper(r); }\n"
                + "  static int helper(int x) { return x; } }"});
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
        List results = add.getCallResults(new HashSet());
        assertEquals(1, results.size());
        assertTrue(((StackSource) results.get(0)).isReturn());

        FieldAnalysis total = info.getField(FieldAnalysis.makeKey("p.Calc", "total", "I"));
        assertEquals(3, total.getReport(new HashSet()).getMembers().size());

        MethodContext twice = info.getMethod(MethodContext.makeKey("p.Calc", "twice", "(I)I"));
        twice.analyzeIndex(1, new HashSet());
        assertEquals(3, ((CoverageNode) twice.getBlocksByIndex().get(new Integer(1))).getMembers().size());
    }

    public void testFieldReportAskedBeforeAnyMethod() {
        FieldAnalysis total = registry.getClassInfo("p.Calc").getField(FieldAnalysis.makeKey("p.Calc", "total", "I"));
        assertEquals(3, total.getReport(new HashSet()).getMembers().size());
    }

    public void testChainFindsClassRegisteredUnderInternalName() throws Exception {
        assertSame(registry.getClassInfo("p.Calc"), registry.getClassInfo("p/Calc"));
        byte[] instrumented = InstrumenterChain.create(registry, new ClassCoverage("p/Calc", dir),
                Logger.getAnonymousLogger()).instrument(bytes).toByteArray();
        ClassInfo info = registry.getClassInfo("p/Calc");
        assertEquals(4, info.getDistinctMethods().size());
        assertTrue(info.getMethod(MethodContext.makeKey("p.Calc", "add", "(I)I")).getDepth() > 0);

        Class calc = new CompiledClasses().define("p.Calc", instrumented).loadClass("p.Calc");
        assertEquals(new Integer(6), calc.getMethod("twice", new Class[] {int.class}).invoke(null, new Object[] {new Integer(3)}));
    }
}
