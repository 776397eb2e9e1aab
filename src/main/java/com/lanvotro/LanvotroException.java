package com.lanvotro;

import com.lanvotro.lib.NoObfuscation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base exception for lanvotro runtime exceptions.
 */
public class LanvotroException extends RuntimeException implements NoObfuscation {
    /**
     * Creates a new instance of <code>LanvotroException</code> without detail
     * message.
     */
    public LanvotroException() {
    }


    /**
     * Constructs an instance of <code>LanvotroException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public LanvotroException(final String msg) {
        super(msg);
    }


    /**
     * Constructs an instance of <code>LanvotroException</code> with the
     * specified cause.
     *
     * @param cause the nested exception
     *
     * @see RuntimeException#RuntimeException(Throwable)
     */
    public LanvotroException(final Throwable cause) {
        super(cause);
    }


    /**
     * Constructs an instance of <code>LanvotroException</code> with the
     * specified detail message and cause
     *
     * @param msg   the detail message
     * @param cause the cause
     *
     * @see RuntimeException#RuntimeException(String, Throwable)
     */
    public LanvotroException(final String msg, final Throwable cause) {
        super(msg, cause);
    }


    /**
     * Collects the detail messages from the specified {@link
     * Throwable} and all it's nested causes into a String array.
     *
     * @param t The exception to collect messages for
     *
     * @return The String array containing all the exception messages.
     */
    public static String[] collectMessages(Throwable t) {
        final List messages = new ArrayList();
        while (t != null) {
            if (t instanceof InvocationTargetException) {
                t = ((InvocationTargetException) t).getTargetException();
            }
            else {
                messages.add(t.getMessage());
                t = t.getCause();
            }
        }
        final String[] msgs = new String[messages.size()];
        messages.toArray(msgs);
        return msgs;
    }
}
