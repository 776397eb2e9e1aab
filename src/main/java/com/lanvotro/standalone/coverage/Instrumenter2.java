/*
 * Rewrites class bytecode for coverage tracking and records the coverage points it finds.
 * instrumentByName loads a class through the class loader, checksums the original bytes and passes
 * them to instrument, which runs instrumentBytes. There, buildVisitorChain links the visitors from
 * createVisitors, a ClassReader feeds the head of the chain, and the tail writes into a
 * ClassWriter. The result may be saved to the instrumented-class directory, prior coverage is
 * merged, and the ClassCoverage is stored. main takes the separate instrumentFiles path, which
 * writes its output beside each input file.
 */
package com.lanvotro.standalone.coverage;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import com.lanvotro.standalone.common.asm.BytecodeUtil;
import com.lanvotro.standalone.common.asm.ClassFileParser;
import com.lanvotro.standalone.common.asm.ClassReaderFactory;
import com.lanvotro.standalone.common.asm.ClassVisitorDelegate;
import com.lanvotro.standalone.common.asm.SerialVersionUidAdder;
import com.lanvotro.standalone.common.logging.LoggingConfig;
import com.lanvotro.standalone.common.logging.PerformanceTimer;
import com.lanvotro.standalone.common.util.Checksum;
import com.lanvotro.standalone.common.util.FileUtils;
import com.lanvotro.standalone.common.util.SystemInfo;
import com.lanvotro.standalone.coverage.analysis.ClassInfoRegistry;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * Instruments class files for coverage tracking.
 */
public class Instrumenter2 {
    /**
     * instrumentByName passes this flag on to decide whether the rewritten class bytes are saved;
     * the five-argument constructor sets it to true.
     */
    private final boolean writeInstrumentedFiles;
    private final Set includedClasses;
    private final Set excludedClasses;
    private final ClassLoader classLoader;
    private final ClassInfoRegistry analyzer;
    /**
     * When true, createVisitors leaves out the RedirectClassVisitor, the only shown user of
     * includedClasses and excludedClasses.
     */
    private boolean skipFilter;
    /**
     * Result codes returned by instrumentByName.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_NO_METHODS = 1;
    public static final int RESULT_ERROR = 2;
    public static final int RESULT_NOT_FOUND = 3;
    protected static final boolean VERBOSE;

    private static PerformanceTimer logger;
    
    /**
     * Index 0 is the logger name, 1 the coverage file extension, 2 the suffix for instrumented
     * output files, 3 the fixed instrumenter name, 5 the class-file suffix, and 4, 6 and 7 are
     * message fragments.
     */
    private static String[] strings;

    public Instrumenter2(Set includedClasses,
                         Set excludedClasses,
                         ClassLoader classLoader,
                         boolean skipFilter,
                         ClassInfoRegistry analyzer) {
        this(includedClasses, excludedClasses, classLoader, skipFilter, analyzer, true);
    }

    public Instrumenter2(Set includedClasses,
            Set excludedClasses,
            ClassLoader classLoader,
            boolean skipFilter,
            ClassInfoRegistry analyzer,
            boolean writeInstrumentedFiles) {
        this.includedClasses = includedClasses;
        this.excludedClasses = excludedClasses;
        this.classLoader = classLoader;
        this.skipFilter = skipFilter;
        this.analyzer = analyzer;
        this.writeInstrumentedFiles = writeInstrumentedFiles;
    }

    public int instrumentByName(String className) throws IOException, ClassNotFoundException {
        // For example, a.b.Foo becomes the resource a/b/Foo.class.
        String resourceName = className.replace('.', '/') + strings[5];
        URL url = classLoader.getResource(resourceName);
        // A class the loader cannot find is logged at info level and reported as RESULT_NOT_FOUND
        // instead of being thrown.
        if (url == null) {
            LoggingConfig.getLoggerOrConsole(strings[0]).info(strings[6] + className + strings[4]);
            return RESULT_NOT_FOUND;
        }
        
        byte[] bytes = FileUtils.readBytes(url.openConnection());
        // The bytes are registered before instrument runs, because createVisitors later looks this
        // class up in the analyzer by name.
        analyzer.registerBytes(bytes);
        ClassCoverage cc = new ClassCoverage(className, CoverageManager.getCoverageDir());
        Checksum checksum = new Checksum();
        // The checksum covers the uninstrumented bytes.
        cc.setOriginalChecksum(checksum.compute(bytes));
        if (!instrument(cc, bytes, writeInstrumentedFiles))
            return RESULT_ERROR;
        // A class whose coverage lists no methods is still processed, but it returns
        // RESULT_NO_METHODS.
        return cc.getMethodCount() > 0 ? RESULT_OK : RESULT_NO_METHODS;
    }

