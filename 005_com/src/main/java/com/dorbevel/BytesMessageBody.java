/*
 * Stores a JMS bytes message body as a big-endian byte buffer that grows by doubling, with a count
 * of used bytes and a separate read cursor. Bits of accessFlags gate the typed methods: bit 2
 * allows the writers and bit 1 the readers. The constructor picks one mode, and reset switches to
 * read mode and rewinds the cursor. Writers append at length, and readers consume from readPos up
 * to length. Values carry no type markers, so they must be read back in the order and with the
 * types they were written. readFields and writeFields move the used bytes after the common message
 * fields, prefixed by an int length.
 */
package com.dorbevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * JMS BytesMessage backed by a growable byte buffer.
 */
public class BytesMessageBody extends DorbevelMessage implements BytesMessage
{
  /**
   * Backing storage, often longer than the message; only the first length bytes count.
   */
  protected byte[]                 bytes;

  /**
   * Index of the next byte a reader returns; reset sets it back to 0.
   */
  protected int                    readPos;

  /**
   * Number of bytes written or received; writers append at this index and readers stop before it.
   */
  protected int                    length;

  /**
   * True makes an empty writable message with a 40-byte buffer; false makes a read-only one with
   * no buffer, which expects its bytes from readFields, copyTo or reset.
   */
  public BytesMessageBody(boolean mode)
  {
    if (mode)
    {
      bytes = new byte[40];
      accessFlags = 2;
    }
    else
    {
      accessFlags = 1;
    }
  }

  public int getMessageType()
  {
    // Code 2 is the index of "BytesMessage" in CommandNames.typeNames.
    return 2;
  }

  public void readFields(InputStream fis, DataInputStream dis)
      throws IOException
  {
    super.readFields(fis, dis);
    length = dis.readInt();
    // The length prefix sizes the array exactly, and readFully then reads that many bytes from fis
    // or fails with EOFException.
    bytes = new byte[length];
    new DataInputStream(fis).readFully(bytes);
  }

  public void writeFields(OutputStream fos, DataOutputStream dos)
      throws IOException
  {
    super.writeFields(fos, dos);
    dos.writeInt(length);
    // Only the used prefix is sent; 10 bytes written into a 40-byte buffer send a length of 10 and
    // 10 data bytes.
    fos.write(bytes, 0, length);
  }

