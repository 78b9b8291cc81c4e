/*
 * ArrayList also typed as Set whose add(Object) returns false and skips any element already
 * present, found by contains, while keeping insertion order.
 */
package com.dorbevel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class UniqueArrayList extends ArrayList implements Set
{
	public UniqueArrayList()
	{
		super();
	}
	
	public UniqueArrayList(Collection arg)
	{
		super(arg);
	}

	public boolean add(Object arg)
	{
		if (contains(arg))
			return false;
		else
			return super.add(arg);
	}

}
