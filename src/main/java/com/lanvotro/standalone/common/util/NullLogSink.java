/*
 * LogSink that discards everything: log, reset and every setter do nothing, isEnabled reports
 * false and getText returns an empty string.
 */
package com.lanvotro.standalone.common.util;

class NullLogSink implements LogSink {
	public void reset() {
	}

	public void log(String text, int level) {
	}

	public void setEnabled(boolean enabled) {
	}

	public boolean isEnabled() {
		return false;
	}

	public void setRatio(double ratio) {
	}

	public void setName(String name) {
	}

	public void setLevel(int level) {
	}

	public void setTag(String tag) {
	}

	public String getText() {
		return "";
	}
}
