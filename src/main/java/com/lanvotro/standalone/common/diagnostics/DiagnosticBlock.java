/*
 * Holds one attachment of a diagnostic report: a fixed index and name, a growing list of details,
 * and an optional source method, target type, note and tag. The method constructor takes the
 * target from the method's owner. The copy constructor carries every field over but replaces the
 * tag. getText passes name, source, target, tag and details to DiagnosticMessages for formatting,
 * and getSubject prefers the note over the target's qualified name.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.util.ArrayList;
import java.util.List;

import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeRef;

/**
 * An attachment to a {@link DiagnosticReport}: an index, a title, details, an optional note and tag.
 */
public class DiagnosticBlock {
    private final int index;

    private final String name;

    /**
     * Only addDetail and the copy constructor add to this list, and addDetail drops null, so the
     * list never holds null.
     */
    private final List details = new ArrayList();

    private MethodSignature source;

    private TypeRef target;

    private String note;

    private String tag;

    public DiagnosticBlock(int index, String name, Diagnostic detail) {
        this.index = index;
        this.name = name;
        // A null detail leaves the block with no details rather than with one null entry.
        addDetail(detail);
    }

    public DiagnosticBlock(int index, String name, TypeRef target, Diagnostic detail) {
        this(index, name, detail);
        this.target = target;
    }

    public DiagnosticBlock(int index, String name, MethodSignature method, Diagnostic detail) {
        this(index, name, detail);
        // The target is the method's declaring type, so getSubject falls back to that type's name
        // when no note is set.
        this.target = method.getOwner();
        this.source = method;
    }

    /** A copy of the given block with another tag. */
    public DiagnosticBlock(DiagnosticBlock block, String tag) {
        this.index = block.index;
        this.name = block.name;
        // Copies the entries into this block's own list, so later addDetail calls on either block
        // do not change the other.
        this.details.addAll(block.details);
        this.source = block.source;
        this.target = block.target;
        this.note = block.note;
        this.tag = tag;
    }

    public void addDetail(Diagnostic detail) {
        if (detail != null) {
            this.details.add(detail);
        }
    }

    public Diagnostic[] getDetailArray() {
        // Returns a fresh array sized to the list; a block without details gives an empty array.
        return (Diagnostic[]) this.details.toArray(new Diagnostic[this.details.size()]);
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return name;
    }

    /** The note, or else the name of the target type. */
    public String getSubject() {
        if (note != null) {
            return note;
        }
        // Returns null when neither a note nor a target is set, as with a block built only from an
        // index, name and detail.
        return target == null ? null : target.getQualifiedName();
    }

    public MethodSignature getSource() {
        return source;
    }

    public TypeRef getTarget() {
        return target;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getText() {
        return DiagnosticMessages.formatDiagnostic(name, source, target, tag, details);
    }
}
