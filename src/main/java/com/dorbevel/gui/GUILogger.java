/*
 * Logger that reports each event in a large text window rather than a stream: the event's message
 * goes into the title and the stack trace of its throwable, if any, into the text. Timestamps,
 * init and close do nothing, and the stored context is not read here.
 */
package com.dorbevel.gui;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerContext;

import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

public class GUILogger implements Logger
{
  public void setContext(LoggerContext ctx)
  {
    context = ctx;
  }
  public void setLogTimestamp(boolean b)
  {}
  public void log(LogEvent ev)
  {
    // The trace is printed into memory; closing the writer flushes it before the bytes are read,
    // with the platform default charset both ways.
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    PrintWriter out = new PrintWriter(new OutputStreamWriter(os));
    if (ev.getThrowable() != null) {
      ev.getThrowable().printStackTrace(out);
    }
    out.close();
    String text = new String(os.toByteArray());
    try {
      // The window spans the screen less 10 px on each side, and a failure to open it is swallowed
      // so that logging does not throw from here.
      TextFrame
	.createFrame(10, 10,
		     (int) Toolkit.getDefaultToolkit().getScreenSize()
		       .getWidth() - 20,
		     (int) Toolkit.getDefaultToolkit().getScreenSize()
		       .getHeight() - 20,
		     new StringBuffer("Error: ")
		       .append(ev.getMessage()).toString(),
		     text);
    } catch (Throwable sink) {}
  }
  public void close()
  {}
  public void init(Properties props)
  {}
  protected LoggerContext context;
}
