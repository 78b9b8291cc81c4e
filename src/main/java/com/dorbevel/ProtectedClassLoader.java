/*
 * Archive class loader that refuses class bytes referring to any of a set of protected class
 * names. checkClassBytes first scans the raw bytes for each name as a cheap filter, and only on a
 * hit parses the class file with a lazily created ClassFileCodec and looks for the name among its
 * UTF-8 constants, throwing AccessControlException if found. A null name list disables the check.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.security.AccessControlException;
import java.security.ProtectionDomain;
import java.util.List;

import javax.naming.Context;

public class ProtectedClassLoader extends ArchiveClassLoader
{
  private ByteString[] protectedClassNames;
  private ClassFileCodec classInfoCache;

  protected void checkClassBytes(String className, byte[] bytes, int offset, int length)
    throws ClassFormatError, AccessControlException, IOException
  {
    if (this.protectedClassNames != null)
    {
      boolean found = false;

      int end = offset + length;

      // quick raw byte scan before parsing the class file
      for (int k = 0; k < this.protectedClassNames.length; k++)
      {
        ByteString protectedName = this.protectedClassNames[k];

        // Candidate positions are those matching the name's first byte; the inner loop then
        // compares the remaining bytes.
        byte first = protectedName.data[protectedName.offset];
        // Bounds the scan so a full comparison starting at m never reads past offset + length.
        end = offset + length - protectedName.length;

        for (int m = offset; m < end; m++)
        {
          if (bytes[m] != first) {
            continue;
          }
          int n;
          for (n = 0; n < protectedName.length; n++) {
            if (bytes[(m + n)] != protectedName.data[(protectedName.offset + n)]) {
              break;
            }
          }
          // n reaches the full length only when every byte matched.
          if (n == protectedName.length)
          {
            found = true;
            break;
          }

        }

        if (found) {
          break;
        }
      }
      if (found)
      {
        // The codec is created on the first hit and reused by later checks on this loader.
        if (this.classInfoCache == null) {
          this.classInfoCache = new ClassFileCodec();
        }
        // A raw match can be coincidental, so the parsed constant pool decides whether the name is
        // really referenced.
        this.classInfoCache.readClass(className, new DataInputStream(new ByteArrayInputStream(bytes, offset, length)), null, 1, false);

        for (int k = 0; k < this.protectedClassNames.length; k++)
        {
          if (this.classInfoCache.findMatchingUtf8(this.protectedClassNames[k]) != null)
          {
            // The message shows the matched constant with slashes turned into dots, e.g. com/x/Y
            // as com.x.Y.
            throw new AccessControlException(new StringBuffer().append("Class ").append(className).append(" attempted to access a protected class (").append(((ByteString)this.classInfoCache.findMatchingUtf8(this.protectedClassNames[k]).clone()).replace('/', '.')).append(')').toString());
          }
        }
      }
    }
  }

  public ProtectedClassLoader(ClassLoader parent, Context[] contexts, List archives, ProtectionDomain domain, ByteString[] protectedNames)
  {
    super(parent, contexts, archives, domain);

    this.protectedClassNames = protectedNames;
  }
}
