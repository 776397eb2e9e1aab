package com.lanvotro.standalone.common.util;

import java.util.AbstractSet;
import java.util.Iterator;

class EmptySet extends AbstractSet {
	public Iterator iterator() {
		return new SetIterator(this);
	}

	public int size() {
		return 0;
	}

	public boolean contains(Object o) {
		return false;
	}
}
