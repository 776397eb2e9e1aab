/*
 * Wraps one non-null string as an immutable diagnostic. It writes the value as an escaped
 * attribute named "string" on a diagnostic element of kind "string" and reads it back with
 * EscapeUtil.unescape. Equality and hash code depend only on the string, so two instances with the
 * same text are interchangeable. As a number it is worth 0, so numeric summing treats it as zero.
 */
package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.util.EscapeUtil;

import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Diagnostic metric that tracks a String value.
 */
public class StringMetric implements Diagnostic {
    /**
     * Index 0 is the element name and index 1 the kind attribute name.
     */
    private static final String[] strings = {
    "diagnostic",
    "kind",
  };
    public static final String typeTag = "string";

    private final String value;

    public StringMetric(String value) {
        // Rejecting null here means toString, hashCode and equals never have to check for it.
        if (value == null) throw new NullPointerException();
        this.value = value;
    }

    public String toString() {
        return this.value;
    }

    public double getValue() {
        // Non-numeric, so it adds 0 to any sum.
        return 0;
    }
    
    @Override
    public List asList() {
        return Collections.singletonList(this);
    }

    public Element toXml(Document doc) {
        Element it = doc.createElement(strings[0]);
        it.setAttribute(strings[1], typeTag);
        // The attribute holding the value reuses typeTag as its name, so it is called "string".
        it.setAttribute(typeTag, ReportedMetric.escape(this.value));
        return it;
    }

    public static Diagnostic fromXml(Element element) {
        return new StringMetric(EscapeUtil.unescape(element.getAttribute(typeTag)));
    }

    public boolean isPlural() {
        return false;
    }

    public int hashCode() {
        // Hashes only the value, consistent with equals.
        return this.value.hashCode();
    }

    public boolean equals(Object obj) {
        // Instances of other Diagnostic classes never compare equal, even with the same text.
        if (obj instanceof StringMetric) {
            StringMetric other = (StringMetric) obj;
            return this.value.equals(other.value);
        } else {
            return false;
        }
    }

    // Everything below this line is obfuscation crap

    private static char[] scramble(String string) {
        // Hide literal strings from the bytecode
        char[] chars = string.toCharArray();
        if (chars.length < 2) chars[0] ^= 0x79;
        return chars;
    }

    private static String unscramble(char[] chars) {
        for (int i = 0, n = chars.length; i < n; i++) {
            switch (i % 5) {
                case 0: chars[i] ^= 0x39; break;
                case 1: chars[i] ^= 0x2e; break;
                case 2: chars[i] ^= 0x3e; break;
                case 3: chars[i] ^= 0x25; break;
                default: chars[i] ^= 0x79; break;
            }
        }
        return new String(chars).intern();
    }
}
