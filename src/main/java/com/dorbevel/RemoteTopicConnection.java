/*
 * Client-side topic connection that talks to a remote JMS server through a lazily opened
 * ServerConnection handler. ensureConnected opens the socket and starts a delivery thread running
 * run, which takes messages the handler has received and passes them to local sessions or durable
 * subscribers. onStart and onStop count caller operations in progress. While any are active, each
 * message is handed to a thread pool; otherwise it is delivered inline with dispatching set, and
 * onStart waits until that delivery ends. close shuts the pool, closes durable subscribers and
 * releases the handler, which ends the delivery loop.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnection;

import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.jms.JMSException;

public class RemoteTopicConnection
   extends DorbevelTopicConnection
{

   protected String userName2;
   protected String password;
   /**
    * Subscription names that start removes on the server, after the handler exists.
    */
   protected List pendingSubscriptions;
   protected ThreadPool launcher;
   ServerConnection handler;
   protected Map durableSubscribers;
   /**
    * Number of onStart calls not yet matched by onStop; every onStart needs a matching onStop, or
    * later messages keep going to the pool.
    */
   protected int activeCalls;
   /**
    * True while run delivers a message on its own thread; onStart waits on it.
    */
   protected boolean dispatching;
   /**
    * Callers blocked in onStart, so run calls notifyAll only when someone is waiting.
    */
   protected int waitingCount;

   /**
    * Start delivering messages for this connection.
    */
   public synchronized void start()
      throws JMSException
   {
      // Connecting first guarantees a handler for flushPendingSubscriptions, which uses it without
      // a null check.
      ensureConnected();
      super.start();

      flushPendingSubscriptions();

      // tell pending durable subscribers to go ahead and deliver pending messages
      if (durableSubscribers != null)
      {
         Object ds;
         Iterator it = durableSubscribers.values().iterator();

         while (it.hasNext())
         {
            ds = it.next();
            
            // Wakes any thread waiting on each subscriber's monitor; notifyAll requires holding
            // that monitor.
            synchronized (ds)
            {
               ds.notifyAll();
            }
         }
      }
   }

   public void run()
   {
      try
      {
         MessageImpl msg = null;
         String topic = null;
         boolean isdurable = false;

         while (running)
         {
            try
            {
               // Message, name and flag are read and reset under the handler's lock as one unit.
               // Setting remoteName to null marks them as consumed, so the same message is never
               // dispatched twice.
               synchronized (handler)
               {
                  // save everything
                  msg = handler.takePendingMessage();
                  topic = handler.remoteName;

                  if (topic != null)
                  {
                     isdurable = handler.pendingFlag;
                     handler.pendingFlag = false;
                     // null "remote name" to indicate this stuff has been saved
                     handler.remoteName = null;
                     handler.pendingCommand = -1;
                  }
               }
            }
            catch (InterruptedException ie)
            {
               running = false;
               return;
            }
            catch (NullPointerException e)
            {
               // releaseHandler sets handler to null from another thread, so a null here means the
               // connection was shut down and the loop ends quietly. Any other
               // NullPointerException is rethrown.
               if (handler == null)
               {
                  return;
               }
               
               throw e;
            }

            if (topic != null)
            {
               boolean doit = false;

               synchronized (this)
               {
                  // don't dispatch anything if we're closed
                  if (!closed)
                  {
                     // dispatch the message on a pool thread while other calls are active
                     if (activeCalls > 0)
                     {
                        if (launcher == null)
                           launcher = new ThreadPool(Thread.currentThread().getThreadGroup(), true);

                        launcher.launch(new MessageDelivery(this, topic, isdurable, msg));
                     }
                     else
                     {
                        doit = true;
                        dispatching = true;
                     }
                  }
               }

               if (doit)
               {
                  // Runs without this lock, so onStart callers block on dispatching through wait()
                  // rather than on the monitor.
                  deliverMessage(topic, isdurable, msg);

                  synchronized (this)
                  {
                     dispatching = false;

                     if (waitingCount > 0)
                        notifyAll();
                  }
               }
               if (JmsServer.debug)
                  System.out.println("JMS: CLIENT: Handler " + handler.id + ": " +
                     "Received topic message" +
                     " to '" + topic + '\'');
            }

            // yield to other threads so they can process messages
            Thread.yield();
         }
      }
      catch (JMSException e)
      {
         // A failure after shutdown is expected and dropped. Otherwise the loop stops and the
         // error text is kept in clientId2.
         if (!running)
            return;

         running = false;

         clientId2 = e.getMessage();
      }
   }
   
   public void sendMessage(DorbevelDestination dest, MessageImpl msg, boolean canthrow)
      throws java.io.IOException, JMSException
   {
      boolean reopened = false;
      if (handler == null)
      {
         // On a closed connection ensureConnected would throw. With canthrow set, closed is
         // cleared just for the reconnect and then restored, and the handler opened for this
         // message is released after it.
         if (closed && canthrow)
         {
            closed = false;
            reopened = true;
            try
            {
               ensureConnected();
            }
            finally
            {
               closed = true;
            }
         }
         else
            ensureConnected();
      }

      try
      {
         handler.sendMessage(dest, msg, false);
      }
      finally
      {
         if (reopened)
         {
            // Stops the delivery thread that ensureConnected started for this one-off handler
            // before the handler is released.
            running = false;
            releaseHandler();
         }
      }

      // tag a copy of the message with this connection's id before passing it to the local sessions
      msg = msg.copy();

      msg.idHigh = handlerId;
      msg.idLow = ServerConnection.nextMessageId.getAndIncrement();

      notifySessions(dest.getDestinationName(), msg);
   }

   public synchronized void forwardMessage(DorbevelDestination dest, MessageImpl msg)
      throws java.io.IOException, JMSException
   {
      if (handler == null)
      {
         ensureConnected();
      }

      // make sure there's an id for this message
      if (msg.idLow == 0L)
      {
         msg.idLow = ServerConnection.nextMessageId.getAndIncrement();
      }

      // forward the message using original id
      handler.sendMessage(dest, msg, false);
   }

   /**
    * Waits for the server's answer without this lock, which the delivery thread takes for each
    * message it hands on (the handler takes the answer only once that message is handed on).
    */
   public void unregisterSubscriber(String name)
      throws JMSException
   {
      if (handler == null)
         ensureConnected();

      handler.removeDurableSubscriber(name);
   }

   protected void ensureConnected()
      throws JMSException
   {
      // Checked first, so a closed connection never opens a new socket.
      if (closed)
         throw new javax.jms.IllegalStateException("TopicConnection is closed");

      if (handler == null)
      {
         try
         {
            // The socket address, port and credentials must already be set; the constructor stores
            // the credentials before its first call here.
            handler = new ServerConnection(new SocketConnection(new Socket(address, port)), userName2, password);

            // The back-reference lets the handler reach this connection.
            handler.topicConnection = this;
            handlerId = handler.getId();

            if (JmsServer.debug)
               System.out.println("JMS: CLIENT: Connected " + handlerId +
                  " (" + (clientId == null ? "unidentified" : clientId) + ')');

            if (clientId != null)
               handler.setClientID(clientId);

            // start the delivery thread
            running = true;
            Thread t = new Thread(this);
            t.setName("PointcastTopicConnection");
            t.start();
         }
         catch (java.io.IOException ioe)
         {
            // The cause's message is appended only when it is non-null, for example "Unable to
            // connect to JMSServer (host:port): Connection refused".
            throw new JMSException("Unable to connect to JMSServer (" + address + ':' + port + ')' +
               (ioe.getMessage() == null ? "" : ": " + ioe.getMessage()));
         }
      }
   }

   protected void flushPendingSubscriptions()
      throws JMSException
   {
      while (!pendingSubscriptions.isEmpty())
      {
         // Names are taken from the front one at a time, so each is sent once and the list ends
         // empty.
         handler.removeDurableSubscriber((String) pendingSubscriptions.remove(0));
      }
   }

   /**
    * Close the TopicConnection.
    */
   public synchronized void close()
      throws JMSException
   {
      if (JmsServer.debug)
         System.out.println("JMS: CLIENT: Close TopicConnection " + handlerId);

      // Only the first close does the work; later calls just print the debug line.
      if (!closed)
      {
         if (launcher != null)
         {
            launcher.shutdown();
            launcher = null;
         }

         try
         {
            if (durableSubscribers != null)
            {
               Iterator it = durableSubscribers.values().iterator();

               while (it.hasNext())
               {
                  ((DurableTopicSubscriber) it.next()).close();
               }
               
               durableSubscribers = null;
            }
         }
         finally
         {
            try
            {
               super.close();
            }
            finally
            {
               releaseHandler();
            }
         }
      }
   }

   protected void releaseHandler()
   {
      if (handler != null)
      {
         // After handler is set to null, run's next access throws a NullPointerException, which it
         // takes as the signal to stop.
         handler.close();
         handler = null;
      }
   }

   public synchronized javax.jms.TopicSubscriber createSubscriber(DorbevelTopicSession session, DorbevelTopic dest, String name, String selector, boolean noLocal)
      throws javax.jms.InvalidDestinationException, javax.jms.InvalidSelectorException, JMSException
   {
      if (JmsServer.debug)
         System.out.println("JMS: SERVER: Handler " + handlerId + ": Session " + session.sessionId +
            ": Create pointcast durable subscriber: " +
            "Topic: " + dest.getTopicName() + ", " +
            "Name: " + name + ',' +
            " selector: " + selector + ',' +
            " no local: " + noLocal);

      ensureConnected();

      if (durableSubscribers == null)
         durableSubscribers = new HashMap();

      DurableTopicSubscriber sub = new DurableTopicSubscriber(session, dest, selector, noLocal, name);
      // A second subscriber with the same name replaces the first, and the old one is closed.
      DurableTopicSubscriber prev = (DurableTopicSubscriber) durableSubscribers.put(name, sub);

      if (prev != null)
         prev.close();

      // The local subscriber is registered before the server subscription is created. The selector
      // is compiled only when one is given; null means no filtering.
      handler.createDurableSubscription(dest.getTopicName(), name, noLocal,
         selector == null ? null : MessageSelector.compile(selector));

      return sub;
   }
   
   protected void applyClientId(String v)
      throws javax.jms.InvalidClientIDException, JMSException
   {
      ensureConnected();
      handler.setClientID(v);
   }
   
   /**
    * Remove a temporary topic
    */
   public void removeTemporaryTopic(String name)
      throws JMSException
   {
      ensureConnected();
      handler.unsubscribeDurable(name);
   }

   /**
    * Get the ServerConnection to communicate
    */
   public ServerConnection getDelegate()
      throws JMSException
   {
      // The field is read into a local, so a concurrent releaseHandler cannot turn the returned
      // value into null. The loop ends either with a handler or when ensureConnected throws on a
      // closed connection.
      ServerConnection h = handler;

      while (h == null)
      {
         ensureConnected();
         h = handler;
      }

      return h;
   }

   /**
    * This is used to remove a Durable Subscription.
    * delegates to the internal representation of the Durable
    *
    * @param name name of the subscription to remove
    */
   public void removeSubscription(String name)
      throws JMSException
   {
      // This local shadows the field and holds a handler that is never null.
      ServerConnection handler = getDelegate();
      handler.closeDurableSubscriber(name);
   }
   
   protected void deliverMessage(String topic, boolean isdurable, MessageImpl msg)
   {
      if (isdurable)
      {
         // deliver the message to the durable subscriber
         DurableTopicSubscriber ds = (DurableTopicSubscriber) durableSubscribers.get(topic);

         ds.addMessage(msg, false);
      }
      else if (msg != null)
      {
         // A non-durable entry without a message is dropped.
         notifySessions(topic, msg);
      }
   }

   public synchronized void onStart()
      throws JMSException
   {
      // Waits while run delivers a message inline; the finally decrement keeps waitingCount right
      // even when interrupted.
      while (dispatching)
      {
         ++waitingCount;
         try
         {
            wait();
         }
         catch (InterruptedException e)
         {
            throw new JMSException("Interrupted");
         }
         finally
         {
            --waitingCount;
         }
      }

      // Counted only after the wait, so any later message goes to the pool instead of this thread.
      ++activeCalls;
   }

   public synchronized void onStop()
   {
      --activeCalls;
   }
   
   {
      // Filled by instance initialization before the constructor body runs, so start can flush it.
      pendingSubscriptions = new ArrayList();
   }
   
   public RemoteTopicConnection(String name, java.net.InetAddress i, int p, String u, String p2, String clientid)
      throws java.io.IOException, JMSException
   {
      super(name, i, p, clientid);

      // Stored before ensureConnected, which passes them to the ServerConnection; a connection
      // therefore opens its socket and delivery thread during construction.
      userName2 = u;
      password = p2;

      ensureConnected();
   }
}
