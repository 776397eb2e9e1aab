package com.lanvotro.standalone.common.util;

import java.util.ArrayList;

class PathPattern {
	String[] elementNames = null;
	String[] attributeNames = null;
	String[] attributeValues = null;
	
	private static final String whitespaceChars = " \t\r\n";
	private static final String quoteChars = "\"'";
	private static final String nameExtraChars = "_-.:@#*";
	
	
	private static final int upperCaseMin = 'A';  
	private static final int upperCaseMax = 'Z';  
	private static final int lowerCaseMin = 'a';
	private static final int lowerCaseMax = 'z';
	private static final int digitMin = '0';
	private static final int digitMax = '9';
	
	private static final int stateStart = 0;
	private static final int stateAfterSlash = 1;
	private static final int stateName = 2;
	private static final int stateAfterName = 3;
	private static final int stateAttrOpen = 4;
	private static final int stateAttrName = 5;
	private static final int stateAttrNameEnd = 6;
	private static final int stateAttrEquals = 7;
	private static final int stateAttrValue = 8;
	private static final int stateAttrValueEnd = 9;
	private static final int stateClosed = 10;

	private String path = null;
	
	/**
	 * Constructor for <code>PathPattern</code>.
	 * @param pattern the pattern
	 */
	public PathPattern(String pattern) {
		
		path = pattern;
		
		ArrayList names = new ArrayList();
		ArrayList attrNames = new ArrayList();
		ArrayList attrValues = new ArrayList();
		int state = stateStart;
		int nameStart = 0;
		char quoteChar = '"';
	
		int length = path.length();  
		for(int i=0; i<length; i++) {
			char ch = path.charAt(i); 
			switch(state) {
				case stateStart:
					if(containsChar(ch, whitespaceChars)) break;
					
					if (ch == '/') state = stateAfterSlash;
					else if(isNameChar(ch)) {
						state = stateName;
						nameStart = i;
					}
					else fail(i, encodedStrings[10]);
					break;
				case stateAfterSlash:
					if(containsChar(ch, whitespaceChars)) break;
					
					if (ch == '/') fail(i, encodedStrings[5]);
					if(isNameChar(ch)) {
						state = stateName;
						nameStart = i;
					}
					else fail(i, encodedStrings[10]);
					break;
				case stateName:
					if(isNameChar(ch)) break;
					
					if(containsChar(ch, whitespaceChars)) {
						state = stateAfterName;
						names.add(path.substring(nameStart, i));
					}
					else if(ch == '[') {
						state = stateAttrOpen;
						names.add(path.substring(nameStart, i));
					}
					else if(ch == '/') {
						state = stateAfterSlash;
						names.add(path.substring(nameStart, i));
						attrNames.add(null);
						attrValues.add(null);
					}
					else fail(i, encodedStrings[10]);
					break;
				case stateAfterName:
					if(containsChar(ch, whitespaceChars)) break;
					
					if(ch == '[') state = stateAttrOpen;
					else if (ch == '/') {
						state = stateAfterSlash;
						attrNames.add(null);
						attrValues.add(null);
					}
					else fail(i, encodedStrings[8]);
					break;
				case stateAttrOpen:
					if(containsChar(ch, whitespaceChars)) break;
					
					if(!isNameChar(ch)) fail(i, encodedStrings[2]);
					state = stateAttrName;
					nameStart = i;
					break;
				case stateAttrName:
					if(ch == '=') {
						state = stateAttrEquals;
						attrNames.add(path.substring(nameStart, i));
					}
					else if(containsChar(ch, whitespaceChars)) {
						state = stateAttrNameEnd;
						attrNames.add(path.substring(nameStart, i));
					}
					else if(ch == ']') {
						state = stateClosed;
						attrNames.add(path.substring(nameStart, i));
						attrValues.add(null);
					}
					else if(!isNameChar(ch)) fail(i, encodedStrings[2]);
					break;
				case stateAttrNameEnd:
					if(containsChar(ch, whitespaceChars)) break;
					
					if(ch == '=') state = stateAttrEquals;
					else if(ch == ']') {
						state = stateClosed;
						attrValues.add(null);
					}
					else fail(i, encodedStrings[9]);
					break;
				case stateAttrEquals:
					if(containsChar(ch, whitespaceChars)) break;
					
					if(containsChar(ch, quoteChars)) {
						state = stateAttrValue;
						quoteChar = ch;
						nameStart = i+1;
					}
					else fail(i, encodedStrings[11]);
					break;
				case stateAttrValue:
					if(ch == quoteChar) {
						state = stateAttrValueEnd;
						attrValues.add(path.substring(nameStart, i));
					}
					break;
				case stateAttrValueEnd:
					if(containsChar(ch, whitespaceChars)) break;
					
					if(ch == ']') state = stateClosed;
					else fail(i, encodedStrings[4]);
					break;
				case stateClosed:
					if(containsChar(ch, whitespaceChars)) break;
					
					if (ch == '/') state = stateAfterSlash;
					else fail(i, encodedStrings[6]);
					break;
				default:
			}
		}
		switch(state) {
			case stateName:
				names.add(path.substring(nameStart));
				attrNames.add(null);
				attrValues.add(null);
				break;
			case stateAfterName:
				attrNames.add(null);
				attrValues.add(null);
				break;
			case stateClosed:
				break;
			case stateAfterSlash:
				break;
			default:
				fail(length-1, encodedStrings[3]);
		}
		int size = names.size();
		if (size == 0) fail(0, encodedStrings[7]);
		elementNames = (String[]) names.toArray(new String[size]);
		attributeNames = (String[]) attrNames.toArray(new String[size]);
		attributeValues = (String[]) attrValues.toArray(new String[size]);
		
		path = null;
	}
	
