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
import javax.servlet.jsp.JspWriter;

public class BufferedServletOutputStream extends ServletOutputStream
{
  public OutputStream out;
  boolean closed;
  public JspWriter bodyWriter;
  DorbevelHttpServletResponse response;
  public int bytesWritten;
  int flushedBytes;
  public int contentLength;
  public byte[] buffer;
  public int bufferSize;
  public int count;

  public void reset(DorbevelHttpServletResponse paramDorbevelHttpServletResponse)
  {
    this.response = paramDorbevelHttpServletResponse;
    this.bufferSize = 0;
    this.out = null;
    this.closed = false;
    this.bodyWriter = null;
    this.bytesWritten = 0;
    this.contentLength = -1;
    this.count = 0;
    this.flushedBytes = 0;
  }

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

        if ( this.contentLength != -2 )
          this.out.write(this.buffer, 0, this.count);
      }
      this.count = 0;
    }
    catch (IOException localIOException)
    {
      throw new HttpIOException(localIOException.getMessage());
    }
  }

  public synchronized void write(int paramInt)
    throws HttpIOException
  {
    if ( (this.out == null) && (this.bufferSize == 0) )
    {
      this.response.commitResponse();
    }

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
            ((DorbevelJSPWriter)this.bodyWriter).reserveAndWriteByte(paramInt);
          else
            ((DorbevelBodyContent)this.bodyWriter).writeRawByte(paramInt);
        }
        else {
          this.out.write(paramInt);
        }
      }
      else {
        if ( this.count >= this.bufferSize ) {
          flushBuffer();
        }

        this.buffer[(this.count++)] = (byte)paramInt;
      }

      this.bytesWritten += 1;
    }
    catch (IOException localIOException)
    {
      throw new HttpIOException(localIOException.getMessage());
    }
  }

  public void write(byte[] paramArrayOfByte)
    throws HttpIOException
  {
    write(paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  public void write(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws HttpIOException
  {
    try
    {
      if ( (paramInt1 < 0) || (paramInt2 < 0) || (paramArrayOfByte.length < paramInt1 + paramInt2) )
      {
        throw new IndexOutOfBoundsException();
      }

      if ( (this.out == null) && (this.bufferSize == 0) )
      {
        this.response.commitResponse();
      }

      if ( (this.contentLength != -1) && (this.bytesWritten + paramInt2 > this.contentLength) )
      {
        if ( this.contentLength == -2 ) {
          return;
        }
        throw new IllegalArgumentException("Attempted to write longer than Content-Length (" + this.bytesWritten + " + " + paramInt2 + " / " + this.contentLength + ')');
      }

      if ( this.bufferSize != 0 )
      {
        if ( paramInt2 >= this.bufferSize )
        {
          flushBuffer();

          if ( this.bodyWriter == null )
          {
            // large writes go out in chunks of at most 100000 bytes
            while ( paramInt2 > 100000 )
            {
              this.out.write(paramArrayOfByte, paramInt1, 100000);
              this.bytesWritten += 100000;
              paramInt2 -= 100000;
              paramInt1 += 100000;
            }

            if ( this.out == null )
            {
              this.response.commitResponse();
            }

            this.out.write(paramArrayOfByte, paramInt1, paramInt2);
          }
          else if ( this.bodyWriter instanceof DorbevelJSPWriter )
            ((DorbevelJSPWriter)this.bodyWriter).writeBytes(paramArrayOfByte, paramInt1, paramInt2);
          else {
            ((DorbevelBodyContent)this.bodyWriter).write(paramArrayOfByte, paramInt1, paramInt2);
          }
        }
        else
        {
          if ( paramInt2 >= this.bufferSize - this.count ) {
            flushBuffer();
          }

          System.arraycopy(paramArrayOfByte, paramInt1, this.buffer, this.count, paramInt2);

          this.count += paramInt2;
        }
      }
      else if ( this.bodyWriter == null )
      {
        if ( this.out == null )
        {
          this.response.commitResponse();
        }

        while ( paramInt2 > 100000 )
        {
          this.out.write(paramArrayOfByte, paramInt1, 100000);
          this.bytesWritten += 100000;
          paramInt2 -= 100000;
          paramInt1 += 100000;
        }

        this.out.write(paramArrayOfByte, paramInt1, paramInt2);
      }
      else if ( this.bodyWriter instanceof DorbevelJSPWriter )
        ((DorbevelJSPWriter)this.bodyWriter).writeBytes(paramArrayOfByte, paramInt1, paramInt2);
      else {
        ((DorbevelBodyContent)this.bodyWriter).write(paramArrayOfByte, paramInt1, paramInt2);
      }

      this.bytesWritten += paramInt2;
    }
    catch (IOException localIOException)
    {
      throw new HttpIOException(localIOException.getMessage());
    }
  }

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
        catch (NullPointerException localNullPointerException)
        {
        }
      }

      this.flushedBytes = this.bytesWritten;
    }
    catch (IOException localIOException)
    {
      throw new HttpIOException(localIOException.getMessage());
    }
  }

  void finish()
    throws HttpIOException
  {
    if ( !this.response.committed )
      try
      {
        if ( (this.response.contentLength < 1) && (this.bytesWritten > 0) )
        {
          this.response.setContentLength(this.bytesWritten);
        }

        // compress the buffered body when gzip is enabled and accepted by the client
        if ( (this.response.request.application != null && this.response.request.application.config.isCompressed()) && (this.buffer != null) && ((this.response.statusCode == 0) || (this.response.statusCode == 200)) && (this.response.request.acceptsGzip()) && (!this.response.containsHeader("Content-Encoding")) )
        {
          this.response.putHeader("Content-Encoding", "gzip");

          ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
          GZIPOutputStream localGZIPOutputStream = new GZIPOutputStream(localByteArrayOutputStream);

          localGZIPOutputStream.write(this.buffer, 0, this.count);
          localGZIPOutputStream.close();

          byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();

          this.response.setContentLength(arrayOfByte.length);

          if ( arrayOfByte.length > this.buffer.length )
            this.buffer = arrayOfByte;
          else
            System.arraycopy(arrayOfByte, 0, this.buffer, 0, arrayOfByte.length);

          this.count = (this.bytesWritten = arrayOfByte.length);
        }

        this.response.commitResponse();
      }
      catch (IOException localIOException)
      {
        return;
      }
    try
    {
      if ( this.closed ) {
        return;
      }
      this.closed = true;

      if ( (this.flushedBytes != this.bytesWritten) || ((this.count != 0) && (this.flushedBytes == 0)) )
      {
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
        byte[] arrayOfByte = new byte[10240];
        do
        {
          int i = this.contentLength - this.bytesWritten;
          if ( i > arrayOfByte.length ) {
            i = arrayOfByte.length;
          }
          write(arrayOfByte, 0, i);
        }while ( this.bytesWritten < this.contentLength );

        flushBuffer();
        this.out.flush();
      }

      if ( this.out != this.response.rawOutput ) {
        this.out.close();
      }
    }
    catch (IOException localIOException1)
    {
      throw new HttpIOException(localIOException1.getMessage());
    }
  }

  public void writeCrlf()
    throws IOException
  {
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

  public void print(boolean paramBoolean)
    throws IOException
  {
    if ( paramBoolean )
    {
      write(DorbevelJSPWriter.TRUE_BYTES);
    }
    else
      write(DorbevelJSPWriter.FALSE_BYTES);
  }

  public void print(char paramChar)
    throws IOException
  {
    printString(String.valueOf(paramChar));
  }

  public void print(double paramDouble)
    throws IOException
  {
    printString(String.valueOf(paramDouble));
  }

  public void print(float paramFloat)
    throws IOException
  {
    printString(String.valueOf(paramFloat));
  }

  public void print(int paramInt)
    throws IOException
  {
    if ( (this.contentLength < 0) && (this.bufferSize > this.count + 20) )
    {
      int i = this.count;
      this.count = ByteArrays.writeInt(this.buffer, this.count, paramInt);

      this.bytesWritten += this.count - i;
    }
    else
    {
      print(String.valueOf(paramInt));
    }
  }

  public void print(long paramLong)
    throws IOException
  {
    printString(String.valueOf(paramLong));
  }

  public void println()
    throws IOException
  {
    writeCrlf();
  }

  public void println(char paramChar)
    throws IOException
  {
    print(paramChar);
    writeCrlf();
  }

  public void println(boolean paramBoolean)
    throws IOException
  {
    print(paramBoolean);
    writeCrlf();
  }

  public void println(double paramDouble)
    throws IOException
  {
    print(paramDouble);
    writeCrlf();
  }

  public void println(float paramFloat)
    throws IOException
  {
    print(paramFloat);
    writeCrlf();
  }

  public void println(int paramInt)
    throws IOException
  {
    print(paramInt);
    writeCrlf();
  }

  public void println(long paramLong)
    throws IOException
  {
    print(paramLong);
    writeCrlf();
  }

  public void println(String paramString)
    throws IOException
  {
    print(paramString);
    writeCrlf();
  }

  public void print(String paramString)
    throws IOException
  {
    if ( paramString == null ) {
      return;
    }
    if ( this.response.characterEncoding == null )
    {
      this.response.getCharacterEncoding();
    }

    if ( this.response.characterEncoding == "ISO-8859-1" )
    {
      int i = paramString.length();

      if ( ((this.contentLength < 0) || (this.bytesWritten + i <= this.contentLength)) && (this.bufferSize >= this.count + i) )
      {
        for (int j = 0; j < i; j++)
        {
          this.buffer[(this.count++)] = (byte)paramString.charAt(j);
        }

        this.bytesWritten += i;
      }
      else {
        write(paramString.getBytes(this.response.characterEncoding));
      }
    }
    else
    {
      write(paramString.getBytes(this.response.characterEncoding == null ? "ISO-8859-1" : this.response.characterEncoding));
    }
  }

  public void printString(String paramString)
    throws IOException
  {
    print(paramString);
  }
}
