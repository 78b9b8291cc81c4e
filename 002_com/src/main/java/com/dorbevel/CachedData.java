/*
 * Pairs a byte array with a timestamp for its owning ZipArchive, which must not be null.
 */
package com.dorbevel;

class CachedData
{
	public byte[] data;
	public long timestamp;
	final ZipArchive owner;
	public CachedData(ZipArchive owner, byte[] data,long timestamp)
	{
		this.owner=owner;
		this.owner.getClass();
		this.data=data;
		this.timestamp=timestamp;
	}
}
