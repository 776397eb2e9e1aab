/*
 * Tests ControlClient's command line: one test runs it in-process against a local UDP socket and
 * checks both the datagram and the printed report, the other runs it in a separate JVM with an
 * unknown command and checks exit code and usage text.
 */
package com.lanvotro.coverage.agent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import com.lanvotro.standalone.coverage.JavaProcess;

import junit.framework.TestCase;

public class ControlClientTest extends TestCase {

    public void testSendsUppercasedCommand() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below as the client's
        // target.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Without this timeout, receive would block forever if the client sent nothing.
            socket.setSoTimeout(5000);
            String port = String.valueOf(socket.getLocalPort());
            // System.out is swapped to capture the client's report line; the finally block
            // restores it.
            System.setOut(new PrintStream(out, true));
            ControlClient.main(new String[] {"127.0.0.1", port, "save"});
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            socket.receive(packet);
            assertEquals("SAVE", new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
            assertTrue(out.toString(), out.toString().indexOf("SAVE to 127.0.0.1:" + port) >= 0);
        } finally {
            System.setOut(stdout);
            socket.close();
        }
    }

    public void testUnknownCommandPrintsUsage() throws Exception {
        JavaProcess p = JavaProcess.run(null, ControlClient.class.getName(), new String[] {"FOO"});
        assertEquals(p.output, 255, p.exitCode);
        // The usage text must name all three commands SAVE, RESET and SHUTDOWN.
        assertTrue(p.output, p.output.startsWith("Unknown command: FOO\nUsage: "));
        assertTrue(p.output, p.output.indexOf("SAVE") > 0 && p.output.indexOf("RESET") > 0
                && p.output.indexOf("SHUTDOWN") > 0);
    }
}
