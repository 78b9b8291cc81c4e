/*
 * Checks ChunkedOutputStream and ChunkedInputStream against each other and against literal wire
 * text: a written body reads back byte for byte, close ends the stream with the zero-size last
 * chunk even through a BufferedOutputStream, and a read after that chunk returns -1.
 */
package com.dorbevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Test;

/** The chunked transfer coding that the server's HTTP responses use. */
public class ChunkedStreamTest
{
  @Test
  public void writtenChunksReadBackAndEndWithTheLastChunk() throws IOException
  {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    ChunkedOutputStream out = new ChunkedOutputStream(wire, 4);
    byte[] body = "hello chunked world".getBytes("ISO-8859-1");
    out.write(body);
    out.close();
    String text = wire.toString("ISO-8859-1");
    assertEquals(true, text.endsWith("0\r\n\r\n"));

    ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream(wire.toByteArray()));
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    // Reads at most 3 bytes at a time, so the reader must return partial chunks and carry on
    // across chunk boundaries.
    byte[] buf = new byte[3];
    for (int n; (n = in.read(buf, 0, buf.length)) != -1;) {
      read.write(buf, 0, n);
    }
    assertArrayEquals(body, read.toByteArray());
  }

  @Test
  public void readPastTheLastChunkGivesEndOfStream() throws IOException
  {
    // One chunk: hex size 3, its data and CRLF, then the last chunk 0 and an empty trailer.
    ChunkedInputStream in = new ChunkedInputStream(new ByteArrayInputStream("3\r\nabc\r\n0\r\n\r\n".getBytes("ISO-8859-1")));
    assertEquals(3, in.read(new byte[8], 0, 8));
    assertEquals(-1, in.read(new byte[8], 0, 8));
  }

  @Test
  public void closeSendsTheLastChunkThroughABufferedStream() throws IOException
  {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    ChunkedOutputStream out = new ChunkedOutputStream(new BufferedOutputStream(wire), 4);
    out.write("abc".getBytes("ISO-8859-1"));
    out.close();
    // The full text only reaches wire if close flushes the BufferedOutputStream; otherwise the
    // bytes would stay in its buffer.
    assertEquals("3\r\nabc\r\n0\r\n\r\n", wire.toString("ISO-8859-1"));
  }
}
