/*
 * Declares how a response is built: content type, length and locale, body output as a byte stream
 * or a writer, buffer sizing, flushing and resetting, and whether the response is already
 * committed.
 */
package javax.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

public interface ServletResponse {

	public abstract String getCharacterEncoding();

	public abstract Locale getLocale();

	public abstract ServletOutputStream getOutputStream() throws IOException;

	public abstract PrintWriter getWriter() throws IOException;

	/**
	 * Takes an int, so the declared length cannot exceed Integer.MAX_VALUE.
	 */
	public abstract void setContentLength(int length);

	public abstract void setContentType(String type);

	public abstract void setBufferSize(int size);

	public abstract int getBufferSize();

	public abstract boolean isCommitted();

	/**
	 * Declared separately from resetBuffer below; the difference lies in implementations.
	 */
	public abstract void reset();

	public abstract void resetBuffer();

	public abstract void flushBuffer() throws IOException;

	public abstract void setLocale(Locale locale);

}
