/*
 * Serves a request body from two sources in order. First come the bytes already held in the
 * request's own buffer, between request.position and request.limit. Then comes the underlying
 * stream, read through a private 4096-byte buffer or, for bulk reads, straight into the caller's
 * array. bytesRead counts every byte delivered or skipped, and when contentLength is zero or more
 * it caps reads so that nothing past the body is taken. A negative contentLength means the length
 * is unknown, so reading goes on until the stream ends. drain consumes the rest, by skip for a
 * known length or by reading to the end of the stream otherwise.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.HttpIOException;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * An input stream that keeps track of the amount of bytes
 * read so that the input can be properly flushed. Usually, 
 * most of the contents of the POST will be read by the servlet 
 * and no flushing will have to be done. If the servlet reads
 * less than the whole content of the POST then we'll have to
 * flush the stream ourselves before the Http loop can continue
 * with another request.
 */
public class TrackedRequestInputStream extends ServletInputStream
{
  private DorbevelHttpServletRequest request;
  private InputStream stream;
  /**
   * Bytes handed out or skipped so far; every method compares it against contentLength.
   */
  public int bytesRead;
  /**
   * Body length; a negative value means the length is unknown.
   */
  public int contentLength;
  private byte[] buffer;
  /**
   * bufferPos and bufferLimit bound the unread bytes of buffer. A negative bufferLimit marks the
   * end of the stream when the length is unknown.
   */
  private int bufferPos;
  private int bufferLimit;
  
  public TrackedRequestInputStream(DorbevelHttpServletRequest request, InputStream stream, int contentLength)
  {
    this.request = request;
    this.stream = stream;
    this.contentLength = contentLength;
  }

  public int read()
    throws HttpIOException
  {
    // With a known length, end of body is reported once bytesRead reaches it. With contentLength
    // -1 the test bytesRead >= -1 is true, but the inner check lets the read go on.
    if (bytesRead >= contentLength)
      if (this.contentLength >= 0)
        return -1;

    if (request.position < request.limit)
    {
      bytesRead++;
      // The char cast sign-extends the byte and the mask keeps the low eight bits, so byte -1
      // comes back as 255.
      return ((char) request.buffer[request.position++]) & 0xFF;
    }
    else
    {
      
      if (buffer == null)
      {
        buffer = new byte[4096];
      }

      if (bufferPos >= bufferLimit)
      {
        bufferPos = 0;

        if (contentLength < 0)
        {
          // no content length.
          if (bufferLimit < 0)
          {
            return -1;
          }

          bufferLimit = 0;
        
          // Reads that return 0 are retried until data or the end of the stream arrives.
          while (bufferPos >= bufferLimit)
          {
            bufferPos = 0;
            
            try
            {
              bufferLimit = stream.read(buffer, 0, buffer.length);
            }
            catch (IOException e)
            {
              throw new HttpIOException(e.getMessage());
            }
              
            if (bufferLimit < 0)
            {
              return -1;
            }
          }
          
          if (bufferLimit < 0)
          {
            return -1;
          }
        }
        else
        {
          // A read never asks for more than the rest of the body. For example, contentLength 10000
          // with 9000 already read asks for 1000 bytes, so bytes after the body stay in the
          // stream.
          int toBeRead = this.contentLength - bytesRead;
  
          do
          {
            try
            {
              bufferLimit = stream.read(buffer, 0, buffer.length > toBeRead ? toBeRead : buffer.length);
            }
            catch (IOException e)
            {
              throw new HttpIOException(e.getMessage());
            }
          }
          while (bufferLimit == 0);
  
          // With a known length, an early end of stream is an error. bufferLimit is reset to 0
          // first, so the buffer reads as empty afterwards.
          if (bufferLimit < 0)
          {
            bufferLimit = 0;
            throw new HttpIOException("Premature end of stream reached");
          }
        }
      }
      
      bytesRead++;
      return ((char) buffer[bufferPos++]) & 0xFF;
    }
  }