	/** Returns a human readable representation of the XML path pattern
	 * @return the representation of the pattern
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for(int i = 0;i < attributeNames.length;++i) {
			buffer.append(elementNames[i]).append(':');
			buffer.append(attributeNames[i] != null ? attributeNames[i] : encodedStrings[1]).append('=');
			buffer.append(attributeValues[i] != null ? attributeValues[i] : encodedStrings[1]);
			buffer.append('|');
		}
		return buffer.substring(0, buffer.length()-1);
	}
	
	/**
	 * Report a fatal error during processing.
	 * @param index the index in the path string where the error ocurred
	 * @param message a message describing the error
	 * @exception RuntimeException
	 */
	private void fail(int index, String message) throws RuntimeException {
		throw new RuntimeException(message + encodedStrings[13] + path.substring(0, index + 1) + encodedStrings[12]);
	}
	
	/**
	 * Check whether a character is a valid name character.
	 * @param ch the character
	 * @return If the character is a letter, number or extra character
	 *         (as specified by <code>nameExtraChars</code>
	 */
	private boolean isNameChar(char ch) {
		return ch >= lowerCaseMin && ch <= lowerCaseMax ||
				ch >= upperCaseMin && ch <= upperCaseMax ||
				ch >= digitMin && ch <= digitMax ||
				nameExtraChars.indexOf(ch) != -1;
	}
	
	/**
	 * Check whether a character is in a set of characters
	 * @param ch the character
	 * @param str the set of characters
	 * @return Whether the character in in the set
	 */
	private boolean containsChar(char ch, String str) {
		return str.indexOf(ch) != -1;
	}

	/** Determines whether an XML path matches at a specific depth
	 * @param xmlNode
	 * @param depth
	 * @return whether the path matches the depth of the XML tree
	 */
	private final boolean matchesAt(XmlNode xmlNode, int depth) {
		if (xmlNode.name.equals(elementNames[depth]) || "*".equals(elementNames[depth])) {
			if (attributeNames[depth] == null) return true;
			if (attributeValues[depth] != null) {
				if (attributeNames[depth].equals(encodedStrings[0]) && xmlNode.value != null) {
					return attributeValues[depth].equals(xmlNode.value);
				}
				return xmlNode.findChild(attributeNames[depth], attributeValues[depth]) != null;
			}
			else {
				if (attributeNames[depth].equals(encodedStrings[0]) && xmlNode.value != null) {
					return true;
				}
				return xmlNode.getChild(attributeNames[depth]) != null;
			}
		}
		return false;
	}

	/** Collects XML nodes that match an XML path
	 * @param xmlNode
	 * @param matches
	 * @param depth
	 */
	private void collectMatches(XmlNode xmlNode, ArrayList matches, int depth) {
		if (depth == elementNames.length-1 && matchesAt(xmlNode, depth)) {
			matches.add(xmlNode.name.equals(encodedStrings[0]) ? xmlNode.parent : xmlNode);
		}
		else if (matchesAt(xmlNode, depth)) {
			XmlNode[] children = xmlNode.getChildren();
			if (children != null && children.length > 0) {
				for (int i = 0; i < children.length; ++i) {
					collectMatches(children[i], matches, depth+1);
				}
			}
			else if (depth == elementNames.length-2 && elementNames[depth+1].equals(encodedStrings[0]) && xmlNode.value != null) {
				matches.add(xmlNode);
			}
		}
	}

	/** Finds XML nodes that match this XML path
	 * @param roots
	 * @return the matching nodes
	 */
	XmlNode[] findMatches(XmlNode[] roots) {
		ArrayList matches = new ArrayList();
		for (int i = 0; i < roots.length; ++i) {
			collectMatches(roots[i], matches, 0);
		}
		return (XmlNode[]) matches.toArray(new XmlNode[matches.size()]);
	}

	/** Finds the matching nodes below an XML node
	 * @param xmlNode
	 * @return the matching nodes
	 */
	XmlNode[] findChildMatches(XmlNode xmlNode) {
		return xmlNode.hasChildren() ? findMatches(xmlNode.getChildren()) : null;
	}

	/** Table of obfuscated strings **/
	private static String[] encodedStrings = new String[14];
	
	private static char[] encodeChars(String s){
		char[] ca=s.toCharArray();
		
		// Handle one-character strings so none is fully encoded
		if (ca.length < 2)
			ca[0] ^= 'A';
		
		// Return encoded character array
		return ca;
	}

	private static String decodeString(char[] ca){
		char c;
		for (int i=0, max=ca.length; i < max; i++){
			switch (i % 5){
				case 0: 
					c = 'C';
					break;
				case 1:
					c = '_';
					break;
				case 2:
					c = 'l';
					break;
				case 3:
					c = '!';
					break;
				default:
					c = 'A';
			}
			
			// Apply the key character for this position
			ca[i] = (char)(ca[i] ^ c);
		}
		
		// Return string created from decoded character array
		return new String(ca).intern();
	}
	
	static {
		encodedStrings[0] = XmlNode.TEXT_KEY;
		encodedStrings[1] = "*";
		encodedStrings[2] = "Expected attribute name";
		encodedStrings[3] = "Unexpected end of path";
		encodedStrings[4] = "Expected ']'";
		encodedStrings[5] = "Unexpected '/'";
		encodedStrings[6] = "Expected '/'";
		encodedStrings[7] = "Empty path";
		encodedStrings[8] = "Expected '[' or '/'";
		encodedStrings[9] = "Expected '=' or ']'";
		encodedStrings[10] = "Invalid character";
		encodedStrings[11] = "Expected quote";
		encodedStrings[12] = "'";
		encodedStrings[13] = " at '";
	}
}
