/*
 * Wraps a single double as a Diagnostic. It prints with thousands grouping and at most three
 * decimals. It writes a "diagnostic" element whose "number" attribute holds the raw value and
 * whose "text" attribute holds the formatted one, and it reads back from the "number" attribute.
 * An unparsable number comes back as a StringMetric carrying the bad text, and the value counts as
 * its own one-element list.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NumericValue implements Diagnostic {
    public static final String typeTag;
    private final double value;

    public NumericValue(double value) {
        this.value = value;
    }

    public String toString() {
        return formatter.format(value);
    }

    public double getValue() {
        return value;
    }

    public List asList() {
        return Collections.singletonList(this);
    }

    public Element toXml(Document document) {
        Element e = document.createElement(strings[2]);
        e.setAttribute(strings[1], typeTag);
        // The raw value goes into an attribute named by typeTag, which is what fromXml reads; in
        // an English locale, 1234.5 gives number="1234.5" and text="1,234.5".
        e.setAttribute(typeTag, String.valueOf(getValue()));
        e.setAttribute(strings[0], toString());
        return e;
    }

    public static Diagnostic fromXml(Element element) {
        try {
            return new NumericValue(Double.parseDouble(element
                    .getAttribute(NumericValue.typeTag)));
        } catch (Exception e) {
            // Any parse failure, including a missing attribute, yields a text value prefixed with
            // "Invalid number: " instead of throwing.
            return new StringMetric(strings[3]
                    + element.getAttribute(NumericValue.typeTag));
        }

    }

    public boolean isPlural() {
        // Values below 2 count as singular, so 1.5, 0 and negative values all read as singular.
        return this.value >= 2;
    }

    public int hashCode() {
        // Truncates after scaling by 1000, so values that differ by less than 0.001 can share a
        // hash; for example, 2.0004 and 2.0001 both give 2000.
        return (int) (value * 1000d);
    }

    public boolean equals(Object obj) {
        if (obj instanceof NumericValue) {
            NumericValue other = (NumericValue) obj;
            return this.value == other.value;
        }
        return false;
    }

    /**
     * Rounds to at most three decimals and groups thousands, so 0.12345 prints as 0.123.
     */
    private static final NumberFormat formatter = new DecimalFormat("#,##0.###");

    private static String[] strings;

    // Decodes a string constant by XOR with a repeating five-key sequence.
    private static String decodeString(char[] chars) {
        for (int c = 0, len = chars.length; c < len; c++) {
            switch (c % 5) {
            case 0:
                chars[c] ^= 9;
                break;
            case 1:
                chars[c] ^= 116;
                break;
            case 2:
                chars[c] ^= 98;
                break;
            case 3:
                chars[c] ^= 72;
                break;
            default:
                chars[c] ^= 81;
                break;
            }
        }
        return new String(chars).intern();
    }

    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 81;
        }
        return chars;
    }

    static {
        strings = new String[4];
        strings[0] = "text";
        strings[1] = "kind";
        strings[2] = "diagnostic";
        strings[3] = "Invalid number: ";
        typeTag = "number";
    }
}
