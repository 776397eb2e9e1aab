package com.lanvotro.standalone.common.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A low-level XML parser, which breaks an XML file up into elements one by one, reporting nesting of subelements, attributes, and text values.
 */
public class XmlTokenizer {

    private Reader reader;
    private ArrayList openTags;
    private String currentElement;
    private String currentValue;
    private HashMap attributes;

    private static final int TEXT_STATE = 0;
    private static final int TAG_STATE = 1;
    private static final int ATTRIBUTE_STATE = 2;
    private static final int SLASH_STATE = 3;
    private static final int EMPTY_TAG_STATE = 4;


    /**
     * Creates an XmlTokenizer from the given Reader.
     * @param reader The stream to read from, can not be null.
     */
    public XmlTokenizer(Reader reader) {
        if (reader == null) {
            throw new NullPointerException(strings[10]);
        }
        this.reader = reader;
        this.openTags = new ArrayList();
        this.attributes = new HashMap();
    }

    /**
     * Creates an XmlTokenizer from the given File.
     */
    public XmlTokenizer(File file) throws IOException {
        this(new FileInputStream(file));
    }

    /**
     * Creates an XmlTokenizer from the given InputStream.
     */
    public XmlTokenizer(InputStream stream) throws IOException {
        this(new BufferedReader(new InputStreamReader(stream, strings[17])));
    }

    /**
     * Returns the first found or next element in the file.
     * @return The element name, or null if no elements are left.
     */
    public String nextElement() throws FileException {
        currentElement = null;
        currentValue = null;
        parse(false);
        return currentElement;
    }

    /**
     * Returns the name of the current element that this tokenizer is parsing.
     */
    public String getCurrentElement() {
        return currentElement;
    }

    /**
     * Reads elements until the expected one is found, and throws
     * a FileException if no more elements are left before that.
     * @param expectedElement The expected element found in the stream
     */
    public void expectElement(String expectedElement) throws FileException {
        String actualElement = nextElement();
        while (actualElement != null) {
            if (actualElement.equals(expectedElement)) {
                return;
            } else {
                actualElement = nextElement();
            }
        }
        throw new FileException(strings[11] + expectedElement + ">");
    }

    /**
     * Returns the value of the requested attribute for the current element.
     * @return The attribute value, or null if no such attribute exists.
     */
    public String getAttribute(String name) throws FileException {
        String value = (String) attributes.get(name);
        if (value != null) {
            value = unescape(value);
        }
        return value;
    }

    /**
     * Returns the value of the requested attribute for the current element,
     * as a long integer.
     * @return The attribute's long value, or 0 if no such atribute exists.
     */
    public long getAttributeLong(String name) throws FileException {
        String value = null;
        try {
            value = (String) attributes.get(name);
            return value != null ? Long.parseLong(value) : 0;
        } catch (NumberFormatException e) {
            throw new FileException(strings[7] + name + strings[8] + value);
        }
    }

    /**
     * Returns the value of the requested attribute for the current element,
     * as an int.
     * @return The attribute's int value, or 0 if no such atribute exists.
     */
    public int getAttributeInt(String name) throws FileException {
        return (int) getAttributeLong(name);
    }

    /**
     * Returns the value of the requested attribute for the current element,
     * as a double.
     * @return The attribute's double value, or 0 if no such atribute exists.
     */
    public double getAttributeDouble(String name) throws FileException {
        String value = null;
        try {
            value = (String) attributes.get(name);
            return value != null ? Double.parseDouble(value) : 0;
        } catch (NumberFormatException e) {
            throw new FileException(strings[7] + name + strings[8] + value);
        }
    }

    /**
     * Returns the value of the requested attribute for the current element,
     * as a boolean.
     * @return The attribute's boolean value, or false if no such atribute exists.
     */
    public boolean getAttributeBoolean(String name) throws FileException {
        String value = (String) attributes.get(name);
        if (value != null && !value.equals(strings[16])) {
            if (value.equals(strings[14])) {
                return true;
            } else {
                throw new FileException(strings[15] + name + strings[8] + value);
            }
        } else {
            return false;
        }
    }

    /**
     * Reads the text value of the current element.
     * @return The text of the current element.
     */
    public String readText() throws FileException {
        parse(true);
        return unescape(currentValue);
    }

    /**
     * Returns the depth of element that we're currently in.  The top
     * element in the file has depth 1.
     */
    public int getDepth() {
        return openTags.size();
    }

