/*
 * Holds a request's routing data until a response arrives, then delivers the response in one of
 * two ways. When a RequestHandler is attached, complete passes the response to it together with
 * the call id and flags. Otherwise complete stores the response in this object and wakes a thread
 * waiting on its monitor.
 */
package com.dorbevel;

/**
 * Tracks a call until its response arrives.
 */
public class PendingCall {
  public int id;
  public int connectionId;
  public RequestHandler connection;
  public MessageSelector descriptor;
  public long sequence;
  public long lastUsed;
  public DorbevelMessage response;
  public byte flags;

  /**
   * Leaves connection null, so complete takes the store-and-notify path.
   */
  public PendingCall(MessageSelector m, byte flags) {
    descriptor = m;
    this.flags = flags;
  }

  public PendingCall(RequestHandler connection, int connectionId, int id, MessageSelector descriptor, long sequence, byte flags) {
    this.connectionId = connectionId;
    this.id = id;
    this.connection = connection;
    this.descriptor = descriptor;
    this.sequence = sequence;
    this.flags = flags;
  }

  public void complete(DorbevelMessage response) {
    if (connection != null)
      connection.returnMessage(id, response, flags);
    else {
      this.response = response;
      synchronized (this) {
        notify();
      }
    }
  }
}
