/*
 * Enumerates the name fields of a PropertyValue array from index 0 and stops at the array end or
 * at the first null slot, so a partly filled array behaves as if it ended there.
 */
package com.dorbevel;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class DescriptorEnumeration implements Enumeration {
	PropertyValue descriptors[];
	int index;

	public Object nextElement() {
		// Uses the same end test as hasMoreElements, and the index moves on only after a
		// successful read.
		if (index >= descriptors.length || descriptors[index] == null)
			throw new NoSuchElementException();

		return descriptors[index++].name;
	}

	public DescriptorEnumeration(PropertyValue[] descriptors) {
		this.descriptors = descriptors;
	}

	public boolean hasMoreElements() {
		if (index >= descriptors.length || descriptors[index] == null)
			return false;

		return true;
	}

}
