/*
 * Parses XML from a file, string, Reader or InputStream into a DOM Document when the object is
 * constructed, and then answers XPath queries against its root element. Every constructor stores
 * the entity resolver before calling parse, because newBuilder reads that resolver when it creates
 * the builder. Constructors without a resolver argument use QuietEntityResolver. Query methods
 * delegate to XPathUtils, and getNode throws instead of returning null when nothing matches.
 */
package com.lanvotro.standalone.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.NoSuchElementException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Simple class for reading xml documents.
 * 
 */
public class XmlDocument {
	private Document document;
	/**
	 * Given to each DocumentBuilder that is created; when it is null the parser's default entity
	 * handling applies.
	 */
	private EntityResolver resolver;
	/**
	 * Message text for the file check and for a failed XPath lookup.
	 */
	private static String[] decodedNames = {
		" is not a file",
		"no XML node matches XPath expression: "
	};
	
	public XmlDocument(File file) throws IOException, ParserConfigurationException, SAXException {
		this(file, new QuietEntityResolver());
	}
	
	public XmlDocument(String source) throws IOException, ParserConfigurationException, SAXException {
		this(source, new QuietEntityResolver());
	}
	
	/**
	 * The file check runs before anything is opened, so a directory or missing path throws
	 * IllegalArgumentException rather than an IO error.
	 */
	public XmlDocument(File file, EntityResolver resolver) throws IOException, ParserConfigurationException, SAXException {
		if (!file.isFile())
			throw new IllegalArgumentException(file + decodedNames[0]);
		
		setResolver(resolver);
		// The stream is buffered because the parser reads it in small pieces.
		parse(new InputSource(new BufferedInputStream(new FileInputStream(file))));
	}

	public XmlDocument(String source, EntityResolver resolver) throws IOException, ParserConfigurationException, SAXException {
		setResolver(resolver);

		parse(new InputSource(new StringReader(source)));
	}
	
	public XmlDocument(Reader reader) throws ParserConfigurationException, SAXException, IOException {
		this(reader, new QuietEntityResolver());
	}
	
	public XmlDocument(Reader reader, EntityResolver resolver) throws ParserConfigurationException, SAXException, IOException {
		setResolver(resolver);
		parse(new InputSource(reader));
	}
	
	public XmlDocument(InputStream in, EntityResolver resolver) throws ParserConfigurationException, SAXException, IOException {
		setResolver(resolver);
		parse(new InputSource(in));
	}
	
	public XmlDocument(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		this(in, new QuietEntityResolver());
	}

	/**
	 * Parse errors come out as SAXException and IOException, and document is left unassigned when
	 * parsing fails.
	 */
	private void parse(InputSource source) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder db = newBuilder();
		document = db.parse(source);
	}


	/**
	 * A new builder is created for each parse from the shared factory, and the resolver is applied
	 * only when it is not null.
	 */
	private DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilder db = XmlFactories.getDocumentBuilderFactory().newDocumentBuilder();
		if (resolver != null) {
			db.setEntityResolver(resolver);
		}
		return db;
	}
	
	public Element getRootElement() {
		return document.getDocumentElement();
	}
	
	public Document getDocument() {
		return document;
	}

	/**
	 * Returns the DOM node value, which is the text for attribute and text nodes but null for an
	 * element; a missing match throws through getNode.
	 */
	public String getString(String xpath) throws TransformerException {
		return getNode(xpath).getNodeValue();
	}

	/**
	 * Each match is cast to Element, so an expression that selects text or attribute nodes fails
	 * with ClassCastException. An empty match gives an empty array.
	 */
	public Element[] getElements(String xpath) throws TransformerException {
		NodeList nodes = XPathUtils.selectNodeList(getRootElement(), xpath);
		Element[] retValue = new Element[nodes.getLength()];
		for (int i = 0; i < retValue.length; i++) {
			retValue[i] = (Element) nodes.item(i);
		}
		return retValue;
	}

	/**
	 * XPath is evaluated relative to the document element. A missing match throws
	 * NoSuchElementException, and the message includes the expression.
	 */
	public Node getNode(String xpath) throws TransformerException {
		Node node = XPathUtils.selectNode(getRootElement(), xpath);
		
		if (node == null)
			throw new NoSuchElementException(decodedNames[1] + xpath);
		
		return node;
	}
	
	private void setResolver(EntityResolver resolver) {
		this.resolver = resolver;
	}
	private static char [] toCharArray(String encodedString) {
		char[] encoded = encodedString.toCharArray();
		if (encoded.length < 2) {
			encoded[0] ^= 14; // extra mask for single-character strings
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
		   	   case 0: y = 51; break;
		   	   case 1: y = 112; break;
		   	   case 2: y = 104; break;
		   	   case 3: y = 3; break;
		   	   default: y = 14; break;
		   }
		   x = (char)(x ^ y);
		   chars[i] = x;
		   i++;
		   limit = length;
		  }
		  return new String(chars).intern();
	}

}
