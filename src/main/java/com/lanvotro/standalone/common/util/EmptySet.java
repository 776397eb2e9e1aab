/*
 * Read-only set that is always empty: iteration yields nothing, size is zero and nothing is
 * contained.
 */
package com.lanvotro.standalone.common.util;

import java.util.AbstractSet;
import java.util.Iterator;

class EmptySet extends AbstractSet {
	public Iterator iterator() {
		return java.util.Collections.emptyIterator();
	}

	public int size() {
		return 0;
	}

	public boolean contains(Object o) {
		return false;
	}
}
