/*
 * Servlet output stream that counts the bytes it accepts and sends them to a JSP writer when one
 * is set, or else to the underlying stream, optionally through a byte buffer. The write methods
 * enforce this stream's contentLength limit. reset binds the stream to a response and returns it
 * to an unbuffered, uncounted state. finish ends the response: it may gzip the buffered body,
 * commits, sends what is still pending, pads the body to contentLength and closes a stream that is
 * not the raw output.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelBodyContent;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.server.http.DorbevelJSPWriter;
import com.dorbevel.server.http.HttpIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.jsp.JspWriter;

public class BufferedResponseOutputStream extends ServletOutputStream
{
	/**
	 * Each println overload prints the value and then appends a CR LF pair through writeNewLine.
	 */
	public void println(boolean value) throws IOException
	{
		print(value);
		writeNewLine();
	}

	public void println(double value) throws IOException
	{
		print(value);
		writeNewLine();
	}

	public void println(float value) throws IOException
	{
		print(value);
		writeNewLine();
	}

	public void println(int value) throws IOException
	{
		print(value);
		writeNewLine();
	}

	public void println(long value) throws IOException
	{
		print(value);
		writeNewLine();
	}

	public void println(String value) throws IOException
	{
		print(value);
		writeNewLine();
	}

	public void println() throws IOException
	{
		writeNewLine();
	}

	/**
	 * Writes one byte, passing it straight on when bufferSize is 0 and otherwise storing it. A
	 * contentLength of -1 means no limit, and with a limit of 10 and written already at 10 the
	 * byte is refused with IllegalArgumentException. A contentLength of -2 satisfies written >=
	 * contentLength for every count, so each byte is silently dropped. An IOException is rethrown
	 * as HttpIOException carrying only its message.
	 */
	public synchronized void write(int b) throws HttpIOException
	{
		if ((underlying == null) && (bufferSize == 0)) response.commit();
		if ((contentLength != -1) && (written >= contentLength))
		{
			if (contentLength == -2) return;
			throw new IllegalArgumentException(new StringBuffer().append("Attempted to write longer than Content-Length (").append(written).append(" + 1 / ").append(contentLength).append(")").toString());
		}
		try
		{
			if (bufferSize == 0)
			{
				if (jspWriter != null)
				{
					if (jspWriter instanceof DorbevelJSPWriter) ((DorbevelJSPWriter) jspWriter).writeByte(b);
					else ((DorbevelBodyContent) jspWriter).writeByte(b);
				}
				else underlying.write(b);
			}
			else
			{
				// Flushing before storing keeps bufferCount below bufferSize, so the index stays
				// inside buffer as long as it holds at least bufferSize bytes.
				if (bufferCount >= bufferSize) flushBuffer();
				buffer[(bufferCount++)] = (byte)b;
			}
			written += 1;
		}
		catch (IOException e)
		{
			throw new HttpIOException(e.getMessage());
		}
	}

	public void write(byte[] bytes) throws HttpIOException
	{
		write(bytes, 0, bytes.length);
	}

	/**
	 * Rejects a negative offset or length, or a slice past the array end, before any limit check.
	 * The contentLength rules of write(int) apply to the whole slice at once, so a slice that
	 * would cross the limit is refused or dropped as a whole rather than cut short.
	 */
	public void write(byte[] bytes, int offset, int length) throws HttpIOException
	{
		try
		{
			if ((offset < 0) || (length < 0) || (bytes.length < offset + length)) throw new IndexOutOfBoundsException();
			if ((underlying == null) && (bufferSize == 0)) response.commit();
			if ((contentLength != -1) && (written + length > contentLength))
			{
				if (contentLength == -2) return;
				throw new IllegalArgumentException(new StringBuffer().append("Attempted to write longer than Content-Length (").append(written).append(" + ").append(length).append(" / ").append(contentLength).append(")").toString());
			}
			// A slice at least as large as the buffer flushes the pending bytes and then bypasses
			// the buffer, while a smaller slice is copied into it.
			if (bufferSize != 0)
				if (length >= bufferSize)
				{
					flushBuffer();
					if (jspWriter == null)
					{
						// Direct writes go out in pieces of at most 100000 bytes, each counted in
						// written as it is sent. For example, 250000 bytes become pieces of 100000
						// and 100000, and the final 50000 is counted after the branches.
						while (length > 100000)
						{
							underlying.write(bytes, offset, 100000);
							written += 100000;
							offset += 100000;
							length -= 100000;
						}
						if (underlying == null) response.commit();
						underlying.write(bytes, offset, length);
					}
					else if (jspWriter instanceof DorbevelJSPWriter) ((DorbevelJSPWriter) jspWriter).writeBytes(bytes, offset,
						length);
					else ((DorbevelBodyContent) jspWriter).write(bytes, offset, length);
				}
				else
				{
					// The >= test means a slice that exactly fills the remaining space also
					// flushes first. With bufferSize 8192 and bufferCount 8000, a 192-byte slice
					// flushes and then lands at offset 0.
					if (length >= bufferSize - bufferCount) flushBuffer();
					System.arraycopy(bytes, offset, this.buffer, bufferCount, length);
					bufferCount += length;
				}
			else if (jspWriter == null)
			{
				if (underlying == null) response.commit();
				while (length > 100000)
				{
					underlying.write(bytes, offset, 100000);
					written += 100000;
					offset += 100000;
					length -= 100000;
				}
				underlying.write(bytes, offset, length);
			}
			else if (jspWriter instanceof DorbevelJSPWriter) ((DorbevelJSPWriter) jspWriter).writeBytes(bytes, offset, length);
			else ((DorbevelBodyContent) jspWriter).write(bytes, offset, length);
			// Only the remaining length is added here, because the 100000-byte pieces were already
			// counted inside the loops.
			written += length;
		}
		catch (IOException e)
		{
			throw new HttpIOException(e.getMessage());
		}
	}

	/**
	 * Stores CR (13) and LF (10) directly when two buffer bytes are free. Otherwise each byte goes
	 * through write(int), which also covers the unbuffered case, since a bufferSize of 0 never has
	 * room.
	 */
	public void writeNewLine() throws IOException
	{
		if (bufferSize >= bufferCount + 2)
		{
			buffer[(bufferCount++)] = 13;
			buffer[(bufferCount++)] = 10;
			written += 2;
		}
		else
		{
			write(13);
			write(10);
		}
	}

	public void printText(String text) throws IOException
	{
		print(text);
	}

	/**
	 * Records written as lastFlushed before pushing buffered bytes out, which lets finish skip its
	 * final flush when nothing new was written. A NullPointerException from the underlying flush
	 * is ignored.
	 */
	public void flush() throws HttpIOException
	{
		lastFlushed = written;
		try
		{
			if (bufferSize != 0) flushBuffer();
			if (jspWriter == null)
			{
				if (underlying == null) response.commit();
				try
				{
					underlying.flush();
				}
				catch (NullPointerException e)
				{
				}
			}
		}
		catch (IOException e)
		{
			throw new HttpIOException(e.getMessage());
		}
	}

	/**
	 * Clears all counters, the limit and both targets, leaving the stream unbuffered and open. The
	 * buffer array itself is kept, so setting a nonzero bufferSize later reuses it.
	 */
	public void reset(DorbevelHttpServletResponse response)
	{
		this.response = response;
		bufferSize = 0;
		underlying = null;
		closed = false;
		jspWriter = null;
		written = 0;
		contentLength = -1;
		bufferCount = 0;
		lastFlushed = 0;
	}

	/**
	 * Works in two phases. If the response is not committed, it may fill in Content-Length and
	 * gzip the body, then commits, and an IOException there ends finish quietly. The second phase
	 * is guarded by closed, so it runs only once per reset.
	 */
	void finish() throws HttpIOException
	{
		if (!response.committed) try
		{
			// response.contentLength belongs to the response and is separate from this stream's
			// own contentLength limit.
			if ((response.contentLength < 1) && (written > 0)) response.setContentLength(written);
			// Compression needs compression and gzip enabled in the server settings, a status of 0
			// or 200, and no existing Content-Encoding header. It compresses buffer[0,
			// bufferCount) in memory.
			if ((response.serverSettings.compression.enabled) && (buffer != null)
				&& ((response.statusCode == 0) || (response.statusCode == 200)) && (response.serverSettings.isGzipAllowed())
				&& (!response.containsHeader("Content-Encoding")))
			{
				response.putHeader("Content-Encoding", "gzip");
				ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				GZIPOutputStream gzipOut = new GZIPOutputStream(bytesOut);
				gzipOut.write(buffer, 0, bufferCount);
				gzipOut.close();
				byte[] compressed = bytesOut.toByteArray();
				response.setContentLength(compressed.length);
				// The compressed bytes replace the array only when they would not fit into it;
				// otherwise they are copied to its front. bufferCount and written both become the
				// compressed length, so the second phase sends exactly those bytes.
				if (compressed.length > buffer.length) buffer = compressed;
				else System.arraycopy(compressed, 0, buffer, 0, compressed.length);
				bufferCount = (written = compressed.length);
			}
			response.commit();
		}
		catch (IOException e)
		{
			return;
		}
		try
		{
			if (closed) return;
			closed = true;
			// Skipped when nothing was written since the last flush. A non-streaming response
			// writing directly to rawOutput with a buffer gets its pending bytes written and
			// flushed on that stream; every other case goes through flush().
			if (lastFlushed != written)
				if ((!response.streaming) && (underlying == response.rawOutput) && (bufferSize > 0))
				{
					if (bufferCount > 0) underlying.write(buffer, 0, bufferCount);
					underlying.flush();
				}
				else flush();
			// pad the body with zero bytes up to the declared Content-Length
			if ((contentLength >= 0) && (written != contentLength) && (written < contentLength))
			{
				// Zero bytes are written in chunks of at most 10240 until written reaches
				// contentLength. With a contentLength of 25000 and written at 4000, the chunks are
				// 10240, 10240 and 520 bytes.
				byte[] padding = new byte[10240];
				do
				{
					int count = contentLength - written;
					if (count > padding.length) count = padding.length;
					write(padding, 0, count);
				}
				while (written < contentLength);
				underlying.flush();
			}
			// rawOutput is left open, while any other underlying stream is closed here.
			if (underlying != response.rawOutput) underlying.close();
		}
		catch (IOException e)
		{
			throw new HttpIOException(e.getMessage());
		}
	}

	/**
	 * Commits the response first, even when nothing is pending. It then hands buffer[0,
	 * bufferCount) to the JSP writer if one is set, or else to the underlying stream, and empties
	 * the buffer. written is unchanged, because buffered bytes were counted when they were stored.
	 */
	public void flushBuffer() throws HttpIOException
	{
		if (!response.committed) response.commit();
		try
		{
			if (bufferCount == 0) return;
			if (jspWriter != null)
			{
				if (jspWriter instanceof DorbevelJSPWriter) ((DorbevelJSPWriter) jspWriter).writeBytes(buffer, 0,
					bufferCount);
				else ((DorbevelBodyContent) jspWriter).write(buffer, 0, bufferCount);
			}
			else
			{
				if (underlying == null) response.commit();
				underlying.write(buffer, 0, bufferCount);
			}
			bufferCount = 0;
		}
		catch (IOException e)
		{
			throw new HttpIOException(e.getMessage());
		}
	}

	public void print(boolean value) throws IOException
	{
		if (value) write(DorbevelJSPWriter.TRUE_TEXT);
		else write(DorbevelJSPWriter.FALSE_TEXT);
	}

	public void print(char value) throws IOException
	{
		printText(String.valueOf(value));
	}

	public void print(double value) throws IOException
	{
		printText(String.valueOf(value));
	}

	public void print(float value) throws IOException
	{
		printText(String.valueOf(value));
	}

	public void print(int value) throws IOException
	{
		// Formats straight into the buffer only when more than 20 bytes are free, which covers the
		// at most 11 characters of an int in decimal. The new end index returned by
		// ByteCharUtil.writeDecimalInt minus the old one is added to written.
		if (bufferSize > bufferCount + 20)
		{
			int start = bufferCount;
			bufferCount = ByteCharUtil.writeDecimalInt(buffer, bufferCount, value);
			written += bufferCount - start;
		}
		else print(String.valueOf(value));
	}

	public void print(long value) throws IOException
	{
		printText(String.valueOf(value));
	}

	/**
	 * Null prints nothing. When characterEncoding is unset, response.getCharacterEncoding is
	 * called before the field is read again; if it is still null, the text is encoded as
	 * ISO-8859-1.
	 */
	public void print(String text) throws IOException
	{
		if (text == null) return;
		if (response.characterEncoding == null) response.getCharacterEncoding();
		// The == test matches only when characterEncoding is the same String instance as this
		// literal. In that case each char is stored as its low 8 bits if the whole text fits in
		// the free buffer space; otherwise the text is encoded and passed to write.
		if (response.characterEncoding == "ISO-8859-1")
		{
			int length = text.length();
			if (bufferSize >= bufferCount + length)
			{
				for (int i = 0; i < length; i++)
					buffer[(bufferCount++)] = (byte) text.charAt(i);
				written += length;
			}
			else write(text.getBytes(response.characterEncoding));
		}
		else write(text.getBytes(response.characterEncoding == null ? "ISO-8859-1" : response.characterEncoding));
	}

	public void println(char value) throws IOException
	{
		print(value);
		writeNewLine();
	}

	/**
	 * Destination for bytes whenever jspWriter is null.
	 */
	public OutputStream underlying;
	/**
	 * Set by finish so that its second phase runs only once per reset.
	 */
	boolean closed;
	/**
	 * When non-null, takes all output instead of underlying. It must be a DorbevelJSPWriter or a
	 * DorbevelBodyContent, because the write paths cast it to one of the two.
	 */
	public JspWriter jspWriter;
	DorbevelHttpServletResponse response;
	/**
	 * Bytes accepted so far, compared against contentLength.
	 */
	public int written;
	/**
	 * Value of written at the most recent flush().
	 */
	public int lastFlushed;
	/**
	 * Body limit: -1 means no limit and -2 drops output. A non-negative value is enforced by the
	 * write methods and padded up to by finish.
	 */
	public int contentLength;
	public byte[] buffer;
	/**
	 * Buffer capacity in use, where 0 means unbuffered; buffer must hold at least this many bytes.
	 */
	public int bufferSize;
	/**
	 * Number of pending bytes at the front of buffer.
	 */
	public int bufferCount;
}
