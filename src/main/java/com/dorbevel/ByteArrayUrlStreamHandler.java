/*
 * Serves a byte array, or a slice of it, as the content of any URL opened through it, creating a
 * new ByteArrayURLConnection per openConnection call.
 */
package com.dorbevel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class ByteArrayUrlStreamHandler extends URLStreamHandler
{
    byte[] data;
    int offset;
    int length;
    
    public URLConnection openConnection(URL url)
    {
        return new ByteArrayURLConnection(url, data, offset, length);
    }
    
    public ByteArrayUrlStreamHandler(byte[] b)
    {
        // Covers the whole array; a null array throws NullPointerException here.
        this(b, 0, b.length);
    }
    
    public ByteArrayUrlStreamHandler(byte[] b,int offset, int length)
    {
        // The array reference itself is stored, with no copy made.
        data = b;
        this.offset = offset;
        this.length = length;
    }
}
