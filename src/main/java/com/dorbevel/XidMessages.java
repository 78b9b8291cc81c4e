package com.dorbevel;

import java.util.List;

import javax.transaction.xa.Xid;

/**
 * Keeps the messages for one Xid in two growable arrays; firstCount and messageCount give how many
 * slots of each are used.
 */
public class XidMessages {
  public Xid xid;
  public List extras;
  protected MessageImpl[] firstMessages;
  protected int firstCount;
  protected MessageImpl[] messages;
  protected int messageCount;

  /**
   * The array starts at 2 slots and doubles when full (2, 4, 8, ...). A null message is accepted
   * here, unlike addFirstMessage.
   */
  public synchronized void addMessage(MessageImpl paramMessageImpl)
  {
    if (this.messageCount == 0) {
      if (this.messages == null) {
        this.messages = new MessageImpl[2];
      }
      this.messages[0] = paramMessageImpl;
      this.messageCount = 1;
    }
    else {
      if (this.messageCount >= this.messages.length) {
        MessageImpl[] arrayOfMessageImpl = new MessageImpl[this.messages.length * 2];
        System.arraycopy(this.messages, 0, arrayOfMessageImpl, 0, this.messages.length);
        this.messages = arrayOfMessageImpl;
      }
      this.messages[(this.messageCount++)] = paramMessageImpl;
    }
  }

  /**
   * Rejects null with NullPointerException; otherwise grows exactly like addMessage.
   */
  public synchronized void addFirstMessage(MessageImpl paramMessageImpl)
  {
    if (paramMessageImpl == null) {
      throw new NullPointerException("message was null");
    }

    if (this.firstCount == 0) {
      if (this.firstMessages == null) {
        this.firstMessages = new MessageImpl[2];
      }
      this.firstMessages[0] = paramMessageImpl;
      this.firstCount = 1;
    }
    else {
      if (this.firstCount >= this.firstMessages.length) {
        MessageImpl[] arrayOfMessageImpl = new MessageImpl[this.firstMessages.length * 2];
        System.arraycopy(this.firstMessages, 0, arrayOfMessageImpl, 0, this.firstMessages.length);
        this.firstMessages = arrayOfMessageImpl;
      }
      this.firstMessages[(this.firstCount++)] = paramMessageImpl;
    }
  }

  public XidMessages(Xid paramXid)
  {
    this.xid = paramXid;
  }
}
