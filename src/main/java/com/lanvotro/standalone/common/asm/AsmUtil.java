package com.lanvotro.standalone.common.asm;

import org.objectweb.asm.CodeWriter;

/**
 * Bytecode helpers.
 */
public class AsmUtil {

	/**
	 * Holds static helpers only, so it is never instantiated.
	 */
	private AsmUtil() {
	}

	/**
	 * Hook run after a method's code has been written; nothing is done.
	 */
	public static void postProcess(CodeWriter cw, String className, String methodName,
			String methodDesc, boolean b1, boolean b2) {
	}
}
