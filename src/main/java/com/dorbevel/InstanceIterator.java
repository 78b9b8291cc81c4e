/*
 * Walks a PrefixMap's entries by position up to owner.size, returning an ArrayMapEntry view for
 * each index; remove deletes the last returned position and steps back to it.
 */
package com.dorbevel;

import java.util.Iterator;
import java.util.NoSuchElementException;

class InstanceIterator implements Iterator
{
	private PrefixMap owner;
	private int index;

	public InstanceIterator(PrefixMap owner)
	{
		this.owner = owner;
	}

	public Object next()
	{
		if(index >= owner.size)
			throw new NoSuchElementException();

		return new ArrayMapEntry(owner.entries, index++);
	}

	public void remove()
	{
		owner.removeAt(--index);
	}

	public boolean hasNext()
	{
		boolean b = false;

		if(index < owner.size)
			b = true;

		return b;
	}
}
