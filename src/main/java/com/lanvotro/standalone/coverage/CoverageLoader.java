/*
 * Rebuilds ClassCoverage objects for requested classes from coverage files under a data directory,
 * and keeps only those that still match the current class bytes. loadCoverage scans each class's
 * package directory for coverage files of the class and its nested classes, and filters them by
 * timestamps against the locator's data and temp files. It reads each remaining file,
 * re-instruments the current class file into a scratch ClassCoverage and checks compatibility.
 * applyChain and instrumentFile drive the ASM visitor chain for that re-instrumentation, and the
 * scratch directory is removed at the end.
 */
package com.lanvotro.standalone.coverage;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import com.lanvotro.standalone.common.asm.BytecodeUtil;
import com.lanvotro.standalone.common.asm.ClassReaderFactory;
import com.lanvotro.standalone.common.asm.ClassVisitorDelegate;
import com.lanvotro.standalone.common.logging.LoggingConfig;
import com.lanvotro.standalone.common.types.TypeRef;
import com.lanvotro.standalone.common.util.FileUtils;
import com.lanvotro.standalone.common.util.StringHelper;
import com.lanvotro.standalone.coverage.analysis.ClassInfoRegistry;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Loads stored coverage information for classes from a coverage directory
 * and checks it against the current class files.
 *
 * @see com.lanvotro.standalone.coverage.ClassCoverage
 */

public abstract class CoverageLoader {

    /**
     * Loads the coverage for specified classes from the specified directory.
     * @param classNames an array of classes to load coverage for.
     * @param dataDir the root directory of the coverage tree.
     * @param fileLocator for locating the data and temp files of a class.
     * @return the loaded coverage, keyed by class name
     */
     public static CoverageResult loadCoverage(String[] classNames, File dataDir,
                            CoverageFileLocator fileLocator) {
        // now both names the scratch directory and times the load for the closing log message.
        long now = System.currentTimeMillis();
        CoverageResult coverage = new CoverageResult();
        long lastModifiedTime = CoverageManager.getLastModified(dataDir);
        // Scratch directory for the throwaway ClassCoverage objects built during compatibility
        // checks. It is deleted after the loop, and any failure of that delete is ignored.
        File parentDir = new File(dataDir, ""+now);
            for (int i = 0; i < classNames.length; i++) {
                TypeRef ref = TypeRef.of(classNames[i]);
                String className = ref.getLeafName();
                String rawFileName = className +encodedStrings[3];
                // Prefix for nested classes: for com.x.Foo it matches Foo$Inner.acov and
                // Foo$1.acov, while rawFileName matches Foo.acov itself.
                String nameScope = className+ "$";
                String packageName = ref.getPackageName();
                File baseDir = new File(dataDir, packageName.replace('.', File.separatorChar));
                File[] files = FileUtils.findFiles(baseDir, encodedStrings[3], false);
        for (int j = 0; j < files.length; j++) {
                    File file = files[j];
                    String fileName = file.getName();
                    // A file is used only if it is no older than CoverageManager's last-modified
                    // time for dataDir and belongs to the requested class or one of its nested
                    // classes.
                    if (file.lastModified() >= lastModifiedTime &&
                        (fileName.startsWith(nameScope) || fileName.equals(rawFileName))) {
                  // Strips the .acov suffix, so Foo$Inner.acov becomes Foo$Inner. That gives
                  // com.x.Foo$Inner below, or stays Foo$Inner in the default package.
                  fileName = fileName.substring(0,
                                fileName.length() - encodedStrings[3].length());
                        ClassCoverage classCoverage = new ClassCoverage(fileName, dataDir);
                        try {
                            String fqcn = StringHelper.isEmpty(packageName) ?
                                fileName :
                                        packageName+"."+fileName;
                            File dataFile = fileLocator.getDataFile(fqcn);
                            // A missing class file, or one newer than the coverage file, skips the
                            // class without adding any entry, so the result stays complete.
                            if (dataFile==null || !dataFile.exists() || !dataFile.isFile() ||
                                file.lastModified()<dataFile.lastModified()) {
                                continue;
                            }
                            File tempFile = fileLocator.getTempFile(fqcn);
                            if (tempFile==null || !tempFile.exists() || !tempFile.isFile()) {
                                continue;
                            }
                            // When the locator is not ready and the temp file is newer than the
                            // class file, the class is recorded with null, which marks the whole
                            // result incomplete.
                            if (!fileLocator.isReady() && tempFile.lastModified()>dataFile.lastModified()) {
                                CoverageResult.addClass(coverage, fqcn, null);
                                continue;
                            }
                            DataInputStream in = new DataInputStream(new BufferedInputStream(
                                new FileInputStream(file)));
                            try {
                                // A read failure lands in the outer catch, which drops the class
                                // with no entry and no log.
                                classCoverage.read(in);
                            } finally {
                                in.close();
                            }
                            try {
                                ClassCoverage temp = new ClassCoverage(fqcn, parentDir);
                                // Re-instruments the current class file into temp, then compares
                                // it with the stored coverage. Any Throwable from either step
                                // records the class as null instead of the loaded coverage.
                                instrumentFile(dataFile, temp);
                                classCoverage.checkCompatibility(temp);
                                CoverageResult.addClass(coverage, fqcn, classCoverage);
                            } catch (Throwable e) {
                                CoverageResult.addClass(coverage, fqcn, null);
                            }
                        } catch (Exception e) {}
                    }
            }
            }
        try {
                FileUtils.deleteRecursively(parentDir);
        } catch (Throwable e) {}
        LoggingConfig.getErrorLogger().info(CoverageLoader.class.getName() +
                encodedStrings[0] +
            (System.currentTimeMillis() - now) +
                encodedStrings[1]);
        return coverage;
    }

