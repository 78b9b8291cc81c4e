/*
 * Reads an HTTP request body as a servlet input stream. Bytes come first from the request's own
 * input buffer, then from a private 4096-byte buffer, and finally from the source stream.
 * bytesRead counts every byte returned or skipped and is checked against contentLength so that
 * reading stops at the end of the body. A negative contentLength means the length is unknown, and
 * reading continues until the source ends. drain discards whatever remains, using skip when the
 * length is known, and source IOExceptions are rethrown as HttpIOException carrying only the
 * message.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.HttpIOException;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

public class PostInputStream extends ServletInputStream
{
  /**
   * Its inputBuffer may already hold body bytes between inputPos and inputEnd; every read and skip
   * consumes those first and advances inputPos in place before touching source.
   */
  private DorbevelHttpServletRequest request;
  private InputStream source;
  public int bytesRead;
  public int contentLength;
  /**
   * Allocated lazily at 4096 bytes; bufferPos to bufferLength is the unread part, and in
   * unknown-length mode a negative bufferLength records that source has already ended.
   */
  private byte[] buffer;
  private int bufferPos;
  private int bufferLength;

  public int read ()
    throws HttpIOException
  {
    // With a known length, the end of the body returns -1 without touching source; for example,
    // contentLength 10 with bytesRead 10.
    if (bytesRead >= contentLength && contentLength >= 0)
      {
	return -1;
      }

    if (request.inputPos < request.inputEnd)
      {
        bytesRead++;
	// Masking maps the signed byte to 0..255, so a 0xFF byte is not returned as -1.
	return ((char) request.inputBuffer[request.inputPos++] & 0xff);
      }

    if (this.buffer == null)
    {
      this.buffer = new byte [4096];
    }

    boolean refill = bufferPos >= bufferLength;
    while (refill)
    {
      this.bufferPos = 0;

      if (this.contentLength < 0)
      {
	/* unknown length: fill the buffer from the source until it ends */
	this.bufferPos = 0;
	// A negative bufferLength left by an earlier end of source makes every later call return -1 at
	// once.
	if (bufferLength < 0)
	{
	  return -1;
	}

	bufferLength = 0;

	// Zero-byte reads keep the loop going, while a negative count is kept in bufferLength and ends
	// the stream.
	while (bufferPos >= bufferLength)
	{
	  this.bufferPos = 0;

	  try
	  {
	    this.bufferLength = this.source.read (this.buffer, 0, this.buffer.length);
	    if (bufferLength >= 0)
	      continue;
	    else
	      return -1;
	  }
	  catch (IOException e)
	  {
	    throw new HttpIOException (e.getMessage ());
	  }
	}
	refill = bufferPos >= bufferLength;
	continue;
      }

      // Each fill asks for no more than the rest of the body, so with contentLength 10000 and
      // bytesRead 9000 only 1000 of the 4096 bytes are requested and nothing past the body is
      // consumed.
      int read = this.contentLength - this.bytesRead;
      try
      {
	do 
	{
	  // A read that returns 0 is retried until data or the end of the stream arrives.
	  this.bufferLength = this.source.read (this.buffer, 0, 
	    buffer.length > read ? read : buffer.length);
	} while (bufferLength == 0);
      }
      catch (IOException e)
      {
	throw new HttpIOException (e.getMessage ());
      }

      // With a known length, the source ending before contentLength bytes is an error; the buffer
      // is marked empty before the exception is thrown.
      if (bufferLength < 0)
      {
	/* prematurely ended POST */
	bufferLength = 0;
	throw new HttpIOException ("Premature end of stream reached");
      }
      refill = bufferPos >= bufferLength;
    }

    bytesRead++;

    return ((char) this.buffer [this.bufferPos++]) & 0xff;
  }

  /**
   * Takes bytes from only one place per call: the request buffer, else the local buffer, else the
   * source straight into the caller's array. It may therefore return fewer bytes than requested.
   */
  public int read (byte [] buffer, int offset, int length)
    throws HttpIOException
  {
    if (offset < 0 || length < 0 || offset+length > buffer.length)
    {
      if (offset < 0)
      {
	throw new IndexOutOfBoundsException ("The supplied offset was below zero ("+offset+')');
      }
      if (length < 0)
      {
	throw new IndexOutOfBoundsException ("The supplied length was below zero ("+
	  length+')');
      }
      throw new IndexOutOfBoundsException ("The supplied offset + length did not fit into the supplied byte[] "+
	"(offset + length = "+offset+" + "+length+" = "+(offset+length)+" vs byte[].length = "+buffer.length+')');
    }

    if (bytesRead >= contentLength && contentLength >= 0)
    {
      return -1;
    }

    int amount;
    // The request is cut to what remains of a known body; for example, contentLength 100,
    // bytesRead 90 and length 50 give amount 10.
    if (bytesRead + length >= contentLength)
    {
      if (contentLength >= 0)
      {
	amount = contentLength - bytesRead;
      }
      else
      {
	if (bytesRead < 0)
	{
	  return -1;
	}
	amount = length;
      }
    }
    else
    {
      amount = length;
    }

    int count = 0;

    if (request.inputPos < request.inputEnd)
    {
      if (amount <= (request.inputEnd - request.inputPos))
      {
	this.bytesRead += amount;
	System.arraycopy (request.inputBuffer, request.inputPos, buffer, offset, amount);
	request.inputPos += amount;
	return amount;
      }
      this.bytesRead += (request.inputEnd - request.inputPos);
      System.arraycopy (request.inputBuffer, request.inputPos, buffer, offset, request.inputEnd - request.inputPos);
      int copied = request.inputEnd - request.inputPos;
      request.inputPos = request.inputEnd;
      return copied;
    }

    if (this.buffer != null && this.bufferPos < this.bufferLength)
    {
      if (amount <= this.bufferLength - this.bufferPos)
      {
	this.bytesRead += amount;
	System.arraycopy (this.buffer, this.bufferPos, buffer, offset, amount);
	this.bufferPos += amount;
	return count + amount;
      }
      this.bytesRead += this.bufferLength - this.bufferPos;
      System.arraycopy (this.buffer, this.bufferPos, buffer, offset, this.bufferLength - this.bufferPos);
      count += this.bufferLength - this.bufferPos;
      this.bufferPos = this.bufferLength;
      return count;
    }

    int read = -1;
    try
    {
      read = this.source.read (buffer, offset+count, amount);
      if (read < 0)
      {
        this.bytesRead = this.contentLength;
    	if (this.contentLength < 0 && this.bufferLength == 0 && count == 0)
	{
	  return -1; 
	}
      }
      else
      {
	count +=read;
      }
      this.bytesRead += count;
      return count;
    }
    catch (IOException e)
    {
      throw new HttpIOException (e.getMessage ());
    }
  }

  /**
   * With a known length, skips the rest, failing on a negative skip or after ten zero-byte skips
   * in total. With an unknown length, reads source to its end into the local buffer and discards
   * it.
   */
  public void drain ()
    throws HttpIOException
  {
    int spins = 0;

    if (this.contentLength >= 0)
    {
      do 
      {
	if (this.bytesRead >= contentLength) return;

        long skipped = skip (this.contentLength - this.bytesRead);
	if (skipped < 0)
	{
	  throw new HttpIOException ("premature POST end");
	}
	else if (skipped == 0)
	{
	  if (++spins >= 10)
	    throw new HttpIOException ("premature POST end");
	}
      } while (true);
    }

    if (this.buffer == null)
    {
      this.buffer = new byte [4096];
    }

    try
    {
      while (this.source.read (this.buffer) >= 0) ;
    }
    catch (IOException e)
    {
      throw new HttpIOException (e.getMessage ());
    }
  }

  /**
   * Consumes up to offset bytes from the request buffer, then the local buffer, then source.skip,
   * adding each part both to the result and to bytesRead.
   */
  public long skip (long offset)
    throws HttpIOException
  {
    long offs = offset;
    if (offs > this.contentLength - this.bytesRead)
    {
      // With an unknown length the remaining count is negative, so any non-negative offset lands
      // here and is taken from the local buffer first when it holds data.
      if (this.contentLength < 0)
      {
	if (this.bufferPos < bufferLength)
	{
	  if (offs > this.bufferLength - this.bufferPos)
	  {
	    int res = this.bufferLength - this.bufferPos;
	    offs -= (this.bufferLength - this.bufferPos);
	    this.bufferPos = this.bufferLength;
	    try
	    {
              return res + this.source.skip (offs);
	    }
	    catch (IOException e)
	    {
	      throw new HttpIOException (e.getMessage ());
	    }
	  }
	  else
	  {
	    this.bufferPos += offs;
	    return offs;
	  }
	}
      }
      else // never skip past the remaining content
      {
        // Clamps the skip to the rest of the body; for example, 200 requested with 50 remaining
        // skips 50.
        offs = this.contentLength - this.bytesRead;
      }
    }

    int skipped = 0;

    if (request.inputPos < request.inputEnd)
    {
      int buf = request.inputEnd - request.inputPos;
      if (buf >= offs)
      {
        request.inputPos += offs;
	this.bytesRead += offs;
	return offs;
      }
      skipped += buf;
      this.bytesRead += buf;
      offs -= buf;
      request.inputPos = request.inputEnd;
    }

    if (this.bufferPos < this.bufferLength)
    {
      int buf = this.bufferLength - this.bufferPos;
      if (buf >= offs)
      {
        this.bufferPos += offs;
	this.bytesRead += offs;
	return skipped + offs;
      }
      this.bufferPos += buf;
      skipped += buf;
      this.bytesRead += buf;
      offs -= buf;
    }
    try
    {
      if (offs > 0)
      {
        // Non-positive results from source.skip add nothing to the count.
        int skip = (int) this.source.skip (offs);
	if (skip > 0)
	{
	  skipped += skip;
	  this.bytesRead += skip;
	}
      }
    }
    catch (IOException e)
    {
      throw new HttpIOException (e.getMessage ());
    }
    return skipped;
  }

  public PostInputStream (DorbevelHttpServletRequest request, InputStream source, int contentLength)
  {
    this.request = request;
    this.source = source;
    this.contentLength = contentLength;
  }
}
