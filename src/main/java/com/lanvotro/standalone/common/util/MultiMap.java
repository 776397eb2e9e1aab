/*
 * Keeps a HashMap from each key to a set of distinct values. Writers create a key's set on first
 * use through newSet, and readers get that live set or null. Emptied sets stay in the map, so a
 * key can still count after its last value is removed.
 */
package com.lanvotro.standalone.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class MultiMap {

	public static final MultiMap EMPTY = new EmptyMultiMap(
			);

	public int keyCount() {
		return map.size();
	}

	public void put(Object key, Object value) {
		Set set = get(key);

		if (set == null) {
			set = newSet();
			map.put(key, set);
		}

		set.add(value);
	}

	public boolean containsEntry(Object key, Object value) {
		Set set = get(key);
		if (set == null)
			return false;
		return set.contains(value);
	}

	/**
	 * Returns the stored set itself, or null for an unknown key, so changes to the returned set
	 * change the map.
	 */
	public Set get(Object key) {
		return (Set) map.get(key);
	}

	public Set keys() {
		return map.keySet();
	}

	public Set entries() {
		return map.entrySet();
	}

	public void putAll(MultiMap othermap) {
		for (Object key : othermap.keys()) {
			Set values = othermap.get(key);
			if (values != null)
				for (Object value : values)
					put(key, value);

		}

	}

	public void putAll(Object key, Collection values) {
		Set set = get(key);

		if (set == null) {
			set = newSet();
			map.put(key, set);
		}

		set.addAll(values);
	}

	/**
	 * Flattens every set into one list, so a value held under two keys appears twice; allValues
	 * drops such repeats.
	 */
	public Collection values() {
		ArrayList list = new ArrayList();

		for (Object value : map.values())
			list.addAll((Collection) value);

		return list;
	}

	public Set allValues() {
		Set set = new HashSet();
		set.addAll(values());
		return set;
	}

	public boolean remove(Object key, Object value) {
		Set set = (Set) map.get(key);

		if (set == null) {
			return false;
		} else {
			return set.remove(value);
		}
	}

	public Set removeKey(Object key) {
		return (Set) map.remove(key);
	}

	/** Removes the value from every key's set and returns the keys whose set held it. */
	public Set keysContaining(Object value) {
		Set set = new HashSet();
		for (Object key : keys()) {
			Set values = get(key);
			if (values != null && values.remove(value))
				set.add(key);
		}

		return set;
	}

	public void clear() {
		map.clear();
	}

	/**
	 * isEmpty relies on this sum rather than keyCount: after put("a", 1) and then remove("a", 1)
	 * there is still one key, but totalSize is 0.
	 */
	public int totalSize() {
		int i = 0;

		for (Collection collection : (Collection<Collection>) map.values())
			i += collection.size();

		return i;
	}

	public boolean isEmpty() {
		return totalSize() == 0;
	}

	public String toString() {
		return map.toString();
	}

	/**
	 * Subclasses can override this to change the set type that put and putAll create.
	 */
	protected Set newSet() {
		return new HashSet();
	}

	private final HashMap map = new HashMap();

}
