package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelQueueConnection;
import com.dorbevel.server.jms.DorbevelRemoteTemporaryQueue;
import com.dorbevel.server.jms.DorbevelTemporaryQueue;

import java.util.List;

import javax.jms.Destination;
import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * Client side JMS queue session.
 */
public class QueueSessionImpl extends AbstractJmsSession implements QueueSession {
  public DorbevelQueueConnection connection;

  /**
   * Commit all messages done in this transaction
   *
   * @exception JMSException if an internal error occurs
   */
  public synchronized void commit()
      throws JMSException {
    if (closed) {
      throw new IllegalStateException("session is closed");
    }
    if (JmsServer.debug) {
      System.out.println("commit: " + transactedMessages);
    }
    // A non-null transactedMessages is what marks this session as transacted. Rollback and close
    // rely on the same test.
    if (transactedMessages != null) {
      try {
        // Messages received in this transaction go back with true. The finally zeroes txCount even
        // if delivery fails, so a later commit or rollback never resubmits them.
        connection.forwardMessages(ackedMessages, 0, ackedCount, true);
      } finally {
        ackedCount = 0;
      }

      // Unacknowledged messages are handed back with false before the recorded sends are pushed
      // out.
      if (unackedCount > 0) {
        try {
          connection.forwardMessages(unackedMessages, 0, unackedCount, false);
        } finally {
          unackedCount = 0;
        }
      }

      try {
        // Sends recorded by sendMessage go out only here. Force is false, so a closed session
        // refuses them. The finally clears the list even when a send throws, so a retried commit
        // cannot send the same messages twice.
        sendAll(transactedMessages, false);
      } finally {
        transactedMessages.clear();
      }
    } else {
      throw new IllegalStateException("This QueueSession is not transacted");
    }
  }

  /**
   * Rollback any messages done in this transaction.
   *
   * @exception JMSException if an internal error occurs
   */
  public synchronized void rollback()
      throws JMSException {
    if (JmsServer.debug) {
      System.out.println("JMS: CLIENT: Handler " + connection.handlerId + ": Session " + sessionId + ": rollback " + unackedCount + " " + ackedCount);
    }
    if (closed) {
      throw new IllegalStateException("session is closed");
    }
    if (transactedMessages != null) {
      // Recorded sends are dropped without being sent. Received messages are then returned with
      // false instead of true as in commit.
      transactedMessages.clear();

      try {
        connection.forwardMessages(ackedMessages, 0, ackedCount, false);
      } finally {
        ackedCount = 0;
      }
      // A rollback also gives back whatever was delivered but not yet acknowledged.
      redeliverUnacknowledged();
    } else {
      throw new IllegalStateException("This QueueSession is not transacted");
    }
  }

  protected void redeliverUnacknowledged()
      throws JMSException {
    // redeliver all unacknowledged messages
    if (unackedCount > 0) {
      try {
        connection.forwardMessages(unackedMessages, 0, unackedCount, false);
      } finally {
        unackedCount = 0;
      }
    }
  }

  public void close()
      throws JMSException {
    if (JmsServer.debug) {
      System.out.println("JMS: CLIENT: Handler " + connection.handlerId + ": Session " + sessionId + ": Closing");
    }
    // Before closing, a transacted session rolls back and any other session returns its
    // unacknowledged messages, so the connection gets back every message the session still holds.
    if (!closed) {
      synchronized (this) {
        try {
          if (transactedMessages != null) {
            rollback();
          } else {
            redeliverUnacknowledged();
          }
        } finally {
          // Close even if the rollback or redelivery failed.
          super.close();
          // This runs only after super.close returns normally.
          connection.forwardSession(this);
        }
      }
    }
  }

  protected void sendAll(List messages, boolean force)
      throws JMSException {
    // With force set, messages are still sent from a closed session. Commit always passes false.
    if (closed && !force) {
      throw new IllegalStateException("session is closed");
    } else {
      // send the messages recorded during this transaction
      for (int i = 0; i < messages.size(); i++) {
        MessageImpl msg = (MessageImpl) messages.get(i);
        // The destination is read back from the message, so sendMessage has to stamp it before
        // recording.
        connection.sendMessage((DorbevelDestination) msg.getJMSDestination(), msg, force);
      }
    }
  }

