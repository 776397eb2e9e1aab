/*
 * Hands out JAXP transformer, DOM builder and SAX parser factories, running initFactories before
 * each getter returns. By default every call replaces all three factories with fresh instances;
 * after setReuseFactories(true) the first instances are kept and shared through the static fields.
 * newTransformer parses a stylesheet through a namespace-aware reader built from the SAX factory.
 * registerFactoryClasses writes the current factory class names into the standard JAXP system
 * properties, so later newInstance lookups pick the same implementations.
 */
package com.lanvotro.standalone.common.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlFactories {
    /**
     * When false, each initFactories call replaces every factory, so a caller keeps its own
     * instance while later callers get new ones.
     */
    private static boolean reuseFactories = false;
    private static TransformerFactory transformerFactory;
    private static DocumentBuilderFactory documentBuilderFactory;
    private static SAXParserFactory saxParserFactory;

    public static DocumentBuilderFactory getDocumentBuilderFactory() {
        initFactories();
        return documentBuilderFactory;
    }

    public static SAXParserFactory getSaxParserFactory() {
        initFactories();
        return saxParserFactory;
    }

    public static TransformerFactory getTransformerFactory() {
        initFactories();
        return transformerFactory;
    }

    public static Transformer newTransformer(InputStream styleSheet) throws
            TransformerConfigurationException, SAXException, ParserConfigurationException {
        initFactories();
        // A new parser and reader are made per call; strings[0] is the SAX namespaces feature,
        // turned on so the stylesheet's prefixed elements are bound to their namespace, which the
        // transformer needs to recognise them.
        SAXParser parser = saxParserFactory.newSAXParser();
        XMLReader reader = parser.getXMLReader();
        reader.setFeature(strings[0], true);

        SAXSource source = new SAXSource(reader, new InputSource(styleSheet));

        return transformerFactory.newTransformer(source);
    }

    /**
     * Enabling creates any missing factory right away; disabling keeps the current instances until
     * the next initFactories call replaces them.
     */
    public static void setReuseFactories(boolean enable) {
        reuseFactories = enable;
        if (enable) {
            initFactories();
        }
    }

    public static void initFactories() {
        // Each factory is created when absent or when reuse is off; with reuse on only the null
        // check decides, so the first instances stay for the rest of the run.
        if (transformerFactory == null || !reuseFactories) {
            transformerFactory = TransformerFactory.newInstance();
        }
        if (documentBuilderFactory == null || !reuseFactories) {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
        }
        if (saxParserFactory == null || !reuseFactories) {
            saxParserFactory = SAXParserFactory.newInstance();
        }
    }

    /**
     * A factory that was never created is skipped; strings[1] to strings[3] are the JAXP lookup
     * keys, each paired with the factory of its own type.
     */
    public static void registerFactoryClasses() {
        if (transformerFactory != null) {
            System.setProperty(strings[2], transformerFactory.getClass().getName());
        }
        if (documentBuilderFactory != null) {
            System.setProperty(strings[1], documentBuilderFactory.getClass().getName());
        }
        if (saxParserFactory != null) {
            System.setProperty(strings[3], saxParserFactory.getClass().getName());
        }
    }

    private static String[] strings = new String[]
    {
        "http://xml.org/sax/features/namespaces",
        "javax.xml.parsers.DocumentBuilderFactory",
        "javax.xml.transform.TransformerFactory",
        "javax.xml.parsers.SAXParserFactory",
    };
    private static char[] xorChars(String val) {
        char[] chars = val.toCharArray();
        if (chars.length < 2) {
            chars[0] = (char) (chars[0] ^ 0xc);
        }
        return chars;
    }

    private static String decodeString(char[] sc) {
        int count = sc.length;
        char[] dc = sc;
        for (int i = 0; i < count; i++) {
            dc[i] = (char) (dc[i] ^ (int) (">eXz\f".charAt(i % 5)));
        }
        return new String(dc).intern();
    }
}
