/*
 * Tracks one outstanding request and hands its reply to one of two places. With an owner set,
 * deliverResult passes the reply to that ClientRequestHandler with the request id and priority.
 * With no owner, it stores the reply in result and wakes a thread waiting on this object. The
 * first constructor creates the ownerless form, and the second creates the owned form.
 */
package com.dorbevel;

public class PendingInvocation
{
  public int requestId;
  public int slot;
  public ClientRequestHandler owner;
  public AbstractJmsSession target;
  public MessageSelector sink;
  public long timestamp;
  public long deadline;
  public MessageImpl result;
  public byte priority;

  public void deliverResult(MessageImpl result)
  {
    if (this.owner != null) {
      this.owner.returnMessage(this.requestId, result, this.priority);
    }
    else
    {
      // result is assigned before notify, so a woken waiter finds the reply already in place.
      this.result = result;
      synchronized (this) {
        notify();
      }
    }
  }

  public PendingInvocation(AbstractJmsSession target, MessageSelector sink, byte p)
  {
    this.target = target;
    this.sink = sink;
    this.priority = p;
  }

  public PendingInvocation(ClientRequestHandler owner, int slot, int requestId, MessageSelector sink, long timestamp, byte p)
  {
    this.slot = slot;
    this.requestId = requestId;
    this.owner = owner;
    this.sink = sink;
    this.timestamp = timestamp;
    this.priority = p;
  }
}
