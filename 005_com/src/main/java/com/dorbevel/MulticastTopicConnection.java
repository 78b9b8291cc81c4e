/*
 * Topic connection that publishes and receives JMS messages over a multicast group. startListening
 * opens a MulticastSender and a MulticastReceiver on the connection's host and port, then starts a
 * thread that runs run. run decodes each rebuilt payload and hands it to notifySessions. On the
 * wire, a message is one type byte, the topic name as a writeUTF string, and the message's own
 * fields, closed by finishMessage; run reads them back in the same order. Client IDs, durable
 * subscribers and delegates are refused in this mode. The sockets belong to whoever set started2,
 * and close clears that flag to stop the listener thread.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnection;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.AccessControlException;
import java.security.AccessController;

import javax.jms.InvalidClientIDException;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.TopicSubscriber;

public class MulticastTopicConnection extends DorbevelTopicConnection {
  protected MulticastSender outStream;
  protected DataOutputStream dataOut;
  protected MulticastReceiver receiver;

  /**
   * Passed to setReceiveBufferSize on the receiver socket when listening starts.
   */
  protected int receiveBufferSize = 200000;

  public MulticastTopicConnection(String hostPort,InetAddress host,int port,long connectionId,String transactionContext)
    throws IOException,JMSException {
    super(hostPort,host,port,transactionContext);

    if (connectionId==0l) {
      // A zero id is replaced by a random one built from two non-negative ints, high and low. The
      // id is used as the sender id in every packet and becomes idHigh of received messages.
      connectionId =
        ((long) (Math.random()*Integer.MAX_VALUE)<<32)
       + (int) (Math.random()*Integer.MAX_VALUE);
    }

    this.connectionId = connectionId;
    if ( JmsServer.debug ) System.out.println("JMS: Creating new Multicast Topic Connection at "+host+":"+port+" as "+connectionId+"...");
  }

  public synchronized void startListening() throws JMSException {
    if ( JmsServer.debug ) System.out.println("JMS: Started listening to "+this.host+":"+this.port+"... ("+this.started2+")");

    // A second call returns at once. If opening fails, started2 is cleared and the sender is
    // closed, so a later call can try again.
    if (started2) return;
    started2 = true;
    try {
      this.outStream = new MulticastSender(this.host,this.port,connectionId);
      this.receiver = new MulticastReceiver(this.host,this.port,connectionId);
      this.receiver.setReceiveBufferSize(this.receiveBufferSize);
      this.dataOut = new DataOutputStream(this.outStream);

      Thread t = new Thread(this);
      t.setName("MulticastTopicConnection");
      t.start();
    } catch (IOException e) {
      started2 = false;
      if (this.outStream != null) try { this.outStream.close(); } catch (IOException ignored) {}
      throw new JMSException("Unable to connect to "+this.host+":"+this.port+": "+e.getMessage());
    }
  }

  public synchronized void close() throws JMSException {

    if (closed) return;

    // Closes the parent connection first, then the sockets, but only if listening was started.
    super.close();

    if (!started2) return;

    try {
      // Clearing started2 before closing the receiver makes the SocketException thrown by the
      // blocked receive in run end its loop. The finally closes the sender even if closing the
      // receiver fails.
      started2 = false;
      try {
        receiver.close();
      } finally {
        outStream.close();
      }
    } catch (IOException e) {
      throw new JMSException("Error while disconnecting");
    }
  }

  private boolean accessDenied;
   
  public synchronized void sendMessage(DorbevelDestination topic,DorbevelMessage message,boolean tryAgain) throws IOException,JMSException {
    if (topic==null)
      throw new NullPointerException("topic was null");

    if (!started2) {
      // For a closed connection with tryAgain, closed is cleared only for the duration of
      // startListening and then set again.
      if (closed && tryAgain) {
        closed = false;
        startListening();
        closed = true;
      }
      else startListening();
    }

    outStream.write(message.getMessageType());
    dataOut.writeUTF(topic.getName());
    message.writeFields(outStream,dataOut);

    // The first AccessControlException from finishMessage sets accessDenied. After that, every
    // send ends through CloseStoreAction under doPrivileged, and a non-null result is thrown as
    // IOException.
    if(!accessDenied) {
        try {
            outStream.finishMessage();
        } catch (AccessControlException ace) {
            // access control exception -> we were sandboxed
            accessDenied = true;
        }
    }

    if(accessDenied) {
      Object obj = AccessController.doPrivileged(new CloseStoreAction(this));
      if (obj != null) {
          throw (IOException)obj;
      }
    }

    // Local sessions get message.copy() with idHigh set to this connection's id, so the caller's
    // message object is not changed here.
    message = message.copy();
    message.idHigh = connectionId;
    notifySessions(topic.getName(),message);
  }

  public void run() {
    DataInputStream dataIn;

    DorbevelMessage message = null;
    String dest = null;

    if ( JmsServer.debug ) System.out.println("Multicast Topic Connection listening...");

    // Runs until close or a failed start clears started2.
    while (started2) {
      try {
        byte ba[] = receiver.receive();
        if (JmsServer.debug) System.out.println("JMS: Received multicast fragment from "+receiver.getLastSender()+"...");
        // A header-only final fragment gives an empty payload, which carries no message and is
        // skipped.
        if (ba.length == 0) continue;
        // Starts after the type byte. ByteArrayInputStream limits the length to the end of the
        // array.
        ByteArrayInputStream fakeIn = new ByteArrayInputStream(ba,1,ba.length);
        dataIn = new DataInputStream(fakeIn);
        message = null;
        // The type byte chooses the body class: 1 object, 2 bytes, 3 stream, 4 map, 5 text, 6
        // plain. Each of these reads the destination name, stamps the sender and message ids, and
        // reads the fields. Type 7 gives no message, and unknown types are reported only in debug
        // mode.
        switch (ba[0]) {
          case 1:
            dest = dataIn.readUTF();
            message = new ObjectMessageBody();
            message.idHigh = receiver.getLastSender();
            message.idLow = receiver.getMessageId();
            message.readFields(fakeIn,dataIn);
          break;
          case 2:
            dest = dataIn.readUTF();
            message = new BytesMessageBody(false);
            message.idHigh = receiver.getLastSender();
            message.idLow = receiver.getMessageId();
            message.readFields(fakeIn,dataIn);
          break;
          case 3:
            dest = dataIn.readUTF();
            message = new StreamMessageImpl(false);
            message.idHigh = receiver.getLastSender();
            message.idLow = receiver.getMessageId();
            message.readFields(fakeIn,dataIn);
          break;
          case 4:
            dest = dataIn.readUTF();
            message = new MapMessageImpl();
            message.idHigh = receiver.getLastSender();
            message.idLow = receiver.getMessageId();
            message.readFields(fakeIn,dataIn);
          break;
          case 5:
            dest = dataIn.readUTF();
            message = new TextMessageBody();
            message.idHigh = receiver.getLastSender();
            message.idLow = receiver.getMessageId();
            message.readFields(fakeIn,dataIn);
          break;
          case 6:
            dest = dataIn.readUTF();
            message = new DorbevelMessage();
            message.idHigh = receiver.getLastSender();
            message.idLow = receiver.getMessageId();
            message.readFields(fakeIn,dataIn);
          break;
          case 7:
            message = null;
          break;
          default:
            if (JmsServer.debug)
              System.out.println("JMS: Unknown message ID: "+ba[0]+"...");
          break;
        }

        if (JmsServer.debug)
          System.out.println("JMS: Received message: "+message+" ("+(message==null?"none":message.getJMSType())+")");

        // Messages are handed on only while the connection is started. Messages received while it
        // is stopped are dropped.
        if (message != null && started)
          notifySessions(dest,message);

      } catch (SocketException se) {
        // A socket error after close ends the thread. Other network errors are logged and
        // listening goes on.
        if (!started2) 
          break;
        AbstractStringTableStream.logOnMessageError("Network error",se);
      } catch (IOException ioe) {
        AbstractStringTableStream.logOnMessageError("Network error",ioe);
      }
    }
  }

  /**
   * Uses the same wire format as sendMessage, but has no access-denied fallback and does not
   * notify local sessions.
   */
  public synchronized void sendDirect(DorbevelDestination topic,DorbevelMessage message) throws IOException,JMSException {
    if (!started2) {
      startListening();
    }

    if ( JmsServer.debug ) System.out.println("JMS: Sending multicast fragment to "+topic+" as "+connectionId+" (message type: "+message.getMessageType()+")...");
    outStream.write(message.getMessageType());
    dataOut.writeUTF(topic.getName());
    message.writeFields(outStream,dataOut);
    outStream.finishMessage();
  }

  protected void registerClientId(String clientId) throws InvalidClientIDException,JMSException {
    // Always refused, because multicast mode has no client IDs.
    throw new InvalidClientIDException("Client IDs not supported in multicast mode, reconfigure your connection factory to use a pointcast address if you want to use client IDs");
  }

  public TopicSubscriber createSubscriber(JmsTopicSession session,DorbevelTopic topic,String name,String selector,boolean noLocal) throws InvalidDestinationException,InvalidSelectorException,JMSException {
    // Durable subscribers need the pointcast mode; every call fails.
    throw new JMSException("Durable topics are not supported in multicast mode, change your connection factory configuration to a pointcast address if you want to use durable topic subscribers");
  }

  /**
   * Does nothing in multicast mode.
   */
  public void unsubscribeDurable(String name) throws JMSException {
  }

  public void deleteSubscriber(String name) throws JMSException {
    // Only makes sure listening has started; there is no subscriber state to delete.
    if (!started2) {
      startListening();
    }
  }

  public void removeDurable(String name) throws JMSException {
    // Always refused, like createSubscriber.
    throw new JMSException("Durable topics are not supported in multicast mode, change your connection factory configuration to a pointcast address if you want to use durable topic subscribers");
  }

  public ConnectionDelegate getDelegate() throws JMSException {
    // A multicast connection has no delegate to return.
    throw new JMSException("Multicast state, no connection exists");
  }

  /**
   * Does nothing; sessions need no per-connection cleanup here.
   */
  public void closeChildSession(AbstractJmsSession session) {
  }

}
