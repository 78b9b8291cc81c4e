/*
 * Callback for writing a throwable's stack trace to a given PrintWriter.
 */
package com.dorbevel;

import java.io.PrintWriter;

public interface ExceptionPrinter {
  void printStackTrace ( Throwable t, PrintWriter out );
}
