/*
 * Holds a byte string as a window (offset, length) onto a byte array, with each byte treated as
 * one character. It offers String-like searching, comparison and slicing, plus appending in place.
 * substring, trim and the byte-array constructors share the backing array, while concat, replace,
 * clone and appendSlash build fresh arrays. The append methods grow the array through
 * ensureCapacity, which moves the window to offset 0 whenever it reallocates. toLowerCase edits
 * bytes in place, so the change shows in every instance sharing the array. writeTo and readFrom
 * define a length-prefixed binary form.
 */
package com.dorbevel.util;

import com.dorbevel.ByteArrays;

public class ByteString
    implements java.io.Serializable, Comparable, Cloneable
{
    /**
     * The string occupies data[offset .. offset+length). The array may be shared with other
     * instances, and because the field is public, callers can replace it.
     */
    public byte[] data;

    public int offset;

    /**
     * Counts the valid bytes. Every accessor bounds its loops by this value rather than by
     * data.length, and the append methods raise it.
     */
    public int length;

    /**
     * Get the internal array bytes representing this string.
     * This method will avoid allocating a new array if possible, if so then the returned array
     * is the internal array representing the string and it must not be changed by the caller.
     */
    public byte[] toByteArray() {
       if (offset != 0 || length != data.length)
           return toByteArray(false);

       return data;
    }
    
    /**
     * Get the bytes of this string. A new copy is returned when copy is true or when
     * the string does not span the whole internal array; otherwise the internal array is returned.
     */
    public byte[] toByteArray(boolean copy) {
        // copy forces a fresh array even when the window covers the whole array.
        if (offset != 0 || length != data.length || copy) {
            final byte[] copyData = new byte[length];
            System.arraycopy(data, offset, copyData, 0, length);
            return copyData;
        }
        else
           return data;    
    }

    /**
     * Compare byte by byte; on a common prefix the shorter string sorts first.
     */
    public int compareBytes(ByteString s) {
        // Bytes compare as signed values, so a byte of 0x80 or above sorts before any ASCII byte.
        // For example, "ab" vs "ac" returns 'b'-'c' = -1, and "ab" vs "abc" falls through to 2-3 =
        // -1.
        final int count = ((s.length > length) ? length : s.length);

        for (int idx = 0; idx < count; idx++) {
            if (data[offset + idx] != s.data[s.offset + idx]) {
                return (data[offset + idx] - s.data[s.offset + idx]);
            }
        }

        if (length == s.length)
            return 0;
        return (length - s.length);
    }

    public int compareTo(Object o) {
        // Any other argument is cast to String and encoded with the platform charset, so a
        // non-String throws ClassCastException.
        if (o instanceof ByteString)
            return compareBytes((ByteString) o);
        else
            return compareBytes(new ByteString((String)o));
    }

    public ByteString substring(int begin) {
        // begin 0 returns this same object; any other result shares this object's data array.
        if (begin == 0) return this;
        else if (begin > length)
            throw new StringIndexOutOfBoundsException();
        return new ByteString(data, offset + begin, length - begin);
    }

    public ByteString substring(int begin, int end) {
        if (begin == 0 && end == length) return this;
        else if (begin > length || end > length || begin > end)
            throw new StringIndexOutOfBoundsException();
        return new ByteString(data, offset + begin, end - begin);
    }

    public ByteString concat(ByteString str) {
        // Builds a fresh array sized for both strings, so neither operand nor its array changes.
        final byte[] newString = new byte[length + str.length];
        System.arraycopy(data, offset, newString, 0, length);
        System.arraycopy(str.data, str.offset, newString, length,
                str.length);
        return new ByteString(newString);
    }

    public boolean equals(Object bs) {
        if (!(bs instanceof ByteString))
            return false;
        final ByteString s = (ByteString) bs;
        final byte d[] = data;
        final byte sd[] = s.data;
        final int length = this.length;

        if (length != s.length)
            return false;
        // ii converts an index in this array to the matching index in s's array, so windows at
        // different offsets compare correctly.
        int ii = s.offset - offset;
        for (int i = offset; i < length + offset; i++) {
            if (d[i] != sd[ii + i])
                return false;
        }
        return true;
    }

    /**
     * Compare this to the given string case insensitive.
     * Only ASCII letters get converted!
     */
    public boolean equalsIgnoreCase(Object bs) {
        if (!(bs instanceof ByteString))
            return false;
        final ByteString s = (ByteString) bs;

        if (length != s.length)
            return false;

        for (int i = 0; i < length; i++)
            if (data[offset + i] != s.data[s.offset + i]) {
                // Case folding runs only after the raw bytes differ, and only A-Z are shifted, so
                // 'A' matches 'a' but every other byte must match exactly.
                byte a = data[offset + i];
                byte b = s.data[s.offset + i];

                if (a >= 'A' && a <= 'Z')
                    a = (byte) (a + ('a' - 'A'));
                if (b >= 'A' && b <= 'Z')
                    b = (byte) (b + ('a' - 'A'));

                if (a != b)
                    return false;
            }
        return true;
    }

    public java.lang.Object clone() {
        try {
            // A negative length, which the public fields allow, fails this allocation; the
            // exception is rethrown with the class name.
            byte[] buf = new byte[length];
            System.arraycopy(data, offset, buf, 0, length);
            return new ByteString(buf);
        } catch (NegativeArraySizeException e) {
            throw new NegativeArraySizeException("in " + this.getClass());
        }
    }

    public int hashCode() {
        // The hash depends only on the byte values in the window and not on offset, so equal
        // strings produce equal hashes, as equals requires.
        int h = 0;
        int off = offset;
        byte[] val = data;
        final int len = length;

        // only the leading third of the bytes takes part in the hash
        for (int i = 0; i < len; i += 3) {
            h = 31 * h + val[off++];
        }
        return h;
    }

    public int indexOf(char c) {
        // The returned position is relative to offset, not an index into data.
        for (int i = 0; i < length; i++)
            if ((char) data[offset + i] == c)
                return i;
        return -1;
    }

    public int indexOf(char c, int pos) {
        for (int i = pos; i < length; i++)
            if ((char) data[offset + i] == c)
                return i;
        return -1;
    }

    public int lastIndexOf(char c) {
        for (int i = length - 1; i >= 0; i--)
            if ((char) data[offset + i] == c)
                return i;
        return -1;
    }

    public int indexOf(ByteString o) {
        // calculate the max start index
        int max = length - o.length;
        if (max < 0)
            return -1;
        // This check comes after the length test, so an empty needle in an empty string still
        // returns 0.
        if (o.length == 0) {
            return 0;
        }

        byte searchFor = o.data[o.offset];

        outer: for (int i = 0; i <= max; i++) {
            // Look for first character.
            if (searchFor != data[offset + i]) {
                continue;
            }

            // Found first character, now look at the rest
            if (o.length == 1) {
                return i; // Found whole string.
            }

            for (int j = 1; j != o.length; j++)
                if (data[offset + i + j] != o.data[o.offset + j])
                    continue outer;
            return i;
        }
        return -1;
    }

    public ByteString replace(char before, char after) {
        // Equal chars return this object; in every other case the result is built in a new array.
        if (before == after)
            return this;

        final byte stored[] = data;
        final int l = length;
        final byte newdata[] = new byte[l];
        int ii = offset;
        for (int i = 0; i < l; i++, ii++) {
            // & 0xff reads each byte as 0-255, so any Latin-1 char can match; after is stored as
            // its low 8 bits.
            if ((char) (stored[ii] & 0xff) == before)
                newdata[i] = (byte) after;
            else
                newdata[i] = stored[ii];
        }
        return new ByteString(newdata);
    }

    public int size() {
        return length;
    }

    public ByteString toLowerCase() {
        final byte d[] = data;
        final int e = offset + length;
        // Changes the bytes in place and returns this, so every ByteString sharing data also
        // becomes lowercase.
        for (int i = offset; i < e; i++)
            if (d[i] >= 'A' && d[i] <= 'Z')
                d[i] = (byte) (d[i] + ('a' - 'A'));
        return this;
    }

  public char charAt(int index) {
    if (index < 0 || index >= length)
        throw new StringIndexOutOfBoundsException(index);
    // The mask keeps the result in 0-255 instead of sign-extending bytes 0x80 and above.
    return (char) ((char)data[offset + index] & 0xFF);
  }

  public boolean startsWith(ByteString o2) {
    if (o2.length > length)
        return false;
    for (int i = 0; i < o2.length; i++)
        if (data[offset + i] != o2.data[o2.offset + i])
            return false;
    return true;
  }

  public boolean endsWith(ByteString o2) {
    if (o2.length > length)
        return false;
    // l is the absolute index where the suffix would start; for example, offset 0, length 5 and a
    // 2-byte suffix give 3.
    final int l = (length - o2.length) + offset;
    for (int i = 0; i < o2.length; i++)
        if (data[l + i] != o2.data[o2.offset + i])
            return false;
    return true;
  }

    public ByteString appendSlash(char chr) {
        final byte nd[] = new byte[length + 1];
        System.arraycopy(data, offset, nd, 0, length);
        nd[length] = '/';
        return new ByteString(nd, 0, nd.length);
    }

  public ByteString trim() {
    // Strips space, CR, LF and tab from both ends by moving the start forward and shrinking the
    // length. For example, " ab\t" leaves start offset+1 and length 2. The result shares data, and
    // this object is returned when nothing was stripped.
    int sf = offset;
    int sl = length;

    while (sl > 0) {
      byte b = data[sf];
      if (b != ' ' && b != '\r' && b != '\n' && b != '\t')
        break;
      sl--;
      sf++;
    }

    while (sl > 0) {
      byte b = data[sf + sl - 1];

      if (b != ' ' && b != '\r' && b != '\n' && b != '\t')
        break;
      sl--;
    }

    if (sf == offset && sl == length)
       return this;

    return new ByteString(data, sf, sl);
  }

    public String toString() {
        return new String(data, offset, length);
    }
    
    public String decode(String encoding) throws java.io.UnsupportedEncodingException {
      // A null encoding falls back to toString, which decodes with the platform default charset.
      if ( encoding == null )
        return toString();
      return new String(data, offset, length, encoding);
    }

    public ByteString() {
    };

    public ByteString(int count) {
        // Makes an empty string with count bytes of room for later appends.
        data = new byte[count];
    }

    public ByteString(char[] d) {
        length = d.length;
        data = new byte[d.length];
        // Keeps only the low 8 bits of each char.
        for (int i = 0; i < length; i++)
            data[i] = (byte) d[i];
    }

    public ByteString(byte[] d) {
        // Wraps d without copying, so later writes to d show in this string.
        data = d;
        length = d.length;
    }

    public ByteString(byte[] d, int offset, int length) {
        // Rejects any window that falls outside d. A negative offset is reported first, then a
        // negative length, and otherwise the message gives the overrunning end position.
        if (offset < 0 || length < 0 || offset + length > d.length) {
            if (offset < 0)
                throw new StringIndexOutOfBoundsException(
                        "offset was below zero: " + offset);
            if (length < 0)
                throw new StringIndexOutOfBoundsException(
                        "length was below zero: " + length);
            throw new StringIndexOutOfBoundsException(""
                    + (offset + length));
        }

        data = d;
        this.offset = offset;
        this.length = length;
    }

    public ByteString(String input) {
        // Encodes with the platform default charset.
        this(input.getBytes());
    }

    public int end() {
        return offset + length;
    }

    public void append7(ByteString string) {
        // Capacity is checked against the absolute end, offset+length, because bytes are written
        // after the window inside data.
        ensureCapacity(offset + length + string.length);
        System.arraycopy(string.data, string.offset, data, offset + length,
                string.length);
        length += string.length;
    }

    public void append6(String string) {
        final int l = string.length();
        ensureCapacity(offset + length + l);
        int p = offset + length;
        for (int i = 0; i < l; i++)
            data[p++] = (byte) string.charAt(i);
        length += l;
    }

    public ByteString append(String string) {
        append6(string);
        return this;
    }

    public ByteString append(ByteString string) {
        append7(string);
        return this;
    }

    public ByteString append(int i) {
        append2(i);
        return this;
    }

    public ByteString append(char c) {
        append4(c);
        return this;
    }

    public ByteString write(String string) {
        return append(string);
    }

    public ByteString write(int i) {
        return append(i);
    }

    public ByteString appendString(String string) {
        return append(string);
    }

    public void append3(char[] array, int offs, int len) {
        ensureCapacity(offset + length + len);
        int p = offset + length;
        for (int i = 0; i < len; i++)
            data[p++] = (byte) array[i + offs];
        length += len;
    }

    public void append5(byte[] array, int offs, int len) {
        ensureCapacity(offset + length + len);
        final int p = offset + length;
        System.arraycopy(array, offs, data, p, len);
        length += len;
    }

    public void appendWithCharset(char[] array, int offs, int len, String charset) throws java.io.UnsupportedEncodingException {
      // For null or ISO-8859-1, chars are truncated directly to bytes; any other charset encodes
      // through a temporary String first.
      if (charset == null || charset.equalsIgnoreCase("iso-8859-1"))
        append3(array, offs, len);
      else {
        byte[] bytes = new String(array, offs, len).getBytes(charset);
        append7(new ByteString(bytes));
      }
    }
    
    public void append4(char c) {
        ensureCapacity(offset + length + 1);
        data[offset + length++] = (byte) c;
    }

    public void append2(int i) {
        // Reserves 20 bytes first. The value writeInt returns is used as an absolute end position
        // in data, so subtracting offset gives the new length.
        ensureCapacity(offset + length + 20);
        length = ByteArrays.writeInt(data, offset + length, i) - offset;
    }

    public void ensureCapacity(int l) {
        // A reallocation takes the larger of four times the old size and l, copies only the window
        // to position 0 and resets offset, so one pass always suffices. For example, a 10-byte
        // array with offset 4, length 6 and l 12 becomes a 40-byte array holding the text at 0..6.
        while (data.length < l) {
            byte[] nd = new byte[Math.max(data.length * 4, l)];
            System.arraycopy(data, offset, nd, 0, length);
            data = nd;
            offset = 0;
        }
    }

    public int parseInt() {
        // Skips leading space, tab, LF and CR, then reads decimal digits up to the first
        // non-digit. There is no sign handling: "  42x" gives 42, while "-5" or an empty window
        // gives 0, and values past int range wrap.
        int pos = offset;
        final int end = offset + length;

        while ((pos < end) && (data[pos] == ' ' || data[pos] == '\t' || data[pos] == '\n' || data[pos] == '\r')) {
          pos++;
        }

        int value = 0;
        while (pos < end && data[pos] >= '0' && data[pos] <= '9') {
            value = (value * 10) + (data[pos] - '0');
            pos++;
        }

        return value;
    }

    public void writeTo(java.io.OutputStream outstream) throws java.io.IOException {
       // Writes the length as a var int, then exactly the window's bytes; readFrom reads this form
       // back.
       com.dorbevel.io.IOUtils.writeVarInt(outstream, length);
       outstream.write(data, offset, length);    
    }
    
    public static ByteString readFrom(java.io.InputStream instream) throws java.io.IOException {
       int length = com.dorbevel.io.IOUtils.readVarInt(instream);
       if (length < 0)
           throw new java.io.IOException("Invalid length: " + length);
       final int chunkSize = 8192;
       // The buffer grows as bytes arrive instead of being allocated at the declared length up
       // front. For example, a length of 20000 reads into 8192 bytes, then grows to 16384, then to
       // 20000 for the last 3616 bytes. A length of 0 skips the loop and returns an empty string.
       byte[] buf = new byte[Math.min(length, chunkSize)];
       int read = 0;
       while (read < length) {
           int chunk = Math.min(length - read, chunkSize);
           if (buf.length < read + chunk) {
               long grown = Math.max((long) buf.length * 2, (long) read + chunk);
               byte[] nb = new byte[(int) Math.min((long) length, grown)];
               System.arraycopy(buf, 0, nb, 0, read);
               buf = nb;
           }
           com.dorbevel.io.IOUtils.readFullyRange(instream, buf, read, chunk);
           read += chunk;
       }
       return new ByteString(buf);
    }

  public boolean isAscii() {
    final int l = length;
    final int e = offset + l;
    final byte d[] = data;

    // Bytes are signed, so any byte of 0x80 or above is negative and makes the result false.
    for (int i = offset; i < e; i++) {
      if (d[i] < 0)
        return false;
    }
    return true;
  }

  public void appendByte(int i) {
    ensureCapacity(offset + length + 1);
    // Stores only the low 8 bits of i.
    data[offset + length++] = (byte)i;
  }

}
