/*
 * Iterates the values in an ORSet's objects array, unwrapping ChangedValue slots to their new
 * value and skipping those whose new value is null. The next value is fetched ahead of time, and
 * remove deletes the slot of the value last returned.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.ChangedValue;
import com.dorbevel.server.ejb.ORSet;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ORSetIterator implements Iterator
{
	private ORSet set;
	private int index;
	private int removeIndex;
	private Object nextValue;
	public ORSetIterator(ORSet set) 
	{
		this.set=set;
		advance();
	}
	public boolean hasNext()
	{
		if (nextValue==null)
			return false;
		return true;
	}
	public Object next()
	{
		Object result=nextValue;
		if (result==null)
			throw new NoSuchElementException();
		advance();
		return result;
	}
	protected void advance()
	{
		// Before scanning, index-1 is the slot of the value next() has just returned, so remove
		// targets that slot; before any next() it is -1 and remove throws.
		if (index==0)
		 	removeIndex=-1;
		else
			removeIndex=index-1;
		while(index<set.objects.length)
		{
			Object value=set.objects[index++];
			if (value instanceof ChangedValue)
			{
				ChangedValue ch=(ChangedValue)value;
				if (ch.newValue==null)
					continue;
				nextValue=ch.newValue;
			}
			else
				nextValue=value;
			return;
		}
		nextValue=null;
	}
	public void remove()
	{
		if (removeIndex<0)
			throw new NoSuchElementException();
		set.remove(removeIndex);
	}
}