  public void writeBoolean(boolean boolean1) throws MessageNotWriteableException, JMSException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not in write mode");
    }

    // Doubles the buffer when it is full, so that bytes[length] exists before the store.
    if (length >= bytes.length)
    {
      byte[] tmp = new byte[bytes.length * 2];
      System.arraycopy(bytes, 0, tmp, 0, bytes.length);
      bytes = tmp;
    }
    // Stored as one byte, 1 for true and 0 for false; readBoolean treats only 1 as true.
    bytes[length++] = (byte) (boolean1 ? 1 : 0);
  }

  public void writeShort(short short1) throws MessageNotWriteableException,
      JMSException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not in write mode");
    }
    // Grows when fewer than two free slots remain; length 39 in a 40-byte buffer doubles it to 80.
    if (length >= bytes.length - 1)
    {
      byte[] tmp = new byte[bytes.length * 2];
      System.arraycopy(bytes, 0, tmp, 0, bytes.length);
      bytes = tmp;
    }
    // High byte first, so 0x1234 is stored as 0x12 then 0x34, the order readShort expects.
    bytes[length++] = (byte) (short1 >>> 8);
    bytes[length++] = (byte) (short1 >>> 0);
  }

  public void writeInt(int int1) throws MessageNotWriteableException,
      JMSException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not in write mode");
    }
    // Grows when fewer than four free slots remain, for example at length 37 of 40.
    if (length >= bytes.length - 3)
    {
      byte[] tmp = new byte[bytes.length * 2];
      System.arraycopy(bytes, 0, tmp, 0, bytes.length);
      bytes = tmp;
    }
    bytes[length++] = (byte) (int1 >>> 24);
    bytes[length++] = (byte) (int1 >>> 16);
    bytes[length++] = (byte) (int1 >>> 8);
    bytes[length++] = (byte) (int1 >>> 0);
  }

  public void writeDouble(double double1) throws MessageNotWriteableException,
      JMSException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not in write mode");
    }
    if (length >= bytes.length - 7)
    {
      byte[] tmp = new byte[bytes.length * 2];
      System.arraycopy(bytes, 0, tmp, 0, bytes.length);
      bytes = tmp;
    }
    // Stores the raw IEEE 754 bits, high byte first, so readDouble rebuilds the exact value
    // through readLong.
    long long1 = Double.doubleToLongBits(double1);
    bytes[length++] = (byte) (long1 >>> 56);
    bytes[length++] = (byte) (long1 >>> 48);
    bytes[length++] = (byte) (long1 >>> 40);
    bytes[length++] = (byte) (long1 >>> 32);
    bytes[length++] = (byte) (long1 >>> 24);
    bytes[length++] = (byte) (long1 >>> 16);
    bytes[length++] = (byte) (long1 >>> 8);
    bytes[length++] = (byte) (long1 >>> 0);
  }

  public void writeBytes(byte[] byte1) throws MessageNotWriteableException,
      JMSException
  {
    writeBytes(byte1, 0, byte1.length);
  }

  public void writeBytes(byte[] byte1, int int1, int int2)
      throws MessageNotWriteableException, JMSException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not in write mode");
    }
    // Grows only when the free space is smaller than int2, doubling until it fits: 40 bytes with
    // 30 used and 100 to add go to 80, then 160.
    if ((bytes.length - length) < int2)
    {
      int newsize = bytes.length * 2;
      while ((newsize - length) < int2)
      {
        newsize *= 2;
      }
      byte[] tmp = new byte[newsize];
      System.arraycopy(bytes, 0, tmp, 0, bytes.length);
      bytes = tmp;
    }
    // Copies int2 bytes of byte1 starting at index int1 to the end of the used data.
    System.arraycopy(byte1, int1, bytes, length, int2);
    length += int2;
  }

  public void writeChar(char char1) throws MessageNotWriteableException,
      JMSException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not in write mode");
    }
    if (length >= bytes.length - 1)
    {
      byte[] tmp = new byte[bytes.length * 2];
      System.arraycopy(bytes, 0, tmp, 0, bytes.length);
      bytes = tmp;
    }
    // Stored as its 16-bit code unit, high byte first, the same layout as writeShort.
    bytes[length++] = (byte) (char1 >>> 8);
    bytes[length++] = (byte) (char1 >>> 0);
  }

  public void writeByte(byte byte1) throws MessageNotWriteableException,
      JMSException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not in write mode");
    }
    if (length >= bytes.length)
    {
      byte[] tmp = new byte[bytes.length * 2];
      System.arraycopy(bytes, 0, tmp, 0, bytes.length);
      bytes = tmp;
    }
    bytes[length++] = byte1;
  }

  public void writeLong(long long1) throws MessageNotWriteableException,
      JMSException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not in write mode");
    }
    if (length >= bytes.length - 7)
    {
      byte[] tmp = new byte[bytes.length * 2];
      System.arraycopy(bytes, 0, tmp, 0, bytes.length);
      bytes = tmp;
    }
    bytes[length++] = (byte) (long1 >>> 56);
    bytes[length++] = (byte) (long1 >>> 48);
    bytes[length++] = (byte) (long1 >>> 40);
    bytes[length++] = (byte) (long1 >>> 32);
    bytes[length++] = (byte) (long1 >>> 24);
    bytes[length++] = (byte) (long1 >>> 16);
    bytes[length++] = (byte) (long1 >>> 8);
    bytes[length++] = (byte) (long1 >>> 0);
  }

  public void writeFloat(float float1) throws MessageNotWriteableException,
      JMSException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not in write mode");
    }
    if (length >= bytes.length - 3)
    {
      byte[] tmp = new byte[bytes.length * 2];
      System.arraycopy(bytes, 0, tmp, 0, bytes.length);
      bytes = tmp;
    }
    // Stores the raw float bits, high byte first; readFloat reads them back through readInt.
    int int1 = Float.floatToIntBits(float1);
    bytes[length++] = (byte) (int1 >>> 24);
    bytes[length++] = (byte) (int1 >>> 16);
    bytes[length++] = (byte) (int1 >>> 8);
    bytes[length++] = (byte) (int1 >>> 0);
  }

  public void writeUTF(String string) throws MessageNotWriteableException,
      JMSException
  {
    if ((accessFlags & 2) != 2)
    {
      throw new MessageNotWriteableException("Not in write mode");
    }
    // A first pass computes the encoded size: chars 1 to 0x7F take one byte, 0 and 0x80 to 0x7FF
    // take two, and higher ones take three, so "aé" needs 3 bytes.
    int strlen = string.length();
    int utflen = 0;
    for (int i = 0; i < strlen; i++)
    {
      char c = string.charAt(i);
      if ((c >= 0x0001) && (c <= 0x007F))
      {
        utflen++;
      }
      else if (c > 0x07FF)
      {
        utflen += 3;
      }
      else
      {
        utflen += 2;
      }
    }
    // The size must fit the unsigned 16-bit prefix that readUTF reads back with readUnsignedShort.
    if (utflen > 65535)
    {
      throw new JMSException("Too long String");
    }
    // The doubling loops, since a long string may need several doublings to fit the 2-byte prefix
    // plus the encoded bytes.
    while ((length + 2 + utflen) > bytes.length)
    {
      byte[] tmp = new byte[bytes.length * 2];
      System.arraycopy(bytes, 0, tmp, 0, bytes.length);
      bytes = tmp;
    }
    // Writes the prefix high byte first; "aé" becomes 0x00 0x03 followed by 0x61 0xC3 0xA9.
    bytes[length++] = (byte) ((utflen >>> 8) & 0xFF);
    bytes[length++] = (byte) ((utflen >>> 0) & 0xFF);
    for (int i = 0; i < strlen; i++)
    {
      char c = string.charAt(i);
      if ((c >= 0x0001) && (c <= 0x007F))
      {
        bytes[length++] = (byte) c;
      }
      else if (c > 0x07FF)
      {
        // Three-byte form: the top 4 bits after the 1110 marker, then two 6-bit groups, each
        // tagged with 10.
        bytes[length++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
        bytes[length++] = (byte) (0x80 | ((c >> 6) & 0x3F));
        bytes[length++] = (byte) (0x80 | ((c >> 0) & 0x3F));
      }
      else
      {
        // Two-byte form; char 0 also lands here, so no zero byte appears inside the encoded text.
        bytes[length++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
        bytes[length++] = (byte) (0x80 | ((c >> 0) & 0x3F));
      }
    }
  }

  public void writeObject(Object obj) throws MessageNotWriteableException,
      JMSException
  {
    // Dispatches on the boxed type to the matching typed writer; a byte[] is written raw, with no
    // length in front.
    if (obj instanceof Integer)
    {
      writeInt(((Integer) obj).intValue());
    }
    else if (obj instanceof Character)
    {
      writeChar(((Character) obj).charValue());
    }
    else if (obj instanceof Float)
    {
      writeFloat(((Float) obj).floatValue());
    }
    else if (obj instanceof Double)
    {
      writeDouble(((Double) obj).doubleValue());
    }
    else if (obj instanceof Byte)
    {
      writeByte(((Byte) obj).byteValue());
    }
    else if (obj instanceof Short)
    {
      writeShort(((Short) obj).shortValue());
    }
    else if (obj instanceof Boolean)
    {
      writeBoolean(((Boolean) obj).booleanValue());
    }
    else if (obj instanceof String)
    {
      writeUTF((String) obj);
    }
    else if (obj instanceof Long)
    {
      writeLong(((Long) obj).longValue());
    }
    else if (obj instanceof byte[])
    {
      writeBytes((byte[]) obj);
    }
    else if (obj == null)
    {
      // Null is rejected before the last branch, which calls getClass on the argument.
      throw new NullPointerException("argument was null");
    }
    else
    {
      throw new MessageFormatException("Invalid type: " + obj.getClass());
    }
  }

  public boolean readBoolean() throws MessageNotReadableException, JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode"); }
    if (readPos >= length) { throw new MessageEOFException(
        "End of message reached"); }
    byte a = bytes[readPos++];
    if (a == 1)
    {
      return true;
    }
    else
    { return false; }
  }

  public byte readByte() throws MessageNotReadableException, JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode: " + accessFlags); }
    if (readPos >= length) { throw new MessageEOFException(
        "End of message reached"); }
    return (byte) bytes[readPos++];
  }

  /**
   * Installs a fresh 40-byte buffer and sets the used length to 0; readPos keeps its value.
   */
  public void clearBody()
  {
    super.clearBody();
    bytes = new byte[40];
    length = 0;
  }

  public short readShort() throws MessageNotReadableException, JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode"); }
    // Fewer than two unread bytes means end of message; with length 5 and readPos 4, this throws.
    if (readPos >= (length - 1)) { throw new MessageEOFException(
        "End of message reached"); }
    // The 0xff masks undo sign extension before the shift; bytes 0xFF 0xFE give 0xFFFE, which the
    // short cast turns into -2.
    return (short) ((((char) bytes[readPos++] & 0xff) << 8) + (((char) bytes[readPos++]) & 0x00ff));
  }

  public int readUnsignedShort() throws MessageNotReadableException,
      JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode"); }
    if (readPos >= (length - 1)) { throw new MessageEOFException(
        "End of message reached"); }
    return ((((char) bytes[readPos++] & 0xff) << 8) + (((char) bytes[readPos++]) & 0x00ff));
  }

  public int readInt() throws MessageNotReadableException, JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode"); }
    // Needs four unread bytes, so readPos 6 with length 9 throws.
    if (readPos >= (length - 3)) { throw new MessageEOFException(
        "End of message reached"); }
    return (((((char) bytes[readPos++]) & 0xff) << 24)
        + ((((char) bytes[readPos++]) & 0xff) << 16)
        + ((((char) bytes[readPos++]) & 0xff) << 8) + ((((char) bytes[readPos++]) & 0xff)));

  }

  public long readLong() throws MessageNotReadableException, JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode"); }
    // Each half goes through readInt, which checks for its own four unread bytes.
    long a = readInt();
    long b = readInt();

    // The low half is masked because readInt sign-extends; halves 1 and -1 give 0x1FFFFFFFF.
    return (a << 32) + (b & 0xFFFFFFFFL);
  }

  public float readFloat() throws MessageNotReadableException, JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode"); }
    return Float.intBitsToFloat(readInt());
  }

  public char readChar() throws MessageNotReadableException, JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode"); }
    if (readPos >= (length - 1)) { throw new MessageEOFException(
        "End of message reached"); }
    return (char) (((((char) bytes[readPos++]) & 0xff) << 8) + ((char) bytes[readPos++] & 0x00ff));
  }

  public String readUTF() throws MessageNotReadableException, JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode"); }
    // The prefix counts encoded bytes, not chars, so the loop runs until that many bytes are
    // consumed.
    int utflen = readUnsignedShort();
    char[] chararr = new char[utflen];
    int c, char2, char3;
    int count = 0;
    int chararr_count = 0;
    while (count < utflen)
    {
      c = readUnsignedByte();

      // The top four bits of the lead byte pick the form: 0 to 7 is a single byte, 12 and 13 a
      // two-byte sequence, and 14 a three-byte one. Anything else, such as a continuation byte (8
      // to 11) in lead position, is rejected.
      switch (c >> 4)
      {

      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
        /* 0xxxxxxx */
        count += 1;
        chararr[chararr_count++] = (char) c;
        break;

      /* 110x xxxx 10xx xxxx */
      case 12:
      case 13:
        count += 2;
        // Checks the running count before reading continuation bytes, so a sequence that runs past
        // the declared length fails instead of consuming bytes after the string.
        if (count > utflen)
        {
          JMSException jmse = new JMSException("UTFDataFormatException");
          throw jmse;
        }
        char2 = readUnsignedByte();

        if ((char2 & 0xC0) != 0x80)
        {
          JMSException jmse = new JMSException("UTFDataFormatException");
          throw jmse;
        }
        // For example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
        chararr[chararr_count++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));

        break;

      /* 1110 xxxx 10xx xxxx 10xx xxxx */
      case 14:
        count += 3;
        if (count > utflen)
        {
          JMSException jmse = new JMSException("UTFDataFormatException");
          throw jmse;
        }
        char2 = readUnsignedByte();
        char3 = readUnsignedByte();
        if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) { throw new JMSException(
            "UTFDataFormatException"); }

        chararr[chararr_count++] = (char) (((c & 0x0F) << 12)
            | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
        break;
      default:
        throw new JMSException("UTFDataFormatException");

      }
    }
    // The number of chars produced may be less than utflen
    return new String(chararr, 0, chararr_count);
  }

  public int readBytes(byte[] byte1) throws MessageNotReadableException,
      JMSException
  {
    return readBytesRange(byte1, 0, byte1.length);
  }

  public int readBytesRange(byte[] byte1, int int1, int int2)
      throws MessageNotReadableException, JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode"); }
    // A negative length, or one larger than byte1, throws ArrayIndexOutOfBoundsException.
    if (int2 < 0 || int2 > byte1.length) { throw new ArrayIndexOutOfBoundsException(
        "Illegal length: " + int2); }
    // A request past the end is cut to what remains: length 10, readPos 7 and int2 5 copy 3 and
    // return 3, and the next call returns -1.
    if ((readPos + int2) > length)
    {
      if (readPos >= length) { return -1; }

      int2 = length - readPos;
      System.arraycopy(bytes, readPos, byte1, int1, int2);
      readPos = length;
      return int2;
    }
    System.arraycopy(bytes, readPos, byte1, int1, int2);
    readPos += int2;
    return int2;

  }

  public int readBytes(byte[] byte1, int int1)
      throws MessageNotReadableException, JMSException
  {
    // The int argument is the number of bytes to read into byte1 from index 0.
    return readBytesRange(byte1, 0, int1);
  }

  public int readUnsignedByte() throws MessageNotReadableException,
      JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode"); }
    if (readPos >= length) { throw new MessageEOFException(
        "End of message reached"); }
    // Masking yields 0 to 255 instead of the signed byte value.
    return (bytes[readPos++] & 0x00ff);
  }

  public double readDouble() throws MessageNotReadableException, JMSException
  {
    if ((accessFlags & 1) != 1) { throw new MessageNotReadableException(
        "Not in read mode"); }
    return Double.longBitsToDouble(readLong());
  }

  public void reset()
  {
    // Clears both mode bits and sets only the read bit; length is kept, so readers see everything
    // written so far.
    accessFlags &= ~(2 | 1);

    accessFlags |= 1;
    readPos = 0;
    // Gives a read-mode instance that never received data an empty 40-byte buffer.
    if (bytes == null)
    {
      bytes = new byte[40];
    }
  }

  public DorbevelMessage copy()
  {
    return copyTo(new BytesMessageBody(false));
  }

  public BytesMessageBody copyTo(BytesMessageBody m)
  {
    // The copy shares this byte array instead of cloning it, reads from position 0, and is
    // read-only.
    m.bytes = bytes;
    m.readPos = 0;
    m.length = this.length;
    m.accessFlags = 1;
    return (BytesMessageBody) copyInto(m);
  }
}
