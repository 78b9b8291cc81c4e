/*
 * Implements a JMS stream message whose body is one growable byte array of tagged entries. Each
 * write method appends a tag and its big-endian value at writePos, doubling the array when it runs
 * short. Each read method checks the tag at readPos, widens or parses where the conversion rules
 * allow, and moves past the entry. Two flag bits gate access: the constructor sets the writeable
 * one, and reset switches to the readable one and rewinds the read cursor without touching the
 * data. String entries are decoded by readConverted, byte arrays are read in pieces by
 * readBytesChunk, and writeProperties and readProperties carry the body length and bytes after the
 * inherited properties.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.StreamMessage;

/*
 * Each body entry is a one-byte type tag followed by its value:
 * 32 int, 33 byte, 34 char, 35 float, 36 double, 37 string,
 * 38 boolean, 39 short, 40 long, 41 byte array.
 * Flag bit 1 marks the message readable, bit 2 writeable.
 */
public class StreamMessageImpl
  extends MessageImpl
  implements StreamMessage
{
  /**
   * Holds the encoded entries in its first writePos bytes; the rest is spare room for appends.
   * Null in a message built with canWrite false until readProperties or copyInto assigns it, and
   * after copyInto the same array is referenced by both messages.
   */
  protected byte[] bodyBytes;
  /**
   * Index of the next entry's tag; each read moves it past a whole entry, except that
   * readBytesChunk leaves it on a byte-array tag while that field is only partly read.
   */
  protected int readPos;
  /**
   * Number of bytes of the current byte-array field already handed out by readBytesChunk; zero
   * whenever no field is partly read.
   */
  protected int chunkOffset;
  /**
   * End of valid data: the next append goes here, reads stop here, and writeProperties sends
   * exactly this many bytes.
   */
  protected int writePos;
  
  public int getMessageType() {
    return 3;
  }

  /**
   * Rewinding both cursors empties the body. Later writes go to a new buffer, so a copy that shared
   * the old one keeps its body, and one of a received message, sized to its body, does not stay too
   * small to grow by doubling.
   */
  public void clearBody() {
    readPos = 0;
    writePos = 0;
    bodyBytes = new byte[40];
    super.clearBody();
  }

  /**
   * Reads the inherited properties, then a four-byte body length and that many body bytes,
   * mirroring writeProperties; a negative length is rejected before any allocation. writePos is
   * set to the body's end so every byte is readable, while readPos keeps its current value.
   */
  public void readProperties(InputStream in, DataInputStream din)
    throws IOException
  {
    super.readProperties(in, din);
    int length = din.readInt();
    if (length < 0)
      throw new IOException("Invalid message body length: " + length);
    bodyBytes = readBody(in, length);
    writePos = length;
  }

  /**
   * Starts with at most 8192 bytes and doubles, capped at length, only as data actually arrives,
   * so a corrupt huge length fails with EOFException at stream end instead of being allocated up
   * front. For length 20000 the buffer grows 8192, 16384, 20000; for length 0 an empty array comes
   * back without reading.
   */
  private static byte[] readBody(InputStream in, int length)
    throws IOException
  {
    byte[] buf = new byte[Math.min(length, 8192)];
    int n = 0;
    while (n < length) {
      if (n == buf.length) {
        byte[] tmp = new byte[(int)Math.min((long)length, 2L * buf.length)];
        System.arraycopy(buf, 0, tmp, 0, n);
        buf = tmp;
      }
      // read may return fewer bytes than asked, so the loop keeps filling from n until length
      // bytes are in; a negative result means the stream ended early.
      int r = in.read(buf, n, buf.length - n);
      if (r < 0)
        throw new EOFException("Premature end of message body");
      n += r;
    }
    return buf;
  }

  /**
   * The length prefix must come before the body because readProperties reads it first to size its
   * buffer; bytes past writePos are spare capacity and are not sent.
   */
  public void writeProperties(OutputStream out, DataOutputStream dout)
     throws IOException
  {
    super.writeProperties(out, dout);
    dout.writeInt(writePos);
    out.write(bodyBytes, 0,  writePos);
  }

  public void writeByte(byte value)
    throws MessageNotWriteableException, JMSException
  {
    if ((flags & 2) == 0)
      throw new MessageNotWriteableException("Not in write mode");

    // Makes room for the tag and one value byte by doubling; with the 40-byte starting buffer,
    // writePos 39 gives 39 + 1 >= 40 and the array grows to 80.
    if (writePos+1 >= bodyBytes.length) {
      byte[] tmp = new byte[bodyBytes.length * 2];
      System.arraycopy(bodyBytes, 0, tmp, 0, bodyBytes.length);
      bodyBytes = tmp;
    }

    bodyBytes[writePos++] = 33;
    bodyBytes[writePos++] = value;
  }

  /**
   * Accepts a byte entry directly or a string entry parsed with Byte.valueOf; any other tag, even
   * a wider numeric one, raises MessageFormatException without moving the cursor.
   */
  public byte readByte()
    throws MessageNotReadableException, JMSException
  {
    if ((flags & 1) == 0)
      throw new MessageNotReadableException("Not in read mode");

    if (readPos >= writePos)
      throw new MessageEOFException("End of message reached");

    if (bodyBytes[readPos] == 33) {
      readPos++;

      // Second bounds check: the tag lies before writePos, but the value byte after it may not in
      // a truncated body.
      if (readPos >= writePos)
        throw new MessageEOFException("End of message reached");

      return bodyBytes[readPos++];
    } else if(bodyBytes[readPos] == 37) {
      return ((Byte)readConverted(33)).byteValue();
    } else {
      throw new MessageFormatException("Invalid type");
    }
  }

  public void writeBoolean(boolean value)
    throws MessageNotWriteableException, JMSException
  {
    if ((flags & 2) == 0)
      throw new MessageNotWriteableException("Not in write mode");

    if (writePos+1 >= bodyBytes.length) {
      byte[] tmp = new byte[bodyBytes.length * 2];
      System.arraycopy(bodyBytes, 0, tmp, 0, bodyBytes.length);
      bodyBytes = tmp;
    }

    bodyBytes[writePos++] = 38;
    // True is stored as 1 and false as 0.
    bodyBytes[writePos++] = value ? (byte)1 : 0;
  }

  /**
   * Only a boolean or a string entry converts; a string goes through Boolean.valueOf, which yields
   * true only for "true" in any letter case.
   */
  public boolean readBoolean()
    throws MessageNotReadableException, JMSException
  {
    if ((flags & 1) == 0)
      throw new MessageNotReadableException("Not in read mode");

    if (readPos >= writePos)
      throw new MessageEOFException("End of message reached");

    if (bodyBytes[readPos] == 38) {
      readPos++;

      if (readPos >= writePos)
        throw new MessageEOFException("End of message reached");

      boolean b = false;
      // Any stored byte other than 1 reads as false.
      if (bodyBytes[readPos++] == 1)
        b = true;

      return b;
    } else if(bodyBytes[readPos] == 37) {
      return ((Boolean)readConverted(38)).booleanValue();
    } else {
      throw new MessageFormatException("Invalid type");
    }
  }

  /**
   * A byte entry is widened by delegating to readByte, which rechecks state and consumes that
   * entry; a short entry is decoded here from two big-endian bytes.
   */
  public short readShort()
    throws MessageNotReadableException, JMSException
  {
    if ((flags & 1) == 0)
      throw new MessageNotReadableException("Not in read mode");

    if (readPos >= writePos)
      throw new MessageEOFException("End of message reached");
    
    switch (bodyBytes[readPos]) {
      case 33:
        return (short)readByte();
      case 37:
        return ((Short)readConverted(39)).shortValue();
      case 39:
        readPos++;

        // Both value bytes, at readPos and readPos+1, must lie before writePos.
        if (readPos+1 >= writePos)
          throw new MessageEOFException("End of message reached");

        // Masking with 0xFF stops sign extension, so bytes 0x01 0xFF give 256 + 255 = 511 rather
        // than adding a negative low byte.
        return (short)((((char)bodyBytes[readPos++] & 0xFF) << 8) +
                        ((char)bodyBytes[readPos++] & 0xFF));
      default:
        throw new MessageFormatException("Invalid type");
    }
  }

  public void writeShort(short value)
    throws MessageNotWriteableException, JMSException
  {
    if ((flags & 2) == 0)
      throw new MessageNotWriteableException("Not in write mode");

    if (writePos+2 >= bodyBytes.length) {
      byte[] tmp = new byte[bodyBytes.length * 2];
      System.arraycopy(bodyBytes, 0, tmp, 0, bodyBytes.length);
      bodyBytes = tmp;
    }

    bodyBytes[writePos++] = 39;
    // High byte first, matching readShort's big-endian decode; 511 is stored as 0x01 0xFF.
    bodyBytes[writePos++] = (byte)(value >>> 8);
    bodyBytes[writePos++] = (byte)value;
  }

  /**
   * Byte and short entries widen through their own readers and strings are parsed through
   * readConverted; long, float, double and other tags are refused.
   */
  public int readInt()
    throws MessageNotReadableException, JMSException
  {
    if ((flags & 1) == 0)
      throw new MessageNotReadableException("Not in read mode");

    if (readPos >= writePos)
      throw new MessageEOFException("End of message reached");
    
    switch (bodyBytes[readPos]) {
      case 33:
        return (int)readByte();
      case 37:
        return ((Integer)readConverted(32)).intValue();
      case 39:
        return (int)readShort();
      case 32:
        readPos++;

        if (readPos+3 >= writePos)
          throw new MessageEOFException("End of message reached");

        // The four masked bytes never share bits, so the sum equals an OR; bytes FF FF FF FE sum
        // past the int range to -2.
        return ((((char)bodyBytes[readPos++] & 0xFF) << 24) +
                     (((char)bodyBytes[readPos++] & 0xFF) << 16) +
                     (((char)bodyBytes[readPos++] & 0xFF) << 8) +
                     ((char)bodyBytes[readPos++] & 0xFF));
      default:
        throw new MessageFormatException("Invalid type");
    }
  }

  public void writeInt(int value)
    throws MessageNotWriteableException, JMSException
  {
    if ((flags & 2) == 0)
      throw new MessageNotWriteableException("Not in write mode");

    // Reserves five bytes, the tag plus four value bytes.
    if (writePos+4 >= bodyBytes.length) {
      byte[] tmp = new byte[bodyBytes.length * 2];
      System.arraycopy(bodyBytes, 0, tmp, 0, bodyBytes.length);
      bodyBytes = tmp;
    }

    bodyBytes[writePos++] = 32;
    bodyBytes[writePos++] = (byte)(value >>> 24);
    bodyBytes[writePos++] = (byte)(value >>> 16);
    bodyBytes[writePos++] = (byte)(value >>> 8);
    bodyBytes[writePos++] = (byte)value;
  }

  /**
   * Byte, short and int entries widen through their own readers; an eight-byte long entry is
   * decoded here.
   */
  public long readLong()
    throws MessageNotReadableException, JMSException
  {
    if ((flags & 1) == 0)
      throw new MessageNotReadableException("Not in read mode");

    if (readPos >= writePos)
      throw new MessageEOFException("End of message reached");

    switch (bodyBytes[readPos]) {
      case 33:
        return (long)readByte();
      case 37:
        return ((Long)readConverted(40)).longValue();
      case 39:
        return (long)readShort();
      case 32:
        return (long)readInt();
      case 40:
        readPos++;

        if (readPos+7 >= writePos)
          throw new MessageEOFException("End of message reached");

        // The 0xFFL mask makes each term a long so shifts of 32 and more keep their bits; with an
        // int operand Java would take the shift count modulo 32.
        return ((((char)bodyBytes[readPos++] &0xFFL) << 56L) +
                      (((char)bodyBytes[readPos++] &0xFFL) << 48L) +
                      (((char)bodyBytes[readPos++] &0xFFL) << 40L) +
                      (((char)bodyBytes[readPos++] &0xFFL) << 32L) +
                      (((char)bodyBytes[readPos++] &0xFFL) << 24L) +
                      (((char)bodyBytes[readPos++] &0xFFL) << 16L) +
                      (((char)bodyBytes[readPos++] &0xFFL) << 8L) +
                      ((char)bodyBytes[readPos++] &0xFFL));
      default:
        throw new MessageFormatException("Invalid type");
    }
  }

  public void writeLong(long value)
    throws MessageNotWriteableException, JMSException
  {
    if ((flags & 2) == 0)
      throw new MessageNotWriteableException("Not in write mode");

    if (writePos+8 >= bodyBytes.length) {
      byte[] tmp = new byte[bodyBytes.length * 2];
      System.arraycopy(bodyBytes, 0, tmp, 0, bodyBytes.length);
      bodyBytes = tmp;
    }

    // Tag 40, then the eight bytes from most to least significant.
    bodyBytes[writePos++] = 40;
    bodyBytes[writePos++] = (byte)(value >>> 56);
    bodyBytes[writePos++] = (byte)(value >>> 48);
    bodyBytes[writePos++] = (byte)(value >>> 40);
    bodyBytes[writePos++] = (byte)(value >>> 32);
    bodyBytes[writePos++] = (byte)(value >>> 24);
    bodyBytes[writePos++] = (byte)(value >>> 16);
    bodyBytes[writePos++] = (byte)(value >>> 8);
    bodyBytes[writePos++] = (byte)value;
  }

  /**
   * A float entry widens through readFloat; a double entry's eight bytes are rebuilt into its IEEE
   * bit pattern and converted with Double.longBitsToDouble.
   */
  public double readDouble()
    throws MessageNotReadableException, JMSException
  {
    if ((flags & 1) == 0)
      throw new MessageNotReadableException("Not in read mode");

    if (readPos >= writePos)
      throw new MessageEOFException("End of message reached");
    
    switch (bodyBytes[readPos]) {
      case 35:
        return (double)readFloat();
      case 37:
        return ((Double)readConverted(36)).doubleValue();
      case 36:
        readPos++;

        if (readPos+7 >= writePos)
          throw new MessageEOFException("End of message reached");

        return Double.longBitsToDouble(
                   (((char)bodyBytes[readPos++] &0xFFL) << 56L) +
                   (((char)bodyBytes[readPos++] &0xFFL) << 48L) +
                   (((char)bodyBytes[readPos++] &0xFFL) << 40L) +
                   (((char)bodyBytes[readPos++] &0xFFL) << 32L) +
                   (((char)bodyBytes[readPos++] &0xFFL) << 24L) +
                   (((char)bodyBytes[readPos++] &0xFFL) << 16L) +
                   (((char)bodyBytes[readPos++] &0xFFL) << 8L) +
                   ((char)bodyBytes[readPos++] &0xFFL));
      default:
        throw new MessageFormatException("Invalid type");
    }
  }

  public void writeDouble(double value)
    throws MessageNotWriteableException, JMSException
  {
    if ((flags & 2) == 0)
      throw new MessageNotWriteableException("Not in write mode");

    if (writePos+8 >= bodyBytes.length) {
      byte[] tmp = new byte[bodyBytes.length * 2];
      System.arraycopy(bodyBytes, 0, tmp, 0, bodyBytes.length);
      bodyBytes = tmp;
    }

    // doubleToRawLongBits keeps the exact bit pattern, NaN payloads included, so readDouble gets
    // back the same bits.
    long v = Double.doubleToRawLongBits(value);

    bodyBytes[writePos++] = 36;
    bodyBytes[writePos++] = (byte)(v >>> 56);
    bodyBytes[writePos++] = (byte)(v >>> 48);
    bodyBytes[writePos++] = (byte)(v >>> 40);
    bodyBytes[writePos++] = (byte)(v >>> 32);
    bodyBytes[writePos++] = (byte)(v >>> 24);
    bodyBytes[writePos++] = (byte)(v >>> 16);
    bodyBytes[writePos++] = (byte)(v >>> 8);
    bodyBytes[writePos++] = (byte)v;
  }

  /**
   * Writes the whole array as a single field.
   */
  public void writeBytes(byte[] value)
    throws MessageNotWriteableException, JMSException
  {
    writeBytes(value, 0, value.length);
  }

  /**
   * Lays out tag 41, a four-byte big-endian length, then the bytes, so readers find the field's
   * end from the header without a terminator.
   */
  public void writeBytes(byte[] value, int offset, int length)
    throws MessageNotWriteableException, JMSException
  {
    if ((flags & 2) == 0)
      throw new MessageNotWriteableException("Not in write mode");

    // Doubles until the five header bytes and the payload fit. With a 40-byte buffer, writePos 30
    // and length 100: 80 leaves 45, 160 leaves 125, so 160 is allocated.
    if ((bodyBytes.length - writePos) - 5 < length) {
      int size = bodyBytes.length * 2;
      while (((size - writePos) - 5) < length)
        size *= 2;
      byte[] tmp = new byte[size];
      System.arraycopy(bodyBytes, 0, tmp, 0, bodyBytes.length);
      bodyBytes = tmp;
    }

    bodyBytes[writePos++] = 41;
    bodyBytes[writePos++] = (byte)(length >>> 24);
    bodyBytes[writePos++] = (byte)(length >>> 16);
    bodyBytes[writePos++] = (byte)(length >>> 8);
    bodyBytes[writePos++] = (byte)length;
    // Only the slice from offset to offset+length is copied; arraycopy throws
    // IndexOutOfBoundsException if that slice lies outside value.
    System.arraycopy(value, offset, bodyBytes, writePos, length);
    writePos += length;
  }

  /**
   * Any entry but a byte array reads as a string; a null string entry returns null.
   */
  public String readString()
    throws JMSException, MessageNotReadableException, MessageEOFException
  {
    return (String)readConverted(37);
  }

  /**
   * Decodes the string entry at the cursor and parses it into the type named by the tag argument.
   * It works on a local copy of readPos and stores it back just before returning a value, so a
   * truncated length, malformed UTF-8, a char request or an unknown tag leaves the cursor on the
   * string entry.
   */
  public Object readConverted(int type)
    throws JMSException, MessageNotReadableException, MessageEOFException
  {
    int readPos = this.readPos;

    if ((flags&1) == 0)
      throw new MessageNotReadableException("Not in read mode");

    if (readPos >= writePos)
      throw new MessageEOFException("End of message reached");

    // A non-string entry comes back as the text of readObject's result, which advances the real
    // cursor; an int entry holding 42 gives "42". Byte arrays have no string form.
    if (bodyBytes[readPos] != 37) {
      if (bodyBytes[readPos] == 41)
        throw new MessageFormatException("Invalid type");
      else
        return readObject().toString();
    }

    readPos++;

    int utfCount;

    try {
      // The helper packs two results into one long: the low 32 bits are the decoded length and the
      // high 32 bits the position just after it, which becomes the local cursor.
      long len = IOUtils.readVarLongFromArray(bodyBytes, readPos);

      utfCount = (((int)len));
      readPos = ((int)(len >>> 32));
    } catch (IOException e) {
      throw new JMSException("Message format error, premature end of content");
    }

    // -1 marks a null string as writeString stores it; any other negative count, or one past
    // writePos, means a corrupt or truncated body. Together with the per-sequence checks below,
    // this keeps decoding from reading beyond writePos.
    if (utfCount < -1 || utfCount > writePos - readPos)
      throw new MessageEOFException("End of message reached");

    // A null string has no numeric or boolean value, so only a request for a string may return it;
    // every other type gets NullPointerException.
    if(utfCount == -1) {
      if(type != 37)
        throw new NullPointerException("String was null, convertion invalid");

      this.readPos = readPos;
      return null;
    }

    // Each encoded byte yields at most one char, so utfCount chars always suffice; strlen counts
    // those actually produced.
    char[] buf = new char[utfCount];
    int c, char2, char3;
    int count = 0;
    int strlen = 0;

    while (count < utfCount) {
      c = (char)bodyBytes[readPos++] & 0xff;
      // The lead byte's high four bits pick the sequence length: 0 to 7 one byte, 12 or 13 two
      // bytes, 14 three bytes; 8 to 11 are continuation bytes and 15 is not used, so neither may
      // start a character.
      switch (c >> 4) {
        case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
          /* 0xxxxxxx*/
          count++;
          buf[strlen++] = (char)c;
          break;
        case 12: case 13:
          /* 110x xxxx   10xx xxxx*/
          count += 2;
          // Checked before taking the extra byte, so a sequence cut off at the declared length
          // fails instead of reading past the string.
          if (count > utfCount)
            throw new JMSException("UTFDataFormatException");
          char2 = (char)bodyBytes[readPos++] & 0xff;
          if ((char2 & 0xC0) != 0x80)
            throw new JMSException("UTFDataFormatException");
          // For bytes C3 A9 this gives (0x03 << 6) | 0x29 = 0xE9.
          buf[strlen++] = (char)(((c & 0x1F) << 6) |
                                  (char2 & 0x3F));
          break;
        case 14:
          /* 1110 xxxx  10xx xxxx  10xx xxxx */
          count += 3;
          if (count > utfCount)
            throw new JMSException("UTFDataFormatException");
          char2 = (char)bodyBytes[readPos++] & 0xff;
          char3 = (char)bodyBytes[readPos++] & 0xff;
          if (((char2 & 0xC0) == 0x80) && ((char3 & 0xC0) == 0x80))
            buf[strlen++] = (char)(((c     & 0x0F) << 12) |
                                   ((char2 & 0x3F) << 6)  |
                                   ((char3 & 0x3F) << 0));
          else
            throw new JMSException("UTFDataFormatException");
          break;
        default:
          /* 10xx xxxx,  1111 xxxx */
          throw new JMSException("UTFDataFormatException");
        }
    }

    String str = new String(buf, 0, strlen);
    switch(type) {
      case 33:
        this.readPos = readPos;
        return Byte.valueOf(str);
      case 39:
        this.readPos = readPos;
        return Short.valueOf(str);
      // Throws without storing the cursor, so the same entry can still be read with readString
      // afterwards.
      case 34:
        if(str == null)
          throw new NullPointerException("Attempted to read a null string as a char");

        throw new MessageFormatException("Attempted to read a string as a char");
      // Integer.parseInt rejects text that is not a whole decimal int, such as "4.2" or
      // "3000000000".
      case 32:
        this.readPos = readPos;
        return ValueUtils.valueOfInt(Integer.parseInt(str));
      case 35:
        this.readPos = readPos;
        return Float.valueOf(str);
      case 40:
        this.readPos = readPos;
        return Long.valueOf(str);
      case 36:
        this.readPos = readPos;
        return Double.valueOf(str);
      case 38:
        this.readPos = readPos;
        return Boolean.valueOf(str);
      case 37:
        this.readPos = readPos;
        return str;
    }

    // Reached only for a tag outside the value types above, with the cursor unchanged.
    throw new InternalError("Unsupported convertion: "+type);
  }

  /**
   * Dispatches on the tag to the matching typed reader and boxes its result, so each entry comes
   * back as the wrapper of the type it was written with. String entries go through readString, so
   * a null string yields null; an unknown tag means the body is corrupt.
   */
  public Object readObject()
    throws JMSException, MessageNotReadableException, MessageEOFException
  {
    if ((flags&1) == 0)
      throw new MessageNotReadableException("Not in read mode");

    if (readPos >= writePos)
      throw new MessageEOFException("End of message reached");

    switch (bodyBytes[readPos]) {
      case 33:
        return Byte.valueOf(readByte());
      case 38:
        return Boolean.valueOf(readBoolean());
      case 34:
        return Character.valueOf(readChar());
      case 32:
        return Integer.valueOf(readInt());
      case 36:
        return Double.valueOf(readDouble());
      case 35:
        return Float.valueOf(readFloat());
      case 40:
        return Long.valueOf(readLong());
      case 39:
        return Short.valueOf(readShort());
      case 37:
        return readString();
      case 41:
        // Reads the length without moving the cursor; the readBytes calls below consume the field.
        // The length is checked against the bytes left before allocating, so a corrupt header
        // cannot demand a huge array.
        if (readPos+4 >= writePos)
          throw new MessageEOFException("End of message reached");
        int arrayLength = (((char)bodyBytes[readPos + 1] & 0xff) << 24) +
                      (((char)bodyBytes[readPos + 2] & 0xff) << 16) +
                      (((char)bodyBytes[readPos + 3] & 0xff) << 8) +
                      ((char)bodyBytes[readPos + 4] & 0xff);
        if (arrayLength < 0 || arrayLength > writePos - readPos - 5)
          throw new MessageEOFException("End of message reached");
        byte[] result = new byte[arrayLength];
        // With the buffer sized to the field, this call copies it all and sets chunkOffset to the
        // length; the second call sees chunkOffset equal to the length, returns -1 and moves
        // readPos past the field. An empty field already returns -1 and moves on here.
        readBytes(result);
        // a non-empty field needs one more call to move past its end
        if (result.length > 0)
          readBytes(result);
        return result;
      default:
        throw new JMSException("Corrupted message");
    }
  }

  /**
   * Reads into the whole buffer from index 0; readBytesChunk decides how much is copied and when
   * the field ends.
   */
  public int readBytes(byte[] buffer)
    throws MessageNotReadableException, JMSException
  {
    return readBytesChunk(buffer, 0, buffer.length);
  }

  /**
   * Hands out one byte-array field across calls: readPos stays on the field's tag while
   * chunkOffset counts bytes returned. A 10-byte field read with length 4 returns 4, 4, then 2 and
   * leaves the field; an 8-byte field returns 4, 4, then -1 on the third call, which leaves it.
   * Filling the buffer exactly never leaves the field, which is why the -1 call exists.
   */
  public int readBytesChunk(byte[] buffer, int pos, int length)
    throws MessageNotReadableException, JMSException
  {
    if ((flags & 1) == 0)
      throw new MessageNotReadableException("Not in read mode");

    if (readPos >= writePos)
      throw new MessageEOFException("End of message reached");

    // Only a byte-array entry qualifies; no other type converts to bytes.
    if (bodyBytes[readPos] != 41)
      throw new MessageFormatException("Invalid type");

    // The five header bytes, tag and length, must all lie before writePos.
    if (readPos > (writePos-5))
      throw new MessageEOFException("End of message reached");

    int totalBytes = (((char)bodyBytes[readPos + 1] & 0xFF) << 24) +
		     (((char)bodyBytes[readPos + 2] & 0xFF) << 16) +
		     (((char)bodyBytes[readPos + 3] & 0xFF) << 8) +
		     ((char)bodyBytes[readPos + 4] & 0xFF);

    // Keeps the copies below within writePos when the stored length is negative or larger than
    // what remains.
    if (totalBytes < 0 || totalBytes > writePos - readPos - 5)
      throw new MessageEOFException("End of message reached");

    // Have we already reached the EOF?
    if (chunkOffset == totalBytes) {
      // Skips the five-byte header and the payload, and clears chunkOffset for the next field.
      readPos += totalBytes + 5;
      chunkOffset = 0;
      return -1;
    }

    // Can we fill buffer from this chunk?
    if (totalBytes - chunkOffset >= length) {
      // The cursor stays on the tag; only chunkOffset advances, so the next call continues from
      // here.
      System.arraycopy(bodyBytes, readPos + 5 + chunkOffset, buffer, pos, length);
      chunkOffset += length;
      return length;
    }

    // Copy the rest of this chunk and continue with the next
    int remaining = totalBytes - chunkOffset;
    // Moving readPos past the header first lets the copy use readPos + chunkOffset as its source;
    // adding totalBytes then lands on the next entry's tag.
    readPos += 5;
    System.arraycopy(bodyBytes, readPos + chunkOffset, buffer, pos, remaining);
    readPos += totalBytes;
    chunkOffset = 0;

    // And return the number of bytes read
    return remaining;
  }

  /**
   * Only float and string entries are accepted; a double entry is not narrowed.
   */
  public float readFloat()
    throws MessageNotReadableException, JMSException
  {
    if ((flags & 1) == 0)
      throw new MessageNotReadableException("Not in read mode");

    if (readPos >= writePos)
      throw new MessageEOFException("End of message reached");

    switch (bodyBytes[readPos]) {
      case 37:
        return ((Float)readConverted(35)).floatValue();
      case 35:
        readPos++;

        if (readPos+3 >= writePos)
          throw new MessageEOFException("End of message reached");

        // Rebuilds the 32-bit pattern big-endian and reinterprets it with Float.intBitsToFloat.
        return Float.intBitsToFloat(
                   (((char)bodyBytes[readPos++] &0xFF) << 24) +
                   (((char)bodyBytes[readPos++] &0xFF) << 16) +
                   (((char)bodyBytes[readPos++] &0xFF) << 8) +
                   ((char)bodyBytes[readPos++] &0xFF));
      default:
        throw new MessageFormatException("Invalid type");
    }
  }

  public void writeFloat(float value)
    throws MessageNotWriteableException, JMSException
  {
    if ((flags & 2) == 0)
      throw new MessageNotWriteableException("Not in write mode");

    if (writePos+4 >= bodyBytes.length) {
      byte[] tmp = new byte[bodyBytes.length * 2];
      System.arraycopy(bodyBytes, 0, tmp, 0, bodyBytes.length);
      bodyBytes = tmp;
    }

    // floatToIntBits maps every NaN to one canonical pattern, unlike the raw form writeDouble
    // uses.
    int v = Float.floatToIntBits(value);

    bodyBytes[writePos++] = 35;
    bodyBytes[writePos++] = (byte)(v >>> 24);
    bodyBytes[writePos++] = (byte)(v >>> 16);
    bodyBytes[writePos++] = (byte)(v >>> 8);
    bodyBytes[writePos++] = (byte)v;
  }

  /**
   * A char entry is two big-endian bytes; a string entry raises readConverted's exception, and
   * every other tag falls to the final MessageFormatException.
   */
  public char readChar()
    throws MessageNotReadableException, JMSException
  {
    if ((flags & 1) == 0)
      throw new MessageNotReadableException("Not in read mode");

    if (readPos >= writePos)
      throw new MessageEOFException("End of message reached");

    if (bodyBytes[readPos] == 34) {
      readPos++;

      if (readPos+1 >= writePos)
        throw new MessageEOFException("End of message reached");

      return (char)((((char)bodyBytes[readPos++] & 0xFF) << 8) +
                     ((char)bodyBytes[readPos++] & 0xFF));
    } else if(bodyBytes[readPos] == 37) {
      // a string never converts to a char; this throws the matching exception
      readConverted(34);
    }

    throw new MessageFormatException("Invalid type");
  }

  public void writeChar(char value)
    throws MessageNotWriteableException, JMSException
  {
    if ((flags & 2) == 0)
      throw new MessageNotWriteableException("Not in write mode");

    if (writePos+2 >= bodyBytes.length) {
      byte[] tmp = new byte[bodyBytes.length * 2];
      System.arraycopy(bodyBytes, 0, tmp, 0, bodyBytes.length);
      bodyBytes = tmp;
    }

    bodyBytes[writePos++] = 34;
    // High byte first, as readChar reassembles it.
    bodyBytes[writePos++] = (byte)(value >>> 8);
    bodyBytes[writePos++] = (byte)value;
  }

  /**
   * Stores tag 37, a variable-length count of encoded bytes, then the text in modified UTF-8:
   * U+0001 to U+007F take one byte, U+0000 and up to U+07FF two, the rest three, with each half of
   * a surrogate pair encoded on its own. A null string is stored as count -1, which readConverted
   * returns as null.
   */
  public void writeString(String value)
    throws MessageNotWriteableException, JMSException
  {
    if ((flags & 2) == 0)
      throw new MessageNotWriteableException("Not in write mode");

    int strlen;

    if (value == null) {
      // Reserves the tag plus room for the length prefix; writeVarIntToArray returns the position
      // after what it wrote.
      while(writePos+6 > bodyBytes.length) {
        byte[] tmp = new byte[bodyBytes.length * 2];
        System.arraycopy(bodyBytes, 0, tmp, 0, bodyBytes.length);
        bodyBytes = tmp;
      }

      bodyBytes[writePos++] = 37;
      writePos = IOUtils.writeVarIntToArray(bodyBytes, writePos, -1);
      return;
    }

    strlen = value.length();
    int utflen = 0;

    // This first pass only measures, so the buffer can be grown once before writing and the byte
    // count can precede the text.
    for (int i = 0; i < strlen; i++) {
      int c = value.charAt(i);
      if ((c >= 0x0001) && (c <= 0x007F))
        utflen++;
      else if (c > 0x07FF)
        utflen += 3;
      else
        utflen += 2;
    }

    // At up to three bytes per char the int sum can pass Integer.MAX_VALUE; a negative total shows
    // that it did.
    if (utflen < 0)
      throw new MessageFormatException("Too long String");

    // Six bytes beyond the text cover the tag and the length prefix.
    while(writePos+6+utflen > bodyBytes.length) {
      byte[] tmp = new byte[bodyBytes.length * 2];
      System.arraycopy(bodyBytes, 0, tmp, 0, bodyBytes.length);
      bodyBytes = tmp;
    }

    bodyBytes[writePos++] = 37;
    writePos = IOUtils.writeVarIntToArray(bodyBytes, writePos, utflen);

    for (int i = 0; i < strlen; i++) {
      int c = value.charAt(i);
      if ((c >= 0x0001) && (c <= 0x007F))
          bodyBytes[writePos++] = (byte)c;
      else if (c > 0x07FF) {
          // For U+20AC the three bytes are E2 82 AC.
          bodyBytes[writePos++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
          bodyBytes[writePos++] = (byte)(0x80 | ((c >>  6) & 0x3F));
          bodyBytes[writePos++] = (byte)(0x80 | ((c      ) & 0x3F));
      } else {
          bodyBytes[writePos++] = (byte)(0xC0 | ((c >> 6) & 0x1F));
          bodyBytes[writePos++] = (byte)(0x80 | ((c) & 0x3F));
      }
    }
  }

  /**
   * Picks the typed writer from the value's runtime class; null becomes a null string entry, and
   * any class other than the primitive wrappers, String and byte[] is refused.
   */
  public void writeObject(Object value)
    throws MessageNotWriteableException, JMSException
  {
    if (value instanceof Integer)
      writeInt(((Integer)value).intValue());
    else if (value instanceof Long)
      writeLong(((Long)value).longValue());
    else if (value instanceof Character)
      writeChar(((Character)value).charValue());
    else if (value instanceof Float)
      writeFloat(((Float)value).floatValue());
    else if (value instanceof Double)
      writeDouble(((Double)value).doubleValue());
    else if (value instanceof Byte)
      writeByte(((Byte)value).byteValue());
    else if (value instanceof Short)
      writeShort(((Short)value).shortValue());
    else if (value instanceof Boolean)
      writeBoolean(((Boolean)value).booleanValue());
    else if (value instanceof String)
      writeString((String)value);
    else if (value instanceof byte[])
      writeBytes((byte[])value);
    else if (value == null)
      writeString(null);
    else
      throw new MessageFormatException("Invalid type: "+value.getClass());
  }

  /**
   * Sets the readable bit and clears the writeable one, so flags 2 becomes (2 | 1) & ~2 = 1.
   * writePos and the body stay, so everything written can be read from the start; chunkOffset is
   * cleared so no half-read byte field carries over.
   */
  public void reset() {
    flags = (byte)((flags | 1) & ~2);
    readPos = 0;
    chunkOffset = 0;
  }

  public MessageImpl copy() {
    // The new message is built without a buffer of its own because copyInto hands it this body.
    return copyInto(new StreamMessageImpl(false));
  }

  public StreamMessageImpl copyInto(StreamMessageImpl message) {
    // The target references this message's array rather than a copy; its writePos limits it to the
    // bytes written so far, and flags is set to 1, readable only, before the inherited copy runs.
    message.bodyBytes = bodyBytes;
    message.readPos = 0;
    message.writePos = writePos;
    message.flags = 1;
    return (StreamMessageImpl)super.copyInto(message);
  }

  /**
   * A writable message starts with a 40-byte buffer and only the writeable bit. A read-only one
   * gets no buffer; with writePos 0 every read fails with MessageEOFException before the array is
   * touched, until readProperties or copyInto supplies a body.
   */
  public StreamMessageImpl(boolean canWrite) {
    if(canWrite) {
      this.bodyBytes = new byte[40];
      flags = 2;
    } else {
      flags = 1;
    }
  }
}
