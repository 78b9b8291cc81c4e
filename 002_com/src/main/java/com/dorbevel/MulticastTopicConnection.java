/*
 * A JMS topic connection that works over multicast instead of a server connection. startConnection
 * opens a multicast sender and receiver and starts a background thread running run(). That thread
 * decodes each received datagram into a message and dispatches it to local subscribers while
 * listening is enabled. sendMessage writes a type byte, the topic name and the message properties,
 * flushes them as one message, then dispatches a local copy directly. The running flag is shared
 * between the caller and the receive thread: close clears it before closing the sockets so the
 * thread treats the resulting socket error as shutdown. Durable subscribers, client IDs and
 * connection state are unsupported and throw.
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

public class MulticastTopicConnection extends DorbevelTopicConnection
{
  /**
   * dataOutput wraps this sender, so raw writes and writeUTF calls build one outgoing message
   * until finishMessage is called.
   */
  protected MulticastSender multicastOutput;
  protected DataOutputStream dataOutput;

  protected MulticastReceiver multicastSocket;

  /**
   * In bytes; passed to the receiver each time startConnection opens it.
   */
  protected int receiveBufferSize = 200000;

  /**
   * If the connection was never started there are no sockets to close, so it returns after
   * super.close.
   */
  public synchronized void close() throws JMSException
  {
  if (closed) return;
    
  super.close();
  
    if (!running) return;

    try
    { 
      // Cleared before the sockets close, so the SocketException this causes in run() ends the
      // thread instead of being logged as an error.
      running = false;

      multicastSocket.close();
      multicastOutput.close();
    }
    catch (IOException ioex)
    {
      throw new JMSException("Error while disconnecting");
    }
  }


  /**
   * The user id is ignored; multicast has no login, and this only starts the connection lazily.
   */
  public void ensureConnected(String userid) 
    throws JMSException
  {
      if (!running)
        startConnection();
  }


  /**
   * No sockets are opened here; the id becomes the sender's identity and the messageIdHigh of
   * locally dispatched copies.
   */
  public MulticastTopicConnection(InetAddress address, int port, long id, String connectionName) throws IOException, JMSException
  {
    super(address, port, connectionName);

    this.connectionId = id;

    if (JmsServer.debug) System.out.println("JMS: Creating new Multicast Topic Connection at "+address+":"+port+" as "+id+"...");
  }

  public void rejectDurableTopic(String clientId) throws JMSException
  {
    throw new JMSException("Durable topics are not supported in multicast mode, change your connection factory configuration to a pointcast address if you want to use durable topic subscribers");
  }


  /**
   * Nothing to do, since createDurableSubscriber never creates a durable subscription in this
   * mode.
   */
  public void unsubscribeDurable(String subscriber) 
  throws JMSException
  {
    // durable subscriptions do not exist in multicast mode, nothing to remove
  }



  public TopicSubscriber createDurableSubscriber(DorbevelTopicSession session, DorbevelTopic topic, String subscriberName, String selector, boolean noLocal)
    throws InvalidDestinationException, InvalidSelectorException, JMSException
  {
    throw new JMSException("Durable topics are not supported in multicast mode, change your connection factory configuration to a pointcast address if you want to use durable topic subscribers");
  }

  public ConnectionLock getConnectionState() throws JMSException
  {
    throw new JMSException("Multicast state, no connection exists");
  }


  /**
   * Runs on the thread started by startConnection and loops until running is cleared by close.
   */
  public void run()
  {
    byte[] rawdata = null;
    DataInputStream datain = null;
    DorbevelMessage message;


    String destinationName = null;


    if (JmsServer.debug) System.out.println("Multicast Topic Connection listening...");

    while (running)
    {
      try
      {
        message = null;
        rawdata = multicastSocket.receive();

        if (JmsServer.debug) System.out.println("JMS: Received multicast fragment from "+multicastSocket.getSourceId()+"...");

        // Offset 1 skips the type byte; the stream caps its end at the array length, so a 50-byte
        // datagram is read from byte 1 through byte 49.
        ByteArrayInputStream bytein = new ByteArrayInputStream(rawdata, 1, rawdata.length);
        datain = new DataInputStream(bytein);

        // Type codes 1 to 6 select the object, bytes, stream, map, text and generic message
        // classes. Each of these cases reads the destination name before the properties, in the
        // same order sendMessage writes them, and builds the message id from the sender's id and
        // index.
        switch (rawdata[0])
        {
          case 0x1: // object message
                  destinationName = datain.readUTF();

            message = new ObjectMessageImpl();
                  message.messageIdHigh = multicastSocket.getSourceId();
              message.messageIdLow = multicastSocket.getSourceIndex();
                  message.readProperties(bytein, datain);
            break;

                case 0x2:
                  destinationName = datain.readUTF();

                message = new BytesMessageImpl(false);
                  message.messageIdHigh = multicastSocket.getSourceId();
              message.messageIdLow = multicastSocket.getSourceIndex();
                  message.readProperties(bytein, datain);
                break;

                case 0x3:
                  destinationName = datain.readUTF();

                message = new StreamMessageImpl(false);
                  message.messageIdHigh = multicastSocket.getSourceId();
              message.messageIdLow = multicastSocket.getSourceIndex();
                  message.readProperties(bytein, datain);
                break;

                case 0x4:
                  destinationName = datain.readUTF();

                message = new MapMessageImpl();
                  message.messageIdHigh = multicastSocket.getSourceId();
              message.messageIdLow = multicastSocket.getSourceIndex();
                  message.readProperties(bytein, datain);
                break;

                case 0x5:
                  destinationName = datain.readUTF();

                message = new TextMessageImpl();
                  message.messageIdHigh = multicastSocket.getSourceId();
              message.messageIdLow = multicastSocket.getSourceIndex();
                  message.readProperties(bytein, datain);
                break;

                case 0x6:
            // generic message
            destinationName = datain.readUTF();

            message = new DorbevelMessage();
                  message.messageIdHigh = multicastSocket.getSourceId();
              message.messageIdLow = multicastSocket.getSourceIndex();
                  message.readProperties(bytein, datain);
            break;

                // Type 7 carries no message, so nothing is dispatched for it.
                case 0x7:
            break;

                // Unknown type codes are dropped; message stays null and the loop continues.
                default:
            if (JmsServer.debug) System.out.println("JMS: Unknown message ID: "+rawdata[0]+"...");
            break;
        }

        if (JmsServer.debug) System.out.println("JMS: Received message: "+message+" ("+(message==null?"none":message.getJMSType())+")");
        
        // dispatch only while listening is enabled
        if (message != null && listenerEnabled) 
          dispatchMessage(destinationName, message);
      }
      catch (SocketException sex)
      {
        // A socket error after close ends the thread quietly; while still running it is only
        // logged and receiving continues.
        if (!running) return;

        messageStream.logError("Network error", sex);
      }
      catch (IOException ioex)
      {
        // A truncated datagram surfaces here, because readUTF hitting the end throws EOFException;
        // it is logged and only that datagram is lost.
        messageStream.logError("Network error", ioex);
      }
    }
  }


  /**
   * Synchronized with close and startConnection so that a message's bytes are not interleaved with
   * another send or with socket shutdown.
   */
  public synchronized void sendMessage(DorbevelDestination topic, DorbevelMessage msg, boolean p)
      throws IOException, JMSException
  {
  DorbevelMessage copy;
  
    if (topic == null) throw new NullPointerException("topic was null");

    if (!running) 
      if (closed && p) 
      {
        // When the connection is closed and p is true, closed is cleared only around
        // startConnection and restored afterwards, so the connection still reports closed.
        closed = false;
        startConnection();
        closed = true;
      }
      else
      {
        startConnection();
      }

    // Wire layout is one type byte, the topic name in modified UTF-8, then the message properties,
    // the layout run() decodes.
    multicastOutput.write(msg.getTypeCode());

    dataOutput.writeUTF(topic.getName());
    msg.writeProperties(multicastOutput, dataOutput);

    // once an unprivileged flush has been denied, flush through a privileged action
    if (!privilegedSendDenied)
    {
      try
      {
        multicastOutput.finishMessage();
      }
      catch(AccessControlException ex)
      {
        // Once set, this flag stays true for the object's lifetime, so the message whose flush was
        // denied and every later one are flushed through the privileged action.
        privilegedSendDenied = true;
      }
    }

    if (privilegedSendDenied)
    {
      // The action returns any IOException as its result rather than throwing it; null means the
      // flush succeeded.
      Object out = AccessController.doPrivileged(new PrivilegedFlushAction(this));
      if (out != null) throw (IOException)out;
    }

    // The copy goes straight to local subscribers with this connection's id as messageIdHigh,
    // leaving the caller's message object unchanged.
    copy = msg.copy();
    copy.messageIdHigh = connectionId;
    

    dispatchMessage(topic.getName(), copy);
  }



  /**
   * Shared by every sendMessage call on this connection; sendFragment does not consult it.
   */
  private boolean privilegedSendDenied;

  /**
   * Uses the same wire layout as sendMessage but has no privileged fallback, does no local
   * dispatch and is not synchronized.
   */
  public void sendFragment(DorbevelDestination topic, DorbevelMessage msg)
      throws IOException, JMSException
  {
    if (!running) startConnection();

    if (JmsServer.debug) System.out.println("JMS: Sending multicast fragment to "+topic+" as "+this.connectionId+" (message type: "+msg.getTypeCode()+")...");

    multicastOutput.write(msg.getTypeCode());

    dataOutput.writeUTF(topic.getName());
    msg.writeProperties(multicastOutput, dataOutput);
    multicastOutput.finishMessage();
  }



  public void setExceptionListener(JmsSessionBase session) 
  {
  // not supported, NOOP
  }


  /**
   * Rejected always, because no server exists in multicast mode to register a client ID with.
   */
  protected void registerClientID(String clientID) throws InvalidClientIDException, JMSException
  {
    throw new InvalidClientIDException("Client IDs not supported in multicast mode, reconfigure your connection factory to use a pointcast address if you want to use client IDs");
  }


  public synchronized void startConnection() throws JMSException
  {
    if (JmsServer.debug) System.out.println("JMS: Started listening to "+address+":"+port+"... ("+running+")");

    if (running) return;
    // Set before the sockets open so the new thread enters its loop; reset to false on failure so
    // a later call can try again.
    running = true;

    try
    {
      // Sender and receiver share the same group address, port and connection id.
      multicastOutput = new MulticastSender(this.address, this.port, this.connectionId);
      multicastSocket = new MulticastReceiver(this.address, this.port, this.connectionId);
      multicastSocket.setReceiveBufferSize(receiveBufferSize);
      dataOutput = new DataOutputStream(multicastOutput);


      Thread th = new Thread(this);
      th.setName("MulticastTopicConnection");
      th.start();
    }
    catch (IOException ioex)
    {
      running = false;
      
      throw new JMSException("Unable to connect to "+this.address+":"+this.port+": "+ioex.getMessage());
    }
  }
}
