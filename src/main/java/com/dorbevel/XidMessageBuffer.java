/*
 * Keeps two separate growable lists of messages for one Xid, the regular messages and the pending
 * ones, each tracked by an array plus a fill count. Both add methods synchronize on the buffer, so
 * an append and any array growth finish before another add begins.
 */
package com.dorbevel;

import java.util.List;

import javax.transaction.xa.Xid;

/**
 * Collects messages under one Xid. Both arrays start at 2 slots and double when full (2, 4, 8).
 * When a count is 0, slot 0 is overwritten and the existing array is reused.
 */
public class XidMessageBuffer {
  public Xid xid;
  public List items;
  protected MessageImpl[] messages;
  protected int messageCount;
  protected MessageImpl[] pendingMessages;
  protected int pendingCount;

  public XidMessageBuffer(Xid xid) {
    this.xid = xid;
  }

  /**
   * Unlike addMessage, null is accepted here.
   */
  public synchronized void addPendingMessage(MessageImpl message) {
    if(this.pendingCount == 0) {
      if(this.pendingMessages == null) {
        this.pendingMessages = new MessageImpl[2];
      }

      this.pendingMessages[0] = message;
      this.pendingCount = 1;
    } else {
      // Growth happens only once the count reaches the array length; for example, a third add into
      // a 2-slot array copies both entries into a new 4-slot array and stores at index 2.
      if(this.pendingCount >= this.pendingMessages.length) {
        MessageImpl[] grown = new MessageImpl[this.pendingMessages.length * 2];
        System.arraycopy(this.pendingMessages, 0, grown, 0, this.pendingMessages.length);
        this.pendingMessages = grown;
      }

      // The post-increment stores at the old count, then advances it.
      this.pendingMessages[this.pendingCount++] = message;
    }
  }

  public synchronized void addMessage(MessageImpl message) {
    if(message == null) {
      // The null check runs before any state is touched, so the count and array stay unchanged.
      throw new NullPointerException("message was null");
    } else {
      if(this.messageCount == 0) {
        if(this.messages == null) {
          this.messages = new MessageImpl[2];
        }

        this.messages[0] = message;
        this.messageCount = 1;
      } else {
        if(this.messageCount >= this.messages.length) {
          MessageImpl[] grown = new MessageImpl[this.messages.length * 2];
          System.arraycopy(this.messages, 0, grown, 0, this.messages.length);
          this.messages = grown;
        }

        this.messages[this.messageCount++] = message;
      }

    }
  }
}
