package com.dorbevel.util;

import java.io.PrintWriter;

/**
 * What a logger is set up in: it prints the stack traces of the events the logger writes.
 */
public interface LoggerContext
{
  public void printStackTrace(Throwable throwable, PrintWriter writer);
}
