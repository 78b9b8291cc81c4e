/*
 * A URLConnection that serves a byte array slice as its content, so a URL can be read without any
 * network or file access.
 */
package com.dorbevel;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * URL connection exposing a byte array
 */
    
public class ByteArrayURLConnection extends URLConnection
	
{
    
	protected byte[] data;
	protected int offset;
	protected int length;

	public ByteArrayURLConnection(URL url, byte[] data, int offset, int length)
	{
		super(url);
		this.data=data;
		this.offset=offset;
		this.length=length;
	}

	/**
	 * Nothing needs to be opened, so there is nothing to do here.
	 */
	public void connect()
	{
	}
 
	public InputStream getInputStream()
	{
		// Each call returns a new stream positioned at offset, so repeated reads start from the
		// beginning of the slice.
		return new ByteArrayInputStream(data, offset, length);
	}
  
}
