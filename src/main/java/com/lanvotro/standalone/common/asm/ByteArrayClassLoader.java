/*
 * Defines classes from byte arrays registered by name, and for any name without registered bytes
 * it falls back to the loader that loaded this class.
 */
package com.lanvotro.standalone.common.asm;

import com.lanvotro.standalone.common.util.StringKeyedMap;

import java.util.Map;

public class ByteArrayClassLoader extends ClassLoader {

	private final Map classBytes = new StringKeyedMap();
	
	public ByteArrayClassLoader() { 
		super(ByteArrayClassLoader.class.getClassLoader()); 
	}
		
	public void addClassBytes(String name, byte[] bytes) {
		classBytes.put(name, bytes);
	}
	
	/**
	 * A class this loader has already defined is returned as is, so each registered name is
	 * defined at most once, on its first request. Registered bytes take precedence over the parent
	 * for their name, which reverses the usual parent-first order.
	 */
	public Class loadClass(String name) throws ClassNotFoundException {
		Class clazz = findLoadedClass(name);
		if (clazz == null) {
			byte[] array = (byte[])classBytes.get(name);
			if (array == null)
				clazz = getParent().loadClass(name);
			else
				clazz = defineClass(name, array, 0, array.length);
		}
		return clazz;
	}
	
	private static String strings = "com.lanvotro.standalone.common.asm.ByteArrayClassLoader";
	private static char[] toChars(String as) {
		char[] cs = as.toCharArray();
		if (cs.length < 2)
			cs[0] ^= 117;
		return cs;
	}
	private static String decode(char[] chars) {
		for (int i = 0, len = chars.length; i < len; i++) {
			char c = chars[i];
			chars[i] = (char) 
				(c ^ (i % 5 == 0 ? 17 : i % 5 == 1 ? 25 : i % 5 == 2 ? 117 : i % 5 == 3 ? 74 : 117));
		}
		return new String(chars).intern();
	}
}
