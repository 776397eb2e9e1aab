package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.CodeAdapter;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Label;
import com.lanvotro.standalone.common.types.MethodInfo;

/**
 * Watches one method body. visitVarInsn, visitFieldInsn, labels and debug info are not overridden,
 * so they leave the flag set; a body such as aload_0, getfield, areturn qualifies.
 */
class GetterBodyAdapter extends CodeAdapter {
    /**
     * Starts true, and any overridden instruction clears it. It is never reset, so an instance
     * serves exactly one method.
     */
    private boolean onlyReturns = true;
    private final MethodInfo methodInfo;
    private final GetterSetterAdapter classAdapter;

    public GetterBodyAdapter(GetterSetterAdapter classAdapter, CodeVisitor codeVisitor, MethodInfo methodInfo) {
        super(codeVisitor);
        this.classAdapter = classAdapter;
        this.methodInfo = methodInfo;
    }

    /**
     * records that we are not only returning and calls this.cv.visitIincInsn(var, increment)
     */
    public void visitIincInsn(int var, int increment) {
        onlyReturns = false;
        super.visitIincInsn(var, increment);
    }

    /**
     * records any opcode other than a return (IRETURN..RETURN) and calls this.cv.visitInsn(opcode)
     */
    public void visitInsn(int opcode) {
        // IRETURN..RETURN is the contiguous return-opcode range. Every other zero-operand
        // instruction, even ACONST_NULL or ATHROW, disqualifies the method.
        if (opcode < Constants.IRETURN || opcode > Constants.RETURN) {
            onlyReturns = false;
        }
        super.visitInsn(opcode);
    }

    /**
     * records that we are not only returning and calls this.cv.visitIntInsn(opcode, operand)
     */
    public void visitIntInsn(int opcode, int operand) {
        onlyReturns = false;
        super.visitIntInsn(opcode, operand);
    }

    /**
     * records that we are not only returning and calls this.cv.visitJumpInsn(opcode, label)
     */
    public void visitJumpInsn(int opcode, Label label) {
        onlyReturns = false;
        super.visitJumpInsn(opcode, label);
    }

    /**
     * records that we are not only returning and calls this.cv.visitLdcInsn(cst)
     */
    public void visitLdcInsn(Object cst) {
        onlyReturns = false;
        super.visitLdcInsn(cst);
    }

    /**
     * records that we are not only returning and calls this.cv.visitLookupSwitchInsn(dflt, keys, labels)
     */
    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
        onlyReturns = false;
        super.visitLookupSwitchInsn(dflt, keys, labels);
    }

    /**
     * In ASM's visiting order visitMaxs follows every instruction, so the flag is final here. The
     * key is the dotted owner name plus name and descriptor, e.g. "getX()I". Registration happens
     * before delegation.
     */
    public void visitMaxs(int maxStack, int maxLocals) {
        // a body made only of loads and returns is registered as a getter
        if (onlyReturns) {
            classAdapter.accessorsOf().addGetter(
                    methodInfo.getOwner().getQualifiedName(),
                    methodInfo.getName() + methodInfo.getDescriptor());
        }
        super.visitMaxs(maxStack, maxLocals);
    }

    /**
     * records that we are not only returning and calls this.cv.visitMethodInsn(opcode, owner, name, desc)
     */
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        onlyReturns = false;
        super.visitMethodInsn(opcode, owner, name, desc);
    }

    /**
     * records that we are not only returning and calls this.cv.visitMultiANewArrayInsn(desc, dims)
     */
    public void visitMultiANewArrayInsn(String desc, int dims) {
        onlyReturns = false;
        super.visitMultiANewArrayInsn(desc, dims);
    }

    /**
     * records that we are not only returning and calls this.cv.visitTableSwitchInsn(min, max, dflt, labels)
     */
    public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
        onlyReturns = false;
        super.visitTableSwitchInsn(min, max, dflt, labels);
    }

    /**
     * records that we are not only returning and calls this.cv.visitTryCatchBlock(start, end, handler, type)
     */
    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
        onlyReturns = false;
        super.visitTryCatchBlock(start, end, handler, type);
    }

    /**
     * records that we are not only returning and calls this.cv.visitTypeInsn(opcode, desc)
     */
    public void visitTypeInsn(int opcode, String desc) {
        onlyReturns = false;
        super.visitTypeInsn(opcode, desc);
    }


}
