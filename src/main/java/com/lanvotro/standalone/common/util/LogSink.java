package com.lanvotro.standalone.common.util;

/**
 * A target that log text is written to.
 */
interface LogSink {
	void reset();

	/**
	 * The level passed with each text is an int whose meaning implementations define.
	 */
	void log(String text, int level);

	void setEnabled(boolean enabled);

	boolean isEnabled();

	void setRatio(double ratio);

	void setName(String name);

	void setLevel(int level);

	void setTag(String tag);

	String getText();
}
