/*
 * Encodes everything written into chunked transfer format on the wrapped stream: each chunk is its
 * length in lowercase hex, CRLF, the data, then CRLF. Single bytes collect in a 100-byte buffer,
 * which becomes one chunk when full, on flush, or before an array write. Array writes are cut into
 * chunks of at most chunkSize bytes, 10000 by default. close flushes, appends the zero-length last
 * chunk and marks the stream closed, so later writes and flushes throw.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ChunkedOutputStream extends FilterOutputStream
{
  private static final byte[] CHUNK_TRAILER = "0\r\n\r\n".getBytes();
  int chunkSize;
  private byte[] buffer;
  private int count;
  private boolean closed;

  public void write(int b)
    throws IOException
  {
    if (this.closed) {
      throw new IOException("OutputStream was closed");
    }
    // The buffer is allocated lazily, on the first single-byte write.
    if (this.buffer == null) {
      this.buffer = new byte[100];
    }
    // A full buffer is emitted before storing the new byte, so the index never passes 99.
    if (this.count >= 100) {
      flushBuffer();
    }
    this.buffer[(this.count++)] = (byte)b;
  }

  private final void flushBuffer()
    throws IOException
  {
    writeChunk(this.buffer, 0, this.count);
    this.count = 0;
  }

  public void write(byte[] buf)
    throws IOException
  {
    write(buf, 0, buf.length);
  }

  public void write(byte[] buf, int off, int len)
    throws IOException
  {
    if (this.closed) {
      throw new IOException("OutputStream was closed");
    }
    // Returning early keeps a zero-length write from emitting "0" CRLF CRLF, which is the
    // terminator and would end the body.
    if (len == 0) {
      return;
    }
    if ((off < 0) || (len < 0) || (buf.length < off + len)) {
      throw new IndexOutOfBoundsException();
    }

    // Buffered single bytes go out first so output keeps the order of the writes.
    if (this.count > 0) {
      flushBuffer();
    }

    // With chunkSize 10000 and len 25000, this produces chunks of 10000, 10000 and 5000. A len
    // equal to chunkSize is sent as one chunk by the final call.
    while (len > this.chunkSize) {
      writeChunk(buf, off, this.chunkSize);
      len -= this.chunkSize;
      off += this.chunkSize;
    }

    writeChunk(buf, off, len);
  }

  private final void writeChunk(byte[] buf, int off, int len)
    throws IOException
  {
    // Integer.toHexString gives unpadded lowercase hex, so 26 becomes "1a".
    byte[] arr = Integer.toHexString(len).getBytes();

    this.out.write(arr, 0, arr.length);
    this.out.write(IOUtils.CRLF_BYTES, 0, IOUtils.CRLF_BYTES.length);
    this.out.write(buf, off, len);
    this.out.write(IOUtils.CRLF_BYTES, 0, IOUtils.CRLF_BYTES.length);
  }

  public void flush()
    throws IOException
  {
    if (this.closed) {
      throw new IOException("OutputStream was closed");
    }
    if (this.count > 0) {
      flushBuffer();
    }
    this.out.flush();
  }

  public void close()
    throws IOException
  {
    // A second close does nothing, so the trailer is written only once.
    if (this.closed) {
      return;
    }
    flush();
    // The trailer is written and flushed, and the underlying stream is left open.
    this.out.write(CHUNK_TRAILER, 0, CHUNK_TRAILER.length);
    this.out.flush();

    this.closed = true;
  }

  public ChunkedOutputStream(OutputStream out)
  {
    this(out, 10000);
  }

  public ChunkedOutputStream(OutputStream out, int chunkSize) {
    super(out);
    this.chunkSize = chunkSize;
  }
}