    /**
     * Closes the file that this XmlTokenizer is reading from.
     */
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
        }
    }

    /**
     * Returns the given text with character references and entity
     * references replaced by the characters they stand for.
     */
    public static String unescape(String xml) throws FileException {
        StringBuffer buffer = new StringBuffer(xml);
        decodeCharRef(buffer, strings[2]);
        replaceEntity(buffer, strings[0], '"');
        replaceEntity(buffer, strings[5], '>');
        replaceEntity(buffer, strings[6], '<');
        replaceEntity(buffer, strings[3], '\'');
        replaceEntity(buffer, strings[1], '\'');
        replaceEntity(buffer, strings[4], '&');
        return buffer.toString();
    }

    private static void replaceEntity(StringBuffer buffer, String entity, char fill) {
        int start = buffer.indexOf(entity);
        while (start != -1) {
            buffer.delete(start, start + entity.length());
            buffer.insert(start, fill);
            start = buffer.indexOf(entity, start + 1);
        }
    }

    private static void decodeCharRef(StringBuffer buffer, String prefix) throws FileException {
        int start = buffer.indexOf(prefix);
        while (start != -1) {
            int end = buffer.indexOf(";", start);
            if (end < start + 2) {
                throw new FileException(strings[13]);
            }
            boolean hex = buffer.charAt(start + 2) == 'x';
            String num = buffer.substring(start + 2 + (hex ? 1 : 0), end);
            try {
                int c = Integer.parseInt(num, hex ? 16 : 10);
                buffer.delete(start, end + 1);
                // '&' stays escaped so that the entities replaced below do not unescape it twice
                buffer.insert(start, c == '&' ? strings[4] : new String(Character.toChars(c)));
            } catch (Exception e) {
                throw new FileException(strings[12] + num + ";");
            }
            start = buffer.indexOf(prefix, start + 1);
        }
    }

    /**
     * Parses for the next element, and reports its name and value.
     *
     * @param stopAfterElement Whether or not to stop parsing at the next closing tag
     */
    private void parse(boolean stopAfterElement) throws FileException {
        try {
            XmlTagParser tagParser = new XmlTagParser(this, stopAfterElement);
            attributes.clear();
            int ich = reader.read();
            while (ich != -1) {
                char ch = (char) ich;
                tagParser.feed(ch);
                if (tagParser.isDone()) {
                    return;
                }
                ich = reader.read();
            }
            tagParser.finish();
        } catch (IOException ioe) {
            throw new FileException(strings[18], ioe);
        }
    }

    private void pushElement(String elementName) {
        openTags.add(elementName);
        currentElement = elementName;
    }

    private void popElement(String elementName) throws FileException {
        if (openTags.isEmpty()) {
            throwUnexpectedEnd(elementName);
        }
        Object lastOpenTag = openTags.remove(openTags.size() - 1);
        if (!elementName.equals(lastOpenTag)) {
            throwMismatch(lastOpenTag);
        }
        currentElement = openTags.isEmpty() ? null : (String) openTags.get(openTags.size() - 1);
    }

    private void throwUnexpectedEnd(Object tagName) throws FileException {
        throw new FileException(strings[9] + tagName + ">");
    }

    private void throwMismatch(Object tagName) throws FileException {
        throw new FileException(strings[20] + tagName + ">");
    }

    private void throwUnexpectedChar(char ch) throws FileException {
        throw new FileException(strings[19] + ch + "'");
    }

    static HashMap getAttributes(XmlTokenizer tokenizer) {
        return tokenizer.attributes;
    }

    static void throwCharFor(XmlTokenizer tokenizer, char expectedChar) throws FileException {
        tokenizer.throwUnexpectedChar(expectedChar);
    }

    static String setCurrentValue(XmlTokenizer tokenizer, String newValue) {
        tokenizer.currentValue = newValue;
        return newValue;
    }

    static String setCurrentElement(XmlTokenizer tokenizer, String newElement) {
        tokenizer.currentElement = newElement;
        return newElement;
    }

    static String peekCurrentElement(XmlTokenizer tokenizer) {
        return tokenizer.currentElement;
    }

    static void pushElementOf(XmlTokenizer tokenizer, String currentElement) {
        tokenizer.pushElement(currentElement);
    }

    static void popElementOf(XmlTokenizer tokenizer, String currentElement) throws FileException {
        tokenizer.popElement(currentElement);
    }

    static ArrayList getOpenTags(XmlTokenizer tokenizer) {
        return tokenizer.openTags;
    }

    static void throwTrailing(XmlTokenizer tokenizer, Object tagName) throws FileException {
        tokenizer.throwMismatch(tagName);
    }

    private static String[] strings =
        {
            "&quot;",
            "&#39;",
            "&#",
            "&apos;",
            "&amp;",
            "&gt;",
            "&lt;",
            "invalid number in attribute ",
            ": ",
            "unexpected closing tag </",
            "reader",
            "element not found: <",
            "invalid character reference: &#",
            "unterminated character reference",
            "true",
            "invalid boolean in attribute ",
            "false",
            "UTF-8",
            "error reading XML",
            "malformed XML at character '",
            "mismatched closing tag, expected </"
        };

    private static char[] toChars(String input) {
        char[] chars = input.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x23;
        }
        return chars;
    }

    private static String decode(char[] input) {
        char[] chars = input;
        for (int i = 0, length = chars.length; i < length; i++) {
            chars[i] ^= (char) switch (i % 5) {
                case 1: yield 60;
                case 2: yield 20;
                case 3: yield 58;
                case 4: yield 35;
                default: yield 49;
            };
        }
        return new String(chars).intern();
    }

}
