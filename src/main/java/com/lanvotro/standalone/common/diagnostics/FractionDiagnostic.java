/*
 * Holds a count-out-of-total ratio as a Diagnostic, prints it as a fraction with a whole-number
 * percentage, and writes it to or reads it from a DOM element. Only the count and total attributes
 * are read back from XML; the ratio and text are recomputed from them.
 */
package com.lanvotro.standalone.common.diagnostics;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FractionDiagnostic implements Diagnostic {

	private final int count;
	private final int total;

	/**
	 * Negative values and a count above the total are rejected, so the ratio always lies between 0
	 * and 1; a 0/0 pair is allowed.
	 */
	public FractionDiagnostic(int count, int total) {
		if ((count < 0) || (total < 0) || (count > total))
			throw new IllegalArgumentException(count + " " + total);
		this.count = count;
		this.total = total;
	}

	public static final String typeTag = "ratio";
	private static final NumberFormat percentFormat = new DecimalFormat("0%");


	public String toString() {
		// For count 3 and total 4 this gives "3/4 (75%)"; the "0%" pattern rounds to a whole
		// percent.
		return count + "/" + total + strings[7] + percentFormat.format(getRatio()) + ")";
	}

	public double getRatio() {
		// A zero total yields 0 rather than NaN, so 0/0 reports 0.
		return total == 0 ? 0 : (double) count / (double) total;
	}

	public int getTotal() {
		return total;
	}

	public int getCount() {
		return count;
	}

	public List asList() {
		return Collections.singletonList(this);
	}

	public Element toXml(Document dom) {
		Element diag = dom.createElement(strings[6]);
		diag.setAttribute(strings[4], typeTag);
		diag.setAttribute(strings[0], String.valueOf(count));
		diag.setAttribute(strings[1], String.valueOf(total));
		diag.setAttribute(strings[5], String.valueOf(getRatio()));
		diag.setAttribute(strings[3], toString());
		return diag;
	}

	/**
	 * A missing or non-numeric attribute, or a pair the constructor rejects, is caught and turned
	 * into a StringMetric holding "Invalid ratio: " plus the raw strings, so bad input never
	 * throws here.
	 */
	public static Diagnostic fromXml(Element diag) {
		String countStr = diag.getAttribute(strings[0]);
		String totalStr = diag.getAttribute(strings[1]);
		try {
			int count = Integer.parseInt(countStr);
			int total = Integer.parseInt(totalStr);
			return new FractionDiagnostic(count, total);
		} catch (Exception e) {
			return new StringMetric(strings[2] + countStr + "/" + totalStr);
		}
	}

	public boolean isPlural() {
		return false;
	}

	public double getValue() {
		return getRatio();
	}

	public int hashCode() {
		// Count is shifted into the upper 16 bits and OR-ed with total, so 3/4 hashes to 3*65536+4
		// = 196612; equal pairs always hash alike.
		return (count << 16) | total;
	}

	public boolean equals(Object o) {
		if (o instanceof FractionDiagnostic) {
			FractionDiagnostic that = (FractionDiagnostic) o;
			return this.count == that.count && this.total == that.total;
		} else
			return false;
	}


	private static String[] strings;

	private static char[] toXorChars(String s) {
		char[] cc = s.toCharArray();
		if (cc.length < 2) {
			cc[0] ^= 15;
		}
		;
		return cc;
	}

	private static String decodeString(char[] obfuscated) {
		int len = obfuscated.length;
		for (int i = 0; i < len; i++) {
			char c = obfuscated[i];
			int mask = 15;
			switch (i % 5) {
				case 0:
					mask = 40;
					break;
				case 1:
					mask = 33;
					break;
				case 2:
					mask = 58;
					break;
				case 3:
					mask = 47;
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
				/* 0 */ "count",
				/* 1 */ "total",
				/* 2 */ "Invalid ratio: ",
				/* 3 */ "text",
				/* 4 */ "kind",
				/* 5 */ "value",
				/* 6 */ "diagnostic",
				/* 7 */ " (",};
	}
}
