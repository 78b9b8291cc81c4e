/*
 * Implements a JMS bytes message whose body is a growable byte array, filled by big-endian write
 * methods and consumed by matching read methods through a cursor. Bit 2 of the inherited flags
 * enables writing and bit 1 enables reading. The constructor picks one of them, and reset()
 * switches to reading from the start, so the usual order is: construct for writing, write, reset,
 * read. length counts the bytes actually written or received, while body.length is only capacity.
 * readProperties and writeProperties frame exactly those bytes behind a 4-byte count, after the
 * inherited properties.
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

public class BytesMessageImpl extends MessageImpl implements BytesMessage
{
   /**
    * Backing buffer; only indexes below length hold data, and the rest is spare room for growth.
    * It stays null in a read-mode instance until readProperties, copyInto or reset supplies one.
    */
   protected byte[] body;
   /**
    * Index of the next byte to read; every read checks it against length rather than body.length,
    * so spare capacity is never read.
    */
   protected int    readPosition;
   protected int    length;

   public int getMessageType()
   {
      return 2;
   }
   
   public void readProperties( InputStream in, DataInputStream p_out ) throws IOException
   {
      super.readProperties( in, p_out );
      
      // The array is sized exactly to the received count, so a received body has no spare
      // capacity.
      length = p_out.readInt();
      body = new byte[ length ];
      p_out.readFully( body );
   }
   
   public void writeProperties( OutputStream out, DataOutputStream p_out ) throws IOException
   {
      super.writeProperties( out, p_out );

      // Only the first length bytes go out, never the unused capacity, and the count matches what
      // readProperties expects.
      p_out.writeInt( length );
      out.write( body, 0, length  );
   }

   // Doubles the body once if the next p_needed bytes do not fit
   private void checkLength( int p_needed )
   {
      if( length + p_needed > body.length )
      {
         // For example, with a 40-byte body, length 38 and 4 bytes needed, 42 > 40, so the array
         // grows to 80 and all old bytes are copied.
         byte[] newBody = new byte[ body.length*2 ];
         System.arraycopy( body, 0, newBody, 0, body.length );
         body = newBody;
      }
   }
   
   public void writeBoolean( boolean p_val ) throws MessageNotWriteableException, JMSException
   {
      // Every write method first requires the write bit (2), which the write-mode constructor sets
      // and reset() clears.
      if( (flags & 2 )== 0 )
         throw new MessageNotWriteableException("Not in write mode");
      checkLength( 1 );
      
      // Stored as the single byte 1 or 0; readBoolean treats only 1 as true.
      body[length++] = (p_val) ? (byte) 1 : (byte) 0;
   }
   public void writeShort( short p_val ) throws MessageNotWriteableException, JMSException
   {
      if( (flags & 2 )== 0 )
         throw new MessageNotWriteableException("Not in write mode");
      checkLength( 2 );
      
      // High byte first, so 0x1234 becomes 0x12 then 0x34, the order readShort reassembles.
      body[length++] = (byte) (p_val >>> 8);
      body[length++] = (byte) p_val;
   }
   public void writeInt( int p_val ) throws MessageNotWriteableException, JMSException
   {
      if( (flags & 2 )== 0 )
         throw new MessageNotWriteableException("Not in write mode");
      checkLength( 4 );
      
      // Most significant byte first, so 0x01020304 becomes 01 02 03 04, matching readInt.
      body[length++] = (byte) (p_val >>> 24);
      body[length++] = (byte) (p_val >>> 16);
      body[length++] = (byte) (p_val >>> 8);
      body[length++] = (byte) p_val;
   }
   public void writeDouble( double p_val ) throws MessageNotWriteableException, JMSException
   {
      if( (flags & 2 )== 0 )
         throw new MessageNotWriteableException("Not in write mode");
      checkLength( 8 );
      
      // Written as the 64-bit IEEE pattern in long order, so readDouble can rebuild it through
      // readLong.
      long val = Double.doubleToLongBits(p_val);
      body[length++] = (byte) (val >>> 56);
      body[length++] = (byte) (val >>> 48);
      body[length++] = (byte) (val >>> 40);
      body[length++] = (byte) (val >>> 32);
      body[length++] = (byte) (val >>> 24);
      body[length++] = (byte) (val >>> 16);
      body[length++] = (byte) (val >>> 8);
      body[length++] = (byte) val;
   }
   public void writeBytes( byte [] p_val ) throws MessageNotWriteableException, JMSException
   {
      // The raw bytes carry no length prefix, so a reader must know how many to read back.
      writeBytes( p_val, 0, p_val.length );
   }
   public void writeBytes( byte [] p_val, int offs, int len ) throws MessageNotWriteableException, JMSException
   {
      if( (flags & 2 )== 0 )
         throw new MessageNotWriteableException("Not in write mode");
      
      // Grows by repeated doubling until len bytes fit. For example, capacity 40, length 10 and
      // len 100 give 80 (70 free, too few), then 160 (150 free).
      if( body.length - length < len )
      {
         int newLen = body.length*2;
         while( newLen - length < len ) newLen *= 2;
         byte[] newBody = new byte[ newLen ];
         System.arraycopy( body, 0, newBody, 0, body.length );
         body = newBody;
      }
      
      // Copies the caller's slice into the body, so the message holds its own bytes and not the
      // caller's array.
      System.arraycopy( p_val, offs, body, length, len );
      length += len;
   }
   public void writeChar( char p_val ) throws MessageNotWriteableException, JMSException
   {
      if( (flags & 2 )== 0 )
         throw new MessageNotWriteableException("Not in write mode");
      checkLength( 2 );

      // Stored as the two bytes of the UTF-16 code unit, high byte first, not UTF-8 encoded.
      body[length++] = (byte) (p_val>>>8);
      body[length++] = (byte) p_val;
   }
   public void writeByte( byte p_val ) throws MessageNotWriteableException, JMSException
   {
      if( (flags & 2 )== 0 )
         throw new MessageNotWriteableException("Not in write mode");
      checkLength( 1 );

      body[length++] = p_val;
   }
   public void writeLong( long p_val ) throws MessageNotWriteableException, JMSException
   {
      if( (flags & 2 )== 0 )
         throw new MessageNotWriteableException("Not in write mode");
      checkLength( 8 );

      body[length++] = (byte) (p_val >>> 56);
      body[length++] = (byte) (p_val >>> 48);
      body[length++] = (byte) (p_val >>> 40);
      body[length++] = (byte) (p_val >>> 32);
      body[length++] = (byte) (p_val >>> 24);
      body[length++] = (byte) (p_val >>> 16);
      body[length++] = (byte) (p_val >>> 8);
      body[length++] = (byte) p_val;
   }
   public void writeFloat( float p_val ) throws MessageNotWriteableException, JMSException
   {
      if( (flags & 2 )== 0 )
         throw new MessageNotWriteableException("Not in write mode");
      checkLength( 4 );

      // The float goes out as its 32-bit IEEE pattern in int order, and readFloat rebuilds it
      // through readInt.
      int val = Float.floatToIntBits(p_val);
      body[length++] = (byte) (val >>> 24);
      body[length++] = (byte) (val >>> 16);
      body[length++] = (byte) (val >>> 8);
      body[length++] = (byte) val;
   }
   public void writeUTF( String p_val ) throws MessageNotWriteableException, JMSException
   {
      if( (flags & 2 )== 0 )
         throw new MessageNotWriteableException("Not in write mode");
      
      // A first pass sizes the encoding before anything is written: 1 byte for 0x01-0x7F, 2 for
      // 0x80-0x7FF and for char 0, 3 above 0x7FF. For example, 'A', 'é' (0xE9) and '€' (0x20AC)
      // total 6.
      int strlen = p_val.length();
      int utflen = 0;
      for( int ei = 0; ei < strlen; ei++ )
      {
         char c = p_val.charAt(ei);
         if( c >= 0x0001 && c <= 0x007F )
            utflen++;
         else if ( c > 0x07FF )
            utflen += 3;
         else
            utflen += 2;
      }
      
      // The prefix is two unsigned bytes, so encodings over 65535 bytes are refused before the
      // body changes.
      if( utflen > 0xFFFF )
         throw new JMSException("Too long String");
      
      // Doubles until both the 2-byte prefix and the text fit. For example, capacity 40, length 30
      // and utflen 50 need 82, which gives 80 and then 160.
      while( length+2+utflen > body.length )
      {
         byte[] newBody = new byte[ body.length*2 ];
         System.arraycopy( body, 0, newBody, 0, body.length );
         body = newBody;
      }
      
      byte []b = body;
      b[length++] = (byte) ((utflen >>> 8) & 0xFF);
      b[length++] = (byte) ((utflen >>> 0) & 0xFF);
      for( int ei = 0; ei < strlen; ei++ )
      {
         char c = p_val.charAt(ei);
         if( c >= 0x0001 && c <= 0x007F )
         {
            b[length++] = (byte) c;
         }
         else if ( c > 0x07FF )
         {
            // Three-byte form; 0x20AC becomes 0xE2 0x82 0xAC.
            b[length++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
            b[length++] = (byte) (0x80 | ((c >>  6) & 0x3F));
            b[length++] = (byte) (0x80 | ((c >>  0) & 0x3F));
         }
         else
         {
            // Two-byte form; 0xE9 becomes 0xC3 0xA9. Char 0 also lands here as 0xC0 0x80, so the
            // encoding never contains a zero byte.
            b[length++] = (byte) (0xC0 | ((c >>  6) & 0x1F));
            b[length++] = (byte) (0x80 | ((c >>  0) & 0x3F));
         }
      }
   }

   public void writeObject( Object object ) throws MessageNotWriteableException, JMSException
   {
      // Dispatches on the boxed type, producing the same bytes as the direct write call; a byte[]
      // gets no length prefix.
      if (object instanceof Integer)
         writeInt(((Integer) object).intValue());

      else if (object instanceof Character)
         writeChar(((Character) object).charValue());

      else if (object instanceof Float)
         writeFloat(((Float) object).floatValue());

      else if (object instanceof Double)
         writeDouble(((Double) object).doubleValue());

      else if (object instanceof Byte)
         writeByte(((Byte) object).byteValue());

      else if (object instanceof Short)
         writeShort(((Short) object).shortValue());

      else if (object instanceof Boolean)
         writeBoolean(((Boolean) object).booleanValue());

      else if (object instanceof String)
         writeUTF( (String)object);

      else if (object instanceof Long)
         writeLong(((Long) object).longValue());

      else if (object instanceof byte[])
         writeBytes((byte[]) object);

      else if (object == null)
         throw new NullPointerException( "argument was null" );

      else
         throw new MessageFormatException("Invalid type: " + object.getClass());
   }

   
   /* -- read methods ----------------------------------------------------- */
   public boolean readBoolean() throws MessageNotReadableException, JMSException
   {
      // Read methods require the read bit (1), which the read-mode constructor, reset() and
      // copyInto set.
      if( (flags & 1 )== 0 )
         throw new MessageNotReadableException("Not in read mode");
      if( readPosition >= length )
         throw new MessageEOFException("End of message reached");
      
      boolean ret = false;
      if( body[readPosition++] == 1 )
         ret = true;
      return ret;
   }
   public byte readByte() throws MessageNotReadableException, JMSException
   {
      if( (flags & 1) == 0 )
         throw new MessageNotReadableException("Not in read mode: " + flags);
      if( readPosition >= length )
         throw new MessageEOFException("End of message reached");
      return body[readPosition++];
   }
   public void clearBody()
   {
      super.clearBody();
      length = 0;
      // a new buffer, so a copy that shared the old one keeps its body, and one of a received
      // message, sized to its body, does not stay too small to grow by doubling
      body = new byte [ 40 ];
   }
   public short readShort() throws MessageNotReadableException, JMSException
   {
      if( (flags & 1 )== 0 )
         throw new MessageNotReadableException("Not in read mode");
      // Needs two bytes left. With length 5 and readPosition 4, 4 >= 4 holds and
      // MessageEOFException is raised.
      if( readPosition >= length-1 )
         throw new MessageEOFException("End of message reached");
      // Operands are evaluated left to right, so the first byte read becomes the high one; masking
      // with 0xFF stops sign extension.
      return (short) (((body[ readPosition++ ] & 0xFF) << 8)+(body[ readPosition++ ] & 0xFF));
   }
   public int readUnsignedShort() throws MessageNotReadableException, JMSException
   {
      if( (flags & 1 )== 0 )
         throw new MessageNotReadableException("Not in read mode");
      if( readPosition >= length-1 )
         throw new MessageEOFException("End of message reached");
      // Same as readShort but kept as an int, so 0xFF 0xFF gives 65535 rather than -1.
      return ((body[ readPosition++ ] & 0xFF) << 8)+(body[ readPosition++ ] & 0xFF);
   }
   public int readInt() throws MessageNotReadableException, JMSException
   {
      if( (flags & 1 )== 0 )
         throw new MessageNotReadableException("Not in read mode");
      if( readPosition >= length-3 )
         throw new MessageEOFException("End of message reached");
      return ((body[ readPosition++ ] & 0xFF) << 24)+((body[ readPosition++ ] & 0xFF) << 16)+
             ((body[ readPosition++ ] & 0xFF) << 8 )+(body[ readPosition++ ] & 0xFF);
   }
   public long readLong() throws MessageNotReadableException, JMSException
   {
      if( (flags & 1 )== 0 )
         throw new MessageNotReadableException("Not in read mode");
      // The low int is masked to unsigned; unmasked, a low word of 0xFFFFFFFF would sign-extend to
      // -1 and subtract from the high part. Each readInt checks its own four bytes.
      return  (((long)readInt()) << 32) + (readInt()&0xffffffffL);
   }
   public float readFloat() throws MessageNotReadableException, JMSException
   {
      if( (flags & 1 )== 0 )
         throw new MessageNotReadableException("Not in read mode");
      return Float.intBitsToFloat( readInt() );
   }
   public char readChar() throws MessageNotReadableException, JMSException
   {
      if( (flags & 1 )== 0 )
         throw new MessageNotReadableException("Not in read mode");
      if( readPosition >= length-1 )
         throw new MessageEOFException("End of message reached");
      return (char) (( (body[ readPosition++ ] & 0xFF) << 8 )+(body[ readPosition++ ] & 0xFF));
   }
   public String readUTF() throws MessageNotReadableException, JMSException
   {
      if( (flags & 1 )== 0 )
         throw new MessageNotReadableException("Not in read mode");
      
      // utflen counts encoded bytes; since every char takes at least one, a char array of that
      // size always suffices.
      int utflen = readUnsignedShort();
      char[] str = new char[utflen];
      int count = 0;
      int strlen = 0;

      int c, c2, c3;
      while (count < utflen)
      {
         c = readUnsignedByte();
         // The lead byte's top four bits choose the form: 0-7 one byte, 12-13 two, 14 three;
         // continuation leads (8-11) and 15 are rejected.
         switch (c >> 4)
         {
            case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
               /* 0xxxxxxx*/
               count++;
               str[strlen++] = (char)c;
               break;
            case 12: case 13:
               /* 110x xxxx   10xx xxxx*/
               count += 2;
               // The form must fit inside the declared length, so a truncated sequence is a format
               // error instead of consuming bytes beyond this string.
               if (count > utflen)
                  throw new JMSException("UTFDataFormatException");
               c2 = readUnsignedByte();
               if ((c2 & 0xC0) != 0x80)
                  throw new JMSException("UTFDataFormatException");
               str[strlen++] = (char)(((c & 0x1F) << 6) |
                               (c2 & 0x3F));
               break;
            case 14:
               /* 1110 xxxx  10xx xxxx  10xx xxxx */
               count += 3;
               if (count > utflen)
                  throw new JMSException("UTFDataFormatException");
               c2 = readUnsignedByte();
               c3 = readUnsignedByte();
               if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
                  throw new JMSException("UTFDataFormatException");
               str[strlen++] = (char)(((c & 0x0F) << 12) |
                               ((c2 & 0x3F) << 6)  |
                               ((c3 & 0x3F) << 0));
               break;
            default:
               /* 10xx xxxx,  1111 xxxx */
               throw new JMSException("UTFDataFormatException");
         }
      }
      // Only strlen chars are used, since multi-byte forms leave the array's tail empty.
      return new String(str, 0, strlen);
   }
   public int readBytes( byte [] p_val ) throws MessageNotReadableException, JMSException
   {
      return readBytes( p_val, 0, p_val.length );
   }
   public int readBytes( byte [] p_val, int offs, int len ) throws MessageNotReadableException, JMSException
   {
      if( (flags & 1 )== 0 )
         throw new MessageNotReadableException("Not in read mode");
      if( len < 0 || len > p_val.length )
         throw new ArrayIndexOutOfBoundsException("Illegal length: "+len);
         
      // When fewer than len bytes remain, returns what is left, or -1 if nothing is. For example,
      // length 10, readPosition 7 and len 5 copy 3 and return 3; the next call returns -1.
      if( readPosition + len > length )
         if( readPosition >= length )
            return -1; // EOF reached;
         else
         {
            int retLen = length - readPosition;
            System.arraycopy( body, readPosition, p_val, offs, retLen );
            readPosition = length;
            return retLen;
         }
      
      System.arraycopy( body, readPosition, p_val, offs, len );
      readPosition += len;
      return len;
   }
   public int readBytes( byte [] p_val, int len ) throws MessageNotReadableException, JMSException
   {
      return readBytes( p_val, 0, len );
   }
   
   public int readUnsignedByte() throws MessageNotReadableException, JMSException
   {
      if( (flags & 1 )== 0 )
         throw new MessageNotReadableException("Not in read mode");
      if( readPosition >= length )
         throw new MessageEOFException("End of message reached");
      // Masked to 0..255 so readUTF can shift the lead byte without sign bits.
      return body[ readPosition++ ] & 0xFF;
   }
   public double readDouble() throws MessageNotReadableException, JMSException
   {
      if( (flags & 1 )== 0 )
         throw new MessageNotReadableException("Not in read mode");
      long val = readLong();
      return Double.longBitsToDouble(val);
   }

   public void reset()
   {
      // switch to read mode, keeping the other flag bits
      flags = (byte) ((flags | 1) & ~2);
      // Reading restarts at byte 0 and length is kept, so exactly what was written is read.
      readPosition = 0;
      if( body == null )
         body = new byte [ 40 ];
   }

   public MessageImpl copy()
   {
      // The new instance starts in read mode without a buffer; copyInto supplies the shared one.
      return copyInto( new BytesMessageImpl(false) );
   }

   public long getBodyLength()
   {
      // Counts written or received bytes, not capacity, and does not change as reading advances.
      return length;
   }

   public BytesMessageImpl copyInto( BytesMessageImpl p_copy )
   {
      // The copy shares this array and length, but reads from the start with only the read bit
      // set, whatever this message's mode or cursor.
      p_copy.body = body;
      p_copy.readPosition = 0;
      p_copy.length = length;
      p_copy.flags  = 1;
      return (BytesMessageImpl) super.copyInto( p_copy );
   }
   
   public BytesMessageImpl( boolean p_write )
   {
      super();
      // Write mode gets a 40-byte starting buffer; read mode waits for readProperties or copyInto
      // to supply the body.
      if( p_write )
      {
         body = new byte [ 40 ];
         flags = 2;
      } 
      else
      {
         flags = 1;
      }
   }
}
