/*
 * Collects the messages of one transaction branch, identified by xid, in two growable arrays:
 * messages and firstMessages, with messageCount and firstCount giving the slots in use. Both adds
 * are synchronized, so concurrent calls do not lose entries.
 */
package com.dorbevel;

import java.util.List;

import javax.transaction.xa.Xid;

public class XidMessages {
  public Xid xid;
  public List extras;
  protected MessageImpl[] firstMessages;
  protected int firstCount;
  protected MessageImpl[] messages;
  protected int messageCount;

  public synchronized void addMessage(MessageImpl message)
  {
    if (this.messageCount == 0) {
      if (this.messages == null) {
        // The arrays start with two slots and double when full: the third message grows 2 to 4
        // slots, and the fifth grows 4 to 8.
        this.messages = new MessageImpl[2];
      }
      this.messages[0] = message;
      this.messageCount = 1;
    }
    else {
      if (this.messageCount >= this.messages.length) {
        MessageImpl[] grown = new MessageImpl[this.messages.length * 2];
        System.arraycopy(this.messages, 0, grown, 0, this.messages.length);
        this.messages = grown;
      }
      this.messages[(this.messageCount++)] = message;
    }
  }

  public synchronized void addFirstMessage(MessageImpl message)
  {
    // Unlike addMessage, this method rejects null.
    if (message == null) {
      throw new NullPointerException("message was null");
    }

    if (this.firstCount == 0) {
      if (this.firstMessages == null) {
        this.firstMessages = new MessageImpl[2];
      }
      this.firstMessages[0] = message;
      this.firstCount = 1;
    }
    else {
      if (this.firstCount >= this.firstMessages.length) {
        MessageImpl[] grown = new MessageImpl[this.firstMessages.length * 2];
        System.arraycopy(this.firstMessages, 0, grown, 0, this.firstMessages.length);
        this.firstMessages = grown;
      }
      this.firstMessages[(this.firstCount++)] = message;
    }
  }

  public XidMessages(Xid xid)
  {
    this.xid = xid;
  }
}
