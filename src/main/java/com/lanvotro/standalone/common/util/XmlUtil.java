package com.lanvotro.standalone.common.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.lanvotro.standalone.common.logging.CustomLevel;
import com.lanvotro.standalone.common.logging.LoggingConfig;

/**
 * Utilities for working with XML documents in the form of DOM trees.
 */
public final class XmlUtil {

    private static DocumentBuilderFactory documentBuilderFactory;

    static final boolean assertionsDisabled = !XmlUtil.class.desiredAssertionStatus();


    private static String[] strings = {
        "=\"",
        "more than one child element named ",
        "=\"start\"",
        "unexpected child element: ",
        "&gt;",
        "&lt;",
        "&amp;",
        "&quot;",
        "&apos;",
        "UTF-8",
        "util.xml",
        "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl",
        "=\"end\"",
        "<!-- ",
        "yes",
        "indent",
        "unsupported encoding: ",
        "encoding",
        "null"
    }
    ;

    /**
     * The XML representation of the boolean <code>true</code>.
     */
    public static final String TRUE_STRING = "true";

    /**
     * The XML representation of the boolean <code>false</code>.
     */
    public static final String FALSE_STRING = "false";

    private XmlUtil() {
    }

    /**
     * Make a string representing a name = value pair of attributes.
     * @param   name the name of the attribute. A <code>String</code>,
     *                  not <code>null</code>.
     * @param   value the value of the attribute. A <code>String</code>,
     *                  not <code>null</code>.
     * @return the string representing the attribute. A <code>String</code>, not
     *          <code>null</code>.
     */
    public static String attributeString(String name, String value) {
        if (!assertionsDisabled && StringHelper.isEmpty(name)) {
            throw new AssertionError();
        }
        if (!assertionsDisabled && value == null) {
            throw new AssertionError();
        }
        StringBuffer buffer = new StringBuffer(name.length()
            + (3 * value.length()) / 2 + 50);
        appendAttribute(name, value, buffer);
        return buffer.toString();
    }

    /**
     * Append the start representation for a flag attribute.
     * @param flagName The name of the flag attribute - a
     *          <code>String</code>, not <code>null</code>, not empty.
     * @param   buffer the buffer to append to - a <code>StringBuffer</code>,
     *                  not <code>null</code>.
     */
    public static void appendFlagStart(String flagName, StringBuffer buffer) {
        if (!assertionsDisabled && StringHelper.isEmpty(flagName)) {
            throw new AssertionError();
        }
        buffer.append(' ').append(flagName).append(XmlUtil.strings[2]);
    }
    /**
     * Append the end representation for a flag attribute.
     * @param flagName The name of the flag attribute - a
     *          <code>String</code>, not <code>null</code>, not empty.
     * @param   buffer the buffer to append to - a <code>StringBuffer</code>,
     *                  not <code>null</code>.
     */
    public static void appendFlagEnd(String flagName, StringBuffer buffer) {
        if (!assertionsDisabled && StringHelper.isEmpty(flagName)) {
            throw new AssertionError();
        }
        buffer.append(' ').append(flagName).append(XmlUtil.strings[12]);
    }

    /**
     * Append representation for a String attribute to a buffer.
     * @param name the name of the attribute - a <code>String</code>, not
     *              <code>null</code>.
     * @param value the value of the attribute - this is escaped.
     *          A <code>String</code>,
     *                  not <code>null</code>.
     * @param   buffer the buffer to append to - a <code>StringBuffer</code>,
     *                  not <code>null</code>.
     */
    public static void appendAttribute(
        String name, String value, StringBuffer buffer) {
        if (!assertionsDisabled && StringHelper.isEmpty(name)) {
            throw new AssertionError();
        }
        buffer.append(' ').append(name).append(XmlUtil.strings[0]);
        XmlUtil.escapeXml(value, buffer);
        buffer.append('"');
    }

