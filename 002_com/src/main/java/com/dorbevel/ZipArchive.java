/*
 * Keeps a zip archive as the byte range data[start, end) and answers lookups on it: entry names,
 * sizes, timestamps, directory prefixes and contents. A hash index from entry name to local header
 * offset is built lazily on the first lookup. It comes from the central directory when that
 * parses; otherwise local file headers are scanned, after re-encoding the archive through
 * ZipInputStream and ZipOutputStream when needsRebuild finds an irregular layout. putEntry only
 * fills a pending map that name-based reads consult first; commit rewrites the whole archive from
 * the stored entries not shadowed plus the pending ones, and setBuffer then swaps in the new bytes
 * and drops the index and the pending map. The pos and bitstate cursor is shared only by
 * inspectDeflateBlocks and the two bit readers.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Class to handle zip archive input held in a byte buffer. Entries are looked
 * up through an index of the archive and new entries are written back by
 * rebuilding the archive.
 */
public class ZipArchive {

    /**
     * Read once when the class loads from the "zip.debug" property, default false; when true,
     * deflated entries with a data descriptor are walked with inspectDeflateBlocks during header
     * scans instead of being skipped by searching for the next signature.
     */
    private static final boolean debugEnabled = SystemProperties.getBooleanProperty("zip.debug",false);

    /**
     * The end offset is exclusive; no index is built here, so the first lookup pays for
     * buildIndex.
     */
    public ZipArchive(byte[] buf, int start, int length, String name) {
        data = buf;
        this.start = start;
        end = start + length;
        this.name = name;
    }

