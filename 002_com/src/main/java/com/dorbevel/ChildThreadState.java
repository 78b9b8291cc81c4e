/*
 * Decides what a newly created thread inherits: when the creating thread is an
 * ApplicationServerThread whose ThreadState holds a non-null context value, that value replaces
 * the parent's own.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ThreadState;

public class ChildThreadState
  extends InheritableThreadLocal
{
  protected Object childValue(Object object)
  {
    Thread t = Thread.currentThread();

    if ( !( t instanceof ApplicationServerThread ) )
      return object;

    ThreadState threadState = ThreadState.getCurrentState();

    if ( threadState.getContextValue() == null )
      return object;

    return threadState.getContextValue();
  }
}