    /**
     * Append representation for a boolean attribute to a buffer.
     * @param name the name of the attribute - a <code>String</code>, not
     *              <code>null</code>.
     * @param      value the value of the attribute.
     * @param   buffer the buffer to append to - a <code>StringBuffer</code>,
     *                  not <code>null</code>.
     */
    public static void appendBooleanAttribute(
        String name, boolean value, StringBuffer buffer) {
        if (!assertionsDisabled && StringHelper.isEmpty(name)) {
            throw new AssertionError();
        }
        buffer.append(' ').append(name).append(XmlUtil.strings[0]);
        buffer.append(value ? TRUE_STRING : FALSE_STRING);
        buffer.append('"');
    }

    /**
     * Append representation for an int attribute to a buffer.
     * @param name the name of the attribute - a <code>String</code>, not
     *              <code>null</code>.
     * @param      value the value of the attribute.
     * @param   buffer the buffer to append to - a <code>StringBuffer</code>,
     *                  not <code>null</code>.
     */
    public static void appendIntAttribute(
        String name, int value, StringBuffer buffer) {
        if (!assertionsDisabled && StringHelper.isEmpty(name)) {
            throw new AssertionError();
        }
        buffer.append(' ').append(name).append(XmlUtil.strings[0]);
        buffer.append(value);
        buffer.append('"');
    }

    /**
     * Append representation for a long attribute to a buffer.
     * @param name the name of the attribute - a <code>String</code>, not
     *              <code>null</code>.
     * @param      value the value of the attribute.
     * @param   buffer the buffer to append to - a <code>StringBuffer</code>,
     *                  not <code>null</code>.
     */
    public static void appendLongAttribute(
        String name, long value, StringBuffer buffer) {
        if (!assertionsDisabled && StringHelper.isEmpty(name)) {
            throw new AssertionError();
        }
        buffer.append(' ').append(name).append(XmlUtil.strings[0]);
        buffer.append(value);
        buffer.append('"');
    }

    /**
     * Produce an XML comment holding the text, followed by a line separator.
     * @param text The text to convert - a <code>String</code>, not
     *                  <code>null</code>, not empty.
     * @return the converted text - a <code>String</code>, not <code>null</code>.
     */
    public static String toComment(String text) {
        if (!assertionsDisabled && StringHelper.isEmpty(text)) {
            throw new AssertionError();
        }
        StringBuffer buffer = new StringBuffer(32);
        XmlUtil.appendComment(text, buffer);
        return buffer.toString();
    }
    /**
     * Append an XML comment holding the text, followed by a line separator,
     * to the buffer.
     * @param text The text to convert - a <code>String</code>, not
     *                  empty.
     * @param buffer the buffer to append to - a <code>StringBuffer</code>,
     *                  not <code>null</code>.
     */
    public static void appendComment(String text, StringBuffer buffer) {
        if (!assertionsDisabled && StringHelper.isEmpty(text)) {
            throw new AssertionError();
        }
        if (!assertionsDisabled && null == buffer) {
            throw new AssertionError();
        }
        buffer.append(XmlUtil.strings[13]).append(text).append(
            " -->").append(SystemInfo.lineSeparator);
    }


