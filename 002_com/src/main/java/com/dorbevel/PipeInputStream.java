/*
 * Reader end of an in-memory pipe whose buffer, positions, closed flag and lock all live in the
 * linked PipeOutputStream. Reads block until the writer has flushed bytes past readPos, then take
 * them from the shared buffer and advance readPos. Once more than 2048 bytes have been consumed
 * they compact the buffer, and they signal a waiting thread before returning. An optional timeout
 * bounds the wait, and a closed pipe with nothing left to read ends in an IOException.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * InputStream end of InputStream and OutputStream pipe.
 */
public class PipeInputStream extends InputStream {
    /**
     * Linked pipe.
     */
    PipeOutputStream pipe;

    PipeInputStream(PipeOutputStream pipe) {
        this.pipe = pipe;
    }

    /**
     * Reads a single byte.
     */
    public int read() throws IOException {
        // All state is guarded by the output stream's monitor, which is also the object awaitData
        // waits on.
        synchronized (pipe) {
            long start = System.currentTimeMillis();
            // Only flushed bytes, up to writePos, count as data; bytes written but not yet flushed
            // keep the reader waiting.
            while (pipe.readPos == pipe.writePos) {
                if (pipe.closed) {
                    // Passing the signal on lets another blocked reader wake and see the close
                    // too.
                    pipe.signalReaders();
                    throw new IOException("Stream was closed");
                }

                try {
                    if (timeout > 0) {
                        // An empty pipe once the time is used up means a timeout. If the pipe was closed
                        // instead, the loop checks that first and throws IOException.
                        long remaining = timeout - (System.currentTimeMillis() - start);
                        if (remaining <= 0)
                            throw new InterruptedIOException("SO_TIMEOUT timeout");
                        pipe.awaitData(remaining);
                    } else {
                        pipe.awaitData();
                    }
                } catch (InterruptedException ex) {
                    throw new IOException("Interrupted");
                }
            }

            // Masking gives a value from 0 to 255, e.g. a stored byte of -1 is returned as 255.
            int b = ((char) pipe.buffer[pipe.readPos++]) & 0xff;

            // Compaction moves unread bytes to the front, so positions do not keep growing with
            // total traffic.
            if (pipe.readPos > 2048) pipe.compact();
            pipe.signalReaders();

            return b;
        }
    }

    /**
     * Reads available bytes.
     */
    public int read(byte[] buffer, int offset, int length) throws IOException {
        synchronized (pipe) {
            long start = System.currentTimeMillis();
            while (pipe.readPos == pipe.writePos) {
                if (pipe.closed) {
                    pipe.signalReaders();
                    throw new IOException("Stream was closed");
                }

                try {
                    if (timeout > 0) {
                        long remaining = timeout - (System.currentTimeMillis() - start);
                        if (remaining <= 0)
                            throw new InterruptedIOException("SO_TIMEOUT timeout");
                        pipe.awaitData(remaining);
                    } else {
                        pipe.awaitData();
                    }
                } catch (InterruptedException ex) {
                    throw new IOException("Interrupted");
                }
            }

            // Returns the flushed bytes that are ready, capped at length, without waiting to fill
            // the request: with 10 ready and length 4, it returns 4 and leaves 6.
            int len = pipe.writePos - pipe.readPos;
            if (len > length) len = length;
            System.arraycopy(pipe.buffer, pipe.readPos, buffer, offset, len);
            pipe.readPos += len;
            if (pipe.readPos > 2048) pipe.compact();

            pipe.signalReaders();
            return len;
        }
    }

    public int available() {
        synchronized (pipe) {
            // Counts flushed, unread bytes only.
            return pipe.writePos - pipe.readPos;
        }
    }

    /**
     * In milliseconds; zero or less means reads wait without limit.
     */
    private long timeout;

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }
}
