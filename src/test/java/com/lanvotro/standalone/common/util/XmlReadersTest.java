package com.lanvotro.standalone.common.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** One XML document, written by XmlUtil and read back by every reader of the package. */
public class XmlReadersTest extends TestCase {
    private static final String TWO = "two & <three> \"four\"";
    private File dir;
    private File file;

    protected void setUp() throws Exception {
        dir = File.createTempFile("xmlreaders", "");
        dir.delete();
        dir.mkdirs();
        file = new File(dir, "doc.xml");
        Document doc = XmlUtil.newDocumentBuilder().newDocument();
        Element root = doc.createElement("root");
        doc.appendChild(root);
        for (int i = 1; i <= 2; i++) {
            Element item = doc.createElement("item");
            item.setAttribute("id", String.valueOf(i));
            item.setAttribute("big", "12345678901");
            item.setAttribute("on", XmlUtil.booleanToString(i == 2));
            item.appendChild(doc.createTextNode(i == 1 ? "one" : TWO));
            root.appendChild(item);
        }
        XmlUtil.writeDocument(doc, file);
    }

    protected void tearDown() {
        FileUtils.deleteRecursively(dir);
    }

    public void testEveryReaderGivesTheSameAnswer() throws Exception {
        Element root = XmlUtil.parseFile(file).getDocumentElement();
        Element[] items = XmlUtil.getChildElements(root, "item");
        assertEquals(2, items.length);
        assertEquals(TWO, XmlUtil.getText(items[1]));
        assertEquals("2", XmlUtil.getAttributeValue(items[1], "id"));
        assertEquals(12345678901L, XmlUtil.getLongAttribute(items[1], "big", 0));
        assertEquals(7, XmlUtil.getIntAttribute(items[1], "missing", 7));
        assertTrue(XmlUtil.getBooleanAttribute(items[1], "on", false));
        assertEquals(2, XmlUtil.getChildTexts(root, "item").length);

        XmlDocument xpath = new XmlDocument(file);
        assertEquals(TWO, xpath.getString("item[@id='2']/text()"));
        assertEquals(2, xpath.getElements("//item").length);
        assertEquals(2.0, XPathUtils.selectNumber(xpath.getRootElement(), "count(item)"), 0);
        assertEquals(1.0, XPathUtils.selectNumber(xpath.getRootElement(), "count(item) = 2"), 0);

        XmlNode tree = XmlDocuments.parseFile(file);
        assertEquals(TWO, tree.getValue("item[@id='2']"));
        assertEquals("2", tree.selectFirst("item[@id='2']").getValue("@id"));
        assertEquals(2, tree.select("item").length);

        XmlTokenizer tokens = new XmlTokenizer(file);
        tokens.expectElement("item");
        tokens.expectElement("item");
        assertEquals(2, tokens.getAttributeInt("id"));
        assertEquals(12345678901L, tokens.getAttributeLong("big"));
        assertTrue(tokens.getAttributeBoolean("on"));
        assertEquals(2, tokens.getDepth());
        assertEquals(TWO, tokens.readText());
        tokens.close();
    }

    public void testWrittenBackEqual() throws Exception {
        XmlUtil.writeDocument(XmlUtil.parseFile(file), new File(dir, "again.xml"));
        String text = XmlDocuments.toXmlString(XmlDocuments.parseFile(file));
        assertEquals(text, XmlDocuments.toXmlString(XmlDocuments.parseFile(new File(dir, "again.xml"))));
        assertTrue(text, text.indexOf(" id=\"2\" on=\"true\">two &amp;") > 0);
        assertEquals(text, XmlDocuments.toXmlString(XmlDocuments.parseString(text)));

        Element dom = XmlDocuments.parseString(text).toDomElement();
        assertEquals("root", dom.getNodeName());
        assertEquals(TWO, XmlUtil.getText(XmlUtil.getChildElements(dom, "item")[1]));

        StringWriter out = new StringWriter();
        XmlUtil.writeNode(new PrintWriter(out), XmlUtil.getChildElements(dom, "item")[0]);
        assertTrue(out.toString(), out.toString().startsWith("<item") && out.toString().indexOf(">one</item>") > 0);
    }

