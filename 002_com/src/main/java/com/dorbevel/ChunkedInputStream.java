/*
 * Decodes HTTP chunked transfer coding from the wrapped stream, where each chunk is a hex size
 * line, that many data bytes and a line break, and a zero size ends the data. read,
 * read(byte[],int,int) and skip share chunkRemaining and fetch the next header when it reaches
 * zero. endOfData, once set, makes every later call report end of stream. Anything after the
 * zero-size header line is left unread in the wrapped stream, and mark and reset are not
 * supported.
 */
package com.dorbevel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChunkedInputStream extends FilterInputStream {
    /**
     * The first header has no preceding data, so no line break is consumed before it.
     */
    private boolean firstChunk = true;
    private int chunkRemaining;
    private boolean endOfData;

    public void reset() throws IOException {
        throw new IOException("Mark not supported");
    }

    public ChunkedInputStream(InputStream is) {
        super(is);
    }

    public int read() throws IOException {
        if (endOfData)
            return -1;

        if (chunkRemaining == 0) {
            readChunkHeader();

            if (endOfData)
                return -1;
        }
        chunkRemaining--;
        int c = in.read();

        if (c == -1)
            throw new IOException("Abnormal end of stream");

        return c;
    }


    public int read(byte buf[], int off, int len) throws IOException {
        if (endOfData)
            return -1;

        // Masking clears the sign bit of an overflowed sum. For example, off = len =
        // Integer.MAX_VALUE sums to -2, which masks to 0x7ffffffe, exceeds any buffer length and
        // throws.
        if (off < 0 || len < 0 || buf.length < ((off + len) & 0x7fffffff))
            throw new IndexOutOfBoundsException();

        int read = 0;

        if (chunkRemaining == 0) {
            readChunkHeader();

            if (endOfData)
                return -1;
        }

        // Stops at the end of the current chunk, so a call may return fewer than len bytes and
        // never spans two chunks. With len zero it returns 0.
        while (chunkRemaining > 0 && read < len) {
            int canDo = Math.min(chunkRemaining, len - read);
            int chunkRead = in.read(buf, off + read, canDo);

            if (chunkRead == -1)
                throw new IOException("Abnormal end of stream");

            read += chunkRead;
            chunkRemaining -= chunkRead;
        }

        return read;
    }

    public boolean markSupported() {
        return false;
    }

    /**
     * Unlike the bulk read, skip crosses chunk boundaries. When the wrapped skip makes no
     * progress, a single byte is read instead, which either advances the position or exposes a
     * truncated stream.
     */
    public long skip(long n) throws IOException {
        if (endOfData)
            return 0;

        long skipped = 0;

        while (skipped < n) {
            if (chunkRemaining == 0) {
                readChunkHeader();

                if (endOfData)
                    return skipped;
            }

            long canSkip = Math.min(chunkRemaining, n - skipped);
            long skip = in.skip(canSkip);

            if (skip <= 0) {
                if (in.read() == -1)
                    throw new IOException("Abnormal end of stream");
                skip = 1;
            }

            skipped += skip;
            chunkRemaining -= skip;
        }
        return skipped;
    }

    private void readChunkHeader() throws IOException {
        if (!firstChunk) {
            // consume the line break that ends the previous chunk's data
            int read = in.read();
            if (read == '\n') {
                // Ok
            } else if (read == -1)
                throw new IOException("Premature end of stream");
            else if (read == '\r') {
                if (in.read() != '\n')
                    throw new IOException("Corrupt stream, expected \\n");
            } else {
                throw new IOException("Corrupt stream, expected \\r");
            }

        }
        firstChunk = false;

        int length = 0;

        boolean isLINE = false;

        int b;
        // A bare LF also ends the size line. A CR must be followed by LF, and characters such as
        // ';' are rejected.
        while ((b = in.read()) != '\r') {
            if (b == -1) {
                throw new IOException("Premature end of stream");
            } else if (b >= '0' && b <= '9') {
                length = appendHexDigit(length, b - '0');
            } else if (b >= 'a' && b <= 'f') {
                length = appendHexDigit(length, b - 'a' + 10);
            } else if (b >= 'A' && b <= 'F') {
                length = appendHexDigit(length, b - 'A' + 10);
            } else if (b == '\n') {
                isLINE = true;
                break;
            } else
                throw new IOException("Corrupt stream, expected hex digit and got '" + (char) b + "'");

        }

        if (!isLINE) {
            // a CR after the size must be followed by LF
            if (in.read() != '\n')
                throw new IOException("Corrupt stream, expected \\n");
        }

        if (length == 0)
            endOfData = true;

        chunkRemaining = length;
    }

    /**
     * Rejects any length above Integer.MAX_VALUE >> 4, because shifting it would overflow. The
     * largest accepted value, 0x7ffffff, times 16 plus 15, gives exactly Integer.MAX_VALUE.
     */
    private static int appendHexDigit(int length, int digit) throws IOException {
        if (length > (Integer.MAX_VALUE >> 4))
            throw new IOException("Corrupt stream, chunk size too large");
        return length * 16 + digit;
    }
}
