/*
 * In-memory one-way pipe: writers append bytes to a growing array, and flush marks everything
 * written so far as readable by the paired PipeInputStream, which shares these fields and this
 * object's monitor. Unflushed bytes lie between flushedPos and count, and unread flushed bytes lie
 * between readPos and flushedPos. The reader blocks on this monitor and is woken by flush or
 * close.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.OutputStream;

public class PipeBuffer extends OutputStream
{
    private static int nextId = 1;

    /** Buffer of data */
    byte[] buffer;

    /** position in buffer we are at currently */
    int  readPos;

    /** Position we have filled up to */
    int  flushedPos;

    /** Position we have written up to */
    int count;

    int  serial;

    /**
     * Number of threads waiting on this monitor; wakeOne notifies only when it is positive, and it
     * must be called while holding the lock.
     */
    int waiters;
    
    /** Whether the pipe was closed */
    boolean closed;

    PipeInputStream inputStream;

    public synchronized void write(byte[] obuffer, int off, int len)
        throws IOException 
    {
        if (closed) {
            throw new IOException("Stream was closed");
        }
        // Doubles the array until the bytes fit, so count 4000 plus len 200 exceeds 4096 and the
        // array grows to 8192; written bytes stay invisible to readers until flush.
        while (count + len  > buffer.length) {
            byte[] nbuffer = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, nbuffer, 0, buffer.length);
            buffer = nbuffer;
        }
        System.arraycopy(obuffer, off, buffer, count, len);
        count += len;
    }
    
    public synchronized void write(int h) throws IOException 
    {
        if (closed) {
            throw new IOException("Stream was closed");
        }
        if (count  >= buffer.length) {
            byte[] nbuffer = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, nbuffer, 0, buffer.length);
            buffer = nbuffer;
        }
        buffer[count++] = (byte) h;
    }
    
    public synchronized void flush() 
    {
        final boolean wakeup = (flushedPos != count);
        flushedPos = count;
        if (wakeup) wakeOne();
    }

    final void wakeOne() 
    {
        if (waiters > 0) {
            --waiters;
            notify();
        }
    }

    final void waitForData() throws InterruptedException
    {
        ++waiters;
        wait();
    }

    final void waitForDataTimed(long time) throws InterruptedException 
    {
        ++waiters;
        wait(time);
    }

    void compact() 
    {
        System.arraycopy(buffer, readPos, buffer, 0, count - readPos);
        count -= readPos;
        flushedPos -= readPos;
        readPos = 0;
    }
    
    public PipeInputStream getReader() 
    {
        return inputStream;
    }
    
    public synchronized void close() 
    {
        if (closed) return;
        // Flushing first lets the reader drain what was written before it sees closed and returns
        // -1.
        flush();
        closed = true;
        wakeOne();
    }

    public String toString() 
    {
        return "Out" + serial;
    }

    private final void init() 
    {
        buffer = new byte[4096];
        serial = nextId++;
        inputStream = new PipeInputStream(this);
    }

    public PipeBuffer() 
    {
        init();
    }
}
