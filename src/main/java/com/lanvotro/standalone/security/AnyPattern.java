/*
 * Stands for the all-files keyword: any non-null path matches, and toString returns the same
 * keyword that PatternFactory checks for, so all instances are equal under PathPattern.equals,
 * which compares class and string form.
 */
package com.lanvotro.standalone.security;

class AnyPattern extends PathPattern {

	private static final String displayText = "<<ALL FILES>>";
	
	AnyPattern() {
	}
	
	public boolean matches(String path) {
		// Null is the only path this pattern rejects.
		return path!=null;
	}
	
	public String toString() {
		return displayText;
	}

	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 9;
		}
		return cs;
	}

	// XOR-decodes an encoded string constant
	private static String decode(char[] cs) {
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 33;
					break;
				case 1:
					key = 12;
					break;
				case 2:
					key = 123;
					break;
				case 3:
					key = 3;
					break;
				default:
					key = 9;
					break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
	
}
