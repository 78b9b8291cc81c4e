package com.dorbevel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * Base of a JMS session. Pending and acknowledged messages are kept in arrays with separate
 * counts; each array starts at 2 slots and doubles when full.
 */
public abstract class JmsSessionBase implements Session {
  // Unique ID allocation.
  protected static int sessionCounter = 1;
  // Acknowledge mode of this session.
  protected int acknowledgeMode;
  // Asynchronous message listener.
  protected MessageListener messageListener;
  // Allocated sessionId.
  public int sessionId;
  // Messages of a transacted session; null when the session is not transacted.
  protected List transactedMessages;
  // Received messages awaiting acknowledgement.
  protected DorbevelMessage[] pendingMessages;
  // Number of entries in pendingMessages.
  protected int pendingCount;
  // Messages that are acknowledged and waiting for final commit/rollback.
  protected DorbevelMessage[] acknowledgedMessages;
  // Number of entries in acknowledgedMessages.
  protected int acknowledgedCount;
  // True if this session has been closed.
  public boolean closed;
  // Set when close() was called.
  protected boolean closeRequested;
  // List: DorbevelMessages that need to be dispatched asynchronously.
  protected List queuedMessages;
  public ObjectMessage createObjectMessage()
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    return new ObjectMessageImpl();
  }
  public ObjectMessage createObjectMessage(Serializable o) throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    return new ObjectMessageImpl(o);
  }
  public void close()
      throws JMSException {
    // Only the flags are set. Pending and acknowledged messages are left as they are.
    closeRequested = true;
    closed = true;
  }
  /**
   * Adds an DorbevelMessage to the set of pending messages. This method grows
   * the pendingMessages set if necessary.
   * @param message The message that needs to be acknowledged.
   */
  public synchronized void addPendingMessage(DorbevelMessage message) {
    if (message == null)
      throw new NullPointerException("message was null");
    // An empty set reuses slot 0. The array is only created on the first message.
    if (pendingCount == 0) {
      if (pendingMessages == null)
        pendingMessages = new DorbevelMessage[2];
      pendingMessages[0] = message;
      pendingCount = 1;
    } else {
      // Full arrays double. With 2 slots, the third message copies 2 entries into a new 4-slot
      // array.
      if (pendingCount >= pendingMessages.length) {
        DorbevelMessage[] messages = new DorbevelMessage[
          pendingMessages.length * 2];
        System.arraycopy(pendingMessages, 0, messages, 0,
          pendingMessages.length);
        pendingMessages = messages;
      }
      pendingMessages[pendingCount++] = message;
    }
  }
  /**
   * Acknowledges the given pending message, or all pending messages when
   * acknowledgeAllPrevious is set.
   */
  public synchronized void acknowledge(DorbevelMessage message,
                                       boolean needsRecover,
                                       boolean acknowledgeAllPrevious)
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    // Every pending message is handled at once. In a transaction with needsRecover, they move to
    // the acknowledged set for commit or rollback. Otherwise the whole range 0..pendingCount goes
    // to the message store.
    if (acknowledgeAllPrevious) {
      if (getTransacted() && needsRecover) {
        for (int i = 0; i < pendingCount; i++) {
          addAcknowledgedMessage(pendingMessages[i]);
        }
      } else
        getMessageStore().recoverMessages(pendingMessages, 0, pendingCount,
                                          needsRecover);
      // The pending set is emptied in both branches.
      pendingCount = 0;
    } else {
      // A match needs both messageIdHigh and messageId to be equal. Only the first match is
      // handled, and an unknown message changes nothing.
      for (int i = 0; i < pendingCount; i++) {
        DorbevelMessage m = pendingMessages[i];
        if (m.messageIdHigh == message.messageIdHigh &&
            m.messageId == message.messageId) {
          // In a transaction without needsRecover, the message leaves the pending set without
          // being recorded anywhere.
          if (getTransacted()) {
            if (needsRecover)
              addAcknowledgedMessage(message);
          } else
            getMessageStore().recoverMessages(pendingMessages, i, i + 1,
                                              needsRecover);
          // Shifts the later entries left so the entries stay contiguous. With a count of 3 and i
          // = 0, two entries move.
          System.arraycopy(pendingMessages, i + 1, pendingMessages, i,
                           pendingCount - (i + 1));
          pendingCount--;
          break;
        }
      }
    }
  }
  /**
   * The caller must hold this session's monitor, or notifyAll throws IllegalMonitorStateException.
   */
  public void wakeAll() {
    notifyAll();
  }
  public JmsSessionBase(boolean transacted, int ackMode)
      throws JMSException {
    // A non-null transactedMessages is what marks the session as transacted; getTransacted reads
    // only this.
    if (transacted) {
      transactedMessages = new ArrayList();
    }
    // The check comes before the id is taken, so an invalid mode uses up no session id.
    if (ackMode != Session.AUTO_ACKNOWLEDGE &&
        ackMode != Session.CLIENT_ACKNOWLEDGE &&
        ackMode != Session.DUPS_OK_ACKNOWLEDGE) {
      if (!transacted)
        throw new JMSException("Invalid acknowledge mode: " + ackMode);
      ackMode = Session.AUTO_ACKNOWLEDGE;
    }
    acknowledgeMode = ackMode;
    sessionId = sessionCounter++;
  }
  public abstract void recover()
      throws JMSException;
  public MapMessage createMapMessage()
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    return new MapMessageImpl();
  }
  public abstract void rollback()
      throws JMSException;
  public Message createMessage()
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    return new DorbevelMessage();
  }
  public StreamMessage createStreamMessage()
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    return new StreamMessageImpl(true);
  }
  /**
   * Whether this session is a transacted session.
   */
  public boolean getTransacted()
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    return transactedMessages == null ? false : true;
  }
  /**
   * Adds a message to the messages acknowledged within the current
   * transaction. This method grows the acknowledgedMessages set if necessary.
   * @param message The acknowledged message.
   */
  public synchronized void addAcknowledgedMessage(DorbevelMessage message) {
    if (JmsServer.debug)
      System.out.println("JMS: CLIENT: Add transaction acknowledged message: " +
                         message.messageId);
    if (acknowledgedCount == 0) {
      if (acknowledgedMessages == null)
        acknowledgedMessages = new DorbevelMessage[2];
      acknowledgedMessages[0] = message;
      acknowledgedCount = 1;
    } else {
      if (acknowledgedCount >= acknowledgedMessages.length) {
        DorbevelMessage[] messages = new DorbevelMessage[
          acknowledgedMessages.length * 2];
        System.arraycopy(acknowledgedMessages, 0, messages, 0,
          acknowledgedMessages.length);
        acknowledgedMessages = messages;
      }
      acknowledgedMessages[acknowledgedCount++] = message;
    }
  }
  /**
   * Records a message in the list of transacted messages.
   */
  protected void addTransactedMessage(DorbevelMessage message) {
    // Only for transacted sessions; transactedMessages is null otherwise.
    transactedMessages.add(message);
  }
  public MessageListener getMessageListener()
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    return messageListener;
  }
  public void setMessageListener(MessageListener l)
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    messageListener = l;
  }
  public BytesMessage createBytesMessage()
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    return new BytesMessageImpl(true);
  }
  public TextMessage createTextMessage()
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    return new TextMessageImpl();
  }
  public TextMessage createTextMessage(String text)
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    return new TextMessageImpl(text);
  }
  protected abstract AbstractConnection getMessageStore()
      throws JMSException;
  public abstract void commit()
      throws JMSException;
  /**
   * Delivers all queued messages to the message listener, acknowledging each
   * one after delivery.
   */
  public void run() {
    // messageListener must be set when messages are queued. If onMessage throws, the loop stops
    // and that message stays pending.
    while (queuedMessages != null && !queuedMessages.isEmpty()) {
      DorbevelMessage message = (DorbevelMessage) queuedMessages.remove(0);
      // Registered as pending before delivery, so the acknowledge below can find it.
      addPendingMessage(message);
      messageListener.onMessage(message);
      try {
        // Acknowledges every pending message, not only this one.
        acknowledge(message, true, true);
      } catch (JMSException ex) {
        AbstractMessageStream.logError(
            "Error acknowledging message: " + ex.getMessage(), ex);
      }
    }
  }
  /**
   * Waits until this session is notified.
   * @throws InterruptedException
   */
  public void waitForMessage()
      throws InterruptedException {
    // The caller must hold this session's monitor.
    wait();
  }
  /**
   * Waits until this session is notified, for at most the indicated period
   * when it is positive; 0 and lower wait without a limit.
   * @param maximum
   * @throws InterruptedException
   */
  public void waitForMessage(long maximum)
      throws InterruptedException {
    if (maximum <= 0)
      wait();
    else
      wait(maximum);
  }
  /**
   * Receives a message through the session's connection and registers it
   * for acknowledgement.
   * @param messageSelector Optional message selector expression.
   * @param queueName Optional queue name.
   * @param timeout Maximum waiting period.
   * @param asynchronous Passed on to the connection.
   * @param asynchronousDispatcherThread When true the message is always kept
   * as pending.
   * @return the received message, or null
   * @throws JMSException
   */
  public DorbevelMessage receiveMessage(String messageSelector,
                                        String queueName, long timeout,
                                        boolean asynchronous,
                                        boolean asynchronousDispatcherThread)
      throws JMSException {
    if (closed)
      throw new javax.jms.IllegalStateException("session is closed");
    if (JmsServer.debug) {
      System.out.println("Receive: " + messageSelector + ", " + queueName +
                         ", " + timeout);
    }
    // The JMS acknowledge mode constants fit in a byte.
    byte ackModeToServer = (byte) acknowledgeMode;
    if (getTransacted() || asynchronousDispatcherThread) {
      // Transacted and dispatcher-thread receives use client acknowledgement.
      if (acknowledgeMode == AUTO_ACKNOWLEDGE) {
        ackModeToServer = Session.CLIENT_ACKNOWLEDGE;
      }
    }
    DorbevelMessage msg = getMessageStore().receiveMessage(messageSelector,
        this, queueName, timeout, ackModeToServer, asynchronous);
    if (msg != null) {
      msg.session = this;
      // In a session that is not transacted, an auto-acknowledged message from a plain receive is
      // not tracked at all.
      if (acknowledgeMode == AUTO_ACKNOWLEDGE && !asynchronousDispatcherThread) {
        if (getTransacted()) {
          // Auto-acknowledged messages of a transaction are kept until it ends.
          addAcknowledgedMessage(msg);
        }
      } else {
        addPendingMessage(msg);
      }
    }
    return msg;
  }
}
