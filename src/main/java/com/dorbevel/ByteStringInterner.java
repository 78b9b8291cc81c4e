/*
 * Hands out one shared ByteString per distinct byte sequence, all backed by a single growing
 * buffer. The overloads wrap their input in a HashedByteString for intern(ByteString), which
 * checks the map first, then reuses an equal run already in the buffer, and otherwise appends the
 * bytes. The caller's key is repointed into the buffer and mapped to itself; reset drops only the
 * map, keeping the buffer and usedLength.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;
import com.dorbevel.util.HashedByteString;

import java.util.HashMap;
import java.util.Map;

public class ByteStringInterner
{
  public ByteString intern(String s)
  {
    return intern(new HashedByteString(s));
  }

  public ByteString intern(byte[] b)
  {
    return intern(new HashedByteString(b, 0, b.length));
  }

  public int getUsedLength()
  {
    return usedLength;
  }

  public ByteString intern(byte[] b, int offset, int len)
  {
    return intern(new HashedByteString(b, offset, len));
  }

  public ByteString intern(ByteString key)
  {
    ByteString entry = interned == null ? null : (ByteString)interned.get(key);
    if(entry != null) return entry;

    byte[] b = buffer;

    boolean found = false;
    if(key.length != 0)
        for(int searchLoc = 0; searchLoc < usedLength - key.length; searchLoc++)
        {
          if(b[searchLoc] == key.data[key.offset] && ByteArrays.regionMatches(b, searchLoc, key.length, key.data, key.offset, key.length))
          {
            found = true;
            key.data = b;
            key.offset = searchLoc;
            break;
          }
        }
    else
    {
      // An empty key is kept as it is and never points into the buffer.
      found = true;
    }

    if(!found)
    {
      // Grows in 100-byte steps until the key fits: with 100 bytes, 90 used and a 250-byte key,
      // capacity goes to 200, 300, then 400, copying each time.
      while(usedLength + key.length > b.length)
      {
        byte[] nb = new byte[b.length + 100];
        System.arraycopy(b, 0, nb, 0, b.length);
        b = nb;
        buffer = nb;
      }

      System.arraycopy(key.data, key.offset, b, usedLength, key.length);
      key.offset = usedLength;
      key.data = b;
      usedLength += key.length;
    }

    if(interned == null) interned = new HashMap();
    interned.put(key, key);

    return key;
  }

  public synchronized void reset()
  {
    interned = null;
  }

  private Map interned;
  private byte[] buffer;
  private int usedLength;

  private final void allocateBuffer()
  {
    buffer = new byte[100];
  }

  public ByteStringInterner()
  {
    allocateBuffer();
  }
}
