/*
 * Streams the body of one multipart part straight out of a FilePostParser's buffer, stopping at a
 * boundary made of CRLF plus the given prefix. Reads copy bytes from parser.buffer and advance
 * parser.bufferPos. The last boundary.length bytes are held back until refillBuffer asks the
 * parser to refill while keeping them, so a boundary split across two fills is still found.
 * findBoundary stores the boundary's start in endOffset. On reaching it, parser.bufferPos is moved
 * past the boundary so the parser can continue with what follows.
 */
package com.dorbevel.io;

import java.io.IOException;
import java.io.InputStream;

public class PostFileInputStream
extends InputStream
{
    private FilePostParser parser;
    private String name;
    private String fileName;
    byte[] boundary;
    /**
     * Start of the boundary in parser.buffer; -1 while it is not in the buffer, or buffer.length
     * when the input ran out without one.
     */
    int endOffset;
    boolean atEnd;

    public String getName ()
    {
        return name;
    }

    public String getFileName ()
    {
        return fileName;
    }

    public int read ()
        throws IOException
    {
        if (atEnd)
            return -1;
        // Ends at the boundary, or when the parser has no input left and only the held-back tail
        // remains. Reaching the boundary also moves the parser past it.
        if ((endOffset >= 0 && parser.bufferPos >= endOffset) ||
            (parser.remaining == 0 && parser.bufferPos > parser.buffer.length - boundary.length))
        {
            atEnd = true;
            if (endOffset >= 0 && parser.bufferPos >= endOffset)
                parser.bufferPos = endOffset + boundary.length;
            return -1;
        }

        if (parser.bufferPos >= parser.buffer.length-boundary.length)
        {
            refillBuffer ();
            if (endOffset >= 0 && parser.bufferPos >= endOffset)
                return read ();
        }

        return (char) parser.buffer [parser.bufferPos++] & 0xff;
    }

    public int read (byte [] result, int offset, int len)
        throws IOException
    {
        if ((offset < 0) || (len < 0) || (offset + len > result.length))
            throw new IndexOutOfBoundsException ();
        if (atEnd)
            return -1;

        // special case if the end of the parameter is already in the buffer
        if (endOffset >= 0)
        {
	    // With the boundary already found, at most the bytes up to it are copied; landing exactly
	    // on it sets atEnd and skips the boundary.
	    int l = Math.min (endOffset - parser.bufferPos, len);
            System.arraycopy (parser.buffer, parser.bufferPos, result, offset, l);
            parser.bufferPos += l;
	    if (parser.bufferPos == endOffset)
            {
                atEnd = true;
                parser.bufferPos += boundary.length;
            }
            return l;
        }

        int result_offset = offset;

	// Copies the readable part of the buffer and refills, repeating until the rest of the request
	// fits or a boundary appears.
	while ((len > parser.buffer.length - boundary.length - parser.bufferPos) && (endOffset < 0))
        {
            System.arraycopy (parser.buffer, parser.bufferPos, result, offset, parser.buffer.length-boundary.length-parser.bufferPos);
            int r = parser.buffer.length-boundary.length-parser.bufferPos;
            parser.bufferPos += r;
            len -= r;
            offset += r;
            refillBuffer ();
        }

        int l;
        if (endOffset >= 0)
        {
            l = endOffset - parser.bufferPos;
            if (len > l)
            {
                atEnd = true;
                len = l;
            }
            System.arraycopy (parser.buffer, parser.bufferPos, result, offset, len);
            l = offset - result_offset + len;
            parser.bufferPos += len;
            return l;
        }
        else
        {
            System.arraycopy (parser.buffer, parser.bufferPos, result, offset, len);
            int r = offset - result_offset + len;
            parser.bufferPos += len;
            len -= r;
            offset += r;
            return r;
        }
    }

    /**
     * refill the buffer but keep the last bytes
     */
    private final void refillBuffer ()
        throws IOException
    {
        parser.refillKeepingTail (boundary.length);
        findBoundary ();
    }

    /**
     * find the boundary in the buffer and set the endOffset position
     */
    private final void findBoundary ()
    {
        final byte [] b = boundary;
        final byte [] buffer = parser.buffer;
        // Matches can start at most at last, so i + j stays inside the buffer.
        final int last = buffer.length - b.length;
        final byte bf0 = b [0];
        final byte bf1 = b [1];
        final byte bf2 = b [2];

        if (parser.bufferPos > last)
            return;

        // Scans from bufferPos. The boundary needs at least three bytes (CRLF plus a non-empty
        // prefix), because three bytes are checked first to filter candidates; the full comparison
        // then starts at j = 1.
        for (int i = parser.bufferPos; i <= last; i++)
        {
            // the first three bytes are checked before the whole boundary is compared
            if (buffer [i] == bf0 && buffer [i+1] == bf1 && buffer [i+2] == bf2)
            {
                int j = 1;
                for (;;)
                {
                    if (buffer [i+j] != b [j])
                        break;
                    if (++j == b.length)
                    {
                        endOffset = i;
                        return;
                    }
                }
            }
        }
        // No boundary was found. If the input is exhausted, the rest of the buffer is content;
        // otherwise the search resumes after the next refill.
        if (parser.remaining == 0)
            endOffset = buffer.length;
        else
            clearEndOffset ();
    }

    private final void clearEndOffset ()
    {
        endOffset = -1;
    }

    // goes hand in hand with the FilePostParser
    PostFileInputStream (FilePostParser parser, String fileNamePrefix, String name, String fileName)
        throws IOException
    {
        clearEndOffset ();
        this.parser = parser;
        this.name = name;
        this.fileName = fileName;
        // The CRLF in front of the prefix belongs to the delimiter, so it is not counted as file
        // content.
        this.boundary = new StringBuffer ().append ("\r\n").append (fileNamePrefix).toString ().getBytes ();
        findBoundary ();
    }
}
