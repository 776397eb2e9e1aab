/*
 * Captures a Throwable, or a bare stack, as a Diagnostic that records its class, localized
 * message, stack frames as StackFrameInfo and, recursively, its cause. toString builds a one-line
 * summary that shows at most two frames and then the cause's own summary. toXml writes a
 * "diagnostic" element with "frame" children and the cause as a nested "diagnostic" element.
 * fromXml reads that form back through the private constructor. The numeric value is always NaN.
 */
package com.lanvotro.standalone.common.diagnostics;

import com.lanvotro.standalone.common.types.TypeRef;
import com.lanvotro.standalone.common.util.ArrayUtil;
import com.lanvotro.standalone.common.util.EscapeUtil;
import com.lanvotro.standalone.common.util.ThrowableUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A {@link Diagnostic} describing an exception or error, as reported through
 * a {@link Reporter}. It keeps the error's type, message, stack frames and
 * cause, and can be converted to and from XML.
 */

public class ThrowableDiagnostic implements Diagnostic {

	private final TypeRef type;
	private final String detail;
	private final StackFrameInfo[] frames;
	private final ThrowableDiagnostic cause;
	private final String message;

	/**
	 * Message-only form: because the type stays null, toString returns just the message.
	 */
	public ThrowableDiagnostic(String message) {
		this(message, (Throwable) null);
	}

	/**
	 * Create a new Diagnostic for an error that has been generated or 
	 * cought somewhere.
	 *
	 * @param prefix a message about the error that this <code>ThrowableDiagnostic</code> 
	 * will be used to report on. May be <code>null<code> if this diagnostic
	 * is being used to appended to or or used to wrap and rethrow an exception that
	 * you want to add more information to.
	 *
	 * @param problem The error, exception or other subtype of {@link Throwable}
	 * that you are creating this diagnostic to describe, or <code>null</code>.
	 */
	public ThrowableDiagnostic(String prefix, Throwable problem) {
		// The prefix is stored as given, even when it is null.
		this.message = prefix;
		if (problem == null) {
			this.type = null;
			this.detail = null;
			this.frames = new StackFrameInfo[0];
			this.cause = null;
		} else {
			this.type = TypeRef.ofClass(problem.getClass());
			this.detail = ThrowableUtils.safeGetLocalizedMessage(problem);
			this.frames = framesOf(problem.getStackTrace());
			ThrowableDiagnostic tmp;
			// The cause is converted recursively with a null prefix. Any Throwable raised while
			// doing so is swallowed and the cause is dropped, so a failure in the cause chain does
			// not stop this diagnostic from being built.
			try {
				tmp = (problem.getCause() == null) ? null : new ThrowableDiagnostic(null, problem.getCause());
			} catch (Throwable t) {
				tmp = null;
			}
			this.cause = tmp;
		}
	}

	/**
	 * Stack-only form: when a stack is given, the type is set to java.lang.Throwable so that
	 * toString takes the detailed branch. Detail and cause are always null here.
	 */
	public ThrowableDiagnostic(String prefix, StackTraceElement[] stack) {
		this.message = prefix;
		if (stack == null) {
			this.type = null;
			this.frames = new StackFrameInfo[0];
		} else {
			this.type = TypeRef.of(THROWABLE_UNKNOWN_TYPE);
			this.frames = framesOf(stack);
		}
		this.detail = null;
		this.cause = null;
	}

	/**
	 * A null stack gives an empty array, so the public constructors never leave frames null.
	 */
	private static StackFrameInfo[] framesOf(StackTraceElement[] stack) {
		if (stack != null) {
			StackFrameInfo[] frames = new StackFrameInfo[stack.length];
			for (int i = 0; i < frames.length; i++) {
				StackTraceElement elem = stack[i];
				frames[i] = new StackFrameInfo(elem.getClassName(), elem.getMethodName(), elem.getLineNumber());
			}
			return frames;
		} else {
			return new StackFrameInfo[0];
		}
	}

	/**
	 * Used only by fromXml; the type arrives as a qualified name and is turned into a TypeRef
	 * here.
	 */
	private ThrowableDiagnostic(String message, String type, String detail, StackFrameInfo[] frames, ThrowableDiagnostic cause) {
		this.message = message;
		this.type = (type == null) ? null : TypeRef.of(type);
		this.detail = detail;
		this.frames = frames;
		this.cause = cause;
	}

