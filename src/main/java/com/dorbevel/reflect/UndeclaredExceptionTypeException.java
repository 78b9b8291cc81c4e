/*
 * An unchecked wrapper for a throwable that a proxy call may not declare. Each printStackTrace
 * variant prints this exception's trace and then the wrapped one's.
 */
package com.dorbevel.reflect;

import java.io.PrintStream;
import java.io.PrintWriter;

public class UndeclaredExceptionTypeException extends RuntimeException
{
  /**
   * Kept in its own field rather than passed to super, so getCause does not return it; the
   * printStackTrace overrides print it instead.
   */
  private Throwable throwable;

  public UndeclaredExceptionTypeException(String message, Throwable cause)
  {
    super(message);
    this.throwable = cause;
  }

  public void printStackTrace()
  {
    super.printStackTrace(System.err);
    if (this.throwable != null)
      this.throwable.printStackTrace(); 
  }
  public void printStackTrace(PrintWriter writer) {
    super.printStackTrace(writer);
    if (this.throwable != null)
      this.throwable.printStackTrace(writer);
  }

  public void printStackTrace(PrintStream stream)
    {
    super.printStackTrace(stream);
    if (this.throwable != null)
      this.throwable.printStackTrace(stream);
  }
}
