/*
 * Groups several Diagnostic values into one, so that a single detail can hold a list of other
 * diagnostics. Members are added one at a time through addChild, which drops nulls. toString picks
 * a message template by member count, and toXml and fromXml turn the group into a "diagnostic"
 * element of kind "composite" and back, nesting one element per member. Equality and hashing rest
 * on the member list alone, and getValue reports how many members there are.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.lanvotro.standalone.common.logging.CustomLevel;
import com.lanvotro.standalone.common.logging.LoggingConfig;

/**
 * Note: Objects of this class are mutable. Children can be added with
 * addChild() after construction.
 */
class CompositeValue implements Diagnostic {
    /**
     * Value of the "kind" attribute that toXml writes; it is assigned in the static block.
     */
    public static final String typeTag;
    /**
     * Holds the Diagnostic members in insertion order; asList returns this same list, so changes
     * made through it show up here.
     */
    private final List children;

    CompositeValue() {
        children = new ArrayList();
    }

    /**
     * Add a child to this composite value. If the given child is null, a
     * warning will be logged and the value will not be added.
     */
    public void addChild(Diagnostic child) {
        if (child == null) {
            // The new Exception is only passed along to record the caller's stack in the warning;
            // nothing is thrown.
            LoggingConfig.getLogger(strings[1]).log(CustomLevel.WARNING, strings[0],
                    new Exception());
        } else {
            children.add(child);
        }
    }

    public String toString() {
        // At most three members are passed to the format; with four or more, the composite.many
        // template receives only members 0 to 2, so five members still yield just three arguments.
        switch (children.size()) {
        case 0:
            return DiagnosticMessages.getMessage(strings[4]);
        case 1:
            return MessageFormat.format(DiagnosticMessages.getMessage(strings[6]), children
                    .get(0));
        case 2:
            return MessageFormat.format(DiagnosticMessages.getMessage(strings[5]), children
                    .get(0), children.get(1));
        case 3:
            return MessageFormat.format(DiagnosticMessages.getMessage(strings[3]), children
                    .get(0), children.get(1), children.get(2));
        default:
            return MessageFormat.format(DiagnosticMessages.getMessage(strings[2]), children
                    .get(0), children.get(1), children.get(2));
        }
    }

    /**
     * Returns the member count as a double, so three members give 3.0.
     */
    public double getValue() {
        return children.size();
    }

    public List asList() {
        return children;
    }

    public Element toXml(Document document) {
        Element e = document.createElement(strings[7]);
        e.setAttribute(strings[8], typeTag);
        // Each member builds its own element, which is nested here in insertion order.
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            Diagnostic value = (Diagnostic) iter.next();
            e.appendChild(value.toXml(document));
        }
        return e;
    }

    public static Diagnostic fromXml(Element element) {
        CompositeValue value = new CompositeValue();
        NodeList nodes = element.getChildNodes();
        // Every child node is cast to Element, so the element is expected to contain only element
        // children; a null result from Reporter.fromXml is dropped by addChild with a warning.
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            Diagnostic child = Reporter.fromXml((Element) node);
            value.addChild(child);
        }
        return value;
    }

    public boolean isPlural() {
        // An empty composite also counts as plural, so only exactly one member reads as singular.
        return children.size() != 1;
    }

    public int hashCode() {
        return children.hashCode();
    }

    public boolean equals(Object obj) {
        // Compares with any Diagnostic through its asList, so a composite whose only member is a
        // NumericValue equals that NumericValue, because its asList is a one-element list of
        // itself.
        if (obj instanceof Diagnostic) {
            Diagnostic diagnostic = (Diagnostic) obj;
            return children.equals(diagnostic.asList());
        }
        return false;
    }

    private static String[] strings;

    // Decodes a string constant by XOR with a repeating five-key sequence.
    private static String decodeString(char[] chars) {
        for (int c = 0, len = chars.length; c < len; c++) {
            switch (c % 5) {
            case 0:
                chars[c] ^= 45;
                break;
            case 1:
                chars[c] ^= 95;
                break;
            case 2:
                chars[c] ^= 69;
                break;
            case 3:
                chars[c] ^= 29;
                break;
            default:
                chars[c] ^= 99;
                break;
            }
        }
        return new String(chars).intern();
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 99;
        }
        return chars;
    }

    static {
        // Fills the message keys, XML names and log text used above; the blank final typeTag also
        // gets its value here.
        strings = new String[9];
        strings[0] = "Null diagnostic value ignored";
        strings[1] = "diagnostics";
        strings[2] = "composite.many";
        strings[3] = "composite.three";
        strings[4] = "composite.empty";
        strings[5] = "composite.two";
        strings[6] = "composite.one";
        strings[7] = "diagnostic";
        strings[8] = "kind";
        typeTag = "composite";
    }
}
