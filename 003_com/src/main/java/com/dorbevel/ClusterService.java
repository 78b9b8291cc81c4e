/*
 * Replicates HTTP session and context state between cluster nodes by publishing JMS messages whose
 * byte property "command" selects the action, and applies the same commands when they arrive
 * through onMessage. The broadcast methods build outgoing updates and pass them to the inherited
 * send, and they log errors through sessionHost rather than throwing them. On startup handleEvent
 * asks the cluster for its sessions and opens a four-second window. During it, onMessage picks one
 * provider through commands 11, 10 and 12, restores the bulk snapshot carried by command 7, and
 * holds every other message in pendingMessages. The first message arriving after the window closes
 * replays the held messages through processMessage, after which each message goes straight there.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.http.ClusteredHttpSession;
import com.dorbevel.server.http.DorbevelHttpSession;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;

public class ClusterService extends AbstractJmsSender {
   /**
    * Read once, when the class loads, from the system property http.cluster.debug with a default
    * of false; it gates all console tracing in this class.
    */
   public static final boolean clusterDebug =
       SystemProperties.getBooleanProperty("http.cluster.debug", false);

   /**
    * Publishes command 1 with the session id; receivers remove that session from their map and
    * mark it invalidated.
    */
   public void broadcastSessionInvalidation(ByteString id) {
      if (clusterDebug)
         System.out.println("Sending HTTP-cluster session invalidation for session " + id + "...");

      try {
         Message msg = messageSink.getTopicSession().createMessage();
         msg.setByteProperty("command", (byte) 1);
         setByteStringProperty(msg, "session", id);
         send(msg);
      } catch (JMSException ex) {
         sessionHost.log("Error invalidating session in the cluster", ex);
      }
   }

   public static final void setByteStringProperty(Message msg, String name,
       ByteString id) throws JMSException {
      // Messages of the MessageImpl type carry the ByteString natively; any other Message falls
      // back to its string form, which getByteStringProperty rebuilds through the ByteString
      // constructor.
      if (msg instanceof MessageImpl)
         ((MessageImpl) msg).setByteStringProperty(name, id);
      else
         msg.setStringProperty(name, id.toString());
   }

   /**
    * Mirrors setByteStringProperty, so a property written by one is read back by the other
    * whichever message type is in use.
    */
   public static final ByteString getByteStringProperty(Message msg, String name) throws JMSException {
      if (msg instanceof MessageImpl)
         return ((MessageImpl) msg).getByteStringProperty(name);
      return new ByteString(msg.getStringProperty(name));
   }

   /**
    * Announces a new session with command 2 so receivers create a matching ClusteredHttpSession
    * with the same id and creation time.
    */
   public void broadcastSessionCreation(DorbevelHttpSession session) {
      if (clusterDebug)
         System.out.println("Sending HTTP-cluster session creation for session " + session.getId() + "...");

      try {
         Message msg = messageSink.getTopicSession().createMessage();
         msg.setByteProperty("command", (byte) 2);
         setByteStringProperty(msg, "session", session.id);
         msg.setLongProperty("creationTime", session.creationTime);
         // The client ip travels only when recordClientIp is non-zero, and the receiver reads it
         // under the same test, so sender and receiver rely on sharing that setting.
         if (sessionHost.recordClientIp != 0)
            msg.setIntProperty("ip", session.ip);
         send(msg);
      } catch (JMSException ex) {
         sessionHost.log("Error registering session with the cluster", ex);
      }
   }

   /**
    * Publishes command 3 as a BytesMessage laid out as an int length, the marker bytes, then the
    * serialized value; a null value is sent with length 0 and tells receivers to drop the
    * attribute.
    */
   public void broadcastSessionValue(ByteString id, String name, Object value) {
      int noBytes = 0;
      byte buffer[] = null;

      if (clusterDebug)
         System.out.println("Sending HTTP-cluster session value update for session " + id + ": " + name + "=" + value + "...");

      try {
         BytesMessage msg = messageSink.getTopicSession().createBytesMessage();

         // Serialization goes through ReplacingObjectOutputStream and
         // ApplicationServer.writeObject; if it throws, the error is logged and nothing is sent.
         if (value != null) {
            ByteArrayOutputStream bytea = new ByteArrayOutputStream();
            try {
               ObjectOutputStream out = new ReplacingObjectOutputStream(bytea);
               ApplicationServer.writeObject(out, value);
               out.close();
               buffer = bytea.toByteArray();
               noBytes = buffer.length;
            } catch (Exception ex) {
               sessionHost.log("Error serializing session object", ex);
               return;
            }
         }

         msg.setByteProperty("command", (byte) 3);
         setByteStringProperty(msg, "session", id);
         msg.setStringProperty("name", name);
         // Both branches write the length, which is 0 for a null value; receivers test this prefix
         // to choose between storing and discarding.
         if (noBytes != 0)
            msg.writeInt(noBytes);
         else
            msg.writeInt(0);
         // The marker is written even for a removal, but receivers read it only when the length is
         // non-zero, together with the payload, as one array.
         msg.writeBytes(marker);
         if (noBytes != 0)
            msg.writeBytes(buffer);
         send(msg);
      } catch (JMSException ex) {
         sessionHost.log("Error updating session value in the cluster", ex);
      }
   }

   /**
    * Sends command 14; a null user leaves the property unset, which the receiving
    * getStringProperty returns as null, clearing the session's user there.
    */
   public void broadcastSessionUser(ByteString id, String user) {
      if (clusterDebug)
         System.out.println("Sending session-owner update for session " + id + ": " + user + "...");

      try {
         Message msg = messageSink.getTopicSession().createMessage();
         msg.setByteProperty("command", (byte) 14);
         if (user != null)
            msg.setStringProperty("user", user);
         setByteStringProperty(msg, "session", id);
         send(msg);
      } catch (JMSException ex) {
         sessionHost.log("Error updating session user in the cluster", ex);
      }
   }

   /**
    * Both RMI variants publish command 8 carrying only a name; the session variant also adds the
    * session id.
    */
   public void broadcastRmiContextValue(String name) {
      try {
         Message msg = messageSink.getTopicSession().createObjectMessage();
         msg.setByteProperty("command", (byte) 8);
         msg.setStringProperty("name", name);
         send(msg);
      } catch (JMSException ex) {
         sessionHost.log("Error updating RMI session value in the cluster", ex);
      }
   }

   public void broadcastRmiSessionValue(ByteString id, String name) {
      try {
         Message msg = messageSink.getTopicSession().createObjectMessage();
         msg.setByteProperty("command", (byte) 8);
         setByteStringProperty(msg, "session", id);
         msg.setStringProperty("name", name);
         send(msg);
      } catch (JMSException ex) {
         sessionHost.log("Error updating RMI session value in the cluster", ex);
      }
   }

   /**
    * Sends command 4 with the value inside an ObjectMessage; a null value makes receivers clear
    * the context attribute instead of storing it.
    */
   public void broadcastContextValue(String name, Serializable value) {
      if (clusterDebug)
         System.out.println("Sending HTTP-cluster context value update: " + name + "=" + value + "...");

      try {
         ObjectMessage msg = messageSink.getTopicSession().createObjectMessage();
         msg.setByteProperty("command", (byte) 4);
         msg.setStringProperty("name", name);
         msg.setObject(value);
         send(msg);
      } catch (JMSException ex) {
         sessionHost.log("Error updating context value in the cluster", ex);
      }
   }

   /**
    * Starts cluster participation: after the superclass handling it opens the startup window and
    * publishes command 11 to request the current sessions from another node.
    */
   public void handleEvent(ClusterMessenger messenger) {
      if (clusterDebug)
         System.out.println("HTTP-Clustering service initializing...");

      super.handleEvent(messenger);

      // The window state is set before the request goes out so that any reply arriving afterwards
      // is already handled by the queueing branch of onMessage.
      startTime = System.currentTimeMillis();
      queueingMessages = true;
      goAheadSent = false;
      pendingMessages = new ArrayList();

      try {
         Message msg = messenger.getTopicSession().createMessage();
         msg.setByteProperty("command", (byte) 11);
         send(msg);
         if (clusterDebug)
            System.out.println("HTTP-Clustering sent \"I want sessions\" request...");
      } catch (JMSException ex) {
         // A failure here is only printed; the window stays open, so messages are still queued
         // until it expires.
         System.err.println("Error starting HTTP-cluster: " + ex.getMessage());
      }
   }

   /**
    * Dispatches incoming messages, taking the handshake path while queueingMessages is set and the
    * direct path afterwards.
    */
   public void onMessage(Message msg) {
      try {
         if (clusterDebug)
            log("Received: " + msg);

         if (queueingMessages) {
            // Check for timeout
            if (System.currentTimeMillis() >= startTime + 4000) {
               queueingMessages = false;

               // Now process all messages we received afterwards
               Iterator e = pendingMessages.iterator();
               while (e.hasNext())
                   processMessage((Message) e.next());
               processMessage(msg);
            }

            // Otherwise, continue listening...
            else {
               int command = msg.getByteProperty("command");
               // Command 10 is an offer from a node that can provide sessions, carrying that
               // node's id.
               if (command == 10) {
                  if (clusterDebug)
                     System.out.println("Receiving HTTP-cluster send-sessions goahead from " + msg.getStringProperty("id") + "...");

                  // goAheadSent lets the reply go out once, so a single provider is chosen even
                  // when several nodes answer the request.
                  if (!goAheadSent) {
                     goAheadSent = true;

                     Message goahead = messageSink.getTopicSession().createMessage();
                     goahead.setByteProperty("command", (byte) 12);
                     // The offering node's id is echoed back; only the node whose localId equals
                     // it answers with the snapshot.
                     goahead.setStringProperty("id", msg.getStringProperty("id"));
                     send(goahead);
                     if (clusterDebug)
                        log("Sent 'Yes, go ahead' response");
                  }
               } else if (command == 7) {
                  if (clusterDebug)
                     System.out.println("Receiving HTTP-cluster sessions...");

                  receiveAllSessions((BytesMessage) msg);
               } else {
                  // Any other command, including invalidations and value updates, is held and
                  // replayed once the window closes.
                  pendingMessages.add(msg);
               }
            }
         } else
            processMessage(msg);
      } catch (JMSException ex) {
         sessionHost.log("Error while listening to the cluster", ex);
      }
   }

   /**
    * Applies one cluster command to local state; a command with no case in the switch falls
    * through without effect.
    */
   public void processMessage(Message msg) throws JMSException {
      int command = msg.getByteProperty("command");

      switch (command) {
         case 1: { // session invalidated
            if (clusterDebug)
               System.out.println("Receiving HTTP-cluster session invalidation for session " + msg.getStringProperty("session") + "...");

            ClusteredHttpSession session;
            // Removal happens under the sessions map lock, while marking the session invalidated
            // is done after the lock is released.
            synchronized (sessionHost.sessions) {
               session = (ClusteredHttpSession) sessionHost.sessions.remove(getByteStringProperty(msg, "session"));
            }
            if (session != null)
               session.markInvalidated(false, false);
            break;
         }

         case 2: { // session created
            ByteString id = getByteStringProperty(msg, "session");
            // The session is built fresh from the message: its byte-array form comes from the same
            // id, and its timeout is this node's configured default.
            ClusteredHttpSession session =
                new ClusteredHttpSession(this, sessionHost,
                id, id.toByteArray(),
                sessionHost.sessionTimeout);
            session.creationTime = msg.getLongProperty("creationTime");
            // A newly registered session counts as last accessed at its creation time.
            session.lastAccessedTime = session.creationTime;
            if (sessionHost.recordClientIp != 0)
               session.ip = msg.getIntProperty("ip");
            synchronized (sessionHost.sessions) {
               sessionHost.sessions.put(id, session);
            }
            if (clusterDebug)
               log("Registered remote session");
            break;
         }

         case 3: { // session value updated
            if (clusterDebug)
               System.out.println("Receiving HTTP-cluster session value update...");

            BytesMessage btm = (BytesMessage) msg;
            ByteString id = getByteStringProperty(msg, "session");
            DorbevelHttpSession session = sessionHost.findSession(id);

            int noBytes = btm.readInt();
            if (noBytes != 0) {
               // The buffer holds the marker followed by the payload, in the order
               // broadcastSessionValue wrote them after the length, and the raw bytes are passed
               // to storeAttribute.
               byte buffer[] = new byte[noBytes + marker.length];
               btm.readBytes(buffer, noBytes + marker.length);
               if (session != null) {
                  session.storeAttribute(msg.getStringProperty("name"), buffer);
               }
            } else if (session != null) {
               session.discardAttribute(msg.getStringProperty("name"));
            }
            break;
         }

         case 4: { // context value updated
            Serializable value = ((ObjectMessage) msg).getObject();
            if (value != null)
               sessionHost.storeAttribute(msg.getStringProperty("name"), value);
            else
               sessionHost.clearAttribute(msg.getStringProperty("name"));
            break;
         }

         case 5: { // last accessed time
            ByteString id = getByteStringProperty(msg, "session");
            ClusteredHttpSession session =
                (ClusteredHttpSession) sessionHost.findSession(id);
            if (session != null) {
               long lastAccessedTime = msg.getLongProperty("time");
               // Nodes converge on the latest access time: a newer local time is rebroadcast,
               // otherwise the received time is adopted and warned is reset. For example, local
               // 1000 against a received 900 sends 1000 back out, while a received 1200 sets the
               // local time to 1200.
               if (session.lastAccessedTime != lastAccessedTime) {
                  if (session.lastAccessedTime > lastAccessedTime)
                     broadcastLastAccessed(id, session.lastAccessedTime);
                  else {
                     session.lastAccessedTime = lastAccessedTime;
                     session.warned = false;
                  }
               }
            }
            break;
         }

         case 6: { // session timeout
            ByteString id = getByteStringProperty(msg, "session");
            DorbevelHttpSession session = sessionHost.findSession(id);
            // The timeout in seconds replaces maxInactiveInterval directly on whichever session is
            // found.
            int noSeconds = msg.getIntProperty("timeout");
            if (session != null)
               session.maxInactiveInterval = noSeconds;
            break;
         }

         case 11:
            // A request to send out all sessions has been received.
            // We answer with our id; the requester echoes back the id it accepts
            if (clusterDebug)
               System.out.println("Receiving HTTP-cluster send-sessions request...");

            try {
               Message allowance =
                   messageSink.getTopicSession().createMessage();
               allowance.setByteProperty("command", (byte) 10);
               // localId is sent as a string; the requester echoes that same string back in
               // command 12.
               allowance.setStringProperty("id", String.valueOf(localId));
               send(allowance);
               if (clusterDebug)
                  log("Sent 'yes, I can provide sessions' response");
            } catch (JMSException ex) {
               sessionHost.log("Error sending session-approval response", ex);
            }
            break;

         // Command 12 names the provider the requester chose; the id was written as a string and
         // is read here as a long through the standard JMS property conversion.
         case 12:
            try {
               if (clusterDebug)
                  System.out.println("Receiving HTTP-cluster send-sessions permission from "
                      + msg.getLongProperty("id") + " (I'm " + localId + ")...");

               // Verify the id. If it is ours, we will send sessions.
               if (msg.getLongProperty("id") == localId)
                  sendAllSessions();
            } catch (JMSException ex) {
               sessionHost.log("Error sending application state", ex);
            }
            break;

         // Heartbeats produce only debug output and change no state.
         case 13: // keep-alive heartbeat
            if (clusterDebug)
               System.out.println("Receving keep-alive heartbeat from " +
                   msg.getStringProperty("siteName") + ": " +
                   Integer.toHexString(msg.getIntProperty("address")) + ':' +
                   msg.getIntProperty("port"));
            break;

         case 14: // session user changed
            ByteString id = getByteStringProperty(msg, "session");
            String user = msg.getStringProperty("user");
            ClusteredHttpSession session = (ClusteredHttpSession)
                sessionHost.findSession(id);
            // The user name is resolved to a user object through this node's user manager before
            // being set on the session locally.
            if (session != null)
               session.setUserLocally(user == null ?
                   null : sessionHost.getTransactionConfig().
                   getUserManager().getUser(user));
            if (clusterDebug)
               log("Changed user due to cluster note for session " + id +
                   " to " + (user == null ? "none":user));
            break;
      }
   }

   /**
    * Sends command 5 with a last-accessed time; receivers holding an older time adopt it, and
    * those holding a newer one answer with theirs.
    */
   public void broadcastLastAccessed(ByteString id, long lastAccessed) {
      try {
         Message msg = messageSink.getTopicSession().createMessage();
         setByteStringProperty(msg, "session", id);
         msg.setByteProperty("command", (byte) 5);
         msg.setLongProperty("time", lastAccessed);
         send(msg);
      } catch (JMSException ex) {
         sessionHost.log("Error while sending session last updated to the cluster", ex);
      }
   }

   /**
    * Sends command 6 with the new inactivity timeout in seconds for one session.
    */
   public void broadcastTimeout(ByteString id, int seconds) {
      try {
         Message msg = messageSink.getTopicSession().createMessage();
         setByteStringProperty(msg, "session", id);
         msg.setByteProperty("command", (byte) 6);
         msg.setIntProperty("timeout", seconds);
         send(msg);
      } catch (JMSException ex) {
         sessionHost.log("Error while sending session last updated to the cluster", ex);
      }
   }

   /**
    * Serializes the sessions through persistSessions into memory and publishes them as command 7:
    * an int length followed by that many bytes.
    */
   public void sendAllSessions() {
      try {
         ByteArrayOutputStream bytea = new ByteArrayOutputStream();
         sessionHost.persistSessions(bytea);

         BytesMessage msg =
             messageSink.getTopicSession().createBytesMessage();
         byte buffer[] = bytea.toByteArray();
         msg.writeInt(buffer.length);
         if (clusterDebug)
            log("Sending " + buffer.length + " long response");
         if (clusterDebug)
            log("Sent raw data: " + new String(buffer));

         msg.writeBytes(buffer);
         msg.setByteProperty("command", (byte) 7);
         send(msg);
         if (clusterDebug)
            log("Sent sessions");
      } catch (Exception ex) {
         sessionHost.log("Error while sending sessions to the cluster", ex);
      }
   }

   /**
    * Reads the int length first and sizes the buffer from it, then fills it and hands the bytes to
    * restoreSessions; any exception, including a malformed stream, is logged rather than
    * propagated.
    */
   public void receiveAllSessions(BytesMessage msg) {
      try {
         byte buffer[] = new byte[msg.readInt()];
         if (clusterDebug)
            log("Receiving " + buffer.length + " long response");
         msg.readBytes(buffer);
         if (clusterDebug)
            log("Received raw data: " + new String(buffer));

         sessionHost.restoreSessions(new ByteArrayInputStream(buffer));
      } catch (Exception ex) {
         sessionHost.log("Error while receiving sessions from the cluster", ex);
      }
   }

   public static final void log(String msg) {
   }

   /**
    * Connects through the superclass using the address, then records the web application that owns
    * the sessions and the id this node offers in command 10.
    */
   protected ClusterService(String address, WebAppContext app, long id) throws JMSException, IOException, UnknownHostException {
      super(address);
      sessionHost = app;
      localId = id;
      if (clusterDebug)
         System.out.println("HTTP-clustering service started...");
   }

   /**
    * Web application whose session map, attributes, settings and logging every received command
    * acts on.
    */
   public WebAppContext sessionHost;

   /**
    * Messages held during the startup window, in arrival order, replayed when it closes.
    */
   protected List pendingMessages;
   /**
    * True from handleEvent until the first message received after the window expires.
    */
   protected boolean queueingMessages;
   protected boolean goAheadSent;
   protected boolean initialized;
   /**
    * Time in milliseconds at which handleEvent opened the startup window.
    */
   protected long startTime;
   /**
    * Identifier this node offers in command 10 and matches against the id in command 12.
    */
   protected long localId;

   /**
    * Fixed byte sequence written between the length and payload of command 3 messages and kept at
    * the front of the attribute bytes stored by receivers.
    */
   public static final byte marker[] =
    { 0x4, 0x4E, 0x2, 0x6, 1, 0xA, 0x62, (byte) 0xDE };
}
