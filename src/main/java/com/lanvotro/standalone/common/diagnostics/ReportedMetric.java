/*
 * Holds a named metric: message, source, description, count, type and an optional nested throwable
 * diagnostic. toXml writes a diagnostic element tagged with kind "metric"; the text is run through
 * escape, and fromXml undoes it with EscapeUtil.unescape, so the two must stay paired. A text
 * attribute built from toString is written but never read back. Fields that are null are omitted
 * on writing, and DOM getAttribute returns an empty string for an absent attribute. getValue is
 * NaN, so summing code gets NaN from this kind.
 */
package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.types.TypeRef;
import com.lanvotro.standalone.common.util.EscapeUtil;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Diagnostic metric that represents a value with a name.
 */
public class ReportedMetric implements
        Diagnostic {
    /**
     * Indices 0-3 are the element name and the kind, text and separator pieces used by toXml and
     * toString; index 1 is the default type name.
     */
    private static final String[] strings = {
    "diagnostic",
    "unknown",
    "kind",
    "text",
    ": ",
  };
    /**
     * Written as the kind attribute so readers can tell which Diagnostic class to rebuild.
     */
    public static final String typeTag = "metric";
    private static final String MESSAGE_ELEMENT = "message";
    private static final String NAME_ATTRIBUTE = "name";

    private static final String COUNT_ATTRIBUTE = "count";

    private static final String SOURCE_ATTRIBUTE = "source";

    private static final String DESCRIPTION_ATTRIBUTE = "description";

    private static final String TYPE_ATTRIBUTE = "type";
    
    private String message;

    private String name;
    
    private String source;
    
    private String description;

    private int count;

    private ThrowableDiagnostic child;
    
    /**
     * Defaults to a type named "unknown" so toString works before setType is called.
     */
    private TypeRef type = TypeRef.of(strings[1]);

    public String toString() {
        // Type relative name "Foo" and name "bar" give "Foo: bar"; a null name gives "Foo: null".
        return this.type.getRelativeName() + strings[4] + this.name;
    }

    public Element toXml(Document doc) {
        Element it = doc.createElement(strings[0]);
        it.setAttribute(strings[2], typeTag);
        // Written for display only; fromXml does not read this attribute.
        it.setAttribute(strings[3], escape(toString()));
        // Written even when zero, unlike the nullable fields.
        it.setAttribute(COUNT_ATTRIBUTE, Integer.toString(this.count));
        if ((this.message != null)) {
            Element messageElement = doc.createElement(MESSAGE_ELEMENT);
            Text text = doc.createTextNode(escape(this.message));
            messageElement.appendChild(text);
            it.appendChild(messageElement);
        }
        if (this.name != null) {
            it.setAttribute(NAME_ATTRIBUTE, escape(this.name));
        }
        if (this.source != null) {
            it.setAttribute(SOURCE_ATTRIBUTE, escape(this.source));
        }
        if (this.description != null) {
            it.setAttribute(DESCRIPTION_ATTRIBUTE, escape(this.description));
        }
        if (this.type != null) {
            it.setAttribute(TYPE_ATTRIBUTE, escape(this.type.toString()));
        }
        if (this.child != null) {
            it.appendChild(this.child.toXml(doc));
        }
        return it;
    }

    public static ReportedMetric fromXml(Element element) {
        ReportedMetric metric = new ReportedMetric();
        try {
            // A missing count yields an empty string, which makes parseInt throw, so the count
            // falls back to 0, as it does for a non-numeric value.
            metric.setCount(Integer.parseInt(element.getAttribute(COUNT_ATTRIBUTE)));
        } catch (Exception ex) {
            metric.setCount(0);
        }

        // getElementsByTagName searches all descendants, so only the first message element found
        // is used.
        NodeList messageElements = element.getElementsByTagName(MESSAGE_ELEMENT);
        if (messageElements != null && messageElements.getLength() > 0) {
            metric.setMessage(EscapeUtil.unescape(((Element) messageElements.item(0)).getTextContent()));
        }
        
        metric.setName(EscapeUtil.unescape(element.getAttribute(NAME_ATTRIBUTE)));
        metric.setSource(EscapeUtil.unescape(element.getAttribute(SOURCE_ATTRIBUTE)));
        metric.setDescription(EscapeUtil.unescape(element.getAttribute(DESCRIPTION_ATTRIBUTE)));
        // The default "unknown" type is kept when the attribute is absent or empty.
        if (element.getAttribute(TYPE_ATTRIBUTE).length() > 0) {
            metric.setType(TypeRef.of(element.getAttribute(TYPE_ATTRIBUTE)));
        }
        
        // getElementsByTagName returns descendants only, never this element itself, so the first
        // nested diagnostic element is parsed as the child throwable.
        NodeList throwables = element.getElementsByTagName(strings[0]);
        if (throwables != null && throwables.getLength() > 0) {
            metric.setChild(ThrowableDiagnostic.fromXml((Element) throwables.item(0)));
        }
        return metric;
    }

    // doubles \ first: escapeUnicode leaves it alone, while EscapeUtil.unescape reads it as an escape
    static String escape(String text) {
        // Example: the text C:\x becomes C:\\x before escapeUnicode runs.
        return EscapeUtil.escapeUnicode(text.replace("\\", "\\\\"));
    }

    public List asList() {
        // A single-element list holding this metric, which Collections.singletonList makes
        // immutable.
        return Collections.singletonList(this);
    }

    public double getValue() {
        // NaN marks this metric as non-numeric; any sum that includes it also becomes NaN.
        return Double.NaN;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public ThrowableDiagnostic getChild() {
        return this.child;
    }

    public void setChild(ThrowableDiagnostic child) {
        this.child = child;
    }
    
    public String getSource() {
        return this.source;
    }

    public void setSource(String source) {
        this.source = source;
    }
    
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public TypeRef getType() {
        return this.type;
    }

    public void setType(TypeRef type) {
        this.type = type;
    }

    public boolean isPlural() {
        // Always a single metric.
        return false;
    }

    // Everything below this line is obfuscation crap

    private static char[] scramble(String string) {
        // Hide literal strings from the bytecode
        char[] chars = string.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x63;
        return chars;
    }

    private static String unscramble(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= 0x6e; break;
                case 1: chars[i] ^= 0x5d; break;
                case 2: chars[i] ^= 0x7f; break;
                case 3: chars[i] ^= 0x5b; break;
                default: chars[i] ^= 0x63; break;
            }
        }
        return new String(chars).intern();
    }
}
