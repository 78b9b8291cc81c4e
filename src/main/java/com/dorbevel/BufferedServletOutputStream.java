/*
 * Servlet output stream that counts body bytes, optionally buffers them, and routes them either to
 * a JSP body writer or to an underlying OutputStream, committing the owning response before real
 * output. reset prepares it for a response; write, print and println feed bytes; flushBuffer and
 * flush push buffered data; finish completes the body, optionally gzips a still-uncommitted
 * buffer, pads to the declared length and closes. A contentLength of -1 means no limit, and -2
 * makes every write call return without output. A bufferSize of 0 selects unbuffered mode, where
 * each write goes straight through.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelBodyContent;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.server.http.DorbevelJSPWriter;
import com.dorbevel.server.http.HttpIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

public class BufferedServletOutputStream extends ServletOutputStream
{
  public OutputStream out;
  boolean closed;
  public JspWriter bodyWriter;
  DorbevelHttpServletResponse response;
  /**
   * Total body bytes accepted so far, including those still held in buffer; compared against
   * contentLength and flushedBytes.
   */
  public int bytesWritten;
  /**
   * Value of bytesWritten at the last flush(); finish uses it to tell whether anything was written
   * since.
   */
  int flushedBytes;
  public int contentLength;
  public byte[] buffer;
  public int bufferSize;
  /**
   * Number of valid bytes at the front of buffer.
   */
  public int count;

  /**
   * Returns the stream to its initial state for a new response; the buffer array is kept but
   * bufferSize is zeroed, so the stream starts unbuffered.
   */
  public void reset(DorbevelHttpServletResponse response)
  {
    this.response = response;
    this.bufferSize = 0;
    this.out = null;
    this.closed = false;
    this.bodyWriter = null;
    this.bytesWritten = 0;
    this.contentLength = -1;
    this.count = 0;
    this.flushedBytes = 0;
  }

  /**
   * Commits the response if needed, then hands buffer[0..count) to the body writer if one is set,
   * otherwise to out, and empties the buffer; bytesWritten is unchanged because those bytes were
   * counted when buffered.
   */
  public void flushBuffer()
    throws HttpIOException
  {
    if ( !this.response.committed ) {
      this.response.commitResponse();
    }
    try
    {
      if ( this.count == 0 ) {
        return;
      }
      if ( this.bodyWriter != null )
      {
        if ( this.bodyWriter instanceof DorbevelJSPWriter )
          ((DorbevelJSPWriter)this.bodyWriter).writeBytes(this.buffer, 0, this.count);
        else {
          ((DorbevelBodyContent)this.bodyWriter).write(this.buffer, 0, this.count);
        }

      }
      else
      {
        if ( this.out == null )
        {
          this.response.commitResponse();
        }

        // With contentLength -2 the buffered bytes are dropped rather than written, though count
        // is still reset.
        if ( this.contentLength != -2 )
          this.out.write(this.buffer, 0, this.count);
      }
      this.count = 0;
    }
    catch (IOException e)
    {
      throw new HttpIOException(e.getMessage());
    }
  }

  public synchronized void write(int b)
    throws HttpIOException
  {
    if ( (this.out == null) && (this.bufferSize == 0) )
    {
      this.response.commitResponse();
    }

    // With contentLength -2 this test always holds, since bytesWritten is never negative, so the
    // byte is silently discarded.
    if ( (this.contentLength != -1) && (this.bytesWritten >= this.contentLength) )
    {
      if ( this.contentLength == -2 ) {
        return;
      }
      throw new IllegalArgumentException("Attempted to write longer than Content-Length (" + this.bytesWritten + " + 1 / " + this.contentLength + ')');
    }
    try
    {
      if ( this.bufferSize == 0 )
      {
        if ( this.bodyWriter != null )
        {
          if ( this.bodyWriter instanceof DorbevelJSPWriter )
            ((DorbevelJSPWriter)this.bodyWriter).reserveAndWriteByte(b);
          else
            ((DorbevelBodyContent)this.bodyWriter).writeRawByte(b);
        }
        else {
          this.out.write(b);
        }
      }
      else {
        // A full buffer is flushed before storing, so the new byte always lands in a free slot.
        if ( this.count >= this.bufferSize ) {
          flushBuffer();
        }

        this.buffer[(this.count++)] = (byte)b;
      }

      this.bytesWritten += 1;
    }
    catch (IOException e)
    {
      throw new HttpIOException(e.getMessage());
    }
  }

  public void write(byte[] b)
    throws HttpIOException
  {
    write(b, 0, b.length);
  }

  public void write(byte[] b, int off, int len)
    throws HttpIOException
  {
    try
    {
      // Bounds are checked before any state changes or output.
      if ( (off < 0) || (len < 0) || (b.length < off + len) )
      {
        throw new IndexOutOfBoundsException();
      }

      if ( (this.out == null) && (this.bufferSize == 0) )
      {
        this.response.commitResponse();
      }

      // Example: contentLength 100, bytesWritten 90, len 20 gives 110 > 100 and throws.
      if ( (this.contentLength != -1) && (this.bytesWritten + len > this.contentLength) )
      {
        if ( this.contentLength == -2 ) {
          return;
        }
        throw new IllegalArgumentException("Attempted to write longer than Content-Length (" + this.bytesWritten + " + " + len + " / " + this.contentLength + ')');
      }

      if ( this.bufferSize != 0 )
      {
        // A write at least as large as the buffer bypasses it: pending buffered bytes go out first
        // to keep order, then the array is sent directly.
        if ( len >= this.bufferSize )
        {
          flushBuffer();

          if ( this.bodyWriter == null )
          {
            // large writes go out in chunks of at most 100000 bytes
            while ( len > 100000 )
            {
              this.out.write(b, off, 100000);
              // Each chunk is counted here, so the add of len after the branches counts only the
              // remainder; e.g. len 250000 adds 100000 twice and then 50000.
              this.bytesWritten += 100000;
              len -= 100000;
              off += 100000;
            }

            if ( this.out == null )
            {
              this.response.commitResponse();
            }

            this.out.write(b, off, len);
          }
          else if ( this.bodyWriter instanceof DorbevelJSPWriter )
            ((DorbevelJSPWriter)this.bodyWriter).writeBytes(b, off, len);
          else {
            ((DorbevelBodyContent)this.bodyWriter).write(b, off, len);
          }
        }
        else
        {
          // Example: bufferSize 8192, count 8000, len 500; 500 >= 192, so the buffer is flushed
          // and the bytes are copied to offset 0. Flushing also when len equals the space left
          // means the buffer is never left exactly full.
          if ( len >= this.bufferSize - this.count ) {
            flushBuffer();
          }

          System.arraycopy(b, off, this.buffer, this.count, len);

          this.count += len;
        }
      }
      else if ( this.bodyWriter == null )
      {
        if ( this.out == null )
        {
          this.response.commitResponse();
        }

        while ( len > 100000 )
        {
          this.out.write(b, off, 100000);
          this.bytesWritten += 100000;
          len -= 100000;
          off += 100000;
        }

        this.out.write(b, off, len);
      }
      else if ( this.bodyWriter instanceof DorbevelJSPWriter )
        ((DorbevelJSPWriter)this.bodyWriter).writeBytes(b, off, len);
      else {
        ((DorbevelBodyContent)this.bodyWriter).write(b, off, len);
      }

      this.bytesWritten += len;
    }
    catch (IOException e)
    {
      throw new HttpIOException(e.getMessage());
    }
  }

  /**
   * Empties the buffer when buffering, flushes out when no body writer is set, and records
   * bytesWritten in flushedBytes.
   */
  public void flush()
    throws HttpIOException
  {
    try
    {
      if ( this.bufferSize != 0 ) {
        flushBuffer();
      }
      if ( this.bodyWriter == null )
      {
        if ( this.out == null )
        {
          this.response.commitResponse();
        }

        try
        {
          this.out.flush();
        }
        catch (NullPointerException e)
        {
        }
      }

      this.flushedBytes = this.bytesWritten;
    }
    catch (IOException e)
    {
      throw new HttpIOException(e.getMessage());
    }
  }

  void finish()
    throws HttpIOException
  {
    if ( !this.response.committed )
      try
      {
        // A content length is taken from the byte count only when none was set and something was
        // written.
        if ( (this.response.contentLength < 1) && (this.bytesWritten > 0) )
        {
          this.response.setContentLength(this.bytesWritten);
        }

        // compress the buffered body when gzip is enabled and accepted by the client
        if ( (this.response.request.application != null && this.response.request.application.config.isCompressed()) && (this.buffer != null) && ((this.response.statusCode == 0) || (this.response.statusCode == HttpServletResponse.SC_OK)) && (this.response.request.acceptsGzip()) && (!this.response.containsHeader("Content-Encoding")) )
        {
          // The whole of buffer[0..count) is compressed in memory, and the content length is
          // replaced by the compressed size.
          this.response.putHeader("Content-Encoding", "gzip");

          ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
          GZIPOutputStream gzipOut = new GZIPOutputStream(bytesOut);

          gzipOut.write(this.buffer, 0, this.count);
          gzipOut.close();

          byte[] compressed = bytesOut.toByteArray();

          this.response.setContentLength(compressed.length);

          // The compressed bytes reuse the existing buffer when they fit and replace it otherwise;
          // count and bytesWritten then describe the compressed body.
          if ( compressed.length > this.buffer.length )
            this.buffer = compressed;
          else
            System.arraycopy(compressed, 0, this.buffer, 0, compressed.length);

          this.count = (this.bytesWritten = compressed.length);
        }

        this.response.commitResponse();
      }
      catch (IOException e)
      {
        // An IOException while compressing or committing ends finish without running the closing
        // steps below.
        return;
      }
    try
    {
      if ( this.closed ) {
        return;
      }
      this.closed = true;

      // Output is pushed if bytes were written since the last flush, or if buffered bytes exist
      // and nothing was ever flushed.
      if ( (this.flushedBytes != this.bytesWritten) || ((this.count != 0) && (this.flushedBytes == 0)) )
      {
        // When the response is chunked, out is not the raw output, or the stream is unbuffered,
        // the regular flush path is used; otherwise the buffer is written straight to out.
        if ( (this.response.chunked) || (this.out != this.response.rawOutput) || (this.bufferSize <= 0) )
        {
          flush();
        }
        else
        {
          if ( (this.count > 0) && (this.contentLength != -2) ) {
            this.out.write(this.buffer, 0, this.count);
          }
          this.count = 0;
          this.out.flush();
        }
      }

      // pad the body with zero bytes up to the declared content length
      if ( (this.contentLength >= 0) && (this.bytesWritten != this.contentLength) && (this.bytesWritten < this.contentLength) )
      {
        byte[] zeros = new byte[10240];
        do
        {
          // Example: contentLength 25000, bytesWritten 4000 gives writes of 10240, 10240 and 520
          // zero bytes.
          int i = this.contentLength - this.bytesWritten;
          if ( i > zeros.length ) {
            i = zeros.length;
          }
          write(zeros, 0, i);
        }while ( this.bytesWritten < this.contentLength );

        flushBuffer();
        this.out.flush();
      }

      // out is closed only when it is not the response's raw output.
      if ( this.out != this.response.rawOutput ) {
        this.out.close();
      }
    }
    catch (IOException e)
    {
      throw new HttpIOException(e.getMessage());
    }
  }

  public void writeCrlf()
    throws IOException
  {
    // The fast path stores CR and LF directly when the buffer has room, without the Content-Length
    // check; with bufferSize 0 it never applies, so write(int) is used twice.
    if ( this.bufferSize >= this.count + 2 )
    {
      this.buffer[(this.count++)] = 13;
      this.buffer[(this.count++)] = 10;
      this.bytesWritten += 2;
    }
    else
    {
      write(13);
      write(10);
    }
  }

  public void print(boolean b)
    throws IOException
  {
    if ( b )
    {
      write(DorbevelJSPWriter.TRUE_BYTES);
    }
    else
      write(DorbevelJSPWriter.FALSE_BYTES);
  }

  public void print(char c)
    throws IOException
  {
    printString(String.valueOf(c));
  }

  public void print(double d)
    throws IOException
  {
    printString(String.valueOf(d));
  }

  public void print(float f)
    throws IOException
  {
    printString(String.valueOf(f));
  }

  public void print(int value)
    throws IOException
  {
    // When contentLength is negative and more than 20 bytes are free, the int is formatted
    // straight into the buffer; ByteArrays.writeInt returns the new end, and the difference is the
    // number of bytes added.
    if ( (this.contentLength < 0) && (this.bufferSize > this.count + 20) )
    {
      int i = this.count;
      this.count = ByteArrays.writeInt(this.buffer, this.count, value);

      this.bytesWritten += this.count - i;
    }
    else
    {
      print(String.valueOf(value));
    }
  }

  public void print(long l)
    throws IOException
  {
    printString(String.valueOf(l));
  }

  public void println()
    throws IOException
  {
    writeCrlf();
  }

  public void println(char c)
    throws IOException
  {
    print(c);
    writeCrlf();
  }

  public void println(boolean b)
    throws IOException
  {
    print(b);
    writeCrlf();
  }

  public void println(double d)
    throws IOException
  {
    print(d);
    writeCrlf();
  }

  public void println(float f)
    throws IOException
  {
    print(f);
    writeCrlf();
  }

  public void println(int value)
    throws IOException
  {
    print(value);
    writeCrlf();
  }

  public void println(long l)
    throws IOException
  {
    print(l);
    writeCrlf();
  }

  public void println(String s)
    throws IOException
  {
    print(s);
    writeCrlf();
  }

  public void print(String s)
    throws IOException
  {
    if ( s == null ) {
      return;
    }
    // The return value is discarded; only the field is read afterwards.
    if ( this.response.characterEncoding == null )
    {
      this.response.getCharacterEncoding();
    }

    // The comparison is by reference, so the fast path applies only when the field holds the same
    // String instance as the literal.
    if ( this.response.characterEncoding == "ISO-8859-1" )
    {
      int i = s.length();

      // Each character is cast to a byte and stored directly when it fits in the buffer and, for a
      // non-negative contentLength, within the declared length.
      if ( ((this.contentLength < 0) || (this.bytesWritten + i <= this.contentLength)) && (this.bufferSize >= this.count + i) )
      {
        for (int j = 0; j < i; j++)
        {
          this.buffer[(this.count++)] = (byte)s.charAt(j);
        }

        this.bytesWritten += i;
      }
      else {
        write(s.getBytes(this.response.characterEncoding));
      }
    }
    else
    {
      // Other encodings go through String.getBytes and the array write path.
      write(s.getBytes(this.response.characterEncoding == null ? "ISO-8859-1" : this.response.characterEncoding));
    }
  }

  /**
   * Shared text path used by print(char), print(double), print(float) and print(long).
   */
  public void printString(String s)
    throws IOException
  {
    print(s);
  }
}
