/*
 * Reads a multipart form body from a stream one part at a time through Enumeration. The first line
 * read becomes the boundary, and each part's header lines supply its name, filename and content
 * type. A part with a filename becomes a PostFileInputStream built with this parser and the
 * boundary; any other part is read into a KeyValueEntry of name and text. Bytes pass through a
 * buffer of at most 64000 bytes that is refilled while the expected length allows. The consumed
 * flag delays parsing of the next part until the current one has been handed out.
 */
package com.dorbevel.io;

import com.dorbevel.KeyValueEntry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class FilePostParser implements Enumeration
{
  InputStream  input;
  byte[]       buffer;
  int          bufferPos;
  /**
   * Bytes still expected from the stream beyond the current buffer; both refill methods lower it.
   */
  int          remaining;

  /**
   * A PostFileInputStream or a KeyValueEntry, or null once parsing has stopped.
   */
  Object currentPart;
  String boundary;
  boolean      atEnd;
  boolean      consumed;
  String       charsetName;

  public static FilePostParser getParser(InputStream input,int len,String charsetName)
  throws IOException {
    return new FilePostParser(input,len,charsetName);
  }

  /**
   * After an error or the end of data, currentPart is null and this stays false. Otherwise a part
   * that was already handed out triggers parsing of the next one first.
   */
  public boolean hasMoreElements() {
    if (currentPart == null) {
      return false;
    }
    if (consumed) {
      parseNextPart();
    }
    return (currentPart != null);
  }
                                            
  public Object nextElement() {
    if (consumed) {
      parseNextPart();
    }
    consumed = true;
    return currentPart;
  }
  
  private final void parseNextPart() {
    try {
      consumed = false;
      boolean filePart = false;
      String filename = null;
      String partname = null;
      String line;
      // Unread bytes of the previous file part are read and dropped, so reading resumes after that
      // part.
      if (currentPart instanceof PostFileInputStream) {
        PostFileInputStream part = (PostFileInputStream)currentPart;
        while (part.read() != -1);
        line = readLine(); // the line after a file part must be empty
        if (!"".equals(line)) {
          currentPart = null;
          return;
        }
      }
      Object partInfo = null;
      // Header lines run until the first empty line; null here means the closing boundary or the
      // end of data.
      while ((line = readLine()) != null && !line.equals("")) {
        if (line.toLowerCase().startsWith("content-disposition:")) {
          int idx;
          int end;
          idx = line.indexOf("name=\"");
          if (idx >= 0) {
            // idx+6 skips the six characters of name=" so that, for example, form-data; name="a"
            // gives the part name a.
            end = line.indexOf('\"', idx+6);
            if (end >= 0) {
              partname = line.substring(idx+6, end);
            }
          }
          idx = line.indexOf("filename=\"");
          if (idx >= 0) {
            end = line.indexOf('\"', idx+10);
            if (end >= 0) {
              filename = line.substring(idx+10, end);
            }
          }
        }else if (line.toLowerCase().startsWith("content-type:")) {
          // 13 is the length of "content-type:", so the trimmed rest is the media type.
          partInfo = line.substring(13, line.length()).trim();
        }
      }

      if (line == null) {
        currentPart = null;
        return;
      }

      if (filename != null) {
        this.currentPart = new PostFileInputStream(this,boundary,partname,filename);
      }else {
        StringBuffer buffer = new StringBuffer();
        String content;
        String contentLine;
        // Text lines are read up to a line equal to the boundary, each followed by CRLF, and the
        // last pair is cut off. For example, lines a and b give a\r\nb.
        while ((contentLine = readLine()) != null && !contentLine.equals(boundary)) {
          buffer.append(contentLine);
          buffer.append("\r\n");
        }
        if (buffer.length() >= 2) {
          content = buffer.substring(0,buffer.length()-2);
        }else {
          content = "";
        }
        currentPart = new KeyValueEntry(partname,content);
        // Reaching the end with no boundary line marks the parser finished, so later reads return
        // null.
        if (contentLine == null) {
          atEnd = true;
        }
      }
    }catch (IOException e) {
      currentPart = null;
    }
  }

  private final String readLine() throws IOException {
    if (atEnd) {
      return null;
    }
    String result = readRawLine();
    // The closing delimiter is the boundary followed by --; it and a bare -- both read as null,
    // meaning there are no more parts.
    if ((boundary + "--").equals(result) || "--".equals(result)) {
      return null;
    }else {
      return result;
    }
  }

  private final String readRawLine() throws IOException {
    ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
    int sink = 0;
    int temp;

    // Collects bytes until a carriage return or the end of data; the byte after the CR is skipped
    // as the line feed without being checked.
    do {
      temp = readByte();
      if (temp == '\r') {
        break;
      }
      if (temp == -1) {
        if (lineBytes.size() != 0) {
          break;
        }else {
          return null;
        }
      }
      lineBytes.write(temp);
    }while (true);
    readByte(); // consume the newline
    
    if (charsetName == null) {
      // Without a charset name, the platform default encoding decodes the line.
      return new String(lineBytes.toByteArray());
    }else {
      return lineBytes.toString(charsetName);
    }
  }

  void fillBuffer() throws IOException {
    // The new chunk is up to 64000 bytes or whatever the expected length leaves. bufferPos is
    // moved back by the old buffer's length, so a position of 64000 in a full old buffer becomes
    // 0.
    int oldLength = (buffer == null) ? 0 : buffer.length;
    if (remaining > 64000) {
      buffer = new byte[64000];
    }else {
      buffer = new byte[Math.max(remaining,0)];
    }
    int bytesRead = readFully(buffer,0,buffer.length);
    remaining -= bytesRead;
    // A short read or an overrun of the expected length sets remaining to 0 and trims the buffer
    // to the bytes actually read.
    if (bytesRead != buffer.length || remaining < 0) {
      remaining = 0;
      byte[] copyOfBuffer = new byte[bytesRead];
      System.arraycopy(buffer,0,copyOfBuffer,0,bytesRead);
      buffer = copyOfBuffer;
    }
    bufferPos -= oldLength;
  }
  
  // refills the buffer, carrying over the last keep bytes of the old one
  void refillKeepingTail(int keep) throws IOException {
    byte[] oldbuffer = buffer;
    if (remaining > 64000) {
      buffer = new byte[64000];
    }else {
      buffer = new byte[Math.max(remaining,0)+keep];
    }
    // The expected count is lowered before reading. For example, keeping 4 bytes with 100
    // remaining gives a 104-byte buffer and leaves remaining at 0. bufferPos then moves back by
    // the old length minus 4, so it keeps pointing at the carried bytes.
    remaining -= (buffer.length-keep);
    System.arraycopy(oldbuffer,oldbuffer.length-keep,buffer,0,keep);
    int bytesRead = readFully(buffer,keep,buffer.length-keep);
    if (bytesRead != buffer.length-keep || remaining < 0) {
      remaining = 0;
      byte[] copyOfBuffer = new byte[bytesRead+keep];
      System.arraycopy(buffer,0,copyOfBuffer,0,bytesRead+keep);
      buffer = copyOfBuffer;
    }
    bufferPos -= (oldbuffer.length-keep);
  }
  
  /**
   * Returns the next byte as 0 to 255. It returns -1 when the buffer is used up and nothing
   * remains, or when a refill yields no bytes.
   */
  int readByte() throws IOException {
    if (bufferPos < buffer.length) {
      return buffer[bufferPos++] & 0xFF;
    }
    if (remaining == 0) {
      return -1;
    }
    fillBuffer();
    if (bufferPos < 0 || bufferPos >= buffer.length) {
      return -1;
    }
    return buffer[bufferPos++] & 0xFF;
  }

  /**
   * Loops until len bytes arrive or the stream reports its end, and returns the count read, which
   * can be less than len.
   */
  private final int readFully(byte[] out,int offset,int len) throws IOException {
    int read = 0;
    int readNow;
    while ((readNow = input.read(out,offset,len)) >= 0 && len > 0) {
      read += readNow;
      offset += readNow;
      len -= readNow;
    }
    return read;
  }

  /**
   * expectedLength limits how many bytes are taken from the stream. After the first fill, the
   * first raw line is kept as the boundary and the first part is parsed, so hasMoreElements can
   * answer at once.
   */
  public FilePostParser(InputStream input,int expectedLength,String charsetName)
  throws IOException {
    super();
    this.input = input;
    this.remaining = expectedLength;
    this.charsetName = charsetName;
    fillBuffer();
    bufferPos = 0;
    boundary = readRawLine();
    parseNextPart();
  }

}