    /**
     * Process the byte code array and store coverage info in the given
     * <code>ClassCoverage</code>.
     * @return false if the class could not be instrumented (it already is)
     */
    public boolean instrument(ClassCoverage cc, byte[] bytes, boolean writeInstrumentedFile) 
    throws IOException {

        try {
            // The runtime class name is recorded, so a subclass is recorded under its own name.
            cc.setInstrClassName(getClass().getName());
            instrumentBytes(cc, bytes, writeInstrumentedFile);
            return true;
        } catch (CoverageException ex) {
            LoggingConfig.getErrorLogger().log(
                    Level.WARNING, strings[7] + cc.getClassName(), ex);
            return false;
        }
    }
    
    public void instrumentBytes(ClassCoverage cc, byte[] bytes,
            boolean writeInstrumentedFile) throws FileNotFoundException,
            IOException {
        // The chain's tail has no visitor yet and must be connected to the writer before accept
        // runs.
        List visitors = buildVisitorChain(cc);
        ClassReader reader = ClassReaderFactory.createReader(bytes);
        ClassWriter cw;
        cw = new ClassWriter(true, true);
        ClassVisitorDelegate tail = (ClassVisitorDelegate) visitors.get(visitors.size()-1);
        tail.setVisitor(cw);

        ClassVisitorDelegate head = (ClassVisitorDelegate) visitors.get(0);
        // accept drives every visitor in order, and the writer holds the finished class only after
        // it returns.
        reader.accept(head, BytecodeUtil.defaultAttributes(), false);

        if (writeInstrumentedFile)
            writeInstrumentedFile(cc, cw);
        // Merging happens after the rewrite and before cc.write(), so the saved data includes
        // whatever the earlier coverage file held.
        mergePriorCoverage(cc);
        cc.write();
    }
    
    private void writeInstrumentedFile(ClassCoverage cc, ClassWriter cw)
            throws FileNotFoundException, IOException {
        byte[] ba = cw.toByteArray();

        // The target path comes from the coverage record and the instrumented-class directory;
        // missing parent directories are created first.
        File classFile = cc.locateInstrClassFile(CoverageManager
                .getInstrumentedClassDir());

        classFile.getParentFile().mkdirs();
        FileOutputStream fos = new FileOutputStream(classFile);
        // The stream is closed in finally, so a failed write does not leave the file open.
        try {
            fos.write(ba);
        } finally {
            fos.close();
        }
    }

    /*
     * If the class was instrumented before, merge in its prior coverage.
     * Prior coverage that cannot be read is ignored.
     */
    private static void mergePriorCoverage(ClassCoverage cc) {
        // Nothing is merged when no coverage file exists yet, as on a class's first
        // instrumentation.
        if (cc.locateCoverageFile().exists()) {
            ClassCoverage prior = new ClassCoverage(cc.getClassName(), CoverageManager.getCoverageDir());
            try {
                prior.read();
                cc.merge(prior);
            } catch (IllegalArgumentException | IOException ex) {
            }
        }
    }
    
    /**
     * Creates the instrumentation visitors and chains each one to the next.
     * The last visitor is left for the caller to connect to a writer.
     */
    protected List buildVisitorChain(ClassCoverage cc) {
        // With five visitors this makes four links, each visitor forwarding to the next in list
        // order.
        List visitors = createVisitors(cc);
    
        ClassVisitorDelegate prev = null;
        for (Iterator it = visitors.iterator(); it.hasNext();) {
            ClassVisitorDelegate curr = (ClassVisitorDelegate) it.next();
            if (prev != null)
                prev.setVisitor(curr);
            prev = curr;
        }
        return visitors;
    }
    
    /**
     * Creates the visitors used for instrumentation, in chain order.
     */
    protected List createVisitors(ClassCoverage cc) {
        // Order matters: CoverageFieldInjector is last, so the field and accessor it adds go
        // straight to the tail's target, which is the ClassWriter in both shown callers.
        List visitors = new ArrayList();
        visitors.add(new CoverageClassVisitor(cc, LoggingConfig.getLoggerOrConsole(strings[0])));
        visitors.add(new SerialVersionUidAdder());
        visitors.add(new CoverageClassVisitor2(cc, analyzer.getClassInfo(cc.getClassName())));
        // With skipFilter set, the chain has four visitors instead of five.
        if (!skipFilter)
            visitors.add(new RedirectClassVisitor(includedClasses, excludedClasses));
        visitors.add(new CoverageFieldInjector(cc));
        return visitors;
    }

