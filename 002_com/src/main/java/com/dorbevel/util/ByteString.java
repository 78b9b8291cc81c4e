package com.dorbevel.util;

import com.dorbevel.ByteCharUtil;
import com.dorbevel.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/** Byte array wrapper with string utilities.
 */
public class ByteString implements Serializable,Comparable,Cloneable
{
  /**
   * Changes the shared bytes in place and returns this. Only ASCII A-Z change: 'Q' (81) becomes
   * 'q' (113).
   */
  public  ByteString toLowerCase() 
  {
    int length2=this.offset+this.length;
    for (int i=this.offset; i<length2; i++)
    {
      if (this.data[i]>='A' && this.data[i]<='Z')
        this.data[i]+=32;
    }
    return this;
  }

  /** Hashes every third byte of the string.
   */
  public int hashCode()
  {
    int hashCode=0;
    int i=this.offset;
    byte[] D=this.data;
    int L=this.length;
    // i advances by one while f advances by three, so the first ceil(length/3) consecutive bytes
    // are hashed. Length 7 hashes 3 bytes. Equal strings share that prefix, so this stays
    // consistent with equals.
    for (int f = 0; f<L; i++,f+=3) 
      hashCode = 31*hashCode + D[i];
    return hashCode;
  }


  public  static ByteString readFrom(InputStream I) throws IOException
  {
    // The wire form is an int length followed by the raw bytes, the same as writeTo.
    int length=IOUtils.readInt(I);
    if (length<0)
      throw new IOException("Invalid string length: "+length);
    // grow the buffer as data arrives rather than trusting the announced length up front
    ByteString Result=new ByteString(Math.min(length,8192));
    while (Result.length<length)
    {
      // Reads at most 8192 bytes per step. Length 20000 reads 8192, 8192 and then 3616.
      int chunk=Math.min(length-Result.length,8192);
      Result.ensureCapacity(Result.offset+Result.length+chunk);
      IOUtils.readFully(I, Result.data, Result.offset+Result.length, chunk);
      Result.length+=chunk;
    }
  
    return Result;
  }

  public  boolean equalsIgnoreCase(Object o)
  {
    if (!(o instanceof ByteString))
      return false;

    ByteString that=(ByteString) o;
    if (this.length!=that.length)
      return false;

    for (int i=0; i<this.length; i++)
    {
      if (this.data[this.offset+i]!=that.data[that.offset+i])
      {
        byte thisChar=this.data[this.offset+i];
        byte thatChar=that.data[that.offset+i];
        
        // Only ASCII A-Z are folded. All other bytes must match exactly.
        if (thisChar>='A' && thisChar<='Z')
          thisChar+=32;
        if (thatChar>='A' && thatChar<='Z')
          thatChar+=32;

        if (thisChar!=thatChar)
          return false;
      }
    }
    return true;
  }


  /**
   * @return a new ByteString
   */
  public   ByteString replaceChars(char src,char destination)
  {
    // When src equals destination this instance itself is returned, so later in-place changes show
    // through.
    if (src==destination)
      return this;

    int length=this.length;
    byte[] data=this.data;
    
    byte[] result=new byte[length];
    
    int dPos=0;
    int sPos=this.offset;
    while (length>0)
    {
      if ((char)data[sPos]==src)
      {
        result[dPos]=(byte)destination;
      }
      else
      {
        result[dPos]=data[sPos];
      }
      length--;
      dPos++;
      sPos++;
    }
    return new ByteString(result);
  }

  public   ByteString replaceCharsInPlace(char src,char destination)
  {
    if (src==destination)
      return this;

    int length=this.length;
    int sPos=this.offset;
    while (length>0)
    {
      if ((char)this.data[sPos]==src)
      {
        this.data[sPos]=(byte)destination;
      }
      length--;
      sPos++;
    }
    return this;
  }


  /**
   * @return Returns position of data>=0 or -1 if not found
   */
  public   int indexOf(char data)
  {
    // The returned index is relative to offset, not to the start of data.
    for (int i=0; i<this.length; i++)
    {
      if ((char)this.data[this.offset+i]==data)
        return i;
    }
    return -1;
  }

