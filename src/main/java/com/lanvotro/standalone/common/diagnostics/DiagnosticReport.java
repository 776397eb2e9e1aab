/*
 * Holds one reported problem: a severity level, a title, the Diagnostic details behind it, and
 * optionally the method and type it concerns plus a tag. Each report takes a serial number from a
 * static counter when it is built. Setting the tag passes it on to the attachment blocks added so
 * far. describe hands every field to DiagnosticMessages, and toString returns the same text.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeRef;

/**
 * A DiagnosticReport represents a problem entry. Each report has a serial
 * number, a severity level, a title, a list of details, and possibly a tag.
 */
public class DiagnosticReport {
    /**
     * Named severity steps; the constructors and setLevel accept any int, not only these values.
     */
    public static final int LEVEL_CRITICAL = 900;

    public static final int LEVEL_HIGH = 700;

    public static final int LEVEL_MEDIUM = 500;

    public static final int LEVEL_LOW = 300;

    public static final int LEVEL_MINOR = 100;

    public static final int LEVEL_NONE = 0;

    private final int serial;

    private int severity;

    private final String title;

    private final List details;

    private MethodSignature source;

    private TypeRef target;

    private String tag;

    /**
     * Shared by all reports; the first report built gets serial 1, the next gets 2, and so on.
     */
    private static int serialCounter = 0;

    public DiagnosticReport(int level, String title, Diagnostic detail) {
        this.details = new ArrayList();
        // A null title is rejected before a serial is taken, so a failed construction uses up no
        // number.
        if (title == null) {
            throw new NullPointerException();
        }
        this.serial = ++serialCounter;
        this.severity = level;
        this.title = title;
        // A null detail is allowed here and leaves the details list empty.
        addDetail(detail);
    }

    public DiagnosticReport(int level, String title, TypeRef target, Diagnostic detail) {
        this(level, title, detail);
        this.target = target;
    }

    public DiagnosticReport(int level, String title, MethodSignature method, Diagnostic detail) {
        this(level, title, detail);
        // The target comes from the method's owner, so the method must not be null; by this point
        // the serial has already been taken.
        this.target = method.getOwner();
        this.source = method;
    }

    public void addDetail(Diagnostic detail) {
        if (detail != null) {
            this.details.add(detail);
        }
    }

    private final List attachments = new ArrayList();

    /**
     * Adds an attachment block; it receives this report's tag whenever the tag
     * is set.
     */
    public void addAttachment(DiagnosticBlock block) {
        this.attachments.add(block);
    }

    public List getAttachments() {
        return Collections.unmodifiableList(this.attachments);
    }

    public int getSerial() {
        return this.serial;
    }

    public int getLevel() {
        return this.severity;
    }

    public void setLevel(int level) {
        this.severity = level;
    }

    /**
     * Returns a new array, so callers cannot change the details list through it.
     */
    public Diagnostic[] getDetailArray() {
        return (Diagnostic[]) this.details.toArray(new Diagnostic[this.details.size()]);
    }

    public String describe() {
        return DiagnosticMessages.formatDiagnostic(this.title, this.source, this.target, this.tag,
                this.details);
    }

    public TypeRef getTarget() {
        return this.target;
    }

    public String getTitle() {
        return this.title;
    }

    public MethodSignature getSource() {
        return this.source;
    }

    /**
     * Only attachments already added get the tag now; a block added afterwards does not get it
     * until setTag is called again.
     */
    public void setTag(String tag) {
        this.tag = tag;
        for (Iterator iter = this.attachments.iterator(); iter.hasNext();) {
            DiagnosticBlock block = (DiagnosticBlock) iter.next();
            block.setTag(this.tag);
        }
    }

    public String getTag() {
        return this.tag;
    }

    public String toString() {
        return describe();
    }

    public static final Comparator BY_LEVEL = new ReportComparator();
}
