/*
 * A URL stream handler whose connections all read the same byte array slice. The handler keeps the
 * array reference it was given, and each openConnection builds a new connection over it.
 */
package com.dorbevel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URL stream impl reading a byte array
 */

public class ByteArrayStreamHandler extends URLStreamHandler
{
	byte[] data;
	int offset;
	int length;
	
	public ByteArrayStreamHandler(byte[] data)
	{
		// Covers the whole array from offset 0. A null array throws NullPointerException here, at
		// data.length.
		this(data, 0, data.length);
	}
	
	public ByteArrayStreamHandler(byte[] data, int offset, int length)
	{
		this.data=data;
		this.offset=offset;
		this.length=length;
	}
	
	public URLConnection openConnection(URL url)
	{
		return new ByteArrayURLConnection(url, data, offset, length);
	}
}
