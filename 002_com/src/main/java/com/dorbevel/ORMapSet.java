/*
 * Set view of an ORMap that hands size to the map and iteration to an ORMapIterator over it.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.ORMap;

import java.util.AbstractSet;
import java.util.Iterator;

public class ORMapSet extends AbstractSet 
{
	private ORMap map;

	public ORMapSet(ORMap map)
	{
		this.map=map;
	}
	public int size()
	{
		return map.size();
	}
	public Iterator iterator()
	{
		return new ORMapIterator(map);
	}
}
