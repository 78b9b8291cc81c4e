package com.dorbevel;

import java.io.OutputStream;

/**
 * Growable in-memory byte sink; multi-byte values are written high byte first.
 */
public class ByteWriter extends OutputStream{
  static final int DEFAULT_BUFFER=1000;
  private byte[] buffer;
  private int count;
  /**
   * Allocates the buffer with the default size
   */
  {
    buffer=new byte[DEFAULT_BUFFER];
  }
  /**
   * Writes one byte
   */
  public void write(int b) throws java.io.IOException{
    //There is always room thanks to grow
    if ( count >=buffer.length-1 )
      grow(1);
    buffer[count++]=(byte)b;
  }
  /**
   * Writes len bytes of b starting at from
   */
  public void write(byte[] b,int from,int len) throws java.io.IOException {
    // grow already doubles until count+len fits, so this loop ends after one call. For example,
    // count 900 and len 300 on 1000 bytes grows the buffer to 2000.
    while(count+len > buffer.length){
      grow(len);
    }
    System.arraycopy(b,from,buffer,count,len);
    count+=len;
  }
  /**
   * Writes a float as its int bits
   */
  public void writeFloat(float f) throws java.io.IOException{
    writeInt(Float.floatToIntBits(f));
  }
  /**
   * Grows buffer to hold additional bytes
   * in the buffer, make sure at least
   * the size specified is available
   */
  public void grow(int size){
    int newSize;
    // Doubling continues until the request fits: length 1000, count 990, size 4 gives 2000.
    for(newSize=buffer.length*2; newSize < count+size; newSize *= 2){}
    byte[] newBuf=new byte[newSize];
    System.arraycopy(buffer,0,newBuf,0,buffer.length);
    buffer=newBuf;
  }
  /**
   * Set position
   */
  public void setPosition(int p) {
    // There is no bounds check. Moving back makes later writes overwrite, and toByteString then
    // covers only up to p.
    count = p;
  }
  public int getPosition() {
    return count;
  }
  /**
   * Writes an integer, high byte first
   */
  public void writeInt(int i) throws java.io.IOException{
    // For example, 0x01020304 is stored as bytes 01 02 03 04.
    if ( count >=buffer.length-4 )
      grow(4);
    buffer[count++]=(byte)((i>>>24)&255);
    buffer[count++]=(byte)((i>>>16)&255);
    buffer[count++]=(byte)((i>>>8)&255);
    buffer[count++]=(byte)(i&255);
  }

  public void writeShort(int i) throws java.io.IOException{
    if ( count >=buffer.length-2 )
      grow(2);
    buffer[count++]=(byte)((i>>>8)&255);
    buffer[count++]=(byte)(i&255);
  }

  public com.dorbevel.util.ByteString toByteString(){
    return new com.dorbevel.util.ByteString( buffer, 0, count );
  }

}
