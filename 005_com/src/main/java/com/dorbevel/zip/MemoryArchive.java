/*
 * Keeps a ZIP archive in memory as the byte range [start, end) of an array and finds entries by a
 * name hash that maps to local header offsets. The index is built lazily on the first lookup. It
 * comes from the central directory when that parses, and otherwise from a forward scan of local
 * headers; if needsRebuild reports an irregular layout, the archive is first rewritten through
 * ZipInputStream and ZipOutputStream. Entries added with putEntry stay in a pending map that
 * overrides reads by name until commitNewEntries rewrites the whole archive, which discards the
 * index so the next lookup rebuilds it.
 */
package com.dorbevel.zip;

import com.dorbevel.ArchiveEntry;
import com.dorbevel.ExpandableByteStream;
import com.dorbevel.JavaEnvironment;
import com.dorbevel.StreamUtils;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class MemoryArchive implements Serializable {
    /**
     * Read through JavaEnvironment from the "zip.debug" property, default false; when set, the
     * scans parse deflate block headers of flagged entries instead of searching for the next
     * signature.
     */
    public static final boolean debug
        = JavaEnvironment.getBooleanProperty("zip.debug", false);
    /**
     * 256 buckets chosen by the low 8 bits of a name hash; each bucket is a flat run of (hash,
     * local header offset) pairs, where a hash of 0 marks an unused pair. Null means no index has
     * been built yet.
     */
    private int[][] hash;
    /**
     * Archive bytes are archiveData[start] up to but excluding archiveData[end]; every header
     * offset kept in hash is an absolute index into this array.
     */
    private byte[] archiveData;
    private int start;
    private int end;
    private boolean safe = true;
    /**
     * Pending entries by name, holding ArchiveEntry values; null when nothing is pending.
     */
    private Map newEntries;
    /**
     * Byte cursor and bit position (0 to 7) shared by readFiveBits and readFourBits.
     */
    private int readPos;
    private int bitShift;
    private String name;

    // Constructors
    public MemoryArchive(byte[] d, int off, int len, String name) {
        // Only stores the range; the index is built on the first call that needs it.
        this.archiveData = d;
        this.start = off;
        this.end = off + len;
        this.name = name;
    }

    /**
     * Replacing the bytes invalidates any offsets in hash and drops pending entries, so both are
     * cleared and the next lookup reindexes.
     */
    public void setData(byte[] d, int off, int len) {
        this.archiveData = d;
        this.start = off;
        this.end = off + len;
        this.hash = null;
        this.newEntries = null;
    }

    /**
     * Fills hash with one pair per entry; readCentralDirectory returning null means success. On
     * failure the local headers are walked instead, after an optional rewrite of the archive.
     */
    public void buildIndex() {
        // readCentralDirectory writes into the buckets as it reads, so the array must exist before
        // the call.
        this.hash = new int[256][];

        // Now iterate entry header and store hashes

        String problem = this.readCentralDirectory();
        if (problem == null)
            return;
        // A failed central directory read may have left some buckets filled; they are thrown away
        // so the scan below starts empty.
        this.hash = new int[256][];

        // Rewrites the archive so every entry has a plain local header followed by its data; if
        // any IOException occurs the catch leaves archiveData unchanged and the scan runs on the
        // original bytes.
        if (this.needsRebuild()) {
            try {
                // One CRC32 is created on first use and reset for each later entry.
                CRC32 crc32 = null;
                byte[] b = new byte[32768];
                ExpandableByteStream eb = new ExpandableByteStream();
                ZipInputStream zis = new ZipInputStream
                    (new java.io.ByteArrayInputStream
                        (this.archiveData, this.start, this.end - this.start));
                ZipOutputStream fos = new ZipOutputStream(eb);
                ZipEntry input;
                while ((input = zis.getNextEntry()) != null) {
                    ZipEntry newEntry = new ZipEntry(input.getName());
                    if (input.getTime() > 0) {
                        newEntry.setTime(input.getTime());
                    }
                    // A known size lets ZipOutputStream compress with its default method and
                    // compute the CRC itself.
                    if (input.getSize() >= 0) {
                        newEntry.setSize(input.getSize());
                    } else if (input.isDirectory()) {
                        if (crc32 == null) {
                            crc32 = new CRC32();
                        } else {
                            crc32.reset();
                        }
                        // Updating with zero bytes leaves the CRC of empty input.
                        crc32.update(b, 0, 0);
                        newEntry.setMethod(ZipEntry.STORED);
                        newEntry.setSize(0);
                        newEntry.setCompressedSize(0);
                        newEntry.setCrc(crc32.getValue());
                        fos.putNextEntry(newEntry);
                        continue;
                    }
                    int len = 0;
                    if (input.getSize() < 0) {
                        // Unknown size: the whole entry is read into b so its length and CRC are
                        // known before the header is written.
                        len = zis.read(b, 0, b.length);
                        // No bytes at all gives an empty entry written with the default method.
                        if (len < 0) {
                            newEntry.setSize(0);
                            fos.putNextEntry(newEntry);
                            continue;
                        } else {
                            while (true) {
                                // When b is full it is doubled, e.g. 32768 to 65536 bytes, keeping
                                // the bytes read so far; the larger buffer is kept for later
                                // entries.
                                if (len >= b.length) {
                                    byte[] nb = new byte[2 * b.length];
                                    System.arraycopy(b, 0, nb, 0, b.length);
                                    b = nb;
                                }
                                int r = zis.read(b, len, b.length - len);
                                if (r == -1) break;
                                len += r;
                            }
                            newEntry.setSize(len);
                            // STORED with size, compressed size and CRC all set, as
                            // ZipOutputStream requires for uncompressed entries.
                            newEntry.setMethod(ZipEntry.STORED); // no compression
                            newEntry.setCompressedSize(len);
                            if (crc32 == null) {
                                crc32 = new CRC32();
                            } else {
                                crc32.reset();
                            }
                            crc32.update(b, 0, len);
                            newEntry.setCrc(crc32.getValue());
                            fos.putNextEntry(newEntry);
                            fos.write(b, 0, len);
                            continue;
                        }
                    }
                    // Size is specified
                    fos.putNextEntry(newEntry);
                    if (len > 0) {
                        fos.write(b, 0, len);
                    }
                    // Copies the decompressed bytes until read returns -1; the output stream
                    // compresses them and fills in the sizes.
                    while ((len = zis.read(b, 0, b.length)) >= 0) {
                        fos.write(b, 0, len);
                    }
                }
                // Closing writes the central directory so the rewritten bytes form a complete
                // archive.
                fos.close();
                // The rebuilt archive replaces the old bytes; since the index is still empty at
                // this point no stale offsets survive.
                ByteString bs = eb.toByteString();
                this.archiveData = bs.data;
                this.start = bs.offset;
                this.end = bs.getEnd();
            } catch (IOException e) {
            }
        }

        // Index the local file headers directly
        byte[] ba = this.archiveData;

        // Walks local headers in order. Each failed check resumes at the next "PK\3\4" found by
        // findLocalHeader, mostly searching from one byte after the current header.
        int pos = this.start;
        while (pos < end) {
            // A local header is 30 bytes before its name, so fewer than 30 remaining bytes ends
            // the scan.
            if (pos > end - 30)
                break;
            int headerPos = pos;

            // Signature mismatch: skip ahead to the next local header signature, giving up if it
            // lies within the last 30 bytes.
            if (ba[pos++] != 'P'
                || ba[pos++] != 'K'
                || ba[pos++] != 3
                || ba[pos++] != 4) {
                //XXX Could signature found in crap be mistaken for valid
                // header?
                final int nextPos = findLocalHeader(ba, end, pos);
                if (nextPos < 0 || nextPos >= end - 10 || nextPos > end - 30)
                    break;
                headerPos = nextPos;
                pos = nextPos + 4;
            }

            // Skips the 2-byte version field; flag is at header offset 6 and method at offset 8.
            pos += 2;

            int flag = (ba[pos++] & 0xff) + ((ba[pos++] & 0xff) << 8);

            int method = (ba[pos++] & 0xff) + ((ba[pos++] & 0xff) << 8);

            // Compression methods above 8 are treated as garbage and the scan resumes after this
            // header.
            if (method > 8) {
                // Bad, bad 
                final int nextPos = findLocalHeader(ba, end, headerPos + 1);
                if (nextPos < 0 || nextPos >= end - 10)
                    break;
                pos = nextPos;
                continue;
            }

            // Skips time, date and CRC (offsets 10 to 17); the next four bytes are the compressed
            // size at offset 18.
            pos += 8;

            int modified;
            modified = (ba[pos++] & 0xff) << 0;
            modified += (ba[pos++] & 0xff) << 8;
            modified += (ba[pos++] & 0xff) << 16;
            modified += (ba[pos++] & 0xff) << 24;

            // A negative value or one that runs past end means this is not a real header.
            if (modified < 0 || pos + modified > end) {
                // Still bad
                final int nextPos = findLocalHeader(ba, end, headerPos + 1);
                if (nextPos < 0 || nextPos >= end - 10)
                    break;
                pos = nextPos;
                continue;
            }

            // Despite its name, crc holds the uncompressed size from header offset 22.
            int crc = 0;
            crc += (ba[pos++] & 0xff) << 0;
            crc += (ba[pos++] & 0xff) << 8;
            crc += (ba[pos++] & 0xff) << 16;
            crc += (ba[pos++] & 0xff) << 24;

            int nl = (ba[pos++] & 0xff) + ((ba[pos++] & 0xff) << 8);
            // Names longer than 512 bytes are taken as a sign of a false header.
            if (nl > 512) {
                final int nextPos = findLocalHeader(ba, end, headerPos + 1);
                if (nextPos < 0 || nextPos >= end - 10)
                    break;
                pos = nextPos;
                continue;
            }

            int el = (ba[pos++] & 0xff) + ((ba[pos++] & 0xff) << 8);

            // Name and extra field must fit, with at least one byte left after them.
            if (pos + nl + el >= end) {
                final int nextPos = findLocalHeader(ba, end, headerPos + 1);
                if (nextPos < 0 || nextPos >= end - 10)
                    break;
                pos = nextPos;
                continue;
            }

            // Bit 3 of the flag word (value 8); entries with it set are advanced by the size at
            // offset 22 or by signature search, not by offset 18.
            boolean directory = (flag & 8) != 0;

            if (debug) {
            }
            int nt = 0;
            int fileNamePos = pos;
            // Folds every second name byte, starting from the second to last and moving toward the
            // start, into nt. Example "abcd": i covers 'c' then 'a', nt = 99, then 99*2 + 97 =
            // 295, bucket 295 & 0xff = 39. Bytes are signed, so non-ASCII bytes subtract. indexOf
            // must compute the same value from the string.
            for (int i = fileNamePos + nl - 2; i >= fileNamePos; i -= 2) {
                nt = (nt << 1) + ba[i];
            }

            // Can nt be 0 - if file name is empty?
            if (nt == 0) {
                // Zero marks an unused pair, so a zero hash (for example from an empty or one-byte
                // name) is stored as 1; indexOf does the same.
                nt = 1;
            }

            int hc = nt & 0xff;
            // A new bucket holds four ints: this pair and one empty pair.
            if (this.hash[hc] == null) {
                this.hash[hc] = new int[4];
                this.hash[hc][0] = nt;
                this.hash[hc][1] = headerPos;
            } else {
                int[] x = this.hash[hc];
                // If the last pair is empty it is used; otherwise the bucket grows by four ints,
                // the new pair goes into the first added pair and the final pair stays empty.
                if (x[x.length - 2] == 0) {
                    x[x.length - 2] = nt;
                    x[x.length - 1] = headerPos;
                } else {
                    int[] nx = new int[x.length + 4];
                    System.arraycopy(x, 0, nx, 0, x.length);
                    nx[nx.length - 4] = nt;
                    nx[nx.length - 3] = headerPos;
                    this.hash[hc] = nx;
                }
            }

            // pos now points at the entry data.
            pos += nl + el;

            if (pos >= end) {
                // Bad again, must be ...
                final int nextPos = findLocalHeader(ba, end, headerPos + 1);
                if (nextPos >= 0 && nextPos < end - 10) {
                    pos = nextPos;
                    continue;
                }
                break;
            }

            // With method 0 the offset 22 size is used as the data length; for deflate, debug mode
            // parses block headers, and every other case searches forward from the data for the
            // next signature.
            if (directory) {
                if (method == 0 && crc >= 0) {
                    pos += crc;
                    continue;
                } else if (method == 8) {
                    if (debug) {
                        pos = inspectDeflateBlock(ba, pos);
                        continue;
                    }
                }
                final int nextPos = findLocalHeader(ba, end, pos);
                if (nextPos >= 0 && nextPos < end - 10) {
                    pos = nextPos;
                    continue;
                } else
                    break;
            }

            // Normal entries are skipped by the offset 18 size, which should land on the next
            // local header.
            pos += modified;

            // A signature right after the data confirms the entry; anything else causes a search
            // from one byte past this header.
            if (pos < end - 3
                && ba[pos] == 'P'
                && ba[pos + 1] == 'K'
                && ba[pos + 2] == 3
                && ba[pos + 3] == 4) {
                continue;
            } else {
                // Bad again, must be ...
                final int nextPos = findLocalHeader(ba, end, headerPos + 1);
                if (nextPos < 0 || nextPos >= end - 10)
                    break;
                pos = nextPos;
            }

        }
    }

    /**
     * Walks local headers exactly as buildIndex does but returns true at the first irregularity
     * instead of searching past it. Returns false only when the walk leaves the last entry and no
     * later "PK\3\4" exists, as when the central directory (starting "PK\1\2") follows the last
     * entry.
     */
    public boolean needsRebuild() {
        byte[] ba = this.archiveData;

        int pos = this.start;
        while (pos < end) {
            // Too few bytes for another header while still inside the range counts as irregular.
            if (pos > end - 30)
                return true;
            int headerPos = pos;

            if (ba[pos++] != 'P'
                || ba[pos++] != 'K'
                || ba[pos++] != 3
                || ba[pos++] != 4) {
                return true;
            }

            pos += 2;

            int flag = (ba[pos++] & 0xff) + ((ba[pos++] & 0xff) << 8);

            int method = (ba[pos++] & 0xff) + ((ba[pos++] & 0xff) << 8);

            if (method > 8) {
                // Bad, bad 
                return true;
            }

            pos += 8;

            int modified;
            modified = (ba[pos++] & 0xff) << 0;
            modified += (ba[pos++] & 0xff) << 8;
            modified += (ba[pos++] & 0xff) << 16;
            modified += (ba[pos++] & 0xff) << 24;

            if (modified < 0 || pos + modified > end) {
                // Still bad
                return true;
            }

            int crc = 0;
            crc += (ba[pos++] & 0xff) << 0;
            crc += (ba[pos++] & 0xff) << 8;
            crc += (ba[pos++] & 0xff) << 16;
            crc += (ba[pos++] & 0xff) << 24;

            int nl = (ba[pos++] & 0xff) + ((ba[pos++] & 0xff) << 8);
            if (nl > 512) {
                return true;
            }

            int el = (ba[pos++] & 0xff) + ((ba[pos++] & 0xff) << 8);

            boolean directory = (flag & 8) != 0;

            int fileNamePos = pos;

            pos += nl + el;

            if (pos >= end) {
                // Bad again, must be ...
                return true;
            }

            // Bit 3 set and a name ending in '/': the sizes are not used; the walk skips 18 bytes
            // past name and extra, then moves byte by byte to the next local header signature.
            if (directory && ba[fileNamePos + nl - 1] == '/') {
                // do not trust 'directory' detection, it may be broken
                directory = false;
                crc = 0;
                modified = 0;
                int commentLength = 8 + 10;
                pos += commentLength;

                while (pos < end - 3
                    && !(ba[pos] == (byte) 'P'
                        && ba[pos + 1] == 'K'
                        && ba[pos + 2] == 3
                        && ba[pos + 3] == 4))
                    ++pos;
            }

            // Other bit 3 entries: method 0 advances by the offset 22 size, deflate is parsed only
            // in debug mode, and every remaining case requests a rebuild.
            if (directory) {
                if (method == 0 && crc >= 0) {
                    pos += crc;
                    continue;
                } else if (method == 8) {
                    if (debug) {
                        pos = inspectDeflateBlock(ba, pos);
                        continue;
                    }
                }
                return true;
            }

            pos += modified;

            // Data followed directly by the next signature means the entry is well formed.
            if (pos < end - 3
                && ba[pos] == 'P'
                && ba[pos + 1] == 'K'
                && ba[pos + 2] == 3
                && ba[pos + 3] == 4) {
                continue;
            }
            // Looks for any later signature; finding one means bytes lie between entries, so a
            // rebuild is requested.
            while (pos < end - 3
                && !(ba[pos] == (byte) 'P'
                    && ba[pos + 1] == 'K'
                    && ba[pos + 2] == 3
                    && ba[pos + 3] == 4))
                ++pos;
            if (pos < end - 3)
                return true;
            // No further local header: the remaining bytes are taken as the central directory and
            // the layout is accepted.
            break;
        }
        return false;
    }

    /**
     * Returns the first offset at or after pos where "PK\3\4" starts, or -1. The loop stops at end
     * - 4, so a signature starting exactly there is not reported.
     */
    public static int findLocalHeader(byte[] ba, int end, int pos) {
        int signatureLen = 4;
        while (pos < end - signatureLen) {
            if (ba[pos] == 'P'
                && ba[pos + 1] == 'K'
                && ba[pos + 2] == 3
                && ba[pos + 3] == 4)
                return pos;
            ++pos;
        }

        return -1;
    }

    /**
     * Debug helper that reads the header byte of the deflate block at pos: bit 0 is the
     * final-block flag and bits 1 and 2 give the type. It prints details and returns the position
     * it reached; the break at the end of the body leaves the loop after one block.
     */
    public int inspectDeflateBlock(byte[] ba, int pos) {
        // The bit readers used for type 2 start from this byte with whatever bitShift they last
        // left.
        this.readPos = pos;
        boolean finalBlock;
        do {
            byte blockHeader = ba[pos++];
            int type = (blockHeader >> 1) & 0x3;
            finalBlock = (blockHeader & 0x1) != 0;

            switch (type) {
                case 0:
                    // Type 0 (stored): a 2-byte little-endian length, then one more byte, then len
                    // bytes are skipped.
                    int len = (ba[pos++] & 0xff) +
                        ((ba[pos++] & 0xff) << 8);
                    int chksum = ba[pos++] & 0xff;
                    System.out.println("Stored block length: " + len);
                    pos += len;
                    break;
                case 1:
                    byte b = ba[pos++];
                    System.out.println("First byte: " + Integer
                        .toHexString(b));
                    while (ba[pos++] != 0x100)
                            ;

                    break;
                case 2:
                    System.out.println("Dynamic huffman...");

                    // Type 2 (dynamic Huffman): three counts are read and printed, then the method
                    // returns.
                    int literalCodeCount = this.readFiveBits() + 256;
                    int distCodeCount = this.readFiveBits() + 1;
                    int bitLengthCodeCount = this.readFourBits() + 3;
                    System.out.println("Literal code count: " + literalCodeCount);
                    System.out.println("Dist code count: " + distCodeCount);
                    System.out.println("Bit length code count: "
                        + bitLengthCodeCount);

                    break;
                default:
                    throw new IllegalArgumentException
                        ("Illegal deflate blocktype: " + type);
            }

            break;
        } while (!finalBlock);

        return pos;
    }

    /**
     * Looks only at the built index; pending entries from putEntry are not consulted.
     */
    public boolean contains(String fileName) {
        return this.indexOf(fileName) >= 0;
    }

    /**
     * Returns the local header offset of fileName, or -1 if it is not found. The name hash picks a
     * bucket, and each pair with an equal hash is confirmed by comparing the name length at header
     * offset 26 and the name bytes at offset 30 against the string. Characters are cast to byte,
     * so only single-byte names compare exactly. Builds the index first if none exists.
     */
    public int indexOf(String fileName) {
        if (this.hash == null) {
            this.buildIndex();
        }

        int nt = 0;
        int len = fileName.length();
        // Same folding as buildIndex and readCentralDirectory, so the string and the stored name
        // land in the same bucket.
        for (int i = len - 2; i >= 0; i -= 2)
            nt = (nt << 1) + (byte) fileName.charAt(i);

        // Can nt be 0 - if file name is empty?
        if (nt == 0)
            nt = 1;

        int hc = nt & 0xff;
        int[] x = this.hash[hc];
        if (x == null)
            return -1;
        for (int i = 0; i < x.length; i += 2) {
            if (x[i] == nt) {
                byte[] ba = this.archiveData;
                int pos = x[i + 1] + 26;
                int output = (ba[pos] & 0xff) + ((ba[pos + 1] & 0xff) << 8);
                if (output == len) {
                    // Skips the 2-byte extra length to reach the name at header offset 30.
                    pos += 4;
                    int j = 0;
                    for (; j < output; ++j)
                        if (ba[pos + j] != (byte) fileName.charAt(j))
                            break;
                    if (j == output) {
                        return x[i + 1];
                    }
                }
            }
        }
        return -1;
    }

    public ByteString getEntryData(String fileName) throws IOException {
        // A pending entry of the same name wins over archive contents.
        if (this.newEntries != null) {
            ArchiveEntry e = (ArchiveEntry) this.newEntries.get(fileName);
            if (e != null) {
                return new ByteString(e.data);
            }
        }
        return this.getEntryData(this.indexOf(fileName));
    }

    /**
     * Returns null for idx below 0. Method 0 (stored) yields a ByteString over the archive bytes
     * after the header, using the size at offset 22 and checking it fits before end. Any other
     * method is decoded by a ZipInputStream started at idx, which reads only the first entry
     * there.
     */
    public ByteString getEntryData(int idx) throws IOException {
        if (idx < 0)
            return null;
        int compression = (this.archiveData[idx + 8] & 0xff) + ((this
            .archiveData[idx + 9] & 0xff) << 8);

        if (compression == 0) {
            int nl = (this.archiveData[idx + 26] & 0xff) + ((this
                .archiveData[idx + 27] & 0xff) << 8);
            int el = (this.archiveData[idx + 28] & 0xff) + ((this
                .archiveData[idx + 29] & 0xff) << 8);
            int sz = (this.archiveData[idx + 22] & 0xff) << 0;
            sz += (this.archiveData[idx + 23] & 0xff) << 8;
            sz += (this.archiveData[idx + 24] & 0xff) << 16;
            sz += (this.archiveData[idx + 25] & 0xff) << 24;

            // Data starts after the fixed 30-byte header, the name and the extra field.
            int dataPos = idx + (30 + nl + el);
            if (sz < 0 || dataPos > this.end || sz > this.end - dataPos) {
                throw new IOException("Entry data exceeds archive bounds");
            }

            return new ByteString(this.archiveData, dataPos, sz);
        } else {
            java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(
                this.archiveData, idx, this.end - idx);
            java.util.zip.ZipInputStream zis = new java.util.zip.ZipInputStream(bis);
            java.util.zip.ZipEntry ze = zis.getNextEntry();

            ByteString output = new ByteString(StreamUtils
                .getContent(zis));

            zis.close();

            return output;
        }
    }

    /**
     * Lists names from every used pair in bucket order, then removes pending names and appends
     * them, so a name present in both appears once. Order follows buckets and then the HashMap,
     * not archive order.
     */
    public Collection getEntryNames() {
        if (this.hash == null) {
            this.buildIndex();
        }

        Collection output = new ArrayList();
        for (int i = 0; i < this.hash.length; ++i) {
            if (this.hash[i] != null) {
                int[] x = this.hash[i];
                for (int j = 0; j < x.length; j += 2)
                    if (x[j] != 0)
                        output.add(this.getEntryName(x[j + 1]));
            }
        }

        if (this.newEntries != null) {
            output.removeAll(this.newEntries.keySet());
            output.addAll(this.newEntries.keySet());
        }
        return output;
    }

    public String getEntryName(int idx) {
        // Name length at header offset 26; the name bytes at offset 30 are decoded with the
        // platform default charset.
        int nl = (this.archiveData[idx + 26] & 0xff) + ((this.archiveData[idx + 27] & 0xff) << 8);
        return new String(this.archiveData, idx + 30, nl);
    }

    /**
     * data must be a byte[]; a later put with the same name replaces the earlier one. Nothing is
     * written until commitNewEntries.
     */
    public void putEntry(String entry, Object data, long t) throws IOException {
        if (this.newEntries == null) {
            this.newEntries = new HashMap();
        }

        this.newEntries.put(entry, new ArchiveEntry(this, (byte[]) data, t));
    }

    /**
     * Writes a new archive: every indexed entry not overridden by a pending one, then all pending
     * entries, each through ZipOutputStream with its default compression. setData then installs
     * the result and clears index and pending map. Names ending in '/' are written as entries with
     * no data. With nothing pending it only sets newEntries to null.
     */
    public void commitNewEntries() throws IOException {
        if (this.newEntries != null && !this.newEntries.isEmpty()) {
            // Names are collected before the write, which builds the index if needed; pending
            // names are skipped here and written in the second loop.
            Iterator i = this.getEntryNames().iterator();
            ExpandableByteStream eb = new ExpandableByteStream();
            ZipOutputStream zip = new ZipOutputStream(eb);

            while (i.hasNext()) {
                String file = i.next().toString();
                if (this.newEntries.containsKey(file))
                    continue;

                ZipEntry newEntry = new ZipEntry(file);
                boolean directory = file.endsWith("/");
                // Reads time and data from the old bytes, which must stay valid until setData at
                // the end.
                long modified = this.getEntryTime(file);
                ByteString bytes = directory ? null : this.getEntryData(file);
                if (modified > 0)
                    newEntry.setTime(modified);
                if (!directory)
                    newEntry.setSize(bytes.length);
                zip.putNextEntry(newEntry);
                if (!directory)
                    zip.write(bytes.data, bytes.offset, bytes.length);
                zip.closeEntry();
            }

            i = this.newEntries.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry e = (Map.Entry) i.next();
                String file = (String) e.getKey();
                ArchiveEntry ae = (ArchiveEntry) e.getValue();
                ZipEntry newEntry = new ZipEntry(file);
                boolean directory = file.endsWith("/");
                long modified = ae.lastModified;
                byte[] bytes = directory ? null : ae.data;
                if (modified > 0)
                    newEntry.setTime(modified);
                if (!directory)
                    newEntry.setSize(bytes.length);
                zip.putNextEntry(newEntry);
                if (!directory)
                    zip.write(bytes, 0, bytes.length);
                zip.closeEntry();
            }

            zip.close();
            zip.flush();
            ByteString bs = eb.toByteString();
            this.newEntries = null;
            // The committed bytes replace the old ones; the next lookup reindexes them.
            this.setData(bs.data, bs.offset, bs.length);
        } else
            this.newEntries = null;
    }

    /**
     * Commits pending entries first so the returned range always includes them.
     */
    public ByteString getData() throws IOException {
        if (this.newEntries != null && !this.newEntries.isEmpty()) {
            this.commitNewEntries();
        }

        return new ByteString(this.archiveData, this.start, this.end - this
            .start);
    }

    /**
     * Pending entries report their stored lastModified; missing names give 0.
     */
    public long getEntryTime(String entry) throws IOException {
        if (this.newEntries != null) {
            ArchiveEntry ae = (ArchiveEntry) this.newEntries.get(entry);
            if (ae != null) {
                return ae.lastModified;
            }
        }
        return this.getEntryTime(this.indexOf(entry));
    }

    /**
     * Decodes the MS-DOS time (offset 10) and date (offset 12) of a local header as local time in
     * the default time zone. Date bits: day 0 to 4, month 5 to 8, years after 1980 in 9 to 15.
     * Time bits: two-second units 0 to 4, minute 5 to 10, hour 11 to 15. Example time 29642: hour
     * 29642 / 2048 = 14, minute 970 / 32 = 30, second 10 * 2 = 20.
     */
    public long getEntryTime(int idx) throws IOException {
        if (idx < 0) {
            return 0;
        }
        int time = ((this.archiveData[idx + 10] & 0xff) << 0) + ((this
            .archiveData[idx + 11] & 0xff) << 8);
        int date = ((this.archiveData[idx + 12] & 0xff) << 0) + ((this
            .archiveData[idx + 13] & 0xff) << 8);

        int day;
        int month;
        int year;
        int hour;
        int minute;
        int second;

        day = date & 31; // 5 bit, Mask 00011111
        date /= 32; // Shift >> 5
        // Calendar months are zero-based, hence the minus one.
        month = (date & 15) - 1; // 4 bit, Mask 00001111
        date /= 16;
        year = date + 1980; // 7 bit
        hour = time / 2048;
        minute = (time & 2047) / 32;
        second = (time & 31) * 2;

        java.util.Calendar cal = java.util.Calendar
            .getInstance();
        // Every field including milliseconds is set, so nothing from the current time in
        // getInstance remains; the lenient default Calendar rolls out-of-range values into
        // neighbouring fields.
        cal.set(cal.MILLISECOND, 0);
        cal.set(cal.YEAR, year);
        cal.set(cal.MONTH, month);
        cal.set(cal.DATE, day);
        cal.set(cal.HOUR_OF_DAY, hour);
        cal.set(cal.MINUTE, minute);
        cal.set(cal.SECOND, second);

        java.util.Date output = cal.getTime();
        return output.getTime();
    }

    /**
     * True when some indexed name starts with dir followed directly by '/'. dir is passed without
     * its trailing slash: "lib" matches "lib/a.jar", because the name length 9 exceeds 3 and byte
     * 3 is '/'. Pending entries are not checked.
     */
    public boolean containsDirectory(String dir) {
        int len = dir.length();

        if (this.hash == null) {
            this.buildIndex();
        }

        for (int i = 0; i < this.hash.length; ++i) {
            if (this.hash[i] != null) {
                int[] x = this.hash[i];
                for (int j = 0; j < x.length; j += 2)
                    if (x[j] != 0) {
                        int pos = x[j + 1];
                        int nl = (this.archiveData[pos + 26] & 0xff) + ((this.archiveData[pos + 27] & 0xff) << 8);

                        // 4 (PK..) 2 2 2 2 4 (csize) 4 (usize) 2 (fn-len) 2 (xtra fld len)
                        // = 30
                        pos += 30;

                        // The name must be longer than dir so the '/' lies inside the name.
                        if (nl > len && this.archiveData[pos + len] == '/') {
                            int k = 0;
                            for (; k < len; ++k)
                                if (this.archiveData[pos + k] != (byte) dir
                                    .charAt(k))
                                    break;

                            if (k == dir.length())
                                return true;
                        }
                    }
            }
        }
        return false;
    }

    /**
     * Reads the central directory offset from the end record, assuming the archive comment is
     * empty; the last two bytes (comment length) must be zero or an IOException is thrown. The
     * 4-byte offset then sits just before them and is relative to the archive start, hence adding
     * start. An empty range returns end.
     */
    public int getCentralDirectoryOffset() throws IOException {
        // No data?
        if (this.start == this.end)
            return this.end;

        int globalCmtSize = 2;

        if (this.archiveData[this.end - 1] != 0
            || this.archiveData[this.end - 2] != 0) {
            throw new IOException(
                "Global comment wasnt zero length, unreadable archive");
        }

        int cdPos = (this.archiveData[this.end - globalCmtSize - 4] & 0xff)
            + ((this.archiveData[this.end - globalCmtSize - 3] & 0xff) << 8)
            + ((this.archiveData[this.end - globalCmtSize - 2] & 0xff) << 16)
            + ((this.archiveData[this.end - globalCmtSize - 1] & 0xff) << 24);

        return this.start + cdPos;
    }

    /**
     * Reads 5 bits starting at bit bitShift of archiveData[readPos], low bits first, and sets
     * bitShift to where they end. Example: bitShift 0 and byte 0xB7 give the low five bits 10111 =
     * 23 and bitShift 5. For shifts 4 to 7 the bits left in the current byte go high, readPos
     * advances, and the low bits of the next byte are appended.
     */
    protected int readFiveBits() {
        int result;
        switch (this.bitShift) {
            case 0:
                this.bitShift = 5;
                result = this.archiveData[this.readPos]
                    & ((1 << 5) - 1);
                break;
            case 1:
                this.bitShift = 6;
                result = (this.archiveData[this.readPos] >> 1)
                    & ((1 << 5) - 1);
                break;
            case 2:
                this.bitShift = 7;
                result = (this.archiveData[this.readPos] >> 2)
                    & ((1 << 5) - 1);
                break;
            case 3:
                this.bitShift = 0;
                result = (this.archiveData[this.readPos] >> 3)
                    & ((1 << 5) - 1);
                break;
            case 4:
                this.bitShift = 1;
                result = (this.archiveData[this.readPos++] >> 4) & ((1 << 5) - 1);
                result = (result << 1) + (this.archiveData[this.readPos] & 1);
                break;
            case 5:
                this.bitShift = 2;
                result = (this.archiveData[this.readPos++] >> 5) & ((1 << 5) - 1);
                result = (result << 2) + (this.archiveData[this.readPos] & 3);
                break;
            case 6:
                this.bitShift = 3;
                result = (this.archiveData[this.readPos++] >> 6) & ((1 << 5) - 1);
                result = (result << 3) + (this.archiveData[this.readPos] & 7);
                break;
            default:
                this.bitShift = 4;
                result = (this.archiveData[this.readPos++] >> 7) & ((1 << 5) - 1);
                result = (result << 4) + (this.archiveData[this.readPos] & 15);
        }

        return result;
    }

    /**
     * Same scheme as readFiveBits with a width of 4 bits, and it prints the current bitShift on
     * every call. Example: bitShift 4 and byte 0xB7 give 0xB = 11, readPos advances and bitShift
     * becomes 0.
     */
    protected int readFourBits() {
        int result;
        System.out.println("Read four: " + this.bitShift);
        switch (this.bitShift) {
            case 0:
                this.bitShift = 4;
                result = this.archiveData[this.readPos]
                    & ((1 << 4) - 1);
                break;
            case 1:
                this.bitShift = 5;
                result = (this.archiveData[this.readPos] >> 1)
                    & ((1 << 4) - 1);
                break;
            case 2:
                this.bitShift = 6;
                result = (this.archiveData[this.readPos] >> 2)
                    & ((1 << 4) - 1);
                break;
            case 3:
                this.bitShift = 7;
                result = (this.archiveData[this.readPos] >> 3)
                    & ((1 << 4) - 1);
                break;
            case 4:
                this.bitShift = 0;
                result = (this.archiveData[this.readPos++] >> 4) & ((1 << 4) - 1);
                break;
            case 5:
                this.bitShift = 1;
                result = (this.archiveData[this.readPos++] >> 5) & ((1 << 4) - 1);
                result = (result << 1) + (this.archiveData[this.readPos] & 1);
                break;
            case 6:
                this.bitShift = 2;
                result = (this.archiveData[this.readPos++] >> 6) & ((1 << 4) - 1);
                result = (result << 2) + (this.archiveData[this.readPos] & 3);
                break;
            default:
                this.bitShift = 3;
                result = (this.archiveData[this.readPos++] >> 7) & ((1 << 4) - 1);
                result = (result << 3) + (this.archiveData[this.readPos] & 7);
                break;
        }

        return result;
    }

    /**
     * Indexes every central directory record, storing the name hash with the local header offset
     * the record points to. Returns null on success; otherwise it returns a text describing the
     * problem, and buildIndex then falls back to scanning. An array index overrun anywhere is
     * reported as corrupt data.
     */
    protected String readCentralDirectory() {
        try {
            int pos;
            try {
                pos = this.getCentralDirectoryOffset();
            } catch (IOException e) {
                return "IO Error: " + e.getMessage();
            }

            byte[] ba = this.archiveData;

            int end = this.end;
            int localPos;
            while (true) {
                // Reaching end with no end record, including an empty archive whose offset equals
                // end, still counts as success.
                if (pos >= end)
                    return null;
                localPos = pos;
                // Any signature other than "PK\1\2" ends the record loop; the end record check
                // below decides whether that was the expected end.
                if (ba[pos++] != 'P'
                    || ba[pos++] != 'K'
                    || ba[pos++] != 1
                    || ba[pos++] != 2) {
                    break;
                }

                // Skips to record offset 28, where name, extra and comment lengths follow.
                pos += 24;

                int nl = (ba[pos++] & 0xff) + ((ba[pos++] & 0xff) << 8);

                int el = (ba[pos++] & 0xff) + ((ba[pos++] & 0xff) << 8);

                int cl = (ba[pos++] & 0xff) + ((ba[pos++] & 0xff) << 8);

                // Skips disk number and attributes to the local header offset at record offset 42;
                // the name starts at offset 46.
                pos += 8;

                int offset =
                    (ba[pos++] & 0xff)
                        + ((ba[pos++] & 0xff) << 8)
                        + ((ba[pos++] & 0xff) << 16)
                        + ((ba[pos++] & 0xff) << 24);

                // The offset is made absolute; the local header must fit in the range with its own
                // name length, or the loop stops and the end record check below sees no end record
                // there.
                if (offset < 0 || (offset += this.start) > end - 30
                    || (ba[offset + 26] & 0xff) + ((ba[offset + 27] & 0xff) << 8)
                        > end - 30 - offset) {
                    break;
                }

                int nt = 0;
                // Hashes the central directory copy of the name the same way buildIndex hashes the
                // local copy.
                for (int i = pos + nl - 2; i >= pos; i -= 2) {
                    nt = (nt << 1) + ba[i];
                }

                // Can nt be 0 - if file name is empty?
                if (nt == 0)
                    nt = 1;

                int hc = nt & 0xff;
                if (this.hash[hc] == null) {
                    this.hash[hc] = new int[4];
                    this.hash[hc][0] = nt;
                    this.hash[hc][1] = offset;
                } else {
                    int[] x = this.hash[hc];
                    if (x[x.length - 2] == 0) {
                        x[x.length - 2] = nt;
                        x[x.length - 1] = offset;
                    } else {
                        int[] nx = new int[x.length + 4];
                        System.arraycopy(x, 0, nx, 0, x.length);
                        nx[nx.length - 4] = nt;
                        nx[nx.length - 3] = offset;
                        this.hash[hc] = nx;
                    }
                }

                // Skips name, extra field and comment to the next record.
                pos += nl + cl + el;
            }

            // The file headers must be followed by the end of central directory record
            if (pos >= 4
                && pos < end - 1
                && ba[pos - 3] == 'P'
                && ba[pos - 2] == 'K'
                && ba[pos - 1] == 5
                && ba[pos] == 6) {
                return null;
            }
            return "Bad format, expected central directory file header at "
                + localPos;
        } catch (ArrayIndexOutOfBoundsException e) {
            return "Corrupt central directory data";
        }
    }
}
