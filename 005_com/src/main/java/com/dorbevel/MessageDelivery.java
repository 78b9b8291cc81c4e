/*
 * Packages one call to deliverMessage on a PointcastTopicClientConnection, with its method name,
 * one-way flag and message, so the call can be handed to anything that runs Runnables.
 */
package com.dorbevel;

public class MessageDelivery implements Runnable
{
  private String methodName;
  private boolean oneWay;
  private DorbevelMessage callback;

  public MessageDelivery(final PointcastTopicClientConnection owner,
                         String methodName,
                         boolean oneWay,
                         DorbevelMessage callback)
  {
    this.owner = owner;
    this.methodName = methodName;
    this.oneWay = oneWay;
    this.callback = callback;
  }

  public void run()
  {
    owner.deliverMessage(methodName, oneWay, callback);
  }

  final PointcastTopicClientConnection owner;
}
