/*
 * Holds one coverage record (type, start, method index, line and status) and serializes it as five
 * big-endian ints. The constructor that takes a format reads either this layout or an older one
 * with extra fields. Those extra fields are read and discarded, so writeTo always produces the
 * current five-int layout, and a record read in the old layout is converted when it is written.
 */
package com.lanvotro.standalone.coverage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CoverageData {
    /**
     * type starts at UNSET, while status starts at the int default 0, which equals NOT_COVERED.
     */
    public static final int UNSET = -1;
    public static final int NOT_COVERED = 0;
    public static final int PARTIAL = 1;
    public static final int COVERED = 2;

    private int type = UNSET;
    private int start;
    private int methodIndex;
    private int line;
    private int status;

    public CoverageData() {
    }

    public CoverageData(int type, int start, int methodIndex, int line) {
        this.type = type;
        this.start = start;
        this.methodIndex = methodIndex;
        this.line = line;
    }

    public CoverageData(DataInput in, int format) throws IOException {
        // formats up to 2 use the legacy layout
        if (format <= 2) {
            readLegacyFrom(in);
        } else {
            readFrom(in);
        }
    }

    public int getType() {
        return type;
    }

    public int getStart() {
        return start;
    }

    public int getMethodIndex() {
        return methodIndex;
    }

    public int getLine() {
        return line;
    }

    void setType(int type) {
        this.type = type;
    }

    void setStart(int start) {
        this.start = start;
    }

    void setMethodIndex(int methodIndex) {
        this.methodIndex = methodIndex;
    }

    void setLine(int line) {
        this.line = line;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns true only when the value actually changes, so callers can detect a real update; no
     * range check is made on the value.
     */
    public boolean setStatus(int status) {
        if (this.status != status) {
            this.status = status;
            return true;
        }
        return false;
    }

    public void readFrom(DataInput in) throws IOException {

        type = in.readInt();
        start = in.readInt();
        methodIndex = in.readInt();
        line = in.readInt();
        status = in.readInt();
    }

    /**
     * The field order must match the older layout: a UTF string after type, and three ints before
     * status, are read only to skip them.
     */
    public void readLegacyFrom(DataInput in) throws IOException {

        type = in.readInt();
        in.readUTF();
        start = in.readInt();
        methodIndex = in.readInt();
        line = in.readInt();

        in.readInt();
        in.readInt();
        in.readInt();

        status = in.readInt();
    }

    /**
     * The order here must mirror readFrom exactly, since the stream carries no field tags.
     */
    public void writeTo(DataOutput out) throws IOException {

        out.writeInt(type);
        out.writeInt(start);
        out.writeInt(methodIndex);
        out.writeInt(line);
        out.writeInt(status);
    }

    /**
     * @return a String representation of the CoverageData
     */
    public String toString() {
        return "[" + this.line + "/" + this.status + "/" + this.type + "]";
    }
}
