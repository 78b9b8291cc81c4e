/*
 * Holds a window of a byte array, described by offset and length, without copying the array.
 * Slices share the same array. clone, replaceChar and getBytes(true) make independent copies.
 * Comparison, equality, hashing and charAt all work on the window alone and treat each byte as one
 * character. read builds an instance from a stream that starts with a length prefix.
 */
package com.dorbevel.util;

import com.dorbevel.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

public class ByteString
    implements Serializable, Comparable, Cloneable
{
    /**
     * The window is data[offset] up to but not including data[offset + length]; other ByteStrings
     * and the caller may hold the same array.
     */
    public byte data[];
    public int offset;
    public int length;


    public ByteString()
    {
    }

    /**
     * Allocates the array but leaves length at zero; read sets length afterwards.
     */
    public ByteString(int length)
    {
        data = new byte[length];
    }

    public byte[] getBytes()
    {
        return getBytes(false);

    }

    /**
     * Returns the backing array itself only when the window covers the whole array and force is
     * false. Otherwise it copies the window: offset 2 and length 3 over a 10-byte array give a new
     * 3-byte array.
     */
    public byte[] getBytes(boolean force)
    {
        if (offset == 0 && length == data.length)
        {
            if (!force)
            {
                return data;
            }
        }

        byte[] b = new byte[length];
        System.arraycopy(data, offset, b, 0, length);
        return b;
    }

    public ByteString(byte[] bytes)
    {
        data = bytes;
        length = bytes.length;
    }

    /**
     * A negative offset or len throws StringIndexOutOfBoundsException. So does an offset + len
     * that overflows below zero.
     */
    public ByteString(byte[] bytes, int offset, int len)
    {
        if ((offset < 0) || (len < 0) || (offset + len > bytes.length))
        {
            if (offset < 0)
            {
                throw new StringIndexOutOfBoundsException(
                    "offset was below zero: "+offset);
            }
            else if (len < 0)
            {
                throw new StringIndexOutOfBoundsException(
                    "length was below zero: "+len);
            }
            else if (offset + len < 0)
            {
                throw new StringIndexOutOfBoundsException(
                    String.valueOf(offset+len));
            }
        }

        data = bytes;
        this.offset = offset;
        length = len;
    }

    /**
     * Encodes with the platform default charset through String.getBytes().
     */
    public ByteString(String bytes)
    {
        this(bytes.getBytes());
    }

    /**
     * Bytes are compared as signed values, so 0x80 (-128) sorts before 0x41. The first differing
     * byte decides; otherwise the shorter string is smaller, so "ab" against "abc" gives -1.
     */
    public int compareBytes(ByteString s)
    {
        int len = (s.length > length) ? length : s.length;
        for (int c=0; c < len; c++)
        {
            if (data[offset + c] != s.data[s.offset + c])
            {
                return (int)(data[offset + c] - s.data[s.offset + c]);
            }
        }

        return (length == s.length) ? 0 : (int)(length - s.length);
    }

    /**
     * Any argument that is not a ByteString is cast to String, so other types throw
     * ClassCastException.
     */
    public int compareTo(Object s)
    {
        if (s instanceof ByteString)
        {
            return compareBytes((ByteString) s);
        }
        return compareBytes(new ByteString((String) s));
    }

    /**
     * Returns this for the full range; any other slice shares data and adds start to the current
     * offset.
     */
    public ByteString slice(int start, int end)
    {
        if (start == 0 && end == length)
        {
            return this;
        }

        if (start > length || end > length || start > end)
        {
            throw new StringIndexOutOfBoundsException();
        }

        return new ByteString(data, offset+start, end-start);
    }

    public boolean equals(Object s)
    {
        if (!(s instanceof ByteString))
        {
            return false;
        }

        ByteString c = (ByteString) s;
        int len = length;

        if (len != c.length)
        {
            return false;
        }

        final byte[] d = data;
        final byte[] od = c.data;

        int i = offset;
        // io is the distance between the two offsets, so od[io + i] reads the matching byte of the
        // other string while i walks this string's absolute indices.
        int io = c.offset - i;
        int e = i + len;
        while (i < e)
        {
            if (d[i] != od[io+i])
            {
                return false;
            }
            i++;
        }
        return true;
    }

    public Object clone()
    {
        try
        {
            // Copies only the window, so the clone has offset 0 and shares nothing with this
            // string.
            byte d[] = new byte[length];
            System.arraycopy(data, offset, d, 0, length);
            return new ByteString(d);
        }
        catch (java.lang.NegativeArraySizeException nase)
        {
            throw new java.lang.NegativeArraySizeException("in "+
                this.getClass());
        }
    }

    public int hashCode()
    {
        int n = offset;
        int h = 0;
        byte d[] = data;

        // i drops by 3 but n moves by 1, so only the first ceil(length/3) bytes are hashed: length
        // 7 runs i = 7, 4, 1 and mixes bytes 0 to 2. Equal strings still get equal hashes.
        for (int i = length; i > 0; i-=3)
        {
            h = h * 31 + d[n++];
        }
        return h;
    }

    public ByteString replaceChar(char oldChar, char newChar)
    {
        if (oldChar == newChar)
        {
            return this;
        }

        int         len = length;
        byte[]      bytes = data;
        byte[]      temp = new byte[len];

        for (int i = 0, n = offset; i < len; i++, n++)
        {
            // Bytes are read as unsigned 0–255 before comparing. newChar is cut to its low 8 bits
            // when stored.
            if ((char) (bytes[n] & 0xFF) == oldChar)
            {
                temp[i]  = (byte) newChar;
            }
            else
            {
                temp[i] = bytes[n];
            }
        }
        return new ByteString(temp);
    }

    public int getLength()
    {
        return length;
    }

    public char charAt(int index)
    {
        if ((index < 0) || (index >= length))
        {
            throw new StringIndexOutOfBoundsException(index);
        }
        // Masking undoes sign extension: byte -1 becomes char 0xFFFF and then 255.
        char c = (char) data[offset + index];
        return (char) (c & 0x0000FF);
    }

    public String toString()
    {
        // Decodes the window with the platform default charset.
        return new String(data, offset, length);
    }

    public int getEnd()
    {
        return offset + length;
    }
    
    public static ByteString read(InputStream in) throws IOException
    {
        int len = StreamUtils.readLength(in);
        ByteString temp = new ByteString(len);
        // Needed because ByteString(int) leaves length at zero; readFully then fills exactly len
        // bytes from offset 0.
        temp.length = len;
    
        StreamUtils.readFully(in, temp.data, temp.offset, temp.length);
        
        return temp;
    }
}
