/*
 * An ArrayList whose add methods skip any element that contains already finds, so equal elements
 * are kept only once.
 */
package com.lanvotro.standalone.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * UniqueList is a helper since by default Java does not automatically exclude duplicate values.
 */
public class UniqueList extends ArrayList {

	public UniqueList() {
	}

	public boolean add(Object o) {
		return !super.contains(o) && super.add(o);
	}

	public void add(int index, Object element) {
		if (!super.contains(element)) {
			super.add(index, element);
		}
	}

	/**
	 * offset keeps inserted items in their original order. For example, [a,b] with
	 * addAll(1,[c,a,d]) gives [a,c,d,b].
	 */
	public boolean addAll(int index, Collection c) {
		int offset = 0;
		Iterator iter = c.iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (!super.contains(obj)) {
				super.add(index + offset, obj);
				offset++;
			}
		}
		return offset > 0;
	}

	public boolean addAll(Collection c) {
		boolean changed = false;
		Iterator iter = c.iterator();
		while (iter.hasNext()) {
			// add comes first so the || never skips calling it.
			changed = add(iter.next()) || changed;
		}
		return changed;
	}

}
