/*
 * Stores a JMS stream message body as a growable byte array of tagged, big-endian fields: the
 * write methods append at length and the read methods consume fields in order from readPos. A
 * write-mode instance doubles the array when a field would not fit; reset then sets the read bit,
 * clears the write bit and rewinds readPos, so the readers walk the same fields from the start.
 * Readers check the tag at readPos, accept narrower numeric fields through the wider read methods,
 * and send string fields through readConverted, which decodes modified UTF-8 and parses the text.
 * readFields and writeFields carry the body over a stream as an int length followed by that many
 * bytes, after the superclass's own fields.
 */
package com.dorbevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * Stream message whose body is a byte buffer of typed fields: each value is
 * preceded by a one-byte type tag (32 int, 33 byte, 34 char, 35 float,
 * 36 double, 37 string, 38 boolean, 39 short, 40 long, 41 byte array).
 */
public class StreamMessageImpl
  extends BaseMessage
  implements StreamMessage
{
  /**
   * Encoded fields; only indices 0 to length-1 are meaningful, and the array is usually longer
   * than the content because it grows by doubling.
   */
  protected byte[] buffer;
  /**
   * Index of the tag byte of the next field to read. Each reader moves it past a field only once
   * the field has been fully decoded.
   */
  protected int readPos;
  // bytes of the current byte array field already handed out by readBytesChunk
  protected int chunkConsumed;
  /**
   * Count of valid bytes in buffer. Writers append at this index, and every reader treats it as
   * the end of the message.
   */
  protected int length;
  
  /**
   * A writable message starts with a 40-byte array (the char literal '(' has value 40) and only
   * the write bit set. A read-only message keeps a null buffer until readFields or copyInto
   * supplies one; until then length is 0, so the readers throw MessageEOFException before touching
   * the array.
   */
  public StreamMessageImpl(boolean allowWrite)
  {
    if (allowWrite)
    {
      this.buffer = new byte['(']; 
      this.accessFlags = 2;
    }
    else
    {
      this.accessFlags = 1;
    }
  }
  
  /**
   * Returns the fixed type code 3 for every instance of this class.
   */
  public int getMessageType()
  {
    return 3;
  }
  

  /**
   * Forgets the content by zeroing length and readPos but keeps the allocated array, so later
   * writes reuse its capacity.
   */
  public void clearBody()
  {
    this.readPos = 0;
    this.length = 0;
    super.clearBody();
  }
  
  /**
   * Reads an int length followed by that many body bytes. The array starts at no more than 8192
   * bytes and doubles, capped at the declared length, only once it is full. Example: a declared
   * 20000 gives arrays of 8192, 16384, then 20000. A length of 0 skips the loop and leaves an
   * empty body.
   */
  public void readFields(InputStream in, DataInputStream din) throws IOException {
    super.readFields(in, din);
    int msgLength = din.readInt();
    if (msgLength < 0) {
      throw new IOException("Invalid message length: " + msgLength);
    }
    // grow the buffer as content arrives rather than trusting the declared length up front
    byte[] buf = new byte[Math.min(msgLength, 8192)];
    int read = 0;
    while (read < msgLength) {
      // Grows only when the array is full, copying the bytes read so far. The long arithmetic
      // keeps the doubled size from overflowing before Math.min caps it.
      if (read == buf.length) {
        byte[] newBuf = new byte[(int)Math.min((long)msgLength, (long)buf.length * 2L)];
        System.arraycopy(buf, 0, newBuf, 0, read);
        buf = newBuf;
      }
      // read may return fewer bytes than asked, so the loop continues until the declared count is
      // reached. A result of -1 means the stream ended early.
      int n = in.read(buf, read, buf.length - read);
      if (n < 0) {
        throw new java.io.EOFException("Message content shorter than declared length");
      }
      read += n;
    }
    this.length = msgLength;
    this.buffer = buf;
  }
  
  /**
   * Mirror of readFields: writes length, then only the used part of buffer, never its spare
   * capacity.
   */
  public void writeFields(OutputStream out, DataOutputStream dout) throws IOException {
    super.writeFields(out, dout);
    dout.writeInt(this.length);
    out.write(this.buffer, 0, this.length);
  }
  
  /**
   * Appends tag 33 and the value. The check grows the array when fewer than 2 bytes remain. Since
   * the array always holds more than 2 bytes, one doubling is enough, and the same reasoning
   * applies to the other fixed-size writers.
   */
  public void writeByte(byte value) throws javax.jms.MessageNotWriteableException, JMSException
  {
    if ((this.accessFlags & 0x2) == 0) {
      throw new javax.jms.MessageNotWriteableException("Not in write mode");
    }
    
    if (this.length + 1 >= this.buffer.length) {
      byte[] newBuf = new byte[this.buffer.length * 2];
      System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
      this.buffer = newBuf;
    }
    
    this.buffer[(this.length++)] = 33;
    this.buffer[(this.length++)] = value;
  }
  
  /**
   * Reads a tag-33 field. A string field is parsed with Byte.valueOf, so "12" gives 12, while text
   * outside the byte range makes that parse throw and leaves readPos on the string field.
   */
  public byte readByte()
    throws JMSException
  {
    if ((this.accessFlags & 0x1) == 0) {
      throw new javax.jms.MessageNotReadableException("Not in read mode");
    }
    if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
    if (this.buffer[this.readPos] == 33)
    {
      this.readPos += 1;
      // Makes sure the value byte exists before reading it, so a tag at the very end of the
      // content produces MessageEOFException instead of an out-of-range index.
      if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
      return this.buffer[(this.readPos++)];
    }
    if (this.buffer[this.readPos] == 37)
    {
      return ((Byte)readConverted(33)).byteValue();
    }
    throw new javax.jms.MessageFormatException("Invalid type");
  }
  
  /**
   * Stores true as byte 1 and false as 0, after tag 38.
   */
  public void writeBoolean(boolean value) throws javax.jms.MessageNotWriteableException, JMSException
  {
    if ((this.accessFlags & 0x2) == 0) {
      throw new javax.jms.MessageNotWriteableException("Not in write mode");
    }
    
    if (this.length + 1 >= this.buffer.length) {
      byte[] newBuf = new byte[this.buffer.length * 2];
      System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
      this.buffer = newBuf;
    }
    
    this.buffer[(this.length++)] = 38;
    this.buffer[(this.length++)] = ((byte)(value ? 1 : 0));
  }
  
  public boolean readBoolean()
    throws JMSException
  {
    if ((this.accessFlags & 0x1) == 0) {
      throw new javax.jms.MessageNotReadableException("Not in read mode");
    }
    if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
    if (this.buffer[this.readPos] == 38)
    {
      this.readPos += 1;
      if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
      // Only the byte value 1 counts as true. A string field is converted with Boolean.valueOf,
      // which is true only for "true", ignoring case.
      return this.buffer[(this.readPos++)] == 1;
    }
    if (this.buffer[this.readPos] == 37)
    {
      return ((Boolean)readConverted(38)).booleanValue();
    }
    throw new javax.jms.MessageFormatException("Invalid type");
  }
  
  /**
   * Accepts a short field (tag 39), delegates a byte field to readByte, and converts a string
   * field. Any other tag raises MessageFormatException.
   */
  public short readShort()
    throws JMSException
  {
    if ((this.accessFlags & 0x1) == 0) {
      throw new javax.jms.MessageNotReadableException("Not in read mode");
    }
    if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
    switch (this.buffer[this.readPos])
    {
    case 33: 
      return readByte();
    case 39: 
      this.readPos += 1;
      // Both value bytes must lie before length: readPos + 1 is the index of the second byte.
      if (this.readPos + 1 >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
      // Masking each byte with 0xFF undoes sign extension. Example: bytes 0x01, 0x2C give (1 << 8)
      // + 44 = 300, and 0xFF, 0xFF give 65535, which the cast turns into -1.
      short tmpShort = (short)(((0xFF & (char)this.buffer[(this.readPos++)]) << 8) + (0xFF & (char)this.buffer[(this.readPos++)]));
      return tmpShort;
    case 37: 
      return ((Short)readConverted(39)).shortValue(); }
    throw new javax.jms.MessageFormatException("Invalid type");
  }
  

  /**
   * Writes tag 39 and then the high byte and low byte, the order readShort reassembles them in.
   */
  public void writeShort(short value)
    throws javax.jms.MessageNotWriteableException, JMSException
  {
    if ((this.accessFlags & 0x2) == 0) {
      throw new javax.jms.MessageNotWriteableException("Not in write mode");
    }
    
    if (this.length + 2 >= this.buffer.length) {
      byte[] newBuf = new byte[this.buffer.length * 2];
      System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
      this.buffer = newBuf;
    }
    
    this.buffer[(this.length++)] = 39;
    this.buffer[(this.length++)] = ((byte)(value >>> 8));
    this.buffer[(this.length++)] = ((byte)value);
  }
  
  /**
   * Widens byte and short fields by delegating to their readers, which see the same tag and
   * consume the field themselves.
   */
  public int readInt()
    throws JMSException
  {
    if ((this.accessFlags & 0x1) == 0) {
      throw new javax.jms.MessageNotReadableException("Not in read mode");
    }
    if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
    switch (this.buffer[this.readPos])
    {
    case 33: 
      return readByte();
    case 39: 
      return readShort();
    case 32: 
      this.readPos += 1;
      if (this.readPos + 3 >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
      // Big-endian reassembly. Example: bytes 0, 0, 1, 2 give 256 + 2 = 258.
      int tmpInt = ((0xFF & (char)this.buffer[(this.readPos++)]) << 24) + ((0xFF & (char)this.buffer[(this.readPos++)]) << 16) + ((0xFF & (char)this.buffer[(this.readPos++)]) << 8) + (0xFF & (char)this.buffer[(this.readPos++)]);
      return tmpInt;
    case 37: 
      return ((Integer)readConverted(32)).intValue(); }
    throw new javax.jms.MessageFormatException("Invalid type");
  }
  

  /**
   * Accepts byte, short, int, long and string fields. Each narrower tag delegates to its own
   * reader, whose result widens to long.
   */
  public long readLong()
    throws JMSException
  {
    if ((this.accessFlags & 0x1) == 0) {
      throw new javax.jms.MessageNotReadableException("Not in read mode");
    }
    if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
    switch (this.buffer[this.readPos])
    {
    case 33: 
      return readByte();
    case 39: 
      return readShort();
    case 32: 
      return readInt();
    case 37: 
      return ((Long)readConverted(40)).longValue();
    case 40: 
      this.readPos += 1;
      if (this.readPos + 7 >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
      // The 0xFFL mask makes each term a long, so shifts of 32 and more keep their bits; with an
      // int mask, Java would reduce a shift of 56 to 24.
      long tmpLong = ((0xFFL & (char)this.buffer[(this.readPos++)]) << 56) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 48) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 40) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 32) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 24) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 16) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 8) + (0xFFL & (char)this.buffer[(this.readPos++)]);
      return tmpLong; }
    throw new javax.jms.MessageFormatException("Invalid type");
  }
  

  /**
   * Writes tag 40 followed by the eight bytes from most to least significant, grown first when 8
   * or fewer bytes remain free.
   */
  public void writeLong(long value)
    throws javax.jms.MessageNotWriteableException, JMSException
  {
    if ((this.accessFlags & 0x2) == 0) {
      throw new javax.jms.MessageNotWriteableException("Not in write mode");
    }
    
    if (this.length + 8 >= this.buffer.length) {
      byte[] newBuf = new byte[this.buffer.length * 2];
      System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
      this.buffer = newBuf;
    }
    
    this.buffer[(this.length++)] = 40;
    this.buffer[(this.length++)] = ((byte)(int)(value >>> 56));
    this.buffer[(this.length++)] = ((byte)(int)(value >>> 48));
    this.buffer[(this.length++)] = ((byte)(int)(value >>> 40));
    this.buffer[(this.length++)] = ((byte)(int)(value >>> 32));
    this.buffer[(this.length++)] = ((byte)(int)(value >>> 24));
    this.buffer[(this.length++)] = ((byte)(int)(value >>> 16));
    this.buffer[(this.length++)] = ((byte)(int)(value >>> 8));
    this.buffer[(this.length++)] = ((byte)(int)value);
  }
  
  /**
   * Accepts float fields (widened), string fields parsed with Double.valueOf, and tag-36 fields
   * holding the eight raw IEEE bits.
   */
  public double readDouble()
    throws JMSException
  {
    if ((this.accessFlags & 0x1) == 0) {
      throw new javax.jms.MessageNotReadableException("Not in read mode");
    }
    if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
    switch (this.buffer[this.readPos])
    {
    case 35: 
      return readFloat();
    case 37: 
      return ((Double)readConverted(36)).doubleValue();
    case 36: 
      this.readPos += 1;
      if (this.readPos + 7 >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
      return Double.longBitsToDouble(((0xFFL & (char)this.buffer[(this.readPos++)]) << 56) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 48) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 40) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 32) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 24) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 16) + ((0xFFL & (char)this.buffer[(this.readPos++)]) << 8) + (0xFFL & (char)this.buffer[(this.readPos++)])); }
    throw new javax.jms.MessageFormatException("Invalid type");
  }
  

  /**
   * doubleToRawLongBits keeps the exact bit pattern, including NaN payloads, and readDouble turns
   * it back with longBitsToDouble, so values round-trip bit for bit.
   */
  public void writeDouble(double value)
    throws javax.jms.MessageNotWriteableException, JMSException
  {
    if ((this.accessFlags & 0x2) == 0) {
      throw new javax.jms.MessageNotWriteableException("Not in write mode");
    }
    
    if (this.length + 8 >= this.buffer.length) {
      byte[] newBuf = new byte[this.buffer.length * 2];
      System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
      this.buffer = newBuf;
    }
    
    long value2 = Double.doubleToRawLongBits(value);
    this.buffer[(this.length++)] = 36;
    this.buffer[(this.length++)] = ((byte)(int)(value2 >>> 56));
    this.buffer[(this.length++)] = ((byte)(int)(value2 >>> 48));
    this.buffer[(this.length++)] = ((byte)(int)(value2 >>> 40));
    this.buffer[(this.length++)] = ((byte)(int)(value2 >>> 32));
    this.buffer[(this.length++)] = ((byte)(int)(value2 >>> 24));
    this.buffer[(this.length++)] = ((byte)(int)(value2 >>> 16));
    this.buffer[(this.length++)] = ((byte)(int)(value2 >>> 8));
    this.buffer[(this.length++)] = ((byte)(int)value2);
  }
  
  /**
   * Writes tag 32 and four big-endian bytes. Example: 258 becomes 32, 0, 0, 1, 2.
   */
  public void writeInt(int value)
    throws javax.jms.MessageNotWriteableException, JMSException
  {
    if ((this.accessFlags & 0x2) == 0) {
      throw new javax.jms.MessageNotWriteableException("Not in write mode");
    }
    
    if (this.length + 4 >= this.buffer.length) {
      byte[] newBuf = new byte[this.buffer.length * 2];
      System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
      this.buffer = newBuf;
    }
    
    this.buffer[(this.length++)] = 32;
    this.buffer[(this.length++)] = ((byte)(value >>> 24));
    this.buffer[(this.length++)] = ((byte)(value >>> 16));
    this.buffer[(this.length++)] = ((byte)(value >>> 8));
    this.buffer[(this.length++)] = ((byte)value);
  }
  
  /**
   * Writes the whole array as one byte-array field. A null array throws NullPointerException when
   * its length is read.
   */
  public void writeBytes(byte[] value) throws javax.jms.MessageNotWriteableException, JMSException {
    writeBytes(value, 0, value.length);
  }
  
  /**
   * Layout is tag 41, a four-byte big-endian count, then the bytes. Unlike the fixed-size writers,
   * this one may need several doublings.
   */
  public void writeBytes(byte[] value, int offset, int length) throws javax.jms.MessageNotWriteableException, JMSException {
    if ((this.accessFlags & 0x2) == 0) {
      throw new javax.jms.MessageNotWriteableException("Not in write mode");
    }
    
    if (this.buffer.length - this.length < length + 5) {
      int newSize;
      // Doubles until the free space covers the 5-byte header plus the data. Math.max keeps a
      // zero-length array from staying at 0. Example: capacity 40 with 30 used and 100 to write
      // needs 105 free: 80 leaves 50, and 160 leaves 130, so 160 is chosen.
      for (newSize = Math.max(this.buffer.length * 2, 1); newSize - this.length < length + 5; newSize *= 2) {}
      
      byte[] newBuf = new byte[newSize];
      System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
      this.buffer = newBuf;
    }
    
    this.buffer[(this.length++)] = 41;
    this.buffer[(this.length++)] = ((byte)(length >>> 24));
    this.buffer[(this.length++)] = ((byte)(length >>> 16));
    this.buffer[(this.length++)] = ((byte)(length >>> 8));
    this.buffer[(this.length++)] = ((byte)length);
    // Copies length bytes starting at offset. arraycopy throws IndexOutOfBoundsException if that
    // range falls outside value.
    System.arraycopy(value, offset, this.buffer, this.length, length);
    this.length += length;
  }
  
  /**
   * Delegates to readConverted, which returns a string field's text, null for a null string, or
   * the text form of a non-string field.
   */
  public String readString()
    throws JMSException, javax.jms.MessageNotReadableException, javax.jms.MessageEOFException
  {
    return (String)readConverted(37);
  }
  
  /**
   * Reads the current field as a string (modified UTF-8 after a length prefix)
   * and converts it to the requested type tag; non-string fields are read as
   * objects and returned as their string form.
   */
  public Object readConverted(int typeRequested) throws JMSException, javax.jms.MessageNotReadableException, javax.jms.MessageEOFException
  {
    // Works on a local copy of the position and stores it back only after a successful conversion,
    // so a parse failure leaves this.readPos on the string field's tag.
    int readPos = this.readPos;
    
    if ((this.accessFlags & 0x1) == 0) {
      throw new javax.jms.MessageNotReadableException("Not in read mode");
    }
    if (readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
    if (this.buffer[readPos] == 37)
    {
      readPos++;
      
      // low 32 bits: string length, high 32 bits: position after the prefix
      long lengthAndPos;
      try
      {
        lengthAndPos = StreamUtils.readLengthPrefix(this.buffer, readPos);
      } catch (IOException e) {
        throw new JMSException("Message format error, premature end of content");
      }
      int utflen = (int)lengthAndPos;
      readPos = (int)(lengthAndPos >>> 32);
      
      // -1 marks a null string. Any other negative length, or one longer than the bytes left, is
      // treated as truncated content. This bound also keeps the decoder below inside the buffer.
      if (utflen < -1 || (utflen != -1 && utflen > this.length - readPos)) {
        throw new JMSException("Message format error, premature end of content");
      }
      
      if (utflen == -1)
      {
        // A null string can only be read as a string. For any other requested type it throws, and
        // the position does not move.
        if (typeRequested != 37) throw new NullPointerException("String was null, convertion invalid");
        this.readPos = readPos;
        return null;
      }
      

      char[] chars = new char[utflen];
      int count = 0;
      int chars_count = 0;
      // count tracks the encoded bytes consumed against utflen, and chars_count tracks the chars
      // produced, which can be fewer. Multi-byte forms check count before reading their extra
      // bytes, so decoding never runs past the field.
      while (count < utflen) {
        int c = 0xFF & this.buffer[(readPos++)];
        int char2;
        // The high nibble of the lead byte selects the form: 0 to 7 is a single ASCII byte, 12 and
        // 13 start a two-byte sequence, 14 starts a three-byte sequence, and all other values
        // (stray continuation bytes, or four-byte leads) are rejected.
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
          count++;chars[(chars_count++)] = ((char)c);
          
          break;
        case 12: 
        case 13: 
          count += 2;
          if (count > utflen) {
            throw new JMSException("UTFDataFormatException");
          }
          char2 = 0xFF & this.buffer[(readPos++)];
          if ((char2 & 0xC0) != 128) {
            throw new JMSException("UTFDataFormatException");
          }
          // Example: bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9, which is é.
          chars[(chars_count++)] = ((char)((c & 0x1F) << 6 | char2 & 0x3F));
          
          break;
        case 14: 
          count += 3;
          if (count > utflen) {
            throw new JMSException("UTFDataFormatException");
          }
          char2 = 0xFF & this.buffer[(readPos++)];
          int char3 = 0xFF & this.buffer[(readPos++)];
          if (((char2 & 0xC0) != 128) || ((char3 & 0xC0) != 128)) {
            throw new JMSException("UTFDataFormatException");
          }
          chars[(chars_count++)] = ((char)((c & 0xF) << 12 | (char2 & 0x3F) << 6 | (char3 & 0x3F) << 0));
          

          break;
        
        default:
          throw new JMSException("UTFDataFormatException");
        }
      }

      String resStr = new String(chars, 0, chars_count);
      
      // Parse failures from these valueOf and parseInt calls propagate as NumberFormatException,
      // and the position is not advanced.
      switch (typeRequested)
      {
      case 32: {
        Integer v = SerialUtils.valueOf(Integer.parseInt(resStr));
        this.readPos = readPos;
        return v;
      }
      case 39: {
        Short v = Short.valueOf(resStr);
        this.readPos = readPos;
        return v;
      }
      case 38: {
        Boolean v = Boolean.valueOf(resStr);
        this.readPos = readPos;
        return v;
      }
      case 33: {
        Byte v = Byte.valueOf(resStr);
        this.readPos = readPos;
        return v;
      }
      case 40: {
        Long v = Long.valueOf(resStr);
        this.readPos = readPos;
        return v;
      }
      case 35: {
        Float v = Float.valueOf(resStr);
        this.readPos = readPos;
        return v;
      }
      case 36: {
        Double v = Double.valueOf(resStr);
        this.readPos = readPos;
        return v;
      }
      case 37: 
        this.readPos = readPos;
        return resStr;
      // A string field is never returned as a char. Every path through this case throws
      // MessageFormatException.
      case 34: 
        if (resStr == null) throw new NullPointerException("Attempted to read a null string as a char");
        throw new javax.jms.MessageFormatException("Attempted to read a string as a char");
      
      default:
        throw new InternalError("Unsupported convertion: " + typeRequested);
      }
    }
    

    // The typed readers call readConverted only when the tag is 37, so the remaining paths serve
    // readString on other fields. A byte array has no string form here.
    if (this.buffer[readPos] == 41)
    {
      throw new javax.jms.MessageFormatException("Invalid type");
    }
    

    // readObject consumes the field and advances this.readPos. Example: an int field holding 7 is
    // returned as "7".
    return readObject().toString();
  }
  
  /**
   * Returns the next field boxed according to its tag, a String or null for tag 37, or a copy of a
   * byte array.
   */
  public Object readObject()
    throws JMSException, javax.jms.MessageNotReadableException, javax.jms.MessageEOFException
  {
    if ((this.accessFlags & 0x1) == 0) {
      throw new javax.jms.MessageNotReadableException("Not in read mode");
    }
    if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
    switch (this.buffer[this.readPos])
    {
    case 33: 
      return new Byte(readByte());
    case 38: 
      return new Boolean(readBoolean());
    case 39: 
      return new Short(readShort());
    case 32: 
      return new Integer(readInt());
    case 40: 
      return new Long(readLong());
    case 35: 
      return new Float(readFloat());
    case 36: 
      return new Double(readDouble());
    case 37: 
      return readString();
    case 34: 
      return new Character(readChar());
    
    case 41: 
      // Requires the four count bytes after the tag to lie before length.
      if (this.readPos + 4 >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
      int arrLen = ((0xFF & (char)this.buffer[(this.readPos + 1)]) << 24) + ((0xFF & (char)this.buffer[(this.readPos + 2)]) << 16) + ((0xFF & (char)this.buffer[(this.readPos + 3)]) << 8) + (0xFF & (char)this.buffer[(this.readPos + 4)]);
      // A negative count, or one running past the content, is reported as end of message. A zero
      // count yields an empty array and skips the 5-byte header.
      if (arrLen < 0 || arrLen > this.length - this.readPos - 5) throw new javax.jms.MessageEOFException("End of message reached");
      byte[] arr = new byte[arrLen];
      System.arraycopy(this.buffer, this.readPos + 5, arr, 0, arrLen);
      this.readPos += 5 + arrLen;
      // The whole array is consumed at once, so any partial progress from readBytesChunk is
      // discarded.
      this.chunkConsumed = 0;
      return arr;
    }
    throw new JMSException("Corrupted message");
  }
  
  /**
   * Reads into the whole of value. Returns the number of bytes copied, or -1 once the field is
   * exhausted.
   */
  public int readBytes(byte[] value) throws javax.jms.MessageNotReadableException, JMSException
  {
    return readBytesChunk(value, 0, value.length);
  }
  
  /**
   * Reads the next part of the current byte array field; returns -1 once the
   * whole field has been handed out.
   */
  public int readBytesChunk(byte[] value, int offset, int length) throws javax.jms.MessageNotReadableException, JMSException
  {
    // Each call re-parses the header at readPos and adds chunkConsumed to find where to continue,
    // so readPos stays on the field's tag until the field is finished.
    if ((this.accessFlags & 0x1) == 0) {
      throw new javax.jms.MessageNotReadableException("Not in read mode");
    }
    if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
    if (this.buffer[this.readPos] != 41) throw new javax.jms.MessageFormatException("Invalid type");
    if (this.readPos > this.length - 5) throw new javax.jms.MessageEOFException("End of message reached");
    int arrLength = ((0xFF & (char)this.buffer[(this.readPos + 1)]) << 24) + ((0xFF & (char)this.buffer[(this.readPos + 2)]) << 16) + ((0xFF & (char)this.buffer[(this.readPos + 3)]) << 8) + (0xFF & (char)this.buffer[(this.readPos + 4)]);
    if (arrLength < 0 || arrLength > this.length - this.readPos - 5) throw new javax.jms.MessageEOFException("End of message reached");
    
    // Example with an 8-byte field and a 4-byte request: the calls return 4 and 4, and then -1,
    // which moves past the field. With a 10-byte field the calls return 4 and 4, then the last 2
    // bytes in a call that also moves past the field, so -1 is never returned for it. A
    // zero-length field returns -1 at once.
    if (this.chunkConsumed == arrLength) {
      this.readPos += 5 + arrLength;
      this.chunkConsumed = 0;
      return -1;
    }
    // When the remaining bytes cover the request, the request is filled and the position stays on
    // the field. A request of length 0 therefore returns 0 without ever advancing.
    if (arrLength - this.chunkConsumed >= length) {
      System.arraycopy(this.buffer, this.readPos + 5 + this.chunkConsumed, value, offset, length);
      this.chunkConsumed += length;
      return length;
    }
    // Fewer bytes remain than requested: copy them, step past header and data, and clear the
    // progress.
    this.readPos += 5;
    System.arraycopy(this.buffer, this.readPos + this.chunkConsumed, value, offset, arrLength - this.chunkConsumed);
    this.readPos += arrLength;
    int copied = arrLength - this.chunkConsumed;
    this.chunkConsumed = 0;
    return copied;
  }
  
  /**
   * Accepts only float fields and string fields parsed with Float.valueOf. Unlike readDouble, it
   * does not widen any narrower type.
   */
  public float readFloat()
    throws javax.jms.MessageNotReadableException, JMSException
  {
    if ((this.accessFlags & 0x1) == 0) {
      throw new javax.jms.MessageNotReadableException("Not in read mode");
    }
    if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
    switch (this.buffer[this.readPos])
    {
    case 37: 
      return ((Float)readConverted(35)).floatValue();
    case 35: 
      this.readPos += 1;
      if (this.readPos + 3 >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
      int sbits = ((0xFF & (char)this.buffer[(this.readPos++)]) << 24) + ((0xFF & (char)this.buffer[(this.readPos++)]) << 16) + ((0xFF & (char)this.buffer[(this.readPos++)]) << 8) + (0xFF & (char)this.buffer[(this.readPos++)]);
      
      return Float.intBitsToFloat(sbits); }
    throw new javax.jms.MessageFormatException("Invalid type");
  }
  

  /**
   * floatToIntBits collapses every NaN to one canonical bit pattern, so NaN payloads are not kept,
   * unlike writeDouble.
   */
  public void writeFloat(float value)
    throws javax.jms.MessageNotWriteableException, JMSException
  {
    if ((this.accessFlags & 0x2) == 0) {
      throw new javax.jms.MessageNotWriteableException("Not in write mode");
    }
    
    if (this.length + 4 >= this.buffer.length) {
      byte[] newBuf = new byte[this.buffer.length * 2];
      System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
      this.buffer = newBuf;
    }
    
    int value2 = Float.floatToIntBits(value);
    this.buffer[(this.length++)] = 35;
    this.buffer[(this.length++)] = ((byte)(value2 >>> 24));
    this.buffer[(this.length++)] = ((byte)(value2 >>> 16));
    this.buffer[(this.length++)] = ((byte)(value2 >>> 8));
    this.buffer[(this.length++)] = ((byte)value2);
  }
  
  /**
   * Reads two big-endian bytes after tag 34. A string field goes to readConverted(34), which
   * always throws, so strings never convert to char.
   */
  public char readChar()
    throws javax.jms.MessageNotReadableException, JMSException
  {
    if ((this.accessFlags & 0x1) == 0) {
      throw new javax.jms.MessageNotReadableException("Not in read mode");
    }
    if (this.readPos >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
    if (this.buffer[this.readPos] == 34)
    {
      this.readPos += 1;
      
      if (this.readPos + 1 >= this.length) throw new javax.jms.MessageEOFException("End of message reached");
      int sbits = ((0xFF & (char)this.buffer[(this.readPos++)]) << 8) + (0xFF & (char)this.buffer[(this.readPos++)]);
      
      return (char)sbits;
    }
    if (this.buffer[this.readPos] == 37) {
      readConverted(34);
    }
    throw new javax.jms.MessageFormatException("Invalid type");
  }
  
  /**
   * The char literal '\b' has value 8, so this writes the high byte followed by the low byte.
   */
  public void writeChar(char value)
    throws javax.jms.MessageNotWriteableException, JMSException
  {
    if ((this.accessFlags & 0x2) == 0) {
      throw new javax.jms.MessageNotWriteableException("Not in write mode");
    }
    
    if (this.length + 2 >= this.buffer.length) {
      byte[] newBuf = new byte[this.buffer.length * 2];
      System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
      this.buffer = newBuf;
    }
    
    this.buffer[(this.length++)] = 34;
    this.buffer[(this.length++)] = ((byte)(value >>> '\b'));
    this.buffer[(this.length++)] = ((byte)value);
  }
  
  /**
   * A null string is written as tag 37 with a length prefix of -1, which readConverted reports as
   * null.
   */
  public void writeString(String value)
    throws javax.jms.MessageNotWriteableException, JMSException
  {
    if ((this.accessFlags & 0x2) == 0) {
      throw new javax.jms.MessageNotWriteableException("Not in write mode");
    }
    
    if (value == null) {
      // Keeps six free bytes for the tag and the length prefix. writeLengthPrefix returns the
      // index just past the prefix, which becomes the new length.
      while (this.length + 6 > this.buffer.length) {
        byte[] newBuf = new byte[this.buffer.length * 2];
        System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
        this.buffer = newBuf;
      }
      
      this.buffer[(this.length++)] = 37;
      this.length = StreamUtils.writeLengthPrefix(this.buffer, this.length, -1);
      
      return;
    }
    int strlen = value.length();
    int utflen = 0;
    
    // Measures the modified UTF-8 size: chars 1 to 127 take one byte, chars above U+07FF take
    // three, and the rest, including U+0000, take two. Example: "aé€" gives 1 + 2 + 3 = 6.
    for (int i = 0; i < strlen; i++) {
      char c = value.charAt(i);
      if ((c >= '\001') && (c <= Byte.MAX_VALUE)) {
        utflen++;
      } else if (c > '߿') {
        utflen += 3;
      } else {
        utflen += 2;
      }
    }
    
    // For a very long string the running int total can wrap negative. That case is rejected before
    // any bytes are written.
    if (utflen < 0) throw new javax.jms.MessageFormatException("Too long String");
    while (this.length + 6 + utflen > this.buffer.length) {
      byte[] newBuf = new byte[this.buffer.length * 2];
      System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
      this.buffer = newBuf;
    }
    
    this.buffer[(this.length++)] = 37;
    this.length = StreamUtils.writeLengthPrefix(this.buffer, this.length, utflen);
    
    int i = 0; for (;;) { if (i >= strlen) break;
      char c = value.charAt(i);
      if ((c >= '\001') && (c <= Byte.MAX_VALUE)) {
        this.buffer[(this.length++)] = ((byte)c);
      } else if (c > '߿') {
        // Three-byte form: 1110 followed by the top 4 bits, then two continuation bytes of 6 bits
        // each, matching the decoder's case 14.
        this.buffer[(this.length++)] = ((byte)(0xE0 | c >> '\f' & 0xF));
        this.buffer[(this.length++)] = ((byte)(0x80 | c >> '\006' & 0x3F));
        this.buffer[(this.length++)] = ((byte)(0x80 | c >> 0 & 0x3F));
      } else {
        // Two-byte form: 110 followed by the top 5 bits, then one continuation byte. U+0000
        // becomes C0 80, so an encoded string never contains a zero byte.
        this.buffer[(this.length++)] = ((byte)(0xC0 | c >> '\006' & 0x1F));
        this.buffer[(this.length++)] = ((byte)(0x80 | c >> 0 & 0x3F));
      }
      i++;
    }
  }
  
  /**
   * Dispatches on the runtime type to the matching writer. null becomes a null string field, and
   * any other type raises MessageFormatException without writing anything.
   */
  public void writeObject(Object value)
    throws javax.jms.MessageNotWriteableException, JMSException
  {
    if ((value instanceof Integer)) {
      writeInt(((Integer)value).intValue());
    } else if ((value instanceof Long)) {
      writeLong(((Long)value).longValue());
    } else if ((value instanceof Character)) {
      writeChar(((Character)value).charValue());
    } else if ((value instanceof Float)) {
      writeFloat(((Float)value).floatValue());
    } else if ((value instanceof Double)) {
      writeDouble(((Double)value).doubleValue());
    } else if ((value instanceof Byte)) {
      writeByte(((Byte)value).byteValue());
    } else if ((value instanceof Short)) {
      writeShort(((Short)value).shortValue());
    } else if ((value instanceof Boolean)) {
      writeBoolean(((Boolean)value).booleanValue());
    } else if ((value instanceof String)) {
      writeString((String)value);
    } else if ((value instanceof byte[])) {
      writeBytes((byte[])value);
    } else if (value == null) {
      writeString(null);
    } else
      throw new javax.jms.MessageFormatException("Invalid type: " + value.getClass());
  }
  
  /**
   * Switches to read mode by setting bit 0x1 and clearing bit 0x2 with the 0xFFFFFFFD mask, then
   * rewinds to the first field and clears byte-array chunk progress. After this every write method
   * throws MessageNotWriteableException.
   */
  public void reset() {
    this.accessFlags |= 0x1;
    this.accessFlags = ((byte)(this.accessFlags & 0xFFFFFFFD));
    this.readPos = 0;
    this.chunkConsumed = 0;
  }
  
  /**
   * The new target is built read-only, so it needs no array of its own before copyInto installs a
   * clone.
   */
  public BaseMessage copy() {
    return copyInto(new StreamMessageImpl(false));
  }
  
  public StreamMessageImpl copyInto(StreamMessageImpl msg) {
    // The body array is copied, not shared. The copy is read-only and starts at the first field.
    msg.buffer = this.buffer == null ? null : this.buffer.clone();
    msg.readPos = 0;
    msg.length = this.length;
    msg.accessFlags = 1;
    // The superclass copies its own state into msg, and the result is cast back to this class.
    return (StreamMessageImpl)super.copyInto(msg);
  }
}
