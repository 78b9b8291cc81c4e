/*
 * Collects bytes in a growable in-memory array and returns the written prefix as a ByteString. It
 * can append single bytes, byte ranges, and big-endian shorts and ints. Every write advances
 * count, and ensureCapacity doubles the array until the pending bytes fit, so callers never size
 * the buffer themselves. setCount moves the write end directly.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.io.OutputStream;

public class ExpandableByteStream extends OutputStream {
  private byte[] buffer = new byte[1000];
  private int count;

  public void write(int b) throws IOException {
    if(this.count >= this.buffer.length - 1) {
      this.ensureCapacity(1);
    }

    this.buffer[this.count++] = (byte)b;
  }

  public void write(byte[] data, int offset, int length) throws IOException {
    // Loops until count plus length fits; ensureCapacity already grows past count + extra, so one
    // pass normally suffices.
    while(this.count + length > this.buffer.length) {
      this.ensureCapacity(length);
    }

    System.arraycopy(data, offset, this.buffer, this.count, length);
    this.count += length;
  }

  public void ensureCapacity(int extra) {
    int newLength;
    // Starts at double the current length and keeps doubling until count + extra fits: length
    // 1000, count 990 and extra 50 give 2000 in one step.
    for(newLength = this.buffer.length * 2; newLength < this.count + extra; newLength *= 2) {
      ;
    }

    byte[] grown = new byte[newLength];
    // The whole old array is copied, including positions past count.
    System.arraycopy(this.buffer, 0, grown, 0, this.buffer.length);
    this.buffer = grown;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public int getCount() {
    return this.count;
  }

  public void writeInt(int value) throws IOException {
    if(this.count >= this.buffer.length - 4) {
      this.ensureCapacity(4);
    }

    // Most significant byte first, so 0x01020304 is stored as 01 02 03 04.
    this.buffer[this.count++] = (byte)(value >>> 24 & 255);
    this.buffer[this.count++] = (byte)(value >>> 16 & 255);
    this.buffer[this.count++] = (byte)(value >>> 8 & 255);
    this.buffer[this.count++] = (byte)(value >>> 0 & 255);
  }

  public void writeShort(int value) throws IOException {
    if(this.count >= this.buffer.length - 2) {
      this.ensureCapacity(2);
    }

    this.buffer[this.count++] = (byte)(value >>> 8 & 255);
    this.buffer[this.count++] = (byte)(value >>> 0 & 255);
  }

  public ByteString toByteString() {
    // Covers only bytes 0 to count-1.
    return new ByteString(this.buffer, 0, this.count);
  }
}
