/*
 * Builds an XmlNode tree from SAX parse events. Each start tag creates a node whose attributes
 * become child nodes named with an "@" prefix. Character data is appended to the value of the node
 * that is currently open. Each end tag trims that value and moves back to the parent. The field
 * current tracks the open element and root holds the first element, so getRoot gives the full tree
 * only once parsing has finished.
 */
package com.lanvotro.standalone.common.util;

import java.io.ByteArrayInputStream;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class SaxTreeHandler extends DefaultHandler {
    private XmlNode current = null;
    private XmlNode root = null;
    public SaxTreeHandler() {
    }
    /**
     * Every external entity resolves to an empty stream, so nothing outside the document is read.
     */
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        return new InputSource(new ByteArrayInputStream("".getBytes()));
    }
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        XmlNode node = new XmlNode(qName);
        int attLen = atts.getLength();
        if (attLen > 0) {
            XmlNode[] list = new XmlNode[attLen];
            for (int a = 0; a < attLen; a++) {
                list[a] = new XmlNode(new StringBuffer("@").append(atts.getQName(a)).toString(), atts.getValue(a));
            }
            // Attribute nodes are set directly without addChild, so their parent and index stay
            // unset; child elements are appended after them.
            node.setChildren(list);
        }
        // With no open element this is the document element, which becomes the root.
        if (current != null) {
            current.addChild(node);
        } else {
            root = node;
        }
        current = node;
    }
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // A value that is only whitespace becomes null, so indentation between tags does not show
        // up as text.
        if (current.value != null && (current.value = current.value.trim()).length() == 0) current.value = null;
        current = current.parent;
    }
    /**
     * SAX may deliver one run of text in several calls, so pieces are concatenated rather than
     * replacing the value.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        String value = String.valueOf(ch, start, length);
        if (value.length() > 0) {
            if (current.value == null) {
                current.value = value;
            } else {
                current.value = current.value + value;
            }
        }
    }
    public XmlNode getRoot() {
        return root;
    }
}
