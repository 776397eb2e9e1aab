/*
 * Tests how StackTraceGrouper sorts parsed traces into TraceGroups and how DefaultGroupingStrategy
 * scores a trace against a group. Traces are built from a header and frame lines, and a group's
 * description changes as members join.
 */
package com.lanvotro.standalone.common.stacktrace.grouping;

import com.lanvotro.standalone.common.stacktrace.StackTrace;
import com.lanvotro.standalone.common.stacktrace.StackTraceParser;

import junit.framework.TestCase;

public class StackTraceGrouperTest extends TestCase {

    /**
     * Joins header and frames with a newline and parses them with source "test".
     */
    static StackTrace trace(String header, String frames) throws Exception {
        return StackTraceParser.parse("test", header + "\n" + frames);
    }

    public void testGroupsSimilarTraces() throws Exception {
        StackTraceGrouper grouper = new StackTraceGrouper();
        StackTrace a = trace("a.Boom: disk full", "\tat a.B.m(B.java:5)");
        StackTrace b = trace("a.Boom: disk full", "\tat a.C.n(C.java:9)\n\tat a.B.m(B.java:5)");
        StackTrace c = trace("a.Other: disk full", "\tat a.B.m(B.java:5)");
        // With one member the description is that trace's header.
        TraceGroup first = grouper.group(a);
        assertEquals("a.Boom: disk full", first.getDescription());
        assertSame(first, grouper.group(b));
        // Same message and frame but a different exception type opens a new group.
        assertNotSame(first, grouper.group(c));
        assertEquals(2, grouper.getGroups().size());
        // findGroup returns the group without adding b again, since the size stays 2.
        assertSame(first, grouper.findGroup(b));
        assertEquals(2, first.size());
        // Two members with the same message give a description naming that message.
        assertEquals("Common message: \"disk full\"", first.getDescription());
    }

    public void testUnrelatedTracesWithoutLocationsStaySeparate() throws Exception {
        StackTraceGrouper grouper = new StackTraceGrouper();
        // Same type, no message, and the first frames have no location while the rest differ, so
        // nothing links the two traces.
        TraceGroup g1 = grouper.group(trace("a.Boom", "\tat a.X.x(Native Method)\n\tat a.B.m(B.java:5)"));
        TraceGroup g2 = grouper.group(trace("a.Boom", "\tat a.Y.y(Unknown Source)\n\tat a.C.n(C.java:7)"));
        assertNotSame(g1, g2);
        assertEquals(2, grouper.getGroups().size());
    }

    public void testSharedFrameKeyDecidesLaterTraces() throws Exception {
        StackTraceGrouper grouper = new StackTraceGrouper();
        TraceGroup g = grouper.group(trace("a.Boom: one", "\tat java.util.X.y(X.java:1)\n\tat a.B.m(B.java:5)"));
        // Different messages still group because the frames match; the description names B.java:5,
        // not the java.util frame.
        assertSame(g, grouper.group(trace("a.Boom: two", "\tat java.util.X.y(X.java:1)\n\tat a.B.m(B.java:5)")));
        assertEquals("Common frame: B.java:5", g.getDescription());
        assertSame(g, grouper.group(trace("a.Boom: three", "\tat a.B.m(B.java:5)")));
        // A trace with only the java.util frame does not join, so that frame alone does not decide
        // a match, while B.java:5 alone does at 289.
        assertNotSame(g, grouper.group(trace("a.Boom: four", "\tat java.util.X.y(X.java:1)")));
    }

    public void testMessageScores() throws Exception {
        DefaultGroupingStrategy strategy = new DefaultGroupingStrategy();
        TraceGroup g = new TraceGroup();
        // An empty group scores 0.
        assertEquals(0f, strategy.match(g, trace("a.E: m", "\tat a.B.m(B.java:5)")).getScore(), 0f);
        g.addTrace(trace("a.E: m", "\tat a.B.m(B.java:5)"));
        // Same type, message and frame scores 1.0; the same type and message with another frame
        // scores 0.8.
        assertEquals(1.0f, strategy.match(g, trace("a.E: m", "\tat a.B.m(B.java:5)")).getScore(), 0f);
        assertEquals(0.8f, strategy.match(g, trace("a.E: m", "\tat a.C.m(C.java:5)")).getScore(), 0f);
        TraceGroup excluded = new TraceGroup();
        excluded.addTrace(trace("java.lang.ClassCastException: m", "\tat a.B.m(B.java:5)"));
        // A ClassCastException group scores 0 for a trace with the same message but another frame.
        assertEquals(0f, strategy.match(excluded, trace("java.lang.ClassCastException: m", "\tat a.C.m(C.java:5)")).getScore(), 0f);
    }
}
