/*
 * Checks that LanvotroException.collectMessages, given an exception whose cause is an
 * InvocationTargetException, returns the outer and inner messages but skips the wrapper's own
 * message.
 */
package com.lanvotro;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import junit.framework.TestCase;

public class LanvotroExceptionTest extends TestCase {

	public void testCollectMessagesSkipsInvocationTargetWrappers() {
		Throwable t = new LanvotroException("outer",
				new InvocationTargetException(new IllegalStateException("inner"), "wrapper"));
		assertEquals(Arrays.asList(new String[] { "outer", "inner" }),
				Arrays.asList(LanvotroException.collectMessages(t)));
	}
}
