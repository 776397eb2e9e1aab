/*
 * Checks each class passing through the visitor chain for what coverage needs: a class file
 * version this JVM can run, a source file name and, once methods are seen, line number and local
 * variable tables. visit resets the per-class flags, records the source file and notes whether the
 * class implements the marker interface, which silences the debug-information warnings.
 * visitMethod registers each method that shouldInstrument selects in the ClassCoverage and wraps
 * its code visitor in a CoverageMethodAdapter that receives this visitor. visitEnd then reports
 * from the flags, sending each problem both to Reporter under a message key and to the logger.
 */
package com.lanvotro.standalone.coverage;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.CodeVisitor;
import com.lanvotro.standalone.common.asm.ForwardingClassVisitor;
import com.lanvotro.standalone.common.diagnostics.Reporter;
import com.lanvotro.standalone.common.util.SystemInfo;

import java.util.logging.Logger;

public class CoverageClassVisitor extends ForwardingClassVisitor
{
    /**
     * Dotted name of an interface whose presence on a class suppresses the source-name,
     * line-number and local-variable warnings; the version warning is not suppressed by it.
     */
    public static final String markerInterface;
    private boolean markerFound;
    /**
     * These flags are reset in visit and read in visitEnd; in this file they change only through
     * the static set methods further down, so whatever sets them must run between those two calls.
     */
    private boolean lineNumbersFound;
    private boolean variablesUsed;
    private boolean localVariablesFound;
    private final ClassCoverage classCoverage;
    private final Logger logger;
    /**
     * Message texts, Reporter keys and a reserved field name, filled once in the static block and
     * read by index everywhere, so reordering the entries breaks every use.
     */
    private static String[] strings;

    static {
        final String[] strings = new String[12];
        markerInterface = "com.lanvotro.standalone.coverage.NoCoverageWarnings";
        strings[0] = " was compiled without local variable information (javac -g:vars)";
        strings[1] = " was compiled without line number information (javac -g:lines)";
        strings[2] = "missing.local.variables";
        strings[3] = "Class ";
        strings[4] = "missing.line.numbers";
        strings[5] = "Class ";
        strings[6] = " has no source file name (javac -g:source)";
        strings[7] = " has a class file version newer than this JVM supports: ";
        strings[8] = "Class ";
        strings[9] = "version.mismatch";
        strings[10] = "missing.source.name";
        strings[11] = "$lanvotro_cvg";
        CoverageClassVisitor.strings = strings;
    }
    
    public CoverageClassVisitor(final ClassCoverage classCoverage, final Logger logger) {
        this.classCoverage = classCoverage;
        this.logger = logger;
    }
    
    public boolean getLineNumbersFound() {
        return this.lineNumbersFound;
    }
    
    public boolean getVariablesUsed() {
        return this.variablesUsed;
    }
    
    public boolean getLocalVariablesFound() {
        return this.localVariablesFound;
    }
    
    public void visit(final int version, final int access, final String name, final String superName, final String[] interfaces, final String sourceFile) {
        super.visit(version, access, name, superName, interfaces, sourceFile);
        // ASM packs the minor version into the high 16 bits and the major into the low 16, so the
        // mask keeps the major; subtracting 44 maps it to the Java release, e.g. 49 gives 1.5 and
        // 52 gives 1.8.
        final int major = (version & 0xFFFF);
        if (!SystemInfo.isJavaVersionAtLeast(1, major - 44, 0)) {
            Reporter.of(CoverageClassVisitor.strings[9]).appendText(this.classCoverage.getClassName());
            // The logged text shows the full version value, including any minor part.
            this.logger.warning(this.classCoverage.getClassName() + CoverageClassVisitor.strings[7] + version);
        }
        // Reset on every visit so flags from an earlier class handled by the same instance do not
        // carry over.
        this.lineNumbersFound = false;
        this.localVariablesFound = (this.variablesUsed = false);
        this.markerFound = false;
        // Interface names arrive in internal form with slashes, so they are converted to dots
        // before comparing; a null array counts as no interfaces.
        for (int i = 0; interfaces != null && i < interfaces.length; ++i) {
            if (interfaces[i].replace('/', '.').equals(CoverageClassVisitor.markerInterface)) {
                this.markerFound = true;
            }
        }
        // With no source name and no marker the class is reported and setSourceFile is skipped;
        // with the marker present setSourceFile is still called, possibly with null.
        if (sourceFile == null && !this.markerFound) {
            Reporter.of(CoverageClassVisitor.strings[10]).appendText(this.classCoverage.getClassName());
            this.logger.warning(CoverageClassVisitor.strings[8] + this.classCoverage.getClassName() + CoverageClassVisitor.strings[6]);
        }
        else {
            this.classCoverage.setSourceFile(sourceFile);
        }
    }
    
