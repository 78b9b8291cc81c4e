/*
 * Holds a window of a char array, described by offset and length, and shares the array with
 * slices. clone makes an independent copy. Comparison, equality, prefix and suffix tests and
 * indexOf work only on the window, and each takes either another CharString or a String. The two
 * case-insensitive checks fold case differently: the String version uses Character.toLowerCase,
 * and the CharString version folds only ASCII A–Z.
 */
package com.dorbevel.util;

import java.io.Serializable;

public class CharString
    implements Serializable, Comparable, Cloneable
{
    public char data[];
    public int offset;
    public int length;

    public CharString()
    {
    }

    public CharString(char[] chars)
    {
        data = chars;
        length = chars.length;
    }

    /**
     * All three branches throw StringIndexOutOfBoundsException, so any out-of-range offset or len
     * is rejected before the fields are set.
     */
    public CharString(char[] chars, int offset, int len)
    {
        if ((offset < 0) || (len < 0) || (offset + len > chars.length))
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
            else
            {
                throw new StringIndexOutOfBoundsException(
                    String.valueOf(offset+len));
            }
        }

        data = chars;
        this.offset = offset;
        length = len;
    }

    /**
     * toCharArray gives a fresh array, so this instance owns its data.
     */
    public CharString(String chars)
    {
        this(chars.toCharArray());
    }

    /**
     * Chars are unsigned, so the difference of the first unequal pair is its sign: 'a' against 'c'
     * gives -2. With a common prefix, the length difference decides.
     */
    public int compareChars(CharString s)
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
     * Anything other than a CharString is cast to String, so other types throw ClassCastException.
     */
    public int compareTo(Object s)
    {
        if (s instanceof CharString)
        {
            return compareChars((CharString) s);
        }
        return compareChars(new CharString((String) s));
    }

    /**
     * Returns this for start 0; otherwise the slice shares data and runs to the end of this
     * window.
     */
    public CharString slice(int start)
    {
        if (start == 0)
        {
            return this;
        }

        if (start > length)
        {
            throw new StringIndexOutOfBoundsException();
        }

        return new CharString(data, offset+start, length-start);
    }

    /**
     * Returns this when the range covers the whole window; otherwise the slice shares data.
     */
    public CharString slice(int start, int end)
    {
        if (start == 0 && end == length)
        {
            return this;
        }

        if (start > length || end > length || start > end)
        {
            throw new StringIndexOutOfBoundsException();
        }

        return new CharString(data, offset+start, end-start);
    }

    public boolean equalsString(String s)
    {
        if (s.length() == length)
        {
            for (int i=0; i < length; i++)
            {
                if (data[offset + i] != s.charAt(i))
                {
                    return false;
                }
            }
        }
        else
        {
            return false;
        }

        return true;
    }

    public boolean equalsIgnoreCase(String s)
    {
        if (s.length() == length)
        {
            for (int i=0; i < length; i++)
            {
                // Each pair is lower-cased with Character.toLowerCase, so case folding reaches
                // beyond ASCII letters.
                if (Character.toLowerCase(data[offset + i]) != Character.toLowerCase(s.charAt(i)))
                {
                    return false;
                }
            }
        }
        else
        {
            return false;
        }
        return true;
    }


    public boolean equals(Object s)
    {
        if (! (s instanceof CharString))
        {
            return false;
        }

        CharString c = (CharString) s;
        int len = length;

        if (len != c.length)
        {
            return false;
        }

        char[] d = data;
        char[] od = c.data;

        int i = offset;
        // io is the offset difference, so od[io + i] reads the matching char of the other string
        // while i walks this string's absolute indices.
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


    /**
     * Only ASCII A–Z are folded, by adding 32 ('A' 65 becomes 'a' 97), and only when a pair
     * differs. Other letters must match exactly. Arguments that are not CharStrings give false.
     */
    public boolean equalsIgnoreCase(Object s)
    {
        if (! (s instanceof CharString))
        {
            return false;
        }

        CharString c = (CharString) s;
        if (length != c.length)
        {
            return false;
        }

        for (int i=0; i < length; i++)
        {
            if (data[offset + i] != c.data[c.offset + i])
            {
                char c1 = data[offset + i];
                char c2 = c.data[c.offset + i];
                if (c1 >= 'A' && c1 <= 'Z')
                {
                    c1 += 32;
                }
                if (c2 >= 'A' && c2 <= 'Z')
                {
                    c2 += 32;
                }

                if (c1 != c2)
                {
                    return false;
                }

            }
        }
        return true;
    }

    public Object clone()
    {
        char d[] = new char[length];
        System.arraycopy(data, offset, d, 0, length);
        return new CharString(d);
    }

    public int hashCode()
    {
        int n = offset;
        int h = 0;
        char d[] = data;

        // i drops by 3 while n moves by 1, so only the first ceil(length/3) chars are hashed:
        // length 4 mixes chars 0 and 1.
        for (int i = length; i > 0; i-=3)
        {
            h = h * 31 + d[n++];
        }
        return h;
    }

    /**
     * The returned index is relative to the window, not to data; -1 means not found.
     */
    public int indexOf(char c)
    {
        int len = length;
        for (int i=0; i < len; i++)
        {
            if (data[offset + i] == c)
            {
                return i;
            }
        }
        return -1;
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
        return data[offset + index];
    }

    public boolean startsWith(CharString prefix)
    {
        if (prefix.length > length)
        {
            return false;
        }

        for (int i=0; i < prefix.length; i++)
        {
            if (data[i + offset] != prefix.data[i + prefix.offset])
            {
                return false;
            }
        }
        return true;
    }

    public boolean startsWith(String prefix)
    {
        int len = prefix.length();
        if (len > length)
        {
            return false;
        }

        for (int i=0; i < len; i++)
        {
            if (data[i + offset] != prefix.charAt(i))
            {
                return false;
            }
        }
        return true;
    }

    public boolean endsWith(String suffix)
    {
        int len = suffix.length();
        if (len > length)
        {
            return false;
        }

        // off is the absolute index where the suffix must begin: length 5, offset 2 and a 2-char
        // suffix give off 5, so data[5] and data[6] are checked.
        int off = length - len + offset;
        for (int i=0; i < len; i++)
        {
            if (data[i + off] != suffix.charAt(i))
            {
                return false;
            }
        }
        return true;
    }

    public boolean endsWith(CharString suffix)
    {
        if (suffix.length > length)
        {
            return false;
        }

        int off = length - suffix.length + offset;
        for (int i=0; i < suffix.length; i++)
        {
            if (data[i + off] != suffix.data[suffix.offset + i])
            {
                return false;
            }
        }
        return true;
    }

    public String toString()
    {
        return new String(data, offset, length);
    }

    /**
     * Absolute index in data just past the last char of the window.
     */
    public int getEnd()
    {
        return offset + length;
    }

}
