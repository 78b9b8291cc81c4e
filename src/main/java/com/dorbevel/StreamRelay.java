/*
 * Base for a Runnable that copies bytes from an input stream to an output stream for a
 * ProxyChannel. It also provides static scanners over raw request header bytes: one finds the end
 * of the headers, and one finds a session id on the request line or in cookie headers. relayStream
 * first forwards the bytes already read into the caller's buffer, then pumps the stream until it
 * ends. setStreams resets finished so that an instance can be reused for another pair of streams.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public abstract class StreamRelay
  implements Runnable
{
  public static int counter = 0;
  public ProxyChannel handler;
  public java.io.InputStream input;
  public java.io.OutputStream output;
  /**
   * 256 * 16 = 4096 bytes.
   */
  public byte[] buffer = new byte[256*16];
  public boolean finished;

  public void setStreams(java.io.InputStream input, java.io.OutputStream output)
  {
    this.input = input;
    this.output = output;
    finished = false;
  }

  public void relayStream(byte[] inBuf, int offset)
    throws java.io.IOException
  {
    // Here offset is the count of bytes already read into inBuf, so they are written from index 0.
    if (offset > 0) {
      this.output.write(inBuf, 0, offset);
      this.output.flush();
    }

    int len;
    // read returns -1 at end of stream; each chunk is flushed at once rather than batched. The
    // loop reads into inBuf, not this.buffer.
    while ((len = this.input.read(inBuf)) >= 0)
    {
      this.output.write(inBuf, 0, len);
      this.output.flush();
    }
  }

  // Looks for a ";jsessionid=" parameter on the request line, then for a JSESSIONID
  // value in the Cookie / Set-Cookie headers that follow it.
  public static ByteString findSessionIdInHeaders(byte[] buf, int offset, int maxOffset)
  {
    // The do-while walks the request line and leaves it for the code below when the 12-byte
    // ";jsessionid=" marker starts at offset with room for all 12 bytes before maxOffset.
    do
    {
      if (offset >= maxOffset) {
        return null;
      }
      if (buf[(offset++)] == 10)
      {
        // Steps back so the inner loop reads this byte 10 again and can match a header on the very
        // next line.
        offset--;
        while (offset < maxOffset)
        {
          // At each line start, it tests case-insensitively for the 11-byte Set-Cookie name or the
          // 7-byte Cookie name, with bounds checks that keep the lookahead inside maxOffset.
          if ((buf[(offset++)] == 10) && ((offset < maxOffset - 11) && ((buf[offset] == 115) || (buf[offset] == 83)) && ((buf[(offset + 1)] == 101) || (buf[(offset + 1)] == 69)) && ((buf[(offset + 2)] == 116) || (buf[(offset + 2)] == 84)) && (buf[(offset + 3)] == 45) && ((buf[(offset + 4)] == 99) || (buf[(offset + 4)] == 67)) && ((buf[(offset + 5)] == 111) || (buf[(offset + 5)] == 79)) && ((buf[(offset + 6)] == 111) || (buf[(offset + 6)] == 79)) && ((buf[(offset + 7)] == 107) || (buf[(offset + 7)] == 75)) && ((buf[(offset + 8)] == 105) || (buf[(offset + 8)] == 73)) && ((buf[(offset + 9)] == 101) || (buf[(offset + 9)] == 69)) && ((buf[(offset + 10)] == 58) || (buf[(offset + 10)] == 58)) || (offset < maxOffset - 7) && ((buf[offset] == 99) || (buf[offset] == 67)) && ((buf[(offset + 1)] == 111) || (buf[(offset + 1)] == 79)) && ((buf[(offset + 2)] == 111) || (buf[(offset + 2)] == 79)) && ((buf[(offset + 3)] == 107) || (buf[(offset + 3)] == 75)) && ((buf[(offset + 4)] == 105) || (buf[(offset + 4)] == 73)) && ((buf[(offset + 5)] == 101) || (buf[(offset + 5)] == 69)) && ((buf[(offset + 6)] == 58) || (buf[(offset + 6)] == 58))))
          {

            // The first byte tells which name matched, and the code skips that many bytes.
            if ((buf[offset] == 115) || (buf[offset] == 83))
              offset += 11;
            else {
              offset += 7;
            }
            int start = offset;
            // The value runs to the end of its line, and only that line is searched; if no id is
            // found there, the scan moves on to the following lines.
            while ((offset < maxOffset) && (buf[offset] != 13) && (buf[offset] != 10)) {
              offset++;
            }
            ByteString s = findJSessionIdParam(buf, start, offset);
            if (s != null) {
              return s;
            }
          }
        }
        // null when neither the request line nor any cookie header holds an id.
        return null;
      }
    }
    while ((offset >= maxOffset - 12) || (buf[offset] != 59) || (buf[(offset + 1)] != 106) || (buf[(offset + 2)] != 115) || (buf[(offset + 3)] != 101) || (buf[(offset + 4)] != 115) || (buf[(offset + 5)] != 115) || (buf[(offset + 6)] != 105) || (buf[(offset + 7)] != 111) || (buf[(offset + 8)] != 110) || (buf[(offset + 9)] != 105) || (buf[(offset + 10)] != 100) || (buf[(offset + 11)] != 61));

    offset += 12;
    int start = offset;
    while (offset < maxOffset) {
      // The id ends at byte 32, 10, 13 or 63, or at maxOffset; a marker at offset 20 makes start
      // 32.
      switch (buf[offset]) { case 32:
      case 10:
      case 13:
      case 63:
        return new ByteString(buf, start, offset - start);
      default:
        offset++;
      }
    }
    return new ByteString(buf, start, offset - start);
  }

  /**
   * Does a case-sensitive search for the 11-byte JSESSIONID= name, skips bytes 32 and 9 after it,
   * and ends the value at byte 32, 9, 59 or 44. For a name at offset 5, the value starts at 16
   * unless padding follows. The result can be an empty ByteString; the method returns null when
   * the name is absent.
   */
  public static ByteString findJSessionIdParam(byte[] buf, int offset, int maxOffset)
  {
    while (offset < maxOffset)
    {
      if ((buf[offset] == 74) && (offset < maxOffset - 11) && (buf[(offset + 1)] == 83) && (buf[(offset + 2)] == 69) && (buf[(offset + 3)] == 83) && (buf[(offset + 4)] == 83) && (buf[(offset + 5)] == 73) && (buf[(offset + 6)] == 79) && (buf[(offset + 7)] == 78) && (buf[(offset + 8)] == 73) && (buf[(offset + 9)] == 68) && (buf[(offset + 10)] == 61))
      {
        offset += 11;

        while ((offset < maxOffset) && ((buf[offset] == 32) || (buf[offset] == 9))) {
          offset++;
        }
        int start = offset;

        while ((offset < maxOffset) && (buf[offset] != 32) && (buf[offset] != 9) && (buf[offset] != 59) && (buf[offset] != 44))
        {
          offset++;
        }

        return new ByteString(buf, start, offset - start);
      }
      offset++;
    }

    return null;
  }

  /**
   * Returns the index just past the first 13,10,13,10 or 10,10 run, which is where the body
   * starts; for a four-byte run at 100, it returns 104. It returns -1 if no run lies within the
   * range.
   */
  public static int findHeaderEnd(byte[] inBuf, int offset, int maxOffset)
  {
    while (offset < maxOffset)
    {
      if ((inBuf[offset] == 13) && (offset < maxOffset - 3) && (inBuf[(offset + 1)] == 10) && (inBuf[(offset + 2)] == 13) && (inBuf[(offset + 3)] == 10))
      {
        return offset + 4;
      }
      if ((inBuf[offset] == 10) && (offset < maxOffset - 1) && (inBuf[(offset + 1)] == 10))
      {
        return offset + 2;
      }
      offset++;
    }

    return -1;
  }

  public StreamRelay(ProxyChannel handler)
  {
    this.handler = handler;
  }
}
