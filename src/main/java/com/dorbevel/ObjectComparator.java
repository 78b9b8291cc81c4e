/*
 * Comparator that leaves hashing and equality to the objects' own methods.
 */
package com.dorbevel;

import com.dorbevel.util.ExternalComparator;

class ObjectComparator implements ExternalComparator {
	public int hashCode(Object ob) {
		return ob.hashCode();
	}

	public boolean equals(Object o1,Object o2) {
		return o1.equals(o2);
	}
}
