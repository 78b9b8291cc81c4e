/*
 * Wraps another stream with a 4096-byte array so that single-byte and bulk reads are served from
 * memory and the underlying stream is read in whole chunks. Both read methods consume the window
 * buffer[position..count) and call fillBuffer when it is empty. fillBuffer replaces the whole
 * window, so it is called only after every buffered byte has been used.
 */
package com.dorbevel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers reads from the underlying stream.
 */
public class BufferingInputStream
  extends FilterInputStream {
  protected byte[] buffer = new byte[ 4096 ];
  /**
   * Number of valid bytes from the last fill; after the underlying stream ends it holds the
   * negative result of in.read, which keeps position < count false.
   */
  protected int count;
  protected int position;

  public BufferingInputStream( InputStream in ) {
    super( in );
  }

  public int read()
             throws IOException {
    try {
      for( ; ; ) {
        if (position < count) {
          // The char cast sign-extends and the mask brings the value back to 0..255: a byte of -1
          // becomes 0xFFFF, then 255. This keeps -1 free to mean end of stream.
          return ( ( (char)buffer[ position++ ] ) & 0xFF );
        }
        if( !fillBuffer() ) {
          return -1;
        }
      }
    }
    catch( ArrayIndexOutOfBoundsException e ) {
      throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(4)");
    }
  }

  public int read( byte[] b )
             throws IOException {
    return read( b, 0, b.length );
  }

  public int read( byte[] b, int off, int len )
             throws IOException {
    try {
      int index = 0;

      outer: for( ; ; ) {
        // The loop keeps refilling until all len bytes are copied or the stream ends, and a len of
        // 0 returns 0 at once. Example: with 100 bytes buffered and len 300, it copies 100,
        // refills, copies the remaining 200 and returns 300.
        if( len <= index ) {
          return len;
        }

        do {
          // Check if we can copy data to fill the buffer
          if( position < count ) {
            // Amount of bytes that can be filled in buffer
            if( len - index > count - position ) {
              try {
                System.arraycopy( buffer, position, b, off + index, count - position );
              }
              catch( ArrayIndexOutOfBoundsException e ) {
                throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(1)");
              }
              index += count - position;
              position = count;
              continue outer;
            }

            // The Buffer can be fully filled
            else {
              try {
                System.arraycopy( buffer, position, b, off + index, len - index );
              }
              catch( ArrayIndexOutOfBoundsException e ) {
                throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(2)");
              }
              position += len - index;
              return len;
            }
          }
        }
        while( fillBuffer() );
        // Reached only when fillBuffer reports end of stream. Bytes already copied are returned as
        // a short count, and -1 is returned only when nothing was copied.
        if( index > 0 ) return index;
        else return -1;
      }
    }
    catch( ArrayIndexOutOfBoundsException e ) {
      throw new RuntimeException("Internal Orion Error: ArrayIndexOutOfBoundsException in SRBIS(3)");
    }
  }

  /**
   * Fills the buffer.
   * @return false if the stream has reached its end, true otherwise.
   */
  protected boolean fillBuffer()
             throws IOException {
    // position is reset before the read so the new window starts at 0; on end of stream the window
    // is left empty.
    position = 0;
    if( ( count = in.read( buffer, 0, buffer.length ) ) < 0 ) {
      return false;
    }

    return true;
  }
}
