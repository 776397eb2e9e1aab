/*
 * Turns message keys into display text from a resource bundle that is loaded on first use, and
 * replaces the product placeholder with the product name. formatDiagnostic builds a positional
 * argument array from a type, a method, a tag and a list of Diagnostic metrics. It then picks a
 * singular or plural pattern, unwraps or drops the optional tag sections, and passes the result to
 * MessageFormat. A missing key never throws; it comes back as the "!" prefix followed by the key.
 */
package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeRef;
import com.lanvotro.standalone.common.util.StringHelper;
import com.lanvotro.standalone.common.util.SystemInfo;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class DiagnosticMessages {
	private static String prefix;
	private static ResourceBundle bundle;
	private static final String productName;
	private static String[] stringTable = {"${product}",
			"com.lanvotro.standalone.common.diagnostics.messages", " while formatting ",
			",number", ".plural", "", "[5:"};

	/**
	 * A missing key raises MissingResourceException here, and both public callers catch it.
	 */
	private static String lookupBundleMessage(String key) {
		if (bundle == null) {
			bundle = ResourceBundle.getBundle(stringTable[1]);
		}

		return StringHelper.replaceAllOccurrences(bundle.getString(key), stringTable[0], productName);
	}

	public static String getMessage(String key) {
		try {
			return lookupBundleMessage(key);
		} catch (MissingResourceException e) {
			// Example: an unknown key "x.y" yields "!x.y". lookupPattern relies on this prefix to
			// tell that a plural pattern is missing.
			return prefix + key;
		}
	}

	public static String formatMessage(String key, Object[] args) {
		try {
			return MessageFormat.format(lookupBundleMessage(key), args);
		} catch (MissingResourceException e) {
			// The arguments are appended as a list, or as "null" when args is null, so the caller
			// still sees what was passed.
			return prefix + key + " " + (args == null ? null : Arrays.asList(args));
		}
	}

	/**
	 * Argument layout: 0 is the qualified type name, 1 the relative name, 2 the package, 3 the
	 * signature types, 4 the method name, 5 the tag, and 6 onward one slot per metric. Any
	 * failure, including a null metrics list, ends in the catch below.
	 */
	public static String formatDiagnostic(String baseKey, MethodSignature method, TypeRef type, String tag, List metrics) {
		Object[] parms = new Object[0];

		try {
			parms = buildFormatArguments(method, type, tag, metrics);
			String pattern = lookupPattern(baseKey, metrics);
			String message = stripOptionalParts(pattern, parms);

			// Metric values fill the arguments from index 6 on, as numbers where the pattern asks for it
			for(int i = 0; i < metrics.size(); ++i) {
				Diagnostic metric = (Diagnostic)metrics.get(i);
				int parmIndex = 6 + i;
				// Example: if the pattern contains "{7,number,#.##}", the second metric is passed
				// as a Double so the number format applies. A plain "{6}" gets the metric's
				// toString instead.
				if (message.indexOf("{" + parmIndex + stringTable[3]) >= 0) {
					parms[parmIndex] = new Double(metric.getValue());
				} else {
					parms[parmIndex] = metric.toString();
				}
			}

			return MessageFormat.format(message, parms);
		} catch (Exception e) {
			// Errors become text made of the exception, the key and the arguments built so far,
			// which is an empty list if building them failed.
			return e.toString() + stringTable[2] + baseKey + " " + (parms == null ? null : Arrays.asList(parms));
		}
	}

	private static Object[] buildFormatArguments(MethodSignature method, TypeRef type, String tag, List metrics) {
		Object[] args = new Object[6 + metrics.size()];
		// Slots left empty by a missing type or method keep this filler instead of null, so
		// MessageFormat does not print "null" for them.
		Arrays.fill(args, stringTable[5]);
		if (type != null) {
			args[0] = type.getQualifiedName();
			args[1] = type.getRelativeName();
			args[2] = type.getPackageName();
		}

		if (method != null) {
			args[3] = method.getSignatureTypes();
			args[4] = method.getName();
		}

		args[5] = tag;
		return args;
	}

	/**
	 * Only the first metric decides plurality. With no metrics, or a singular first metric, the
	 * base key is used.
	 */
	private static String lookupPattern(String baseKey, List metrics) {
		String pattern;
		if (metrics.isEmpty()) {
			pattern = getMessage(baseKey);
		} else if (((Diagnostic)metrics.get(0)).isPlural()) {
			pattern = getMessage(baseKey + stringTable[4]);
			// When the ".plural" variant is missing, getMessage returns it with the "!" prefix, so
			// the base pattern is used instead.
			if (pattern.startsWith(prefix)) {
				pattern = getMessage(baseKey);
			}
		} else {
			pattern = getMessage(baseKey);
		}

		return pattern;
	}

	// Optional sections up to the next ']' are kept without their opening marker when a tag is given, otherwise removed
	private static String stripOptionalParts(String message, Object[] parms) {
		// Each round searches from the start again, because every pass removes the marker it
		// found.
		for(int start = message.indexOf(stringTable[6]); start >= 0; start = message.indexOf(stringTable[6])) {
			int end = message.indexOf(']', start);
			// parms[5] holds the tag, which is null when no tag was given.
			if (parms.length > 5 && parms[5] != null) {
				// The marker is three characters long, hence start + 3. Example: "Done[5: for
				// {5}]" becomes "Done for {5}" with a tag and "Done" without one. If no ']'
				// follows the marker, end is -1 and substring throws; formatDiagnostic turns that
				// into its error text.
				message = message.substring(0, start) + message.substring(start + 3, end) + message.substring(end + 1);
			} else {
				message = message.substring(0, start) + message.substring(end + 1);
			}
		}

		return message;
	}

	static {
		prefix = "!";
		productName = SystemInfo.isDebugEnabled ? "Lanvotro" : "Lanvotro";
	}

	// Strings shorter than two characters get an extra XOR on their first character
	private static char[] toXorChars(String s) {
		char[] buff = s.toCharArray();
		if (buff.length < 2) {
			buff[0] = (char)(buff[0] ^ 0x3e);
		}

		return buff;
	}

	// XORs each character with a key repeating every five positions
	private static String decodeString(char[] chars) {
		int length = chars.length;

		for(int i = 0; i < length; ++i) {
			byte baseVal;
			switch(i % 5) {
			case 0:
				baseVal = 50;
				break;
			case 1:
				baseVal = 89;
				break;
			case 2:
				baseVal = 23;
				break;
			case 3:
				baseVal = 50;
				break;
			default:
				baseVal = 62;
			}

			chars[i] = (char)(chars[i] ^ baseVal);
		}

		return (new String(chars)).intern();
	}
}
