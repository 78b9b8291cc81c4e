/*
 * Decodes an HTTP-style chunked body from the wrapped stream, where each chunk is a hexadecimal
 * size line ended by CRLF followed by that many data bytes. readChunkHeader parses the next size
 * line whenever chunkRemaining reaches zero. The two read methods and skip then take at most
 * chunkRemaining bytes from the underlying stream. A zero-size chunk sets eof, after which every
 * read returns -1 and skip returns 0. The needsDelimiter flag, set at construction, lets the first
 * header be parsed without the CRLF that follows each earlier chunk's data.
 */
package com.dorbevel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChunkedInputStream extends FilterInputStream
{
  private int chunkRemaining;
  private boolean eof;
  private boolean needsDelimiter;

  private final void readChunkHeader()
    throws IOException
  {
    boolean endOfChunk = false;
    int readChar;

    // Every chunk after the first ends with CRLF, or a bare LF, before the next size line. That
    // delimiter is consumed here, and is skipped only while the flag set by the constructor is
    // still true.
    if (!this.needsDelimiter) {

      readChar = this.in.read();
      if (readChar != 10) {
        if (readChar == -1) {
          throw new IOException("Premature end of stream");
        }
        if (readChar != 13) {
          throw new IOException("Corrupt stream, expected \\r");
        }

        readChar = this.in.read();
        if (readChar != 10) {
          throw new IOException("Corrupt stream, expected \\n");
        }
      }
    }

    this.needsDelimiter = false;
    int chunkSize = 0;
    // Hex digits accumulate into chunkSize until CR, so "1A" gives 1*16+10 = 26. A bare LF ends
    // the line early, and any other character raises an error.
    while ((readChar = this.in.read()) != 13) {
      if (readChar == -1) {
        throw new IOException("Premature end of stream");
      }
      if ((readChar >= 48) && (readChar <= 57)) {
        chunkSize = chunkSize * 16 + readChar - 48;
      } else if ((readChar >= 97) && (readChar <= 102)) {
        chunkSize = chunkSize * 16 + readChar - 97 + 10;
      } else if ((readChar >= 65) && (readChar <= 70)) {
        chunkSize = chunkSize * 16 + readChar - 65 + 10;
      } else {
        if (readChar != 10) {
          throw new IOException(new StringBuffer("Corrupt stream, expected hex digit and got '").append((char) readChar).append('\'').toString());
        }
        endOfChunk = true;
        break;
      }
    }
    // When the line ended at CR, the LF after it must follow. When the line ended at a bare LF,
    // that LF has already been consumed.
    if ((!endOfChunk) && 
      (this.in.read() != 10)) {
      throw new IOException("Corrupt stream, expected \\n");
    }

    // A zero size is the last-chunk marker, and it ends the whole stream.
    if (chunkSize == 0) {
      this.eof = true;
    }
    this.chunkRemaining = chunkSize;
  }

  public int read()
    throws IOException
  {
    if (this.eof) {
      return -1;
    }
    if (this.chunkRemaining == 0)
    {
      readChunkHeader();

      if (this.eof) {
        return -1;
      }
    }
    this.chunkRemaining -= 1;

    int n = this.in.read();
    // End of the wrapped stream inside a chunk is an error, not a normal -1, because the header
    // promised more bytes.
    if (n == -1) {
      throw new IOException("Abnormal end of stream");
    }
    return n;
  }

  public int read(byte[] buf, int off, int len)
    throws IOException
  {
    if (this.eof) {
      return -1;
    }

    if ((off < 0) || (len < 0) || (buf.length < (off + len & 0x7FFFFFFF)))
    {
      throw new IndexOutOfBoundsException();
    }

    int n = 0;

    if (this.chunkRemaining == 0)
    {
      readChunkHeader();

      if (this.eof) {
        return -1;
      }
    }

    // Reads only within the current chunk, so one call never crosses into the next header and can
    // return fewer than len bytes. For example, with chunkRemaining 5 and len 8 it returns at most
    // 5, and the caller must loop for the rest.
    while ((this.chunkRemaining > 0) && (n < len)) {
      int bytesRead = Math.min(this.chunkRemaining, len - n);

      int r = this.in.read(buf, off + n, bytesRead);
      if (r == -1) {
        throw new IOException("Abnormal end of stream");
      }
      n += r;
      this.chunkRemaining -= r;
    }

    return n;
  }

  public boolean markSupported()
  {
    return false;
  }

  public void reset()
    throws IOException
  {
    throw new IOException("Mark not supported");
  }

  public long skip(long n)
    throws IOException
  {
    if (this.eof) {
      return 0L;
    }

    long actuallySkipped = 0L;

    while (actuallySkipped < n) {
      if (this.chunkRemaining == 0)
      {
        readChunkHeader();

        if (this.eof) {
          return actuallySkipped;
        }
      }
      long bytesToSkip = Math.min(this.chunkRemaining, n - actuallySkipped);

      long r = this.in.skip(bytesToSkip);
      // If the wrapped stream skips nothing, one byte is read instead so the loop always advances.
      // A -1 from that read means the chunk was cut short.
      if (r <= 0L) {
        if (this.in.read() == -1) {
          throw new IOException("Abnormal end of stream");
        }
        r = 1L;
      }
      actuallySkipped += r;
      // The cast cannot lose data because r never exceeds the chunkRemaining it was bounded by.
      this.chunkRemaining = ((int)(this.chunkRemaining - r));
    }

    return actuallySkipped;
  }

  private final void setDelimiterPending() {
    this.needsDelimiter = true;
  }

  public ChunkedInputStream(InputStream inputstream) {
    super(inputstream);

    // The body starts directly with a size line, so the first header read must not expect a
    // preceding CRLF.
    setDelimiterPending();
  }
}
