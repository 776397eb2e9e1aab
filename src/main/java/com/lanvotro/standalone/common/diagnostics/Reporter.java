package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeRef;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * <p>
 * Convenience class used for reporting a {@link Diagnostic} to a
 * {@link DiagnosticRegistry}. The registry is an application-wide static
 * singleton that reporters report to by default.
 * </p>
 *
 * <p>
 * Diagnostic entries are reported using a key that is a <code>String</code>
 * describing the diagnostic's usage, and an optional key that is a <code>TypeRef</code> 
 * or <code>MethodSignature</code> that represents the program type or method
 * that the message is associated with. This example uses
 * <code>Reporter</code> to help debug a code sample:
 * </p>
 *
 * <pre>
 *   Reporter reporter = Reporter.of("foo"); 
 *   try {
 *     reporter.reportValue(5);
 *     doSomething();
 *     reporter.reportText("looks good!");
 *   }
 *   catch (Exception e) {
 *     reporter.reportError("it looks like something went wrong", e);
 *     throw e;
 *   }
 * </pre>
 * <p>
 * Calling <code>Reporter.getAll()</code> will then return a map of your
 * reporter's key to the last diagnostic you reported to it.
 * </p>
 * <p>
 * <code>Reporter</code> can also store and retrieve {@link CompositeValue}
 * objects holding several reported values. The composite value is created
 * automatically when you append more than one value to a key. For example,
 * consider this change to the preceding code sample:
 * </p>
 *
 * <pre>
 *   Reporter reporter = Reporter.of("foo"); 
 *   try {
 *     reporter.reportValue(5);
 *     doSomething();
 *<b>     reporter.append(ofText("got here"));</b>
 *     doSomethingElse()
 *     reporter.append(ofText("now we've got here"))
 *     reporter.appendText("looks good!");
 *   }
 *   catch (Exception e) {
 *     reporter.reportError("it looks like something went wrong", e);
 *     throw e;
 *   }
 * </pre>
 * <p>
 * This results in a composite value holding the value 5 and the three texts.
 * The first value that was reported with reportValue() remains;
 * with append() we are adding to the current list of values being reported
 * rather than resetting to a new value.
 * </p>
 * <p>
 * Using {@link #of(String, com.lanvotro.standalone.common.types.TypeRef)}
 * or {@link #of(String, com.lanvotro.standalone.common.types.MethodSignature)}
 * instead of <code>of(String)</code> ties the reported diagnostics to the
 * program type or method they describe, so that they can be retrieved by it.
 * </p>
 */

public class Reporter {

	/** A numeric diagnostic with a value of zero. */
	public static final Diagnostic ZERO = new NumericValue(0.0);

	static final DiagnosticRegistry registry = new DiagnosticRegistry();

	private final DiagnosticRegistry owner;

	private final ProfileKey key;

	/**
	 * Create a new reporter with this name in the global registry.
	 *
	 * @param name A non-null String that is generic to how the reported
	 * value was used or what it means, such as "pass count" or "length".
	 */
	public static Reporter of(String name) {
		return registry.reporterFor(name);
	}

	/**
	 * Create a new reporter with this name and this TypeRef in the global
	 * registry.
	 *
	 * @param name A non-null String that is generic to how the reported
	 * value was used or what it means, such as "pass count" or "length"
	 * @param type a {@link TypeRef} that represents the elemment that was
	 * being reported on -- that is, the one that reportValue() or similarly
	 * report*() methods were called against.
	 */
	public static Reporter of(String name, TypeRef type) {
		return registry.reporterFor(name, type);
	}

	/**
	 * Create a new reporter with this name and this MethodSignature in the
	 * global registry.
	 *
	 * @param name A non-null String that is generic to how the reported
	 * value was used or what it means, such as "pass count" or "length"
	 * @param method a {@link MethodSignature} that represents the method
	 * that was being reported on -- that is, the one that reportValue() or
	 * similarly report*() methods were called against.
	 */
	public static Reporter of(String name, MethodSignature method) {
		return registry.reporterFor(name, method);
	}

	/**
	 * Report a diagnostic under this reporter's key, replacing the one
	 * reported before.
	 */
	public void register(Diagnostic value) {
		owner.put(key, value);
	}

	/**
	 * Report a new numeric value that is named after this
	 * <code>Reporter</code>, which may be of interest.
	 */
	public void reportValue(double d) {
		register(new NumericValue(d));
	}

	/**
	 * Report a new text value that is named after this
	 * <code>Reporter</code>, which may be of interest.
	 */
	public void reportText(String s) {
		if (s != null)
			register(new StringMetric(s));
	}

	/**
	 * Report a new error that is named after this
	 * <code>Reporter</code>, which may be of interest.
	 * <em>prefix</em> is string data that describes what event caused
	 * <em>problem</em> to be generated (or caught or observed) -- for instance,
	 * "Failure to parse XML".
	 */
	public void reportError(String prefix, Throwable problem) {
		register(new ThrowableDiagnostic(prefix, problem));
	}

	/**
	 * Report a ratio of count to total values, such as for observations like
	 * "8 of 10 conditions in this program are covered by tests".
	 * The numerical value of a ratio is defined as <code>count / total</code>.
	 *
	 * @param count The number of things observed that are of interest, such
	 * as covered lines or branches.
	 * @param total The total number of things that may or may not be of
	 * interest, such as lines or branches in a program.
	 */
	public void reportRatio(int count, int total) {
		register(new FractionDiagnostic(count, total));
	}

	/**
	 * Add a new diagnotic value to a list associated with this key. The value
	 * of the diagnostic is not used to determine uniqueness -- that is, appending
	 * 1D twice will result in a list of two values.
	 * Note that the value is added to but not removed from the list
	 * managed for this key, so should the values reported by this reporter be come
	 * unwieldy, they have to be explicitly cleared using
	 * {@link #getRegistry()}.{@link DiagnosticRegistry#clear()}.
	 *
	 * @param value the Diagnostic to register
	 */
	public void append(Diagnostic value) {
		Diagnostic existing = owner.get(key);
		if (existing == null)
			owner.put(key, value);
		else {
			if (existing instanceof CompositeValue)
				((CompositeValue) existing).addChild(value);
			else {
				CompositeValue list = new CompositeValue();
				list.addChild(existing);
				list.addChild(value);
				owner.put(key, list);
			}
		}
	}

	/**
	 * Add a new diagnotic value to a list associated with this key unless
	 * it is equal, as per <code>equals()</code>, to the value already reported
	 * or to one already in that list. A null value is ignored once something
	 * has been reported. This is useful when you know that a message will be
	 * generated often but it is only interesting to see its content when it
	 * changes, as in a state machine.
	 *
	 * @param value the Diagnostic to register if it is unique
	 *
	 * @see #append(Diagnostic)
	 */
	public void appendUnique(Diagnostic value) {
		Diagnostic existing = owner.get(key);
		if (existing == null)
			owner.put(key, value);
		else {
			if (value == null || value.equals(existing))
				return;
			else {
				if (existing instanceof CompositeValue) {
					CompositeValue list = (CompositeValue) existing;
					if (!list.asList().contains(value))
						list.addChild(value);
				} else {
					CompositeValue list = new CompositeValue();
					list.addChild(existing);
					list.addChild(value);
					owner.put(key, list);
				}
			}
		}
	}

	/**
	 * Append a new message to this key's text meaning that this message might
	 * add to what has already been reported, but it will not reset it.
	 *
	 * @param s a message to append to this key's current list of reported values
	 */
	public void appendText(String s) {
		if (s != null)
			append(new StringMetric(s));
	}

	/**
	 * Append a new unique message to this key's text meaning that this message might
	 * add to what has already been reported, but it will not reset it, unless an
	 * equal value has already been reported.
	 *
	 * @param s a message to append to this key's current list of reported values
	 */
	public void appendUniqueText(String s) {
		if (s != null)
			appendUnique(new StringMetric(s));
	}

	/**
	 * Append a new error to this key's list of values being reported meaning
	 * that this error might add to what has already been reported, but it
	 * will not reset it.
	 *
	 * @param prefix a label for this error; this will not be dropped
	 * if repeated like appendUnique(...) would.
	 * @param problem a problem to append to the current list of values
	 * associated with this key.
	 */
	public void appendError(String prefix, Throwable problem) {
		append(new ThrowableDiagnostic(prefix, problem));
	}

	/**
	 * Retrieve the last report that was added by this reporter.
	 *
	 * @return null if no report has been made, otherwise the value most
	 * recently reported by this reporter.
	 */
	public Diagnostic getDiagnostic() {
		return owner.get(key);
	}

	Reporter(ProfileKey key, DiagnosticRegistry owner) {
		this.key = key;
		this.owner = owner;
	}

	public static final String DEFAULT_NAME = "default";

	public static final String DEFAULT_SCOPE = "global";

	/**
	 * Return the global registry that reporters are added to.
	 */
	public static DiagnosticRegistry getRegistry() {
		return registry;
	}

	/** Retrieve the last value reported for every report key and its value. */
	public static Map getAll() {
		return registry.getAll();
	}

	/**
	 * Retrieve the last value reported for every report key that has the
	 * given name and its value.
	 */
	public static Map filterByName(String name) {
		return registry.filterByName(name);
	}

	/**
	 * Retrieve the last value reported for every report key that has the
	 * given TypeRef and its value.
	 */
	public static Map filterByType(TypeRef type) {
		return registry.filterByType(type);
	}

	/**
	 * Retrieve the last value reported for every report key that has this
	 * <code>name</code> and this type combination and its value.
	 *
	 * @param name A non-null String
	 * @param type a {@link TypeRef} that represents the elemment that was
	 * being reported on -- that is, the one that reportValue() or similarly
	 * report*() methods were called against.
	 */
	public static Map filterByNameAndType(String name, TypeRef type) {
		return registry.filterByNameAndType(name, type);
	}

	/**
	 * Retrieve the last value reported for every report key that has the
	 * given MethodSignature and its value.
	 */
	public static Map filterByMethod(MethodSignature method) {
		return registry.filterByMethod(method);
	}

	/**
	 * Remove all values that have been reported.
	 */
	public static void clearAll() {
		registry.clear();
	}

	/**
	 * Create a new Diagnostic holding some text.
	 *
	 * @param s a String that describes a diagnostic
	 * @return null if <code>s</code> is null
	 */
	public static Diagnostic ofText(String s) {
		return (s == null) ? null : new StringMetric(s);
	}

	/**
	 * Create a new Diagnostic holding some number.
	 *
	 * @param d a a number that describes a diagnostic
	 */
	public static Diagnostic ofValue(double d) {
		return new NumericValue(d);
	}

	/**
	 * Create a new Diagnostic from a previously-generated snippet of XML that
	 * you would have gotten from {@link Diagnostic#toXml(org.w3c.dom.Document)}.
	 * @param e the element to read the diagnostic from
	 */
	public static Diagnostic fromXml(Element e) {
		String type = e.getAttribute(strings[1]);
		if (type.length() == 0)
			return new StringMetric(strings[5]);
		else if (type.equals(strings[7]))
			return StringMetric.fromXml(e);
		else if (type.equals(strings[8]))
			return NumericValue.fromXml(e);
		else if (type.equals(strings[4]))
			return FractionDiagnostic.fromXml(e);
		else if (type.equals(strings[3]))
			return ThrowableDiagnostic.fromXml(e);
		else if (type.equals(strings[2]))
			return CompositeValue.fromXml(e);
		else if (type.equals(strings[4]))
			return FractionDiagnostic.fromXml(e);
		else if (type.equals(strings[0]))
			return ReportedMetric.fromXml(e);
		else
			return new StringMetric(strings[6] + type);
	}

	private static String[] strings;

	private static char[] toXorChars(String s) {
		char[] cc = s.toCharArray();
		if (cc.length < 2) {
			cc[0] ^= 95;
		}
		;
		return cc;
	}

	private static String decodeString(char[] obfuscated) {
		int len = obfuscated.length;
		for (int i = 0; i < len; i++) {
			char c = obfuscated[i];
			int mask = 95;
			switch (i % 5) {
				case 0:
					mask = 75;
					break;
				case 1:
					mask = 91;
					break;
				case 2:
					mask = 90;
					break;
				case 3:
					mask = 49;
					break;
			}
			c ^= mask;
			obfuscated[i] = c;
		}
		String ret = new String(obfuscated);
		return ret.intern();
	}

	static {
		strings = new String[]{
				/* 0 */ "metric",
				/* 1 */ "kind",
				/* 2 */ "composite",
				/* 3 */ "throwable",
				/* 4 */ "ratio",
				/* 5 */ "Diagnostic without kind",
				/* 6 */ "Unknown diagnostic kind: ",
				/* 7 */ "string",
				/* 8 */ "number",};
	}
}
