/*
 * Passes every class-visitor event unchanged to a downstream visitor, which setVisitor must supply
 * before the first visit. While forwarding visit, it records the class's internal name and access
 * flags, and whether its direct superclass is java/lang/Enum. Subclasses read these through the
 * protected getters and shouldInstrument to decide which methods to handle.
 */
package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import com.lanvotro.standalone.common.types.TypeName;

public class ForwardingClassVisitor implements ClassVisitorDelegate {

	private ClassVisitor delegate;
	
	private String className;
	
	private boolean extendsEnum;
	
	private int access;
	
	// native, abstract and synthetic
	private static final int SKIP_ACCESS_MASK = 0x1500;
	
	public void setVisitor(ClassVisitor next) {
		this.delegate = next;
	}
	
	/**
	 * Throws an Error on every call, whatever the arguments.
	 */
	public final void rejectMember(int access, String name, String desc, String[] exceptions, String signature) {
		throw new Error(strings[1]);
	}

	public void visit(int version, int access, String name, String superName, String[] interfaces, String sourceFile) {
		delegate.visit(version, access, name, superName, interfaces, sourceFile);
		// superName can be null, as it is for java/lang/Object, so it is checked before equals is
		// called.
		this.extendsEnum = superName != null && superName.equals(strings[0]);
		this.className = name;
		this.access = access;
	}

	public void visitInnerClass(String name, String outerName, String internalName, int access) {
		delegate.visitInnerClass(name, outerName, internalName, access);
	}

	public void visitField(int access, String name, String desc, Object value, Attribute attrs) {
		delegate.visitField(access, name, desc, value, attrs);
	}

	public CodeVisitor visitMethod(int access, String name, String desc, String[] exceptions, Attribute attrs) {
		return delegate.visitMethod(access, name, desc, exceptions, attrs);
	}

	public void visitAttribute(Attribute attr) {
		delegate.visitAttribute(attr);
	}

	public void visitEnd() {
		delegate.visitEnd();
	}

	protected ClassVisitor getDelegate() {
		return delegate;
	}
	
	protected ClassVisitorDelegate getVisitorDelegate() {
		// Throws ClassCastException unless the visitor given to setVisitor also implements
		// ClassVisitorDelegate.
		return (ClassVisitorDelegate)delegate;
	}
	
	protected String getClassName() {
		return className;
	}
	
	protected String getDottedName() {
		// Converts the internal name to a dotted one; for example, com/x/Foo becomes com.x.Foo.
		return className.replace('/', '.');
	}
	
	/**
	 * Refuses native, abstract or synthetic methods, every method of an interface, static
	 * initializers, constructors of classes TypeName reports as anonymous, and values and valueOf
	 * in enum subclasses. For example, access 0x0401 masked with 0x1500 gives 0x0400, so that
	 * method is refused.
	 */
	protected boolean shouldInstrument(int access, String name) {
		return (access & SKIP_ACCESS_MASK) == 0 && (this.access & Constants.ACC_INTERFACE) == 0 && !strings[3].equals(name)
				&& (!strings[2].equals(name) || 
						!TypeName.get(className).isAnonymous())
				&& (!extendsEnum || 
						(!strings[5].equals(name) 
								&& !strings[4].equals(name)));
	}

	protected int getAccess() {
		return access;
	}
	private static String[] strings = {
"java/lang/Enum", 
"rejected member", 
"<init>", 
"<clinit>", 
"valueOf", 
"values"};

	private static char[] toChars(String as) {
		char[] cs = as.toCharArray();
		if (cs.length < 2)
			cs[0] ^= 114;
		return cs;
	}
	private static String decode(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			char c = chars[i];
			chars[i] = (char) 
				(c ^ (i % 5 == 0 ? 73 : i % 5 == 1 ? 56 : i % 5 == 2 ? 120 : i % 5 == 3 ? 15 : 114));
		}
		return new String(chars).intern();
	}
}
