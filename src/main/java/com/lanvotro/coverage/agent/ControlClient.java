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

    private static String[] strings;
    static {
        String[] ss = new String[24];
        ss[0] = xorDecode(toXorChars(""));
        ss[1] = xorDecode(toXorChars(""));
        ss[2] = xorDecode(toXorChars(""));
        ss[3] = xorDecode(toXorChars(""));
        ss[4] = xorDecode(toXorChars(""));
        ss[5] = xorDecode(toXorChars(""));
        ss[6] = xorDecode(toXorChars(""));
        ss[7] = xorDecode(toXorChars(""));
        ss[8] = xorDecode(toXorChars(""));
        ss[9] = xorDecode(toXorChars(""));
        ss[10] = xorDecode(toXorChars(""));
        ss[11] = xorDecode(toXorChars(""));
        ss[12] = xorDecode(toXorChars(""));
        ss[13] = xorDecode(toXorChars(""));
        ss[14] = xorDecode(toXorChars(""));
        ss[15] = xorDecode(toXorChars(""));
        ss[16] = xorDecode(toXorChars(""));
        ss[17] = xorDecode(toXorChars(""));
        ss[18] = xorDecode(toXorChars(""));
        ss[19] = xorDecode(toXorChars(""));
        ss[20] = xorDecode(toXorChars(""));
        ss[21] = xorDecode(toXorChars(""));
        ss[22] = xorDecode(toXorChars(""));
        ss[23] = xorDecode(toXorChars(""));
        strings = ss;
    }

    public static void main(String[] args) {

        if (args.length == 1) {
            sendCommand(strings[19], CoverageAgent.DEFAULT_CONTROL_PORT, validateCmd(args[0]));
        }
        else if (args.length == 2) {
            int port = 0;
            try {
                port = Integer.parseInt(args[0]);
            }
            catch (NumberFormatException e) { }
            if (port != 0) {
                sendCommand(strings[19], port, validateCmd(args[1]));
            }
            else {
                sendCommand(args[0], CoverageAgent.DEFAULT_CONTROL_PORT, validateCmd(args[1]));
            }
        }
        else if (args.length == 3) {
            int port = 0;
            try {
                port = Integer.parseInt(args[1]);
            }
            catch (NumberFormatException e) {
                System.out.println(strings[18] + args[1]);
                usageExit();
            }
            sendCommand(args[0], port, validateCmd(args[2]));
        }
        else {
            usageExit();
        }
    }

    private static String validateCmd(String cmd) {
        final String upperCmd = cmd.toUpperCase().trim();
        if (!strings[21].equals(upperCmd) && !strings[23].equals(upperCmd) && !strings[20].equals(upperCmd)) {
            System.out.println(strings[22] + cmd);
            usageExit();
        }
        return upperCmd;
    }

    private static void sendCommand(String hostname, int port, String cmd) {
        try {
            System.out.print(strings[14] + cmd + strings[15] + hostname + "" + port + strings[16]);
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
