/*
 * Writes data as length-prefixed chunks: each chunk is the byte count in hex, a line break, the
 * data, and another line break. Closing ends the stream with a zero-length chunk. Array writes go
 * straight out as chunks. Single bytes collect in a 100-byte buffer that is emitted as its own
 * chunk before the next array write, on flush, or on close, so byte order is kept across mixed
 * calls.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 
 * Implements a chunked output stream. Array writes are sent as chunks of at
 * most chunkSize bytes; single bytes are buffered.
 * 
 * Closing writes the terminating chunk but does not close the underlying stream.
 * 
 */
public class ChunkedOutputStream
extends FilterOutputStream
{
  private byte[] buffer;
  private int count;
  /**
   * Once set, write and flush throw IOException, and further close calls return without writing
   * anything.
   */
  private boolean closed;
  /**
   * Upper bound for chunks cut from array writes; the single-byte buffer uses its own fixed limit
   * of 100.
   */
  int chunkSize;
  
  private static final byte[] TERMINATOR = "0\r\n\r\n".getBytes();

  private void flushBuffer()
  throws IOException
  {
    writeChunk( buffer, 0, count );
    count = 0;
  }
  
  public void close()
  throws IOException
  {
    if( closed )
    {
      return;
    }
    
    // Flushing first sends any buffered bytes ahead of the terminator, so no data follows the end
    // marker.
    flush();

    // Terminating zero-length chunk.
    out.write( TERMINATOR, 0, TERMINATOR.length );
      
    closed = true;
  }
  
  public ChunkedOutputStream( OutputStream os )
  {
    this( os, 10000 );
  }
  
  public ChunkedOutputStream( OutputStream os, int chunkSize )
  {
    super( os );
    this.chunkSize = chunkSize;
  }
  
  public void write( int c )
  throws IOException
  {
    if( closed )
    {
      throw new IOException( "OutputStream was closed" );
    }
    if( buffer == null )
    {
      buffer = new byte[100];
    }
    // The full buffer is emitted before the new byte is stored, so a chunk built from single-byte
    // writes holds at most 100 bytes.
    if( count >= 100 )
    {
      flushBuffer();
    }
    buffer[count++] = (byte)c;
  }
  
  public void write( byte[] a )
  throws IOException
  {
    write( a, 0, a.length );
  }
  
  public void write( byte[] a, int off, int len )
  throws IOException
  {
    if( closed )
    {
      throw new IOException( "OutputStream was closed" );
    }
    // Returning early avoids a zero-size chunk, which would read as the terminating chunk.
    if( len == 0 )
    {
      return;
    }
    if ((off < 0) || (len < 0) || (a.length < off + len) )
    {
      throw new IndexOutOfBoundsException();
    }
    // Buffered single bytes are sent first so they come before the array data.
    if( count > 0 )
    {
      flushBuffer();
    }
    // With chunkSize 10000 and len 25000 the chunks are 10000, 10000 and 5000; a len of exactly
    // 10000 gives one chunk because the test is strict.
    while( len > chunkSize )
    {
      writeChunk( a, off, chunkSize );
      len -= chunkSize;
      off += chunkSize;
    }
    writeChunk( a, off, len );
  }
  
  public void flush()
  throws IOException
  {
    if( closed )
    {
      throw new IOException( "OutputStream was closed" );
    }
    if( count > 0 )
    {
      flushBuffer();
    }
    out.flush();
  }  
  
  private void writeChunk( byte[] a, int start, int counter )
  throws IOException
  {
    // For example, 255 bytes give the prefix "ff".
    byte[] size = Integer.toHexString( counter ).getBytes();
    out.write( size, 0, size.length );
    out.write( IOUtils.crlf, 0, IOUtils.crlf.length );
    out.write( a, start, counter );
    out.write( IOUtils.crlf, 0, IOUtils.crlf.length );
  }  
}
