/*
 * Buffers JSP page output as bytes and sends it to a servlet output stream, encoding text itself.
 * The print methods and encodeChars turn chars into bytes by the current encoding. write(int),
 * write(byte[]) and the byte helpers copy bytes into the shared buffer, and flush moves that
 * buffer to the stream through writeDirect, which adds to bytesWritten. Whether a write flushes,
 * grows the buffer or throws depends on bufferSize and autoFlush, which the constructor or
 * initBuffer sets. initBuffer also resets encoding, so setEncoding must come after it.
 */
package com.dorbevel.server.http;

import com.dorbevel.ByteArrays;
import com.dorbevel.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

public class DorbevelJSPWriter
  extends JspWriter
{
  protected boolean   closed;
  protected byte[]    buffer;
  
  /**
   * Number of bytes waiting in buffer, starting at index 0; flush sends them and resets this to 0.
   */
  protected int       count;
  /**
   * Bytes handed to outputStream since initBuffer; clear refuses to discard output once this is
   * above zero.
   */
  protected int       bytesWritten;
  private OutputStream     outputStream;
  /**
   * Name of the charset used for text; null means text is encoded as ISO-8859-1.
   */
  protected String    encoding;
  
  /**
   * An existing buffer is kept only when its length already equals a positive bufferSize.
   * DEFAULT_BUFFER and UNBOUNDED_BUFFER get a fresh 8192-byte array, and 0 or any other value
   * drops the array so output goes straight to the stream.
   */
  void initBuffer(ServletOutputStream outputStream, int bufferSize, boolean autoFlush)
  {
    this.outputStream = outputStream;
    this.bufferSize = bufferSize;
    this.autoFlush = autoFlush; 
    
    if (this.buffer == null || this.buffer.length != bufferSize)
    {
      if (bufferSize > 0)
      this.buffer = new byte[bufferSize];
      else if (bufferSize == JspWriter.DEFAULT_BUFFER)
      this.buffer = new byte[8192];
      else if (bufferSize == JspWriter.UNBOUNDED_BUFFER)
      {
        this.autoFlush = false;
        this.buffer = new byte[8192];
      }
      else
      this.buffer = null;
    }
    
    // Encoding reverts to ISO-8859-1 here, so a caller must call setEncoding after initBuffer.
    this.encoding = null;
    this.closed = false;
    this.count = 0;
    this.bytesWritten = 0;
  }
  
  public void clear()
    throws IOException
  {
    // Bytes that have reached the stream can't be recalled, so clearing now would leave the client
    // with partial output.
    if (bytesWritten > 0)
      throw new IOException("Data has already been flushed to the client");
    
    this.count = 0;
  }

  /**
   * Drops pending bytes without the bytesWritten check that clear makes.
   */
  public void clearBuffer()
    throws IOException
  {
    this.count = 0;
  }

  public void close()
    throws IOException
  {
    // A 302 response whose declared content length is below this writer's pending bytes plus the
    // response's buffered bytes is closed without a flush, so the pending body is never sent. For
    // example, contentLength 0 with 40 pending bytes takes this branch.
    if ( pageContext.dorbevelResponse != null &&
         pageContext.dorbevelResponse.statusCode == HttpServletResponse.SC_MOVED_TEMPORARILY &&
         pageContext.dorbevelResponse.contentLength >= 0 &&
         (pageContext.dorbevelResponse.contentLength < (this.count + pageContext.dorbevelResponse.bufferedOutput.count)) )
    {
      // redirect whose declared length is already exceeded: just mark closed
      closed = true;
      return;
    }
    
    if (closed)
      return;
    
    // Only a request with no parentRequest sets the length; the response's PrintWriter is flushed
    // first, and any error it throws is ignored.
    if (pageContext.dorbevelRequest != null &&
        pageContext.dorbevelRequest.parentRequest == null)
    {
      try
      {
        PrintWriter w = 
          ((DorbevelHttpServletResponse)(pageContext.response)).writer;
        
        if (w != null)
          w.flush();
      }
      catch (Throwable t) {}
      
      // Length is this writer's count plus the response's bufferedOutput count, e.g. 120 + 30 =
      // 150, and is skipped once the response is committed.
      if (pageContext.dorbevelResponse != null && !pageContext.dorbevelResponse.committed)
      {
      pageContext.response.setContentLength(
        count + pageContext.dorbevelResponse.bufferedOutput.count);           
      }
    }
    
    // flush must run before closed is set, because flush throws on a closed writer.
    flush();
    
    closed = true;
  }

  /**
   * Sends pending bytes through writeDirect so bytesWritten grows; it doesn't flush the underlying
   * stream.
   */
  public void flush()
    throws IOException
  {
    if (closed)
      throw new IOException("The Writer is closed");
      
    if (count > 0)
    {
      writeDirect(buffer, 0, count);
      count = 0;
    }
  }
  
  /**
   * Reports the current array length, which can exceed the configured size after growth, or 0 when
   * unbuffered.
   */
  public int getBufferSize()
  {
    if (buffer != null)
      return buffer.length;
    else
      return 0;
  }
  
  public int getRemaining()
  {
    if (buffer != null)
      return buffer.length - count;
    else
      return 0;
  }
  
  public boolean isAutoFlush()
  {
    return autoFlush;
  }
  
  /**
   * Only an UNBOUNDED_BUFFER writer may grow here; in any other mode a full buffer without
   * autoFlush is an overflow.
   */
  protected void expandBuffer()
    throws IOException
  {
    if (bufferSize != JspWriter.UNBOUNDED_BUFFER)
      throw new IOException("buffer overflow");
    
    byte[] newBuffer = new byte[buffer.length*2];
    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
    buffer = newBuffer;
  }
  
  public void newLine()
    throws IOException
  {
    if (buffer != null) {
      // CRLF needs two free bytes; count >= length-1 means at most one is left, e.g. count 8191 of
      // 8192.
      if (count >= buffer.length-1) {
        if (autoFlush)
          flush();
        else
          expandBuffer();
      }
      
      // If the flush or growth left room, both bytes are stored at once; otherwise write(int)
      // handles each byte on its own.
      if (count < buffer.length-1)
      {
      buffer[count++] = (byte)'\r';
      buffer[count++] = (byte)'\n';
      }
      else
      {
      write('\r');
      write('\n');
      }
    }
    else {
      write('\r');
      write('\n');
    }
  }

  public void print(boolean b)
    throws IOException
  {
    if (b)
      write(TRUE_BYTES);
    else
      write(FALSE_BYTES);
  }

  public void write(byte[] b)
    throws IOException
  {
    write(b, 0, b.length);
  }
  
  /**
   * These bytes are ASCII, so they are the same in ISO-8859-1 and UTF-8, and print(boolean) can
   * skip encoding.
   */
  public static final byte[] TRUE_BYTES
    = StringUtils.toIso88591Bytes("true");
    
  public static final byte[] FALSE_BYTES
    = StringUtils.toIso88591Bytes("false");
  
  
  /**
   * Every byte passing through here counts toward bytesWritten, which clear checks.
   */
  private final void writeDirect(byte[] buf, int pos, int len)
    throws IOException
  {
    bytesWritten += len;
    outputStream.write(buf, pos, len);
  }
  
  private final void writeDirectByte(int b)
    throws IOException
  {
    ++bytesWritten;
    outputStream.write(b);
  }
  
  /**
   * Unlike write(int), this grows the buffer instead of flushing and skips the closed check.
   */
  public void writeByte(int b)
    throws IOException
  {
    if (buffer != null) 
    {
      ensureCapacity(1);
      buffer[count++] = (byte)b;
    }
    else {
      ++bytesWritten;
      outputStream.write(b);
    }
  }
  
  /**
   * Reserving length bytes first means the write below always finds room, so it neither flushes
   * nor expands.
   */
  public void writeBytes(byte[] buf, int offset, int length)
    throws IOException
  {
    ensureCapacity(length);
    write(buf, offset, length);
  }

  /**
   * ensureCapacity allocates a 200-byte array when there is none, so the byte always lands in the
   * buffer.
   */
  public void reserveAndWriteByte(int b)
  throws IOException
  {
    ensureCapacity(1);
    writeByte(b);
  }

  public void write(byte[] buf, int pos, int len)
    throws IOException
  {
    if (closed)
      throw new IOException("The Writer is closed");
    
    if (buffer != null) {
      // With autoFlush, pending bytes go out first so order is kept. Without it the buffer doubles
      // until len fits, or expandBuffer throws.
      if (len > (buffer.length-count)) // we don't have enough capacity
        if (autoFlush) 
          flush();
        else
          while (len > (buffer.length-count))
            expandBuffer();

      // Only after an autoFlush flush can len still exceed the whole buffer; e.g. 10000 bytes into
      // an empty 8192-byte buffer go straight to the stream.
      if (len > buffer.length) // if still too large, write it directly
        writeDirect(buf, pos, len);
      else
      {
      System.arraycopy(buf, pos, buffer, count, len);
      count += len;
      }
    } else {
      writeDirect(buf, pos, len);
    }
  }
  
  public void print(char c)
    throws IOException
  {
    write(String.valueOf(c));
  }

  public void print(char[] s)
    throws IOException
  {
    encodeChars(s, 0, s.length);
  }

  public void print(double d)
    throws IOException
  {
    write(String.valueOf(d));
  }

  public void print(float f)
    throws IOException
  {
    write(String.valueOf(f));
  }

  public void print(int i)
    throws IOException
  {     
    // A DEFAULT_BUFFER writer takes the String path until ensureCapacity sets bufferSize to the
    // array length; an UNBOUNDED_BUFFER writer always does. Twenty bytes covers any decimal int,
    // and writeInt's return becomes the new count.
    if (this.bufferSize > 0 )
    {
      ensureCapacity(20);
      count = ByteArrays.writeInt(this.buffer, count, i);
    }
    else
      print(String.valueOf(i));
  }

  public void print(long l)
    throws IOException
  {
    write(String.valueOf(l));
  }

  public void print(Object obj)
    throws IOException
  {
    if (obj == null)
      write("null");
    else
      write(obj.toString());
  }

  public void println()
    throws IOException
  {
    newLine();
  }

  public void println(char x)
    throws IOException
  {
    print(x);
    newLine();
  }

  public void println(char[] x)
    throws IOException
  {
    print(x);
    newLine();
  }

  public void println(boolean x)
    throws IOException
  {
    print(x);
    newLine();
  }

  public void println(double x)
    throws IOException
  {
    print(x);
    newLine();
  }

  public void println(float x)
    throws IOException
  {
    print(x);
    newLine();
  }

  public void println(int x)
    throws IOException
  {
    print(x);
    newLine();
  }

  public void println(long x)
    throws IOException
  {
    print(x);
    newLine();
  }

  public void println(Object x)
    throws IOException
  {
    print(x);
    newLine();
  }

  public void println(String x)
    throws IOException
  {
    print(x);
    newLine();
  }

  public void write(char[] s)
    throws IOException
  {
    encodeChars(s, 0, s.length);
  }

  public void encodeChars(char[] chars, int offset, int length)
    throws IOException
  {
    if (chars == null)
      return;
      
    // A non-positive bufferSize encodes through String.getBytes and write(byte[]), which still
    // buffers if an array exists.
    if (this.bufferSize < 1)
    {
      if (encoding != null)
        write(new String(chars, offset, length).getBytes(encoding));
      else
        write(new String(chars, offset, length).getBytes("ISO-8859-1"));
      return;
    }
    
    if (encoding != null && !encoding.equalsIgnoreCase("ISO-8859-1"))
    {
      // UTF-8 is encoded inline: length bytes are reserved up front, then 10 more whenever fewer
      // than 3 are free, enough for any three-byte char. Any other charset name goes to
      // String.getBytes.
      if (encoding.equalsIgnoreCase("utf-8") || encoding.equalsIgnoreCase("utf8"))
      {
        int end = offset + length;
         
        ensureCapacity(length);
        
        for (int i=offset; i < end; i++)
        {
          if ((buffer.length-count) < 3)
            ensureCapacity(10);
          
          char c = chars[i];
          // A high surrogate followed by a low one becomes one four-byte sequence, and i skips the
          // low half; a lone surrogate takes the three-byte branch.
          if (Character.isHighSurrogate(c) && i+1 < end && Character.isLowSurrogate(chars[i+1]))
          {
            writeFourByteUtf8(Character.toCodePoint(c, chars[++i]));
            continue;
          }
            
          // Char 0 falls outside this range, so it becomes 0xC0 0x80. U+00E9 gives 0xC3 0xA9, and
          // U+20AC gives 0xE2 0x82 0xAC.
          if ((c >= 0x0001) && (c <= 0x007F))
            buffer[count++] = (byte)c;
          else if (c > 0x07FF)
          {
            buffer[count++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
            buffer[count++] = (byte)(0x80 | ((c >>  6) & 0x3F));
            buffer[count++] = (byte)(0x80 | ((c >>  0) & 0x3F));
          }
          else
          {
            buffer[count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
            buffer[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
          }
        }
      }
      else
        write(new String(chars, offset, length).getBytes(encoding));
    }
    else
    {
      // A null encoding or ISO-8859-1 copies chars straight into bytes, reserving room for the
      // whole array rather than only length.
      ensureCapacity(chars.length);
      ByteArrays.copyCharsToBytes(chars, offset, buffer, count, length);
      count += length;
    }
  }

  public void print(String s)
    throws IOException
  {
    if (s == null)
      s = "null";
      
    if (this.bufferSize < 1)
    {
      if (encoding != null)
        write(s.getBytes(encoding));
      else
        write(s.getBytes("ISO-8859-1"));
      return;
    }
    
    int len = s.length();
    
    // The single-byte path here matches "iso8859_1" ignoring case, so an encoding spelled
    // ISO-8859-1 goes through String.getBytes instead.
    if (encoding != null && !encoding.equalsIgnoreCase("iso8859_1"))
    {
      if (encoding.equalsIgnoreCase("utf-8") || encoding.equalsIgnoreCase("utf8"))
      {
         
        ensureCapacity(len);
        
        for (int i=0; i < len; i++)
        {
          if ((buffer.length-count) < 3)
            ensureCapacity(10);
          
          char c = s.charAt(i);
          if (Character.isHighSurrogate(c) && i+1 < len && Character.isLowSurrogate(s.charAt(i+1)))
          {
            writeFourByteUtf8(Character.toCodePoint(c, s.charAt(++i)));
            continue;
          }
            
          if ((c >= 0x0001) && (c <= 0x007F))
            buffer[count++] = (byte)c;
          else if (c > 0x07FF)
          {
            buffer[count++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
            buffer[count++] = (byte)(0x80 | ((c >>  6) & 0x3F));
            buffer[count++] = (byte)(0x80 | ((c >>  0) & 0x3F));
          }
          else
          {
            buffer[count++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
            buffer[count++] = (byte) (0x80 | ((c >>  0) & 0x3F));
          }
        }
      }
      else
        write(s.getBytes(encoding));
    }
    else
    {
      ensureCapacity(len);
      
      // The cast keeps the low eight bits of each char, so a char above 0xFF loses its upper bits.
      for (int i=0; i < len; i++)
        buffer[count++] = (byte) s.charAt(i);
    }
  }

  public void write(char[] cbuf, int off, int len)
    throws IOException
  {
    encodeChars(cbuf, off, len);
  }

  public void write(int c)
    throws IOException
  {
    if (closed)
      throw new IOException("The Writer is closed");
      
    if (buffer != null) {
      // As in newLine, the buffer is flushed or grown while one slot is still free.
      if (count >= buffer.length-1)
        if (autoFlush)
          flush();
        else
          expandBuffer();
      buffer[count++] = (byte)c;
    } else {
      writeDirectByte(c);
    }
  }

  /**
   * Delegates to print, so a null string prints as "null".
   */
  public void write(String str)
    throws IOException
  {
    print(str);
  }

  /**
   * toCharArray throws NullPointerException on a null str, unlike write(String).
   */
  public void write(String str, int off, int len)
    throws IOException
  {
    write(str.toCharArray(), off, len);
  }

  /**
   * Must be called after initBuffer, which resets this to null.
   */
  public void setEncoding(String encoding)
  {
    this.encoding = encoding;
  }

  /** Writes a supplementary code point, one that a surrogate pair encodes, as four UTF-8 bytes. */
  private final void writeFourByteUtf8(int cp) {
    // For example, cp 0x1F600 gives 0xF0 0x9F 0x98 0x80.
    ensureCapacity(4);
    buffer[count++] = (byte)(0xF0 | ((cp >> 18) & 0x07));
    buffer[count++] = (byte)(0x80 | ((cp >> 12) & 0x3F));
    buffer[count++] = (byte)(0x80 | ((cp >>  6) & 0x3F));
    buffer[count++] = (byte)(0x80 | (cp & 0x3F));
  }

  /**
   * Grows by doubling regardless of autoFlush, for example 200 -> 400 -> 800 when 500 bytes are
   * needed. Unless the writer is unbounded, it then sets bufferSize to the new length, so later
   * calls take the buffered paths.
   */
  private final void ensureCapacity(int lengthNeeded) {
    // An unbuffered writer gets a 200-byte array here, and the bufferSize update below moves it to
    // buffered mode.
    if (buffer == null)
    {
      buffer = new byte[200];
    }

    while (lengthNeeded > (buffer.length - count)) // we don't have enough capacity
    {
      byte[] newBuffer = new byte[buffer.length*2];
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      buffer = newBuffer;
    }
    
    if (this.bufferSize != JspWriter.UNBOUNDED_BUFFER)
      this.bufferSize = buffer.length;
  }

  /**
   * Allocates the buffer as initBuffer does, leaving it null for NO_BUFFER so output goes
   * unbuffered to the stream.
   */
  public DorbevelJSPWriter(DorbevelPageContext context, ServletOutputStream outputStream, int bufferSize, boolean autoFlush)
  {
    super(bufferSize, autoFlush);
    pageContext = context;
    this.outputStream = outputStream;
    
    if (bufferSize > 0)
      buffer = new byte[bufferSize];
    else if (bufferSize == JspWriter.DEFAULT_BUFFER)
      buffer = new byte[8192];
    else if (bufferSize == JspWriter.UNBOUNDED_BUFFER) {
      // An unbounded writer must grow rather than flush, so autoFlush is forced off.
      this.autoFlush = false;
      buffer = new byte[8192];
    }
  }
  
  /**
   * Gives close the request and response it checks; set once by the constructor.
   */
  private DorbevelPageContext pageContext;
}
