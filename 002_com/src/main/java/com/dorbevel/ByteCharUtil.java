/*
 * Copies between char and byte arrays one element at a time, keeping only the low eight bits,
 * compares byte ranges, and writes an int as ASCII decimal digits into a byte buffer; callers
 * supply offsets and lengths, and the only bounds checks are Java's own array checks.
 */
package com.dorbevel;

public class ByteCharUtil
{
	public final static void copyCharsToBytes(char[] from,int fromOffset,byte[] to,int toOffset,int length)
	{
		// Copies eight elements per pass, then the tail loop handles the rest; a length of 10 is
		// one block of eight plus two single copies.
		while (length>=8)
		{
			to[toOffset]=(byte)from[fromOffset];
			to[toOffset+1]=(byte)from[fromOffset+1];
			to[toOffset+2]=(byte)from[fromOffset+2];
			to[toOffset+3]=(byte)from[fromOffset+3];
			to[toOffset+4]=(byte)from[fromOffset+4];
			to[toOffset+5]=(byte)from[fromOffset+5];
			to[toOffset+6]=(byte)from[fromOffset+6];
			to[toOffset+7]=(byte)from[fromOffset+7];
			toOffset+=8;
			fromOffset+=8;
			length-=8;
		}
		while (length>0)
		{
			to[toOffset++]=(byte)from[fromOffset++];
			length--;
		}
	}
	public final static void copyBytesToChars(byte[] from,int fromOffset,char[] to,int toOffset,int length)
	{
		while (length>=8)
		{
			// The mask undoes sign extension, so byte -1 becomes char 255 rather than 0xFFFF.
			to[toOffset]=(char)((char)from[fromOffset]&0xFF);
			to[toOffset+1]=(char)((char)from[fromOffset+1]&0xFF);
			to[toOffset+2]=(char)((char)from[fromOffset+2]&0xFF);
			to[toOffset+3]=(char)((char)from[fromOffset+3]&0xFF);
			to[toOffset+4]=(char)((char)from[fromOffset+4]&0xFF);
			to[toOffset+5]=(char)((char)from[fromOffset+5]&0xFF);
			to[toOffset+6]=(char)((char)from[fromOffset+6]&0xFF);
			to[toOffset+7]=(char)((char)from[fromOffset+7]&0xFF);
			toOffset+=8;
			fromOffset+=8;
			length-=8;
		}
		while (length>0)
		{
			to[toOffset++]=(char)((char)from[fromOffset++]&0xFF);
			length--;
		}
	}
	public static boolean regionEquals(byte[] left, int offsetLeft, int lengthLeft, byte[] right, int offsetRight, int lengthRight)
	{
		// Ranges of different length are never equal, while two empty ranges are.
		if (lengthLeft!=lengthRight)
			return false;
		for (int i=0;i<lengthLeft;i++)
		{
			if (left[offsetLeft+i]!=right[offsetRight+i])
				return false;
		}
		return true;
	}
	/**
	 * Writes a integer's decimal representation at the given position.
	 *
	 * @param to         external buffer for output
	 * @param offset     starting offset for output
	 * @param value      value to write
	 *
	 * @return position at the end of the written data (includes sign)
	 */
	public static int writeDecimalInt(byte[] to, int offset, int value) {
		if(value < 10 && value >= 0) {
			to[offset++] = (byte)('0' + value);
		}
		else if(value < 10 && value > -10) {
			to[offset++] = '-';
			to[offset++] = (byte)('0' - value);
		}
		else if(value == Integer.MIN_VALUE) {
			// Negating MIN_VALUE would overflow, so its text is copied whole.
			byte[] bytes = String.valueOf(Integer.MIN_VALUE).getBytes();
			System.arraycopy(bytes, 0, to, offset, bytes.length);
			offset += bytes.length;
		}
		else {
			int charCount = 0;
			// Counts the digits after the first: for 123 the quotient goes 12, 1, 0, giving
			// charCount 2 and length 3.
			for(int i = value; (i /= 10) != 0; charCount++);
			int length = charCount + 1;

			if(value < 0) {
				value = -value;
				to[offset++] = '-';
			}

			// Digits are filled from the right: for 123, '3', '2' and '1' go to offset+2, +1 and
			// +0; for -45 the sign is written first and the returned offset moves past all three
			// bytes.
			do {
				to[offset + charCount] = (byte)('0' + value % 10);
				value /= 10;
			} while(--charCount >= 0);

			offset += length;
		}

		return offset;
	}
}
