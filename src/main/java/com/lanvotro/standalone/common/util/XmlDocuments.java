/*
 * Parses XML into XmlNode trees, writes such trees back as indented XML text, and offers lenient
 * number parsing. Every parse entry point ends in parseSource, which gives the input and a fresh
 * SaxTreeHandler to one SAX parser and returns the root the handler built. That parser is
 * namespace-unaware and non-validating, is built on first use, and is kept in a static field for
 * all later calls. toXmlString walks a tree depth-first and writes attributes, text and child
 * elements for each node.
 */
package com.lanvotro.standalone.common.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlDocuments {
   private static SAXParser parser;
   private static String[] strings = new String[]{"UTF-8", "  ", "#text", "=\"", "</", "/>", "cycle in XmlNode tree at node: "};

   public static XmlNode parseFile(File file) throws Exception {
      return parseStream(new FileInputStream(file));
   }

   public static XmlNode parseString(String text) throws Exception {
      // The string is encoded to bytes as UTF-8 before it reaches the parser.
      return parseString(text, strings[0]);
   }

   public static XmlNode parseString(String text, String charsetName) throws Exception {
      return parseStream(new ByteArrayInputStream(text.getBytes(charsetName)));
   }

   public static XmlNode parseReader(Reader reader) throws Exception {
      return parseSource(new InputSource(reader));
   }

   public static XmlNode parseStream(InputStream stream) throws Exception {
      return parseSource(new InputSource(new BufferedInputStream(stream)));
   }

   public static XmlNode parseSource(InputSource source) throws Exception {
      SaxTreeHandler handler = new SaxTreeHandler();
      getParser().parse(source, handler);
      return handler.getRoot();
   }

   private static SAXParser getParser() throws ParserConfigurationException, SAXException {
      // Built only once; every later call gets the same configured parser.
      if (parser == null) {
         SAXParserFactory factory = XmlFactories.getSaxParserFactory();
         factory.setNamespaceAware(false);
         factory.setValidating(false);
         // Keep external entities out of parsed documents.
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         parser = factory.newSAXParser();
      }

      return parser;
   }

   /**
    * Starts at depth 0 with a buffer of 1024 initial characters. Throws IllegalArgumentException
    * if any node is reached twice.
    */
   public static String toXmlString(XmlNode node) {
      StringBuffer buffer = new StringBuffer(1024);
      HashSet visited = new HashSet();
      appendNode(node, buffer, visited, 0);
      return buffer.toString();
   }

   private static void appendNode(XmlNode node, StringBuffer buffer, HashSet visited, int depth) {
      // visited is never cleared, so a node that appears twice anywhere in the tree is rejected,
      // not only one on a cycle.
      if (visited.contains(node)) {
         throw new IllegalArgumentException(strings[6] + node.name);
      } else {
         String indent = "";

         int count;
         // Two spaces per level, so depth 2 gives four spaces.
         for(count = 0; count < depth; ++count) {
            indent = indent + strings[1];
         }

         buffer.append(indent);
         buffer.append('<').append(node.name);
         XmlNode[] children = node.getChildren();
         ArrayList elements = new ArrayList();
         String text = node.value;

         XmlNode child;
         for(count = 0; children != null && count < children.length; ++count) {
            child = children[count];
            // Attribute children are written inline with the first character of their name dropped
            // and their value escaped. A "#text" child replaces node.value as the text, and the
            // last such child wins. Every other child becomes a nested element.
            if (child.isAttribute()) {
               buffer.append(' ');
               buffer.append(child.name.substring(1));
               buffer.append(strings[3]);
               buffer.append(XmlUtil.escapeXml(child.value));
               buffer.append('"');
            } else if (strings[2].equals(child.name)) {
               text = child.value;
            } else {
               elements.add(child);
            }
         }

         visited.add(node);
         count = elements.size();
         // A node with no element children and no text gets a self-closing tag. For example, node
         // "a" at depth 0 with an attribute child "@id" of value "1" and text "x" is written as <a
         // id="1">x</a> followed by the line separator.
         if (count == 0 && text == null) {
            buffer.append(strings[5]).append(SystemInfo.lineSeparator);
         } else {
            buffer.append(">");
            // With element children, the closing tag goes on its own line at this node's indent.
            // Any text is written after the children, just before the closing tag.
            if (count > 0) {
               buffer.append(SystemInfo.lineSeparator);

               for(int i = 0; i < count; ++i) {
                  child = (XmlNode)elements.get(i);
                  appendNode(child, buffer, visited, depth + 1);
               }

               buffer.append(indent);
            }

            if (text != null) {
               buffer.append(XmlUtil.escapeXml(text));
            }

            buffer.append(strings[4]);
            buffer.append(node.name);
            buffer.append('>').append(SystemInfo.lineSeparator);
         }
      }
   }

   /**
    * null and anything Long.parseLong rejects, such as "12a", both yield defaultValue.
    */
   public static long parseLongOr(String text, long defaultValue) {
      if (text != null) {
         try {
            return Long.parseLong(text);
         } catch (NumberFormatException e) {
            return defaultValue;
         }
      } else {
         return defaultValue;
      }
   }

   public static long parseLong(String text) {
      return parseLongOr(text, 0L);
   }

   public static int parseIntOr(String text, int defaultValue) {
      // The narrowing cast keeps only the low 32 bits, so "4294967297" gives 1 rather than
      // defaultValue.
      return (int)parseLongOr(text, defaultValue);
   }

   /**
    * null or unparsable text gives 0.
    */
   public static int parseInt(String text) {
      return parseIntOr(text, 0);
   }

   private static char[] getChars(String text) {
      char[] chars = text.toCharArray();
      if (chars.length < 2) {
         chars[0] = (char)(chars[0] ^ 27);
      }

      return chars;
   }

   // Keyed XOR decoding of the string table entries.
   private static String getString(char[] chars) {
      int length = chars.length;
      char[] buffer = chars;

      for(int index = 0; length > index; ++index) {
         char ch = buffer[index];
         int key;
         switch(index % 5) {
         case 0:
            key = 15;
            break;
         case 1:
            key = 50;
            break;
         case 2:
            key = 100;
            break;
         case 3:
            key = 4;
            break;
         default:
            key = 27;
         }

         ch = (char)(ch ^ key);
         buffer[index] = ch;
      }

      return (new String(buffer)).intern();
   }
}
