/*
 * Holds one archive entry's bytes and last-modified time together with the MemoryArchive it
 * belongs to; the constructor sets all three.
 */
package com.dorbevel;

import com.dorbevel.zip.MemoryArchive;

public class ArchiveEntry {
  
  public byte[] data;

  public long lastModified;
  final MemoryArchive archive;

  public ArchiveEntry( MemoryArchive archive, byte[] data, long lastModified ) {
    this.archive = archive;
    this.data = data;
    this.lastModified = lastModified;
  }

}
