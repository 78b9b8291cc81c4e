/*
 * Set view over a LongHashMap: size reads the map's size field, iteration uses a
 * LongHashMapIterator over the same map, and the map must not be null.
 */
package com.dorbevel;

import com.dorbevel.util.LongHashMap;

import java.util.AbstractSet;
import java.util.Iterator;

public class LongHashMapSet extends AbstractSet
{
	public LongHashMapSet(LongHashMap owner)
	{
		map=owner;
		map.getClass();
	}
	final LongHashMap map;

	public int size()
	{
		return map.size;
	}
	public Iterator iterator()
	{
		return new LongHashMapIterator(map);
	}
}
