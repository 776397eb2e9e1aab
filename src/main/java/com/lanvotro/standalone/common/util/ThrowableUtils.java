package com.lanvotro.standalone.common.util;

import com.lanvotro.LanvotroException;
import com.lanvotro.standalone.common.logging.LoggingConfig;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.SocketException;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.xml.sax.SAXParseException;

public class ThrowableUtils {
	private static String[] stringTable = new String[]{"\tat ", "\t(no stack trace)\n", ">", "<getMessage() threw ", "util.throwable", "\n\tat ", "\r?\n", "empty stack trace text", "could not set cause of parsed throwable: ", "java.lang.Error", "java.lang.RuntimeException", "------------------------------", "(cause chain too deep, rest omitted)", "Exception ", "<printStackTrace() threw ", "<getLocalizedMessage() threw ", "Unsupported encoding: ", "FileNotFoundException", "Cannot undo", "Invalid number: ", // 20
                                                           ": ", "Malformed URL: ", "sun.", "Cannot redo: ", "Network error: ", "Cannot redo", "Class not found: ", "I/O error: ", "Cannot undo: ", "java.lang.NullPointerException", // 30
                                                           "File not found: ", "Unknown host: ", "MalformedURLException", "Out of memory", " (", "No such method: ", ": ", ", line ", "UnknownHostException", "\t... ", // 40
                                                           "]\n", " more\n", "\t[CIRCULAR REFERENCE: ", "^\\s+", "^:", "java.lang.String", "<toString() threw ", "declaringClass", "fileName", "Native Method", // 50
                                                           "lineNumber", "methodName", "java.lang.StackTraceElement"};
	/** Marks the start of a cause in the text made by toStackTraceString and in the
	 * lines made by addThrowableLines and addDetailedLines; parseThrowable splits on it.
	 * */
	private static final String causePrefix = "Caused by: ";
	/** Appended to the text made by toStackTraceString when frames or causes were left out.
	 * */
	private static final String truncationMarker = "\t...\n";
	/** Pattern that matches the class, method, file, and line number of a stack trace line. */
	private final static Pattern stackTracePattern = Pattern.compile("at\\s+(?:[^\\s/]*/)*([^\\s/]+)\\.([^.(\\s/]+)\\(([^:)]*)(:(\\d+))?\\)");
	private ThrowableUtils() {
		// never called
	}
	/** Prefix that describeThrowable puts before the descriptions of unexpected runtime failures. */
	public static String errorPrefix = "Unexpected failure";
	/**
	 * Parse a string like that produced by toStackTraceString back into a throwable
	 * object
	 *
	 * @param contents the string to parse
	 * @return a throwable with the message and stack trace of the input string contents
	 */
	public static Throwable parseThrowable(String contents) {
		if (StringHelper.isEmpty(contents)) {
			return new Exception((stringTable[7]));
		}

		Throwable cause = null;
		String descriptor = contents;
		String[] lines = null;
		// extract stack trace
		int messageEnd = contents.indexOf((stringTable[5]));
		if (messageEnd != -1) {
			descriptor = contents.substring(0, messageEnd);
			int causeIndex = contents.indexOf(causePrefix, messageEnd);
			int stackEnd = contents.length();
			if (causeIndex != -1) {
				stackEnd = causeIndex;
				cause = parseThrowable(contents.substring(causeIndex + causePrefix.length()));
			}
			String stackBlock = contents.substring(messageEnd, stackEnd);
			lines = stackBlock.split((stringTable[6]));
		}
		Throwable result = instantiateThrowable(descriptor);

		if (cause != null) {
			try {
				result.initCause(cause);
			} catch (IllegalStateException extype) {
				LoggingConfig.getLogger((stringTable[4])).warning((stringTable[8]) + contents);
			}
		}
		ArrayList stackTrace = new ArrayList();
		if (lines != null) {
			for (int index = 0; index < lines.length; index++) {
				StackTraceElement element = parseStackTraceElement(lines[index]);
				if (element != null) {
					stackTrace.add(element);
				}
			}
		}
		result.setStackTrace((StackTraceElement[])stackTrace.toArray(new StackTraceElement[stackTrace.size()]));
		return result;
	}
	/**
	 * Parse a line from a rendered stack trace that is expected to hold the class, method, file and line of a frame.
	 * @param line the line to parse
	 * @return a StackTraceElement built from the line, or null if the line could not be parsed
	 */
	static StackTraceElement parseStackTraceElement(String line) {
		// nothing to parse
		if (StringHelper.isEmpty(line)) {
			return null;
		}

		Matcher matcher = stackTracePattern.matcher(line);
		if (!matcher.find()) {
			return null;
		} // the line doesn't actually parse

		StackTraceElement result = null;
		String className = matcher.group(1);
		String methodName = matcher.group(2);
		String fileName = matcher.group(3);
		int lineNumber = -1;

		// a file name equal to this marker gets line number -2
		if ((stringTable[49]).equals(fileName)) {
			lineNumber = -2;
		}

		try {
			lineNumber = Integer.parseInt(matcher.group(5));
		} catch(Exception ex) {
			// no line number, keep the value chosen above
		}

		try {
			// create the element from the parsed parts;
			// the line number may be -1 for unknown or -2
			result = new StackTraceElement(className, methodName, fileName, lineNumber);
		} catch(Exception ex) {
			// the element could not be created
			return null;
		}
		return result;
	}
	/**
	 * Attempt to instantiate a throwable from a string that starts with a class name,
	 * optionally followed by a detail message.<br>
	 * If a message follows, the class is instantiated using a constructor taking a string;
	 * otherwise the default constructor is used.<br>
	 * If nothing could be instantiated, this returns an Exception with the whole descriptor as message.<br>
	 * @param descriptor source message
	 * @return instantiated throwable
	 */
	static Throwable instantiateThrowable(String descriptor) {
		descriptor = descriptor.trim();

		// the class name runs while the characters are dots or Java identifier parts
		char[] chars = descriptor.toCharArray();
		int index;
		for (index = 0; index < chars.length; index++) {
			if (!(chars[index] == '.' || Character.isJavaIdentifierPart(chars[index]))) {
				break;
			}
		}
		String className = descriptor.substring(0, index);

		Throwable result;
		try {
			Class clazz = Class.forName(className);
			String rest = descriptor.substring(index).trim();
			// exception class plus detail message
			if (rest.length() > 0) {
				String message = (rest.replaceFirst((stringTable[44]), "")).replaceFirst((stringTable[43]), "");
				result = (Throwable)clazz.getConstructor(new Class[]{String.class}).newInstance(new Object[]{message});
			} else {
				result = (Throwable)clazz.newInstance();
			}
		} catch(Exception e) {
			// couldn't find the class or there was no suitable constructor
			result = new Exception(descriptor);
		}

		return result;
	}
	/**
	 * Return the stack trace of the specified Throwable as a string, with all frames
	 * and the nested causes. Causes already printed are not printed again.<br>
	 *
	 * @param t throwable to get stack trace for
	 * @return text description of the failure
	 * @see #toStackTraceString(Throwable, boolean, int)
	 */
	public static String toStackTraceString(Throwable t) {
		return toStackTraceString(t, true, -1);
	}
	/**
	 * Behave as toStackTraceString(Throwable), but limit the number of frames in the output.
	 *
	 * @param t throwable to get stack trace for
	 * @param maxPath largest number of frames to include in the output, negative for no limit
	 * @return text description of the failure
	 * @see #toStackTraceString(Throwable, boolean, int)
	 */
	public static String toStackTraceString(Throwable t, int maxPath) {
		return toStackTraceString(t, true, maxPath);
	}
	/**
	 * Behaves like toStackTraceString(Throwable), adding a boolean value to control whether all
	 * stack frames are included or only the user frames.
	 *
	 * @param t throwable to get stack trace for
	 * @param giveAllFrames whether all stack frames are returned.
	 * @return text description of the failure
	 */
	public static String toStackTraceString(Throwable t, boolean giveAllFrames) {
		return toStackTraceString(t, giveAllFrames, -1);
	}
	/**
	 * Behaves like both toStackTraceString(Throwable, boolean) and toStackTraceString(Throwable, int):
	 * it can limit the number of frames in the output and show or hide the frames that are not user frames.
	 *
	 * @param t throwable to get stack trace for
	 * @param giveAllFrames whether all stack frames are returned
	 * @param maxpath largest number of frames to include in the output, negative for no limit
	 * @return the stack trace as a string
	 *
	 * @see #toStackTraceString(Throwable)
	 */
	public static String toStackTraceString(Throwable t, boolean giveAllFrames, int maxpath) {
		HashSet printed = new HashSet();
		StringBuffer buf = new StringBuffer(512);

		buf.append(t).append('\n');
		StackTraceElement[] stack = t.getStackTrace();
		if (stack == null) {
			return buf.append((stringTable[1])).toString();
		}
		if (maxpath < 0) {
			maxpath = Integer.MAX_VALUE;
		}
		int n;
		int stackIx = 0;
		int i = 0;
		for (n = stack.length; i < n && stackIx < maxpath; i++) {
			if (giveAllFrames || StringHelper.isUserFrame(stack[i], false)) {
				buf.append((stringTable[0])).append(stack[i]).append('\n');
				stackIx++;
			}
		}
		// frames left for the causes
		maxpath = maxpath - stackIx;
		if (maxpath > 0) {
			printed.add(t);
			Throwable cause = t.getCause();
			if (cause != null) {
				appendCause(buf, printed, stack, cause, giveAllFrames, maxpath);
			}
		} else {
			if (i != n || t.getCause() != null) {
				buf.append(truncationMarker);
			}
		}
		return buf.toString();
	}
	/**
	 * Recursively dump the cause of an exception, eliding stack elements which overlap those
	 * of the "wrapper" exception.
	 *
	 * @param buf buffer to which the output string should be appended
	 * @param printed exceptions that have been printed already
	 * @param outer stack elements of the wrapper exception
	 * @param t the cause to print
	 * @param giveAllFrames whether all stack frames are printed
	 * @param maxpath number of frames left to print
	 */
	private static void appendCause(StringBuffer buf, HashSet printed, StackTraceElement[] outer, Throwable t, boolean giveAllFrames, int maxpath) {
		assert t != null && outer != null;

		buf.append(causePrefix).append(t).append('\n');
		// Guard against loops
		if (printed.add(t)) {
			StackTraceElement[] stack = t.getStackTrace();
			int m = stack.length - 1;
			int n = outer.length - 1;

			while (m >= 0 && n >= 0 && outer[n].equals(stack[m])) {
				m--; n--;
			}
			int framesInCommon = stack.length - 1 - m;

			int stackIx = 0; // amount we've printed so far
			int i = 0;
			for (; i <= m && stackIx < maxpath; i++) {
				if (giveAllFrames || StringHelper.isUserFrame(stack[i], false)) {
					buf.append((stringTable[0])).append(stack[i]).append('\n');
					stackIx++; // count the frames printed at this level
				}
			}
			String elision = framesInCommon == 0 ? "" : (stringTable[39]) + framesInCommon + (stringTable[41]);

			maxpath = maxpath - stackIx;
			if (maxpath > 0) {
				buf.append(elision);
				Throwable cause = t.getCause();
				if (cause != null) {
					appendCause(buf, printed, stack, cause, giveAllFrames, maxpath);
				}
			} else {
				if (i == m + 1 && t.getCause() == null) {
					buf.append(elision);
				} else {
					buf.append(truncationMarker);
				}
			}
		} else {
			// have already printed this exception
			buf.append((stringTable[42])).append(t).append((stringTable[40]));
		}
	}
	/**
	 * Add short throwable information and the stack trace for an exception and its causes
	 *
	 * @param lines the line buffer
	 * @param t the Throwable whose stack trace we want to display
	 * @param giveAllFrames true to take the lines from StringHelper, false to use the raw stack trace
	 * @param maxDepth the nesting depth of t; lines stop after 20 levels
	 */
	public static void addThrowableLines(ArrayList lines, Throwable t, boolean giveAllFrames, int maxDepth) {
		// Must watch for stack overflow in case of a cyclic Throwable exception
		if (maxDepth > (20)) {
			lines.add((stringTable[11]));
			lines.add((stringTable[12]));
			return;
		}

		// separate into group
		if (maxDepth > 0) {
			lines.add((" "));
		}

		// first line is the name of the exception, with its message at the top level only
		String exceptionDescription = maxDepth > 0 ? causePrefix + t.getClass().getName() : (stringTable[13]) +
			t.getClass().getName() +
			(" ") + t.getMessage();
		lines.add(exceptionDescription);

		// then the message on its own line, a separator and the frames
		lines.add(t.getMessage());
		lines.add((stringTable[11]));

		Object[] stack;
		if (giveAllFrames) {
			stack = StringHelper.stackTraceLines(t, true);
		} else {
			stack = t.getStackTrace();
		}

		int i = 0;
		for (int n = stack.length; i < n; i++) {
			lines.add(stack[i].toString());
		}

		Throwable cause = t.getCause();

		if (cause != null) {
			addThrowableLines(lines, cause, giveAllFrames, maxDepth + 1);
		}
	}
	/**
	 * Add full stack trace description of throwable to a line buffer, including its causes down to a limit.
	 * @param lines the line buffer
	 * @param t the Throwable whose stack trace we want to display
	 * @param giveAllFrames true to take the lines from the formatted stack trace, false to use the raw stack trace
	 * @param maxDepth the nesting depth of t; lines stop after 20 levels
	 */
	public static void addDetailedLines(ArrayList lines, Throwable t, boolean giveAllFrames, int maxDepth) {
		// Must watch for stack overflow in case of a cyclic Throwable exception
		if (maxDepth > (20)) {
			lines.add((stringTable[11]));
			lines.add((stringTable[12]));
			return;
		}

		// separate into group
		if (maxDepth > 0) {
			lines.add((" "));
		}

		// first line is the name of the exception, with its message at the top level only
		String exceptionDescription = maxDepth > 0 ? causePrefix + t.getClass().getName() : (stringTable[13]) +
			t.getClass().getName() +
			(" ") + t.getMessage();
		lines.add(exceptionDescription);

		// then a separator and the frames
		lines.add((stringTable[11]));

		Object[] stack;
		if (giveAllFrames) {
			stack = StringHelper.tokenize(StringHelper.formatStackTrace(t), StringHelper.lineSeparator);
		} else {
			stack = t.getStackTrace();
		}

		int i = 0;
		for (int n = stack.length; i < n; i++) {
			lines.add(stack[i].toString());
		}

		Throwable cause = t.getCause();

		if (cause != null) {
			addDetailedLines(lines, cause, giveAllFrames, maxDepth + 1);
		}
	}
	/**
	 * Helper method in support of delegated methods that throw only specific
	 * declared exceptions. This looks up the type of a thrown exception in
	 * the list of exceptions declared to be thrown. Based on the lookup, it
	 * either rethrows the exception (if it is declared), or throws an
	 * UndeclaredThrowableException (if it is not declared).
	 *
	 * @param method  the method that threw the exception.
	 * @param thr     the exception that that was thrown.
	 * @param message the formatted message for any UndeclaredThrowableException.
	 * @throws Throwable the supplied exception if it may be rethrown
	 * @throws Throwable the wrapping exception if not declared
	 */
	public static void rethrowDeclared(
		Method method, Throwable thr, String message)
		throws Throwable {

		// First, retrieve the list of declared exceptions, as well as
		// the throwable's class (which we'll check against them).
		Class[] declaredExceptions = method.getExceptionTypes();
		Class throwableType = thr.getClass();

			// If the throwable is of one of the two types that are always passed on,
			// rethrow it unchanged.
			if (RuntimeException.class.isAssignableFrom(throwableType) ||
				Error.class.isAssignableFrom(throwableType))
				throw thr;

			// Check each declared exception to see if it is assignable from the
			// throwable's type, meaning it may be rethrown.
			for (int i = 0; i < declaredExceptions.length; i++) {
				if (declaredExceptions[i].isAssignableFrom(throwableType))
					throw thr;
			}
			// if this point is reached then we cannot rethrow the thrown exception, which
			// means we have no choice but to throw it wrapped with an undeclared exception
			throw new UndeclaredThrowableException(thr, message);
	}
	/**
	 * Generate a description of the failure. When asked to describe an
	 * InvocationTargetException with a cause, this method describes the target instead.
	 *
	 * @param t throwable to describe
	 * @return text description of the failure
	 */
	public static String describeThrowable(Throwable t) {
		// describe the target of an InvocationTargetException instead of the wrapper
		if (t instanceof InvocationTargetException && t.getCause() != null) {
			t = t.getCause();
		}

		// Run thru the most common types of exception and describe them in a standard matter
		String detail = safeGetMessage(t);
		if (StringHelper.isEmpty(detail)) {
			detail = t.getClass().toString(); // if no message use class name
		}
		if (t instanceof SAXParseException) {
			// include info regarding where in the file the error occurred
			// note this is usually thrown by the XML parsers
			SAXParseException se = (SAXParseException)t;
			detail = t.getMessage() + (stringTable[34]) + se.getSystemId() + (stringTable[37]) + se.getLineNumber() + ")";
		} else if (t.getClass().getName().endsWith((stringTable[17]))) {
			detail = (stringTable[30]) + detail;
		} else if (t.getClass().getName().endsWith((stringTable[38]))) {
			detail = (stringTable[31]) + detail;
		} else if (t.getClass().getName().endsWith((stringTable[32]))) {
			detail = (stringTable[21]) + detail;
		} else if (t instanceof NumberFormatException) {
			detail = (stringTable[19]) + detail;
		} else if (t instanceof UnsupportedEncodingException ||
			t instanceof IllegalCharsetNameException ||
			t instanceof UnsupportedCharsetException) {
			detail = (stringTable[16]) + detail;
		} else if (t instanceof SocketException) {
			detail = (stringTable[24]) + detail;
		} else if (t instanceof OutOfMemoryError) {
			detail = (stringTable[33]);
		} else if (t instanceof IOException) {
			detail = (stringTable[27]) + detail;
		} else if (t instanceof NoSuchMethodException) {
			detail = (stringTable[35]) + detail;
		} else if (t instanceof ClassNotFoundException) {
			detail = (stringTable[26]) + detail;
		} else if (t instanceof CannotUndoException) {
			if (t.getCause() != null) {
				detail = (stringTable[28]) + describeThrowable(t.getCause());
			} else {
				detail = (stringTable[18]);
			}
		} else if (t instanceof CannotRedoException) {
			if (t.getCause() != null) {
				detail = (stringTable[23]) + describeThrowable(t.getCause());
			} else {
				detail = (stringTable[25]);
			}
		} else if ((t instanceof RuntimeException || t instanceof AssertionError) && !(t instanceof LanvotroException)) {
			// runtime exception or an assert
			boolean otherFrameFound = false;
			if( t instanceof IllegalStateException ) {
				// look at the first 10 frames for one that is not a native frame of the marked classes
				StackTraceElement stack []= t.getStackTrace();
				for( int s=0; s < stack.length && s < 10; s++ ) {
					 if( !stack[s].isNativeMethod() || stack[s].getClassName().indexOf((stringTable[22])) < 0 ) {
						 otherFrameFound = true;
						 break;
					 }
				}
			}
			if( !otherFrameFound ) {
				if (t instanceof NullPointerException) {
					detail = errorPrefix + (stringTable[36]) + (stringTable[29]);
				} else {
					detail = errorPrefix + (stringTable[36]) + t.getClass().getName() + (stringTable[20]) + detail;
				}
			}
		}
		if (t.getCause() != null) {
			if (detail.startsWith(errorPrefix)) {
				// append the cause exception
				detail = detail + (stringTable[36]) + safeToString(t.getCause());
			} else if (t.getCause().getMessage() != null &&
				!safeGetMessage(t.getCause()).equals(detail)) {
				// append the cause message if present and not same as detail
				detail = detail + (stringTable[36]) + safeGetMessage(t.getCause());
			}
		}
		return detail;
	}
	/**
	 * Get the description of the throwable on one line, with new line characters
	 * replaced by spaces.
	 * @param t a thowable to describe as a single string
	 * @return the description of the throwable
	 */
	public static String describeOneLine(Throwable t) {
		String buffer = describeThrowable(t);
		// replace the new lines with spaces
		buffer = buffer.replace('\n', ' ');
		buffer = buffer.replace('\r', ' ');
		return buffer;
	}
	/**
	 * Return the exception message, but do so safely. If the exception's getMessage() method fails
	 * instead return a string naming the failure.
	 * @param t the exception to report on
	 * @return the message of the exception t or a description of why getMessage() failed on the exception
	 */
	public static String safeGetMessage(Throwable t) {
		try {
			return t.getMessage();
		} catch (Throwable failure) {
			return (stringTable[3]) + failure.getClass().getName() + (stringTable[2]);
		}
	}

