package com.lanvotro.standalone.common.util;

import com.lanvotro.InternalException;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

public class XmlNode {
	/**
	 * Joins node names in getPath.
	 */
	private final static char SEPARATOR = '/';
	public final static String EMPTY = "";
	/**
	 * Name used for text that getChildrenWithText exposes as a node, and that value lookups check
	 * when a matched node has no value of its own.
	 */
	public final static String TEXT_KEY;
	public final static String EMPTY_NAME = EMPTY;
	
	public String name = null;
	public String value = null;
	public XmlNode parent = null;
	/**
	 * Stays null until children are set or added, so callers must handle a null result from
	 * getChildren.
	 */
	private XmlNode[] children = null;
	/**
	 * Position in the parent's children array, set by addChild and getChildrenWithText; it stays
	 * -1 for nodes passed in through constructors or setChildren.
	 */
	private int index = -1;
	/**
	 * Holds the UTF-8 charset name, an error message, the indent unit, the name/value separator
	 * and the cycle marker.
	 */
	private static String[] decodedNames;

	static {
		String[] names = new String[5];
		TEXT_KEY = "#text";
		names[0] = "UTF-8";
		names[1] = "cannot convert XmlNode to a DOM element";
		names[2] = "  ";
		names[3] = "=";
		names[4] = "(cycle) ";
		decodedNames = names;
	}

	public XmlNode(String name) {
		this.name = name;
	}

