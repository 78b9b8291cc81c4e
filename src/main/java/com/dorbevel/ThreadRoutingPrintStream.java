/*
 * Routes each print, println and write call to a per-thread PrintStream looked up in a
 * caller-supplied map keyed by Thread, falling back to a default stream when the current thread
 * has no entry. Every overridden method repeats the same lookup-then-delegate step, so the map is
 * read on each call and changes to it take effect at once. With usage tracing on, println(String)
 * and println(Object) first print a stack trace to the System.out captured at class load, showing
 * where output comes from.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

// Referenced classes of package com.dorbevel:
//            SystemProperties

public class ThreadRoutingPrintStream extends PrintStream
{

  /**
   * Returns the stream mapped to the given thread, or null when the map has no entry; a subclass
   * can override this to change how a thread picks its target.
   */
  protected PrintStream getThreadStream(Thread thread)
  {
    return (PrintStream)this.threadStreams.get(thread);
  }

  public void print(char c)
  {
    // Every print, println and write overload resolves its target this way: the current thread's
    // mapped stream if present, otherwise defaultStream.
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.print(c);
    else
      this.defaultStream.print(c);
  }

  public void print(char[] chars)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.print(chars);
    else
      this.defaultStream.print(chars);
  }

  public void print(String s)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.print(s);
    else
      this.defaultStream.print(s);
  }

  public void print(Object obj)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.print(obj);
    else
      this.defaultStream.print(obj);
  }

  public void print(int i)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.print(i);
    else
      this.defaultStream.print(i);
  }

  public void print(boolean flag)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.print(flag);
    else
      this.defaultStream.print(flag);
  }

  public void print(long l)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.print(l);
    else
      this.defaultStream.print(l);
  }

  public void print(float f)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.print(f);
    else
      this.defaultStream.print(f);
  }

  public void print(double d)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.print(d);
    else
      this.defaultStream.print(d);
  }

  public void println(char c)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.println(c);
    else
      this.defaultStream.println(c);
  }

  public void println(char[] chars)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.println(chars);
    else
      this.defaultStream.println(chars);
  }

  public void println(String s)
  {
    // Tracing is fixed at class load, so changing the setting later has no effect.
    if (traceUsage) {
      try
      {
        // Throwing and catching captures the caller's stack without interrupting the print; the
        // trace goes to originalOut, which is never an instance of this class, so printStackTrace
        // does not re-enter this traced println.
        throw new Throwable("println() trace");
      }
      catch (Throwable throwable)
      {
        throwable.printStackTrace(originalOut);
      }

    }

    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.println(s);
    else
      this.defaultStream.println(s);
  }

  public void println(Object obj)
  {
    // Same trace as println(String); the other println overloads skip it.
    if (traceUsage) {
      try
      {
        throw new Throwable("println() trace");
      }
      catch (Throwable throwable)
      {
        throwable.printStackTrace(originalOut);
      }

    }

    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.println(obj);
    else
      this.defaultStream.println(obj);
  }

  public void println(int i)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.println(i);
    else
      this.defaultStream.println(i);
  }

  public void println(boolean flag)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.println(flag);
    else
      this.defaultStream.println(flag);
  }

  public void println(long l)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.println(l);
    else
      this.defaultStream.println(l);
  }

  public void println(float f)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.println(f);
    else
      this.defaultStream.println(f);
  }

  public void println(double d)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.println(d);
    else
      this.defaultStream.println(d);
  }

  public void write(int i)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.write(i);
    else
      this.defaultStream.write(i);
  }

  public void write(byte[] buf)
    throws IOException
  {
    // Hands the whole array to the target's own write(byte[]) instead of splitting it here.
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.write(buf);
    else
      this.defaultStream.write(buf);
  }

  public void write(byte[] buf, int off, int len)
  {
    PrintStream printstream = getThreadStream(Thread.currentThread());

    if (printstream != null)
      printstream.write(buf, off, len);
    else
      this.defaultStream.write(buf, off, len);
  }

  /**
   * Read once at class load from the "out.usage" setting through SystemProperties; when true,
   * string and object println calls print their caller's stack.
   */
  private static final boolean traceUsage = SystemProperties.getBooleanProperty("out.usage", false);
  /**
   * Snapshot of System.out taken during class initialisation, before any instance can exist; it
   * stays fixed even if System.out is later replaced.
   */
  private static final PrintStream originalOut = System.out;
  /**
   * Thread-to-stream routes held by reference, so entries the owner adds or removes apply to the
   * next call; a value that is not a PrintStream makes the cast in getThreadStream throw
   * ClassCastException.
   */
  private Map threadStreams;
  /**
   * Target for any thread without a mapping.
   */
  private PrintStream defaultStream;

  public ThreadRoutingPrintStream(Map map, PrintStream printstream)
  {
    // Giving the default stream to the superclass means inherited methods not overridden here,
    // such as flush() and close(), act on the default stream rather than on any per-thread stream.
    super(printstream);
    this.defaultStream = printstream;
    this.threadStreams = map;
  }
}