	/**
	 * Return the localized exception message, but do so safely. If the exception's
	 * getLocalizedMessage() method fails instead return a string naming the failure.
	 *
	 * @param t the exception to report on
	 * @return the localized message of the exception t or a description of why getLocalizedMessage() failed on the exception
	 */
	public static String safeGetLocalizedMessage(Throwable t) {
		try {
			return t.getLocalizedMessage();
		} catch (Throwable failure) {
			return (stringTable[15]) + failure.getClass().getName() + (stringTable[2]);
		}
	}

	/**
	 * Safely produce a toString() representation of a throwable.  If toString() thows,
	 * return a substitute.
	 * @param t a thorwable object
	 * @return A throwable string that is safely produced
	 */
	public static String safeToString(Throwable t) {
		try {
			return t.toString();
		} catch (Throwable failure) {
			return (stringTable[46]) + failure.getClass().getName() + (stringTable[2]);
		}
	}

	/**
	 * Print the stack trace only if you can safely do so.
	 * @param t the exception to report on
	 */
	public static void printStackTraceSafely(Throwable t) {
		try {
			t.printStackTrace();
		} catch (Throwable failure) {
			System.err.println((stringTable[14]) + failure.getClass().getName() + (stringTable[2]));
		}
	}
	/**
	 * Print the stack trace only if you can safely do so.
	 * @param t the exception to report on
	 * @param out the print stream to write the exception to
	 */
	public static void printStackTraceSafely(Throwable t, PrintStream out) {
		try {
			t.printStackTrace(out);
		} catch (Throwable failure) {
			out.print((stringTable[14]) + failure.getClass().getName() + (stringTable[2]));
		}
	}
	/**
	 * Print the stack trace only if you can safely do so.
	 * @param t the exception to report on
	 * @param out the writer to write the exception to
	 */
	public static void printStackTraceSafely(Throwable t, PrintWriter out) {
		try {
			t.printStackTrace(out);
		} catch (Throwable failure) {
			out.print((stringTable[14]) + failure.getClass().getName() + (stringTable[2]));
		}
	}

	private static char[] toXorChars(String s) {
		char[] cloud = s.toCharArray();
		boolean odd = cloud.length < 2;
		if (odd) {
			cloud[0] ^= 25;
		}
		return cloud;
	}

	private static String fromXorChars(char[] cloud) {
		int n, i;
		char[] a = cloud;
		for (i = 0, n = a.length; i < n; ++i) {
			a[i] ^= ((i % 5) == 0) ? 2 :
				((i % 5) == 1) ? 47 :
				((i % 5) == 2) ? 121 :
				((i % 5) == 3) ? 78 : 25;
		}
		return new String(a).intern();
	}
}
