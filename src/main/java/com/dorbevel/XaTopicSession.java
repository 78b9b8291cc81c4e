/*
 * Makes a topic session act as its own XA resource. start attaches a per-Xid message buffer as the
 * current transaction. While a buffer is attached, unacknowledged, acknowledged and transacted
 * messages go into it instead of to the superclass. end only detaches the buffer. commit and
 * rollback remove it from the transaction map, whose keys are compared by Xid content through this
 * session's own hashCode and equals. commit hands the buffered messages on for delivery, and
 * rollback returns pending messages to their consumers and re-adds received ones. Local commit and
 * rollback are refused while a buffer is attached.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelTopicConnection;
import com.dorbevel.transaction.MarshallingXAException;
import com.dorbevel.util.ExternalComparator;
import com.dorbevel.util.ExternalHashMap;

import java.util.ArrayList;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TopicSession;
import javax.jms.TransactionInProgressException;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class XaTopicSession extends DorbevelTopicSession implements XATopicSession, XAResource, ExternalComparator
{
  /**
   * Only stored by setTransactionTimeout and returned by getTransactionTimeout within this class.
   */
  protected int timeout;
  /**
   * The map is given this session, which supplies hashCode(Object) and equals(Object, Object), so Xid keys can be compared by
   * content rather than by object identity.
   */
  protected Map transactions = new ExternalHashMap(this);
  /**
   * Buffer for the Xid attached by start, or null outside a global transaction. The add methods
   * and getTransacted check it to choose between XA and local handling.
   */
  protected XidMessageBuffer currentTransaction;

  public XaTopicSession(DorbevelTopicConnection connection) throws JMSException {
    super(connection,false,1);
  }
  
  public boolean isSameRM(javax.transaction.xa.XAResource res)
  {
    // Treats res as the same resource manager only when it is a DorbevelTopicConnection.
    return res instanceof DorbevelTopicConnection;
  }

  public synchronized Xid[] recover(int flags)
  {
    // Always reports no prepared transactions, so recovery finds nothing to resolve here.
    return new Xid[0];
  }

  public synchronized void rollback(javax.transaction.xa.Xid xid) throws javax.transaction.xa.XAException
  {
    // Removal uses the content-based equals and hashCode, so another Xid object with the same
    // bytes still finds the buffer. An unknown Xid gives XAER_INVAL.
    XidMessageBuffer transaction = (XidMessageBuffer) transactions.remove(xid);
    MarshallingXAException txe = null;
    if (transaction == null)
      throw new XAException(XAException.XAER_INVAL);

    // Detaching the buffer stops later messages from going into a transaction that is being
    // discarded.
    if (transaction == currentTransaction)
      currentTransaction = null;

    // Pending messages are those acknowledged inside the transaction, and each is sent back toward
    // its source.
    if (transaction.pendingCount != 0)
    {
      for (int i=0;i<transaction.pendingCount;i++)
      {
        if (transaction.pendingMessages[i] == null)
          throw new NullPointerException("unacknowledged message was null at pos "+i);

        System.out.println("Readding to destination: "+((DorbevelDestination) transaction.pendingMessages[i].destination).getDestinationName());

        MessageImpl mess = transaction.pendingMessages[i];
        // A closed durable subscriber has only the single message at i forwarded through the
        // connection. An open one takes the message back, marked redelivered.
        if (mess.jmsConsumer instanceof DurableTopicSubscriber)
        {
          // Durable-Topic Subscriber
          if (((DurableTopicSubscriber) mess.jmsConsumer).closed)
          {
            try
            {
              ((BaseConnection)super.connection).forwardMessages(transaction.pendingMessages,i,i+1,false);
            }
            catch (JMSException e)
            {
              // Only the first failure is kept, and the loop goes on so the remaining messages are
              // still handled; the saved error is thrown at the end.
              if(txe == null)
                txe = new MarshallingXAException( "Error revoking received durable topic messages: "+e.getMessage() , e );  
            }
          }
          else
          {
            mess.markRedelivered();
            ((DurableTopicSubscriber) mess.jmsConsumer).addMessage(mess,true);
          }
        }
        else if (mess.jmsConsumer instanceof TopicConsumer)
        {
          // A closed non-durable consumer gives the message to its registry for delivery. An open
          // one re-queues it, marked redelivered.
          if (((TopicConsumer)mess.jmsConsumer).closed)
          {
            try
            {
              ((TopicConsumer)mess.jmsConsumer).getRegistry().deliver(transaction.pendingMessages[i]);
            }
            catch (JMSException e)
            {
              if(txe == null)
                txe = new MarshallingXAException( "Error revoking received durable topic messages: "+e.getMessage() , e );  
            }
          }
          else
          {
            mess.markRedelivered();
            ((TopicConsumer)mess.jmsConsumer).addMessage(mess,true);
          }
        }
        else
        {
          // A message without a topic consumer is added to this session under its destination
          // name.
          addMessage( ((DorbevelDestination) transaction.pendingMessages[i].destination).getDestinationName(),transaction.pendingMessages[i],true);
        }
      }
      // Resetting the count empties the buffer so its entries are not handled twice.
      transaction.pendingCount = 0;
    }

    // Messages received in the transaction are re-added to this session by destination name, the
    // same way commit adds them.
    if (transaction.messageCount != 0)
    {
      for (int i=0;i<transaction.messageCount;i++)
      {
        if (transaction.messages[i] == null)
          throw new NullPointerException("unacknowledged message was null at pos "+i);
        addMessage( ((DorbevelDestination) transaction.messages[i].destination).getDestinationName(),transaction.messages[i],true);
      }
      transaction.messageCount = 0;
    }
    
    // Thrown only after both buffers are processed, so one failing message does not stop the
    // others from being returned.
    if(txe !=null)
    {
      throw txe;
    }      
  }

  /**
   * Only detaches the buffer when the Xid matches by content; the buffer stays in transactions until commit
   * or rollback.
   */
  public synchronized void end(javax.transaction.xa.Xid xid, int param)
  {
    if (currentTransaction != null && equals(currentTransaction.xid, xid))
      currentTransaction = null;
  }

  public synchronized void forget(javax.transaction.xa.Xid xid)
  {
  }

  public int getTransactionTimeout()
  {
    return timeout;
  }

  /**
   * Content-based hash that must agree with equals(Object, Object). Each byte doubles the sum, e.g. gtrid {1,2},
   * bqual {3}, format 0 gives ((1*2+2)*2+3)+0 = 11. Signed bytes can make it negative and overflow
   * wraps. Non-Xid keys use hashCode.
   */
  public int hashCode(Object obj)
  {
    try
    {
      Xid xid = (Xid) obj;
      byte data[] = xid.getGlobalTransactionId();
      int sum = 0;

      for (int i=0;i<data.length;i++)
      {
        sum = sum * 2 + data[i];
      }

      data = xid.getBranchQualifier();

      for (int i=0;i<data.length;i++)
      {
        sum = sum * 2 + data[i];
      }

      return sum+xid.getFormatId();
    }
    catch (ClassCastException e)
    {
      return obj.hashCode();
    }
  }

  public synchronized int prepare(Xid xid) {
    // Votes XA_OK without checking the Xid or recording anything; the buffered messages are only
    // acted on in commit.
    return XAResource.XA_OK;
  }

  public void addTransacted(MessageImpl message) {
    // Inside a global transaction, the message goes into the buffer's items list, which is created
    // on first use. Outside one, the superclass handles it.
    if(currentTransaction!=null) {
      if(currentTransaction.items==null) {
        currentTransaction.items= new ArrayList();
      }
      currentTransaction.items.add(message);
    } else {
      super.addTransacted(message);
    }
  }
  
  public boolean getTransacted()
  throws JMSException
  {
    // Reports true during a global transaction whatever mode was given to the superclass.
    if (currentTransaction != null)
      return true;
     
    return super.getTransacted();
  }

  public boolean setTransactionTimeout(int timeout)
  {
    // Any value is accepted, and true is always returned.
    this.timeout = timeout;
    return true;
  }

  public boolean equals(Object o1, Object o2)
  {
    try
    {
      Xid xid1 = (Xid) o1;
      Xid xid2 = (Xid) o2;

      byte data1[] = xid1.getGlobalTransactionId();
      byte data2[] = xid2.getGlobalTransactionId();

      // Lengths are checked before each loop so it never indexes past the shorter array. Gtrid
      // {1,2} and {1,3}, for example, have equal lengths but differ at index 1. Non-Xid pairs fall
      // back to o1.equals(o2).
      if (data1.length != data2.length)
        return false;

      for (int i=0;i<data1.length;i++)
        if (data1[i] != data2[i])
          return false;

      data1 = xid1.getBranchQualifier();
      data2 = xid2.getBranchQualifier();

      if (data1.length != data2.length)
        return false;

      for (int i=0;i<data1.length;i++)
        if (data1[i] != data2[i])
          return false;

      if (xid1.getFormatId() != xid2.getFormatId())
        return false;

      return true;
    }
    catch (ClassCastException e)
    {
      return o1.equals(o2);
    }
  }

  public synchronized void addAcked(MessageImpl message)
  {
    System.out.println("Add transaction acknowledged: "+message);
    
    // During a global transaction, the acknowledged message becomes pending in the buffer, and
    // rollback returns it to its consumer. Otherwise the superclass handles it.
    if (currentTransaction != null)
      currentTransaction.addPendingMessage(message);
    else
      super.addAcked(message);
  }

  /**
   * The flags are not read; an existing buffer for the same Xid is reattached, otherwise a new
   * empty buffer is created.
   */
  public synchronized void start(Xid xid, int param)
  {
    currentTransaction = (XidMessageBuffer) transactions.get(xid);
    if (currentTransaction == null)
    {
      currentTransaction = new XidMessageBuffer(xid);
      // Registering the buffer lets commit, rollback and a later start with an equal Xid find it.
      transactions.put(xid,currentTransaction);
    }
  }

  public synchronized void commit(Xid xid, boolean onePhase) throws XAException
  {
    // As in rollback, an unknown Xid gives XAER_INVAL, and a buffer that is still current is
    // detached.
    XidMessageBuffer transaction = (XidMessageBuffer) transactions.remove(xid);

    if (transaction == null)
      throw new XAException(XAException.XAER_INVAL);

    if (transaction == currentTransaction)
      currentTransaction = null;

    try
    {
      // When items is set, items are delivered; the messages buffer is processed as well.
      if(transaction.items != null)
      { 
        // commitMessages receives the items collected by addTransacted. Then the received messages
        // are added under their destination names.
        commitMessages(transaction.items,true);
      }
      if (transaction.messageCount != 0)
      {
        for (int i=0;i<transaction.messageCount;i++)
        {
          if (transaction.messages[i] == null)
            throw new NullPointerException("unacknowledged message was null at pos "+i);

          addMessage( ((DorbevelDestination) transaction.messages[i].destination).getDestinationName(),transaction.messages[i],true);
        }
        
        transaction.messageCount = 0;
      }
    }
    catch (JMSException e)
    {
      // A JMSException from either step is rethrown as a MarshallingXAException that carries the
      // original exception.
      throw new MarshallingXAException( "Error sending JMS-messages" ,e );  
    }
  }

  public synchronized void addUnacked(MessageImpl message, boolean delete) throws JMSException
  {
    // Inside a global transaction, the message is buffered for commit or rollback and the delete
    // flag is not used. Otherwise both go to the superclass.
    if (currentTransaction != null)
      currentTransaction.addMessage(message);
    else
      super.addUnacked(message,delete);
  }

  public javax.jms.Session getSession()
  {
    // The session, topic session and XA resource are all this one object.
    return this;
  }
  public TopicSession getTopicSession()
  {
    return this;
  }

  public XAResource getXAResource()
  {
    return this;
  }

  public void commit()
  throws JMSException
  {
    // Local commit throws TransactionInProgressException while a global transaction is attached,
    // so it cannot act on messages that belong to that transaction.
    if (currentTransaction != null)
      throw new TransactionInProgressException("Currently in a global XA transaction");

    super.commit();
  }

  public void rollback()
  throws JMSException
  {
    // Local rollback is refused for the same reason as local commit.
    if (currentTransaction != null)
      throw new TransactionInProgressException("Currently in a global XA transaction");

    super.rollback();
  }
}