  public int read(byte[] theBuffer, int offset, int length)
    throws HttpIOException
  {
    if (offset < 0 || length < 0 || offset + length > theBuffer.length)
    {
      if (offset < 0)
        throw new IndexOutOfBoundsException("The supplied offset was below zero (" + offset + ")");

      if (length < 0)
        throw new IndexOutOfBoundsException("The supplied length was below zero (" + length + ")");

      throw new IndexOutOfBoundsException("The supplied offset + length did not fit into the supplied byte[]" +
          " (offset + length = " + offset + " + " + length + " = " + (offset + length) + " vs byte[].length = " + theBuffer.length +")");
    }
    
    if (bytesRead >= contentLength)
      if (this.contentLength >= 0)
        return -1;

    // Clips the request to the rest of the body; for example, contentLength 100, bytesRead 90 and
    // length 50 give a length of 10.
    if (bytesRead + length >= contentLength)
    {
      if (this.contentLength >= 0) 
        length = this.contentLength - bytesRead;
      else if (bytesRead < 0) 
        return -1;
    }

    int got = 0;
    int read;
    
    // Bytes from the request buffer are returned on their own, even when there are fewer than
    // asked for, so the caller must call again to get stream data.
    if (request.position < request.limit)
    {
      if (length <= request.limit - request.position)
      {
        bytesRead += length;
        System.arraycopy(request.buffer, request.position, theBuffer, offset, length);
        
        request.position += length;
        return length;
      }
      else
      {
        bytesRead += request.limit - request.position;  
        System.arraycopy(request.buffer, request.position, theBuffer, offset, request.limit - request.position);
        
        got += request.limit - request.position;
        length -= request.limit - request.position;
        
        got = request.limit - request.position;
        request.position = request.limit;
        return got;
      }
    }
    
    // With the internal buffer empty, data goes straight from the stream into the caller's array
    // without passing through buffer.
    if (buffer == null || bufferPos >= bufferLimit)
    {
      try
      {
        read = stream.read(theBuffer, offset + got, length);
        if (read < 0)
        {
          bytesRead = contentLength;
          if (this.contentLength < 0 && bufferLimit == 0 && got == 0)
          {
            return -1;
          }
        }
        else
          got += read;
      }
      catch (IOException e)
      {
        throw new HttpIOException(e.getMessage());
      }
      
      bytesRead += got;
      return got;
    }

    // Buffered bytes are served only up to the buffer's end; the buffer is not refilled in the
    // same call.
    if (length <= bufferLimit - bufferPos)
    {
      bytesRead += length;
      System.arraycopy(buffer, bufferPos, theBuffer, offset, length);
      
      bufferPos += length;
      return got + length;
    }
    else
    {
      bytesRead += bufferLimit - bufferPos;
      System.arraycopy(buffer, bufferPos, theBuffer, offset, bufferLimit - bufferPos);
      
      got += (bufferLimit - bufferPos);
      length -= (bufferLimit - bufferPos);
      
      bufferPos = bufferLimit;
    }
    
    return got;
  }
  
  public void drain()
    throws HttpIOException
  {
    // Known length: skip is called until bytesRead reaches contentLength. A negative result, or
    // ten calls that skip nothing, count as an early end of the body.
    if (contentLength >= 0)
    {
      int i = 0;
      
      for(;;)
      {
        if (bytesRead >= contentLength)
          return;
        
        long skipped = skip(((long) contentLength) - ((long) bytesRead));
        
        if (skipped < 0)
          throw new HttpIOException("premature POST end");

        if (skipped == 0)
        {
          i++;
          if (i >= 10)
            throw new HttpIOException("premature POST end");
        }
      }
    }
    else
    {
      // Unknown length: the stream is read into the internal buffer until it ends, and the data is
      // thrown away.
      if (buffer == null)
        buffer = new byte[4096];
        
      try
      {
        while (stream.read(buffer) >= 0)
        {
        }
      }
      catch (IOException e)
      {
        throw new HttpIOException(e.getMessage());
      }
    }
  }

  public long skip(long count)
    throws HttpIOException
  {
    // For a known length, count is clipped to the bytes left in the body. For an unknown length
    // the difference is negative, so any count of zero or more enters this branch.
    if (count > (((long) contentLength) - ((long) bytesRead)))
    {
      if (this.contentLength < 0)
      {
        // Unknown length with buffered bytes: those bytes are skipped first, and any remainder is
        // passed to the stream's own skip.
        if (bufferPos < bufferLimit)
        {
          if (count > (((long) bufferLimit) - ((long) bufferPos)))
          {
            long got = 0;
            
            got += (bufferLimit -bufferPos);
            count -= (bufferLimit -bufferPos);

            bufferPos = bufferLimit;
            
            try
            {
              return got + stream.skip(count);
            }
            catch (IOException e)
            {
              throw new HttpIOException(e.getMessage());
            }
          }
          else
          {
            bufferPos += count;
            return count;
          }
        }
      }
      else
        count = ((long) contentLength) - ((long) bytesRead);
    }

    int got = 0;
    int skipped;
    
    // Bytes are skipped from the request buffer first, then from the internal buffer, then from
    // the stream, adding each part to both got and bytesRead.
    if (request.position < request.limit)
    {
      int endpos = request.limit;
      int available = endpos - request.position;  
      
      if (available >= count)
      {
        request.position += count;
        bytesRead += count;
        
        return count;
      }
      else
      {
        got = available;
        bytesRead += available;
        
        count -= available;
        request.position = request.limit;
      }
    }
    
    if (bufferPos < bufferLimit)
    {
      int available = bufferLimit - bufferPos;
      
      if (available >= count)
      {
        bufferPos += count;
        bytesRead += count;
        
        return got + count;
      }
      else
      {
        bufferPos += available;
          
        got += available;
        bytesRead += available;
        
        count -= available;
      }
    }
    
    try
    {
      if (count > 0)
      {
        // The stream may skip fewer bytes than asked for, so the result can be smaller than count.
        skipped = (int) stream.skip(count);
        
        if (skipped > 0)
        {
          got += skipped;
          bytesRead += skipped;
        }
      }
    }
    catch (IOException e)
    {
      throw new HttpIOException(e.getMessage());
    }
    
    return got;
  }
}
