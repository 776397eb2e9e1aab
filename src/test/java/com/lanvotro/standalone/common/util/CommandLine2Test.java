/*
 * Tests CommandLine2, built from Option definitions whose flags control argument, required,
 * integer and repeat rules and whose choices limit values. It checks the values, flag and leftover
 * arguments after a parse, the fallback to a default, and that rejected command lines name the
 * option at fault in a DiagnosticException.
 */
package com.lanvotro.standalone.common.util;

import java.util.Arrays;

import junit.framework.TestCase;

public class CommandLine2Test extends TestCase {
    /**
     * -out takes a required argument, -level an integer, -mode one of two choices and may repeat,
     * and -verbose takes none.
     */
    private CommandLine2 commandLine() {
        CommandLine2 cmd = new CommandLine2();
        Option out = new Option("-out", Option.TAKES_ARG | Option.REQUIRED);
        out.describe("<file>", "output file");
        Option level = new Option("-level", Option.TAKES_ARG | Option.INTEGER);
        Option mode = new Option("-mode", Option.TAKES_ARG | Option.MULTIPLE);
        mode.setChoices(new String[] {"fast", "full"});
        cmd.addOptions(new Option[] {out, level, mode, new Option("-verbose", Option.NONE)});
        return cmd;
    }

    public void testParsesValuesFlagsChoicesAndRemainingArgs() throws Exception {
        CommandLine2 cmd = commandLine();
        // Arguments after the last option stay as leftover arguments.
        cmd.parse(new String[] {"-out", "r.xml", "-level", "3", "-mode", "full", "-verbose", "a", "b"});
        assertEquals("r.xml", cmd.getValue("-out"));
        assertEquals("3", cmd.getValue("-level"));
        // An option that may repeat is read as a list with getValues.
        assertEquals(Arrays.asList(new String[] {"full"}), cmd.getValues("-mode"));
        assertTrue(cmd.isEnabled("-verbose"));
        assertEquals(Arrays.asList(new String[] {"a", "b"}), cmd.getRemainingArgs());
        // The usage text includes the description given through describe.
        assertTrue(cmd.getUsage().indexOf("output file") >= 0);
    }

    public void testInvalidChoiceFallsBackToTheDefault() throws Exception {
        CommandLine2 cmd = new CommandLine2();
        // The third argument is the default "xml"; "pdf" is not among the choices, so the value
        // falls back to it, whereas -mode, built with no default, rejects "slow" at 702.
        Option fmt = new Option("-fmt", Option.TAKES_ARG, "xml");
        fmt.setChoices(new String[] {"xml", "html"});
        cmd.addOptions(new Option[] {fmt});
        cmd.parse(new String[] {"-fmt", "pdf"});
        assertEquals("xml", cmd.getValue("-fmt"));
    }

    /**
     * Returns the message of the DiagnosticException, or fails if parse accepted the arguments.
     */
    private String rejection(String[] args) {
        try {
            commandLine().parse(args);
        } catch (DiagnosticException e) {
            return e.getMessage();
        }
        fail("accepted " + Arrays.asList(args));
        return null;
    }

    public void testRejectsWrongCommandLinesNamingTheOption() {
        // Each bad case: required -out missing, non-integer -level, a value outside the choices,
        // an unknown option, and -out with no argument.
        assertTrue(rejection(new String[] {"-level", "3"}).indexOf("-out") >= 0);
        assertTrue(rejection(new String[] {"-out", "r.xml", "-level", "many"}).indexOf("-level") >= 0);
        assertTrue(rejection(new String[] {"-out", "r.xml", "-mode", "slow"}).indexOf("-mode") >= 0);
        assertTrue(rejection(new String[] {"-out", "r.xml", "-unknown"}).indexOf("-unknown") >= 0);
        assertTrue(rejection(new String[] {"-out"}).indexOf("-out") >= 0);
    }
}
