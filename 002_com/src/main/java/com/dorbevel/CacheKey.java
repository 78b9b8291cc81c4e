/*
 * Map key that identifies an object by its owning connection, a numeric id and a name. Owners are
 * compared by identity and names by equals. The shared flag takes no part in hashing or equality,
 * so two keys that differ only in that flag are equal.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class CacheKey
{
    ClientConnection owner;

    long id;

    ByteString name;

    boolean shared;

    public CacheKey(ClientConnection owner, long id, ByteString name, boolean shared)
    {
	this.owner = owner;
	this.id = id;
	this.name = name;
	this.shared = shared;
    }

    public int hashCode()
    {
	return (int) (id + owner.hashCode() + name.hashCode());
    }

    public boolean equals(Object o)
    {
	if (o instanceof CacheKey)
	{
	    CacheKey c = (CacheKey) o;
	    return c.owner == owner && c.id == id && c.name.equals(name);
	} else
	{
	    return false;
	}
    }
}
