/*
 * Holds a JMS bytes message body as a growable byte array, with typed readers and writers that use
 * big-endian order and a modified UTF-8 string form with a two-byte length prefix. Writers append
 * at writePosition and double the array when it is too small; readers consume from readPosition
 * and stop at writePosition, which marks the end of the data. bodyMode gates each call, so a
 * writeable message must be switched by reset before it can be read, and copies start read-only.
 * readProperties and writeProperties move the body over a stream as an int length followed by the
 * raw bytes, after the superclass properties.
 */
package com.dorbevel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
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
 * A BytesMessage.
 * 
 ***/

public class BytesMessageImpl extends DorbevelMessage
  implements BytesMessage
{
  /**
   * Backing store of the body; only indices below writePosition hold data and the rest is spare
   * capacity. It is null for a message constructed non-writeable until readProperties, copyInto or
   * reset supplies an array.
   */
  protected byte[] buffer;
  /**
   * Index of the next byte to read; every reader first checks that enough bytes remain before
   * writePosition, then advances it by the bytes consumed.
   */
  protected int readPosition;
  /**
   * Both the end of the body data and the index of the next byte to write; readers treat it as the
   * end of the message.
   */
  protected int writePosition;
  
  /**
   * Makes a copy of this object.
   ***/
  
  public DorbevelMessage copy ()
  {
    // The copy is built non-writeable, so it has no buffer of its own until copyInto clones this
    // one into it.
    return copyInto (new BytesMessageImpl (false));
  }
  
  /**
   * Reads a byte from the data stream.
   ***/
  
  public byte readByte ()
    throws MessageNotReadableException, JMSException
  {
    // Bit 1 of bodyMode must be set, so a message still in write-only mode (mode 2) fails here
    // until reset is called.
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode: " + bodyMode);
    
    // Equal positions mean every written byte has been consumed.
    if (readPosition >= writePosition)
      throw new MessageEOFException ("End of message reached");
    
    return buffer [readPosition++];
  }
  
  /**
   * Reads an unsigned byte from the data stream.
   ***/
  
  public int readUnsignedByte ()
    throws MessageNotReadableException, JMSException
  {
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode");
    
    if (readPosition >= writePosition)
      throw new MessageEOFException ("End of message reached");
    
    // Masking undoes sign extension, so the stored byte 0xFF returns 255 instead of -1.
    return buffer [readPosition++] & 0xff;
  }
  
  /**
   * Writes a byte to the data stream.
   ***/
  
  public void writeByte (byte value)
    throws MessageNotWriteableException, JMSException
  {
    if ((bodyMode & 2) == 0)
      throw new MessageNotWriteableException ("Not in write mode");
    
    // The array is full when writePosition reaches its length; doubling, for example from 40 to
    // 80, copies the existing bytes across and keeps repeated appends cheap.
    if (writePosition >= buffer.length)
    {
      byte[] b = new byte [buffer.length * 2];
      System.arraycopy (buffer, 0, b, 0, buffer.length);
      buffer = b;
    }
    
    buffer [writePosition++] = value;
  }
  
  /**
   * Reads properties from a raw stream.
   ***/
  
  public void readProperties (InputStream in, DataInputStream din)
    throws IOException
  {
    // The body follows the superclass properties in the stream as an int length and then that many
    // bytes, the same layout writeProperties produces.
    super.readProperties (in, din);
    int length = din.readInt ();
    buffer = readBody (in, length);
    // The whole body counts as written so readers can consume it; readPosition and bodyMode are
    // left as they are.
    writePosition = length;
  }
  
  /**
   * Reads a message body of the given length, growing the buffer
   * as the data arrives.
   ***/
  
  private static byte[] readBody (InputStream in, int length)
    throws IOException
  {
    // A negative length read from the stream cannot size an array, so it is reported as an
    // IOException instead of reaching the allocation.
    if (length < 0)
      throw new IOException ("Invalid message body length: " + length);
    
    // The array starts at no more than 4096 bytes and grows only as data actually arrives, so a
    // large declared length is not allocated in full before the stream supplies it. For length
    // 10000 the array goes 4096, 8192, then 10000, capped by Math.min; a length of 0 returns an
    // empty array without reading.
    byte[] b = new byte [Math.min (length, 4096)];
    int count = 0;
    while (count < length)
    {
      if (count == b.length)
      {
	byte[] nb = new byte [(int) Math.min ((long) length, (long) b.length * 2)];
	System.arraycopy (b, 0, nb, 0, count);
	b = nb;
      }
      // read may return fewer bytes than asked for, so the loop keeps reading until length bytes
      // have arrived; a -1 before then means the stream ended early.
      int r = in.read (b, count, b.length - count);
      if (r < 0)
	throw new EOFException ("End of stream reached");
      count += r;
    }
    return b;
  }
  
  /**
   * Writes an object to the data stream.
   ***/
  
  public void writeObject (Object value)
    throws MessageNotWriteableException, JMSException
  {
    // unwrap and write as the matching primitive type
    
    if (value instanceof Integer)
      writeInt (((Integer) value).intValue ());
    else if (value instanceof Character)
      writeChar (((Character) value).charValue ());
    else if (value instanceof Float)
      writeFloat (((Float) value).floatValue ());
    else if (value instanceof Double)
      writeDouble (((Double) value).doubleValue ());
    else if (value instanceof Byte)
      writeByte (((Byte) value).byteValue ());
    else if (value instanceof Short)
      writeShort (((Short) value).shortValue ());
    else if (value instanceof Boolean)
      writeBoolean (((Boolean) value).booleanValue ());
    else if (value instanceof String)
      writeUTF ((String) value);
    else if (value instanceof Long)
      writeLong (((Long) value).longValue ());
    else if (value instanceof byte[])
      writeBytes ((byte[]) value);
    else if (value == null)
        throw new NullPointerException ("argument was null");
    else
      throw new MessageFormatException ("Invalid type: " + value.getClass ());
  }
  
  /**
   * Writes properties to a raw stream.
   ***/
  
  public void writeProperties (OutputStream out, DataOutputStream dout)
    throws IOException
  {
    // The length written is writePosition, not buffer.length, so spare capacity is never sent.
    super.writeProperties (out, dout);
    dout.writeInt (writePosition);
    out.write (buffer, 0, writePosition);
  }
  
  /**
   * Reads a char from the data stream.
   ***/
  
  public char readChar ()
    throws MessageNotReadableException, JMSException
  {
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode");
    
    // Two bytes are needed: with writePosition 5, a readPosition of 4 leaves one byte and throws,
    // while 3 reads bytes 3 and 4.
    if (readPosition >= writePosition - 1)
      throw new MessageEOFException ("End of message reached");
    
    // Big-endian, the first byte being the high half, so bytes 0x12 0x34 give char 0x1234.
    return (char) ((((char) buffer [readPosition++] & 0xff) << 8)
		   + ((char) buffer [readPosition++] & 0xff));
  }
  
  /**
   * Writes a char to the data stream.
   ***/
  
  public void writeChar (char value)
    throws MessageNotWriteableException, JMSException
  {
    if ((bodyMode & 2) == 0)
      throw new MessageNotWriteableException ("Not in write mode");
    
    // Grows when fewer than two free slots remain; the high byte is written first, matching
    // readChar.
    if (writePosition >= buffer.length - 1)
    {
      byte[] b = new byte [buffer.length * 2];
      System.arraycopy (buffer, 0, b, 0, buffer.length);
      buffer = b;
    }
    
    buffer [writePosition++] = (byte) (value >>> 8);
    buffer [writePosition++] = (byte) value;
  }
  
  /**
   * Copies this object into the given destination.
   ***/
  
  public BytesMessageImpl copyInto (BytesMessageImpl dest)
  {
    // The copy gets its own duplicate of this buffer array. The copy starts read-only at
    // position 0 and sees the same writePosition.
    dest.buffer = (buffer == null) ? null : (byte[]) buffer.clone ();
    dest.readPosition = 0;
    dest.writePosition = writePosition;
    dest.bodyMode = 1;
    return (BytesMessageImpl) super.copyInto (dest);
  }
  
  /**
   * Clears the message body.
   ***/
  
  public void clearBody ()
  {
    super.clearBody ();
    // Setting writePosition to 0 empties the body while keeping the array for reuse.
    writePosition = 0;
  }
  
  /**
   * Reads a boolean from the data stream.
   ***/
  
  public boolean readBoolean ()
    throws MessageNotReadableException, JMSException
  {
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode");
    
    if (readPosition >= writePosition)
      throw new MessageEOFException ("End of message reached");
    
    // Only the byte 1 reads as true; 0 and any other value, such as 2, read as false.
    if (buffer [readPosition++] != 1)
      return false;
    else
      return true;
  }
  
  /**
   * Reads a float from the data stream.
   ***/
  
  public float readFloat ()
    throws MessageNotReadableException, JMSException
  {
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode");
    
    // readInt supplies the end-of-message check and the byte order; its bits are then
    // reinterpreted as an IEEE 754 float, the inverse of writeFloat.
    return Float.intBitsToFloat (readInt ());
  }
  
  /**
   * Writes a boolean to the data stream.
   ***/
  
  public void writeBoolean (boolean value)
    throws MessageNotWriteableException, JMSException
  {
    if ((bodyMode & 2) == 0)
      throw new MessageNotWriteableException ("Not in write mode");
    
    if (writePosition >= buffer.length)
    {
      byte[] b = new byte [buffer.length * 2];
      System.arraycopy (buffer, 0, b, 0, buffer.length);
      buffer = b;
    }
    
    // Booleans take one byte, 1 for true and 0 for false, as readBoolean expects.
    buffer [writePosition++] = (value) ? (byte) 1 : (byte) 0;
  }
  
  /**
   * Writes a float to the data stream.
   ***/
  
  public void writeFloat (float value)
    throws MessageNotWriteableException, JMSException
  {
    if ((bodyMode & 2) == 0)
      throw new MessageNotWriteableException ("Not in write mode");
    
    // Grows when fewer than four free slots remain; the float is stored as its raw int bits, high
    // byte first.
    if (writePosition >= buffer.length - 3)
    {
      byte[] b = new byte [buffer.length * 2];
      System.arraycopy (buffer, 0, b, 0, buffer.length);
      buffer = b;
    }
    
    int data = Float.floatToIntBits (value);
    buffer [writePosition++] = (byte) (data >>> 24);
    buffer [writePosition++] = (byte) (data >>> 16);
    buffer [writePosition++] = (byte) (data >>> 8);
    buffer [writePosition++] = (byte) data;
  }
  
  /**
   * Reads a long from the data stream.
   ***/
  
  public long readLong ()
    throws MessageNotReadableException, JMSException
  {
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode");
    
    // The first int is the high word; the second is masked so its sign does not spread. High 1 and
    // low -1 give 0x1FFFFFFFF, whereas adding the unmasked -1 would give 0xFFFFFFFF.
    return ((long) readInt () << 32) + ((long) readInt () & 0xffffffffL);
  }
  
  /**
   * Writes a long to the data stream.
   ***/
  
  public void writeLong (long value)
    throws MessageNotWriteableException, JMSException
  {
    if ((bodyMode & 2) == 0)
      throw new MessageNotWriteableException ("Not in write mode");
    
    if (writePosition >= buffer.length - 7)
    {
      // Math.max makes the eight bytes fit even where doubling alone would not: a 2-byte array at
      // writePosition 0 becomes 8 bytes, not 4.
      byte[] b = new byte [Math.max (buffer.length * 2, writePosition + 8)];
      System.arraycopy (buffer, 0, b, 0, buffer.length);
      buffer = b;
    }
    
    buffer [writePosition++] = (byte) (value >>> 56);
    buffer [writePosition++] = (byte) (value >>> 48);
    buffer [writePosition++] = (byte) (value >>> 40);
    buffer [writePosition++] = (byte) (value >>> 32);
    buffer [writePosition++] = (byte) (value >>> 24);
    buffer [writePosition++] = (byte) (value >>> 16);
    buffer [writePosition++] = (byte) (value >>> 8);
    buffer [writePosition++] = (byte) value;
  }
  
  /**
   * Resets the message.
   ***/
  
  public void reset ()
  {
    // bit 1 marks the body readable, bit 2 writeable
    bodyMode = (byte) ((bodyMode | 1) & ~2);
    // Rewinding readPosition lets the whole body be read from the start; writePosition stays as
    // the end of the data.
    readPosition = 0;
    // A message built non-writeable and never filled gets an empty 40-byte array, so code that
    // passes buffer along, such as writeProperties, has an array to use.
    if (buffer == null)
      buffer = new byte [40];
  }
  
  /**
   * Constructs a BytesMessageImpl.
   ***/
  
  public BytesMessageImpl (boolean writeable)
  {
    // A writeable message starts write-only with 40 bytes of capacity; otherwise it is read-only
    // and the buffer stays null until filled.
    if (writeable)
    {
      buffer = new byte [40];
      bodyMode = 2;
    }
    else
      bodyMode = 1;
  }  
    
  /**
   * Reads a short from the data stream.
   ***/
  
  public short readShort ()
    throws MessageNotReadableException, JMSException
  {
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode");
    
    if (readPosition >= writePosition - 1)
      throw new MessageEOFException ("End of message reached");
    
    // The two bytes are combined as an unsigned 16-bit value and the cast to short restores the
    // sign, so 0xFF 0xFE gives -2.
    return (short) ((((char) buffer [readPosition++] & 0xff) << 8)
		    + ((char) buffer [readPosition++] & 0xff));
  }
  
  /**
   * Reads an unsigned short from the data stream.
   ***/
  
  public int readUnsignedShort ()
    throws MessageNotReadableException, JMSException
  {
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode");
    
    if (readPosition >= writePosition - 1)
      throw new MessageEOFException ("End of message reached");
    
    // Same layout as readShort without the final cast, so 0xFF 0xFE gives 65534.
    return ((((char) buffer [readPosition++] & 0xff) << 8)
	    + ((char) buffer [readPosition++] & 0xff));
  }
  
  /**
   * Reads a double from the data stream.
   ***/
  
  public double readDouble ()
    throws MessageNotReadableException, JMSException
  {
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode");
    
    return Double.longBitsToDouble (readLong ());
  }
  
  /**
   * Writes a short to the data stream.
   ***/
  
  public void writeShort (short value)
    throws MessageNotWriteableException, JMSException
  {
    if ((bodyMode & 2) == 0)
      throw new MessageNotWriteableException ("Not in write mode");
    
    if (writePosition >= buffer.length - 1)
    {
      byte[] b = new byte [buffer.length * 2];
      System.arraycopy (buffer, 0, b, 0, buffer.length);
      buffer = b;
    }
    
    // High byte first, the layout readShort and readUnsignedShort expect; the cast to byte keeps
    // only the low eight bits of each shift.
    buffer [writePosition++] = (byte) (value >>> 8);
    buffer [writePosition++] = (byte) value;
  }
  
  /**
   * Reads bytes from the data stream.
   ***/
  
  public int readBytes (byte[] value)
    throws MessageNotReadableException, JMSException
  {
    // Fills value from offset 0 up to its length; the return value follows readBytesRange.
    return readBytesRange (value, 0, value.length);
  }
  
  /**
   * Reads bytes from the data stream.
   ***/
  
  public int readBytes (byte[] value, int length)
    throws MessageNotReadableException, JMSException
  {
    // Reads into the start of value; a length above value.length is rejected by readBytesRange.
    return readBytesRange (value, 0, length);
  }
  
  /**
   * Writes a double to the data stream.
   ***/
  
  public void writeDouble (double value)
    throws MessageNotWriteableException, JMSException
  {
    if ((bodyMode & 2) == 0)
      throw new MessageNotWriteableException ("Not in write mode");
    
    if (writePosition >= buffer.length - 7)
    {
      // Same growth rule as writeLong; the double is stored as its raw long bits, high byte first.
      byte[] b = new byte [Math.max (buffer.length * 2, writePosition + 8)];
      System.arraycopy (buffer, 0, b, 0, buffer.length);
      buffer = b;
    }
    
    long data = Double.doubleToLongBits (value);
    buffer [writePosition++] = (byte) (data >>> 56);
    buffer [writePosition++] = (byte) (data >>> 48);
    buffer [writePosition++] = (byte) (data >>> 40);
    buffer [writePosition++] = (byte) (data >>> 32);
    buffer [writePosition++] = (byte) (data >>> 24);
    buffer [writePosition++] = (byte) (data >>> 16);
    buffer [writePosition++] = (byte) (data >>> 8);
    buffer [writePosition++] = (byte) data;
  }
  
  /**
   * Writes bytes to the data stream.
   ***/
  
  public void writeBytes (byte[] value)
    throws MessageNotWriteableException, JMSException
  {
    writeBytes (value, 0, value.length);
  }
  
  /**
   * Writes bytes to the data stream.
   ***/
  
  public void writeBytes (byte[] value, int offset, int length)
    throws MessageNotWriteableException, JMSException
  {
    if ((bodyMode & 2) == 0)
      throw new MessageNotWriteableException ("Not in write mode");
    
    if (buffer.length - writePosition < length)
    {
      // Doubling repeats until the data fits, and Math.max with 1 stops a zero-length array from
      // staying zero. With a 40-byte array, writePosition 30 and length 100, size goes to 80 (50
      // free), then 160 (130 free).
      int size = Math.max (buffer.length * 2, 1);
      while (size - writePosition < length)
	size *= 2;
      byte[] b = new byte [size];
      System.arraycopy (buffer, 0, b, 0, buffer.length);
      buffer = b;
    }
    
    System.arraycopy (value, offset, buffer, writePosition, length);
    writePosition += length;
  }
  
  /**
   * Gets the DorbevelMessage type code.
   ***/
  
  public int getTypeCode ()
  {
    return 2;
  }
  
  /**
   * Reads bytes from the data stream.
   ***/
  
  public int readBytesRange (byte[] value, int offset, int length)
    throws MessageNotReadableException, JMSException
  {
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode");
    
    // length is checked against value.length before anything is consumed, so a negative or
    // oversized length throws and leaves readPosition unchanged.
    if (length < 0 || length > value.length)
      throw new ArrayIndexOutOfBoundsException ("Illegal length: " + length);
    
    // A request past the end returns what is left: with writePosition 10, readPosition 7 and
    // length 5, three bytes are copied and 3 is returned; the next call returns -1 because nothing
    // remains.
    if (readPosition + length > writePosition)
    {
      if (readPosition >= writePosition)
	return -1;
      
      int r = writePosition - readPosition;
      System.arraycopy (buffer, readPosition, value, offset, r);
      readPosition = writePosition;
      return r;
    }
    else
    {
      System.arraycopy (buffer, readPosition, value, offset, length);
      readPosition += length;
      return length;
    }
  }
  
  /**
   * Reads a String from the data stream.
   ***/
  
  public String readUTF ()
    throws MessageNotReadableException, JMSException
  {
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode");
    
    int count = 0;
    int nchars = 0;
    // The prefix counts encoded bytes, not characters; since every character takes at least one
    // byte, utflen chars are enough for buf.
    int utflen = readUnsignedShort();
    char[] buf = new char [utflen];
    int c, d, e;
    while (count < utflen)
    {
      c = readUnsignedByte ();
      // The top four bits of the lead byte choose the form: 0 to 7 mean one byte, 12 and 13 two
      // bytes, 14 three bytes; continuation bytes (8 to 11) and 15 are invalid as a lead.
      switch (c >> 4)
      {
      case 0: case 1: case 2: case 3: 
      case 4: case 5: case 6: case 7:
	// 0xxxxxxx
	count++;
	buf[nchars++] = (char)c;
	break;
      case 12: case 13: 
	// 110x xxxx   10xx xxxx
	count += 2;
	// Checking count before reading keeps a multi-byte sequence from running past the declared
	// byte length.
	if (count > utflen)
	  throw new JMSException ("UTFDataFormatException");
	d = readUnsignedByte ();
	if ((d & 0xC0) != 0x80)
	  throw new JMSException ("UTFDataFormatException");
	// For 0xC3 0xA9 this gives (0x03 << 6) | 0x29 = 0xE9.
	buf[nchars++] = (char) (((c & 0x1F) << 6) | (d & 0x3F));
	break;
      case 14: // 1110 xxxx  10xx xxxx  10xx xxxx
	count += 3;
	if (count > utflen)
	  throw new JMSException ("UTFDataFormatException");
	d = readUnsignedByte ();
	e = readUnsignedByte ();
	if (((d & 0xC0) != 0x80) || ((e & 0xC0) != 0x80))
	  throw new JMSException ("UTFDataFormatException");
	buf [nchars++] = (char) (((c & 0x0F) << 12) | 
				 ((d & 0x3F) << 6) |
				 ((e & 0x3F) << 0));
	break;
      default:
	// 10xx xxxx, 1111 xxxx
	throw new JMSException ("UTFDataFormatException");
      }
    }
    return new String (buf, 0, nchars);
  }
  
  /**
   * Writes a UTF String to the data stream.
   ***/
  
  public void writeUTF (String value)
    throws MessageNotWriteableException, JMSException
  {
    if ((bodyMode & 2) == 0)
      throw new MessageNotWriteableException ("Not in write mode");
    
    int length = value.length ();
    int totallength = 0;
    
    for (int i = 0; i < length; i++)
    {
      int c = value.charAt (i);
      // Char 0 falls outside the one-byte range, so it takes the two-byte form 0xC0 0x80 and no
      // zero byte appears in the output; chars above 0x7FF take three bytes.
      if ((c >= 0x0001) && (c <= 0x007F))
	totallength++;
      else if (c > 0x07FF)
	totallength += 3;
      else
	totallength += 2;
    }
    
    // The length prefix is an unsigned 16-bit value, and the total is computed before anything is
    // written, so an overlong string leaves the body unchanged.
    if (totallength > 65535)
      throw new JMSException ("Too long String");
    
    // Doubles until the two-byte prefix and all encoded bytes fit.
    while (writePosition + 2 + totallength > buffer.length)
    {
      byte[] b = new byte [Math.max (buffer.length * 2, 1)];
      System.arraycopy (buffer, 0, b, 0, buffer.length);
      buffer = b;
    }
    
    // High byte of the byte count first, read back by readUnsignedShort in readUTF.
    buffer [writePosition++] = (byte)((totallength >>> 8) & 0xff);
    buffer [writePosition++] = (byte)((totallength >>> 0) & 0xff);
    
    for (int i = 0; i < length; i++)
    {
      int c = value.charAt (i);
      
      if ((c >= 0x0001) && (c <= 0x007F))
	buffer [writePosition++] = (byte) c;
      else if (c > 0x07FF)
      {
	buffer [writePosition++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
	buffer [writePosition++] = (byte) (0x80 | ((c >>  6) & 0x3F));
	buffer [writePosition++] = (byte) (0x80 | ((c >>  0) & 0x3F));
      }
      else
      {
	// Two-byte form: 'é' (0xE9) becomes 0xC3 0xA9.
	buffer [writePosition++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
	buffer [writePosition++] = (byte) (0x80 | ((c >>  0) & 0x3F));
      }
    }
  }
  
  /**
   * Read an integer, using 4 bytes.
   ***/
  
  public int readInt ()
    throws MessageNotReadableException, JMSException
  {
    if ((bodyMode & 1) == 0)
      throw new MessageNotReadableException ("Not in read mode");
    
    // Four bytes are needed, so fewer than four remaining throws before readPosition moves.
    if (readPosition >= writePosition - 3)
      throw new MessageEOFException ("End of message reached");
    
    // Each (char) cast followed by & 0xff yields the byte as 0 to 255, so bytes 0x80 0x00 0x00
    // 0x01 assemble to 0x80000001 with no sign bits leaking in from the lower bytes.
    return
      (int) ((((char) buffer [readPosition++] & 0xff) << 24)
	     + (((char) buffer [readPosition++] & 0xff) << 16)
	     + (((char) buffer [readPosition++] & 0xff) << 8)
	     + ((char) buffer [readPosition++] & 0xff));
  }
  
  /**
   * Writes an int to the data stream.
   ***/
  
  public void writeInt (int value)
    throws MessageNotWriteableException, JMSException
  {
    if ((bodyMode & 2) == 0)
      throw new MessageNotWriteableException ("Not in write mode");
    
    // Grows when fewer than four free slots remain; the int is then written high byte first.
    if (writePosition >= buffer.length - 3)
    {
      byte[] b = new byte [buffer.length * 2];
      System.arraycopy (buffer, 0, b, 0, buffer.length);
      buffer = b;
    }
    
    buffer [writePosition++] = (byte) (value >>> 24);
    buffer [writePosition++] = (byte) (value >>> 16);
    buffer [writePosition++] = (byte) (value >>> 8);
    buffer [writePosition++] = (byte) value;
  }
}
