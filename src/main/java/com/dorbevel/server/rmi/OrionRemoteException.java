/*
 * Remote exception that keeps stack traces recorded as text on earlier hops and prints them ahead
 * of its local frames. captureStackTraces adds the current traces to the recorded strings, receive
 * marks the connection and refills the local trace, and printStackTrace prints each recorded
 * string followed by the local frames. Both printing paths move detail into orionDetail while they
 * print and restore it in a finally block.
 */
package com.dorbevel.server.rmi;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;

public class OrionRemoteException extends java.rmi.RemoteException
{
  public static final long serialVersionUID = 5676799332747648091L;

  @Override
public void printStackTrace( java.io.PrintStream s )
  {
    printStackTrace( new PrintWriter(new OutputStreamWriter(s), true) );
  }

  @Override
public void printStackTrace( PrintWriter w )
  {
    // Clearing detail keeps the inherited printing from including the nested exception, which is
    // printed below as its own section.
    orionDetail = detail;
    detail = null;

    try
    {
      // write exception at caller machine (which is: this)
      printStackSection( w, serverStackTrace, (Throwable)this );

      // write nested exception (if any)
      if ( orionDetail != null )
      {
        w.println( "\n\tNested exception is:" );
        printStackSection( w, serverDetailStackTrace, orionDetail );
      }
    }
    finally
    {
      detail = orionDetail;
      orionDetail = null;
    }
  }

  public void printStackSection( PrintWriter w, String recordedTrace, Throwable e )
  {
    if ( recordedTrace == null )
    {
      // Calling super here instead of this.printStackTrace keeps the call from recursing back into
      // the override.
      if ( e == (Throwable)this )
        super.printStackTrace( w );
      else
        e.printStackTrace( w );
    }
    else
    {
      // The recorded text already starts with the exception's header line, so only the local
      // frames are added after it.
      w.print( recordedTrace );
      printStackTraceBody( w, e );
    }
  }

  // appends the current stack traces of this exception and its detail to the recorded ones
  public void captureStackTraces()
  {
    orionDetail = detail;
    detail = null;

    try
    {
      CharArrayWriter axw = new CharArrayWriter();
      super.printStackTrace( new PrintWriter(axw, true) );
      String x = new String( axw.toCharArray() );

      if ( serverStackTrace != null )
        serverStackTrace += x;
      else
        serverStackTrace = x;

      if ( orionDetail != null )
      {
        axw = new CharArrayWriter();
        orionDetail.printStackTrace( new PrintWriter(axw, true) );
        x = new String( axw.toCharArray() );

        if ( serverDetailStackTrace != null )
          serverDetailStackTrace += x;
        else
          serverDetailStackTrace = x;
      }
    }
    finally
    {
      detail = orionDetail;
      orionDetail = null;
    }
  }

  /**
   * For example, a recorded trace "E: boom, at A.run" gains a line "at connection to" plus the
   * address and monitor. fillInStackTrace then replaces the local frames with the receiving side's
   * stack, which is printed after that line. Nothing is added when no trace has been recorded.
   */
  public void receive( InetAddress address, String monitor )
  {
    fillInStackTrace();

    if ( serverStackTrace != null )
      serverStackTrace += "at connection to "+address+" as "+monitor+'\n';

    if ( serverDetailStackTrace != null )
      serverDetailStackTrace += "at connection to "+address+'\n';

    if ( detail != null )
      detail.fillInStackTrace();
  }

  // prints the stack trace of e without its first line
  public void printStackTraceBody( PrintWriter w, Throwable e )
  {
    try
    {
      CharArrayWriter axw = new CharArrayWriter();

      if ( e == (Throwable)this )
        super.printStackTrace( new PrintWriter(axw, true) );
      else
        e.printStackTrace( new PrintWriter(axw, true) );

      String x = new String( axw.toCharArray() );

      boolean skip = true;
      BufferedReader xr = new BufferedReader( new CharArrayReader( x.toCharArray() ) );
      String line;

      while ((line=xr.readLine()) != null) {
        if ( skip ) {
          skip = false;
        }
        else {
          w.println( line );
        }
      }
    }
    catch ( IOException dummy )
    {
      dummy.printStackTrace( w );
    }
  }

  private String  serverStackTrace;
  private String  serverDetailStackTrace;
  private java.lang.Throwable orionDetail;

  public OrionRemoteException()
  {
    super();
  }

  public OrionRemoteException(String message)
  {
    super(message);
  }

  public OrionRemoteException(String message, java.lang.Throwable thrown)
  {
    super(message);
    detail = thrown;
  }
}
