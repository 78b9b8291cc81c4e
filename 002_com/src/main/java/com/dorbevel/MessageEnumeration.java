/*
 * Client-side Enumeration over a queue browser's messages, which arrive from the server in
 * batches. readHeader reads the total count and then the first batch. When nextElement moves past
 * what has been loaded, loadMore asks the connection's fetchMore for more, with this enumeration
 * as the argument. readMessages replaces the stored batch, so only the most recent batch is kept
 * in memory.
 */
package com.dorbevel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;

import javax.jms.JMSException;

public class MessageEnumeration implements Enumeration
{
  protected DorbevelQueueBrowser consumer;
  protected int enumerationId;
  protected List messages = new ArrayList();
  /**
   * Messages received across all batches so far; index runs from 0 up to totalCount.
   */
  protected int loadedCount;
  protected int totalCount;
  protected int index;
  protected int offset;

  protected void loadMore()
  {
    try
    {
      offset += loadedCount;
      consumer.session.connection.fetchMore(this);
    }
    catch (JMSException ex)
    {
      // The checked JMSException is rethrown as an unchecked IllegalStateException because
      // Enumeration methods cannot throw checked exceptions.
      throw new IllegalStateException(ex.getMessage());
    }
  }
  protected void readHeader(InputStream stream, DataInputStream dataStream)
    throws IOException
  {
    totalCount = dataStream.readInt();
    if (JmsServer.debug)
    {
      System.out.println("Total messages for this enumeration: " + totalCount);
    }
    readMessages(stream, dataStream);
  }
  public int getEnumerationId()
  {
    return enumerationId;
  }

  public Object nextElement()
  {
    if (JmsServer.debug)
    {
      System.out.println("nextElement(), index: " + index);
    }
    if (index >= totalCount)
    {
      throw new NoSuchElementException();
    }
    if (index >= loadedCount)
    {
      loadMore();
    }
    // Turns the overall index into a position in the current batch. With loadedCount 30 and a
    // 10-message batch holding positions 20 to 29, index 23 reads messages.get(23 - 20), that is
    // element 3.
    DorbevelMessage msg = (DorbevelMessage) messages.get(index++ - (loadedCount - messages.size()));
    if (msg.getJMSDestination() == null)
    {
      // A message without a destination gets the browser's queue.
      msg.setJMSDestination(consumer.getQueue());
    }
    return msg;
  }
  public MessageEnumeration(DorbevelQueueBrowser consumer, int enumerationId)
  {
    this.consumer = consumer;
    this.enumerationId = enumerationId;
  }
  public boolean hasMoreElements()
  {
    if (index >= totalCount)
    {
      return false;
    }
    return true;
  }
  /**
   * Reads a count, then for each message a type byte followed by the message itself through
   * DorbevelMessage.createFromType, replacing the previous batch.
   */
  void readMessages(InputStream rawStream, DataInputStream mstream)
    throws IOException
  {
    int amountToReceive = mstream.readInt();
    if (JmsServer.debug)
    {
      System.out.println("AmountToReceive: " + amountToReceive);
    }
    messages.clear();
    for (int i = 0; i < amountToReceive; i++)
    {
      messages.add(DorbevelMessage.createFromType(rawStream.read(), rawStream, mstream));
    }
    loadedCount += amountToReceive;
  }
}
