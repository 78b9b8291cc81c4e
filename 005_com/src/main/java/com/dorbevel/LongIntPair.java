/*
 * Holds a long key and an int index as a value pair, with equality and hashing over both fields.
 */
package com.dorbevel;

/**
 * A cheap container for a long and an int
 */

public class LongIntPair 
{
	
	public long key;
	public int index;
	
	public LongIntPair(long key, int index)
	{
		this.key=key;
		this.index=index;
	}
	
	public int hashCode()
	{
		// For example, key 5 and index 3 give 8. The long sum is cut to its low 32 bits, so key
		// 2^32 with index 0 hashes to 0.
		return (int)(key+index);
	}
	
	public boolean equals(Object o)
	{
		if(o instanceof LongIntPair)
		{
			LongIntPair b=(LongIntPair)o;
			return key==b.key && index == b.index;
		}
		return false;
	}
	
	public String toString()
	{
		return ""+key+":"+index;
	}
	
}
