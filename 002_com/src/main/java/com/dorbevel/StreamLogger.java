package com.dorbevel;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

/**
* This logger writes messages and exceptions to an <tt>java.io.OutputStream</tt>.
* Exceptions are printed by an <tt>ExceptionPrinter</tt> object if one is set;
* otherwise the default routine of
* <tt>java.lang.Throwable</tt> is used to print the stacktrace.
* When logTimestamp is set, each message is prefixed with its timestamp.
*/
public class StreamLogger implements Logger {
	protected ExceptionPrinter stackTraceFilter;
	protected OutputStream outputStream;
	protected PrintWriter writer;
	protected boolean logTimestamp;
	
	public StreamLogger(OutputStream out) throws IOException {
		// Autoflush is off and log flushes once per event, so a message and its stack trace are
		// written out together.
		writer = new PrintWriter(new OutputStreamWriter(out), false);
	}
	
	public void log(LogEvent event) {
		// With timestamps on, the line is the default DateFormat rendering of the event time, a
		// space, then the message.
		writer.println((logTimestamp?
				DateFormat.getInstance().format(new Date(event.getTime()))+' ':"")
			+event.getMessage());
		if (event.getThrowable()!=null) {
			if (stackTraceFilter!=null)
				stackTraceFilter.printStackTrace(event.getThrowable(),writer);
			else
				event.getThrowable().printStackTrace(writer);
		}
		writer.flush();
	}
	
	public void setLogTimestamp(boolean value) {
		logTimestamp=value;
	}

	/**
	 * Closing the writer also closes the stream it wraps.
	 */
	public void close() {
		if (writer!=null)
			writer.close();
		if (outputStream!=null)
			try {
				outputStream.close();
			} catch (IOException ignore) {}
	}

	public void init(Properties props) {
	}
	
	public void setStackTraceFilter(ExceptionPrinter filter) {
		stackTraceFilter=filter;
	}
}
