/*
 * Iterates over a queue browser's messages, which the server sends in batches rather than all at
 * once. readHeader must run first: it reads the total count and the first batch. nextElement then
 * hands out messages by absolute index. When the index passes the messages held so far, it calls
 * requestBrowserBatch on the connection, passing this enumeration. readBatch replaces the list
 * with the next batch. batchLimit and batchOffset turn the absolute index into a position in that
 * list.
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

/**
 * Client-side enumeration over queue browser messages, received from the
 * server in batches.
 */
public class BrowserEnumeration implements Enumeration
{
  protected JmsQueueBrowser queueSession;

  protected int             enumerationId;

  protected List            messages   = new ArrayList();

  /**
   * Absolute index one past the last message received so far, summed over all batches.
   */
  protected int             batchLimit;

  protected int             totalMessages;

  protected int             index;

  /**
   * Absolute index of the first message in the list, so a message sits at list position index
   * minus batchOffset.
   */
  protected int             batchOffset;

  public BrowserEnumeration(JmsQueueBrowser session, int enumerationId)
  {
    this.queueSession = session;
    this.enumerationId = enumerationId;
  }

  protected void readHeader(InputStream fis, DataInputStream dis)
      throws IOException
  {
    totalMessages = dis.readInt();
    if (JmsServer.debug) System.out
        .println("Total messages for this enumeration: " + totalMessages);
    readBatch(fis, dis);
  }

  void readBatch(InputStream fis, DataInputStream dis) throws IOException
  {
    int amountToReceive = dis.readInt();
    if (JmsServer.debug) System.out.println("AmountToReceive: "
        + amountToReceive);
    messages.clear();
    for (int i = 0; i < amountToReceive; i++)
    {
      // The first byte read is passed on as the message type code.
      messages.add(DorbevelMessage.createFromType(fis.read(), fis, dis));
    }
    batchLimit += amountToReceive;
  }

  public boolean hasMoreElements()
  {
    // Compares against the server's total, not the local batch, so it stays true while later
    // batches are still to be fetched.
    if (index < totalMessages) { return true; }

    return false;
  }

  public Object nextElement()
  {
    if (JmsServer.debug)
      System.out.println("nextElement(), index: " + index);

    if (index >= totalMessages) { throw new NoSuchElementException(); }

    // With batches of 10, index 10 equals batchLimit 10, so a batch is requested, batchOffset
    // becomes 10, and message 10 is read from list position 0.
    if (index >= batchLimit)
    {
      fetchNextBatch();
    }
    DorbevelMessage m = (DorbevelMessage) messages.get(index++ - batchOffset);
    if (m.getJMSDestination() == null)
    {
      m.setJMSDestination(queueSession.getQueue());
    }
    return m;
  }

  protected void fetchNextBatch()
  {
    try
    {
      batchOffset = batchLimit;
      queueSession.session.connection.requestBrowserBatch(this);
    }
    catch (JMSException e)
    {
      // Enumeration methods cannot throw checked exceptions, so the JMSException is rethrown
      // unchecked with its message.
      throw new IllegalStateException(e.getMessage());
    }
  }

  public int getEnumerationId()
  {
    return enumerationId;
  }
}