	public XmlNode(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public XmlNode(String name, XmlNode single) {
		this.name = name;
		this.children = new XmlNode[] { single };
	}

	public XmlNode(String name, String value, XmlNode single) {
		this.name = name;
		this.value = value;
		this.children = new XmlNode[] { single };
	}

	public XmlNode(String name, XmlNode[] children) {
		this.name = name;
		this.children = children;
	}

	public XmlNode(String name, String value, XmlNode[] children) {
		this.name = name;
		this.value = value;
		this.children = children;
	}

	int getIndex() {
		return index;
	}
	/**
	 * Builds a new array without changing this node. For example, two children and a value give a
	 * length of 3, with a "#text" node at index 2 that holds the value. That synthetic node points
	 * back to this node as its parent.
	 */
	protected XmlNode[] getChildrenWithText() {
		int len = (children == null) ? 0 : children.length;
		if (value != null){
			len++;
		}
		XmlNode[] retValue = new XmlNode[len];
		if (children != null){
			System.arraycopy(children,0,retValue,0,children.length);
		}
		if (value != null){
			XmlNode text = new XmlNode(TEXT_KEY, value);
			text.index = len-1;
			text.parent = this;
			retValue[len-1] = text;
		}
		return retValue;
	}
	/**
	 * Copies the array on every call, so adding n children costs O(n²) copying in total. A null
	 * argument is ignored.
	 */
	public void addChild(XmlNode node) {
		if (node == null) {
			return;
		}
		if (children == null) {
			children = new XmlNode[] { node };
			node.index = 0;
		} else {
			int len = children.length;
			XmlNode[] temp = new XmlNode[len + 1];
			System.arraycopy(children, 0, temp, 0, len);
			temp[len] = node;

			children = temp;
			node.index = len;
		}
		node.parent = this;
	}

	/**
	 * Replaces the array as given, without setting parent or index on the nodes in it.
	 */
	public void setChildren(XmlNode[] children) {
		this.children = children;
	}

	public boolean hasChildren() {
		return (children != null) && (children.length > 0);
	}

	public boolean isAttribute() {
		return name.startsWith("@");
	}

	/**
	 * Walks up through parent links and puts each name in front. For example, with root "a", child
	 * "b" and grandchild "c", the loop builds "a/b/c/" and the trailing "/" is cut to give
	 * "a/b/c".
	 */
	public String getPath() {
		XmlNode node = this;
		StringBuffer b = new StringBuffer();
		while (node != null) {
			b.insert(0,node.name + SEPARATOR);
			node = node.parent;
		}
		return (b.length() == 0) ? "" : b.substring(0, b.length() - 1);
	}

	/**
	 * Returns null when nothing matches. When a matched node's value is null, the value of its
	 * "#text" child is used instead, and that entry stays null if there is no such child.
	 */
	public String[] getValues(String path) {
		XmlNode[] temp = queryFor(path).findChildMatches(this);
		if ((temp == null) || (temp.length == 0)) {
			return null;
		} else {
			String[] retVal = new String[temp.length];
			for (int i = 0; i < retVal.length; i++) {
				retVal[i] = temp[i].value;
				if (retVal[i] == null){
					XmlNode node = temp[i].getChild(TEXT_KEY);
					if (node != null){
						retVal[i] = node.value;
					}
				}
			}
			return retVal;
		}
	}
	/**
	 * Serializes this node to an XML string, encodes it as UTF-8 and parses it back. Any failure
	 * is wrapped in InternalException. Attribute nodes return null.
	 */
	public Element toDomElement()  {
		if (isAttribute()){
			return null;
		}
		try {
			String toParse = XmlDocuments.toXmlString(this);
			ByteArrayInputStream input = new ByteArrayInputStream(toParse.getBytes(decodedNames[0]));
			return XmlUtil.parseReader(new InputStreamReader(input,decodedNames[0])).getDocumentElement();
		}catch(Exception e){
			throw new InternalException(decodedNames[1],e);
		}
	}
	/**
	 * Same lookup as getValues but only the first match is used.
	 */
	public String getValue(String path) {
		XmlNode[] temp = queryFor(path).findChildMatches(this);
		if ((temp == null) || (temp.length == 0)) {
			return null;
		} else {
			String nextValue = temp[0].value;
			if (nextValue == null){
				XmlNode node = temp[0].getChild(TEXT_KEY);
				if (node != null){
					nextValue = node.value;
				}
			}
			return nextValue;
		}
	}

	public XmlNode[] select(String path) {
		return queryFor(path).findChildMatches(this);
	}

	public XmlNode selectFirst(String path) {
		XmlNode[] nodes = queryFor(path).findChildMatches(this);
		if (nodes != null && nodes.length > 0) {
			return nodes[0];
		}
		return null;
	}

	public XmlNode getFirstChild() {
		if ((children == null) || (children.length == 0)) {
			return null;
		} else {
			return children[0];
		}
	}

	public XmlNode[] getChildren() {
		return children;
	}
	/**
	 * An empty name returns the first child. Otherwise the first child whose name is equal wins.
	 */
	public XmlNode getChild(String childName) {
		if ((children == null) || (children.length == 0)) {
			return null;
		} else if (EMPTY_NAME.equals(childName)) {
			return children[0];
		} else {
			for (int i = 0; i < children.length; i++) {
				if (children[i].name.equals(childName)) {
					return children[i];
				}
			}
			return null;
		}
	}
	/**
	 * An empty childName matches any name, and an empty value matches any value. A node also
	 * matches when the value of its "#text" child is equal to the value asked for. For example,
	 * findChild("", "x") returns the first child whose own value or "#text" value is "x".
	 */
	public XmlNode findChild(String childName,String value) {
		if ((children == null) || (children.length == 0)) {
			return null;
		} else if (EMPTY_NAME.equals(childName) && EMPTY_NAME.equals(value)) {
			return children[0];
		} else {
			for (int i = 0; i < children.length; i++) {
				XmlNode next = children[i];
				if (childName.equals(next.name) || EMPTY_NAME.equals(childName)) {
					if (value.equals(next.value) || EMPTY_NAME.equals(value)){
						return next;
					}
					 
					XmlNode n = next.getChild(TEXT_KEY);
					if (n != null){
						if (value.equals(n.value)){
							return next;
						}
					}
				}
			}
			return null;
		}
	}
	/**
	 * An empty name returns the children array itself, which may be null, rather than a filtered
	 * copy.
	 */
	public XmlNode[] getChildrenNamed(String childName) {
		if (EMPTY_NAME.equals(childName)) {
			return children;
		} else if (children != null) {
			ArrayList temp = new ArrayList(children.length);
			for (int i = 0; i < children.length; i++) {
				if (childName.equals(children[i].name)) {
					temp.add(children[i]);
				}
			}
			return (XmlNode[]) temp.toArray(new XmlNode[temp.size()]);
		} else {
			return null;
		}
	}
	/**
	 * Uses the same matching rules as findChild but collects every match. It returns an empty
	 * array when there are children but none match, and null when there are no children.
	 */
	public XmlNode[] filterChildren(String childName,String value) {
		if (children != null) {
			ArrayList temp = new ArrayList(children.length);
			for (int i = 0; i < children.length; i++) {
				XmlNode next = children[i];
				if (childName.equals(next.name) || EMPTY_NAME.equals(childName)) {
					if (value.equals(next.value) || EMPTY_NAME.equals(value)){
						temp.add(next);
					}else {
						XmlNode c = next.getChild(TEXT_KEY);
						if (c != null){
							if (value.equals(c.value)){
								temp.add(next);
							}
						}
					}
				}
			}
			return (XmlNode[]) temp.toArray(new XmlNode[temp.size()]);
		} else {
			return null;
		}
	}

	/**
	 * Each level deeper is indented by two more spaces, and each line reads name=value.
	 */
	public String toString() {
		return dumpTree("", new HashSet());
	}

	// for infinite loop detection
	String dumpTree(String prefix, Set parents) {
		StringBuffer b = new StringBuffer(prefix);
		if (parents.contains(this)) {
			b.append(decodedNames[4]).append(name).append('\n');
		} else {
			b.append(name).append(decodedNames[3])
					.append((value == null) ? EMPTY : value).append('\n');
			parents.add(this);
			if (hasChildren()) {
				for (int i = 0; i < children.length; i++) {
					b.append(children[i].dumpTree(
							prefix + decodedNames[2], parents));
				}
			}
		}
		return b.toString();
	}

	/**
	 * Keeps one PathPattern per distinct path string, and entries are never removed.
	 */
	private static HashMap queryCache = new HashMap();
	private final static PathPattern queryFor(String pathSpec) {
		PathPattern q = (PathPattern) queryCache.get(pathSpec);
		if (q == null) {
			q = new PathPattern(pathSpec);
			queryCache.put(pathSpec, q);
		}
		return q;
	}
	private static char [] toCharArray(String encodedString) {
		char [] encoded = encodedString.toCharArray();
		if (encoded.length < 2) {
			encoded[0] ^= 68; // extra mask for single-character strings
		}
		return encoded;
	}
	
	// undoes the cyclic XOR mask of an encoded string
	private static String decodeString(char [] chars) {
		  int length = chars.length;
		  int limit = chars.length;
		  int i = 0;
		  while(i < limit){
		   char x = chars[i];
		   int y;
		   switch(i % 5){
		   	   case 0: y = 124; break;
		   	   case 1: y = 19; break;
		   	   case 2: y = 75; break;
		   	   case 3: y = 62; break;
		   	   default: y = 68; break;
		   }
		   x = (char)(x ^ y);
		   chars[i] = x;
		   i++;
		   limit = length;
		  }
		  return new String(chars).intern();
	}
}
