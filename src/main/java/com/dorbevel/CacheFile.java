/*
 * Holds one cache entry's bytes (data, key, header, trailer, digest) with its backing file, and
 * also acts as a filename filter for sibling files named like that file plus '_' and two index
 * characters. getFileByIndex takes the filter lock, sets the static prefix and suffix from this
 * entry's file name, and lists the parent directory through the shared filter. It then decodes
 * each match's two index characters into an int. The arrays are cached behind flag bit 2, so later
 * calls only search them.
 */
package com.dorbevel;

import java.io.File;
import java.io.FilenameFilter;

/*===========================================================================
  CacheFile
  ===========================================================================*/

public class CacheFile implements FilenameFilter {

  public File file;
  public int version;
  public long sequence;
  public long length;
  public byte[] data;
  public byte[] digest;
  public byte[] keyBytes;
  public byte[] headerBytes;
  public byte[] trailerBytes;
  public File[] files;
  public int[] fileIndices;
  public byte flags;
  /**
   * Static and shared by every instance; read by accept and valid only while getFileByIndex holds
   * the lock on filter.
   */
  private static String namePrefix;
  private static String nameSuffix;
  private static CacheFile filter = new CacheFile();

  public String toString() {
    return file.toString();
  }

  public boolean accept(File dir, String name) {
    int nl = name.length();
    // Expected length is prefix, '_', two index characters and suffix, e.g. prefix "data" and
    // suffix ".bin" give 4 + 3 + 4 = 11, as in "data_ab.bin".
    int cl = namePrefix.length() + 3 + ((nameSuffix != null) ? nameSuffix.length() : 0);
    if (nl != cl) {
      return false;
    }
    if (!name.startsWith(namePrefix)) {
      return false;
    }
    if ((nameSuffix != null) && !name.endsWith(nameSuffix)) {
      return false;
    }
    // The '_' must sit right before the two index characters.
    if (name.charAt(name.length() - 3 - ((nameSuffix != null) ? nameSuffix.length() : 0)) != '_') {
      return false;
    }
    return true;
  }

  public File getFileByIndex(int index) {
    // Bit 2 is set before listing, so the directory is scanned at most once per instance; an empty
    // or failed listing leaves files null and later calls return null at once.
    if ((flags & 2) == 0) {
      flags |= 2;
      String n = file.getPath();
      int x;

      synchronized (filter) {
        x = n.lastIndexOf('.');
        // A dot that comes before the last separator belongs to a directory name, not an
        // extension.
        if (x < n.lastIndexOf(File.separatorChar)) x = -1;
        if (x < 0) {
          namePrefix = n.substring(n.lastIndexOf(File.separatorChar) + 1);
          nameSuffix = null;
        } else {
          namePrefix = n.substring(n.lastIndexOf(File.separatorChar) + 1, x);
          nameSuffix = n.substring(x);
        }
        files = file.getParentFile().listFiles(filter);
      }
      if (files == null || files.length == 0) {
        files = null;
        return null;
      }
      fileIndices = new int[files.length];
      // The index is encoded in the two characters following '_' just before the extension
      for (int i = 0; i < files.length; i++) {
        String name = files[i].getPath();
        int nl = name.length();
        x = name.lastIndexOf('.');
        if (x < name.lastIndexOf(File.separatorChar)) x = -1;
        if (x < 0) {
          if (nl < 3 || name.charAt(nl - 3) != '_') {
            fileIndices[i] = -1;
          } else {
            // The two characters form a 16-bit index, high character first, e.g. "x_AB" gives 65 *
            // 256 + 66 = 16706.
            fileIndices[i] = (name.charAt(nl - 2) << 8) + name.charAt(nl - 1);
          }
        } else {
          if (x < 3 || name.charAt(x - 3) != '_') {
            fileIndices[i] = -1;
          } else {
            fileIndices[i] = (name.charAt(x - 2) << 8) + name.charAt(x - 1);
          }
        }
      }
    }
    if (files == null) {
      return null;
    }
    // Linear search; if two files decode to the same index, the first listed wins.
    for (int i = 0; i < files.length; i++) {
      if (fileIndices[i] == index) {
        return files[i];
      }
    }
    return null;
  }

  /**
   * Used only to build the shared filter instance.
   */
  private CacheFile() {
  }

  public CacheFile(long sequence, byte[] data, byte[] keyBytes, byte[] headerBytes, byte[] trailerBytes, byte[] digest, File file, int version) {
    this.keyBytes = keyBytes;
    this.headerBytes = headerBytes;
    this.trailerBytes = trailerBytes;
    this.sequence = sequence;
    this.data = data;
    this.digest = digest;
    this.file = file;
    this.version = version;
  }
}
