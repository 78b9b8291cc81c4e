package com.dorbevel;

import java.util.AbstractMap;
import java.util.Set;

/**
 * Map keyed by string prefixes. Keys and values are stored as pairs in one
 * array, longest keys first, so lookups return the longest matching prefix.
 */
public class PrefixMap extends AbstractMap {
	protected int size;

	protected Object[] entries = new Object[8];

	public Set entrySet() {
		return new CountedSet(this);
	}

	/**
	 * Linear scan. Keys are ordered longest first, so the first hit is the longest prefix. With
	 * keys "com." and "com.dorbevel.", "com.dorbevel.X" gets the value for "com.dorbevel.".
	 * Non-string keys give null, and an empty key matches every name.
	 */
	public Object get(Object name) {
		if (!(name instanceof String))
			return null;

		String clazz = (String) name;

		for (int count = 0; count < size; count++) {
			if (clazz.startsWith((String) entries[count * 2])) {
				return entries[count * 2 + 1];
			}
		}
		return null;
	}

	/**
	 * A new key goes after all longer and equal-length keys. An equal key has its value replaced
	 * and the old value returned.
	 */
	public Object put(Object key, Object value) {
		if (!(key instanceof String))
			throw new IllegalArgumentException("Keys must be strings");

		String clazz = (String) key;

		int insertPos;
		for (insertPos = 0; insertPos < size; insertPos++) {
			if (clazz.length() > ((String) entries[insertPos * 2]).length())
				break;
			if (clazz.length() < ((String) entries[insertPos * 2]).length())
				continue;
			if (entries[insertPos * 2].equals(clazz)) {
				Object o = entries[insertPos * 2 + 1];
				entries[insertPos * 2 + 1] = value;
				return o;

			}
		}

		// Each pair takes two slots, so the array doubles once size reaches entries.length / 2,
		// e.g. 4 pairs in 8 slots.
		if (size * 2 >= entries.length) {
			Object[] newArr = new Object[entries.length * 2];
			System.arraycopy(entries, 0, newArr, 0, entries.length);
			entries = newArr;
		}
		// Shifts the pairs from insertPos onward two slots right to open a gap.
		System.arraycopy(entries, insertPos * 2, entries, insertPos * 2 + 2,
				(size - insertPos) * 2);
		entries[insertPos * 2] = clazz;
		entries[insertPos * 2 + 1] = value;

		size++;

		return null;
	}

	/**
	 * Same search as get, but returns the matching key instead of its value.
	 */
	public String findPrefix(String name) {

		for (int count = 0; count < size; count++) {
			if (name.startsWith((String) entries[count * 2])) {
				return (String) entries[count * 2];
			}
		}
		return null;
	}

	/**
	 * p counts pairs, not array slots.
	 */
	public void removeAt(int p) {
		if (p >= size)
			throw new ArrayIndexOutOfBoundsException("Invalid map index");

		System.arraycopy(entries, p * 2 + 2, entries, p * 2, (size - p - 1) * 2);

		size--;
	}
}