  synchronized void sendMessage(DorbevelDestination queue, MessageImpl message)
      throws JMSException {
    if (closed) {
      throw new IllegalStateException("session is closed");
    }
    if (JmsServer.debug) {
      System.out.println("JMS: CLIENT: Handler " + connection.handlerId + ": Session " + sessionId + ": Send queue message: " + message + " to " + queue + " (" + getTransacted() + ")");
    }
    // This must happen before recordTransacted, because sendAll later takes the destination from
    // the message itself.
    message.setJMSDestination(( Queue) queue);
    // In a transacted session the message is held until commit. Otherwise it is sent at once
    // without force.
    if (getTransacted()) {
      addTransacted(message);
    } else {
      connection.sendMessage(queue, message, false);
    }
  }

  public QueueSessionImpl(DorbevelQueueConnection connection, boolean transacted, int acknowledgeMode)
      throws JMSException {
    super(transacted, acknowledgeMode);
    this.connection = connection;
  }

  /**
   * Create a QueueReceiver for the specified Queue.
   *
   * @param queue the Queue to access
   * @exception JMSException if an internal error occurs
   * @exception InvalidDestinationException if the Queue
   * is not usable by this session
   */
  public QueueReceiver createReceiver(Queue queue)
      throws InvalidDestinationException, JMSException {
    if (closed) {
      throw new IllegalStateException("session is closed");
    }
    return createReceiver(queue, null);
  }

  /**
   * Create a QueueReceiver for the specified Queue
   * with a selector.
   *
   * @param queue the Queue to access
   * @param messageSelector only messages with properties matching message selector expression are added
   * @exception JMSException if an internal error occurs
   * @exception InvalidDestinationException if the Queue
   * is not usable by this session
   */
  public QueueReceiver createReceiver(Queue queue, String messageSelector)
      throws InvalidDestinationException, JMSException {

    if (closed) {
      throw new IllegalStateException("session is closed");
    }

    if (queue instanceof DorbevelQueue) {
      return new QueueReceiver2(this, (DorbevelQueue) queue, messageSelector);
    } else if (queue instanceof DorbevelTemporaryQueue) {
      DorbevelTemporaryQueue tmp = (DorbevelTemporaryQueue) queue;
      // Compared by reference, so only the session that created the temporary queue may receive
      // from it.
      if (tmp.session == this) {
        // A null selector stays null instead of being compiled.
        return new TemporaryQueueReceiver((DorbevelTemporaryQueue) queue,
            messageSelector == null ? null : MessageSelector.compile(messageSelector),
            this);
      } else {
        throw new InvalidDestinationException("Invalid queue, temporary queue messages can only be received by the session that created it");
      }
    } else if (queue instanceof DorbevelRemoteTemporaryQueue) {
      // A remote temporary queue belongs to some other session, so it is always rejected here.
      throw new InvalidDestinationException("Invalid queue, temporary queue messages can only be received by the session that created it");
    } else {
      throw new InvalidDestinationException("Invalid queue, not an Orion JMS Queue: " + queue);
    }
  }

  /**
   * Create a queue identity given a queue name.
   *
   * @param queueName the Queue Name
   * @exception JMSException if an internal error occurs
   */
  public Queue createQueue(String queueName)
      throws JMSException {
    if (closed) {
      throw new IllegalStateException("session is closed");
    }

    connection.sendClientId(queueName);
    return new DorbevelQueue(queueName);
  }

  /**
   * Create a QueueSender to send messages to the specified Queue.
   *
   * @param queue the Queue to access, null for undefined Queue
   * @exception JMSException if an internal error occurs
   * @exception InvalidDestinationException if the Queue
   * is not an Orion JMS Queue
   */
  public QueueSender createSender(Queue queue)
      throws InvalidDestinationException, JMSException {
    if (closed) {
      throw new IllegalStateException("session is closed");
    }
    // A null queue is accepted and yields a sender with no fixed destination. Casting null does
    // not throw.
    if (queue == null || queue instanceof DorbevelQueue) {
      return new DorbevelQueueSender(this, queue);
    } else if (queue instanceof DorbevelTemporaryQueue) {
      return new DorbevelQueueSender(this, queue);
    } else if (queue instanceof DorbevelRemoteTemporaryQueue) {
      return new DorbevelQueueSender(this, queue);
    } else {
      throw new InvalidDestinationException("Invalid queue, not an Orion JMS Queue: " +
          queue);
    }
  }

