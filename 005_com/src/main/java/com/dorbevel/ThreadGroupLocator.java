/*
 * Finds the container for the calling thread by walking up its thread group parents to the nearest
 * ServerThreadGroup, returning null if there is none.
 */
package com.dorbevel;

public class ThreadGroupLocator
  implements Runnable, ContextSource
{
  public static ThreadGroupLocator findCurrent()
  {
    ThreadGroup group = Thread.currentThread().getThreadGroup();
    while (group != null)
    {
      if ((group instanceof ServerThreadGroup)) {
        return ((ServerThreadGroup)group).getContainer();
      }
      group = group.getParent();
    }
    return null;
  }
}
