package com.lanvotro.standalone.common.logging;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import junit.framework.TestCase;

import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class FormattersTest extends TestCase {

    private static LogRecord record(Level level) {
        LogRecord r = new LogRecord(level, "copy {0} <&> done");
        r.setParameters(new Object[] {"a.txt"});
        r.setLoggerName("com.lanvotro.fmt");
        r.setThrown(new IOException("disk full"));
        return r;
    }

    public void testPlainLogFormatter() {
        String text = new PlainLogFormatter().format(record(Level.SEVERE));
        assertTrue(text, text.matches("(?s)\\[SEVERE\\]  \\d\\d:\\d\\d:\\d\\d copy a.txt <&> done\n"
                + "\\[SEVERE\\]  See log file .*, logger com.lanvotro.fmt, record #\\d+\n"));
        assertEquals("[INFO]    x\n", new PlainLogFormatter(true, false).format(new LogRecord(Level.INFO, "x")));
    }

    public void testRecordFormatterPrefixesEveryLine() {
        String text = new RecordFormatter().format(record(Level.WARNING));
        String[] lines = text.split("\n");
        assertTrue(lines.length > 3);
        String header = "\\[WARNING\\] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} <\\d+> fmt: ";
        assertTrue(lines[0], lines[0].matches(header + "copy a.txt <&> done"));
        assertTrue(lines[1], lines[1].matches(header + "Thrown: java.io.IOException: disk full"));
        for (int i = 2; i < lines.length; i++) {
            assertTrue(lines[i], lines[i].matches(header + ".*"));
        }
    }

    private static Document parse(String xml, final boolean validate) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(validate);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        builder.setErrorHandler(new ErrorHandler() {
            public void warning(SAXParseException e) {
            }

            public void error(SAXParseException e) throws SAXParseException {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXParseException {
                throw e;
            }
        });
        return builder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    }

    public void testXmlLogFormatterWritesValidDocument() throws Exception {
        XmlLogFormatter f = new XmlLogFormatter();
        String xml = f.getHead(null) + f.format(record(Level.INFO)) + f.format(new LogRecord(Level.FINE, "second"))
                + f.getTail(null);
        Document doc = parse(xml, true);
        assertEquals(2, doc.getElementsByTagName("record").getLength());
        String message = doc.getElementsByTagName("field").item(3).getTextContent();
        assertTrue(message, message.startsWith("copy a.txt <&> done\njava.io.IOException: disk full\n"
                + getClass().getName() + ".record:"));
        String frame = message.split("\n")[3];
        assertTrue(frame, frame.startsWith(getClass().getName() + ".testXmlLogFormatterWritesValidDocument:"));
    }

    public void testXmlSafeFormatterEscapesControlAndNonAscii() throws Exception {
        XmlSafeFormatter f = new XmlSafeFormatter();
        LogRecord r = record(Level.INFO);
        r.setMessage("bell\u0007 caf\u00e9 {0}");
        String xml = f.getHead(null) + f.format(r) + f.getTail(null);
        assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"));
        Document doc = parse(xml, false);
        assertEquals("bell\\u0007 caf\\u00e9 a.txt", doc.getElementsByTagName("message").item(0).getTextContent());
        assertEquals(1, doc.getElementsByTagName("exception").getLength());
    }

    public void testLogStreamMakesOneRecordPerLine() throws Exception {
        final List messages = new ArrayList();
        Handler collector = new Handler() {
            public void publish(LogRecord r) {
                messages.add(r.getLevel() + " " + r.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = LoggingConfig.getLoggerOrConsole("streamtest");
        logger.setUseParentHandlers(false);
        logger.addHandler(collector);
        try {
            java.io.OutputStream out = LoggingConfig.newLogStream("streamtest", Level.FINE);
            out.write("first line\nsecond".getBytes());
            assertEquals(1, messages.size());
            out.flush();
            out.write('\n');
            out.flush();
            assertEquals("[FINE first line, FINE second]", messages.toString());
            out.write("caf\u00e9 \u20ac\n".getBytes());
            assertEquals("FINE " + new String("caf\u00e9 \u20ac".getBytes()), messages.get(2));
        } finally {
            logger.removeHandler(collector);
        }
    }

    public void testTestRunLogEntry() {
        StringWriter out = new StringWriter();
        new TestRunLog(out).write(2, this);
        assertEquals("2\t" + getClass().getName() + ".testTestRunLogEntry", out.toString().trim());
    }
}
