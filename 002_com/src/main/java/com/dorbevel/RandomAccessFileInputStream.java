/*
 * Adapts a RandomAccessFile to InputStream by forwarding both kinds of read to the file, so reads
 * start at the file's current pointer and advance it. close is not overridden, so closing this
 * stream leaves the file open.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * 
 * Implements an inputstream on top of a RandomAccessFile.
 * 
 */
public class RandomAccessFileInputStream
extends InputStream
{
  private RandomAccessFile file;
  
  public RandomAccessFileInputStream( RandomAccessFile file )
  {
    this.file = file;
  }
  
  public int read()
  throws IOException
  {
    return file.read();
  }  
  public int read( byte[] a, int off, int len )
  throws IOException
  {
    return file.read( a, off, len );
  }
}
