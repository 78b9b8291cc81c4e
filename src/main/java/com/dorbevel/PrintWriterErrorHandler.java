/*
 * Error handler that prints each message to the given PrintWriter and returns false for severity 2
 * or 3, true for any other severity.
 */
package com.dorbevel;

import com.dorbevel.util.ErrorHandler;

import java.io.PrintWriter;

public class PrintWriterErrorHandler
  implements ErrorHandler
{
  private PrintWriter writer;

  public boolean handleEvent(String message, int severity)
  {
    this.writer.println(message);

    if ((severity == 2) || (severity == 3))
    {
      return false;
    }

    return true;
  }

  public PrintWriterErrorHandler(PrintWriter writer)
  {
    this.writer = writer;
  }
}
