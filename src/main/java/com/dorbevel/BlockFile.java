/*
 * Stores variable-length byte records in a file divided into fixed-size blocks, and keeps an
 * in-memory index of where each record starts. Every block begins with a marker byte: 0 means
 * free, and 1 starts a record, followed by its length and data, which may run on into later
 * blocks. loadIndex rebuilds the index by scanning the file. addBlock puts a record in the first
 * run of free blocks that is long enough, and readBlock and removeBlock find a record by its
 * starting block.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

public class BlockFile extends PersistentBlockStore
{
  private RandomAccessFile file;
  private boolean closed;
  private String path;
  private InputStream input;
  private OutputStream output;
  private int blockSize;
  private int reserved;
  /**
   * Pairs of (start block, record length) kept in ascending block order; entryCount counts pairs,
   * so the used part is entryCount * 2 ints.
   */
  private int[] entries;
  private int entryCount;

  public void loadIndex()
    throws IOException
  {
    // i is the block at the current file position, so the scan relies on the file pointer starting
    // at block 0.
    int i = 0;
    // If reading stops with an EOFException, the scan just ends and keeps the entries found so
    // far.
    try
    {
      while (true)
      {
        int j = this.input.read();

        if (j < 0)
          break;
        if (j == 0) {
          i++;
          this.file.seek((long)i * this.blockSize);
        }
        else if (j == 1)
        {
          int k = IOUtils.readVarInt(this.input);

          insertEntry(this.entryCount, i, k);

          // Jump past every block the record spans, onto the next marker.
          i = getNextBlock(i, k);

          this.file.seek((long)i * this.blockSize);
        }
        else {
          throw new IOException("Not a valid storage file, invalid data content");
        }
      }
    }
    catch (EOFException e)
    {
    }
  }

  /**
   * Returns the block just after a record starting at block, since a record uses 1 + (length + 5)
   * / blockSize blocks; with blockSize 64 and length 100, a record at block 3 uses 1 + 105/64 = 2
   * blocks, so this returns 5.
   */
  protected int getNextBlock(int block, int length)
  {
    return block + 1 + (length + 5) / this.blockSize;
  }

  /**
   * offset is a pair index from 0 to entryCount; later pairs shift up one place so the block order
   * holds.
   */
  protected void insertEntry(int offset, int block, int length)
  {
    if (offset < 0)
      throw new IllegalArgumentException("negative offset");
    if (offset > this.entryCount)
      throw new IllegalArgumentException(new StringBuffer("Too high offset: ").append(offset).append(" is above ").append(this.entryCount).toString());
    ensureCapacity(1);

    if (offset < this.entryCount)
    {
      System.arraycopy(this.entries, offset * 2, this.entries, (offset + 1) * 2, (this.entryCount - offset) * 2);
    }

    this.entryCount += 1;
    this.entries[(offset * 2)] = block;
    this.entries[(offset * 2 + 1)] = length;
  }

  protected void ensureCapacity(int count)
  {
    if (this.entries.length < (this.entryCount + count) * 2)
    {
      int[] grown = new int[this.entries.length * 2];
      System.arraycopy(this.entries, 0, grown, 0, this.entries.length);
      this.entries = grown;
    }
  }

  public synchronized int addBlock(ByteString bytes)
    throws IOException
  {
    int i = 0;
    // Blocks the record needs, the same count getNextBlock uses.
    int j = (bytes.length + 5) / this.blockSize + 1;
    int insertAt = this.entryCount;

    // find the first gap between used blocks that is large enough
    for (int n = 0; n < this.entryCount; n++)
    {
      // i is the first free block after the previous record, so the gap before entry n is
      // entries[n*2] - i blocks; if no gap fits, the loop ends with i just past the last record
      // and the pair is appended.
      if (this.entries[(n * 2)] - i >= j) {
        insertAt = n;
        break;
      }

      i = getNextBlock(this.entries[(n * 2)], this.entries[(n * 2 + 1)]);
    }

    int k = i;

    long l = (long)k * this.blockSize;
    this.file.seek(l);

    // The target must be free: read gives 0 for a free block and -1 past the end of the file,
    // while a positive byte means the index and the file disagree, so the index is dumped to
    // stderr and nothing is written.
    int marker = this.file.read();

    if (marker > 0) {
      System.err.println(
        new StringBuffer("Was going to write to: ").append(k).toString());
      dumpIndex(new PrintWriter(System.err, true));

      throw new IOException(
        new StringBuffer("Corrupt data, did not return 0 (").append(marker).append(", '").append((char)marker).append("') ").append("at ").append(l).append(" (").append(k).append(')').toString());
    }

    insertEntry(insertAt, k, bytes.length);

    this.file.seek(l);
    // Marker 1, then the length through the output stream, then the data, all continuing from the
    // start of block k.
    this.file.write(1);

    IOUtils.writeVarInt(this.output, bytes.length);
    this.file.write(bytes.data, bytes.offset, bytes.length);

    // The starting block is the record's id for readBlock and removeBlock.
    return k;
  }

  public void dumpIndex(PrintWriter out)
  {
    for (int i = 0; i < this.entryCount; i++)
      out.println(new StringBuffer().append(this.entries[(i * 2)]).append(": ").append(this.entries[(i * 2 + 1)]).append(" (").append(getNextBlock(this.entries[(i * 2)], this.entries[(i * 2 + 1)])).append(')').toString());
  }

  public synchronized ByteString readBlock(int block)
    throws IOException
  {
    long l = (long)block * this.blockSize;

    this.file.seek(l);

    int i = this.file.read();

    // A free block yields null instead of a record.
    if (i == 0) {
      return null;
    }
    int j = IOUtils.readVarInt(this.input);

    if (j < 0) {
      throw new IOException("Corrupt file, size was negative");
    }
    byte[] data = new byte[j];
    IOUtils.readFully(this.input, data);

    return new ByteString(data, 0, data.length);
  }

  public synchronized void removeBlock(int block)
    throws IOException
  {
    long l = (long)block * this.blockSize;

    this.file.seek(l);
    int i = this.file.read();

    // Clear the marker of every block the record touches: k starts at header bytes plus data size,
    // and each full blockSize left clears one more block; with blockSize 64 and 102 bytes in all,
    // block and block + 1 are cleared.
    if (i != 0) {
      int size = IOUtils.readVarInt(this.input);
      long dataStart = this.file.getFilePointer();

      this.file.seek(l);
      this.file.write(0);
      for (int k = (int)(size + (dataStart - l));
        k >= this.blockSize; k -= this.blockSize) {
        l += this.blockSize;
        this.file.seek(l);
        this.file.write(0); }
    }
    int j = 0;
    // Drop the matching pair from the index by shifting later pairs down; j steps over block
    // numbers only.
    while (j < this.entryCount * 2)
    {
      if (this.entries[j] == block) {
        if (j / 2 < this.entryCount - 1) {
          System.arraycopy(this.entries, j + 2, this.entries, j, this.entryCount * 2 - (j + 2));
        }
        this.entryCount -= 1;
        break;
      }
      j += 2;
    }
  }

  public void sync()
    throws IOException
  {
    // Closes the file the first time; later calls do nothing.
    if (!this.closed)
    {
      this.file.close();
      this.closed = true;
    }
  }

  public synchronized int[] listBlockIds()
  {
    int[] ids = new int[this.entryCount];

    for (int i = 0; i < ids.length; i++)
      ids[i] = this.entries[(i * 2)];
    return ids;
  }

  public void close()
    throws IOException
  {
    sync();

    // Once closed, the backing file is deleted, so the records do not outlast the store.
    new File(this.path).delete();
  }

  public BlockFile(String path, int blockSize) throws IOException {
    // In "rwd" mode each write to the file content reaches the storage device before the call
    // returns; that mode is used only when the runtime reports 1.4 or later.
    this.file = new RandomAccessFile(path, SystemProperties.isJava14OrLater() ? "rwd" : "rw");

    this.path = path;

    // Both streams share the file's pointer, which is why the methods seek on file and then read
    // or write through them.
    this.input = new RandomAccessFileInputStream(this.file);
    this.output = new RandomAccessFileOutputStream(this.file);

    this.reserved = this.reserved;
    // Room for five pairs at first; ensureCapacity doubles it as records are added.
    this.entries = new int[10];
    this.blockSize = blockSize;
  }
}
