/*
 * Watches one method's code as it passes to the next code visitor and, when the code ends, records
 * the method as a setter if nothing cleared onlyReturns. Variable and field instructions have no
 * override here and leave the flag set, so a body of aload_0, aload_1, putfield, return qualifies.
 * Any call, branch, constant, switch, try block, type instruction or value-returning return rules
 * the method out.
 */
package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.CodeAdapter;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Label;
import com.lanvotro.standalone.common.types.MethodSignature;

class SetterBodyAdapter extends CodeAdapter {
	
	private final GetterSetterAdapter owner;
	
	private final MethodSignature method;
	
	// stays true while the code has only plain returns and instructions not tracked here
	private boolean onlyReturns = true;
	
	public SetterBodyAdapter(GetterSetterAdapter owner,
			CodeVisitor cv, MethodSignature method) {
		super(cv);
		this.owner = owner;
		this.method = method;
	}

	public void visitIincInsn(int var, int increment) {
		onlyReturns = false;
		super.visitIincInsn(var, increment);
	}

	public void visitInsn(int opcode) {
		// Every zero-operand instruction other than a void RETURN clears the flag, including
		// arithmetic, DUP, ATHROW and IRETURN.
		if (opcode != Constants.RETURN)
			onlyReturns = false;
		super.visitInsn(opcode);
	}

	public void visitIntInsn(int opcode, int operand) {
		onlyReturns = false;
		super.visitIntInsn(opcode, operand);
	}

	public void visitJumpInsn(int opcode, Label label) {
		onlyReturns = false;
		super.visitJumpInsn(opcode, label);
	}

	public void visitLdcInsn(Object cst) {
		onlyReturns = false;
		super.visitLdcInsn(cst);
	}

	public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
		onlyReturns = false;
		super.visitLookupSwitchInsn(dflt, keys, labels);
	}

	public void visitMaxs(int maxStack, int maxLocals) {
		// visitMaxs comes after all of the body's instructions, so the flag is final at this
		// point. It is never reset, so each instance serves one method. The key is the owner's
		// qualified name plus the method's name and descriptor.
		if (onlyReturns)
			owner.accessorsOf().addSetter(method.getOwner().getQualifiedName(),
					method.getName() + method.getDescriptor());
		super.visitMaxs(maxStack, maxLocals);
	}

	public void visitMethodInsn(int opcode, String owner, String name,
			String desc) {
		onlyReturns = false;
		super.visitMethodInsn(opcode, owner, name, desc);
	}

	public void visitMultiANewArrayInsn(String desc, int dims) {
		onlyReturns = false;
		super.visitMultiANewArrayInsn(desc, dims);
	}

	public void visitTableSwitchInsn(int min, int max, Label dflt,
			Label[] labels) {
		onlyReturns = false;
		super.visitTableSwitchInsn(min, max, dflt, labels);
	}

	public void visitTryCatchBlock(Label start, Label end, Label handler,
			String type) {
		onlyReturns = false;
		super.visitTryCatchBlock(start, end, handler, type);
	}

	public void visitTypeInsn(int opcode, String desc) {
		onlyReturns = false;
		super.visitTypeInsn(opcode, desc);
	}
	
}
