/*
 * Reads the response side of an HTTP tunnel: the constructor consumes the HTTP headers, and read
 * then returns body bytes from a 4096-byte buffer filled from the source stream. readHeaders
 * requires some header line to contain "tunnel-mode" in any letter case, and otherwise throws with
 * the tunnel URL taken from HttpTunnelConnection. fill appends after the unread bytes, compacts
 * them to the front once position passes 2048, and sets eof when the source ends; once eof is set,
 * read returns -1 at once.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;

public class TunnelInputStream extends InputStream
{
  private InputStream source;
  private byte[] buffer;
  private int position;
  private int count;
  private boolean eof;
  private HttpTunnelConnection tunnel;

  // Skips the HTTP response headers up to the blank line; a "tunnel-mode" header must be present.
  protected void readHeaders()
    throws IOException
  {
    // Set to 1 once any header line contains "tunnel-mode".
    int lineBreaks = 0;
    int tunnelMode = 0;
    do {
      if (this.position < this.count) {
        while (this.position < this.count) {
          // lineBreaks counts alternating CR and LF bytes: even counts expect 13 and odd counts expect 10.
          // Four in a row end the headers. Any other byte resets lineBreaks and starts a header line.
          if ((lineBreaks & 0x1) == 0 ? this.buffer[this.position] == 13 : this.buffer[this.position] == 10) {
            lineBreaks++;
            this.position += 1;
            // e.g. "...close\r\n\r\n" reaches 4 at the final LF and leaves position on the first
            // body byte.
            if (lineBreaks == 4) {
              if (tunnelMode == 0) {
                throw new IOException(new StringBuffer().append("The specified URL, ").append(this.tunnel.getUrl()).append(" does not seem to be a Tunnelling URL, make sure you have installed the proper http-tunnelling servlet on the server").toString());
              }

              return;
            }
            continue;
          }

          lineBreaks = 0;
          // The scan runs to the next CR, LF or NUL, and the text so far is checked for
          // "tunnel-mode" at each stop.
          int lineStart = this.position;

          while (true) {
            if (this.position < this.count) {
              if ((this.buffer[this.position] != 13) && (this.buffer[this.position] != 10) && (this.buffer[this.position] != 0))
              {
                this.position += 1;
                continue;
              }
              if ((lineStart < this.position) && (new String(this.buffer, lineStart, this.position - lineStart).toLowerCase().indexOf("tunnel-mode") >= 0))
                tunnelMode = 1;
              // A NUL ends a segment without ending the line: scanning resumes after it with a new
              // lineStart.
              if (this.buffer[this.position] == 0) {
                lineStart = ++this.position;
                continue;
              }
              // Leaves position on the CR or LF, which the outer loop then counts as the first
              // break.
              break;
            }

            // The line read so far moves to the front first, so that fill cannot drop or move it.
            if (lineStart > 0) {
              System.arraycopy(this.buffer, lineStart, this.buffer, 0, this.count - lineStart);
              this.position -= lineStart;
              this.count -= lineStart;
              lineStart = 0;
            }
            fill();
            if (this.eof)
              throw new IOException("Did not receive valid HTTP headers");
          }
        }
      }
      // A drained buffer is refilled and rescanned; end of stream before the blank line ends the
      // loop and throws.
      fill();
    } while (!this.eof);
    throw new IOException("Did not receive valid HTTP headers");
  }

  public int read()
    throws IOException
  {
    if (this.eof) {
      return -1;
    }
    do
    {
      if (this.position < this.count) {
        return (char)this.buffer[(this.position++)] & 0xFF;
      }
      fill();
    }while (!this.eof);
    return -1;
  }

  public int read(byte[] buf, int off, int len) throws IOException
  {
    if (this.eof) {
      return -1;
    }

    do
    {
      if (this.position < this.count) {
        // Returns at most what is buffered without filling again; e.g. 100 buffered and len 500
        // returns 100.
        if (len > this.count - this.position)
        {
          int available = this.count - this.position;
          System.arraycopy(this.buffer, this.position, buf, off, available);

          this.position += available;
          return available;
        }

        System.arraycopy(this.buffer, this.position, buf, off, len);

        this.position += len;
        return len;
      }

      fill();
    }while (!this.eof);
    return -1;
  }

  protected void fill()
    throws IOException
  {
    // Callers reach fill only once position has reached count, so the read below appends right
    // after the unread data.
    if (this.position > this.count) throw new IOException("Pos was more than bufferSize");

    // e.g. position and count at 3000 drop to 0 and up to 4096 bytes are read; at 1000 nothing
    // moves and up to 3096 bytes are read starting at index 1000.
    if (this.position > 2048) {
      System.arraycopy(this.buffer, this.position, this.buffer, 0, this.count - this.position);

      this.count -= this.position;
      this.position = 0;
    }
    int bytesRead = this.source.read(this.buffer, this.position, this.buffer.length - this.position);
    // -1 sets eof and leaves count unchanged; a zero-byte read changes nothing.
    if (bytesRead < 0) {
      this.eof = true;
      return;
    }
    this.count += bytesRead;
  }

  private final void initBuffer() {
    this.buffer = new byte[4096];
  }

  public TunnelInputStream(InputStream source, HttpTunnelConnection tunnel)
    throws IOException
  {
    initBuffer();
    this.source = source;
    this.tunnel = tunnel;
    // Headers are consumed here, so callers of read see only the body.
    readHeaders();
  }
}