  /**
   * Compares this ByteString with a to the passed object
   * @param o a String or a ByteString. If o is a string, then it is
   *           converted to a ByteString assuming it contains only ascii
   *           characters.
   * @return 0 if the strings are equal or the difference of the first differencing characters.
   * @throws ClassCastException if o is not a ByteString or a String.
   */
  public int compareTo(Object o)
  {
    if (o instanceof ByteString)
      return compareBytes((ByteString)o);
    // A String is converted with the default encoding. Any other type throws ClassCastException.
    return compareBytes(new ByteString((String)o));
  }

  /**
   * Compares this ByteString with another ByteString
   * @return 0 if the strings are equal or the difference of the first differencing characters.
   */
  public int compareBytes(ByteString that)
  {
    int l = that.length > this.length ? this.length : that.length;
    for (int i = 0; i < l; i++)
    {
      if (this.data[this.offset+i]!=that.data[that.offset+i])
        return this.data[this.offset+i]-that.data[that.offset+i];
    }
    if (this.length == that.length)
      return 0;
    else
      return this.length-that.length;
  }

  /**
   * @return Returns position >=offset of data or -1 if not found
   */

  public  int indexOf(char data,int offset)
  {
    int length=this.length;
    // offset is relative to this string and is not checked. Callers must pass a value of 0 or
    // more.
    for (int i=offset; i<length; i++)
    {
      if ((char)this.data[this.offset+i]==data)
        return i;
    }
    return -1;
  }


  /**
   * @return Returns position of data>=0 or -1 if not found
   */
  public  int indexOf(ByteString data)
  {
    // max is the last start where the pattern fits. Length 10 with pattern 3 tries starts 0 to 7.
    // An empty pattern is found at 0.
    int max=length-data.length;
     
    if (max<0)
      return -1;
    
    if (data.length==0)
      return 0;

    byte firstByte=data.data[data.offset];
    byte[] datadata=this.data;
      
    int dataoffset=this.offset;

    // iterate over all offsets
    for (int f=0; f<=max; f++)
    {
      
      if (firstByte==datadata[dataoffset+f])      
      {
        // check if we have only one byte to test. Then we have
        // already found the string
        if (data.length==1)
          return f;

        // otherwise iterate over rest of characters
        boolean isSame=true;
        for (int g=1; g<data.length; g++)
        {
          if (this.data[this.offset+f+g]!=data.data[data.offset+g])
          { 
            isSame=false;
            // no. So continue with search. 
            break;
          }          
        }
        // all characters of this position of this string are the same.
        // so we have win and return this index!
        if (isSame)
          return f;
      } 
    }
 
    return -1;  
  }

  public  boolean matchesString(String data)
  {
    if (data.length()!=length)
      return false;

    for (int f = 0; f<length; f++)
    {
      // Only the low 8 bits of each char are compared, and no encoding is applied.
      if (this.data[this.offset + f]!=(byte)data.charAt(f))
        return false;
    }
    return true;  
  }

  public  boolean equals(Object o)
  {
    if (!(o instanceof ByteString))
    {
      return false;
    }
    ByteString bs=(ByteString)o;
    int l=length;
     
    if (l!=bs.length)
      return false;
     
    byte[] data1=this.data;
    byte[] data2=bs.data;
    int offset1=this.offset;
    
    // offset2 holds the difference of the offsets, so one index walks both arrays. With offsets 2
    // and 5, data2 is read at f+3.
    int offset2=bs.offset-offset1;
    int f=offset1;
    int l2=l+offset1;
    
    for (; f<l2; f++)
    {
      if (data1[f]!=data2[offset2+f])
      {
        return false;
      }
    }

    return true;
  }

  public  void writeTo(OutputStream O) throws IOException
  {   
    IOUtils.writeInt(O,this.length);
    O.write(this.data,this.offset,this.length);
  }

  public  boolean startsWith(ByteString pattern)
  {
    if (pattern.length>this.length)
      return false;
     
    for (int i=0; i<pattern.length; i++)
    {
      if (this.data[this.offset+i]!=pattern.data[pattern.offset+i])
      {
        return false;
      }
    }
    return true;  
  }