    /**
     * Runs classBytes through a chain whose elements are already linked to each other. The last
     * element is pointed at a new ClassWriter and the reader feeds the first. An empty chain
     * throws IndexOutOfBoundsException at chain.get(-1).
     */
    public static ClassWriter applyChain(byte [] classBytes, List chain) {
        ClassReader reader = ClassReaderFactory.createReader(classBytes);
        final ClassWriter cw = new ClassWriter(true, true);
        ((ClassVisitorDelegate)chain.get(chain.size() - 1)).setVisitor(cw);
        reader.accept((ClassVisitorDelegate)chain.get(0), BytecodeUtil.defaultAttributes(), false);
        return cw;
    }
    
    /**
     * Builds a ClassInfoRegistry holding only this file's bytes, then runs the instrumenter chain
     * over them into classCoverage. The resulting ClassWriter is discarded, because only what the
     * chain records into classCoverage is used by checkCompatibility.
     */
    private static void instrumentFile(File classFile, ClassCoverage classCoverage)
        throws IOException
    {
        byte classBytes [] = FileUtils.readBytes(classFile);
        final ClassInfoRegistry classInfoRegistry = new ClassInfoRegistry();
        classInfoRegistry.registerBytes(classBytes);
        List chain = CoverageManager.createInstrumenterChain(classInfoRegistry, classCoverage,
            LoggingConfig.getLogger(encodedStrings[4]));
        applyChain(classBytes, chain);
    }

    /**
     * Not instantiable; all members are static.
     */
    private CoverageLoader(){}

    private static char[] scrambleChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= 0x5f;
        return ac;
    }

    private static String unscramble(char input[])
    {
        char ac1[] = input;
        int i = 0;
        for(int l = ac1.length; i < l; i++)
            ac1[i] ^= (new int[] {100, 118, 24, 62, 95})[i % 5];

        return (new String(ac1)).intern();
    }

    private static String encodedStrings[];
    static {
        encodedStrings = new String[] {
            ": loaded coverage in ",
            " ms",
            "com.lanvotro.standalone.coverage.CoverageLoader",
            ".acov",
            "coverage",
        };
    }

}