    public void testTokenizerRules() throws Exception {
        assertEquals("A'B&apos;<\"", XmlTokenizer.unescape("&#65;&apos;&#x42;&amp;apos;&lt;&quot;"));
        assertEquals("\uD83D\uDE00", XmlTokenizer.unescape("&#x1F600;"));
        try {
            XmlTokenizer.unescape("&#65");
            fail();
        } catch (FileException expected) {
        }
        XmlTokenizer tokens = new XmlTokenizer(new StringReader("<?xml version='1.0'?><a x='1'><b/><c>t</d></a>"));
        assertEquals("a", tokens.nextElement());
        assertEquals("1", tokens.getAttribute("x"));
        assertNull(tokens.getAttribute("version"));
        assertEquals("b", tokens.nextElement());
        assertEquals(1, tokens.getDepth());
        tokens.expectElement("c");
        try {
            tokens.readText();
            fail();
        } catch (FileException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().indexOf("</c>") > 0);
        }
        try {
            new XmlTokenizer(new StringReader("<a on='yes'/>")).getAttributeBoolean("on");
        } catch (FileException unexpected) {
            fail("no element read yet");
        }
        XmlTokenizer bad = new XmlTokenizer(new StringReader("<a on='yes'/>"));
        bad.nextElement();
        try {
            bad.getAttributeBoolean("on");
            fail();
        } catch (FileException expected) {
        }
    }

    public void testGreaterThanInQuotesAndText() throws Exception {
        XmlTokenizer tokens = new XmlTokenizer(new StringReader("<a x='1>2'><b>3 > 2</b></a>"));
        assertEquals("a", tokens.nextElement());
        assertEquals("1>2", tokens.getAttribute("x"));
        assertEquals("b", tokens.nextElement());
        assertEquals("3 > 2", tokens.readText());
    }

    public void testPathsAndValues() throws Exception {
        XmlNode tree = XmlDocuments.parseString("<r><a><b id='1'>one</b><b id='2'>two</b></a></r>");
        assertEquals("two", tree.getValue("a /b[@id='2']"));
        XmlNode root = new XmlNode("root", "r");
        XmlNode item = new XmlNode("item");
        item.addChild(new XmlNode(XmlNode.TEXT_KEY, "x"));
        root.addChild(item);
        assertEquals("x", root.getValues("item")[0]);
    }

    public void testStringSourceKeepsCharacters() throws Exception {
        XmlDocument doc = new XmlDocument("<?xml version='1.0' encoding='ISO-8859-1'?><r>caf\u00e9</r>");
        assertEquals("caf\u00e9", XmlUtil.getText(doc.getRootElement()));
    }

    public void testXsltAndResolverStayOffline() throws Exception {
        String xslt = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='text'/><xsl:template match='/'>"
                + "<xsl:value-of select='count(//item)'/></xsl:template></xsl:stylesheet>";
        Transformer transformer = XmlFactories.newTransformer(new ByteArrayInputStream(xslt.getBytes("UTF-8")));
        StringWriter out = new StringWriter();
        transformer.transform(new DOMSource(XmlUtil.parseFile(file)), new StreamResult(out));
        assertEquals("2", out.toString().trim());

        String withDtd = "<!DOCTYPE root SYSTEM \"http://127.0.0.1:1/none.dtd\"><root><item>x</item></root>";
        assertEquals("x", new XmlDocument(withDtd).getString("item/text()"));
        assertEquals("x", XmlUtil.getText(XmlUtil.getChildElements(
                XmlUtil.parseReader(new StringReader(withDtd)).getDocumentElement(), "item")[0]));
    }

    public void testAttributeAndEscapeHelpers() throws Exception {
        StringBuffer buffer = new StringBuffer();
        XmlUtil.appendIntAttribute("n", 5, buffer);
        XmlUtil.appendBooleanAttribute("b", true, buffer);
        XmlUtil.appendAttribute("s", "a<b", buffer);
        assertEquals(" n=\"5\" b=\"true\" s=\"a&lt;b\"", buffer.toString());
        assertEquals("&quot;&amp;&apos;&lt;&gt;\\u0001", XmlUtil.escapeXml("\"&'<>\u0001"));
        Document doc = XmlUtil.parseStream(new ByteArrayInputStream("<a><b>1</b><c/></a>".getBytes("UTF-8")));
        assertEquals(2, XmlUtil.getLeafNodes(doc).length);
    }
}
