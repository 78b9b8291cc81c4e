package com.dorbevel;

import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream end of an OutputStream and InputStream pipe.
 *
 * This stream maintains a buffer that it writes into. When the stream is
 * flushed, the written bytes become visible to the reader part of this
 * pipe. Reads drain the buffer.
 */
public class PipeOutputStream extends OutputStream {
    /**
     * Used to number the pipes.
     */
    private static int idCounter = 1;

    /**
     * A buffer for bytes that have been written and not yet read.
     */
    byte[] buffer;

    /**
     * A position where the reader is.
     */
    int readPos;

    /**
     * A position where the reader may read up to.
     */
    int writePos;

    /**
     * The write count, the write position is updated when the stream is
     * flushed.
     */
    int writeCount;

    /**
     * Used only by toString(), e.g. "Out3" for the third pipe created.
     */
    int id;

    /**
     * The number of readers waiting. signalReaders() wakes one and decrements the count.
     */
    int blockedReaders;

    boolean closed;

    /**
     * The linked PipeInputStream.
     */
    PipeInputStream reader;

    {
        id = idCounter++;
        buffer = new byte[4096];
        reader = new PipeInputStream(this);
    }

    /**
     * Closes the pipe.
     */
    public synchronized void close() {
        if (closed) return;
        // The flush comes before closed is set, so the last written bytes still become readable.
        flush();
        closed = true;
        signalReaders();
    }

    /**
     * Wakes up reader threads that are sleeping.
     */
    final void signalReaders() {
        // Wakes one reader at a time. Readers call this again after reading, so waiters are woken
        // in turn.
        if (blockedReaders <= 0) return;
        --blockedReaders;
        notify();
    }

    /**
     * Returns the linked PipeInputStream.
     */
    public PipeInputStream getInputStream() {
        return reader;
    }

    public String toString() {
        return "Out" + id;
    }

    /**
     * Waits until a reader is signalled. The caller must hold this
     * object's lock.
     */
    final void awaitData() throws InterruptedException {
        // The caller must hold this object's lock, or wait() throws IllegalMonitorStateException.
        ++blockedReaders;
        wait();
    }

    /**
     * Writes bytes into the buffer.
     */
    public synchronized void write(byte[] bytes, int offset, int length) throws IOException {
        if (closed)
            throw new IOException("Stream was closed");

        // The buffer doubles until the data fits; e.g. 4096 with 3000 used plus 2000 more becomes
        // 8192. Readers see nothing until flush().
        while ((writeCount + length) > buffer.length) {
            byte[] newBuff = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newBuff, 0, buffer.length);
            buffer = newBuff;
        }

        System.arraycopy(bytes, offset, buffer, writeCount, length);
        writeCount += length;
    }

    public synchronized void write(int byt) throws IOException {
        if (closed)
            throw new IOException("Stream was closed");

        if (writeCount >= buffer.length) {
            byte[] newBuff = new byte[buffer.length * 2];
            System.arraycopy(buffer, 0, newBuff, 0, buffer.length);
            buffer = newBuff;
        }

        buffer[writeCount++] = (byte) byt;
    }

    final void awaitData(long timeout) throws InterruptedException {
        ++blockedReaders;
        wait(timeout);
    }

    /**
     * Flushes the pipe. This will copy the write count into the write
     * position and optionally signal the readers.
     */
    public synchronized void flush() {
        // Readers are signalled only when the readable end actually moves.
        final boolean newData = writePos != writeCount;
        writePos = writeCount;
        if (newData) signalReaders();
    }

    /**
     * Compacts the buffer by moving the unread bytes to its start.
     */
    void compact() {
        // The caller must hold the lock. Unflushed bytes move too; e.g. readPos 2100 and
        // writeCount 2500 move 400 bytes to the start.
        System.arraycopy(buffer, readPos, buffer, 0, writeCount - readPos);
        writeCount -= readPos;
        writePos -= readPos;
        readPos = 0;
    }
}
