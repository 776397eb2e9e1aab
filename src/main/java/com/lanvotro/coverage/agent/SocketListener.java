/*
 * Runs as a background thread that receives UDP datagrams on the socket it is given, decodes each
 * payload as UTF-8 text, trims surrounding whitespace and hands the result to
 * CoverageAgent.processCmd. The loop never exits; an IOException from one receive or command is
 * printed and the next datagram is awaited.
 */
package com.lanvotro.coverage.agent;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/** Reads commands from the socket and passes them on to the coverage agent. */
class SocketListener extends Thread 
{
    final DatagramSocket socket;
	private static String charset = "UTF-8";
    
    SocketListener(DatagramSocket sock) 
    {
    	this.socket = sock;
    }

    @Override
    public void run() 
    {
    	// One 1024-byte buffer and one packet are reused for every receive, so a datagram larger
    	// than the buffer is cut off at 1024 bytes.
    	byte[] buf = new byte[1024];
    	DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (true) 
        {
            try 
            {
            	socket.receive(packet);
                // Only the received offset and length are decoded, so bytes left in the buffer
                // from an earlier, longer datagram do not leak into this command.
                String command = new String(packet.getData(), packet.getOffset(), packet.getLength(), charset)
                    .trim();
                CoverageAgent.processCmd(command);
            }
            catch (IOException e) 
            {
                e.printStackTrace();
            }
        }
    }
    
    /** Decodes an obfuscated string constant (first step). */
    private static char[] toXorChars(String input) {
    	char[] chars = input.toCharArray();
    	if (chars.length < 2) {
    		chars[0] = (char)(chars[0] ^ 0xd);
    	}
    	return chars;
    }
    
    /** Decodes an obfuscated string constant (second step). */
    private static String fromXorChars(char[] input) {
    	for (int i = 0,j=input.length; i < j; i++) {
    		input[i] = (char) (input[i]^("V8#[\r" .charAt(i%5)));
    	}
    	return new String(input).intern();
    }
}
