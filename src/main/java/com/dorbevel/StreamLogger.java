/*
 * Logger that writes each event as one line, optionally prefixed with a timestamp and followed by
 * any stack trace, to a PrintWriter over an output stream, flushing the writer after every event.
 */
package com.dorbevel;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

public class StreamLogger
  implements Logger
{
  protected LoggerContext      loggerContext;
  protected OutputStream       stream;
  protected PrintWriter        writer;

  /**
   * set the logger context
   */
  public void setContext(LoggerContext loggerContext)
  {
    this.loggerContext=loggerContext;
  }

  /**
   * print an event
   */
  public void log(LogEvent logEvent)
  {
    // With timestamps on, the time is formatted by the default DateFormat instance and a space
    // separates it from the message.
    writer.println((logTimestamps ? DateFormat.getInstance().format(new Date(logEvent.getTime()))+' ' : "")+logEvent.getMessage());
    if(logEvent.getThrowable()!=null)
    {
      // The context, when set, prints the stack trace; otherwise the throwable prints its own.
      if(loggerContext!=null)
        loggerContext.printStackTrace(logEvent.getThrowable(), writer);
      else
        logEvent.getThrowable().printStackTrace(writer);
    }
    writer.flush();
  }

  protected boolean logTimestamps;
  public void setLogTimestamp(boolean logTimestamp)
  {
    logTimestamps=logTimestamp;
  }


  /**
   * close the logger
   */
  public void close()
  {
    if (writer != null)
      writer.close();

    if (stream!=null) {
      try {
        stream.close();
      } catch (IOException e) {
      }
    }
  }

  public void init(Properties conf)
  {
  }

  public StreamLogger(OutputStream stream)
    throws IOException
  {
    // No auto-flush; log flushes after each event instead.
    writer = new PrintWriter(new OutputStreamWriter(stream), false);
  }
}
