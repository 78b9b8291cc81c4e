package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tunnel reply. The constructor skips the HTTP headers, then body bytes come through a
 * 4096-byte buffer.
 */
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
    int i = 0;
    int j = 0;
    do {
      if (this.position < this.count) {
        while (this.position < this.count) {
          // i counts alternating CR and LF bytes: even counts expect 13 and odd counts expect 10.
          // Four in a row end the headers. Any other byte resets i and starts a header line.
          if ((i & 0x1) == 0 ? this.buffer[this.position] == 13 : this.buffer[this.position] == 10) {
            i++;
            this.position += 1;
            if (i == 4) {
              if (j == 0) {
                throw new IOException(new StringBuffer().append("The specified URL, ").append(this.tunnel.getUrl()).append(" does not seem to be a Tunnelling URL, make sure you have installed the proper http-tunnelling servlet on the server").toString());
              }

              return;
            }
            continue;
          }

          i = 0;
          int k = this.position;

          while (true) {
            if (this.position < this.count) {
              if ((this.buffer[this.position] != 13) && (this.buffer[this.position] != 10) && (this.buffer[this.position] != 0))
              {
                this.position += 1;
                continue;
              }
              // A line containing "tunnel-mode" in any case marks the reply as a tunnel. A line
              // ends at CR, LF or NUL.
              if ((k < this.position) && (new String(this.buffer, k, this.position - k).toLowerCase().indexOf("tunnel-mode") >= 0))
                j = 1;
              if (this.buffer[this.position] == 0) {
                k = ++this.position;
                continue;
              }
              break;
            }

            // The line read so far moves to the front first, so that fill cannot drop or move it.
            if (k > 0) {
              System.arraycopy(this.buffer, k, this.buffer, 0, this.count - k);
              this.position -= k;
              this.count -= k;
              k = 0;
            }
            fill();
            if (this.eof)
              throw new IOException("Did not receive valid HTTP headers");
          }
        }
      }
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
        // Masked to 0..255, so a byte value never collides with -1 for end of stream.
        return (char)this.buffer[(this.position++)] & 0xFF;
      }
      fill();
    }while (!this.eof);
    return -1;
  }

  public int read(byte[] paramArrayOfByte, int paramInt1, int paramInt2) throws IOException
  {
    if (this.eof) {
      return -1;
    }

    do
    {
      if (this.position < this.count) {
        // Returns only what is already buffered, so a read can return fewer bytes than asked
        // without blocking for more.
        if (paramInt2 > this.count - this.position)
        {
          int j = this.count - this.position;
          System.arraycopy(this.buffer, this.position, paramArrayOfByte, paramInt1, j);

          this.position += j;
          return j;
        }

        System.arraycopy(this.buffer, this.position, paramArrayOfByte, paramInt1, paramInt2);

        this.position += paramInt2;
        return paramInt2;
      }

      fill();
    }while (!this.eof);
    return -1;
  }

  protected void fill()
    throws IOException
  {
    if (this.position > this.count) throw new IOException("Pos was more than bufferSize");

    // Unread bytes move to the front only once position passes 2048. For example, position 3000
    // and count 3500 leave position 0 and count 500.
    if (this.position > 2048) {
      System.arraycopy(this.buffer, this.position, this.buffer, 0, this.count - this.position);

      this.count -= this.position;
      this.position = 0;
    }
    int i = this.source.read(this.buffer, this.position, this.buffer.length - this.position);
    // eof is never cleared, so every later read returns -1.
    if (i < 0) {
      this.eof = true;
      return;
    }
    this.count += i;
  }

  private final void initBuffer() {
    this.buffer = new byte[4096];
  }

  public TunnelInputStream(InputStream paramInputStream, HttpTunnelConnection paramHttpTunnelConnection)
    throws IOException
  {
    initBuffer();
    this.source = paramInputStream;
    this.tunnel = paramHttpTunnelConnection;
    // Construction blocks until the blank line after the headers arrives, and fails with
    // IOException if it never does.
    readHeaders();
  }
}