    /** get the single child of the given element that has the given name, null
     * if there is none.
     * @param element get children of this element - an <code>Element</code>, not
     *                  <code>null</code>.
     * @param elementName the name of the child to get - a <code>String</code>,
     *                      not <code>null</code>, not empty.
     * @param directory file to place in the FileException if there is an
     *          error.
     * @return the element with name equals <code>elementName</code> if there is
     *          one such child, <code>null</code> otherwise.
     * @throws FileException if there is more than one such child.
     */
    public static Element getChildElement(
        Element element, String elementName, File directory)
        throws FileException {
        if (!assertionsDisabled && StringHelper.isEmpty(elementName)) {
            throw new AssertionError();
        }
        NodeList list = element.getChildNodes();
        Element childElement = null;
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (
                child.getNodeType() == Node.ELEMENT_NODE
                    && child.getNodeName().equals(elementName)) {
                if (childElement != null) {
                    throw new FileException(
                        XmlUtil.strings[1] + elementName, directory);
                }
                childElement = (Element) child;
            }
        }
        return childElement;
    }

    /** get the elements from the given <code>NodeList</code>
     * @param list find elements in this <code>NodeList</code>
     * @return the Elements in the NodeList.  This is the subset of Nodes that
     *          have type <code>Node.ELEMENT_NODE</code>, in the same order that
     *          they appear in the NodeList.  An array of Element - not
     *          <code>null</code>, may have zero length.
     */
    public static Element[] elementsOf(NodeList list) {
        ArrayList elements = new ArrayList();
        for (int i = 0; i < list.getLength(); i++) {
            Node child = list.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                elements.add(child);
            }
        }
        return (Element[]) elements.toArray(new Element[0]);
    }

    /**
     * Get child elements with a given name.
     * @param element Get child elements from this element - a
     *      non-<code>null</code> <code>Element</code>.
     * @param elementName The element name of the child elements of interest -
     *      a non-<code>null</code> <code>String</code>.
     * @return the child elements with the given name - and array of
     *          <code>Element</code>, not <code>null</code>, may have length
     *          zero.
     */
    public static Element[] getChildElements(Element element, String elementName) {
        if (!assertionsDisabled && null == element) {
            throw new AssertionError();
        }
        if (!assertionsDisabled && null == elementName) {
            throw new AssertionError();
        }
        NodeList list = element.getChildNodes();
        final int length = list.getLength();
        final ArrayList elements = new ArrayList(length + 1);
        for (int i = 0; i < length; i++) {
            Node child = list.item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element subElement = (Element) child;
            String name = subElement.getTagName();
            if (name != null && name.equals(elementName)) {
                elements.add(subElement);
            }
        }
        Element[] array = new Element[elements.size()];
        elements.toArray(array);
        return array;
    }

        /**
     * Replace all occurances of <code>&lt;</code> with the string
     * <code>&amp;lt;</code> etc.
     * @param     text The text to escape - may be <code>null</code>, may be
     *                  empty.
     * @return The escaped version of the text, or a fixed string if
     *          the input text is <code>null</code>.
     */
    public static String escapeXml(String text) {
        if (text == null) {
            return XmlUtil.strings[18];
        }
        StringBuffer buffer = new StringBuffer((text.length() * 3) / 2);
        escapeXml(text, buffer);
        return buffer.toString();
    }


    /**
     * Escape quotes, ampersands, apostrophes and angle brackets as XML
     * entities; other chars are passed to
     * <code>EscapeUtil.appendEscapedChar</code>.
     * Appends input text to the given buffer - if <code>text</code> is null,
     * does not append anything to the buffer.
     *
     * @param text The text to escape - may be <code>null</code>.
     * @param buffer add the result into this buffer - a <code>StringBuffer</code>,
     *                  not <code>null</code>.
     */
    public static void escapeXml(String text, StringBuffer buffer) {
        if (text == null) {
            return;
        }
        final int length = text.length();
        char[] chars = new char[length];
        text.getChars(0, length, chars, 0);
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            switch (c) {
                case  '"':    buffer.append(XmlUtil.strings[7]);
                    break;
                case  '&':    buffer.append(XmlUtil.strings[6]);
                    break;
                case '\'':    buffer.append(XmlUtil.strings[8]);
                    break;
                case  '<':    buffer.append(XmlUtil.strings[5]);
                    break;
                case  '>':    buffer.append(XmlUtil.strings[4]);
                    break;
                default:      EscapeUtil.appendEscapedChar(buffer, c, false);
            }
        }
    }


    /**
     * create a String array of child texts.  That is, expect
     * all the children to be elements of a common name, and return an array
     * of their text.
     * @param    parent get <code>parent</code>'s children - a
     *                  non-<code>null</code> <code>Node</code>.
     * @param childName expect all children to have this name
     *          - a <code>String</code>, not <code>null</code>, not empty.
     * @return the text - a <code>String</code> array, may be empty, not
     *                  <code>null</code>, does not contain
     *                  <code>null</code> - the trimmed text of each of the
     *                  children.
     * @exception FileException if any of the children have a different name
     */
    public static String[] getChildTexts(
        Node parent, String childName)
        throws FileException {
        if (!assertionsDisabled && StringHelper.isEmpty(childName)) {
            throw new AssertionError();
        }
        ArrayList list = new ArrayList();
        NodeList nodeList = parent.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node child = nodeList.item(i);
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Node element = null;
                if (childName.equals(child.getNodeName())) {
                    element = child;
                }
                if (element == null) {
                    throw new FileException(
                        XmlUtil.strings[3] + child.getNodeName());
                }
                String text = getText(child);
                if (null != text) {
                    list.add(text);
                }
            }
        }
        return StringHelper.toStringArray(list);
    }

    /** get the text of this Node.  That is, if there is a Text child of the
     * given node, return the trimed value of the text.
     * @param     node get the text of this <code>node</code> - a <code>Node</code>,
     *                  not <code>null</code>.
     * @return the text - a <code>String</code> or <code>null</code> if there is
     *                  none.
     */
    public static String getText(Node node) {
        if (!assertionsDisabled && node == null) {
            throw new AssertionError();
        }
        String result = null;
        for (
            Node child = node.getFirstChild();
                child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE) {
                result = StringHelper.trimOrNull(child.getNodeValue());
                break;
            }
        }
        return result;
    }


    /**
     * Get the value for the given attribute in the given attributes.
     * @param element get the value for this element - an <code>Element</code>,
     *                  may be <code>null</code>.
     * @param      name the name of the attributes to get -
     *                  a <code>String</code>, not <code>null</code>, not empty.
     * @return the trimmed value of the attribute with name equal to
     *                  <code>name</code>, or an empty string if
     *                  <code>element</code> is <code>null</code>.
     */
    public static String getAttributeValue(Element element, String name) {
        if (!assertionsDisabled && StringHelper.isEmpty(name)) {
            throw new AssertionError();
        }
        if (element == null) {
            return "";
        }
        return StringHelper.trimOrNull(element.getAttribute(name));
    }

    /** Get the value for the given attribute in the given attributes.
     * @param element get the value for this element - a non-<code>null</code>,
     *          <code>Element</code>.
     * @param name the name of the attributes to get - a <code>String</code>, not
     *          <code>null</code>, not empty.
     * @param defaultValue if the attribute is missing, return this value
     *          instead - a boolean
     * @return the value of the attribute with name equal to attributeName, or,
     *          if there is no such attributes in list, then return
     *          <code>defaultValue</code> instead.
     */
    public static boolean getBooleanAttribute(
        Element element, String name, boolean defaultValue) {
        if (
            !assertionsDisabled
                && (element == null || StringHelper.isEmpty(name))) {
            throw new AssertionError();
        }
        String value = StringHelper.trimOrNull(element.getAttribute(name));
        if (TRUE_STRING.equals(value)) {
            return true;
        }
        if (FALSE_STRING.equals(value)) {
            return false;
        }
        return defaultValue;
    }


    /**
     * Get the integer value for the given attribute in the given attributes.
     * @param element the element to get the attribute for.
     * @param name The name of the attribute to get - a <code>String</code>, not
     *          <code>null</code>, not empty.
     * @param defaultValue the default to return if the attribute has no value.
     * @return the value of the attribute with the given name if present and
     *          accessible: otherwise, <code>defaultValue</code>.
     * @throws NumberFormatException if the attribute has a non-integer value
     */
    public static int getIntAttribute(
        Element element, String name, int defaultValue) {
        if (
            !assertionsDisabled
                && (element == null || StringHelper.isEmpty(name))) {
            throw new AssertionError();
        }
        String value =
            StringHelper.trimOrNull(element.getAttribute(name));
        return StringHelper.isEmpty(value) ? defaultValue : Integer.parseInt(
            value);
    }


    /**
     * Get the long value for the given attribute in the given attributes.
     * @param element the element to get the attribute for.
     * @param name The name of the attribute to get - a <code>String</code>, not
     *          <code>null</code>, not empty.
     * @param defaultValue the default to return if the attribute has no value.
     * @return the value of the attribute with the given name if present and
     *          accessible: otherwise, <code>defaultValue</code>.
     * @throws NumberFormatException if the attribute has a non-long value
     */
    public static long getLongAttribute(
        Element element,
        String name,
        long defaultValue) {
        if (
            !assertionsDisabled
                && (element == null || StringHelper.isEmpty(name))) {
            throw new AssertionError();
        }
        String value =
            StringHelper.trimOrNull(element.getAttribute(name));
        return StringHelper.isEmpty(value) ? defaultValue : Long.parseLong(
            value);
    }
    /**
     * Return <code>true</code> if and only if the value is the XML
     * representation for boolean true, not return true for anything else,
     * including <code>null</code>.
     * @param value The string value to test - may be <code>null</code>.
     * @return <code>true</code> if <code>value</code>
     *              equals <code>TRUE_STRING</code> (ignore case, trim white
     *              space).
     */
    public static boolean isTrueString(String value) {
        return TRUE_STRING.equalsIgnoreCase(StringHelper.trimOrNull(value));
    }


    /**
     * Convert a <code>boolean</code> value to a <code>String</code> in an
     * XML-safe manner.
     * @param theBool The value to convert - a <code>boolean</code>.
     * @return <code>TRUE_STRING</code> if <code>theBool</code> is
     *          <code>true</code>, <code>FALSE_STRING</code> otherwise.
     */
    public static String booleanToString(boolean theBool) {
        return theBool ? TRUE_STRING : FALSE_STRING;
    }


    /**
     * get the leaf nodes of this Node, in document order.
     * @param node get the leaf nodes from this <code>Node</code>,
     *                  not <code>null</code>.
     * @return the leaf nodes - an array of <code>Node</code>
     *          not empty, not <code>null</code>.
     */
    public static final Node[] getLeafNodes(Node node) {
        if (!assertionsDisabled && null == node) {
            throw new AssertionError();
        }
        ArrayList list = new ArrayList();
        collectLeafNodes(node, list);
        Node[] nodes = new Node[list.size()];
        if (!assertionsDisabled && nodes.length <= 0) {
            throw new AssertionError();
        }
        list.toArray(nodes);
        return nodes;
    }


    /**
     * have <code>node</code> add all of its leaf nodes to <code>list</code>.
     * @param node add this Node's leaf nodes to <code>list</code>
     *                  a <code>Node</code>, not <code>null</code>.
     * @param list add the <code>node</code>'s leaf nodes to this list
     *                  a <code>ArrayList</code> of <code>Node</code>, not
     *                  <code>null</code>.
     */
    public static final void collectLeafNodes(Node node, ArrayList list) {
        if (!assertionsDisabled && null == list) {
            throw new AssertionError();
        }
        if (false == node.hasChildNodes()) {
            list.add(node);
            return;
        }
        NodeList childList = node.getChildNodes();
        for (int i = 0; i < childList.getLength(); i++) {
            Node child = childList.item(i);
            collectLeafNodes(child, list);
        }
    }

    /**
     * Write the document to the given file.
     * The file must be writable.
     * @param document write this document to the file - a <code>Document</code>,
     *                  not <code>null</code>.
     * @param toFile write to this file - a writable <code>File</code>,
     *                  not <code>null</code>.
     * @throws FileNotFoundException if the file cannot be opened.
     * @throws TransformerException if there is a problem.
     */
    public static void writeDocument(
        Document document,
        File toFile)
        throws FileNotFoundException, TransformerException {
        writeDocument(document, toFile, null);
    }
    /**
     * Write the document to the given file.
     * The file must be writable.
     * @param document write this document to the file - a <code>Document</code>,
     *                  not <code>null</code>.
     * @param toFile write to this file - a writable <code>File</code>,
     *                  not <code>null</code>.
     * @param outputEncoding specify the output encoding - a <code>String</code>,
     *                  may be <code>null</code>.
     * @throws FileNotFoundException if the file cannot be opened.
     * @throws TransformerException if there is a problem.
     */
    public static void writeDocument(
        Document document, File toFile, String outputEncoding)
        throws FileNotFoundException, TransformerException {
        DOMSource source = new DOMSource(document);
        String encoding = (outputEncoding != null
              && !( outputEncoding.equals(""))) ? outputEncoding : XmlUtil.strings[9];
        FileOutputStream stream = null;
        OutputStreamWriter out = null;
        try {
            stream = new FileOutputStream(toFile);
            out = new OutputStreamWriter(stream, encoding);
            StreamResult result = new StreamResult(out);
            Transformer transformer = XmlFactories.getTransformerFactory().newTransformer();
            transformer.setOutputProperty(
                XmlUtil.strings[17], encoding);
            transformer.setOutputProperty(
                XmlUtil.strings[15], XmlUtil.strings[14]);
            transformer.transform(source, result);
        }
        catch (UnsupportedEncodingException e) {
            LoggingConfig.getLogger(XmlUtil.strings[10])
                .log(CustomLevel.SEVERE, ThrowableUtils.describeThrowable(e), e);
            throw new TransformerException(
                XmlUtil.strings[16] + e.getMessage());
        }
        finally {
            try {
                if (out != null) {
                    out.close();
                } else if (stream != null) {
                    stream.close();
                }
            }
            catch (IOException ioe) {
                LoggingConfig.getLogger(XmlUtil.strings[10])
                    .log(
                        CustomLevel.SEVERE,
                        ThrowableUtils.describeThrowable(ioe),
                        ioe);
            }
        }
    }

    /** Write a DOM to a file.  This is mostly for debugging.  This will write
     * "\n" as end-of-line.
     * @param out write to this file - a <code>PrintWriter</code>, not <code>null</code>.
     * @param node the root node of the tree to write -  a <code>Node</code>,
     *          not <code>null</code>.
     * @throws IOException if there is an error when writing.
    */
    public static void writeNode(
        PrintWriter out, Node node)
        throws IOException {
        writeNode(new XmlWriter(out, false), node);
    }

    private static void writeNode(XmlWriter xml, Node node) throws IOException {
        if (node.getNodeType() == Node.TEXT_NODE) { xml.addText(node.getNodeValue()); return; }
        xml.startElement(node.getNodeName());
        // non-element nodes such as text have no attribute map
        if (node.getAttributes() != null) {
            for (int i = 0; i < node.getAttributes().getLength(); i++) {
                Node attr = node.getAttributes().item(i);
                xml.addAttribute(attr.getNodeName(), attr.getNodeValue());
            }
        }
        if (node.getFirstChild() != null) {
            for (int i = 0; i < node.getChildNodes().getLength(); i++) {
                writeNode(xml, node.getChildNodes().item(i));
            }
        }
        if (!StringHelper.isEmpty(node.getNodeValue())) {
            xml.addText(node.getNodeValue());
        }
        xml.endElement(node.getNodeName());
        xml.writeRaw("\n");
    }


    /** Get a DocumentBuilder that has been configured how we like it
     * @return the builder, or <code>null</code> if it cannot be created
    */
    public static final DocumentBuilder newDocumentBuilder() {
        if (documentBuilderFactory == null) {
            try {
                documentBuilderFactory =
                    (DocumentBuilderFactory) Class.forName(XmlUtil.strings[11]).newInstance();
            }
            catch (Throwable t) {
                documentBuilderFactory = DocumentBuilderFactory.newInstance();
            }
            documentBuilderFactory.setCoalescing(true);
            documentBuilderFactory.setIgnoringComments(true);
            documentBuilderFactory.setIgnoringElementContentWhitespace(true);
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setValidating(false);
        }

        try {
            DocumentBuilder result = documentBuilderFactory.newDocumentBuilder();
            result.setEntityResolver(new QuietEntityResolver());
            return result;
        }
        catch (Exception e) {
            LoggingConfig.getLogger(XmlUtil.strings[10])
                .log(CustomLevel.SEVERE, ThrowableUtils.describeThrowable(e), e);
        }

        return null;
    }


    /**
     * Parse the XML document in the given file.
     * @param file the file - a <bold>readable</bold> <code>File</code>,
     *              not <code>null</code>.
     * @return the resulting document - a <code>Document</code>, not
     *          <code>null</code>.
     * @exception SAXException if there's an XML error.
     * @exception IOException if the file cannot be read.
    */
    public static Document parseFile(File file)
        throws SAXException, IOException {
        InputStream inputStream =
                    new BufferedInputStream(
                        new FileInputStream(file));
        Document document;
        try {
            document = XmlUtil.parseStreamWithName(
                inputStream, file.toString());
        }
        finally {
            inputStream.close();
        }
        return document;
    }


    /**
     * Parse the XML document in the given stream.
     * <p>The stream is closed before this method returns.
     * @param inputStream the stream - a <code>InputStream</code>, not
     *      <code>null</code>.
     * @exception SAXException if there's a SAX error.
     * @exception IOException if the file cannot be read.
     * @return the resulting document - a <code>Document</code>.
     */
    public static Document parseStream(InputStream inputStream)
        throws SAXException, IOException {
        try {
            return parseReader(new InputStreamReader(inputStream, XmlUtil.strings[9]));
        }
        finally {
            if (null != inputStream) {
                inputStream.close();
            }
        }
    }


    /**
     * Parse the XML document in the given reader.
     * <p>The reader will be closed before this method returns.
     * @param reader read the document from here - not <code>null</code>.
     * @return the document - a <code>Document</code>, not <code>null</code>.
     * @exception SAXException if there's a SAX error.
     * @exception IOException if the reader cannot be read.
     */
    public static Document parseReader(Reader reader)
        throws IOException, SAXException {
        try {
            return newDocumentBuilder().parse(new InputSource(reader));
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
    }


    /**
     * parse the xml in the given stream.  get the given name for it
     * @param theFileName the name to give the document once it is parsed - a
     *      <code>String</code>, not <code>null</code>, not empty.
     * @param stream the stream to parse from - a
     *      <bold>not</bold> <code>null</code>.
     * @return the resulting Document - a <code>Document</code>, not
     *      <code>null</code>.
     * @exception SAXException if there's a SAX exception during parsing.
     * @exception IOException if the stream cannot be read.
     */
    private static Document parseStreamWithName(
        InputStream stream, String theFileName)
        throws SAXException, IOException {
        DocumentBuilder builder = newDocumentBuilder();
        Document document = builder.parse(stream, theFileName);
        stream.close();
        return document;
    }


    /** First step of decoding a string constant: masks single-char input. */
    private static char[] prepare(String s) {
        char[] chars = (new String(s)).toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0xd;
        }
        return chars;
    }
    /** Decodes a string constant by XOR with a repeating key. */
    private static String decode(char[] chars) {
        for (int i = 0, len = chars.length; i < len; i++) {
            chars[i] ^= (new int[] {
                    0x5e, 0x2d, 0x4, 0x47, 0xd
            })[i % 5];
        }
        return (new String(chars)).intern();
    }

}
