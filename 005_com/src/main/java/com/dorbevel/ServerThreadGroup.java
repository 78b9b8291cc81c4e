/*
 * Defines a named thread group that also keeps the ThreadGroupLocator it was created with,
 * returned by getContainer.
 */
package com.dorbevel;

public class ServerThreadGroup extends ThreadGroup
{
  private ThreadGroupLocator container;

  public ServerThreadGroup(String name, ThreadGroupLocator container)
  {
    super(name);
    this.container = container;
  }

  public ThreadGroupLocator getContainer()
  {
    return container;
  }
}
