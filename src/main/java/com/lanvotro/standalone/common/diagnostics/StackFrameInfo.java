/*
 * Immutable value describing one stack frame by type, method name and line number. It prints as
 * "Type.method:line", or "Type.method:?" when the line is not positive. Equality and hashing use
 * all three fields.
 */
package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.types.TypeRef;

/**
 * Information about a single stack frame: its declaring type, method name
 * and line number.
 *
 */
public class StackFrameInfo {

	public final TypeRef type;
	public final String method;
	public final int line;

	/**
	 * If TypeRef.of throws on the given name, for example on a null name read back from XML, the
	 * frame takes the "unknown" type instead of failing.
	 */
	public StackFrameInfo(String type, String method, int line) {
		TypeRef tmp;
		try {
			tmp = TypeRef.of(type);
		} catch (Throwable t) {
			tmp = TypeRef.of(strings[0]);
		}
		this.type = tmp;
		this.method = method;
		this.line = line;
	}

	public String toString() {
		// A line of 0, which is what ThrowableDiagnostic.fromXml produces for a missing line
		// attribute, is shown as ":?".
		if (line > 0) {
			return type.getRelativeName() + '.' + method + strings[1] + line;
		} else {
			return type.getRelativeName() + '.' + method + strings[2];
		}
	}

	public int hashCode() {
		return type.hashCode() + method.hashCode() + line;
	}

	public boolean equals(Object o) {
		if (o instanceof StackFrameInfo) {
			StackFrameInfo that = (StackFrameInfo) o;
			return this.type.equals(that.type)
					&& this.method.equals(that.method)
					&& this.line == that.line;
		} else
			return false;
	}

	private static String[] strings = new String[]{
			"unknown",
			":",
			":?"};

	private static char[] toXorChars(String s) {
		char[] cc = s.toCharArray();
		if (cc.length < 2) {
			cc[0] ^= 59;
		}
		;
		return cc;
	}

	private static String decodeString(char[] obfuscated) {
		int len = obfuscated.length;
		for (int i = 0; i < len; i++) {
			char c = obfuscated[i];
			int mask = 59;
			switch (i % 5) {
				case 0:
					mask = 89;
					break;
				case 1:
					mask = 45;
					break;
				case 2:
					mask = 81;
					break;
				case 3:
					mask = 100;
					break;
			}
			c ^= mask;
			obfuscated[i] = c;
		}
		String ret = new String(obfuscated);
		return ret.intern();
	}
}