  public  boolean startsWithChar(char c) 
  {
    // Only the low byte of c is compared.
    return length>0 && data[offset]==(byte)c;
  }

  /**
   * Tests if string contains any non-ascii characters (e.g. raw utf8 encoded)
   * @return whether this item contains any non-ascii characters.
   */
  public  boolean isAscii()
  {
    int length=this.length;
    int endOff=this.offset+length;
    byte[] D=this.data;
    for (int i=this.offset; i<endOff; i++)
    {
      // Java bytes are signed, so every byte of 0x80 and above is negative.
      if (D[i]<0)
      {
        return false;
      }
    }
    return true;
  }

  /** Try to expand internal buffer to at least the given
   *  capacity.<br><br>
   *
   *  <em>THIS METHOD MAY RESIZE THE ACTUAL BUFFER</em>
   *
   */
  public  void ensureCapacity(int capacity)
  {
    // Grows fourfold until capacity fits: 10 bytes needing 50 become 40, then 160. An empty array
    // jumps straight to capacity.
    while (this.data.length<capacity)
    {
      byte[] newData=new byte[this.data.length==0 ? capacity : this.data.length*4];
      // Only the visible bytes are copied, and offset becomes 0. After growth the array is no
      // longer shared with other instances.
      System.arraycopy(this.data,this.offset,newData,0,this.length);
      this.data=newData;
      this.offset=0;
    }
  }

  /**
   * Bytes of this string; the underlying array itself when it holds exactly this string.
   */
  public byte[] toByteArray()
  {
    // Returns the internal array when it holds exactly this string, so writes into it change this
    // string.
    if (offset==0 && length==data.length)
      return data;
    return toByteArray(false);
  }

  /** Create a byte array copy of this ByteString.
   */
  public  byte[] toByteArray(boolean forceNew)
  {
    if (offset==0 && length==data.length && !forceNew)
    {
      return data;
    }
    byte[] result=new byte[length];
    System.arraycopy(data,offset,result,0,length);  
    return result;
  }

  /**
   * Clones this instance
   */
  public Object clone()
  {
    try
    {
      // The copy holds only the visible range, starts at offset 0 and shares nothing.
      byte[] newData=new byte[length];
      System.arraycopy(this.data,this.offset,newData,0,this.length);
      return new ByteString(newData);
    }
    catch (NegativeArraySizeException e)
    {
      throw new NegativeArraySizeException("in "+this.getClass());
    }
  }

  /** The underlying byte array, its offset pointer and the length.
   */
  public byte[] data;
  /**
   * Valid bytes are data[offset] to data[offset+length-1]. Constructors, substring and trim may
   * share one array. toLowerCase, replaceCharsInPlace, insert and append* write into it until
   * ensureCapacity reallocates.
   */
  public int length;
  public int offset;

  /** Access to the offset pointer.
   */
  public int getOffset()
  {
    return this.offset;
  }

  /** Wraps the given range of the byte array without copying it.
   */
  public  ByteString(byte[] input,int offset,int length)
  {
    // A negative offset, a negative length, or an offset+length that overflows or exceeds
    // input.length throws StringIndexOutOfBoundsException.
    if (offset<0 || length<0 || offset+length>input.length)
    {
      if (offset<0)
      {
        throw new StringIndexOutOfBoundsException("offset was below zero: "+offset);
      }
      else if (length<0)
      {
        throw new StringIndexOutOfBoundsException("length was below zero: "+length);
      }
      else
      {
        throw new StringIndexOutOfBoundsException(""+(offset+length));
      }
    }
    this.data=input;
    this.offset=offset;
    this.length=length;
  }

  public  ByteString()
  {
  }

  /** Create a bytestring from the given input data array.
   *  This constructor will NOT create a copy.
   *   NEVER re-use this random bytebuffer again!!
   */
  public  ByteString(byte[] data)
  {
    // Wraps the array without copying it, with offset 0.
    this.data=data;
    this.length=data.length;
  }

  /** Creates a new Bytestring and pre-initializes this item 
   *  to a fixed size.
   */
  public  ByteString(int initSize)
  {
    // Reserves initSize bytes with length 0.
    data=new byte[initSize];
  }

