package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.ClassVisitor;

/**
 * A ClassVisitor that need to delegate at runtime to another visitor.
 */
public interface ClassVisitorDelegate extends ClassVisitor {

	/**
	 * inject the visitor to delegate to
	 * @param delegate the classvisitor delegate
	 */
	public void setVisitor(ClassVisitor delegate);



}
