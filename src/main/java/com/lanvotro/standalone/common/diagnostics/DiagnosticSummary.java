package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.types.MethodSignature;
import com.lanvotro.standalone.common.types.TypeRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A named, sorted collection of <code>DiagnosticReport</code> objects
 * together with the registry they belong to.
 *
 */

public class DiagnosticSummary {
	
	private final List items; // a list of DiagnosticReport objects
	private final String name;
	private final int topValue;
	private final DiagnosticRegistry registry;

	/**
	 * Create a new set of diagnostics about a some topic.
	 *
	 * @param diags A list of <code>DiagnosticReport</code> objects that provide
	 * details and perspectives on that diagnostics that are summarized in this
	 * new <code>DiagnosticSummary</code> object.
	 * @param name A name that helps identify the diagnostics that
	 * a user might care about in your application.
	 * @param registry the registry that reporters of this summary use
	 */
	public DiagnosticSummary(Collection diags, String name, DiagnosticRegistry registry) {
		this.items = new ArrayList(diags);
		this.name = name;
		this.registry = registry;
		if (diags.isEmpty()) topValue = 0;
		else {
			Collections.sort(items, DiagnosticReport.BY_LEVEL);
			topValue = ((DiagnosticReport) items.get(0)).getLevel();
		}
	}

	/**
	 * A user-visible name for this summary.
	 */
	public String getName() {
		return name;
	}

	/** A list of <code>DiagnosticReport</code> objects whose presence conforms to the given
	 * criteria, in the order given by <code>DiagnosticReport.BY_LEVEL</code>. Without
	 * a minimum priority this is the stored list itself or a view of it.
	 *
	 * @param maxCount a limit on the number of items to return. Specify
	 * <code>Integer.MAX_VALUE</code> if you don't want to limit the list this
	 * way.
	 *
	 * @param minPriority a minimum severity of items to return. The list returned
	 * by this call will only contain items that have this minimum severity.
	 * Specify 0 if you don't want to limit the list this way.
	 */
	public List filter(int maxCount, int minPriority) {
		if ((minPriority <= 0) && (maxCount >= items.size())) return items;
		else if (minPriority <= 0) return items.subList(0, maxCount)
		;
		List retval = new ArrayList();
		Iterator it = items.iterator();
		while (it.hasNext() && retval.size() < maxCount) {
			DiagnosticReport diag = (DiagnosticReport) it.next();
			if (diag.getLevel() >= minPriority) retval.add(diag);
		}
		return retval;
	}

	public Reporter reporterFor(String name) {
		return registry.reporterFor(name);
	}

	public Reporter reporterFor(String name, TypeRef type) {
		return registry.reporterFor(name, type);
	}

	public Reporter reporterFor(String name, MethodSignature method) {
		return registry.reporterFor(name, method);
	}

	public DiagnosticRegistry getRegistry() {
		return registry;
	}

	public int getTopValue() {
		return topValue;
	}

	public String getText() {
		Reporter reporter = reporterFor(SUMMARY_TEXT);
		Diagnostic diag = reporter.getDiagnostic();
		if (diag == null) return "";
		StringBuffer retval = new StringBuffer();
		List list = diag.asList();
		for (Iterator it = list.iterator(); it.hasNext();) {
			Object obj = it.next();
			retval.append(obj.toString());
		}
		return retval.toString();
	}
	
	private static String SUMMARY_TEXT;
	
	static {
		SUMMARY_TEXT = "summary.text";
	}

	private static char[] toXorChars(String s) {
		char[] cc = s.toCharArray();
		if (cc.length < 2) {
			cc[0] ^= 112;
		}
		;
		return cc;
	}

	private static String decodeString(char[] obfuscated) {
		int len = obfuscated.length;
		for (int i = 0; i < len; i++) {
			char c = obfuscated[i];
			int mask = 112;
			switch (i % 5) {
				case 0:
					mask = 4;
					break;
				case 1:
					mask = 14;
					break;
				case 2:
					mask = 34;
					break;
				case 3:
					mask = 34;
					break;
			}
			c ^= mask;
			obfuscated[i] = c;
		}
		String ret = new String(obfuscated);
		return ret.intern();
	}

}
