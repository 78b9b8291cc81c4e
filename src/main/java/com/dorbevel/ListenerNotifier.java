/*
 * Thread body that keeps calling the repository's expiry wait until that call returns false, then
 * ends.
 */
package com.dorbevel;

public class ListenerNotifier implements Runnable 
{
  protected MessageRepository destination;
  protected long lastNotifyTime;
  
  public void run()
  {
    // A failed rename is ignored so the loop still runs.
    try { Thread.currentThread().setName("ServerMessageListenerNotifier"); } catch (Throwable t) { }
    
    while (true) 
    {
      if (!destination.waitForExpiry(this))
        break;
    }
  }
  
  public ListenerNotifier(MessageRepository destination) {
    this.destination = destination;
  }
}