	/**
	 * With message M, type T, detail D and one frame F, this builds M (T: "D" at F). The
	 * parenthesis opened by the message separator is closed at the end only when a message exists.
	 */
	public String toString() {
		if (type != null) {
			StringBuffer retval = new StringBuffer();
			if (message != null) retval.append(message).append(THROWABLE_MESSAGE_SEPARATOR);
			retval.append(type.getRelativeName());
			if (detail != null) {
				retval.append(THROWABLE_DETAIL_SEPARATOR).append(detail).append('"');
			}
			// Only the first two frames are printed, however deep the stack is.
			if (frames != null && frames.length >= 1) {
				retval.append(THROWABLE_FRAME_SEPARATOR).append(frames[0]);
				if (frames.length >= 2) retval.append(THROWABLE_FRAME_SEPARATOR).append(frames[1]);
			}
			// The cause prints through its own toString. Since causes are built with a null
			// message, they add no parentheses of their own.
			if (cause != null) retval.append(THROWABLE_CAUSE_SEPARATOR).append(cause);
			if (message != null) retval.append(")");
			return retval.toString();
		} else if (message != null)
			return message;
		else
			return THROWABLE_UNKNOWN;
	}

	public static final String typeTag = "throwable";
	private static final String messageAttr = "message";
	private static final String typeAttr = "type";
	private static final String detailAttr = "detail";
	private static final String frameTag = "frame";
	private static final String frameTypeAttr = "class";
	private static final String frameMethodAttr = "method";
	private static final String frameLineAttr = "line";
	private static final String THROWABLE_UNKNOWN_TYPE = "java.lang.Throwable";
	private static final String elementTag = "diagnostic";
	private static final String THROWABLE_DETAIL_SEPARATOR = ": \"";
	private static final String THROWABLE_MESSAGE_SEPARATOR = " (";
	private static final String THROWABLE_FRAME_SEPARATOR = " at ";
	private static final String THROWABLE_CAUSE_SEPARATOR = ", caused by ";
	private static final String THROWABLE_UNKNOWN = "unknown error";
	private static final String kindAttr = "kind";
	private static final String textAttr = "text";

	private static char[] toXorChars(String s) {
		char[] cc = s.toCharArray();
		if (cc.length < 2) {
			cc[0] ^= 93;
		}
		;
		return cc;
	}

	private static String decodeString(char[] obfuscated) {
		int len = obfuscated.length;
		for (int i = 0; i < len; i++) {
			char c = obfuscated[i];
			int mask = 93;
			switch (i % 5) {
				case 0:
					mask = 49;
					break;
				case 1:
					mask = 39;
					break;
				case 2:
					mask = 52;
					break;
				case 3:
					mask = 20;
					break;
			}
			c ^= mask;
			obfuscated[i] = c;
		}
		String ret = new String(obfuscated);
		return ret.intern();
	}

	/**
	 * An error carries no number, so NaN is returned.
	 */
	public double getValue() {
		return Double.NaN;
	}

	public List asList() {
		return Collections.singletonList(this);
	}

	/**
	 * The type and detail attributes are written only when a type exists. Null frame types or
	 * methods and non-positive lines are left out of each frame element. The text attribute holds
	 * the escaped toString, and the cause is appended as the last child.
	 */
	public Element toXml(Document dom) {
		Element diag = dom.createElement(elementTag);
		diag.setAttribute(kindAttr, typeTag);
		if (message != null) diag.setAttribute(messageAttr, ReportedMetric.escape(message));
		if (type != null) {
			diag.setAttribute(typeAttr, EscapeUtil.escapeUnicode(type.getQualifiedName()));
			if (detail != null) {
				diag.setAttribute(detailAttr, ReportedMetric.escape(detail));
			}
		}
		for (int i = 0; i < frames.length; i++) {
			Element frame = dom.createElement(frameTag);
			if (frames[i].type != null) {
				frame.setAttribute(frameTypeAttr, frames[i].type.getQualifiedName());
			}
			if (frames[i].method != null) {
				frame.setAttribute(frameMethodAttr, frames[i].method);
			}
			if (frames[i].line > 0) {
				frame.setAttribute(frameLineAttr, String.valueOf(frames[i].line));
			}
			diag.appendChild(frame);
		}
		diag.setAttribute(textAttr, EscapeUtil.escapeUnicode(toString()));
		if (cause != null) diag.appendChild(cause.toXml(dom));
		return diag;
	}

