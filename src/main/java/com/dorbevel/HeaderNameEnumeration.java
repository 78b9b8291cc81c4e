/*
 * Enumerates upper-cased header names from a byte array of length-prefixed entries, reading one
 * entry ahead so hasMoreElements only checks whether a name is waiting.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelHttpServletRequest;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class HeaderNameEnumeration
  implements Enumeration
{
  final DorbevelHttpServletRequest request;
  private int    offset;
  private byte[] data;

  private Object nextName;


  public boolean hasMoreElements()
  {
    return nextName!=null;
  }

  public Object nextElement()
  {
    Object result = nextName;
    if(result==null)
      throw new NoSuchElementException();
    advance();
    return result;
  }

  protected void advance()
  {
    // The length takes two bytes, low byte first, and spans the whole entry, length bytes
    // included: bytes 0x0C 0x00 give 12, and a zero length ends the list.
    int len = (0xFF&(int)(char)data[offset]) + ((int)data[offset+1])*256;

    if(len==0)
      nextName = null;
    else
    {
      try
      {
        int idx = offset+2;
        while(data[idx++]!=':');

        // The name is the bytes between the length and the first ':'.
        String s = new String(data, offset+2, idx-offset-3).toUpperCase();
        offset+=len;

        nextName = s;
      }
      catch(ArrayIndexOutOfBoundsException x)
      {
        // tried to parse corrupted data
        nextName = null;
      }
    }
  }

  public HeaderNameEnumeration(DorbevelHttpServletRequest request, byte[] array, int offset)
  {
    this.request = request;
    data = array;
    this.offset = offset;
    advance();
  }
}
