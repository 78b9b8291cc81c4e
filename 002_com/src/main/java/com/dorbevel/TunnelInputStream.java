/*
 * Reads a response from an HTTP tunnel. The constructor consumes the header block up to the first
 * blank line and fails unless some header line mentions tunnel-mode; the read methods then return
 * the body that follows. All reads share one 4096-byte buffer whose unread bytes lie between
 * position and limit, and fillBuffer appends to it only when that window is empty. Once the source
 * ends, endOfStream stays set and every read returns -1.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;

public class TunnelInputStream extends InputStream {
  private InputStream source;
  private byte[] buffer  = new byte[4096];
  private int position;
  private int limit;
  private boolean endOfStream;
  private HttpTunnel tunnelConfig;

  public TunnelInputStream( InputStream source, HttpTunnel tunnelConfig )
               throws IOException {
    this.source = source;
    this.tunnelConfig = tunnelConfig;
    readTunnelHeaders();
  }

  @Override
  public int read()
               throws IOException {
    if( endOfStream ) {
      return -1;
    }

    do {
      if( position < limit ) {
        // The char cast sign-extends and the mask brings the value back to 0..255, which keeps -1
        // free for end of stream.
        return ( (char)buffer[ position++ ] ) & 0xFF;
      }

      fillBuffer();

      if( endOfStream ) {
        return -1;
      }
    } while( true );
  }


  @Override
  public int read( byte[] b, int off, int len )
           throws IOException {
    if( endOfStream ) {
      return -1;
    }

    do {
      if( position < limit ) {
        // Returns at most what is already buffered, so a call may return fewer than len bytes. It
        // blocks for more data only when the buffer is empty.
        if( len > limit - position ) {
          int amount = limit - position;
          System.arraycopy( buffer, position, b, off, amount );
          position += amount;
          return amount;
        }
        else {
          System.arraycopy( buffer, position, b, off, len );
          position += len;
          return len;
        }
      }

      fillBuffer();

      if( endOfStream ) {
        return -1;
      }
    } while( true );
  }

  protected void readTunnelHeaders()
           throws IOException {

    boolean validTunnelConnection = false;
    // Counts consecutive line-ending characters, expecting CR when the count is even and LF when
    // it is odd. A count of 4 therefore means CR LF CR LF, the blank line that ends the headers.
    int foundLF = 0;

    do {
      if( position < limit ) {
        // There is data, look for headers
        do {
          if( position >= limit ) {
            // Buffered data is used up, read more
            break;
          }

          if( ( (foundLF & 1) == 0) ?
              (buffer[position] == '\r') :
              (buffer[position] == '\n') ) {
            foundLF++;

            position++;

            if( foundLF == 4 ) {
              // Headers are read
              if( !validTunnelConnection ) {
                throw new IOException("The specified URL, " + tunnelConfig.getUrl() + " does not seem to be a Tunnelling URL, make sure you have installed the proper http-tunnelling servlet on the server");
              }
              return;
            }
          }

          // this is some other char, we reset foundLF
          else {
            foundLF = 0;

            // Skip the text

            int startLine = position;

            while( true ) {
              if( position < limit ) {
                if( buffer[position] == '\r'
                    || buffer[position] == '\n'
                    || buffer[position] == 0 ) {
                  break;
                }
                position++;
              }
              else {
                // When a header line runs past the buffered data, its start is moved to index 0 so
                // the whole line stays contiguous once more bytes are appended.
                if( startLine > 0 ) {
                  System.arraycopy( buffer, startLine, buffer, 0, limit - startLine );
                  position -= startLine;
                  limit -= startLine;
                  startLine = 0;
                }
                fillBuffer();
                if( endOfStream ) {
                  // Oops, means a broken connection
                  throw new IOException("Did not receive valid HTTP headers");
                }
              }
            }

            if( startLine < position ) {
              String line = new String( buffer, startLine, position - startLine );
              // The check looks at the whole line without regard to case, so a header whose name
              // or value contains tunnel-mode marks the connection as valid.
              if( line.toLowerCase().indexOf( "tunnel-mode" ) >= 0 ) {
                validTunnelConnection = true;
              }
            }

          }
        }
        while( true );
      }

      fillBuffer();

      if( endOfStream ) {
        // Oops, means a broken connection
        throw new IOException("Did not receive valid HTTP headers");
      }
    } while( true );
  }

  protected void fillBuffer()
             throws IOException {
    if( position > limit ) {
      throw new IOException( "Pos was more than bufferSize" );
    }

    // Once more than half the buffer has been consumed, the unread bytes are moved to the front.
    // This leaves at least 2048 free bytes, so the read below never asks for zero bytes. Example:
    // position 3000 with limit 3000 moves nothing and resets both to 0.
    if( position > 2048 ) {
      // Copy over

      System.arraycopy( buffer, position, buffer, 0, limit - position );
      limit -= position;
      position = 0;
    }
    // New bytes are written at position, not at limit, so this method must be called only when
    // position equals limit; every call site calls it only after the buffered bytes are used up.
    int read = source.read( buffer, position, buffer.length - position );

    if( read < 0 ) {
      endOfStream = true;
      return;
    }

    limit += read;
  }

}
