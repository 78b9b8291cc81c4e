/*
 * An XAException that carries a second throwable next to its message or XA error code, and writes
 * that throwable's stack trace after its own whenever the trace is printed to a writer or stream.
 */
package com.dorbevel.transaction;

import java.io.PrintStream;
import java.io.PrintWriter;

import javax.transaction.xa.XAException;

public class MarshallingXAException extends XAException
{
  /**
   * Never passed to the superclass, so it is held apart from the standard cause chain; may be
   * null.
   */
  public Throwable rootCause;


  public MarshallingXAException (String message, Throwable rootCause)
  {
    super (message);
    this.rootCause = rootCause;
  }

  /**
   * The code is stored in XAException's public errorCode field.
   */
  public MarshallingXAException (int errorCode, Throwable rootCause)
  {
    super (errorCode);
    this.rootCause = rootCause;
  }


  public void printStackTrace (PrintWriter out)
  {
    super.printStackTrace (out);

    // With no root cause, only the outer trace is printed.
    if (rootCause != null)
    {
      out.println("Nested exception is:");
      rootCause.printStackTrace (out);
    }
  }

  public void printStackTrace (PrintStream out)
  {
    super.printStackTrace (out);

    if (rootCause != null)
    {
      out.println("Nested exception is:");
      rootCause.printStackTrace (out);
    }
  }
}
