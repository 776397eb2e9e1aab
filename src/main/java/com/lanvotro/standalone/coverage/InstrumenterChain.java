/*
 * Builds and runs a fixed, linked chain of ASM class visitors that instrument one class for
 * coverage. The constructor creates four stages in order (CoverageClassVisitor,
 * SerialVersionUidAdder, CoverageClassVisitor2 and CoverageFieldInjector) and links each to the
 * next. instrument then points the last stage at a fresh ClassWriter and feeds the class bytes
 * into the first, so every event passes through all stages in that order.
 */
package com.lanvotro.standalone.coverage;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import com.lanvotro.standalone.common.asm.BytecodeUtil;
import com.lanvotro.standalone.common.asm.ClassReaderFactory;
import com.lanvotro.standalone.common.asm.ClassVisitorDelegate;
import com.lanvotro.standalone.common.asm.SerialVersionUidAdder;
import com.lanvotro.standalone.coverage.analysis.ClassInfoRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class InstrumenterChain {

    private final List chain;
    private final CoverageClassVisitor coverageVisitor;


    public static InstrumenterChain create(final ClassInfoRegistry classInfoRegistry,
                                           final ClassCoverage coverage,
                                           final Logger logger)
    {
        return new InstrumenterChain(classInfoRegistry, coverage, logger);
    }

    private InstrumenterChain(final ClassInfoRegistry classInfoRegistry,
                              final ClassCoverage coverage,
                              final Logger logger)
    {
        this.chain = new ArrayList();
        coverageVisitor = new CoverageClassVisitor(coverage, logger);
        this.chain.add(coverageVisitor);
        this.chain.add(new SerialVersionUidAdder());
        this.chain.add(new CoverageClassVisitor2(coverage, classInfoRegistry.getClassInfo(coverage.getClassName())));
        this.chain.add(new CoverageFieldInjector(coverage));
        ClassVisitorDelegate current = null;
        // Links each stage to its successor. The last stage gets no successor here; instrument
        // supplies one.
        for (final Iterator i = this.chain.iterator(); i.hasNext(); )
        {
            ClassVisitorDelegate cvd = (ClassVisitorDelegate) i.next();
            if (current != null)
            {
                current.setVisitor(cvd);
            }
            current = cvd;
        }
    }

    public CoverageClassVisitor getCoverageVisitor() {
        return this.coverageVisitor;
    }

    /**
     * Returns the live, already linked list, not a copy.
     */
    public List getChain() {
        return this.chain;
    }

    public ClassWriter instrument(byte[] classBytes) {
        ClassReader reader = ClassReaderFactory.createReader(classBytes);
        final ClassWriter cw = new ClassWriter(true, true);
        // Replacing the last stage's visitor on each call sends output to a new ClassWriter, so
        // writers from earlier calls receive nothing more.
        ClassVisitorDelegate lastInChain = (ClassVisitorDelegate) this.chain.get(this.chain.size() - 1);
        lastInChain.setVisitor(cw);
        ClassVisitorDelegate first = (ClassVisitorDelegate) this.chain.get(0);
        reader.accept(first, BytecodeUtil.defaultAttributes(), false);
        return cw;
    }

}
