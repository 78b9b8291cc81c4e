/*
 * Pairs an archive entry's raw bytes and last-modified time with the MemoryArchive that owns it,
 * all given through the one constructor.
 */
package com.dorbevel;

import com.dorbevel.zip.MemoryArchive;

public class ArchiveEntry
{
    public byte[] data;
    public long lastModified;
    final MemoryArchive archive;

    public ArchiveEntry(MemoryArchive archive, byte[] data, long lastModified)
    {
        this.archive = archive;
        this.data = data;
        this.lastModified = lastModified;
    }
}
