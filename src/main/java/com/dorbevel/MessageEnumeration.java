/*
 * Enumeration over the messages returned by browsing a queue, read from a stream in batches.
 * readHeader reads the total count and then the first batch; each readBatch replaces the held list
 * and adds the batch size to loadedCount. nextElement turns the overall index into a list position
 * by subtracting batchOffset and asks for the next batch once the index reaches loadedCount.
 * Messages that arrive without a destination get the browser's queue.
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
 * A message enumeration is obtained by browsing a queue.
 */
public class MessageEnumeration
  implements Enumeration
{
  protected JmsQueueBrowser session;

  protected int sessionId;

  protected List messages;
  
  /**
   * Number of messages read from the stream so far, across all batches.
   */
  protected int loadedCount;

  protected int totalCount;

  protected int index;

  /**
   * Overall index of the first message in the current list; set to loadedCount just before the
   * next batch is requested.
   */
  protected int batchOffset;

  /**
   * Reads the total message count, then the first batch.
   */
  protected void readHeader(InputStream in, DataInputStream din)
    throws IOException
  {
    totalCount = din.readInt();
    
    if (JmsServer.debug)
      System.out.println("Total messages for this enumeration: "+totalCount);

    readBatch(in, din);
  }

  /**
   * Reads the next batch of messages
   */
  void readBatch(InputStream in, DataInputStream din)
    throws IOException
  {
    int amountToRecieve = din.readInt();
    
    if (JmsServer.debug)
      System.out.println("AmountToReceive: "+amountToRecieve);
    
    messages.clear();
    for (int i = 0; i < amountToRecieve; i++)
      messages.add(MessageImpl.readMessage(in.read(),in,din));
      
    loadedCount += amountToRecieve;
  }

  // --- Enumeration implementation
  public boolean hasMoreElements()
  {
    return index < totalCount;
  }

  public Object nextElement()
  {
    if (JmsServer.debug)
      System.out.println("nextElement(), index: "+index);

    if (index >= totalCount)
      throw new NoSuchElementException();

    if (index >= loadedCount)
      fetchNextBatch();

    // e.g. after a first batch of 10 and a second of 10, index 12 reads list position 12 - 10 = 2.
    MessageImpl m = (MessageImpl) messages.get(index++ - batchOffset);

    if (m.getJMSDestination() == null)
      m.setJMSDestination(session.getQueue());

    return m;
  }

  protected void fetchNextBatch()
  {
    try
    {                            
      batchOffset = loadedCount;
      session.session.connection.unregisterConsumer(this);
    }
    catch (JMSException x)
    {
      // Enumeration methods cannot throw checked exceptions, so the JMSException is rethrown as an
      // unchecked IllegalStateException with the same message.
      throw new IllegalStateException(x.getMessage());
    }
  }

  public int getSessionId()
  {
    return sessionId;
  }

  // --- init
  private final void initMessages()
  {
    messages = new ArrayList();
  }

  public MessageEnumeration(JmsQueueBrowser session,
      int sessionId)
  {
    initMessages();
    this.session = session;
    this.sessionId = sessionId;
  }
}
