/*
 * Stores variable-length byte strings in a file split into fixed blocks of recordSize bytes. Each
 * entry starts at a block boundary with a marker byte of 1, then its length as an int, then its
 * bytes; a free block starts with 0. An in-memory index of first-block and length pairs, kept in
 * block order, mirrors the file: loadIndex rebuilds it by scanning, and addString uses it to find
 * the first gap that fits. An entry's first block number is the handle that getString and
 * removeEntry take.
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

public class RecordFile extends StringTable
{
  private RandomAccessFile file;
  private boolean closed;
  private String path;
  private InputStream input;
  private OutputStream output;
  private int recordSize;
  private int reserved;

  /**
   * Flattened pairs: index[2i] is an entry's first block and index[2i+1] its byte length.
   * indexCount counts pairs, not ints.
   */
  private int[] index;
  private int indexCount;

  public synchronized int[] getIndexes()
  {
    // Returns each entry's first block, which is its handle, in index order.
    int[] indexes = new int[indexCount];
    for (int i = 0; i < indexes.length; i++)
      indexes[i] = index[i * 2];

    return indexes;
  }

  public void commit() throws IOException
  {
    if (!closed)
    {
      file.close();
      closed = true;
    }
  }

  public RecordFile(String path, int recordSize) throws IOException
  {
    // Mode "rwd" makes each update to file content be written to the device synchronously.
    file = new RandomAccessFile(path, "rwd");
    this.path = path;
    input = new RandomAccessFileInputStream(file);
    output = new RandomAccessFileOutputStream(file);
    this.reserved = reserved;
    // Room for five pairs; the array grows by doubling.
    index = new int[10];

    this.recordSize = recordSize;
  }

  public synchronized ByteString getString(int handle) throws IOException
  {
    // The handle is a block number, so its byte position is handle times recordSize. A marker of 0
    // marks a free block and yields null.
    long pos = handle * recordSize;
    file.seek(pos);
    int marker = file.read();
    if (marker != 0)
    {
      int size = IOUtils.readInt(input);
      if (size < 0)
        throw new IOException("Corrupt file, size was negative");

      byte[] data = new byte[size];
      IOUtils.readFully(input, data);
      return new ByteString(data, 0, data.length);
    } else
    {
      return null;
    }
  }

  protected int nextOffset(int offset, int size)
  {
    // Counts the blocks an entry spans, where the 5 covers the marker byte and the length field.
    // For example, with recordSize 16 and size 20, (20+5)/16 is 1, plus 1 gives 2 blocks, so the
    // next entry may start at offset+2.
    return offset + 1 + (size + 5) / recordSize;
  }

  protected void ensureIndexCapacity(int count)
  {
    // Doubles once, which is enough for the single-pair requests made in this class.
    if (index.length < (indexCount + count) * 2)
    {
      int[] idx = new int[index.length * 2];
      System.arraycopy(index, 0, idx, 0, index.length);
      index = idx;
    }
  }

  public synchronized void removeEntry(int handle) throws IOException
  {
    long pos = handle * recordSize;
    file.seek(pos);
    int marker = file.read();
    if (marker != 0)
    {
      int size = IOUtils.readInt(input);
      file.seek(pos);
      file.write(0);

      // Counts the bytes the entry spans including its header, since the file pointer is now past
      // the marker and length. Size 20 gives 25; with recordSize 16, one further block is zeroed
      // and 9 is left, matching the 2 blocks that nextOffset counts.
      int sizeWritten = (int) (size + (file.getFilePointer() - pos));
      while (sizeWritten >= recordSize)
      {
        pos += recordSize;
        file.seek(pos);
        file.write(0);
        sizeWritten -= recordSize;
      }
    }

    // compact index
    for (int i = 0; i < indexCount * 2; i += 2)
    {
      // Removes the pair by shifting later pairs down one slot; a handle that is not in the index
      // leaves it unchanged.
      if (index[i] == handle)
      {
        if (i / 2 < (indexCount - 1)) // if not last record
        {
          System.arraycopy(index, i + 2, index, i, indexCount * 2
              - (i + 2));
        }

        indexCount--;
        return;
      }
    }
  }

  /**
   * Without this scan, addString on an existing file sees no entries, because the index starts
   * empty. The scan moves block by block: a 0 marker skips one block, a 1 records an entry and
   * jumps past its blocks, and any other value rejects the file. It ends when read returns -1, or
   * through EOFException on a truncated length.
   */
  public void loadIndex() throws IOException
  {
    try
    {
      int offset = 0;
      int marker;
      while ((marker = input.read()) >= 0)
      {
        if (marker == 0)
        {
          offset++;
          file.seek(offset * recordSize);
        } else if (marker == 1)
        {
          int size = IOUtils.readInt(input);
          insertIndexEntry(indexCount, offset, size);

          offset = nextOffset(offset, size);
          file.seek(offset * recordSize);

        } else
        {
          throw new IOException("Not a valid storage file, invalid data content");
        }
      }
    } catch (EOFException e)
    {
      // no contents
    }
  }

  /**
   * Closes the file through commit, then deletes the file at path.
   */
  public void compact() throws IOException
  {
    commit();
    new File(path).delete();
  }

  public synchronized int addString(ByteString s) throws IOException
  {
    int offset = 0;
    // Uses the same block count as nextOffset; for example, 20 bytes with recordSize 16 need 2
    // blocks.
    int blocksNeeded = (s.length + 5) / recordSize + 1;
    int insertIndex = indexCount; // insert at end
    for (int i = 0; i < indexCount; i++)
    {
      // First fit: offset is the block just after the previous entry, so the free gap before entry
      // i is its first block minus offset.
      if ((index[i * 2] - offset) >= blocksNeeded)
      {
        // we have place before record at index i
        insertIndex = i;
        break;
      }
      offset = nextOffset(index[i * 2], index[i * 2 + 1]);
    }

    int entry = offset;
    long destination = entry * recordSize;
    file.seek(destination);

    int marker = file.read();
    // Reading past the end of the file gives -1, so only a non-zero marker already in place counts
    // as occupied; the index is printed before the exception.
    if (marker > 0)
    {
      System.err.println("Was going to write to: " + entry);
      dumpIndex(new PrintWriter(System.err, true));

      throw new IOException("Corrupt data, did not return 0 (" + marker
          + ", '" + (char) marker + "') at " + destination + " ("
          + entry + ")");
    }

    insertIndexEntry(insertIndex, entry, s.length);
    // Seeks back because reading the marker moved the file pointer past it.
    file.seek(destination);

    file.write(1); // a normal entry
    IOUtils.writeInt(output, s.length);

    file.write(s.data, s.offset, s.length);
    return entry;
  }

  protected void insertIndexEntry(int i, int offset, int length)
  {
    // i may equal indexCount to append; otherwise the pairs from i onward shift up one slot.
    if (i < 0)
      throw new IllegalArgumentException("negative offset");
    if (i > indexCount)
      throw new IllegalArgumentException("Too high offset: " + i
          + " is above " + indexCount);

    ensureIndexCapacity(1);

    if (i < indexCount) // insert
    {
      System.arraycopy(index, i * 2, index, (i + 1) * 2, (indexCount - i) * 2);
    }

    indexCount++;
    index[i * 2 + 0] = offset;
    index[i * 2 + 1] = length;
  }

  /**
   * Prints one line per entry: first block, length, and in parentheses the block just after the
   * entry.
   */
  public void dumpIndex(PrintWriter writer)
  {
    for (int i = 0; i < indexCount; i++)
    {
      writer.println(index[i * 2] + ": " + index[i * 2 + 1] + " ("
          + nextOffset(index[i * 2], index[i * 2 + 1]) + ")");
    }
  }
}
