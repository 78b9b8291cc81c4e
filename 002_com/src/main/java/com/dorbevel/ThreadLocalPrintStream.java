/*
 * Sends printed output to a per-thread destination. Every overridden print, println and write
 * looks up the current thread in a shared map and writes to the stream found there, or to the
 * default stream when there is none. The map is held by reference and read on each call, so
 * entries added or removed elsewhere take effect at the next write. An optional trace prints a
 * stack trace for some println calls.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

public class ThreadLocalPrintStream
  extends PrintStream
{

  /**
   * Keyed by Thread. Values must be PrintStream objects, since getThreadStream casts them.
   */
  private Map  threadStreams;
  private PrintStream defaultStream;
  /**
   * Read once when the class loads, from the out.usage property, defaulting to false; only
   * println(String) and println(Object) check it.
   */
  private static final boolean usageTrace = SystemProperties.getBooleanProperty("out.usage",false);
  /**
   * Captured at class initialization, so traces go to the System.out of that moment. If this
   * stream later replaces System.out, traces still do not pass back through it.
   */
  private static final PrintStream originalOut = System.out;

  public void println(char x[]) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.println( x );
    else
      defaultStream.println( x );
  }
  
  public void println(String x) {
    // Each call prints a fresh stack trace that shows the caller of println, before the text
    // itself is written.
    if (usageTrace)
      new Throwable( "println() trace" ).printStackTrace(originalOut);
    
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.println( x );
    else
      defaultStream.println( x );
  }
  
  public void println(Object x) {
    if (usageTrace)
      new Throwable( "println() trace" ).printStackTrace(originalOut);
    
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.println( x );
    else
      defaultStream.println( x );
  }
  
  public void println(int x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.println( x );
    else
      defaultStream.println( x );
  }
  
  public void println(boolean x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.println( x );
    else
      defaultStream.println( x );
  }
  
  public void println(long x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.println( x );
    else
      defaultStream.println( x );
  }
  
  public void println(float x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.println( x );
    else
      defaultStream.println( x );
  }
  
  public void println(double x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.println( x );
    else
      defaultStream.println( x );
  }
  
  protected PrintStream getThreadStream( Thread thr ) {
    // A thread with no entry, or with a null value, yields null, and callers then fall back to
    // defaultStream. A value that is not a PrintStream throws ClassCastException.
    return (PrintStream) threadStreams.get( thr );
  }
  
  public ThreadLocalPrintStream( Map m, PrintStream def ) {
    // Passing def to super makes it the underlying stream, so methods not overridden here, such as
    // flush and close, act on def rather than on any thread's stream.
    super( def );
    
    this.defaultStream = def;
    this.threadStreams = m;
  }
   
  public void write(int x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.write( x );
    else
      defaultStream.write( x );
  }

  /**
   * The destination is chosen once per call, so a whole buffer goes to a single stream.
   */
  public void write(byte buf[]) throws IOException {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.write( buf );
    else
      defaultStream.write( buf );
  }

  public void write(byte buf[], int offset, int len) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.write( buf, offset, len );
    else
      defaultStream.write( buf, offset, len );
  }

  public void print(char x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.print( x );
    else
      defaultStream.print( x );
  }

  public void print(char x[]) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.print( x );
    else
      defaultStream.print( x );

  }

  public void print(String x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.print( x );
    else
      defaultStream.print( x );
  }

  public void print(Object x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.print( x );
    else
      defaultStream.print( x );
  }

  public void print(int x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.print( x );
    else
      defaultStream.print( x );
  }

  public void print(boolean x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.print( x );
    else
      defaultStream.print( x );
  }

  public void print(long x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.print( x );
    else
      defaultStream.print( x );
  }

  public void print(float x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.print( x );
    else
      defaultStream.print( x );
  }

  public void print(double x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.print( x );
    else
      defaultStream.print( x );
  }

  public void println(char x) {
    PrintStream pw = getThreadStream( Thread.currentThread() );
    if ( pw != null )
      pw.println( x );
    else
      defaultStream.println( x );
  }


}
