/*
 * Holds a mutable view of a char array, from offset for length chars, with String-like search,
 * comparison and trimming plus in-place append and replace. Substring and trim return views over
 * the same array, or this object when nothing changes, so no chars are copied; clone and the
 * byte-decoding constructor make fresh arrays. Append and replace grow storage through
 * ensureCapacity, which may swap in a new array and reset offset to 0, so positions must be
 * computed after that call.
 */
package com.dorbevel.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class CharString implements Serializable, Comparable, Cloneable {
    /**
     * Backing array; it can be longer than the view and can be shared with views made by substring
     * or trim.
     */
    public char[] data;

    public int offset;

    public int length;

    /** Compare the contents of two strings. */
    public int compareContents(CharString o) {
        // Compares over the shorter length and returns the first char difference, else the length
        // difference: "abc" against "abd" gives 'c' - 'd' = -1, and "ab" against "abc" gives 2 - 3
        // = -1.
        int count = o.length > length ? length : o.length;

        for (int i = 0; i < count; i++) {
            if (data[offset + i] != o.data[o.offset + i]) {
                return data[offset + i] - o.data[o.offset + i];
            }
        }

        if (length == o.length) {
            return 0;
        } else {
            return length - o.length;
        }
    }

    /**
     * Any argument that is not a CharString is cast to String, so other types throw
     * ClassCastException.
     */
    public int compareTo(Object o) {
        if (o instanceof CharString) {
            return compareContents((CharString) o);
        } else {
            return compareContents(new CharString((String) o));
        }
    }

    public CharString substring(int start) {
        if (start == 0) {
            return this;
        } else if (start > length) {
            throw new StringIndexOutOfBoundsException();
        } else
            return new CharString(data, offset + start, length - start);
    }

    /**
     * Returns the chars from start up to but not including end as a view over the same array;
     * substring(2, 5) of a length-6 view starts at offset + 2 with length 3.
     */
    public CharString substring(int start, int end) {
        if (start == 0 && end == length) {
            return this;
        }

        if (start > length || end > length || start > end) {
            throw new StringIndexOutOfBoundsException();
        }

        return new CharString(data, offset + start, end - start);
    }

    public boolean contentEquals(String compare) {
        if (compare.length() != length) {
            return false;
        }

        for (int offset = 0; offset < length; offset++) {
            if (data[this.offset + offset] != compare.charAt(offset)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Folds both sides with Character.toLowerCase, so non-ASCII letters match too, unlike the
     * CharString overload below; Java picks this overload only when the argument's static type is
     * String.
     */
    public boolean equalsIgnoreCase(String compare) {
        if (compare.length() != length) {
            return false;
        }

        for (int offset = 0; offset < length; offset++) {
            if (Character.toLowerCase(data[this.offset + offset]) != Character.toLowerCase(compare
                    .charAt(offset))) {
                return false;
            }
        }

        return true;
    }

    public boolean equals(Object o) {
        if (!(o instanceof CharString)) {
            return false;
        }

        CharString o2 = (CharString) o;

        int l = length;
        if (l != o2.length) {
            return false;
        }

        char[] local = data;
        char[] remote = o2.data;
        // remoteOffset holds this view's own start and offset the shift to the other view's start,
        // so local[i] lines up with remote[offset + i]; starts 5 and 2 give a shift of -3,
        // comparing local[5] with remote[2].
        int remoteOffset = offset;
        int offset = o2.offset - remoteOffset;

        int localOffsetCount = remoteOffset + l;

        for (int i = remoteOffset; i < localOffsetCount; i++) {
            if (local[i] != remote[offset + i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only ASCII A to Z are folded, and only when the chars differ. A String whose static type is
     * Object lands here and returns false.
     */
    public boolean equalsIgnoreCase(Object o) {
        if (!(o instanceof CharString)) {
            return false;
        }

        CharString character = (CharString) o;
        if (length != character.length) {
            return false;
        }

        for (int offset = 0; offset < length; offset++) {
            if (data[this.offset + offset] != character.data[character.offset + offset]) {
                char firstChar = data[this.offset + offset];
                char secondChar = character.data[character.offset + offset];

                if ((firstChar >= 'A') && (firstChar <= 'Z')) {
                    firstChar += 'a' - 'A';
                }

                if ((secondChar >= 'A') && (secondChar <= 'Z')) {
                    secondChar += 'a' - 'A';
                }

                if (firstChar != secondChar) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Copies only the visible chars into an exact-size array, so the clone has offset 0 and shares
     * nothing.
     */
    public Object clone() {
        char[] data = new char[length];

        System.arraycopy((Object) this.data, offset, (Object) data, 0, length);

        return (Object) new CharString(data);
    }

    public int hashCode() {
        int hash = 0;
        int from = offset;
        char val[] = data;

        // The loop steps i by 3 but reads consecutive chars, so only the first ceil(length / 3)
        // chars are hashed: length 7 runs i = 0, 3, 6 and mixes chars 0, 1 and 2.
        int hashBase = length;

        // hashes the first third of the characters
        for (int i = 0; i < hashBase; i += 3) {
            hash = hash * 31 + val[from++];
        }

        return hash;
    }

    public int indexOf(char c) {
        for (int i = 0; i < length; i++) {
            if (data[offset + i] == c) {
                return i;
            }
        }

        return -1;
    }

    public int indexOf(CharString toFind) {
        // stringLength is the last start where toFind still fits; a longer toFind gives -1 before
        // the empty check, and an empty one returns 0.
        int stringLength = length - toFind.length;

        if (stringLength < 0) {
            return -1;
        }

        if (toFind.length == 0) {
            return 0;
        }

        // At each start i, j counts matching chars, and a full count is a match; "ll" in "hello"
        // is found at i = 2.
        for (int i = 0; i <= stringLength; i++) {
            int j = 0;

            while (j < toFind.length && data[offset + i + j] == toFind.data[toFind.offset + j]) {
                j++;
            }

            if (j == toFind.length) {
                return i;
            }
        }

        return -1;
    }

    public int length() {
        return length;
    }

    public char charAt(int index) {
        if (index < 0 || index >= length) {
            throw new StringIndexOutOfBoundsException(index);
        }

        return data[offset + index];
    }

    public boolean startsWith(CharString compare) {
        if (compare.length > length) {
            return false;
        }

        for (int i = 0; i < compare.length; i++) {
            if (data[offset + i] != compare.data[compare.offset + i]) {
                return false;
            }
        }

        return true;
    }

    public boolean startsWith(String compare) {
        int len = compare.length();

        if (len > length) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            if (data[offset + i] != compare.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    public boolean endsWith(String compare) {
        int len = compare.length();

        if (len > length) {
            return false;
        }

        // off is the array index where the last len chars begin; offset 10, length 5 and a 2-char
        // suffix give 13.
        int off = offset + length - len;

        for (int i = 0; i < len; i++) {
            if (data[off + i] != compare.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    public boolean endsWith(CharString compare) {
        if (compare.length > length) {
            return false;
        }

        int off = length - compare.length + offset;

        for (int i = 0; i < compare.length; i++) {
            if (data[off + i] != compare.data[compare.offset + i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Strips only the space char 0x20. endOffset is a length, not an index: each leading space
     * advances startOffset and shortens it, then trailing spaces shorten it. For "  ab " at offset
     * 0 this yields startOffset 2 and length 2, the view "ab"; all spaces yield length 0.
     */
    public CharString trim() {
        int startOffset = offset;
        int endOffset = length;

        while (endOffset > 0 && data[startOffset] == 0x20) {
            startOffset++;
            endOffset--;
        }

        while (endOffset > 0 && data[startOffset + endOffset - 1] == 0x20) {
            endOffset--;
        }

        if (startOffset == offset && endOffset == length) {
            return this;
        }

        return new CharString(data, startOffset, endOffset);
    }

    public String toString() {
        return new String(data, offset, length);
    }

    public int getOffset() {
        return offset;
    }

    public int getEndOffset() {
        return offset + length;
    }

    /**
     * ensureCapacity runs first because it can replace data and reset offset; the arraycopy
     * arguments are evaluated afterwards and use the new values.
     */
    public void append(CharString line) {
        ensureCapacity(offset + length + line.length);

        System.arraycopy((Object) line.data, line.offset, (Object) data, offset + length,
                line.length);

        length += line.length;
    }

    public void append(String line) {
        int len = line.length();

        ensureCapacity(offset + length + len);

        int off = offset + length;

        for (int i = 0; i < len; i++) {
            data[off++] = line.charAt(i);
        }

        length += len;
    }

    public void append9(String line) {
        append(line);
    }

    public void append(char c) {
        ensureCapacity(offset + length + 1);

        data[offset + length++] = c;
    }

    /**
     * Grows to four times the array length, at least 1 for an empty array, copies the view to
     * index 0 and resets offset; the loop repeats until the array reaches capacity.
     */
    private final void ensureCapacity(int capacity) {
        while (data.length < capacity) {
            char[] newData = new char[Math.max(data.length * 4, 1)];

            System.arraycopy((Object) data, offset, (Object) newData, 0, length);

            data = newData;
            offset = 0;
        }
    }

    /**
     * The tail is shifted before the replacement is written, and System.arraycopy handles the
     * overlap. "abcdef" with replace(1, 3, "XYZW") gives deltaSize 2, moves "def" to index 5,
     * writes XYZW at 1 and yields "aXYZWdef", length 8.
     */
    public void replace(int from, int to, CharString replacement) {
        int deltaSize = replacement.length - (to - from);

        if (deltaSize > 0) {
            ensureCapacity(offset + length + deltaSize);
        }

        System.arraycopy((Object) data, offset + to, (Object) data, offset + from
                + replacement.length, length - to);

        System.arraycopy((Object) replacement.data, replacement.offset, (Object) data, offset
                + from, replacement.length);

        length += deltaSize;
    }

    public CharString() {

    }

    /**
     * A null or ISO-8859-1 encoding, in any case, maps each byte to one char; & 0xff removes sign
     * extension, so byte -23 becomes char 233. Other encodings decode through String, which throws
     * UnsupportedEncodingException for an unknown name.
     */
    public CharString(byte[] byteArray, int off, int len, String encoding)
            throws UnsupportedEncodingException {
        if (encoding == null || encoding.equalsIgnoreCase("iso-8859-1")) {
            data = new char[len];

            for (int i = 0; i < len; i++) {
                data[i] = (char) ((char) byteArray[off + i] & 0xff);
            }

            this.offset = 0;
            this.length = len;
        } else {
            String string = new String(byteArray, off, len, encoding);

            data = string.toCharArray();
            this.length = data.length;
        }
    }

    /**
     * Allocates capacity only; length stays 0, giving an empty view to append to.
     */
    public CharString(int length) {
        data = new char[length];
    }

    public CharString(char[] data) {
        this.data = data;
        this.length = data.length;
    }

    /**
     * The window must lie inside the array; an overrun reports the end position offset + length.
     */
    public CharString(char[] data, int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > data.length) {
            if (offset < 0) {
                throw new StringIndexOutOfBoundsException(new StringBuffer(
                        "offset was below zero: ").append(offset).toString());
            } else if (length < 0) {
                throw new StringIndexOutOfBoundsException(new StringBuffer(
                        "length was below zero: ").append(length).toString());
            } else {
                throw new StringIndexOutOfBoundsException(String.valueOf(offset + length));
            }
        }

        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    public CharString(String string) {
        this(string.toCharArray());
    }
}
