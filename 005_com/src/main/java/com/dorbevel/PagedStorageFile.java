/*
 * Stores byte strings in a file split into fixed-size pages. Each record begins on a page boundary
 * with a 1 marker byte, a size written by StreamUtils and then the bytes, while a free page begins
 * with 0. An in-memory table of (start page, size) pairs, kept in start-page order, mirrors the
 * file. loadIndex rebuilds that table from an existing file, so it must run before store, remove
 * or listIds rely on it. store fills the first large enough gap, and load and remove address a
 * record by the start page that store returns.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

public class PagedStorageFile
		extends ByteStringStore
{
	/**
	 * input reads call this file's read, so they move its pointer; each read sequence below starts
	 * with a seek.
	 */
	private RandomAccessFile file;
	private boolean closed;
	private String fileName;
	private InputStream input;
	private OutputStream output;
	private int pageSize;
	//holds an alternating array of startPage, size(bytes) entries;

	private int[] pageTable;
	/**
	 * Number of (start page, size) pairs in use in pageTable.
	 */
	private int pageCount;

	public PagedStorageFile(String path, int pageSize) throws IOException
	{
		// In "rwd" mode, each write to the file's content reaches the storage device before the
		// call returns.
		this.file = new RandomAccessFile(path, JavaEnvironment.isJava14OrLater() ? "rwd" : "rw");
		this.fileName = path;

		input = new RandomAccessInputStream(file);
		output = new RandomAccessOutputStream(file);

		pageTable = new int[10];
		this.pageSize = pageSize;
	}

	/**
	 * Walks the file from page 0. A 0 byte skips one page, a 1 byte reads the size, appends the
	 * entry and jumps past the record's pages, and any other byte aborts. It appends from
	 * pageCount, so it expects an empty table. End of file, seen as -1 from read or as an
	 * EOFException, ends the scan.
	 */
	public void loadIndex() throws IOException
	{
		int pos = 0;
		int read = 0;

		try
		{
			while ((read = input.read()) >= 0)
			{
				if (read == 0)
				{
					pos++;
					file.seek((long)pos * pageSize);
				} else if (read == 1)
				{

					int size = StreamUtils.readSize(input);
					insertEntry(pageCount, pos, size);

					pos = getEndPage(pos, size);

					file.seek((long)pos * pageSize);
				} else
				{
					throw new IOException("Not a valid storage file, invalid data content");
				}
			}
		} catch (EOFException eofe)
		{
			//end of file ends the scan
			return;
		}
	}

	/**
	 * With pageSize 64, a 58-byte record ends after one page (63 / 64 = 0), while 59 bytes need
	 * two pages.
	 */
	protected int getEndPage(int startPage, int size)
	{
		return startPage + 1 + (size + 5) / pageSize;
	}

	/**
	 * offset may equal pageCount to append, and later pairs shift up one slot; anything outside
	 * 0..pageCount throws.
	 */
	protected void insertEntry(int offset, int pageStart, int size)
	{
		if (offset < 0)
		{
			throw new IllegalArgumentException("negative offset");
		}
		if (offset > pageCount)
		{
			throw new IllegalArgumentException("Too high offset: " + offset + " is above "
				+ pageCount);
		}

		ensureCapacity(1);

		if (offset < pageCount)
		{
			System.arraycopy(pageTable, offset * 2, pageTable, (offset + 1) * 2,
				(pageCount - offset) * 2);
		}

		pageCount++;

		pageTable[offset * 2] = pageStart;
		pageTable[offset * 2 + 1] = size;

	}

	/**
	 * Doubles the array when pageCount + i pairs would not fit. With i = 1, as every call here
	 * uses, one doubling always suffices.
	 */
	protected void ensureCapacity(int i)
	{
		if (pageTable.length < (pageCount + i) * 2)
		{
			int[] newArr = new int[pageTable.length * 2];
			System.arraycopy(pageTable, 0, newArr, 0, pageTable.length);
			pageTable = newArr;
		}
	}

	public synchronized int store(ByteString data) throws IOException
	{
		int page = 0;

		// The same span that getEndPage counts for this size.
		int neededPages = ((data.length + 5) / pageSize) + 1;
		int offset = pageCount;

		// page holds the end of the previous record. With records at page 0 (ending at 2) and at
		// page 5, a 3-page record goes to page 2 at table index 1.
		for (int i = 0; i < pageCount; i++)
		{
			if (pageTable[i * 2] - page >= neededPages)
			{
				offset = i;
				break;
			}

			page = getEndPage(pageTable[i * 2], pageTable[i * 2 + 1]);
		}

		//page is the first page where we can store. It can be one after the last page (when there are no pages especially)

		long position = (long)page * pageSize;
		file.seek(position);
		// A positive byte means the page is in use. -1 past the end of the file passes, which is
		// what allows appending.
		int fullPageCheck = file.read();
		if (fullPageCheck > 0)
		{
			System.err.println("Was going to write to: " + page);
			dump(new PrintWriter(System.err, true));

			throw new IOException("Corrupt data, did not return 0 (" + fullPageCheck + ", '"
				+ (char)fullPageCheck + "') at " + position + " (" + page + ")");
		}

		insertEntry(offset, page, data.length);

		// Writes marker 1, then the size through output, then the bytes, starting at the page
		// boundary.
		file.seek(position);
		file.write(1);
		StreamUtils.writeSize(output, data.length);
		file.write(data.data, data.offset, data.length);

		return page;
	}

	public void dump(PrintWriter writer)
	{
		for (int i = 0; i < pageCount; i++)
		{
			writer.println(pageTable[i * 2] + ": " + pageTable[i * 2 + 1] + " ("
				+ getEndPage(pageTable[i * 2], pageTable[i * 2 + 1]) + ")");
		}
	}

	/**
	 * Returns null when the page starts with 0; otherwise reads the size and exactly that many
	 * bytes.
	 */
	public synchronized ByteString load(int id) throws IOException
	{
		long position = (long)id * pageSize;
		file.seek(position);

		if (file.read() != 0)
		{
			int size = StreamUtils.readSize(input);

			if (size < 0)
			{
				throw new IOException("Corrupt file, size was negative");
			}

			byte[] data = new byte[size];
			StreamUtils.readFully(input, data);
			return new ByteString(data, 0, data.length);
		} else
		{
			return null;
		}
	}

	/**
	 * Writes 0 to the first byte of the start page and of each following page while size + 1 still
	 * reaches a full page: with pageSize 64 and size 200 it clears pages id to id + 3. An id that
	 * is not in the table leaves the table unchanged.
	 */
	public synchronized void remove(int id) throws IOException
	{
		long position = (long)id * pageSize;
		file.seek(position);

		if (file.read() != 0)
		{
			int size = StreamUtils.readSize(input);
			file.seek(position);
			file.write(0);
			int writtenBytes = (int)(size + (file.getFilePointer() - position));

			while (writtenBytes >= pageSize)
			{
				position += pageSize;
				file.seek(position);
				file.write(0);

				writtenBytes -= pageSize;
			}
		}

		//now remove this page from the pageTable
		int idx = 0;
		while (idx < pageCount * 2)
		{
			if (pageTable[idx] == id)
			{
				// Later pairs move down over the removed one; the last pair needs no move.
				if (idx / 2 < pageCount - 1)
				{
					System.arraycopy(pageTable, idx + 2, pageTable, idx, pageCount * 2 - (idx + 2));
				}
				pageCount--;
				break;
			}
			idx += 2;
		}
	}

	public void close() throws IOException
	{
		// A second call does nothing.
		if (!closed)
		{
			file.close();
			closed = true;
		}
	}

	/**
	 * Returns the start pages in ascending order, in a new array on each call.
	 */
	public synchronized int[] listIds()
	{
		int[] pages = new int[pageCount];

		for (int i = 0; i < pages.length; i++)
		{
			pages[i] = pageTable[i * 2];
		}

		return pages;
	}

	public void sync() throws IOException
	{
		// Writes already reach the device ("rwd"), so this closes the file and keeps it on disk;
		// later reads and writes fail.
		close();
	}


}
