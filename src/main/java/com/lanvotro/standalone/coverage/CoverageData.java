package com.lanvotro.standalone.coverage;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class CoverageData {
    public static final int UNSET = -1;
    public static final int NOT_COVERED = 0;
    public static final int PARTIAL = 1;
    public static final int COVERED = 2;

    private int index = UNSET;
    private int start;
    private int end;
    private int line;
    private int status;

    public CoverageData() {
    }

    public CoverageData(int index, int start, int end, int line) {
        this.index = index;
        this.start = start;
        this.end = end;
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

    public int getIndex() {
        return index;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getLine() {
        return line;
    }

    void setIndex(int index) {
        this.index = index;
    }

    void setStart(int start) {
        this.start = start;
    }

    void setEnd(int end) {
        this.end = end;
    }

    void setLine(int line) {
        this.line = line;
    }

    public int getStatus() {
        return status;
    }

    public boolean setStatus(int status) {
        if (this.status != status) {
            this.status = status;
            return true;
        }
        return false;
    }

    public void readFrom(DataInput in) throws IOException {

        index = in.readInt();
        start = in.readInt();
        end = in.readInt();
        line = in.readInt();
        status = in.readInt();
    }

    public void readLegacyFrom(DataInput in) throws IOException {

        index = in.readInt();
        in.readUTF();
        start = in.readInt();
        end = in.readInt();
        line = in.readInt();

        in.readInt();
        in.readInt();
        in.readInt();

        status = in.readInt();
    }

    public void writeTo(DataOutput out) throws IOException {

        out.writeInt(index);
        out.writeInt(start);
        out.writeInt(end);
        out.writeInt(line);
        out.writeInt(status);
    }

    /**
     * @return a String representation of the CoverageData
     */
    public String toString() {
        return "[" + this.line + "/" + this.status + "/" + this.index + "]";
    }
}
