/*
 * A MultiMap whose put and putAll overloads all throw UnsupportedOperationException, so no entries
 * can be added through them.
 */
package com.lanvotro.standalone.common.util;

import java.util.Collection;

/**
 * A MultiMap that stays empty.
 */
class EmptyMultiMap extends MultiMap {
	public void put(Object key, Object value) {
		throw new UnsupportedOperationException();
	}

	public void putAll(MultiMap othermap) {
		throw new UnsupportedOperationException();
	}

	public void putAll(Object key, Collection values) {
		throw new UnsupportedOperationException();
	}
}
