/*
 * Tests the logging setup against a fresh temporary directory per test. Records sent through
 * loggers from LoggingConfig are read back from the log file once it is closed, and console output
 * is caught by swapping System.err. The tests also check custom level names and start a child JVM
 * to show that a system property alone picks the log file. tearDown closes the log file before
 * deleting, so each test must leave LoggingConfig in a state closeLogFile can handle.
 */
package com.lanvotro.standalone.common.logging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import junit.framework.TestCase;

public class LoggingConfigTest extends TestCase {
    /**
     * Created anew in setUp for every test; tearDown deletes its files and then the directory
     * itself.
     */
    private File dir;

    protected void setUp() throws Exception {
        dir = Files.createTempDirectory("logcfg").toFile();
    }

    protected void tearDown() {
        // Closed first so the file handler lets go of its file; where open files are locked,
        // deleting them would fail.
        LoggingConfig.closeLogFile();
        File[] files = dir.listFiles();
        // listFiles gives null if the directory is gone or cannot be read, which the loop guards
        // against; only plain files are deleted, since the directory holds nothing else.
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        dir.delete();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    public void testLogFileGetsEveryLevelInRecordLayout() throws Exception {
        // Given a directory, the log goes to lanvotro.log.0 inside it, as read at 45.
        LoggingConfig.setLogFile(dir);
        LoggingConfig.setFileLevelByName("all");
        Logger logger = LoggingConfig.getLogger("cfgtest");
        // getLogger puts "com.lanvotro." in front of the short name, while the record layout below
        // shows only the short name.
        assertEquals("com.lanvotro.cfgtest", logger.getName());
        Level[] levels = {Level.FINEST, Level.FINER, Level.FINE, Level.CONFIG, Level.INFO, CustomLevel.NOTICE,
                Level.WARNING, Level.SEVERE};
        for (int i = 0; i < levels.length; i++) {
            logger.log(levels[i], "message " + i);
        }
        // Closing flushes every record before the file is read.
        LoggingConfig.closeLogFile();
        String text = read(new File(dir, "lanvotro.log.0"));
        for (int i = 0; i < levels.length; i++) {
            // "(?s)" lets ".*" span newlines, so each record may sit anywhere in the file. A line
            // is the level name in brackets, padding spaces, a timestamp with milliseconds, a
            // number in angle brackets, the short logger name and the message. For i = 6 it must
            // hold "[" + WARNING's name + "]" … "cfgtest: message 6" and then a newline.
            String pattern = "(?s).*\\[" + levels[i].getName()
                    + "\\] *\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} <\\d+> cfgtest: message " + i + "\n.*";
            assertTrue(text, text.matches(pattern));
        }
    }

    public void testFileLevelFiltersRecords() throws Exception {
        // A path string works too; the handler again adds ".0", so the file read at 59 is
        // levels.log.0.
        LoggingConfig.setLogFile(dir.getPath() + "/levels.log");
        LoggingConfig.setFileLevel(Level.WARNING);
        LoggingConfig.getLogger("cfgtest").info("quiet info");
        LoggingConfig.getLogger("cfgtest").warning("loud warning");
        LoggingConfig.closeLogFile();
        String text = read(new File(dir, "levels.log.0"));
        // Greater than 0, not 0 or more, because the level prefix comes before the message.
        assertTrue(text.indexOf("loud warning") > 0);
        assertEquals(-1, text.indexOf("quiet info"));
        // With the log file closed there is no file handler left, and setFileLevel throws
        // NullPointerException.
        try {
            LoggingConfig.setFileLevel(Level.ALL);
            fail("no log file is set");
        } catch (NullPointerException expected) {
        }
    }

    public void testConsoleShowsOnlyItsLevel() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The print stream flushes itself on each write into the buffer; the console handler is
        // reset after the swap so that it writes to this buffer.
        System.setErr(new PrintStream(buffer, true));
        try {
            LoggingConfig.resetConsoleHandler();
            LoggingConfig.setConsoleLevelByName("warning");
            Logger console = LoggingConfig.getConsoleLogger();
            console.info("console info");
            console.warning("console warning");
            // Flushed before System.err is restored, or buffered output could be lost.
            LoggingConfig.getConsoleHandler().flush();
        } finally {
            System.setErr(err);
            // Resets the handler again so it goes back to the real stream, and restores the
            // default level so later tests see the usual console.
            LoggingConfig.resetConsoleHandler();
            LoggingConfig.setConsoleLevel(LoggingConfig.DEFAULT_CONSOLE_LEVEL);
        }
        String text = buffer.toString();
        // The text must start with the warning record, which shows the info record left nothing
        // before it.
        assertTrue(text, text.startsWith("[WARNING] "));
        assertTrue(text, text.indexOf("console warning") > 0);
        assertEquals(text, -1, text.indexOf("console info"));
    }

    public void testCustomLevelParse() {
        assertSame(CustomLevel.NOTICE, CustomLevel.parse("notice"));
        assertSame(Level.WARNING, CustomLevel.parse("Warning"));
        // An unknown name and null both give null instead of an exception; parsing ignores case,
        // as "notice" and "Warning" show.
        assertNull(CustomLevel.parse("LOUD"));
        assertNull(CustomLevel.parse(null));
    }

    /** Started in a child JVM by the test below. */
    public static void main(String[] args) {
        // Runs only inside the child JVM; the file it writes to comes from the property the parent
        // passes.
        LoggingConfig.getLogger("child").warning("from the child");
        LoggingConfig.closeLogFile();
    }

    public void testLogFileProperty() throws Exception {
        File log = new File(dir, "child.log");
        // Uses the java launcher of the running JVM with the same class path, sets
        // lanvotro.log.file to child.log and runs this class's main. redirectErrorStream merges
        // stderr into the stream read below.
        Process p = new ProcessBuilder(new String[] {
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Dlanvotro.log.file=" + log.getPath(),
                LoggingConfigTest.class.getName()}).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The child's output is read to the end before waitFor, so a full pipe cannot block the
        // child.
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        assertEquals(0, p.waitFor());
        // The child's whole output must not contain "Log manager"; that output also serves as the
        // failure message.
        assertEquals(out.toString(), -1, out.toString().indexOf("Log manager"));
        // The property value gets the same ".0" suffix that setLogFile adds.
        assertTrue(read(new File(dir, "child.log.0")).indexOf("child: from the child") > 0);
    }
}