    /**
     * Scans forward from off for the local header signature bytes 0x50 0x4b 0x03 0x04 and returns
     * the index of its first byte, or -1. Only start positions below end - 4 are tried, so with
     * end = 100 the last candidate is 95, reading bytes up to 98.
     */
    public static int findLocalHeader(byte[] data, int end, int off) {
        int ende = end - 4;
        for (int i = off; i < ende; i++) {
            if (data[i] == (byte) 0x50 && data[i + 1] == (byte) 0x4b &&
                    data[i + 2] == (byte) 0x3 && data[i + 3] == (byte) 0x4) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops both the index and any uncommitted pending entries, so the next lookup rebuilds the
     * index from the new bytes; commit relies on this after rewriting the archive.
     */
    public void setBuffer(byte[] buf, int start, int length) {
        data = buf;
        this.start = start;
        end = start + length;
        centralIndex = null;
        pendingEntries = null;
    }

    /**
     * Reads the deflate block header byte at start and moves pointer past what it consumes,
     * returning that position to the header scan; pos is also set to start for the bit readers.
     */
    public int inspectDeflateBlocks(byte[] buf, int start) {
        pos = start;
        int lastblock = 0;
        int pointer = start;
        do {
            int deflate = buf[pointer++];
            // Bit 0 of the header byte is the final-block flag and bits 1 and 2 the block type; a
            // header byte of 0x05 gives lastblock 1 and blocktype 2.
            int blocktype = (deflate >> 1) & 0x3;
            lastblock = (deflate & 0x01) != 0 ? 1 : 0;
            switch (blocktype) {
                case 0:
                    // stored block
                    int size = (((char) buf[pointer++]) & 0xFF) + ((((char) buf[pointer++]) & 0xFF) << 8);
                    int eekpointer = (((char) buf[pointer++]) & 0xFF);

                    System.out.println("Stored block length: " + size);
                    // A stored block is skipped by its little-endian length read from the two
                    // bytes after the header byte.
                    pointer += size;
                    break;
                case 1:
                    // fixed huffman codes
                    int w = buf[pointer++];
                    System.out.println("First byte: " + Integer.toHexString(w));
                    w = buf[pointer++];
                    while (w != 0x100 && pointer < buf.length) {
                        w = buf[pointer++];
                    }
                    break;
                case 2:
                    // dynamic huffman codes
                    System.out.println("Dynamic huffman...");
                    // The three counts come from the shared bit cursor pos and bitstate and are
                    // only printed.
                    int literalcodecount = readFiveBits() + 256;
                    int distcodecount = readFiveBits() + 1;
                    int bitlengthcodecount = readFourBits() + 3;
                    System.out.println("Literal code count: " + literalcodecount);
                    System.out.println("Dist code count: " + distcodecount);
                    System.out.println("Bit length code count: " + bitlengthcodecount);

                    break;
                default:
                    // Block type 3 is reserved in deflate, so it ends the walk with an exception.
                    throw new IllegalArgumentException("Illegal deflate blocktype: " + blocktype);
            }
            // This break leaves the do-while after the first block, so only one block is examined
            // and its end position returned.
            break;
        } while (lastblock == 0);
        return pointer;
    }

    /**
     * The object must be a byte array, or the cast throws ClassCastException. A second put under
     * the same name replaces the first; nothing reaches the archive bytes until commit, and commit
     * only applies age as the entry time when it is above zero.
     */
    public void putEntry(String name, Object object, long age) throws IOException {
        if (pendingEntries == null) {
            pendingEntries = new HashMap();
        }
        pendingEntries.put(name, new CachedData(this, (byte[]) object, age));
    }

    /**
     * Committing first makes the returned range include every pending entry; with nothing pending
     * the current range is returned as it stands.
     */
    public ByteString getArchiveBytes() throws IOException {
        if (pendingEntries != null && !pendingEntries.isEmpty()) {
            commit();
        }
        return new ByteString(data, start, end - start);
    }

    /**
     * A pending entry's timestamp takes precedence over the one in the archive; a name found in
     * neither yields 0 through the negative pointer.
     */
    public long getEntryTime(String path) throws IOException {
        if (pendingEntries != null) {
            CachedData val = (CachedData) pendingEntries.get(path);
            if (val != null) {
                return val.timestamp;
            }
        }
        return getEntryTime(findEntry(path));
    }

    /**
     * Decodes the MS-DOS time and date stored little-endian at bytes 10 to 13 of the local header.
     * For a time field of 0x7A65 the hour is 0x7800 / 2048 = 15, the minute 0x0260 / 32 = 19 and
     * the second 5 * 2 = 10, since seconds are stored halved.
     */
    public long getEntryTime(int entryPointer) throws IOException {
        if (entryPointer < 0) {
            return 0;
        }
        int entryTime = (((char) data[entryPointer + 10]) & 0xFF) + ((((char) data[entryPointer + 11]) & 0xFF) << 8);
        int entryDate = (((char) data[entryPointer + 12]) & 0xFF) + ((((char) data[entryPointer + 13]) & 0xFF) << 8);
        int day = entryDate & 0x001F;
        // The stored month is 1-based while Calendar months start at 0, hence the subtraction.
        int month = ((entryDate & 0x01E0) / 32) - 1;
        int year = ((entryDate & 0xFE00) / 512) + 1980;
        int hour = (entryTime & 0xF800) / 2048;
        int min = (entryTime & 0x07E0) / 32;
        int sec = (entryTime & 0x001F) * 2;

        // Calendar.getInstance uses the default time zone, so the fields are read as local time;
        // fields not set here keep the values of the current moment.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        return cal.getTime().getTime();
    }

    /**
     * The name length sits at header bytes 26 and 27 and the name starts right after the 30-byte
     * fixed header; the bytes are decoded with the platform default charset.
     */
    public String getEntryName(int entryPointer) {
        int entryNameSize = (((char) data[entryPointer + 26]) & 0xFF) + ((((char) data[entryPointer + 27]) & 0xFF) << 8);
        return new String(data, entryPointer + 30, entryNameSize);
    }

    /**
     * Requires the last two bytes, the comment length of a 22-byte end-of-central-directory
     * record, to be zero. It then returns start plus the 32-bit little-endian value at end - 6 to
     * end - 3, which in such a record is the central directory offset. An empty range returns end,
     * so the caller's loop does not run.
     */
    public int skipComment() throws IOException {
        if (start == end) {
            return end;
        }
        if (data[end - 1] != 0 || data[end - 2] != 0) {
            throw new IOException("Global comment wasnt zero length, unreadable archive");
        }
        int commentSize = (((char) data[end - 6]) & 0xFF) + ((((char) data[end - 5]) & 0xFF) << 8)
                + ((((char) data[end - 4]) & 0xFF) << 16) + ((((char) data[end - 3]) & 0xFF) << 24);
        return start + commentSize;
    }

    /**
     * Looks up the bucket by the low byte of a name hash and confirms a candidate by its hash,
     * then its name length, then its name bytes. The hash must match the one computed in
     * buildIndex and readCentralDirectory, which walk the stored name bytes the same way.
     */
    public int findEntry(String path) {
        if (centralIndex == null) {
            buildIndex();
        }
        // path index lookup
        int hash = 0;
        // The default charset must produce the same bytes as the stored name, or the byte compare
        // below fails.
        byte[] pathBytes = path.getBytes();
        int size = pathBytes.length;
        // Only every second byte counts, starting at size - 2 and moving back. For "ab/c" the
        // bytes at 2 and 0 give 47, then 47 * 2 + 97 = 191, so bucket 191 is searched; a one-byte
        // name never enters the loop.
        for (int i = size - 2; i >= 0; i -= 2) {
            hash = (hash << 1) + pathBytes[i];
        }
        // Zero marks an empty slot in the buckets, so a real hash of 0 is stored and looked up as
        // 1.
        if (hash == 0) {
            hash = 1;
        }

        int[] indexa = centralIndex[hash & 0xFF];
        if (indexa == null) {
            return -1;
        }
        // compare strings
        for (int i = 0; i < indexa.length; i += 2) {
            if (indexa[i] == hash) {
                byte[] bcomp = data;
                int offset = indexa[i + 1]; //get entry pointer
                // The header offset plus 26 is the name length field; plus 4 more reaches the name
                // bytes.
                offset += 26; // Offset for name size
                int nameSize = (((char) bcomp[offset]) & 0xFF) + ((((char) bcomp[offset + 1]) & 0xFF) << 8);
                if (nameSize != size) {
                    continue;
                }
                offset += 4; // Offset for name content
                int ii = 0;
                for (; ii < nameSize && bcomp[offset + ii] == pathBytes[ii]; ii++) {
                }
                if (ii == nameSize) {
                    return indexa[i + 1];
                }
            }
        }
        return -1;
    }

    /**
     * Same lookup for a ByteString, with each char narrowed to a byte for the hash and the raw
     * bytes at path.offset used for the compare; pending entries are not consulted.
     */
    public int findEntry(ByteString path) {
        if (centralIndex == null) {
            buildIndex();
        }
        // path index lookup
        int hash = 0;
        int size = path.length;
        for (int i = size - 2; i >= 0; i -= 2) {
            hash = (hash << 1) + (byte) path.charAt(i);
        }
        if (hash == 0) {
            hash = 1;
        }
        int[] indexa = centralIndex[hash & 0xFF];
        if (indexa == null) {
            return -1;
        }
        // compare strings
        for (int i = 0; i < indexa.length; i += 2) {
            if (indexa[i] == hash) {
                byte[] bcomp = data;
                int offset = indexa[i + 1]; //get entry pointer
                offset += 26; // Offset for name size
                int nameSize = (((char) bcomp[offset]) & 0xFF) + ((((char) bcomp[offset + 1]) & 0xFF) << 8);
                if (nameSize != size) {
                    continue;
                }
                offset += 4; // Offset for name content
                int ii = 0;
                for (; ii < nameSize && bcomp[offset + ii] == path.data[path.offset + ii]; ii++) {
                }
                if (ii == nameSize) {
                    return indexa[i + 1];
                }
            }
        }
        return -1;
    }

    /**
     * Pending names count as present even before commit.
     */
    public boolean hasEntry(String path) {
        if (pendingEntries != null && pendingEntries.containsKey(path)) {
            return true;
        }
        if (findEntry(path) < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Consults only the index, so a name that exists only among the pending entries reports false
     * here.
     */
    public boolean hasEntry(ByteString path) {
        if (findEntry(path) < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the pending array length, otherwise the uncompressed size from header bytes 22 to
     * 25, and 0 for a missing name.
     */
    public int getEntrySize(String path) throws IOException {
        if (pendingEntries != null) {
            CachedData val = (CachedData) pendingEntries.get(path);
            if (val != null) {
                return val.data.length;
            }
        }
        int entryPointer = findEntry(path);
        if (entryPointer < 0) {
            return 0;
        }
        int entrysize = (((char) data[entryPointer + 22]) & 0xFF) + ((((char) data[entryPointer + 23]) & 0xFF) << 8)
                + ((((char) data[entryPointer + 24]) & 0xFF) << 16) + ((((char) data[entryPointer + 25]) & 0xFF) << 24);
        // Entries with a data descriptor, and truly empty files, carry 0 here, so those fall
        // through to reading the whole entry to measure it.
        if (entrysize > 0) {
            return entrysize;                           // return stored size and avoid reading the whole file
        }
        ByteString bs = readEntry(path);                // size unknown, read the entry
        return bs.getLength();
    }

    /**
     * True when some indexed name is longer than path, has '/' right after the path's length and
     * starts with the path's bytes. "img" matches "img/a.png" but neither "imgs/x" nor "img"
     * itself. Pending entries are not consulted, and path is expected without a trailing slash.
     */
    public boolean hasDirectory(String path) {
        byte[] pathBytes = path.getBytes();
        int size = pathBytes.length;

        if (centralIndex == null) {
            buildIndex();
        }
        for (int ii = 0; ii < centralIndex.length; ii++) {
            if (centralIndex[ii] == null) {
                continue;
            }
            // iterate over all entries
            int[] indexa = centralIndex[ii];
            for (int i = 0; i < indexa.length; i += 2) {
                // Slots whose hash is 0 are unused space at the end of a bucket.
                if (indexa[i] != 0) {
                    int offset = indexa[i + 1]; //get entry pointer
                    int nameSize = (((char) data[offset + 26]) & 0xFF) + ((((char) data[offset + 27]) & 0xFF) << 8);
                    offset += 30; // Offset for name
                    // The single-byte slash test rejects most names before the prefix loop runs.
                    if (nameSize > size && data[offset + size] == (byte) '/') {
                        int k = 0;
                        for (; k < size && data[offset + k] == pathBytes[k]; k++) {
                        }
                        if (k == size) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pending data is returned whole; otherwise the name is resolved through the index, and a
     * missing name gives null through the negative pointer.
     */
    public ByteString readEntry(String path) throws IOException {
        if (pendingEntries != null) {
            CachedData chunks = (CachedData) pendingEntries.get(path);
            if (chunks != null) {
                return new ByteString(chunks.data);
            }
        }
        return readEntry(findEntry(path));
    }

    /**
     * Entries whose method is not 0 are decompressed by a ZipInputStream opened at the local
     * header; stored entries are returned as a range of the archive bytes.
     */
    public ByteString readEntry(int entryPointer) throws IOException {
        if (entryPointer < 0) {
            return null;
        }
        // The fixed local header is 30 bytes, so a pointer closer than that to end cannot hold
        // one.
        if (entryPointer > end - 30) {
            throw new IOException("Entry header out of range at " + entryPointer);
        }
        int method = (((char) data[entryPointer + 8]) & 0xFF) + ((((char) data[entryPointer + 9]) & 0xFF) << 8);
        // not stored or unknown
        if (method != 0) {
            ByteArrayInputStream bs = new ByteArrayInputStream(data, entryPointer, end - entryPointer);
            ZipInputStream zip = new ZipInputStream(bs);
            ZipEntry entry = zip.getNextEntry();
            // The size comes from the local header and is -1 when it is deferred to a data
            // descriptor; that case and a real zero take the else branch, which reads until the
            // stream ends.
            int realsize = (int) entry.getSize();
            if (realsize > 0) {
                // the declared size only sizes the buffer as far as data actually arrives
                byte[] buf = new byte[Math.max(1, Math.min(realsize, end - entryPointer))];
                int pos = 0;
                int read = 0;
                while (pos < realsize) {
                    if (pos == buf.length) {
                        byte[] grown = new byte[(int) Math.min((long) realsize, (long) buf.length * 2)];
                        System.arraycopy(buf, 0, grown, 0, pos);
                        buf = grown;
                    }
                    read = zip.read(buf, pos, buf.length - pos);
                    if (read < 0) {
                        break;
                    }
                    pos += read;
                }
                zip.close();
                // A buffer filled exactly is used as it is; otherwise only the first pos bytes
                // form the result.
                if (pos == buf.length) {
                    return new ByteString(buf);
                }
                return new ByteString(buf, 0, pos);
            } else {
                ByteString erg = new ByteString(IOUtils.getContent(zip));
                zip.close();
                return erg;
            }
        }
        int entryNameSize = (((char) data[entryPointer + 26]) & 0xFF) + ((((char) data[entryPointer + 27]) & 0xFF) << 8);
        int extraLen = (((char) data[entryPointer + 28]) & 0xFF) + ((((char) data[entryPointer + 29]) & 0xFF) << 8);
        int entrysize = (((char) data[entryPointer + 22]) & 0xFF) + ((((char) data[entryPointer + 23]) & 0xFF) << 8)
                + ((((char) data[entryPointer + 24]) & 0xFF) << 16) + ((((char) data[entryPointer + 25]) & 0xFF) << 24);
        // The steps below add up to the 30-byte fixed header before the name and extra field.
        int offset = entryPointer + 4;
        offset += 2; // pass required version
        offset += 2; // pass general bit flag
        offset += 2; // pass method
        offset += 4; // pass time and date
        offset += 4; // pass crc
        offset += 4; // pass compressed size
        offset += 4; //pass uncompressed size
        offset += 2; // entry name size
        offset += 2; // extra field size
        offset += entryNameSize;
        offset += extraLen; // skip extra data block
        // A size with its top bit set reads as a negative int, and any size running past end is
        // refused rather than indexing outside the archive range.
        if (entrysize < 0 || offset > end || entrysize > end - offset) {
            throw new IOException("Entry data out of range at " + entryPointer);
        }
        return new ByteString(data, offset, entrysize);
    }

    /**
     * Returns the next five bits of data starting at bit bitstate, 0 to 7, of data[pos]. When the
     * bits reach or cross the byte boundary, pos moves to the next byte and the low bits of that
     * byte supply the remainder; bitstate is left at the new bit position, so case 3 ends exactly
     * on a boundary with bitstate 0.
     */
    protected int readFiveBits() {
        switch (bitstate) {
            case 0:
                bitstate = 5;
                return data[pos] & 0x1F;
            case 1:
                bitstate = 6;
                return (data[pos] >> 1) & 0x1F;
            case 2:
                bitstate = 7;
                return (data[pos] >> 2) & 0x1F;
            case 3:
                bitstate = 0;
                return (data[pos++] >> 3) & 0x1F;
            case 4:
                bitstate = 1;
                return (((data[pos++] >> 4) & 0x1F) << 1) + (data[pos] & 0x01);
            case 5:
                bitstate = 2;
                return (((data[pos++] >> 5) & 0x1F) << 2) + (data[pos] & 0x03);
            case 6:
                bitstate = 3;
                return (((data[pos++] >> 6) & 0x1F) << 3) + (data[pos] & 0x07);
            default:
                bitstate = 4;
                return (((data[pos++] >> 7) & 0x1F) << 4) + (data[pos] & 0x0F);
        }
    }

    /**
     * Four-bit counterpart of readFiveBits over the same pos and bitstate cursor; case 4 ends on a
     * byte boundary.
     */
    protected int readFourBits() {
        System.out.println("Read four: " + bitstate);
        switch (bitstate) {
            case 0:
                bitstate = 4;
                return data[pos] & 0x0F;
            case 1:
                bitstate = 5;
                return (data[pos] >> 1) & 0x0F;
            case 2:
                bitstate = 6;
                return (data[pos] >> 2) & 0x0F;
            case 3:
                bitstate = 7;
                return (data[pos] >> 3) & 0x0F;
            case 4:
                bitstate = 0;
                return (data[pos++] >> 4) & 0x0F;
            case 5:
                bitstate = 1;
                return (((data[pos++] >> 5) & 0x0F) << 1) + (data[pos] & 0x01);
            case 6:
                bitstate = 2;
                return (((data[pos++] >> 6) & 0x0F) << 2) + (data[pos] & 0x03);
            default:
                bitstate = 3;
                return (((data[pos++] >> 7) & 0x0F) << 3) + (data[pos] & 0x07);
        }
    }

    /**
     * Names come in bucket order, not archive order, followed by the pending names. Removing the
     * pending names before adding them back leaves one copy of each replaced name.
     */
    public Collection getEntryNames() {
        if (centralIndex == null) {
            buildIndex();
        }
        Collection retval = new ArrayList();
        for (int ii = 0; ii < centralIndex.length; ii++) {
            if (centralIndex[ii] == null) {
                continue;
            }
            // iterate over all entries
            int[] indexa = centralIndex[ii];
            for (int i = 0; i < indexa.length; i += 2) {
                if (indexa[i] != 0) {
                    retval.add(getEntryName(indexa[i + 1]));
                }
            }
        }
        if (pendingEntries != null) {
            // pending entries actually need to replace data already present
            retval.removeAll(pendingEntries.keySet());
            retval.addAll(pendingEntries.keySet());
        }
        return retval;
    }

    /**
     * Rebuilds the whole archive: each indexed entry not shadowed by a pending one is read,
     * decompressed if needed, and written again, then every pending entry follows. With nothing
     * pending it only clears the map.
     */
    public void commit() throws IOException {
        if (pendingEntries == null || pendingEntries.isEmpty()) {
            pendingEntries = null;
            return;
        }
        // The name list includes the pending names, which the first loop skips so they are written
        // once, from the pending data.
        Iterator it = getEntryNames().iterator();
        ByteString result;
        {
            ExpandingOutputStream bs = new ExpandingOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bs);
            while (it.hasNext()) {
                String key = it.next().toString();
                if (pendingEntries.containsKey(key)) {
                    continue;
                }
                ZipEntry ze = new ZipEntry(key);
                // Names ending in '/' are written as directory entries with no size and no data.
                boolean isDir = key.endsWith("/");
                // Pending names were skipped above, so these calls read the time and contents from
                // the current archive bytes.
                long age = getEntryTime(key);
                ByteString input = isDir ? null : readEntry(key);
                if (age > 0) {
                    ze.setTime(age);
                }
                if (!isDir) {
                    // The size set is the uncompressed length from readEntry; ZipOutputStream
                    // compresses again with its default method.
                    ze.setSize(input.length);
                }
                zip.putNextEntry(ze);
                if (!isDir) {
                    zip.write(input.data, input.offset, input.length);
                }
                zip.closeEntry();
            }
            // add all pending entries
            it = pendingEntries.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                String key = (String) entry.getKey();
                CachedData input = (CachedData) entry.getValue();
                ZipEntry ze = new ZipEntry(key);
                boolean isDir = key.endsWith("/");
                long age = input.timestamp;
                byte[] buffer = isDir ? null : input.data;
                if (age > 0) {
                    ze.setTime(age);
                }
                if (!isDir) {
                    ze.setSize(buffer.length);
                }
                zip.putNextEntry(ze);
                if (!isDir) {
                    zip.write(buffer, 0, buffer.length);
                }
                zip.closeEntry();
            }
            // Closing writes the central directory and end record, so it must come before the
            // bytes are taken.
            zip.close();
            zip.flush();
            result = bs.toByteString();
        }
        // clear index cache, cached data
        pendingEntries = null;
        // Installing the rewritten archive also drops the index, so the next lookup reads the new
        // central directory.
        setBuffer(result.data, result.offset, result.length);
    }

    /**
     * Fills centralIndex with 256 empty buckets and tries the central directory first; any error
     * message from it leads to indexing the local file headers instead.
     */
    public void buildIndex() {
        centralIndex = new int[256][];

        // Read central index which is called "contents" by the zip developers
        String error = readCentralDirectory();
        if (error == null) {
            return;
        }
        // The failed central directory read may have filled some buckets, so they are discarded
        // before the scan.
        centralIndex = new int[256][];

        // The central directory could not be read, index the local file headers instead
        if (needsRebuild()) {
            try {
                CRC32 crc32 = null;
                // Working buffer for copying and checksumming entries, starting at 32 KiB and
                // doubled when full.
                byte[] fake = new byte[0x8000]; // buffer to passthrough zip entries and
                //calc checksum
                ExpandingOutputStream output = new ExpandingOutputStream();
                ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(data, start, end - start));
                ZipOutputStream zout = new ZipOutputStream(output);
                ZipEntry entry, dummyentry = null;
                while ((entry = zin.getNextEntry()) != null) {
                    dummyentry = new ZipEntry(entry.getName());
                    if (entry.getTime() > 0) {
                        dummyentry.setTime(entry.getTime());
                    }
                    if (entry.getSize() >= 0) {
                        dummyentry.setSize(entry.getSize());
                    } else if (entry.isDirectory()) { // directory entry without size
                        if (crc32 == null) {
                            crc32 = new CRC32();
                        } else {
                            crc32.reset();
                        }
                        // STORED entries need size, compressed size and CRC before putNextEntry,
                        // so a directory of unknown size gets the checksum of empty data and sizes
                        // of 0.
                        crc32.update(fake, 0, 0);
                        dummyentry.setMethod(ZipEntry.STORED);
                        dummyentry.setSize(0);
                        dummyentry.setCompressedSize(0);
                        dummyentry.setCrc(crc32.getValue());
                        zout.putNextEntry(dummyentry);
                        continue;
                    }

                    int pos1 = 0, read = 0;
                    // With the size unknown the entry is read fully into the buffer first, so it
                    // can be written STORED with its exact size and CRC.
                    if (entry.getSize() < 0) {
                        pos1 = zin.read(fake, 0, fake.length);
                        if (pos1 < 0) {
                            dummyentry.setSize(0);
                            zout.putNextEntry(dummyentry);
                            continue; // empty entry
                        }
                        while ((read = zin.read(fake, pos1, fake.length - pos1)) != -1) {
                            pos1 += read;
                            // When the read fills the buffer it doubles, and the loop keeps
                            // reading into the new space.
                            if (pos1 >= fake.length) {
                                byte[] fake2 = new byte[fake.length * 2];
                                System.arraycopy(fake, 0, fake2, 0, fake.length);
                                fake = fake2;
                            }
                        }
                        dummyentry.setSize(pos1);
                        dummyentry.setMethod(ZipEntry.STORED);
                        dummyentry.setCompressedSize(pos1);
                        if (crc32 == null) {
                            crc32 = new CRC32();
                        } else {
                            crc32.reset();
                        }
                        crc32.update(fake, 0, pos1);
                        dummyentry.setCrc(crc32.getValue());
                        zout.putNextEntry(dummyentry);
                        zout.write(fake, 0, pos1);
                        continue;
                    }
                    // With a known size the entry keeps ZipOutputStream's default method and is
                    // streamed through in buffer-sized reads.
                    zout.putNextEntry(dummyentry);
                    if (pos1 > 0) {
                        zout.write(fake, 0, pos1);
                    }
                    while ((pos1 = zin.read(fake, 0, fake.length)) >= 0) {
                        zout.write(fake, 0, pos1);
                    }
                }
                zout.close();
                ByteString bs = output.toByteString();
                // From here every offset refers to the re-encoded bytes, which the scan below
                // indexes.
                data = bs.data;
                start = bs.offset;
                end = bs.getEnd();
            } catch (IOException oom) {
            }
        }

        // Walks the local headers from start. Each pass expects a signature at i and otherwise
        // resyncs with findLocalHeader; any implausible field also resyncs, searching from one
        // byte past the current header.
        byte[] buf = data;
        int i = start;
        int ende = end;
        while (i < ende) {
            int entryPointer = i;
            if (buf[i++] != (byte) 'P' || buf[i++] != (byte) 'K' ||
                    buf[i++] != (byte) 3 || buf[i++] != (byte) 4) {
                i = findLocalHeader(buf, ende, i);
                // A found signature is used only if at least 10 bytes remain after it.
                if (i >= 0 && i < ende - 10) {
                    entryPointer = i;
                    i += 4;
                } else {
                    break;
                }
            }

            // read local file header
            i += 2; // pass required version
            int generalflags = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8);
            int method = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8);
            // Methods above 8, deflate, are taken as a false signature match.
            if (method > 8) {
                i = findLocalHeader(buf, ende, entryPointer + 1);
                if (i < 0 || i >= ende - 10) {
                    break;
                }
                continue;
            }
            i += 8; // pass time, date and crc
            int compsize = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8)
                    + ((((char) buf[i++]) & 0xFF) << 16) + ((((char) buf[i++]) & 0xFF) << 24);
            // Data that would run past end means the header is not usable.
            if (i + compsize > ende) // compressed size out of range, resync on the next header
            {
                i = findLocalHeader(buf, ende, entryPointer + 1);
                if (i < 0 || i >= ende - 10) {
                    break;
                }
                continue;
            }
            int entrysize = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8)
                    + ((((char) buf[i++]) & 0xFF) << 16) + ((((char) buf[i++]) & 0xFF) << 24);
            int entryNameSize = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8);
            // A name longer than 512 bytes is taken as a false signature match.
            if (entryNameSize > 512) {
                i = findLocalHeader(buf, ende, entryPointer + 1);
                if (i < 0 || i >= ende - 10) {
                    break;
                }
                continue;
            }
            int extraLen = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8);

            // calc path index lookup key
            int hash = 0;
            // General purpose flag bit 3 means the sizes and CRC follow the data in a descriptor,
            // so the header sizes can be 0.
            boolean usedesc = (generalflags & 8) != 0;
            if (debugEnabled) {
            }
            // Same hash as findEntry, taken over every second name byte from the end back to the
            // start.
            for (int k = i + entryNameSize - 2; k >= i; k -= 2) {
                hash = (hash << 1) + buf[k];
            }
            if (hash == 0) {
                hash = 1;
            }

            int armhash = hash & 0xFF;

            // A bucket is an int array of (hash, header offset) pairs that grows four ints at a
            // time; a pair with hash 0 is unused. Only the last pair is tested for reuse:
            // [h1,p1,0,0] becomes [h1,p1,h2,p2], and a third entry copies into
            // [h1,p1,h2,p2,h3,p3,0,0].
            if (centralIndex[armhash] == null) {
                centralIndex[armhash] = new int[4];
                centralIndex[armhash][0] = hash;
                centralIndex[armhash][1] = entryPointer;
            } else if (centralIndex[armhash][centralIndex[armhash].length - 2] == 0) { // reuse empty space
                centralIndex[armhash][centralIndex[armhash].length - 2] = hash;
                centralIndex[armhash][centralIndex[armhash].length - 1] = entryPointer;
            } else {
                int[] newarray = new int[centralIndex[armhash].length + 4];
                System.arraycopy(centralIndex[armhash], 0, newarray, 0, centralIndex[armhash].length);
                newarray[newarray.length - 4] = hash;
                newarray[newarray.length - 3] = entryPointer;
                centralIndex[armhash] = newarray;
            }

            i += entryNameSize;
            i += extraLen; // skip extra data block
            // A name and extra field running past end means no data follows, so the scan resyncs.
            if (i >= ende) {
                i = findLocalHeader(buf, ende, entryPointer + 1);
                if (i < 0 || i >= ende - 10) {
                    break;
                }
                continue;
            }
            // With a descriptor the compressed size is unknown. Stored data is skipped by the
            // header's uncompressed size, deflate is walked only in debug mode, and otherwise the
            // next signature is searched from the data start. Landing on a descriptor instead of a
            // header is handled by the signature check at the loop top.
            if (usedesc) // descriptor mode
            {
                if (method == 0) { // stored file
                    i = i + entrysize;
                } else if (method == 8 && debugEnabled) { // walk the deflate blocks (debug only)
                    i = inspectDeflateBlocks(buf, i);
                } else {
                    i = findLocalHeader(buf, ende, i);
                    if (i < 0 || i >= ende - 10) {
                        break;
                    }
                    continue;
                }
                continue;
            }
            // Without a descriptor the next header must follow the compressed data directly;
            // anything else, such as the central directory, starts a search from one byte past the
            // current header.
            i = i + compsize; //Data
            if (i + 3 >= ende || buf[i] != (byte) 'P' || buf[i + 1] != (byte) 'K' || buf[i + 2] != (byte) 3 || buf[i + 3] != (byte) 4) {
                i = findLocalHeader(buf, ende, entryPointer + 1);
                if (i < 0 || i >= ende - 10) {
                    break;
                }
            }
        } // main loop
    }

    /**
     * Walks the local headers strictly and returns true at the first irregularity: a missing
     * signature, an unknown method, sizes or names out of range, or, after the walk stops, a local
     * header signature anywhere in the remaining bytes. A regular archive ends its walk at the
     * central directory and returns false.
     */
    public boolean needsRebuild() {
        byte[] buf = data;
        int i = start;
        int ende = end;

        while (i < ende) {
            if (buf[i++] != (byte) 'P' || buf[i++] != (byte) 'K' ||
                    buf[i++] != (byte) 3 || buf[i++] != (byte) 4) {
                return true;
            }

            // read local file header
            i += 2; // pass required version
            int generalflags = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8);
            int method = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8);
            if (method > 8) {
                return true;
            }
            i += 8; // pass time, date and crc
            int compsize = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8)
                    + ((((char) buf[i++]) & 0xFF) << 16) + ((((char) buf[i++]) & 0xFF) << 24);
            if (i + compsize > ende) // compressed size out of range
            {
                return true;
            }
            int entrysize = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8)
                    + ((((char) buf[i++]) & 0xFF) << 16) + ((((char) buf[i++]) & 0xFF) << 24);
            int entryNameSize = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8);
            if (entryNameSize > 512) {
                return true;
            }
            int extraLen = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8);

            boolean usedesc = (generalflags & 8) != 0;
            int nameStart = i;
            i += entryNameSize + extraLen;
            if (i >= ende) {
                return true;
            }

            // A directory entry with a descriptor has no data. The walk skips a fixed 18 bytes,
            // then advances i byte by byte until a local header signature starts there or fewer
            // than four bytes remain.
            if (usedesc && buf[nameStart + entryNameSize - 1] == (byte) '/') // directory with data descriptor
            {
                usedesc = false;
                entrysize = 0;
                compsize = 0;
                i += 18;
                // advance to the next local header
                for (int scan = i; scan < ende - 3; scan++) {
                    if (buf[scan] != (byte) 'P' || buf[scan + 1] != (byte) 'K' || buf[scan + 2] != (byte) 3 || buf[scan + 3] != (byte) 4) {
                        i++;
                        continue;
                    }
                    break;
                }
            }
            // A stored entry is skipped by its size, deflate is walked only in debug mode, and any
            // other method with a descriptor needs a rebuild.
            if (usedesc) { // data descriptor follows the entry data
                if (method == 0) { // stored file
                    i += entrysize;
                } else if (method == 8 && debugEnabled) { // walk the deflate blocks (debug only)
                    i = inspectDeflateBlocks(buf, i);
                } else {
                    return true;
                }
                continue;
            }
            i += compsize;
            if (i + 3 >= ende || buf[i] != (byte) 'P' || buf[i + 1] != (byte) 'K' || buf[i + 2] != (byte) 3 || buf[i + 3] != (byte) 4) {
                break;
            }
        }
        // Continues from wherever the walk stopped, so a header after unexpected bytes is
        // reported.
        for (; i < ende - 3; i++) {
            if (buf[i] == (byte) 'P' && buf[i + 1] == (byte) 'K' && buf[i + 2] == (byte) 3 && buf[i + 3] == (byte) 4) {
                return true;       // found another header in the wrong place
            }
        }
        return false;
    }

    /**
     * Indexes each central directory record from the offset given by skipComment and returns null
     * on success or an error message. The loop stops at the first record without the central
     * signature; that is accepted only if the end record signature starts there. Reading past the
     * array is caught and reported as corruption.
     */
    protected String readCentralDirectory() {
        try {
            int i;
            try {
                i = skipComment();
            } catch (IOException ioe) {
                return "IO Error: " + ioe.getMessage();
            }
            byte[] buf = data;
            int ende = end;

            for (; i < ende;) {
                int entryPointer = i;
                if (buf[i++] != (byte) 'P' || buf[i++] != (byte) 'K' || buf[i++] != (byte) 1 || buf[i++] != (byte) 2) {
                    // The failed signature test has already advanced i. For an end record "PK\5\6"
                    // the P and K match, and the test of the 5 moves i to entryPointer + 3, so i -
                    // 3 to i cover the four signature bytes.
                    if (i < 4 || i >= ende - 1 || buf[i - 3] != (byte) 'P' || buf[i - 2] != (byte) 'K' || buf[i - 1] != (byte) 5 || buf[i] != (byte) 6) {
                        return "Bad format, expected central directory file header at " + entryPointer;
                    }
                    // might be end of archive
                    return null;
                }
                // The 4-byte signature plus these 24 bytes reach the name length at offset 28 of
                // the 46-byte fixed record.
                i += 24;              //skip version field etc.
                int entryNameSize = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8);
                int extraLen = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8);
                int commentLen = (((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8);
                i += 2; // disk number start
                i += 2; //internal file attrib
                i += 4;//external file attrib
                // The record stores the local header offset relative to the archive's first byte,
                // so start is added to make it an index into data.
                int dataoffset = start + ((((char) buf[i++]) & 0xFF) + ((((char) buf[i++]) & 0xFF) << 8) + ((((char) buf[i++]) & 0xFF) << 16) + ((((char) buf[i++]) & 0xFF) << 24));

                // path index lookup
                int hash = 0;
                // Hashed over the name bytes in the central record with the same formula as
                // findEntry, so lookups agree whichever way the index was built.
                for (int num = i + entryNameSize - 2; num >= i; num -= 2) {
                    hash = (hash << 1) + buf[num];
                }
                if (hash == 0) {
                    hash = 1;
                }
                int armhash = hash & 0xFF;
                if (centralIndex[armhash] == null) {
                    // insert hash and offset of the local file header
                    centralIndex[armhash] = new int[4];
                    centralIndex[armhash][0] = hash;
                    centralIndex[armhash][1] = dataoffset;
                } else {
                    if (centralIndex[armhash][centralIndex[armhash].length - 2] == 0) { // reuse empty space
                        centralIndex[armhash][centralIndex[armhash].length - 2] = hash;
                        centralIndex[armhash][centralIndex[armhash].length - 1] = dataoffset;
                    } else {
                        int[] newarray = new int[centralIndex[armhash].length + 4];
                        System.arraycopy(centralIndex[armhash], 0, newarray, 0, centralIndex[armhash].length);
                        newarray[newarray.length - 4] = hash;
                        newarray[newarray.length - 3] = dataoffset;
                        centralIndex[armhash] = newarray;
                    }
                }
                // Skips the variable-length name, extra field and comment to reach the next
                // record.
                i += entryNameSize + extraLen + commentLen;
            }
            return null;
        } catch (ArrayIndexOutOfBoundsException e) {
            return "Corrupt central directory data";
        }
    }

    /**
     * Bit reader cursor into data for readFiveBits and readFourBits; bitstate is the bit position
     * 0 to 7 within data[pos].
     */
    private int pos;
    private int bitstate;
    /**
     * The archive occupies data[start, end); every offset in centralIndex is an absolute index
     * into data.
     */
    private byte[] data;
    private int start, end;
    private String name;
    private boolean verified = true;
    /**
     * Entry lookup table: buckets indexed by the low byte of the name hash,
     * each holding pairs of name hash and local header offset.
     */
    private int[][] centralIndex;

    /**
     * Maps entry name to CachedData for writes not yet committed; null or empty when there are
     * none, and cleared by commit and setBuffer.
     */
    private Map pendingEntries;

}
