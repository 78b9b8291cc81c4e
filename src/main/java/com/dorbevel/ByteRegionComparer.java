/*
 * Tests whether two byte array regions are equal. Different lengths return false before any byte
 * is read, and the first differing byte ends the scan. Offsets that run past an array throw
 * ArrayIndexOutOfBoundsException.
 */
package com.dorbevel;

/**
 * A class which performs byte regionMatches on byte arrays.
 */
public class ByteRegionComparer
{
    public static boolean regionMatches(byte[] b1, int offset1, int len1, byte[] b2, int offset2, int len2)
    {
        if (len1 != len2)
        {
            return false;
        }

        for (int j = 0; j < len1; j++)
        {
            if (b1[offset1 + j] != b2[offset2 + j])
            {
                return false;
            }
        }

        return true;
    }
}
