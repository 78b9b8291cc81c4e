/*
 * Low-level helpers over byte arrays: comparing two regions, writing an int as ASCII decimal
 * digits, and copying between char and byte arrays at one byte per char. None of the methods
 * checks bounds beyond what Java array access does, so bad offsets or lengths surface as
 * ArrayIndexOutOfBoundsException.
 */
package com.dorbevel;

public class ByteArrays
{
  public static boolean regionMatches(byte[] a, int aOffset, int aLength, byte[] b, int bOffset, int bLength)
  {
    // Regions of different lengths never match; equal lengths are then compared byte by byte,
    // stopping at the first difference.
    if (aLength != bLength) {
      return false;
    }
    for (int index = 0; index < aLength; index++) {
      if (a[(aOffset + index)] != b[(bOffset + index)]) {
        return false;
      }
    }
    return true;
  }
  
  // Writes the decimal ASCII form of number into result and returns the offset after it.
  public static int writeInt(byte[] result, int start, int number)
  {
    if ((number < 10) && (number >= 0))
    {
      result[start] = ((byte)(48 + number));
      return start + 1;
    }
    // Reached only for -9..-1, where 48 - number gives the digit, so -3 writes '-' then '3'.
    if ((number < 10) && (number > -10))
    {
      result[start] = 45;
      result[(start + 1)] = ((byte)(48 - number));
      return start + 2;
    }
    // MIN_VALUE cannot be negated in an int, so its digits come from String.valueOf instead of the
    // loop below.
    if (number == Integer.MIN_VALUE)
    {
      byte[] b = String.valueOf(-2147483648).getBytes();
      
      System.arraycopy(b, 0, result, start, b.length);
      return start + b.length;
    }
    int num = number;
    int offset = 0;
    // Counts the digits minus one: for 1234 the quotient goes 123, 12, 1, 0, leaving offset 3 and
    // length 4.
    while ((num /= 10) != 0) {
      offset++;
    }
    int length = offset + 1;
    if (number < 0)
    {
      number = -number;
      // start moves past the sign so the digits land after it and start + length covers both; -56
      // returns the original start plus 3.
      result[(start++)] = 45;
    }
    do
    {
      // Fills digits from the rightmost position backward, taking the lowest remaining digit each
      // pass.
      result[(start + offset)] = ((byte)(48 + number % 10));
      number /= 10;
      offset--;
    } while (offset >= 0);
    return start + length;
  }
  
  public static final void copyCharsToBytes(char[] src, int srcStart, byte[] dest, int destStart, int length)
  {
    // Eight chars per pass, then the loop below copies the remaining 0 to 7; each char is cast to
    // byte, keeping only its low 8 bits.
    for (; length >= 8; destStart += 8)
    {
      dest[destStart] = ((byte)src[srcStart]);
      dest[(destStart + 1)] = ((byte)src[(srcStart + 1)]);
      dest[(destStart + 2)] = ((byte)src[(srcStart + 2)]);
      dest[(destStart + 3)] = ((byte)src[(srcStart + 3)]);
      dest[(destStart + 4)] = ((byte)src[(srcStart + 4)]);
      dest[(destStart + 5)] = ((byte)src[(srcStart + 5)]);
      dest[(destStart + 6)] = ((byte)src[(srcStart + 6)]);
      dest[(destStart + 7)] = ((byte)src[(srcStart + 7)]);
      
      srcStart += 8;
      length -= 8;
    }
    while (length > 0)
    {
      dest[(destStart++)] = ((byte)src[(srcStart++)]);
      length--;
    }
  }
  
  public static final void copyBytesToChars(byte[] src, int srcStart, char[] dest, int destStart, int length)
  {
    for (; length >= 8; destStart += 8)
    {
      // Masking with 0xFF keeps bytes 0x80..0xFF as chars 128..255 instead of sign-extending them
      // to large char values.
      dest[destStart] = ((char)(src[srcStart] & 0xFF));
      dest[(destStart + 1)] = ((char)(src[(srcStart + 1)] & 0xFF));
      dest[(destStart + 2)] = ((char)(src[(srcStart + 2)] & 0xFF));
      dest[(destStart + 3)] = ((char)(src[(srcStart + 3)] & 0xFF));
      dest[(destStart + 4)] = ((char)(src[(srcStart + 4)] & 0xFF));
      dest[(destStart + 5)] = ((char)(src[(srcStart + 5)] & 0xFF));
      dest[(destStart + 6)] = ((char)(src[(srcStart + 6)] & 0xFF));
      dest[(destStart + 7)] = ((char)(src[(srcStart + 7)] & 0xFF));
      
      srcStart += 8;
      length -= 8;
    }
    while (length > 0)
    {
      dest[(destStart++)] = ((char)(src[(srcStart++)] & 0xFF));
      length--;
    }
  }
}
