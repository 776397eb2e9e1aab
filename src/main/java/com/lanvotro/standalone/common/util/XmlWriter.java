/*
 * Streams XML straight to a writer. startElement leaves the tag open so attributes can follow, and
 * the next text, child or raw write closes it with '>'. Callers must nest start and end calls
 * correctly. Element names are written unescaped, while attribute values and text are escaped.
 */
package com.lanvotro.standalone.common.util;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes XML elements, attributes and escaped text to a writer.
 */
public class XmlWriter {
    private final Writer out;
    /**
     * True while the last start tag still lacks its '>' and can still take attributes.
     */
    private boolean tagOpen;

    /**
     * @param out the writer; the caller flushes and closes it
     * @param closeWriter not used
     */
    public XmlWriter(Writer out, boolean closeWriter) {
        this.out = out;
    }

    public void startElement(String name) throws IOException {
        closeTag();
        out.write('<');
        out.write(name);
        tagOpen = true;
    }

    /**
     * Valid only directly after startElement or another addAttribute; once the tag has been
     * closed, the attribute would be written into element content.
     */
    public void addAttribute(String name, String value) throws IOException {
        out.write(' ');
        out.write(name);
        out.write("=\"");
        out.write(XmlUtil.escapeXml(value));
        out.write('"');
    }

    public void addText(String text) throws IOException {
        closeTag();
        out.write(XmlUtil.escapeXml(text));
    }

    public void endElement(String name) throws IOException {
        // An element with no content is written as "<name/>".
        if (tagOpen) {
            out.write("/>");
            tagOpen = false;
        } else {
            out.write("</");
            out.write(name);
            out.write('>');
        }
    }

    public void writeRaw(String text) throws IOException {
        closeTag();
        out.write(text);
    }

    private void closeTag() throws IOException {
        if (tagOpen) {
            out.write('>');
            tagOpen = false;
        }
    }
}