    protected static void logInfo(String message) {
        LoggingConfig.getConsoleLogger().info(message);
    }
    
    public static void main(String[] args) throws IOException {
        // This uses empty include and exclude sets, the system class loader and a fresh
        // ClassInfoRegistry; skipFilter is false, so the redirect visitor is in the chain.
        Instrumenter2 i = new Instrumenter2(Collections.EMPTY_SET, Collections.EMPTY_SET, ClassLoader
                .getSystemClassLoader(), false,
                new ClassInfoRegistry());
        i.instrumentFiles(args);
    }

    private void instrumentFiles(String[] args) throws IOException {
        for (int i = 0; i < args.length; i++) {
            String inFilename = args[i];
            File inFile = new File(inFilename);
            byte[] uninstrClassBytes = FileUtils.readBytes(inFile);
            // The class name is read from the class file bytes, not derived from the file name.
            ClassCoverage classCoverage = new ClassCoverage(new ClassFileParser(uninstrClassBytes).className, CoverageManager.getCoverageDir());
            Checksum checksum = new Checksum();
            classCoverage.setOriginalChecksum(checksum.compute(uninstrClassBytes));
            // A fixed instrumenter name is recorded here, unlike instrument, which uses the
            // runtime class name.
            classCoverage.setInstrClassName(strings[3]);
            List visitors = buildVisitorChain(classCoverage);
            ClassReader cr = ClassReaderFactory.createReader(uninstrClassBytes);
            ClassWriter cw = new ClassWriter(true, true);
            ClassVisitorDelegate tail = (ClassVisitorDelegate) visitors.get(visitors.size()-1);
            tail.setVisitor(cw);
            ClassVisitorDelegate head = (ClassVisitorDelegate) visitors.get(0);
            // A CoverageException skips this file, so neither output file is created for it; any
            // other exception ends the whole run.
            try {
                cr.accept(head, BytecodeUtil.defaultAttributes(), false);
            } catch (CoverageException ex) {
                LoggingConfig.getErrorLogger().log(Level.WARNING, strings[7] + inFilename, ex);
                continue;
            }

            byte[] instrumentedClassBytes = cw.toByteArray();
            // For Foo.class this writes Foo.class.instr beside the input.
            FileOutputStream fos = new FileOutputStream(inFilename + strings[2]);
            try {
                fos.write(instrumentedClassBytes);
            } finally {
                fos.close();
            }
            
            // The coverage data goes to the input name plus the coverage extension, not into the
            // coverage directory, and no prior coverage is merged.
            fos = new FileOutputStream(inFilename + strings[1]);
            try {
                classCoverage.write(new DataOutputStream(fos));
            } finally {
                fos.close();
            }
        }
    }

    public static void setLogger(PerformanceTimer logger) {
        Instrumenter2.logger = logger;
    }

    static {
        // Static state is set once at class initialisation: VERBOSE from SystemInfo, a default
        // timer, and the strings table, whose index 1 copies ClassCoverage.COVERAGE_EXTENSION.
        VERBOSE = SystemInfo.isCoverageVerbose;
        logger = new PerformanceTimer(false);
        strings = new String[] {
        "com.lanvotro.standalone.coverage",
        ClassCoverage.COVERAGE_EXTENSION,
        ".instr",
        "com.lanvotro.standalone.coverage.Instrumenter2",
        " not found",
        ".class",
        "Class ",
        "Unable to instrument class "
        };    
    }
    private static char[] encode(String s) {
        char[] a = s.toCharArray();
        if (a.length < 2)
            a[0] = (char) (a[0] ^ 0x07);
        return a;
    }
    private static String decode(char[] a) {
        for (int i=0, n=a.length; i<n; i++) {
            int chI = i % 5;
            switch(chI) {
                case 0:
                    a[i] = (char) (a[i] ^ 0x03); break;
                case 1:
                    a[i] = (char) (a[i] ^ 0x0b); break;
                case 2:
                    a[i] = (char) (a[i] ^ 0x6f); break;
                case 3:
                    a[i] = (char) (a[i] ^ 0x4b); break;
                default : {
                    a[i] = (char) (a[i] ^ 0x07);
                    break;
                }
            }
        }
        return new String(a).intern();
    }

}