  /**
   * Create a QueueBrowser to peek at the messages on the specified queue.
   *
   * @param queue a Queue to access
   * @exception InvalidDestinationException if the queue is null or not an Orion JMS Queue
   * @exception JMSException if an internal error occurs
   */
  public QueueBrowser createBrowser(Queue queue)
      throws InvalidDestinationException, JMSException {
    if (closed) {
      throw new IllegalStateException("session is closed");
    }
    if (queue instanceof DorbevelTemporaryQueue) {
      return new TemporaryQueueBrowser((DorbevelTemporaryQueue) queue, null);
    } else if (queue == null) {
      throw new InvalidDestinationException("Cannot call createBrowser with a null queue");
    } else {
      try {
        // A queue of the wrong type fails this cast and is reported as
        // InvalidDestinationException. A ClassCastException raised while the queue really is an
        // DorbevelQueue is rethrown unchanged.
        return connection.createBrowser(this, (DorbevelQueue) queue, null);
      } catch (ClassCastException e) {
        if (!(queue instanceof DorbevelQueue)) {
          throw new InvalidDestinationException("Invalid queue, not an Orion JMS Queue: " +
              queue);
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * Create a QueueBrowser to peek at the messages on the specified queue.
   *
   * @param queue a Queue to access
   * @param messageSelector only messages with properties matching message selector expression are browsed
   * @exception InvalidDestinationException if the queue is null or not an Orion JMS Queue
   * @exception JMSException if an internal error occurs
   */
  public QueueBrowser createBrowser(Queue queue, String messageSelector)
      throws InvalidDestinationException, InvalidSelectorException, JMSException {
    if (closed) {
      throw new IllegalStateException("session is closed");
    }

    if (queue instanceof DorbevelTemporaryQueue) {
      return new TemporaryQueueBrowser((DorbevelTemporaryQueue) queue, messageSelector == null ? null : MessageSelector.compile(messageSelector));
    } else if (queue == null) {
      throw new InvalidDestinationException("Cannot call createBrowser with a null queue");
    } else {
      try {
        // This uses the same cast-and-translate handling as the selector-less overload.
        return connection.createBrowser(this, (DorbevelQueue) queue, messageSelector == null ? null : MessageSelector.compile(messageSelector));
      } catch (ClassCastException e) {
        if (!(queue instanceof DorbevelQueue)) {
          throw new InvalidDestinationException("Invalid queue, not an Orion JMS Queue: " +
              queue);
        } else {
          throw e;
        }
      }
    }
  }

  /**
   * Creates a temporary queue.
   *
   * @return temporary queue identity
   */
  public TemporaryQueue createTemporaryQueue()
      throws JMSException {
    if (closed) {
      throw new IllegalStateException("session is closed");
    }
    // The connection must be live before it can issue a temporary queue tied to this session.
    connection.ensureConnected();
    return connection.createTemporaryQueue(this);
  }

  /**
   * Stops message delivery in this session, and restarts sending messages
   * with the oldest unacknowledged message.
   * <p/>
   * Calling this method on a transacted session is not legal since transacted sessions should call the rollback method instead.
   *
   * @exception JMSException if an internal error occurs.
   */
  public void recover()
      throws JMSException {
    if (JmsServer.debug) {
      System.out.println("JMS: CLIENT: Handler " + connection.handlerId + ": Session " + sessionId + ": Recover " + unackedCount);
    }
    if (closed) {
      throw new IllegalStateException("session is closed");
    }
    // A transacted session returns messages through rollback, not recover.
    if (getTransacted()) {
      throw new IllegalStateException("Illlegal to call recover() for sessions in transacted mode");
    }

    acknowledgeMessage(null, false, true);
  }

  /**
   * For queues, the client session's handler is the queue connection
   *
   * @return BaseConnection for this connection
   */
  protected BaseConnection getProvider()
      throws JMSException {
    // A queue session talks to the server through its own connection.
    return connection;
  }

  /**
   * Does nothing for queue sessions.
   */
  public void startDelivery() {
    //Nop
  }

  public MessageProducer createProducer(Destination destination) throws JMSException {
    return createSender((Queue) destination);
  }

  public MessageConsumer createConsumer(Destination destination) throws JMSException {
    return createReceiver((Queue) destination);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
    return createReceiver((Queue) destination, messageSelector);
  }

  public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
    return createReceiver((Queue) destination, messageSelector);
  }

  public Topic createTopic(String topicName) throws JMSException {
    throw new IllegalStateException("Not a topic session");
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
    throw new IllegalStateException("Not a topic session");
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
    throw new IllegalStateException("Not a topic session");
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException {
    throw new IllegalStateException("Not a topic session");
  }

  public void unsubscribe(String name) throws JMSException {
    throw new IllegalStateException("Not a topic session");
  }
}
