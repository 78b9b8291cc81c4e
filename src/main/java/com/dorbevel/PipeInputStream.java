/*
 * Reading end of a PipeBuffer. Each read locks the buffer, waits while no flushed bytes are
 * available, returns -1 once the pipe is closed and drained, and compacts the buffer after
 * consuming data. A positive timeout bounds the total wait and raises InterruptedIOException when
 * it runs out; zero or less waits without limit.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

public class PipeInputStream extends InputStream 
{
    PipeBuffer pipe;

    private long timeout;

    public int read() throws IOException 
    {
        synchronized (pipe) 
        {
            // Taken once, so the timeout bounds the total wait across repeated wakeups.
            final long start = System.currentTimeMillis();
            while (pipe.readPos == pipe.flushedPos) 
            {
                if (pipe.closed) 
                {
                    // Pass the wakeup on so other blocked readers also see the close. A closed,
                    // drained pipe returns -1 (end of stream).
                    pipe.wakeOne();
                    return -1;
                }
                try 
                {
		  if (timeout > 0) 
		    {
		      // Still nothing once the timeout has passed means SO_TIMEOUT; a wakeup before that,
		      // without data, waits again for the time left.
		      final long left = timeout - (System.currentTimeMillis() - start);
		      if (left <= 0) 
			{
			  throw new InterruptedIOException("SO_TIMEOUT timeout");
			}
		      pipe.waitForDataTimed(left);
		      continue;
		    }
                    pipe.waitForData();
                }
                catch (InterruptedException e) 
                {
                    throw new IOException("Interrupted");
                }
            }
            // Masks the value to 0..255, so a byte holding -1 is returned as 255 and -1 stays
            // reserved for end of stream.
            final int val = 0xFF & (char) pipe.buffer[pipe.readPos++];
            // Once more than 2048 bytes have been consumed, the unread data is shifted to the
            // front so the freed space can be reused.
            if (pipe.readPos > 2048)  pipe.compact();
            pipe.wakeOne();
            return val;
        }
    }

    public int read(byte[] buf, int off, int len) throws IOException 
    {
        synchronized (pipe) 
        {
            final long start = System.currentTimeMillis();
            while (pipe.readPos == pipe.flushedPos) 
            {
                if (pipe.closed) 
                {
                    pipe.wakeOne();
                    return -1;
                }
                try 
                {
		  if (timeout > 0) 
		    {
		      final long left = timeout - (System.currentTimeMillis() - start);
		      if (left <= 0) 
			{
			  throw new InterruptedIOException("SO_TIMEOUT timeout");
			}
		      pipe.waitForDataTimed(left);
		      continue;
		    }
                    pipe.waitForData();
                }
                catch (InterruptedException e) 
                {
                    throw new IOException("Interrupted");
                }
            }
      
            // Copies at most len bytes of flushed data, so a call can return fewer bytes than
            // requested; with len 0 it returns 0.
            int length = pipe.flushedPos - pipe.readPos;
            if (length > len) length =  len;
            System.arraycopy(pipe.buffer, pipe.readPos, buf, off, length);
            pipe.readPos += length;
            if (pipe.readPos > 2048) pipe.compact();
            pipe.wakeOne();
            return length;
        }
    }

    public int available() 
    {
        synchronized (pipe) 
        {
            // Bytes written but not yet flushed are not counted.
            return pipe.flushedPos - pipe.readPos;
        }
    }

    public void setTimeout(long ms) 
    {
        timeout = ms;
    }

    public long getTimeout() 
    {
        return timeout;
    }

    PipeInputStream(PipeBuffer buf) 
    {
        pipe = buf;
    }
}