	public static ThrowableDiagnostic fromXml(Element diag) {
		// getElementsByTagName searches every descendant in document order. item(0) is therefore
		// this element's direct cause child, because toXml writes no other nested diagnostic
		// element ahead of it; deeper causes are rebuilt by the recursive call.
		NodeList causeElems = diag.getElementsByTagName(elementTag);
		ThrowableDiagnostic cause;
		if (causeElems == null || causeElems.getLength() <= 0) cause = null;
		else cause = fromXml((Element) causeElems.item(0));
		// This search also reaches frames belonging to nested causes. The parent check keeps only
		// the frames written directly under this element.
		NodeList frameElems = diag.getElementsByTagName(frameTag);
		StackFrameInfo[] frames;
		if (frameElems != null) {
			List frameList = new ArrayList();
			for (int i = 0; i < frameElems.getLength(); i++) {
				Element frameElem = (Element) frameElems.item(i);
				if (frameElem.getParentNode() != diag) continue;
				String type = nullIfEmpty(frameElem.getAttribute(frameTypeAttr));
				String method = nullIfEmpty(frameElem.getAttribute(frameMethodAttr));
				// A missing line attribute reads as an empty string, which fails to parse and
				// becomes 0.
				int line = parseIntOrZero(frameElem.getAttribute(frameLineAttr));
				frameList.add(new StackFrameInfo(type, method, line));
			}
			frames = (StackFrameInfo[]) frameList.toArray(new StackFrameInfo[frameList.size()]);
		} else
			frames = new StackFrameInfo[0];
		// Absent attributes come back as empty strings and are mapped to null, matching the nulls
		// that toXml skipped. The text attribute is ignored, because toString regenerates it.
		return new ThrowableDiagnostic(
				nullIfEmpty(EscapeUtil.unescape(diag.getAttribute(messageAttr))),
				nullIfEmpty(EscapeUtil.unescape(diag.getAttribute(typeAttr))),
				nullIfEmpty(EscapeUtil.unescape(diag.getAttribute(detailAttr))),
				frames,
				cause
		);
	}

	private static String nullIfEmpty(String s) {
		if (s == null || s.length() == 0)
			return null;
		else
			return s;
	}

	private static int parseIntOrZero(String s) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean isPlural() {
		return false;
	}

	public ThrowableDiagnostic getCause() {
		return cause;
	}

	public TypeRef getType() {
		return type;
	}

	public String getDetail() {
		return detail;
	}

	public String getMessage() {
		return message;
	}

	public StackFrameInfo[] getFrames() {
		return frames;
	}

	/**
	 * Only message, type and detail are mixed in, using a multiplier of 17. Frames and cause are
	 * left out, which keeps the hash consistent with equals, since equals compares at most the
	 * first frame.
	 */
	public int hashCode() {
		int retval = 0;
		if (message != null) retval = message.hashCode();
		if (type != null) retval = retval * 17 + type.hashCode();
		if (detail != null) retval = retval * 17 + detail.hashCode();
		return retval;
	}

	/**
	 * Message, type and detail are compared null-safely. If either side has no frames, those three
	 * fields decide the result; otherwise only the first frames are compared. Causes are never
	 * compared.
	 */
	public boolean equals(Object o) {
		if (o instanceof ThrowableDiagnostic) {
			ThrowableDiagnostic that = (ThrowableDiagnostic) o;
			if (!ArrayUtil.equalsNullSafe(this.message, that.message)) {
				return false;
			} else if (!ArrayUtil.equalsNullSafe(this.type, that.type)) {
				return false;
			} else if (!ArrayUtil.equalsNullSafe(this.detail, that.detail)) {
				return false;
			} else if (frames == null || that.frames == null) {
				return true;
			} else if (frames.length == 0 || that.frames.length == 0) {
				return true;
			} else return this.frames[0].equals(that.frames[0]);
		} else
			return false;
	}

}
