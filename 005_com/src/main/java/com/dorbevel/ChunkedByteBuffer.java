package com.dorbevel;

/**
 *
 * Reassembles a message from chunks that each carry a 17-byte header.
 *
 */
public
class ChunkedByteBuffer
{
  //
  // message key
  //
  public long key;

  //
  // version
  //
  public int version;

  //
  // last index: 0 -> unknown/unknowable yet
  //
  public int lastChunkIndex;

  //
  // complete count: how many chunks are already here?
  //
  public int chunkCount;

  //
  // total length: how long is this beast? (= sum of payload sizes of chunks)
  //
  public int totalLength;

  //
  // the chunks: default size is 4
  //
  public byte[][] chunks;

  public long serial;


  public ChunkedByteBuffer(long key, int version)
  {
    chunks = new byte[4][];

    this.version = version;
    this.key = key;
  }

  public boolean isComplete()
  {
    if (lastChunkIndex != 0 && chunkCount == lastChunkIndex) return true;
    return false;
  }

  public void addChunk(byte[] chunk, int length, int index)
  {
    // the index must leave room for its payload offset in an int
    if (index < 0 || index >= Integer.MAX_VALUE / 983)
      return;

    if (chunk == null || length < 17 || length > chunk.length)
      return;

    // chunks past a known last chunk do not belong to this message
    if (lastChunkIndex != 0 && index >= lastChunkIndex)
      return;

    // a chunk that is already here is not counted twice
    if (index < chunks.length && chunks[index] != null)
      return;

    // a last chunk cannot precede chunks that are already here
    if (chunk[0] == 1 && hasChunkAfter(index))
      return;

    while (chunks.length <= index)
    {
      // grow by factor two
      byte[][] nc = new byte[chunks.length * 2][];

      System.arraycopy(chunks, 0, nc, 0, chunks.length);

      chunks = nc;
    }

    // a first byte of 1 marks the last chunk
    if (chunk[0] == 1) lastChunkIndex = index + 1;
    
    totalLength += length - 17;

    chunks[index] = chunk;
    chunkCount++;
  }

  private boolean hasChunkAfter(int index)
  {
    for (int i = index + 1; i < chunks.length; i++)
    {
      if (chunks[i] != null)
        return true;
    }
    return false;
  }

  public byte[] toByteArray()
  {
    byte[] result = new byte[totalLength];

    //
    // all chunks up to last chunk carry 983 payload bytes
    //
    for (int i = 0; i < lastChunkIndex - 1; i++)
    {
      System.arraycopy(chunks[i], 
                       17,
                       result, 
                       983 * i,
                       983);
    }

    //
    // the last chunk is smaller
    //
    System.arraycopy(chunks[lastChunkIndex - 1], 
                     17,
                     result, 
                     983 * (lastChunkIndex - 1),
                     totalLength -
                       983 * (lastChunkIndex - 1));

    return result;
  }
}
