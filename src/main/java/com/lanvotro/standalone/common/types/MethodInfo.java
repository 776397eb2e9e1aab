package com.lanvotro.standalone.common.types;

/** A <code>MethodSignature</code> made from the internal class name, method name and descriptor an ASM visitor sees. */
public class MethodInfo extends MethodSignature {
	private MethodInfo(MethodSignature sig) {
		super(sig);
	}

	/** Creates the signature of method <code>name</code> with descriptor <code>desc</code> in class <code>internalClass</code> (slash form). */
	public static MethodInfo create(String internalClass, String name, String desc) {
		return new MethodInfo(fromParts(internalClass.replace('/', '.'), name, desc));
	}
}