  /** Initialize from a char array.
   */
  public  ByteString(char[] data)
  {
    length=data.length;
    this.data=new byte[data.length];
    for (int i=0; i<this.length; i++)
    {
      this.data[i]=(byte)data[i];// keeps only the low byte of each char
    }
  }

  /**
   * @return a substring beginning at the given start index
   */
  public   ByteString substring(int begin)
  {
    // begin 0 returns this itself. Any other result shares this array.
    if (begin==0)
    {
      return this;
    }
    else
    if (begin>this.length)
    {
      throw new StringIndexOutOfBoundsException();
    }
    else
    {
      return new ByteString(this.data,this.offset+begin,this.length-begin);
    }
  }
    
  /**
   * @return a substring of this wrapped character array
   */
  public   ByteString substring(int begin,int end)
  {
    // The full range returns this itself. Any other result shares this array.
    if (begin==0 && end==this.length)
    {
      return this;
    }
    else
    if (begin>this.length || end>this.length || begin>end)
    {
      throw new StringIndexOutOfBoundsException();
    }
    else
    {
      return new ByteString(this.data,this.offset+begin,end-begin);
    }
  }


  /** Initialize from the bytes of a string in the default encoding.
   */
  public  ByteString(String data)
  {
    // Uses the default encoding, so the byte length can differ from the String length.
    this(data.getBytes());
  }

  /**
   * @return The length of this string
   */
  public  int getLength()
  {
    return length;
  }

  /** Returns the sum of offset and length. Handle with care.
   */
  public  int getEnd()
  {
    return offset+length;
  }

  /**
   * Create a trimmed copy of the string.
   * whitespaces are removed from the start and at the end of the string.
   * @return a new Bytestring trimmed
   */
  public  ByteString trim()
  {
    byte[] buf = data;
    int off = offset;
    int len = length;
     
    // Only space, CR, LF and tab are trimmed. The result shares the array, or is this when nothing
    // was trimmed.
    while (len > 0)
    {
      byte current=buf[off];
      if (current==' ' || current=='\r' || current=='\n' || current=='\t')
      {
        off++;
        len--;
      }
      else
      {
        break;
      }
    }
     
    while (len > 0)
    {
      byte current=buf[off+len-1];
      if (current==' ' || current=='\r' || current=='\n' || current=='\t')
      {
        len--;
      }
      else
      {
        break;
      }
    }

    if (off==this.offset && len==this.length)
      return this;
    else
      return new ByteString(buf, off, len);
  }

  /** Access the buffer directly. Will automatically convert
   *  the current byte-buffer into a string.
   */
  public  String toString()
  {
    // Decodes with the default encoding.
    return new String(data,offset,length);
  }

  /** Access the buffer directly. Will automatically convert
   *  the current byte-buffer into a string using the given
   *  character encoding.
   */
  public  String toStringWithEncoding(String encoding) throws UnsupportedEncodingException
  {
    if (encoding == null)
      return toString();
    return new String(data, offset, length, encoding);
  }

  /** Insert the given content at the given position.
   */
  public  void insert(int position,ByteString content)
  {
    // Capacity must be ensured before offset is read, since growth resets offset to 0.
    ensureCapacity(offset+length+content.length);
    // The tail moves first so the content does not overwrite bytes that have not moved yet.
    // Inserting "XY" at 1 in "abcd" gives "aXYbcd".
    System.arraycopy(this.data,offset+position,this.data,offset+position+content.length,length-position);
    System.arraycopy(content.data,content.offset,this.data,offset+position,content.length);
    this.length+=content.length;
  }

  public  int parseInt()
  {
    int pos=this.offset;
    int max=this.offset+this.length;
    // Skips leading whitespace, then reads digits up to the first non-digit. "  42x" gives 42.
    // Empty input or a leading '-' gives 0, and more than ten digits wrap around int.
    for (; pos<max; pos++)
    {
      byte c=this.data[pos];
      if (c==' ' || c=='\t' || c=='\n' || c=='\r')
      {
      }
      else
      {
        break;
      }
    }
    int result=0;
    for (; pos<max; pos++)
    {
      byte c=this.data[pos];
      if (c>='0' && c<='9')
      {
        result=result*10+c-48;
      }
      else
      {
        break;
      }
    }
    return result;
  }

