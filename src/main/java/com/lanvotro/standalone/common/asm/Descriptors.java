/*
 * Builds a JVM method descriptor from parameter classes and a return class using ASM Type; for
 * example, (int, String) returning void gives "(ILjava/lang/String;)V".
 */
package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.Type;

/**
 * Builds method descriptors from classes.
 */
class Descriptors {

	private Descriptors() {
	}

	static String methodDescriptor(Class[] params, Class ret) {
		Type[] args = new Type[params.length];
		for (int i = 0; i < params.length; i++)
			args[i] = Type.getType(params[i]);
		return Type.getMethodDescriptor(Type.getType(ret), args);
	}
}
