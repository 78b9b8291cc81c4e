package com.dorbevel;

public class ChunkedBuffer {
	public byte[][] chunks;

	// type of the packet collection
	public int type;

	// the total length of the received buffers
	public int totalLength;

	public long timestamp;

	public long expiry;

	// if != 0 then this is the number of chunks
	public int totalChunks;

	public int chunksReceived;

	public boolean isComplete() {
		return totalChunks != 0 && chunksReceived == totalChunks;
	}

	// each chunk starts with a 17-byte header followed by at most 983 data bytes
	public void addChunk(byte[] chunk, int length, int serial) {
		// ignore chunks that cannot belong to this collection: the serial must
		// stay within the known chunk count and the assembled data must fit an int
		if (serial < 0
			|| serial > Integer.MAX_VALUE / 983
			|| (totalChunks != 0 && serial >= totalChunks)
			|| length < 17
			|| length > chunk.length
			|| length - 17 > 983) {
			// The Integer.MAX_VALUE / 983 bound keeps every serial * 983 offset within int range.
			return;
		}

		// ignore chunks that have already been received
		if (serial < chunks.length && chunks[serial] != null) {
			return;
		}

		// enlarge chunk array if needed

		while (chunks.length <= serial) {
			// Capacity doubles from 4, so serial 10 grows the array 4 → 8 → 16.
			byte[][] nc = new byte[chunks.length * 2][];

			System.arraycopy(chunks, 0, nc, 0, chunks.length);
			chunks = nc;
		}

		// a chunk whose first byte is 1 is the last one
		if (chunk[0] == 1) {
			// Completeness is unknown until the last chunk arrives. After that, higher serials are
			// rejected, and a last chunk below one already received is ignored.
			for (int i = serial + 1; i < chunks.length; i++)
				if (chunks[i] != null)
					return;
			totalChunks = serial + 1;
		}

		totalLength += length - 17;
		chunks[serial] = chunk;

		// increase the counter
		chunksReceived++;
	}

	/**
	 *  Return a complete byte array. This presumes that the chunk collection is complete.
	 */

	public byte[] assemble() {
		// Assumes every chunk but the last carries exactly 983 data bytes. Three chunks with 100
		// bytes in the last give 2*983+100 = 2066.
		byte[] data = new byte[totalLength];

		// copy all chunks to the data packet, but discard the headers
		for (int i = 0; i < totalChunks - 1; i++) {
			// this is the chunk to be copied
			System.arraycopy(
				chunks[i],
				17,
				data,
				i * 983,
				983);
		}

		// last chunk (may be smaller)
		System.arraycopy(
			chunks[totalChunks - 1],
			17,
			data,
			(totalChunks - 1) * 983,
			totalLength - ((totalChunks - 1) * 983));

		return data;
	}

	private final void allocateChunks() {
		chunks = new byte[4][];
	}

	public ChunkedBuffer(long timestamp, int type) {
		super();

		allocateChunks();

		this.type = type;
		this.timestamp = timestamp;
	}

}
