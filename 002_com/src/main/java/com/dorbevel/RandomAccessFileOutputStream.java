/*
 * Adapts a RandomAccessFile to OutputStream by forwarding both kinds of write to the file at its
 * current pointer. close and flush are not overridden, so closing this stream leaves the file
 * open.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 
 * Implements an outputstream on top of a RandomAccessFile.
 * 
 */
public class RandomAccessFileOutputStream
extends OutputStream
{
  private RandomAccessFile file;
  
  public RandomAccessFileOutputStream( RandomAccessFile file )
  {
    this.file = file;
  }
  
  public void write( int val )
  throws IOException
  {
    file.write( val );
  }  
  public void write( byte[] a, int off, int len )
  throws IOException
  {
    file.write( a, off, len );
  }
}
