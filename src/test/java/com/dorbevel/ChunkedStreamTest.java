package com.dorbevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
    byte[] buf = new byte[3];
    for (int n; (n = in.read(buf, 0, buf.length)) != -1;) {
      read.write(buf, 0, n);
    }
    assertArrayEquals(body, read.toByteArray());
  }
}
