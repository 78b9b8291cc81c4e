/*
 * Strips [] pairs from both ends of two byte ranges, an outer one and an inner one, and counts
 * every pair removed in bracketPairs. The trimmed bounds are kept together with the bytes, so
 * toString can show the outer text, the count and the inner text.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class BracketedRange {

    public int innerStart;
    public int innerEnd;
    public int outerStart;
    public int outerEnd;
    public int bracketPairs;
    public byte[] bytes;
    public boolean trimmed;

    public void parse(byte[] bytes, int start, int end, int start2, int end2) {
        bracketPairs = 0;
        this.bytes = bytes;
        while (start + 1 < end && bytes[start] == '[' && bytes[start + 1] == ']') {
            bracketPairs++;
            start += 2;
        }
        // After a trailing pair is removed from the outer range, the whitespace before it is
        // trimmed as well. For int[] [], the range shrinks to int and two pairs are counted.
        while (start + 1 < end && bytes[end - 2] == '[' && bytes[end - 1] == ']') {
            bracketPairs++;
            end -= 2;
            byte b = bytes[end - 1];
            if (b == ' ' || b == '\n' || b == '\t' || b == '\r') {
                while ((b == ' ' || b == '\t' || b == '\r' || b == '\n') && end > start) {
                    end--;
                    b = bytes[end - 1];
                }
            }
        }
        // The inner range loses pairs at both ends but keeps its whitespace.
        while (start2 + 1 < end2 && bytes[start2] == '[' && bytes[start2 + 1] == ']') {
            start2 += 2;
            bracketPairs++;
        }
        while (start2 + 1 < end2 && bytes[end2 - 2] == '[' && bytes[end2 - 1] == ']') {
            end2 -= 2;
            bracketPairs++;
        }
        innerStart = start2;
        innerEnd = end2;
        outerStart = start;
        outerEnd = end;
    }

    public static BracketedRange parseNew(byte[] bytes, int start, int end, int start2, int end2) {
        BracketedRange range = new BracketedRange();
        range.parse(bytes, start, end, start2, end2);
        return range;
    }

    public int getBracketPairs() {
        return bracketPairs;
    }

    public String toString() {
        return new ByteString(bytes, outerStart, outerEnd - outerStart)
                + "[" + bracketPairs + "] "
                + new ByteString(bytes, innerStart, innerEnd - innerStart);
    }
}
