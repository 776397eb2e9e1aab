/*
 * Command-line sender of one control command to a running coverage agent over UDP. main works out
 * host, port and command from one to three arguments, validateCmd checks the command against SAVE,
 * RESET and SHUTDOWN, and sendCommand sends it as a single UTF-8 datagram. Bad input prints the
 * usage text and ends the VM through usageExit with status -1. No reply is read, because UDP gives
 * no acknowledgement, so "done." only means the packet left this host.
 */
package com.lanvotro.coverage.agent;

import com.lanvotro.lib.NoObfuscation;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends one-shot commands to a coverage agent over UDP.
 * Command line usage is as follows:
 * ControlClient [host] [port] command
 * If the port is omitted, it will default to the value specified by
 * {@link CoverageAgent#DEFAULT_CONTROL_PORT}.
 */
public class ControlClient implements NoObfuscation {

    /**
     * Every console message, command name and charset name used by this class, looked up by index.
     * The usage lines are stored out of order, and usageExit prints them in its own order, so a
     * new entry must also be added there.
     */
    private static String[] strings;
    static {
        String[] ss = new String[24];
        ss[0] = "    SHUTDOWN  exit the VM the agent runs in (the coverage is saved on exit)";
        ss[1] = "    RESET     set all coverage counters to zero";
        ss[2] = "The agent's port is set by its control.port runtime property.";
        ss[3] = "  command  one of:";
        ss[4] = "Usage: java com.lanvotro.coverage.agent.ControlClient [host] [port] command";
        ss[5] = "  port     agent control port (default: 8180)";
        ss[6] = "  host     host the agent runs on (default: localhost)";
        ss[7] = "  ControlClient apphost 8180 RESET";
        ss[8] = "  ControlClient SAVE";
        ss[9] = "Examples:";
        ss[10] = "Commands are case-insensitive.";
        ss[11] = "    SAVE      write the current coverage to a new archive file";
        ss[12] = "Sends a control command over UDP to a running coverage agent.";
        ss[13] = "done.";
        ss[14] = "Sending ";
        ss[15] = " to ";
        ss[16] = "... ";
        ss[17] = "UTF-8";
        ss[18] = "Invalid port: ";
        ss[19] = "localhost";
        ss[20] = "SHUTDOWN";
        ss[21] = "SAVE";
        ss[22] = "Unknown command: ";
        ss[23] = "RESET";
        strings = ss;
    }

    /**
     * One argument is just the command, sent to localhost on the default port. Three arguments are
     * host, port and command.
     */
    public static void main(String[] args) {

        if (args.length == 1) {
            sendCommand(strings[19], CoverageAgent.DEFAULT_CONTROL_PORT, validateCmd(args[0]));
        }
        else if (args.length == 2) {
            // Zero means "not a port". With two arguments, "8181 SAVE" sends to localhost:8181,
            // while "apphost SAVE" fails to parse and goes to apphost on the default port.
            int port = 0;
            try {
                port = Integer.parseInt(args[0]);
            }
            catch (NumberFormatException e) { }
            if (port != 0) {
                sendCommand(strings[19], port, validateCmd(args[1]));
            }
            else {
                // An argument of "0" also ends up here and is used as a host name, because a
                // parsed 0 cannot be told apart from a failed parse.
                sendCommand(args[0], CoverageAgent.DEFAULT_CONTROL_PORT, validateCmd(args[1]));
            }
        }
        else if (args.length == 3) {
            int port = 0;
            try {
                port = Integer.parseInt(args[1]);
            }
            catch (NumberFormatException e) {
                // usageExit calls System.exit, so the sendCommand below is never reached with a
                // bad port.
                System.out.println(strings[18] + args[1]);
                usageExit();
            }
            sendCommand(args[0], port, validateCmd(args[2]));
        }
        else {
            usageExit();
        }
    }

    /**
     * Returns the command upper-cased and trimmed, so " save " becomes "SAVE". Any other word
     * prints an error and ends the VM.
     */
    private static String validateCmd(String cmd) {
        final String upperCmd = cmd.toUpperCase().trim();
        if (!strings[21].equals(upperCmd) && !strings[23].equals(upperCmd) && !strings[20].equals(upperCmd)) {
            System.out.println(strings[22] + cmd);
            usageExit();
        }
        return upperCmd;
    }

    /**
     * The host name is resolved only after the "Sending ..." line is printed. An unknown host
     * therefore shows as that line, then a blank line, then the stack trace. Errors are printed
     * rather than thrown, so the process still ends normally.
     */
    private static void sendCommand(String hostname, int port, String cmd) {
        try {
            System.out.print(strings[14] + cmd + strings[15] + hostname + ":" + port + strings[16]);
            final DatagramSocket dgramSocket = new DatagramSocket();
            final byte[] outBuffer = cmd.getBytes(strings[17]);
            final InetAddress addr = InetAddress.getByName(hostname);
            final DatagramPacket packet = new DatagramPacket(outBuffer, outBuffer.length, addr, port);
            dgramSocket.send(packet);
            System.out.println(strings[13]);
        }
        catch (IOException e) {
            System.out.println();
            e.printStackTrace();
        }
    }

    /**
     * Prints the usage text in reading order, then exits with status -1. Callers treat this method
     * as never returning.
     */
    private static void usageExit() {
        System.out.println(strings[4]);
        System.out.println(strings[12]);
        System.out.println(strings[6]);
        System.out.println(strings[5]);
        System.out.println(strings[3]);
        System.out.println(strings[11]);
        System.out.println(strings[1]);
        System.out.println(strings[0]);
        System.out.println(strings[10]);
        System.out.println(strings[2]);
        System.out.println();
        System.out.println(strings[9]);
        System.out.println(strings[8]);
        System.out.println(strings[7]);
        System.exit(-1);
    }

    private static char[] toXorChars(String s) {
        char[] retval;
        char xorOrder[] = s.toCharArray();
        int    xorOffset = 0;

        // Strings shorter than 2 characters get an extra mask on their first character
        if (xorOrder.length < 2) {
            xorOffset = '\u0015';
        }

        xorOrder[0] ^= xorOffset;
        retval = xorOrder;

        return retval;
    }

    private static String xorDecode(char[] xorString) {
        char xorInt = 0;
        for (int i = 0, iMax = xorString.length; i < iMax; i++) {
            switch (i % 5) {
                case 0:
                    xorInt = '\u0014';
                    break;
                case 1:
                    xorInt = '\f';
                    break;
                case 2:
                    xorInt = '~';
                    break;
                case 3:
                    xorInt = '6';
                    break;
                default:
                    xorInt = '\u0015';
                    break;
            }

            xorString[i] ^= xorInt;
        }
        return new String(xorString).intern();
    }
}
