/*
 * Defers one message delivery: run passes the stored name, force flag and message to
 * owner.deliverMessage, so the call can be handed to another thread.
 */
package com.dorbevel;

public class MessageDelivery implements Runnable {
  final RemoteTopicConnection owner;
  private String name;
  private boolean force;
  private MessageImpl callback;

  public void run() {
    owner.deliverMessage(name, force, callback);
  }

  public MessageDelivery(RemoteTopicConnection owner, String name, boolean force, MessageImpl callback) {
    this.owner = owner;
    this.name = name;
    this.force = force;
    this.callback = callback;
  }
}
