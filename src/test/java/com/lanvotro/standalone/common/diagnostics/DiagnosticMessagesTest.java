/*
 * Checks message lookup and formatting. A known key gives its text, an unknown key comes back
 * prefixed with an exclamation mark, and arguments fill the pattern in order. CompositeValue text
 * skips null children, joins values with a comma and space, groups digits, and shows "(none)" when
 * empty.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.util.Arrays;

import com.lanvotro.standalone.common.types.MethodSignature;

import junit.framework.TestCase;

public class DiagnosticMessagesTest extends TestCase {

    public void testMessageKeyGivesItsText() {
        assertEquals("(none)", DiagnosticMessages.getMessage("composite.empty"));
        assertEquals("!no.such.key", DiagnosticMessages.getMessage("no.such.key"));
        assertEquals("FilePermission denied: read /etc at com.foo.Bar.baz line 1234 (testing none)",
                DiagnosticMessages.formatMessage("security.violation", new Object[] {"FilePermission", "read /etc",
                        "com.foo.Bar", "baz", new Integer(1234), "none"}));
    }

    public void testCompositeTexts() {
        CompositeValue list = new CompositeValue();
        assertEquals("(none)", list.toString());
        list.addChild(Reporter.ofText("a"));
        list.addChild(null);
        assertEquals("a", list.toString());
        list.addChild(Reporter.ofValue(2));
        list.addChild(Reporter.ofValue(1234.5));
        // 1234.5 prints as 1,234.5, so numbers are formatted with thousands grouping.
        assertEquals("a, 2, 1,234.5", list.toString());
        list.addChild(Reporter.ofText("d"));
        // With four children, three are shown and the rest collapse to "...".
        assertEquals("a, 2, 1,234.5, ...", list.toString());
    }

    public void testFormatDiagnosticArguments() {
        MethodSignature method = new MethodSignature("com.foo.Bar.baz(java.lang.String s)");
        assertEquals("x (3 occurrences)", DiagnosticMessages.formatDiagnostic("diagnostic.cluster", method,
                method.getOwner(), "tag", Arrays.asList(new Object[] {Reporter.ofText("x"), Reporter.ofValue(3)})));
        // An unknown key with null arguments and no values still returns the flagged key rather
        // than throwing.
        assertEquals("!nothing", DiagnosticMessages.formatDiagnostic("nothing", null, null, null, Arrays.asList(new Object[0])));
    }
}
