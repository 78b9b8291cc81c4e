/*
 * Collects numbered chunks of one message and joins their payloads once every chunk has arrived.
 * addChunk stores each chunk by sequence number, counts it and adds its payload size to totalSize.
 * A chunk whose first byte is 1 marks the last one and fixes frameCount. isComplete reports when
 * every slot up to that last chunk is filled, and assemble should only be called after that, since
 * a missing chunk leaves an empty slot.
 */
package com.dorbevel;

public class ChunkedBuffer {
    public int version;
    public long key;
    public long checksum;
    public int frameCount;
    public int receivedCount;
    public byte[][] chunks;
    public int totalSize;

    // Each chunk carries a 17-byte header followed by up to 983 payload bytes
    public byte[] assemble() {
        // Every chunk before the last gives exactly 983 payload bytes, so the last chunk holds the
        // remainder. With frameCount 3 and totalSize 2000, it starts at 1966, has 34 bytes, and
        // needs a block of at least 51.
        int lastOffset = 983 * (frameCount - 1);
        int lastLength = totalSize - lastOffset;
        if (lastLength < 0 || lastLength > chunks[frameCount - 1].length - 17) {
            throw new IllegalStateException("Inconsistent chunk sizes");
        }
        byte[] buffer = new byte[totalSize];
        for (int i = 0; i < frameCount - 1; i++) {
            if (chunks[i].length < 17 + 983) {
                throw new IllegalStateException("Chunk " + i + " is too short");
            }
            System.arraycopy(chunks[i], 17, buffer, 983 * i, 983);
        }
        System.arraycopy(
                chunks[frameCount - 1],
                17,
                buffer,
                983 * (frameCount - 1),
                totalSize - (983 * (frameCount - 1)));
        return buffer;
    }

    public ChunkedBuffer(long key, int version) {
        this.chunks = new byte[4][];
        this.receivedCount = 0;
        this.version = version;
        this.key = key;
    }

    public boolean isComplete() {
        if (frameCount == 0 || receivedCount != frameCount) {
            return false;
        }
        return true;
    }

    public void addChunk(byte[] block, int blockSize, int seq) {
        // The upper bound keeps 983 * seq within int range when assemble computes offsets.
        if (seq < 0 || seq > Integer.MAX_VALUE / 983) {
            throw new IllegalArgumentException("Invalid chunk sequence number: " + seq);
        }
        if (block == null || blockSize < 17 || blockSize > block.length) {
            throw new IllegalArgumentException("Invalid chunk size: " + blockSize);
        }
        if (frameCount != 0 && seq >= frameCount) {
            throw new IllegalArgumentException("Chunk sequence number " + seq + " beyond frame count " + frameCount);
        }
        while (chunks.length <= seq) {
            byte[][] newChunks = new byte[chunks.length * 2][];
            System.arraycopy(chunks, 0, newChunks, 0, chunks.length);
            chunks = newChunks;
        }
        // A repeated sequence number is ignored, so receivedCount and totalSize count each chunk
        // once.
        if (chunks[seq] != null) {
            return;
        }
        if (block[0] == 1) {
            // A last chunk is refused if any higher slot already holds a chunk, so frameCount
            // never cuts off stored data.
            for (int i = seq + 1; i < chunks.length; i++) {
                if (chunks[i] != null) {
                    throw new IllegalArgumentException("Final chunk " + seq + " precedes received chunk " + i);
                }
            }
            this.frameCount = seq + 1;
        }
        // The payload size comes from blockSize, not from the array length, so bytes beyond
        // blockSize are not counted.
        totalSize += blockSize - 17;
        chunks[seq] = block;
        receivedCount++;
    }
}
