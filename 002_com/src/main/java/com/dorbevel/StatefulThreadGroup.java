/*
 * Thread group that carries a MainClassContainer fixed at construction, which code in the group
 * can read through getState.
 */
package com.dorbevel;

public class StatefulThreadGroup extends ThreadGroup
{
  private MainClassContainer state;

  public MainClassContainer getState()
  {
    return(state);
  }

  public StatefulThreadGroup(ThreadGroup parent,String name,
                             MainClassContainer state)
  {
    super(parent,name);
    this.state=state;
  }
}
