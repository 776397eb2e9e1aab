/*
 * Rewrites one method's bytecode so that calls on the target classes go through static bridges of
 * the calling class. Each instruction is forwarded and then passed to recordOpcode, which keeps
 * the last opcode and notes what follows a NEW. A NEW of a target class is not forwarded and its
 * following DUP is dropped, because the constructor bridge returns the new object itself; the
 * matching INVOKESPECIAL becomes an INVOKESTATIC to the bridge. Each rewrite adds a
 * RedirectMethodRef to the class visitor's pending set so the bridge is generated at class end.
 */
package com.lanvotro.standalone.coverage;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;
import com.lanvotro.standalone.common.asm.ForwardingCodeAdapter;

import static org.objectweb.asm.Constants.*;

class RedirectMethodVisitor extends ForwardingCodeAdapter
{
    /**
     * Suppressed target-class NEWs still waiting for their constructor call.
     */
    private int pendingNewCount;
    private int lastOpcode;
    /**
     * True only from a suppressed NEW until the next recorded instruction.
     */
    private boolean afterNew;
    /**
     * Suppressed NEWs whose next instruction was not DUP; each one is answered by a POP after a
     * later constructor bridge, since that object's reference was not kept on the stack.
     */
    private int pendingPops;
    private final RedirectClassVisitor classVisitor;
    private static String[] strings;
    
    static {
        // The first entry prefixes every bridge name; the second is the constructor name that
        // tells constructor calls apart.
        strings = new String[] { "catTwoSynth$", "<init>" };
    }
    
    protected RedirectMethodVisitor(final RedirectClassVisitor classVisitor, final CodeVisitor codeVisitor) {
        super(codeVisitor);
        this.classVisitor = classVisitor;
    }
    
    /**
     * Each forwarding override calls recordOpcode after forwarding, so lastOpcode and afterNew
     * reflect every instruction, not only calls and type instructions.
     */
    public void visitIntInsn(final int opcode, final int operand) {
        super.visitIntInsn(opcode, operand);
        this.recordOpcode(opcode);
    }
    
    public void visitVarInsn(final int opcode, final int var) {
        super.visitVarInsn(opcode, var);
        this.recordOpcode(opcode);
    }
    
    public void visitFieldInsn(final int opcode, final String owner, final String name, final String desc) {
        super.visitFieldInsn(opcode, owner, name, desc);
        this.recordOpcode(opcode);
    }
    
    public void visitJumpInsn(final int opcode, final Label label) {
        super.visitJumpInsn(opcode, label);
        this.recordOpcode(opcode);
    }
    
    public void visitLdcInsn(final Object cst) {
        super.visitLdcInsn(cst);
        this.recordOpcode(LDC);
    }
    
    public void visitIincInsn(final int var, final int inc) {
        super.visitIincInsn(var, inc);
        this.recordOpcode(IINC);
    }
    
    public void visitTableSwitchInsn(final int min, final int max, final Label dflt, final Label[] labels) {
        super.visitTableSwitchInsn(min, max, dflt, labels);
        this.recordOpcode(TABLESWITCH);
    }
    
    public void visitLookupSwitchInsn(final Label dflt, final int[] keys, final Label[] labels) {
        super.visitLookupSwitchInsn(dflt, keys, labels);
        this.recordOpcode(LOOKUPSWITCH);
    }
    
    public void visitMultiANewArrayInsn(final String desc, final int arrDim) {
        super.visitMultiANewArrayInsn(desc, arrDim);
        this.recordOpcode(MULTIANEWARRAY);
    }
    
    public void visitInsn(final int opcode) {
        // Drop the DUP that directly follows a suppressed NEW.
        if (opcode != DUP || this.lastOpcode != NEW || !this.afterNew) {
            super.visitInsn(opcode);
        }
        this.recordOpcode(opcode);
    }
    
    public void visitTypeInsn(final int opcode, final String type) {
        // Type names arrive with slashes and are compared in dotted form; a target NEW is left out
        // of the output but still recorded.
        if (opcode == NEW && RedirectClassVisitor.getTargetClassNames(this.classVisitor).contains(type.replace('/', '.'))) {
            ++this.pendingNewCount;
            this.recordOpcode(opcode);
            this.afterNew = true;
        }
        else {
            super.visitTypeInsn(opcode, type);
            this.recordOpcode(opcode);
        }
    }
    
