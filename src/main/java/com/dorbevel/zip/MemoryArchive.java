/*
 * Keeps a ZIP archive as the region [start, end) of a byte array and answers lookups, reads, sizes
 * and times of its entries by parsing the local and central headers in place. Lookups use a
 * 256-slot hash that maps name-derived keys to local-header offsets. buildIndex fills it on first
 * use, first from the central directory. If that walk fails, it re-encodes the archive with
 * java.util.zip when needsRepair finds it irregular, then scans local headers one by one. Entries
 * added by putEntry wait in a pending map that every lookup checks before the archive.
 * flushEntries, also run by toByteString, writes the kept and pending entries into a new archive
 * and installs it with setData, which drops the index so it is rebuilt lazily.
 */
package com.dorbevel.zip;

import com.dorbevel.ArchiveEntry;
import com.dorbevel.ByteWriter;
import com.dorbevel.SystemProperties;
import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MemoryArchive implements Serializable {

    /**
     * Read once when the class is initialised. When set, both local-header scans step through
     * deflated entries that have flag bit 3 by calling dumpDeflateBlock, instead of treating such
     * entries as unusable.
     */
    private static final boolean debugEnabled =
            SystemProperties.getBooleanProperty("zip.debug", false);

    /**
     * Replaces the archive region and discards both the index and any pending entries, so the next
     * lookup rebuilds the index from the new bytes.
     */
    public void setData(byte[] archiveData, int start, int length) {
        this.archiveData = archiveData;
        this.start = start;
        this.end = start + length;
        this.hash = null;
        this.newEntries = null;
    }

    /**
     * Builds the key-to-offset index from the central directory, and falls back to a local-header
     * scan when that walk reports an error.
     */
    public void buildIndex() {
        // The table must exist before indexCentralDirectory runs, because that method writes into
        // it directly.
        hash = new int[256][];
        String error = indexCentralDirectory();

        if (error == null) {
            return;
        } else {
            // A fresh table throws away whatever part of the central directory was indexed before
            // the error.
            hash = new int[256][];
            if (needsRepair()) {
                try {
                    CRC32 crc = null;
                    byte[] buffer = new byte[32768];
                    ByteWriter out = new ByteWriter();
                    // Decodes every entry of the current region and writes it into a new archive,
                    // so the later scan walks bytes laid out by ZipOutputStream.
                    ZipInputStream zin = new ZipInputStream(
                            new ByteArrayInputStream(
                                    archiveData, start, end - start));
                    ZipOutputStream zos = new ZipOutputStream(out);
                    for (ZipEntry ze = zin.getNextEntry(); ze != null;
                            ze = zin.getNextEntry()) {
                        // Only the name, a positive time and a known size are carried over. The
                        // new entry otherwise takes ZipOutputStream's default method.
                        ZipEntry zn = new ZipEntry(ze.getName());
                        if (ze.getTime() > 0) {
                            zn.setTime(ze.getTime());
                        }
                        if (ze.getSize() >= 0) {
                            zn.setSize(ze.getSize());
                        } else {
                            // A directory with an unknown size is written as an empty STORED
                            // entry. ZipOutputStream needs size, compressed size and CRC set
                            // before putNextEntry for STORED entries.
                            if (ze.isDirectory()) {
                                if (crc == null) {
                                    crc = new CRC32();
                                } else {
                                    crc.reset();
                                }
                                // Updating with zero bytes leaves the CRC of empty content.
                                crc.update(buffer, 0, 0);
                                zn.setMethod(ZipEntry.STORED);
                                zn.setSize(0);
                                zn.setCompressedSize(0);
                                zn.setCrc(crc.getValue());
                                zos.putNextEntry(zn);
                                continue;
                            }
                        }
                        int len = 0;
                        // With an unknown size, the whole entry is read into memory so that its
                        // size and CRC are known before it is written as STORED.
                        if (ze.getSize() < 0) {
                            len = zin.read(buffer, 0, buffer.length);

                            // Nothing to read: the entry is written empty with the default method.
                            if (len < 0) {
                                zn.setSize(0);
                                zos.putNextEntry(zn);
                                continue;
                            }
                            int count = 0;
                            // The buffer doubles whenever it is full, for example 32768 to 65536
                            // bytes. The grown buffer is kept for later entries.
                            while (true) {
                                if (len < buffer.length) {
                                    count = zin.read(
                                            buffer, len, buffer.length - len);
                                    if (count == -1) {
                                        break;
                                    }
                                    len += count;
                                } else {
                                    byte[] b = new byte[buffer.length * 2];
                                    System.arraycopy(
                                            buffer, 0, b, 0, buffer.length);
                                    buffer = b;
                                }
                            }
                            zn.setSize(len);
                            zn.setMethod(ZipEntry.STORED);
                            zn.setCompressedSize(len);
                            if (crc == null) {
                                crc = new CRC32();
                            } else {
                                crc.reset();
                            }
                            crc.update(buffer, 0, len);
                            zn.setCrc(crc.getValue());
                            zos.putNextEntry(zn);
                            zos.write(buffer, 0, len);
                            continue;
                        }
                        // An entry with a known size is streamed through in buffer-sized chunks.
                        zos.putNextEntry(zn);
                        if (len > 0) {
                            zos.write(buffer, 0, len);
                        }
                        while (true) {
                            len = zin.read(buffer, 0, buffer.length);
                            if (len < 0) {
                                break;
                            }
                            zos.write(buffer, 0, len);
                        }
                    }
                    // Closing writes the central directory. The bytes are taken only after that.
                    zos.close();
                    ByteString data = out.toByteString();
                    // The region is replaced only after a complete rewrite. An IOException
                    // anywhere above leaves the old bytes in place.
                    archiveData = data.data;
                    start = data.offset;
                    end = data.end();
                } catch (IOException e) {
                }
            }

            // Read after any repair, so the scan sees the rewritten bytes.
            byte[] data = archiveData;
            int seek = start;
            int epos;
            int ecen;
            int csize = 0;
            int ucsize = 0;
            int fnlen = 0;
            int exlen = 0;
            int method = 0;
            int flags = 0;
            int bits = 0;
            int slot = 0;
            boolean pureStore = false;

            // Walks local headers from the start. Each header whose fields pass the checks is
            // indexed by its offset epos, and after any inconsistency the scan resyncs on the next
            // "PK\3\4" signature.
            main:
            while (seek < end) {
                epos = seek;

                // The compare stops at the first mismatching byte. The search then continues from
                // that point, and epos is moved to the found header.
                if (data[seek++] == (byte) 0x50
                        && data[seek++] == (byte) 0x4b
                        && data[seek++] == (byte) 0x03
                        && data[seek++] == (byte) 0x04) {
                    // ok
                } else {
                    seek = indexOfLocalHeader(data, end, seek);
                    // No signature, or one within the last ten bytes of the region, ends the scan.
                    if (seek < 0 || seek >= end - 10) {
                        break main;
                    }
                    epos = seek;
                    seek += 4;
                }
                // Skips the version field. Flags sit at header offset 6 and method at offset 8.
                seek += 2;
                flags = (0xff & (char) data[seek++])
                        + ((0xff & (char) data[seek++]) << 8);
                method = (0xff & (char) data[seek++])
                        + ((0xff & (char) data[seek++]) << 8);
                // Skips time, date and CRC, which leaves seek on the compressed size at header
                // offset 18.
                seek += 8;
                // A method number above 8 is treated as garbage. The search restarts one byte past
                // this header.
                if (method > 8) {
                    seek = indexOfLocalHeader(data, end, epos + 1);
                    if (seek < 0 || seek >= end - 10) {
                        break main;
                    }
                    continue main;
                }
                csize = (0xff & (char) data[seek++])
                        + ((0xff & (char) data[seek++]) << 8)
                        + ((0xff & (char) data[seek++]) << 16)
                        + ((0xff & (char) data[seek++]) << 24);
                // A compressed size that runs past the region means this header is unusable.
                if (seek + csize > end) {
                    seek = indexOfLocalHeader(data, end, epos + 1);
                    if (seek < 0 || seek >= end - 10) {
                        break main;
                    }
                } else {
                    ucsize = (0xff & (char) data[seek++])
                            + ((0xff & (char) data[seek++]) << 8)
                            + ((0xff & (char) data[seek++]) << 16)
                            + ((0xff & (char) data[seek++]) << 24);
                    fnlen = (0xff & (char) data[seek++])
                            + ((0xff & (char) data[seek++]) << 8);
                    // File name lengths above 512 are rejected as a sign of a false header.
                    if (fnlen > 512) {
                        seek = indexOfLocalHeader(data, end, epos + 1);
                        if (seek < 0 || seek >= end - 10) {
                            break main;
                        }
                    } else {
                        exlen = (0xff & (char) data[seek++])
                                + ((0xff & (char) data[seek++]) << 8);
                        // Flag bit 3 (value 8) means the sizes in the local header cannot be used
                        // to skip the data.
                        pureStore = (flags & 8) != 0;
                        bits = 0;
                        // The key combines every second name byte, starting two before the end and
                        // going backwards, shifting left one bit each step. For "abc", only 'b' is
                        // used, so the key is 98. A one-byte name gives 0.
                        for (ecen = seek + fnlen - 2; ecen >= seek; ecen -= 2) {
                            bits = (bits << 1) + data[ecen];
                        }
                        // Zero marks an empty pair in a slot, so a computed key of 0 is stored as
                        // 1. findEntry applies the same substitution.
                        if (bits == 0) {
                            bits = 1;
                        }
                        // Each slot holds (key, offset) pairs. A new slot of four ints takes the
                        // first pair, leaving the second pair zero.
                        slot = bits & 0xff;
                        if (hash[slot] == null) {
                            hash[slot] = new int[4];
                            hash[slot][0] = bits;
                            hash[slot][1] = epos;
                        } else if (0 == hash[slot][hash[slot].length - 2]) {
                            hash[slot][hash[slot].length - 2] = bits;
                            hash[slot][hash[slot].length - 1] = epos;
                        } else {
                            // A full slot grows by four ints. The new pair goes into the first
                            // added pair and the last pair stays empty for the next insert. For
                            // example, [k1,p1,k2,p2] becomes [k1,p1,k2,p2,k3,p3,0,0].
                            int[] n = new int[hash[slot].length + 4];
                            System.arraycopy(hash[slot], 0, n, 0,
                                    hash[slot].length);
                            hash[slot] = n;
                            hash[slot][n.length - 4] = bits;
                            hash[slot][n.length - 3] = epos;
                        }
                        // Jumps over the name and extra field to the entry data.
                        seek += fnlen + exlen;
                        if (seek >= end) {
                            seek = indexOfLocalHeader(data, end, epos + 1);
                            if (seek < 0 || seek >= end - 10) {
                                break main;
                            }
                        } else if (pureStore) {
                            switch (method) {
                                case ZipEntry.STORED:
                                    // A STORED entry is skipped by its uncompressed size from the
                                    // header.
                                    seek += ucsize;
                                    continue main;
                                case ZipEntry.DEFLATED:
                                    if (debugEnabled) {
                                        seek = dumpDeflateBlock(data, seek);
                                        continue main;
                                    }
                                    break;
                            }
                            // No usable size for this entry: look for the next header
                            seek = indexOfLocalHeader(data, end, seek);
                            if (seek < 0 || seek >= end - 10) {
                                break main;
                            }
                        } else {
                            // Without flag bit 3, the compressed size must land exactly on the
                            // next signature. Otherwise the scan resyncs from one byte past this
                            // header.
                            seek += csize;
                            if (seek + 3 < end && data[seek] == (byte) 0x50
                                    && data[seek + 1] == (byte) 0x4b
                                    && data[seek + 2] == (byte) 0x03
                                    && data[seek + 3] == (byte) 0x04) {
                                // ok
                            } else {
                                seek = indexOfLocalHeader(data, end, epos + 1);
                                if (seek < 0 || seek >= end - 10) {
                                    break main;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks local headers back to back from the start. It returns true at the first irregularity.
     * It returns false when the walk runs off the region, or when no further local header follows
     * the last entry's data.
     */
    public boolean needsRepair() {
        byte[] data = archiveData;
        int seek = start;
        int nameStart;
        boolean pureStore = false;
        int csize = 0;
        int ucsize = 0;
        int fnlen = 0;
        int exlen = 0;
        int method = 0;
        int flags = 0;

        main:
        while (seek < end) {
            if (data[seek++] == (byte) 0x50
                    && data[seek++] == (byte) 0x4b
                    && data[seek++] == (byte) 0x03
                    && data[seek++] == (byte) 0x04) {
                // ok
            } else {
                // Any gap or foreign bytes where a header is expected counts as damage.
                return true;
            }
            seek += 2;
            flags = (0xff & (char) data[seek++])
                    + ((0xff & (char) data[seek++]) << 8);
            method = (0xff & (char) data[seek++])
                    + ((0xff & (char) data[seek++]) << 8);
            // Same method limit as the fallback scan in buildIndex.
            if (method > 8) {
                return true;
            }
            seek += 8;
            csize = (0xff & (char) data[seek++])
                    + ((0xff & (char) data[seek++]) << 8)
                    + ((0xff & (char) data[seek++]) << 16)
                    + ((0xff & (char) data[seek++]) << 24);
            // The compressed size must fit inside the region.
            if (seek + csize > end) {
                return true;
            } else {
                ucsize = (0xff & (char) data[seek++])
                        + ((0xff & (char) data[seek++]) << 8)
                        + ((0xff & (char) data[seek++]) << 16)
                        + ((0xff & (char) data[seek++]) << 24);
                fnlen = (0xff & (char) data[seek++])
                        + ((0xff & (char) data[seek++]) << 8);
                // Same name-length cap as the fallback scan.
                if (fnlen > 512) {
                    return true;
                } else {
                    exlen = (0xff & (char) data[seek++])
                            + ((0xff & (char) data[seek++]) << 8);
                    pureStore = (flags & 8) != 0;
                    nameStart = seek;
                    seek += fnlen + exlen;
                    // Name and extra field must end before the region does.
                    if (seek >= end) {
                        return true;
                    } else {
                        // nameStart + fnlen - 1 is the last byte of the name, so a trailing '/'
                        // marks a directory.
                        if (data[nameStart + fnlen - 1] == '/'
                                && pureStore) {
                            // Directory entry without sizes: scan for the next local header
                            pureStore = false;
                            // The sizes are zeroed so that the seek += csize below leaves seek on
                            // the header that was found, and the signature check then passes.
                            csize = 0;
                            ucsize = 0;
                            int skipped = 18;
                            // Starts the search 18 bytes past the name and extra field.
                            seek += 18;
                            while (seek < end - 3) {
                                if (data[seek] == (byte) 0x50
                                        && data[seek + 1] == (byte) 0x4b
                                        && data[seek + 2] == (byte) 0x3
                                        && data[seek + 3] == (byte) 0x4) {
                                    break;
                                }
                                skipped++;
                                seek++;
                            }
                        }
                        // With flag bit 3, only a STORED entry can be skipped, using ucsize,
                        // unless debugging walks the deflate stream. Any other case needs repair.
                        if (pureStore) {
                            switch (method) {
                                case ZipEntry.STORED:
                                    seek += ucsize;
                                    continue main;
                                case ZipEntry.DEFLATED:
                                    if (debugEnabled) {
                                        seek = dumpDeflateBlock(data, seek);
                                        continue main;
                                    } else {
                                        return true;
                                    }
                            }
                            return true;
                        }
                        // Without flag bit 3, the compressed size must lead straight to the next
                        // local header.
                        seek += csize;
                        if (seek + 3 < end && data[seek] == (byte) 0x50
                                && data[seek + 1] == (byte) 0x4b
                                && data[seek + 2] == (byte) 0x03
                                && data[seek + 3] == (byte) 0x04) {
                        } else {
                            // If a local header appears further on, there was a gap, so the
                            // archive needs repair. If none appears, the loop is left and false is
                            // returned. This is the normal case after the last entry, because
                            // central directory headers start with "PK\1\2".
                            while (seek < end - 3) {
                                if (data[seek] == (byte) 0x50
                                        && data[seek + 1] == (byte) 0x4b
                                        && data[seek + 2] == (byte) 0x03
                                        && data[seek + 3] == (byte) 0x04) {
                                    break;
                                }
                                seek++;
                            }
                            if (seek < end - 3) {
                                return true;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first offset at or after pos where "PK\3\4" starts, or -1. Because i stays below
     * end - 4, a signature must leave at least one byte after it.
     */
    public static int indexOfLocalHeader(byte[] data, int end, int pos) {
        for (int i = pos; i < end - 4; i++) {
            if (data[i] == (byte) 0x50 && data[i + 1] == (byte) 0x4b
                    && data[i + 2] == (byte) 0x3
                    && data[i + 3] == (byte) 0x4) {
                return i;
            }
        }
        return -1;
    }

    // Debug dump of the first deflate block header.
    public int dumpDeflateBlock(byte[] data, int pos) {
        // Sets the readBits5 and readBits4 cursor to the block's first byte. bitShift is not reset
        // here, so it keeps its value from earlier reads.
        this.readPos = pos;
        int lenlen = 0;
        int distlen = 0;
        byte header = 0;
        int nextevent;
        int length = 0;
        do {
            // In the deflate format, bit 0 of the first byte flags the final block and bits 1-2
            // give the block type.
            header = data[pos++];
            nextevent = (0x1 & header);
            int blocktype = (0x6 & header) >> 1;
            switch (blocktype) {
                case 0:   // zlib_STORED
                    // Reads two bytes as a little-endian length and one more byte, then jumps over
                    // length bytes.
                    length = (0xff & (char) data[pos++])
                             + ((0xff & (char) data[pos++]) << 8);
                    int count = (0xff & (char) data[pos++]);
                    System.out.println("Stored block length: " + length);
                    pos += length;
                    break;

                // Prints the next byte and advances pos through the data.
                case 1:   // zlib_STATIC
                    header = data[pos++];
                    System.out.println("First byte: "
                            + Integer.toHexString(header));
                    while (pos < data.length && data[pos++] != 256) {
                    }
                    break;

                // The counts come from the bit cursor over archiveData, not from pos.
                case 2:   // zlib_DYNAMIC
                    System.out.println("Dynamic huffman...");
                    lenlen = this.readBits5() + 256;
                    distlen = this.readBits5() + 1;
                    int hclen = this.readBits4() + 3;
                    System.out.println("Literal code count: " + lenlen);
                    System.out.println("Dist code count: " + distlen);
                    System.out.println("Bit length code count: " + hclen);
                    break;

                // Block type 3 is reserved, and any other value cannot occur from a two-bit field.
                default:
                    throw new IllegalArgumentException(
                            "Illegal deflate blocktype: " + blocktype);
            }

            // Leaves the loop after the first block whatever the final flag says. The returned pos
            // becomes the caller's next scan position.
            break;
        } while (nextevent == 0);
        return pos;
    }

    /**
     * A pending name counts even when its data is null. Otherwise it falls through to the index
     * lookup, which may build the index.
     */
    public boolean containsEntry(String name) {
        return (newEntries != null && newEntries.containsKey(name)) || findEntry(name) >= 0;
    }

    /**
     * Returns the local-header offset of the named entry, or -1.
     */
    public int findEntry(String name) {
        if (hash == null) {
            buildIndex();
        }
        // Derives the same key as the index from the UTF-8 bytes of the name. Names whose keys
        // collide are told apart by the byte compare below.
        int bits = 0;
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        int fnlen = nameBytes.length;
        for (int ecen = fnlen - 2; ecen >= 0; ecen -= 2) {
            bits = (bits << 1) + nameBytes[ecen];
        }
        if (bits == 0) {
            bits = 1;
        }
        // The low eight bits pick the slot, so a key of 98 is looked up in slot 98.
        int[] hno = hash[bits & 0xff];
        if (hno == null) {
            return -1;
        }
        // Walks the (key, offset) pairs. Empty pairs have key 0, which never matches.
        for (int p = 0; p < hno.length; p += 2) {
            if (hno[p] == bits) {
                byte[] data = archiveData;
                // Offset 26 of a local header holds the file name length.
                int spos = hno[p + 1] + 26;
                int fln = (0xff & (char) data[spos])
                          + ((0xff & (char) data[spos + 1]) << 8);
                if (fln == fnlen) {
                    // Skips name length and extra length to the name at header offset 30.
                    spos = spos + 4;
                    int n = 0;
                    for (; n < fln && data[spos + n] == nameBytes[n];
                            n++) {
                    }
                    if (n == fln) {
                        // The first matching pair in slot order wins when a name occurs twice.
                        return hno[p + 1];
                    }
                }
            }
        }
        return -1;
    }

    /**
     * A pending entry wins over the archive copy. Otherwise a missing name gives null through
     * readEntryAt.
     */
    public ByteString readEntry(String name) throws IOException {
        if (newEntries != null) {
            ArchiveEntry a = (ArchiveEntry) newEntries.get(name);
            if (a != null) {
                return new ByteString(a.data);
            }
        }
        return readEntryAt(findEntry(name));
    }

    public ByteString readEntryAt(int pos) throws IOException {
        if (pos < 0) {
            return null;
        } else {
            // A local header is 30 bytes, so pos must leave room for it before any field is read.
            if (pos > end - 30) {
                throw new IOException("Entry header exceeds archive bounds");
            }
            // Method 0 (STORED) is returned as a view onto the archive bytes without decoding.
            int meth = ((0xff & (char) archiveData[pos + 8]))
                       + ((0xff & (char) archiveData[pos + 9]) << 8);
            if (meth == 0) {
                int f = ((0xff & (char) archiveData[pos + 26]))
                        + ((0xff & (char) archiveData[pos + 27]) << 8);
                int e = ((0xff & (char) archiveData[pos + 28]))
                        + ((0xff & (char) archiveData[pos + 29]) << 8);
                // The uncompressed size at header offset 22 is taken as the stored length.
                int s = ((0xff & (char) archiveData[pos + 22]))
                        + ((0xff & (char) archiveData[pos + 23]) << 8)
                        + ((0xff & (char) archiveData[pos + 24]) << 16)
                        + ((0xff & (char) archiveData[pos + 25]) << 24);
                int dataStart = pos + 30 + f + e;
                // The check is written as s > end - dataStart so that large sizes cannot overflow
                // dataStart + s.
                if (s < 0 || dataStart > end || s > end - dataStart) {
                    throw new IOException("Entry data exceeds archive bounds");
                }
                return new ByteString(archiveData, dataStart, s);
            } else {
                // A ZipInputStream starting at the local header decodes that one entry.
                ZipInputStream zin = new ZipInputStream(
                        new ByteArrayInputStream(
                                archiveData, pos, end - pos));
                if (zin.getNextEntry() == null) {
                    zin.close();
                    throw new IOException("No entry header at " + pos);
                }
                ByteString s = new ByteString(IOUtils.getContent(zin));
                zin.close();
                return s;
            }
        }
    }

    /**
     * Returns all indexed names in slot order, not archive order, followed by every pending name,
     * including names whose data is null.
     */
    public Collection listEntries() {
        if (hash == null) {
            buildIndex();
        }
        Collection v = new ArrayList();
        for (int i = 0; i < hash.length; i++) {
            if (hash[i] != null) {
                int[] hn = hash[i];
                for (int i2 = 0; i2 < hn.length; i2 += 2) {
                    // Pairs with key 0 are unused capacity.
                    if (hn[i2] != 0) {
                        int pos = hn[i2 + 1];
                        v.add(nameAt(pos));
                    }
                }
            }
        }
        if (newEntries != null) {
            // Removing before adding keeps one copy of each pending name, even when the archive
            // already has it.
            v.removeAll(newEntries.keySet());
            v.addAll(newEntries.keySet());
        }
        return v;
    }

    /**
     * Decodes the name at header offset 30 as UTF-8, using the length at offset 26.
     */
    public String nameAt(int pos) {
        int f = ((0xff & (char) archiveData[pos + 26]))
                + ((0xff & (char) archiveData[pos + 27]) << 8);
        return new String(archiveData, pos + 30, f, StandardCharsets.UTF_8);
    }

    /**
     * Data must be a byte[], or the cast throws ClassCastException. A later put for the same name
     * replaces the earlier one, and the archive bytes stay unchanged until flushEntries.
     */
    public void putEntry(String name, Object data, long lastModified)
            throws IOException {
        if (newEntries == null) {
            newEntries = new HashMap();
        }
        newEntries.put(name, new ArchiveEntry(this, (byte[]) data,
                lastModified));
    }

    /**
     * Rebuilds the archive: archive entries without a pending replacement first, then pending
     * entries with data.
     */
    public void flushEntries() throws IOException {
        if (newEntries != null && !newEntries.isEmpty()) {
            // The list includes pending names. They are skipped here, so their archive copies are
            // dropped.
            Iterator i = listEntries().iterator();
            ByteWriter out = new ByteWriter();
            ZipOutputStream zo = new ZipOutputStream(out);
            while (i.hasNext()) {
                String fn = i.next().toString();
                if (newEntries.containsKey(fn)) {
                    continue;
                }
                ZipEntry ze = new ZipEntry(fn);
                // A trailing '/' marks a directory, which is written with no data and no size.
                boolean dir = fn.endsWith("/");
                // Time and content are read from the current archive before the new one replaces
                // it.
                long time = this.getEntryTime(fn);
                ByteString bs = dir ? null : this.readEntry(fn);

                if (time > 0) {
                    ze.setTime(time);
                }
                if (!dir) {
                    ze.setSize(bs.length);
                }
                zo.putNextEntry(ze);
                if (!dir) {
                    zo.write(bs.data, bs.offset, bs.length);
                }
                zo.closeEntry();
            }
            // Pending entries are written after the kept ones.
            Iterator papi = newEntries.entrySet().iterator();
            while (papi.hasNext()) {
                Map.Entry e = (Map.Entry) papi.next();
                String fn = (String) e.getKey();
                ArchiveEntry ae = (ArchiveEntry) e.getValue();
                // A null entry, as unbind puts, is removed: it is not written.
                if (ae.data == null) {
                    continue;
                }

                ZipEntry ze = new ZipEntry(fn);
                boolean dir = fn.endsWith("/");
                long time = ae.lastModified;
                byte[] b = dir ? null : ae.data;

                if (time > 0) {
                    ze.setTime(time);
                }
                if (!dir) {
                    ze.setSize(b.length);
                }
                zo.putNextEntry(ze);
                if (!dir) {
                    zo.write(b, 0, b.length);
                }
                zo.closeEntry();
            }
            zo.close();
            zo.flush();
            ByteString bs = out.toByteString();
            // Cleared before setData, which also drops the index, so the next lookup indexes the
            // rewritten bytes.
            newEntries = null;
            this.setData(bs.data, bs.offset, bs.length);
        } else {
            // An empty map is reset to null, so later checks see no pending entries.
            newEntries = null;
        }
    }

    /**
     * Pending entries are flushed first, so the returned bytes include them.
     */
    public ByteString toByteString() throws IOException {
        if (newEntries != null && !newEntries.isEmpty()) {
            flushEntries();
        }
        // Wraps the current region rather than building a new array here.
        return new ByteString(archiveData, start, end - start);
    }

    /**
     * A pending entry's own time wins. Otherwise the time comes from the local header, or 0 if the
     * name is missing.
     */
    public long getEntryTime(String name) throws IOException {
        if (newEntries != null) {
            ArchiveEntry a = (ArchiveEntry) newEntries.get(name);
            if (a != null) {
                return a.lastModified;
            }
        }
        return getEntryTimeAt(findEntry(name));
    }

    public long getEntryTimeAt(int pos) throws IOException {
        if (pos < 0) {
            return 0L;
        } else {
            // The DOS time is at header offset 10 and the date at offset 12, both little-endian.
            int time = ((0xff & (char) archiveData[pos + 10]))
                       + ((0xff & (char) archiveData[pos + 11]) << 8);
            int date = ((0xff & (char) archiveData[pos + 12]))
                       + ((0xff & (char) archiveData[pos + 13]) << 8);
            // Date bits: day in 0-4, month in 5-8, years since 1980 in 9-15. Calendar months start
            // at 0, hence the minus one.
            int day = date & 0x1f;
            int month = ((date & 0x1e0) / 0x20) - 1;
            int year = ((date & 0xfe00) / 0x200) + 1980;
            // Time bits: hour in 11-15, minute in 5-10, seconds/2 in 0-4. For example, 0x6A2F
            // gives 13:17:30.
            int hour = (time & 0xf800) / 0x800;
            int minute = (time & 0x7e0) / 0x20;
            int second = (time & 0x1f) * 2;

            // Interpreted in the default time zone, with milliseconds cleared.
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.set(java.util.Calendar.MILLISECOND, 0);
            c.set(java.util.Calendar.YEAR, year);
            c.set(java.util.Calendar.MONTH, month);
            c.set(java.util.Calendar.DAY_OF_MONTH, day);
            c.set(java.util.Calendar.HOUR_OF_DAY, hour);
            c.set(java.util.Calendar.MINUTE, minute);
            c.set(java.util.Calendar.SECOND, second);
            return c.getTime().getTime();
        }
    }

    /**
     * True when an indexed entry's name starts with the given name followed by '/'. "docs" matches
     * "docs/" or "docs/a.txt" but not "docsx/". Pending entries are not checked.
     */
    public boolean hasDirectory(String name) {
        byte[] data;
        int spos;
        int fln;
        int i;
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        int len = nameBytes.length;
        if (hash == null) {
            buildIndex();
        }
        data = archiveData;
        for (i = 0; i < hash.length; i++) {
            if (hash[i] != null) {
                int[] hn = hash[i];
                for (int i2 = 0; i2 < hn.length; i2 += 2) {
                    if (hn[i2] != 0) {
                        spos = hn[i2 + 1];
                        fln = (0xff & (char) data[spos + 26])
                              + ((0xff & (char) data[spos + 27]) << 8);
                        spos += 30;
                        // Requiring fln > len keeps the '/' check and the prefix compare inside
                        // the stored name.
                        if (fln > len && data[spos + len] == '/') {
                            int n = 0;
                            while (n < len
                                    && data[spos + n] == nameBytes[n]) {
                                n++;
                            }
                            if (n == len) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    public int getEntrySize(String name) throws IOException {
        if (newEntries != null) {
            ArchiveEntry a = (ArchiveEntry) newEntries.get(name);
            if (a != null) {
                // A pending entry reports its byte length.
                return a.data.length;
            }
        }
        int pos = findEntry(name);
        if (pos < 0) {
            return 0;
        }
        // The uncompressed size at header offset 22 is used when it is positive. Otherwise the
        // entry is read in full and measured.
        int s = ((0xff & (char) archiveData[pos + 22]))
                + ((0xff & (char) archiveData[pos + 23]) << 8)
                + ((0xff & (char) archiveData[pos + 24]) << 16)
                + ((0xff & (char) archiveData[pos + 25]) << 24);
        return s > 0 ? s : readEntry(name).size();
    }

    /**
     * Returns the absolute offset of the first central directory header, or end for an empty
     * region.
     */
    public int findCentralDirectory() throws IOException {
        if (start == end) {
            return end;
        }
        int p;
        int q;
        // The end record must be the last bytes, with a zero comment length, because its fields
        // are read at fixed distances from end.
        if (archiveData[end - 1] != 0 || archiveData[end - 2] != 0) {
            throw new IOException("Global comment wasnt zero "
                                  + "length, unreadable archive");
        }
        // With no comment, the four bytes at end - 6 hold the central directory offset, relative
        // to the archive start.
        p = end - 6;
        q = ((0xff & (char) archiveData[p++]))
                + ((0xff & (char) archiveData[p++]) << 8)
                + ((0xff & (char) archiveData[p++]) << 16)
                + ((0xff & (char) archiveData[p]) << 24);
        return start + q;
    }

    /**
     * Returns five bits at bit offset bitShift of archiveData[readPos] and leaves bitShift at
     * (bitShift + 5) mod 8. readPos moves on once the read reaches or crosses the end of the byte.
     * Past offset 3, the high bits of the current byte are shifted left and the low bits of the
     * next byte are added below them.
     */
    protected int readBits5() {
        int b;
        switch (bitShift) {
            case 0:
                b = 0x1f & ((char) archiveData[readPos]);
                bitShift = 5;
                break;
            case 1:
                b = 0x1f & (((char) archiveData[readPos]) >> 1);
                bitShift = 6;
                break;
            case 2:
                b = 0x1f & (((char) archiveData[readPos]) >> 2);
                bitShift = 7;
                break;
            case 3:
                b = 0x1f & (((char) archiveData[readPos++]) >> 3);
                bitShift = 0;
                break;
            case 4:
                b = ((0x1f & (((char) archiveData[readPos++]) >> 4)) << 1)
                    + (0x1 & ((char) archiveData[readPos]));
                bitShift = 1;
                break;
            case 5:
                b = ((0x1f & (((char) archiveData[readPos++]) >> 5)) << 2)
                    + (0x3 & ((char) archiveData[readPos]));
                bitShift = 2;
                break;
            case 6:
                b = ((0x1f & (((char) archiveData[readPos++]) >> 6)) << 3)
                    + (0x7 & ((char) archiveData[readPos]));
                bitShift = 3;
                break;
            case 7:
            default:
                b = ((0x1f & (((char) archiveData[readPos++]) >> 7)) << 4)
                    + (0xf & ((char) archiveData[readPos]));
                bitShift = 4;
                break;
        }
        return b;
    }

    /**
     * Same scheme as readBits5 for four bits. bitShift ends at (bitShift + 4) mod 8, and the
     * current shift is printed first.
     */
    protected int readBits4() {
        System.out.println("Read four: " + bitShift);
        int b;
        switch (bitShift) {
            case 0:
                b = 0xf & ((char) archiveData[readPos]);
                bitShift = 4;
                break;
            case 1:
                b = 0xf & (((char) archiveData[readPos]) >> 1);
                bitShift = 5;
                break;
            case 2:
                b = 0xf & (((char) archiveData[readPos]) >> 2);
                bitShift = 6;
                break;
            case 3:
                b = 0xf & (((char) archiveData[readPos]) >> 3);
                bitShift = 7;
                break;
            case 4:
                b = 0xf & (((char) archiveData[readPos++]) >> 4);
                bitShift = 0;
                break;
            case 5:
                b = ((0xf & (((char) archiveData[readPos++]) >> 5)) << 1)
                    + (0x1 & ((char) archiveData[readPos]));
                bitShift = 1;
                break;
            case 6:
                b = ((0xf & (((char) archiveData[readPos++]) >> 6)) << 2)
                    + (0x3 & ((char) archiveData[readPos]));
                bitShift = 2;
                break;
            case 7:
            default:
                b = ((0xf & (((char) archiveData[readPos++]) >> 7)) << 3)
                    + (0x7 & ((char) archiveData[readPos]));
                bitShift = 3;
                break;
        }
        return b;
    }

    // Index the archive from its central directory; returns an error message, or null on success

    protected String indexCentralDirectory() {
        // Reading past the array while parsing a truncated directory is turned into an error
        // message instead of an exception.
        try {
            int pos, fnlen, cmlen, exlen, offs;
            byte[] data;
            int ptr, end;
            int bits, ecen, slot;

            int cdp;
            try {
                cdp = findCentralDirectory();
            } catch (IOException e) {
                return "IO Error: " + e.getMessage();
            }
            data = archiveData;
            pos = cdp;
            // The local end shadows the field for the rest of this method.
            end = this.end;

            while (true) {
                // Reaching the region end without an end record still counts as success. An empty
                // region arrives here at once, because the directory offset equals end.
                if (pos >= end) {
                    return null;
                }
                ptr = pos;

                if (data[pos++] == (byte) 0x50 && (data[pos++])
                                                  == (byte) 0x4b
                        && (data[pos++]) == (byte) 0x01
                        && (data[pos++]) == (byte) 0x02) {
                    // central directory file header
                } else {
                    break;
                }
                // Skips the fixed fields up to the name length at central header offset 28.
                pos += 24;

                fnlen = (0xff & (char) data[pos++])
                        + ((0xff & (char) data[pos++]) << 8);
                exlen = (0xff & (char) data[pos++])
                        + ((0xff & (char) data[pos++]) << 8);
                cmlen = (0xff & (char) data[pos++])
                        + ((0xff & (char) data[pos++]) << 8);
                // Skips to the local header offset at central header offset 42.
                pos += 8;
                offs = start + (0xff & (char) data[pos++])
                       + ((0xff & (char) data[pos++]) << 8)
                       + ((0xff & (char) data[pos++]) << 16)
                       + ((0xff & (char) data[pos++]) << 24);
                // The offset must leave room for a 30-byte local header, or it is rejected before
                // anything is indexed.
                if (offs < 0 || offs > end - 30) {
                    return "Corrupt central directory data";
                }

                bits = 0;
                // The key is taken from the name in the central header, the same way as for local
                // names.
                for (ecen = pos + fnlen - 2; ecen >= pos; ecen -= 2) {
                    bits = (bits << 1) + data[ecen];
                }
                if (bits == 0) {
                    bits = 1;
                }
                slot = bits & 0xff;
                if (hash[slot] == null) {
                    hash[slot] = new int[4];
                    hash[slot][0] = bits;
                    hash[slot][1] = offs;
                } else if (0 == hash[slot][hash[slot].length - 2]) {
                    hash[slot][hash[slot].length - 2] = bits;
                    hash[slot][hash[slot].length - 1] = offs;
                } else {
                    int n[] = new int[hash[slot].length + 4];
                    System.arraycopy(hash[slot], 0, n, 0, hash[slot].length);
                    hash[slot] = n;
                    hash[slot][n.length - 4] = bits;
                    hash[slot][n.length - 3] = offs;
                }
                // Moves to the next central header past name, extra field and comment.
                pos += fnlen + exlen + cmlen;
            }
            // The signature compare above stops at the third byte for "PK\5\6", leaving pos at ptr
            // + 3. So pos - 3 to pos are the four bytes of the end record.
            if (pos < 4 || pos >= end - 1 || data[pos - 3] != (byte) 0x50
                    || data[pos - 2] != (byte) 0x4b
                    || data[pos - 1] != (byte) 0x05
                    || data[pos] != (byte) 0x06) {
                return "Bad format, expected central "
                       + "directory file header at " + ptr;
            }
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            return "Corrupt central directory data";
        }
    }

    /**
     * Pending entries by name. It is null when nothing is pending.
     */
    private java.util.Map newEntries;
    /**
     * Bit offset in archiveData[readPos] for readBits5 and readBits4, kept between calls.
     */
    private int bitShift;
    private boolean safe;
    private byte[] archiveData;
    /**
     * Null until buildIndex runs. setData resets it to null.
     */
    private int[][] hash;
    private int readPos;
    private int start;
    /**
     * Exclusive end of the archive region.
     */
    private int end;
    private String name;

    private final void markSafe() {
        this.safe = true;
    }

    /**
     * Keeps a reference to the given array. The index stays null until the first lookup builds it.
     */
    public MemoryArchive(byte[] data, int start, int len, String name) {
        this.markSafe();
        this.archiveData = data;
        this.start = start;
        this.end = this.start + len;
        this.name = name;
    }
}
