/*
 * Mutable pair of a name and a long timestamp, both set by the constructor.
 */
package com.lanvotro.standalone.common.util;

class NameStamp {
	String name;

	long timestamp;

	NameStamp(String name, long timestamp) {
		this.name = name;
		this.timestamp = timestamp;
	}
}
