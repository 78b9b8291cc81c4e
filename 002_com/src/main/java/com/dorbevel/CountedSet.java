/*
 * Set view over a PrefixMap whose size is the map's size field and whose elements come from an
 * ArrayEntryIterator over that map.
 */
package com.dorbevel;

import java.util.AbstractSet;
import java.util.Iterator;

class CountedSet extends AbstractSet
{
	private PrefixMap map;
	public CountedSet(PrefixMap map)
	{this.map=map;}
	public int size()
	{
		return map.size;
	}
	public Iterator iterator()
	{
		return new ArrayEntryIterator(map);
	}
}
