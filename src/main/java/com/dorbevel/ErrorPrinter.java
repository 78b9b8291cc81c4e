package com.dorbevel;

import com.dorbevel.util.ErrorHandler;

import java.io.PrintWriter;

/**
 * The <code>ErrorPrinter</code> is an implementation of
 * the <code>ErrorHandler</code> interface which
 * simply prints the given events to the given writer.
 */
public class ErrorPrinter implements ErrorHandler {
  private PrintWriter out;

  public ErrorPrinter(PrintWriter out) {
    this.out = out;
  }

  /**
   * Every event is printed whatever its level; the return value only tells the caller whether to
   * continue.
   */
  public boolean handleEvent(String event, int errorLevel) {
    out.println(event);
    // levels 2 and 3 stop processing, all others continue
    return (errorLevel != 2 &&
            errorLevel != 3);
  }
}