    public CodeVisitor visitMethod(final int access, final String name, final String desc, final String[] exceptions, final Attribute attrs) {
        // The key is name plus descriptor, e.g. foo.(I)V, so overloads stay distinct; the boolean
        // is true when ACC_PRIVATE (0x2) is set. Methods that shouldInstrument rejects pass
        // through unwrapped and are not counted.
        if (this.shouldInstrument(access, name)) {
            this.classCoverage.addMethod(name + '.' + desc, (access & 0x2) != 0x0);
            final CodeVisitor cv = super.visitMethod(access, name, desc, exceptions, attrs);
            return new CoverageMethodAdapter(this, cv, name, desc);
        }
        return super.visitMethod(access, name, desc, exceptions, attrs);
    }
    
    public void visitEnd() {
        // Both checks need at least one recorded method, so a class with nothing instrumented
        // never warns; the local-variable warning also needs variablesUsed, so methods using no
        // variables do not trigger it.
        if (this.classCoverage.getMethodCount() > 0 && !this.lineNumbersFound && !this.markerFound) {
            Reporter.of(CoverageClassVisitor.strings[4]).appendText(this.classCoverage.getClassName());
            this.logger.warning(CoverageClassVisitor.strings[3] + this.classCoverage.getClassName() + CoverageClassVisitor.strings[1]);
        }
        if (this.classCoverage.getMethodCount() > 0 && this.variablesUsed && !this.localVariablesFound && !this.markerFound) {
            Reporter.of(CoverageClassVisitor.strings[2]).appendText(this.classCoverage.getClassName());
            this.logger.warning(CoverageClassVisitor.strings[5] + this.classCoverage.getClassName() + CoverageClassVisitor.strings[0]);
        }
        super.visitEnd();
    }
    
    public void visitField(final int access, final String name, final String desc, final Object value, final Attribute attrs) {
        // A class that already declares this reserved field name is refused by throwing
        // CoverageException before the field is forwarded.
        if (name.equals(CoverageClassVisitor.strings[11])) {
            throw new CoverageException();
        }
        super.visitField(access, name, desc, value, attrs);
    }
    
    /**
     * These has methods return the same fields as the get methods above.
     */
    public boolean hasLineNumbersFound() {
        return this.lineNumbersFound;
    }
    
    public boolean hasVariablesUsed() {
        return this.variablesUsed;
    }
    
    public boolean hasLocalVariablesFound() {
        return this.localVariablesFound;
    }
    
    public boolean hasMarkerFound() {
        return this.markerFound;
    }
    
    /**
     * Package-level static setters let other classes in this package change the private flags;
     * each returns the value it stored.
     */
    static boolean setVariablesUsed(final CoverageClassVisitor coverageClassVisitor, final boolean b) {
        return coverageClassVisitor.variablesUsed = b;
    }
    
    static boolean setLineNumbersFound(final CoverageClassVisitor coverageClassVisitor, final boolean b) {
        return coverageClassVisitor.lineNumbersFound = b;
    }
    
    static boolean setLocalVariablesFound(final CoverageClassVisitor coverageClassVisitor, final boolean b) {
        return coverageClassVisitor.localVariablesFound = b;
    }
    
    /**
     * Exposes the inherited getClassName to package code that holds only this visitor.
     */
    static String nameOf(final CoverageClassVisitor coverageClassVisitor) {
        return coverageClassVisitor.getClassName();
    }
    
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length < 2) {
            final char[] array = chars;
            final int n = 0;
            array[n] ^= '\u0069';
        }
        return chars;
    }
    
    // Decodes an obfuscated string constant with a rotating XOR key.
    private static String decode(final char[] chars) {
        for (int len = chars.length, i = 0; len > i; ++i) {
            chars[i] ^= ((i % 5 == 0) ? 58 : ((i % 5 == 1) ? 105 : ((i % 5 == 2) ? 76 : ((i % 5 == 3) ? 37 : 105))));
        }
        return new String(chars).intern();
    }
}
