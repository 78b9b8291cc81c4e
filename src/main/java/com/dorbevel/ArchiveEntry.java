package com.dorbevel;

import com.dorbevel.zip.MemoryArchive;

/**
 * Holds an entry's bytes and modification time. The owning archive is fixed when the entry is
 * built.
 */
public class ArchiveEntry
{
    public byte[] data;
    public long lastModified;
    final MemoryArchive archive;

    public ArchiveEntry(MemoryArchive memoryarchive, byte[] abyte0, long l)
    {
        archive = memoryarchive;
        data = abyte0;
        lastModified = l;
    }
}
