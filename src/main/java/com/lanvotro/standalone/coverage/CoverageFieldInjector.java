/*
 * Appends coverage bookkeeping to each class that is not an interface. It adds a private static
 * synthetic int[] field and a same-named, no-argument static method that returns that field. The
 * first time the method finds the field null, it calls CoverageManager.registerClass with the
 * class name and the raw point count, stores the returned array in the field and returns it. visit
 * must run before visitEnd, because visitEnd reads the interface flag that visit records, and both
 * members are emitted to the delegate just before the class is closed.
 */
package com.lanvotro.standalone.coverage;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Label;
import com.lanvotro.standalone.common.asm.BytecodeUtil;
import com.lanvotro.standalone.common.asm.ForwardingClassVisitor;

import java.lang.reflect.Modifier;

import static org.objectweb.asm.Constants.*;

/**
 * This class inserts byte code that generates the code that tracks coverage.
 * 
 */
public class CoverageFieldInjector extends ForwardingClassVisitor {
    private final ClassCoverage coverage;
    /**
     * Interfaces are skipped because interface fields must be public static final, so this
     * private, mutable field could not be added to them.
     */
    private boolean isInterface;
    /**
     * Indexes 0 and 1 are the field name and descriptor, 3 and 4 the accessor's name and
     * descriptor, and 6, 2 and 5 the owner, name and descriptor of the registration call. Index 3
     * equals index 0, which is allowed because the class file keeps fields and methods apart by
     * kind and descriptor.
     */
    private static String[] strings;

    public CoverageFieldInjector(ClassCoverage cc) {
        this.coverage = cc;
    }

    public void visit(int version, int access, String name, String superName, String[] interfaces, String sourceFile) {
        super.visit(version, access, name, superName, interfaces, sourceFile);
        isInterface = Modifier.isInterface(access);
    }
    
    public void visitEnd() {
        if (!isInterface) {
            // Add coverage static field
            addCoverageField();
            // The field is declared first because the method reads and writes it. Both are added
            // before super.visitEnd, which closes the class.
            addRegistrationCode();
        }
        super.visitEnd();
    }

    /**
     * Adds a static method that returns the coverage field, registering the
     * class on first use.
     */
    private void addRegistrationCode() {
        int access = ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC;
        String className = getClassName();

        CodeVisitor mv = getDelegate().visitMethod(access, strings[3], strings[4], null, null);

        // if (coverage == null) coverage = registration()
        mv.visitFieldInsn(GETSTATIC, className, strings[0], strings[1]);
        // IFNONNULL consumes one copy; when the field is already set, the other copy is the value
        // returned.
        mv.visitInsn(DUP);
        Label registered = new Label();
        mv.visitJumpInsn(IFNONNULL, registered);
        mv.visitInsn(POP);

        // register the class with its number of coverage points
        mv.visitLdcInsn(className);
        // The raw point count is the int argument, so a class with 12 raw points passes 12.
        BytecodeUtil.pushInt(mv, coverage.getRawPoints().size());
        mv.visitMethodInsn(INVOKESTATIC, strings[6], strings[2], strings[5]);
        // One copy goes into the field and the other stays for ARETURN, so both paths reach the
        // label with exactly one int[] on the stack.
        mv.visitInsn(DUP);
        mv.visitFieldInsn(PUTSTATIC, className, strings[0], strings[1]);
        
        mv.visitLabel(registered);

        mv.visitInsn(ARETURN);

        // Update max. # of local vars and method stack size
        // in byte code header.
        mv.visitMaxs(0, 0); // fills in stack & local vars
    }

    private void addCoverageField() {
        int access = ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC;
        getDelegate().visitField(access, strings[0], strings[1], null, null);
    }
    
    static {
        strings = new String[] {
        "$lanvotro_cvg",
        "[I",
        "registerClass",
        "$lanvotro_cvg",
        "()[I",
        "(Ljava/lang/String;I)[I",
        "com/lanvotro/standalone/coverage/CoverageManager"
        };    
    }
    private static char[] toChars(String s) {
        char[] a = s.toCharArray();
        if (a.length < 2)
            a[0] = (char) (a[0] ^ 0x5a);
        return a;
    }
    private static String decode(char[] a) {
        for (int i=0, n=a.length; i<n; i++) {
            int chI = i % 5;
            switch(chI) {
                case 0:
                    a[i] = (char) (a[i] ^ 0x2f); break;
                case 1:
                    a[i] = (char) (a[i] ^ 0x33); break;
                case 2:
                    a[i] = (char) (a[i] ^ 0x78); break;
                case 3:
                    a[i] = (char) (a[i] ^ 0x5e); break;
                default : {
                    a[i] = (char) (a[i] ^ 0x5a);
                    break;
                }
            }
        }
        return new String(a).intern();
    }
}