    public void visitMethodInsn(final int opcode, final String owner, final String name, final String desc) {
        if (RedirectClassVisitor.getTargetClassNames(this.classVisitor).contains(owner.replace('/', '.'))) {
            // For a target owner there are three cases: an INVOKESPECIAL with a pending NEW is a
            // constructor whose object was never created, so the bridge takes no receiver; any
            // other invoke except INVOKESTATIC passes the receiver as the first bridge argument;
            // an INVOKESPECIAL with no pending NEW, such as a super call, is forwarded unchanged.
            if (opcode == INVOKESPECIAL && this.pendingNewCount > 0) {
                --this.pendingNewCount;
                this.emitRedirect(owner, name, desc, false);
                // lastOpcode still NEW means the constructor took no arguments and no DUP came
                // between, so the object the bridge returns is not needed and is popped.
                if (this.lastOpcode == NEW) {
                    super.visitInsn(POP);
                }
            }
            else if (opcode != INVOKESPECIAL) {
                this.emitRedirect(owner, name, desc, opcode != INVOKESTATIC);
            }
            else {
                super.visitMethodInsn(opcode, owner, name, desc);
            }
        }
        else {
            super.visitMethodInsn(opcode, owner, name, desc);
        }
        this.recordOpcode(opcode);
    }
    
    private void emitRedirect(final String owner, final String name, final String desc, final boolean withReceiver) {
        final boolean ctor = RedirectMethodVisitor.strings[1].equals(name);
        // For owner a/b/C the constructor bridge is catTwoSynth$a_b_C and a method run gives
        // catTwoSynth$a_b_C_run; overloads share a name but differ in descriptor.
        final String redirectName = ctor ? RedirectMethodVisitor.strings[0] + owner.replace('/', '_') : RedirectMethodVisitor.strings[0] + owner.replace('/', '_') + '_' + name;
        // A constructor bridge returns the owner type so it hands back the new object, e.g. (I)V
        // on a/b/C becomes (I)La/b/C;.
        final Type returnType = ctor ? Type.getType('L' + owner + ';') : Type.getReturnType(desc);
        final String redirectDescriptor = Type.getMethodDescriptor(returnType, this.redirectArgTypes(owner, desc, withReceiver));
        // The call targets the class being visited, where RedirectClassVisitor adds the bridge at
        // class end.
        super.visitMethodInsn(INVOKESTATIC, RedirectClassVisitor.nameOf(this.classVisitor), redirectName, redirectDescriptor);
        // Only constructor bridges consume a pending pop.
        if (this.pendingPops > 0 && ctor) {
            super.visitInsn(POP);
            --this.pendingPops;
        }
        final RedirectMethodRef ref = new RedirectMethodRef();
        ref.setRedirectName(redirectName);
        ref.setRedirectDescriptor(redirectDescriptor);
        ref.setOwnerName(owner);
        ref.setMethodName(name);
        ref.setMethodDescriptor(desc);
        RedirectClassVisitor.getPendingRedirects(this.classVisitor).add(ref);
    }
    
    private Type[] redirectArgTypes(final String owner, final String desc, final boolean withReceiver) {
        Type[] result;
        if (withReceiver) {
            // With a receiver the owner type goes first, e.g. run (I)V on a/b/C becomes
            // (La/b/C;I)V, matching the operand stack at the call site.
            final Type[] originalArgs = Type.getArgumentTypes(desc);
            result = new Type[originalArgs.length + 1];
            result[0] = Type.getType('L' + owner + ';');
            System.arraycopy(originalArgs, 0, result, 1, originalArgs.length);
        }
        else {
            result = Type.getArgumentTypes(desc);
        }
        return result;
    }
    
    public void visitMaxs(final int maxStack, final int maxLocals) {
        super.visitMaxs(maxStack, maxLocals);
        // pendingNewCount is cleared when the method's code ends, so a count from one method does
        // not carry into the next.
        this.pendingNewCount = 0;
    }
    
    private void recordOpcode(final int opcode) {
        // A suppressed NEW followed by anything other than DUP adds a pending pop; afterNew is
        // then cleared so only the first following instruction counts.
        if (this.afterNew && opcode != DUP) {
            ++this.pendingPops;
        }
        this.lastOpcode = opcode;
        this.afterNew = false;
    }
    
    private static char[] toChars(final String s) {
        final char[] chars = s.toCharArray();
        if (chars.length < 2) {
            final char[] array = chars;
            final int n = 0;
            array[n] ^= '\u0077';
        }
        return chars;
    }
    
    // Decodes an obfuscated string constant with a rotating XOR key.
    private static String decode(final char[] chars) {
        for (int len = chars.length, i = 0; len > i; ++i) {
            chars[i] ^= ((i % 5 == 0) ? 74 : ((i % 5 == 1) ? 82 : ((i % 5 == 2) ? 78 : ((i % 5 == 3) ? 20 : 119))));
        }
        return new String(chars).intern();
    }
}