  public  char charAt(int index)
  {
    if (index>=0 && index<this.length)
    {
      // The mask yields 0 to 255, so byte 0xE9 returns 233.
      return (char)((char)data[this.offset+index]&0xff);
    }
    else
    {
      throw new StringIndexOutOfBoundsException(index);
    }
  }

  public  int lastIndexOf(char c)
  {
    for (int i=this.length-1; i>=0; i--)
    {
      if ((char)data[this.offset+i]==c)
      {
        return i;
      }
    }
    return -1;
  }

  /** Concatenate two character buffers and return a new one. The
   *  source buffers remain unmodified.
   */
  public   ByteString concat(ByteString tail)
  {
    byte[] destination=new byte[this.length+tail.length];
    System.arraycopy(this.data,this.offset,destination,0,length);
    System.arraycopy(tail.data,tail.offset,destination,length,tail.length);
    return new ByteString(destination);
  }

  /** Returns a copy with '/' appended; the given character is not used.
   */
  public  ByteString appendSeparator(char newSeparator)
  {
    byte[] result=new byte[length+1];
    System.arraycopy(this.data,this.offset,result,0,this.length);  
    result[this.length]='/'; 
    return new ByteString(result,0,result.length);
  }

  /** Append data from another character buffer.
   */
  public  void append8(ByteString content)
  {
    ensureCapacity(this.offset+this.length+content.length);
    System.arraycopy(content.data,content.offset,this.data,this.offset+this.length,content.length);
    this.length+=content.length;
  }

  /**
   * Checks if this string ends with the given string.
   */
  public   boolean endsWith(ByteString content)
  {
    if (content.length>this.length)
    {
      return false;
    }
    int offset=this.length-content.length+this.offset;
     
    for (int i=0; i<content.length; i++)
    {
      if (this.data[offset+i]!=content.data[content.offset+i])
      {
        return false;
      }
    }
    return true;  
  }

    /** Append a normal string to this buffer
     */
  public  void append7(String content)
  {
    int length=content.length();
    ensureCapacity(this.offset+this.length+length);
    int position=this.offset+this.length;
      
    for (int i=0; i<length; i++)
    {
      this.data[position++]=(byte)content.charAt(i);
    } 
    this.length+=length;
  }

  /** Append the given char array to this buffer.
   */
  public  void append4(char[] data,int start,int length)
  {
    ensureCapacity(this.offset+this.length+length);
    int position=this.offset+this.length;
      
    for (int i=0; i<length; i++)
    {
      this.data[position++]=(byte)data[start+i];
    }
    this.length+=length;
  }

  public  void append6(byte[] data,int start,int length)
  {
    ensureCapacity(this.offset+this.length+length);
    int position=offset+this.length;
    System.arraycopy(data,start,this.data,position,length);
    this.length+=length;
  }

  public  void append3(char[] data,int start,int length,String encoding) throws UnsupportedEncodingException
  {
    // For null or ISO-8859-1, each char's low byte is stored directly. Other encodings go through
    // String.getBytes.
    if (encoding==null || encoding.equalsIgnoreCase("iso-8859-1"))
    {
      append4(data,start,length);
    }
    else
    {
      String encoded=new String(data,start,length);
      byte[] buffer=encoded.getBytes(encoding);
      append8(new ByteString(buffer));  
    }
  }

  /** Append a char.
   */
  public  void append5(char content)
  {
    ensureCapacity(this.offset+this.length+1);
    this.data[this.offset+(this.length++)]=(byte)content;
  }

    /** Append the decimal form of an int.
     */
  public  void append2(int content)
  {
    // Reserves 20 bytes, more than the 11 of "-2147483648". The value returned is taken as the new
    // end index in data.
    ensureCapacity(offset+length+20);
    this.length=ByteCharUtil.writeDecimalInt(this.data,this.offset+this.length,content)-this.offset;
  }
}
