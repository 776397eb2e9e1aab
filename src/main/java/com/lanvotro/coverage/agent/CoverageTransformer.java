/*
 * Class file transformer that adds coverage instrumentation to each loaded class whose dotted name
 * passes three filters: the include patterns, the user exclude patterns and a fixed list of
 * platform and own-package excludes. For each chosen class it reads the class bytes into a
 * ClassInfoRegistry and builds a ClassCoverage tied to the output directory. An InstrumenterChain
 * then rewrites the bytes, and the coverage data is written out. If the dump-directory system
 * property is set, the rewritten bytes are also saved to disk.
 */
package com.lanvotro.coverage.agent;

import com.lanvotro.standalone.common.logging.LoggingConfig;
import com.lanvotro.standalone.common.util.StringHelper;
import com.lanvotro.standalone.coverage.ClassCoverage;
import com.lanvotro.standalone.coverage.InstrumenterChain;
import com.lanvotro.standalone.coverage.analysis.ClassInfoRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

public class CoverageTransformer implements ClassFileTransformer {

    /**
     * Packages that are never instrumented, whatever the include patterns say.
     */
    private static final String[] defaultExcludes;

    static {
        defaultExcludes = new String[] {
                "java.*",
                "javax.*",
                "jdk.*",
                "sun.*",
                "com.sun.*",
                "org.xml.*",
                "org.w3c.*",
                "com.lanvotro.*",
        };
    }

    /**
     * Built from the includes string given to the constructor. A class is instrumented only if
     * this matches.
     */
    private WildcardMatcher includeFilter;

    private WildcardMatcher excludeFilter;

    private WildcardMatcher defaultExcludeFilter;
    private File outputDir;
    /**
     * Read once for each transformer when it is created, so setting the property later has no
     * effect on an existing instance.
     */
    private String dumpDir = System.getProperty(strings[1]);
    private static String[] strings = {
        ".class", "lanvotro.coverage.dumpdir"};

    /**
     * The default excludes are joined with commas, for example
     * "java.*,javax.*,...,com.lanvotro.*", so they can be handed to WildcardMatcher as one pattern
     * string.
     */
    public CoverageTransformer(final String includes, final String excludes, final File outputDir) {
        includeFilter = new WildcardMatcher(includes);
        excludeFilter = new WildcardMatcher(excludes);

        final StringBuffer buff = new StringBuffer();
        for (int i = 0; i < defaultExcludes.length; i++) {
            final String exclude = defaultExcludes[i];
            buff.append(exclude);
            if (i < defaultExcludes.length - 1) {
                buff.append(',');
            }
        }
        defaultExcludeFilter = new WildcardMatcher(buff.toString());
        this.outputDir = outputDir;
    }

    /**
     * Returning null tells the JVM to keep the original bytes. This happens for every class that
     * fails a filter.
     */
    public byte[] transform(final ClassLoader loader,
                            final String className, final Class classBeingRedefined,
                            final ProtectionDomain protectionDomain,
                            final byte[] classfileBuffer) throws IllegalClassFormatException {

        byte[] result = null;
        // The JVM passes internal names such as "com/acme/Foo", which become "com.acme.Foo" before
        // matching.
        final String dottedClassName = className.replace('/', '.');
        if (includeFilter.matches(dottedClassName) && !excludeFilter.matches(dottedClassName)
                && !defaultExcludeFilter.matches(dottedClassName)) {
            // A new registry is made for each class, so nothing registered here carries over to
            // the next transform call.
            final ClassInfoRegistry registry = new ClassInfoRegistry();
            registry.registerBytes(classfileBuffer);
            final ClassCoverage coverage = new ClassCoverage(dottedClassName, outputDir);
            result =
                    InstrumenterChain.create(registry, coverage,
                            LoggingConfig.getConsoleLogger()).instrument(classfileBuffer)
                            .toByteArray();
            // If writing the coverage data fails, the error is only printed, and the instrumented
            // bytes are still returned and loaded.
            try {
                coverage.write();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            // A debug dump is made only when lanvotro.coverage.dumpdir is set and not empty.
            if (!StringHelper.isEmpty(dumpDir)) {
                writeClass(dottedClassName, result);
            }
        }
        return result;
    }

    /**
     * Writes into one flat directory, for example dumpDir/com.acme.Foo.class, and overwrites any
     * earlier dump of the same class. If the directory cannot be created, or writing fails,
     * nothing is reported.
     */
    private void writeClass(final String dottedClassName, final byte[] result) {
        //dump the class for debug
        final File dumpDirFile = new File(dumpDir);
        if (dumpDirFile.exists() || dumpDirFile.mkdirs()) {
            try {
                final FileOutputStream fos =
                        new FileOutputStream(new File(dumpDirFile, dottedClassName + strings[0]));
                try {
                    fos.write(result);
                } finally {
                    fos.close();
                }
            }
            catch (IOException e) {
                //ignore
            }
        }
    }

    private static char[] toXorChars(String s) {
        char[] retval;
        char xorOrder[] = s.toCharArray();
        int    xorOffset = 0;

        // Strings shorter than 2 characters get an extra mask on their first character
        if (xorOrder.length < 2) {
            xorOffset = 'z';
        }

        xorOrder[0] ^= xorOffset;
        retval = xorOrder;

        return retval;
    }

    private static String xorDecode(char[] xorString) {
        char xorInt = 0;
        for (int i = 0, iMax = xorString.length; i < iMax; i++) {
            switch (i % 5) {
                case 0:
                    xorInt = '\t';
                    break;
                case 1:
                    xorInt = ',';
                    break;
                case 2:
                    xorInt = '\u001e';
                    break;
                case 3:
                    xorInt = '\u001d';
                    break;
                default:
                    xorInt = 'z';
                    break;
            }

            xorString[i] ^= xorInt;
        }
        return new String(xorString).intern();
    }
}
