/*
 * Carries JMS topic traffic over IP multicast instead of a server connection. startListening opens
 * a MulticastSender and a MulticastReceiver under the same handlerId and starts a thread running
 * run, which decodes each received message and passes it to notifySessions while the connection is
 * started. sendMessage and forwardMessage write one message as a type byte, the UTF destination
 * name and the message properties, then end it; sendMessage also delivers a copy to local sessions
 * directly. Durable subscriptions, temporary topic removal, client ids and getDelegate are refused
 * with exceptions.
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

public class MulticastTopicConnection
  extends DorbevelTopicConnection
{
  protected MulticastSender sender;
  protected DataOutputStream dataOutput;
  protected MulticastReceiver receiver;
  protected int receiveBufferSize;
  /**
   * Set once endMessage has thrown AccessControlException; from then on every sendMessage skips
   * endMessage and runs CloseAction under doPrivileged instead.
   */
  private boolean accessDenied;
  
  public synchronized void startListening ()
    throws JMSException
  {
    if (JmsServer.debug)
      System.out.println ("JMS: Started listening to "+address+':'+port+"... ("+running+')');
      
    // running is set before the sockets open so later calls return early; it is cleared again if
    // opening fails.
    if (running)
      return;
      
    running = true;
        
    try
    {   
      sender = new MulticastSender (address, port, handlerId);            
      receiver = new MulticastReceiver (address, port, handlerId);
      // The size comes from receiveBufferSize, 200000 unless changed.
      receiver.setReceiveBufferSize (receiveBufferSize);
      dataOutput = new DataOutputStream (sender);
      Thread t = new Thread (this);
      t.setName ("MulticastTopicConnection");
      t.start ();
    }
    catch (IOException e)
    {
      // Undo the state so a later call can retry, closing the sender if it was already created.
      running = false;
      if (sender != null)
        try { sender.close (); } catch (IOException ignored) {}
      throw new JMSException ("Unable to connect to "+address+':'+port+": "+e.getMessage ());
    }
  }

  public synchronized void close ()
    throws JMSException
  {        
    if (closed)
      return;
        
    super.close ();
    
    if (running == false)
      return;
    
    try
    {
      // running is cleared before the receiver closes, so the SocketException that its blocked
      // receive then throws makes run return instead of logging.
      running = false;
      receiver.close ();      
      sender.close ();
    }
    catch (IOException e)
    {
      throw new JMSException ("Error while disconnecting");
    }
  }
  
  public synchronized void sendMessage (DorbevelDestination dest, MessageImpl message, boolean alreadyCopied)
    throws IOException, JMSException
  {
    if (dest == null)    
      throw new NullPointerException ("topic was null");
       
    // Sending on a connection that never listened opens the sockets first; when closed is set and
    // alreadyCopied is true, closed is cleared only for the startListening call and then restored.
    if (!running)
    {
      if (closed && alreadyCopied)
      {
        closed = false;
        startListening ();  
        closed = true;
      }
      else
        startListening ();  
    }
    
    // send message...
    sender.write (message.getMessageType ());
    
    // The type byte written just before becomes chunk[0] on the receiving side and selects the
    // message class in run; the name and properties follow through dataOutput and sender, which
    // both write into the same sender buffer.
    dataOutput.writeUTF (dest.getDestinationName ());
    message.writeProperties (sender, dataOutput);

    if ( ! accessDenied )
    {
      try
      {
        sender.endMessage ();      
      }
      catch ( AccessControlException e )
      {
        accessDenied = true;
      }
    }
    if ( accessDenied )
    {
      Object e = AccessController.doPrivileged( new CloseAction( this ) );
      if ( e != null )
        throw (IOException)e;      
    }

    // notify sessions consuming from that destination name, that a message has arrived...
    message = message.copy ();
    // Local sessions get a copy stamped with this connection's handlerId, the same id remote
    // receivers read as the sender id.
    message.idHigh = handlerId;     

    notifySessions (dest.getDestinationName (), message);    
  }

  public void run ()
  {
    MessageImpl message;
    byte[] chunk;      
    ByteArrayInputStream byteInputStream;  
    DataInputStream dataInput; 
    String dest = null;
    
    if (JmsServer.debug) System.out.println ("Multicast Topic Connection listening...");

    while (running)
    {
      try
      {
        // Blocks until a whole message is reassembled; empty ones, such as from a header-only
        // packet, are skipped below.
        chunk = receiver.receiveMessage ();
        
        if (JmsServer.debug)
          System.out.println ("JMS: Received multicast fragment from "+receiver.getSenderId()+"...");

        if (chunk == null || chunk.length == 0)
          continue;
          
        
        // Reads start after the type byte; ByteArrayInputStream caps its end at the array length,
        // so the over-long length argument still reads exactly the remaining bytes.
        byteInputStream = new ByteArrayInputStream(chunk, 1, chunk.length);
        dataInput = new DataInputStream (byteInputStream);
        
        message = null;    
        // Types 0x01 to 0x06 pick the message class, and each message takes idHigh from the sender
        // id and idLow from the sequence, so sender 42 with sequence 7 gives ids 42 and 7. Type
        // 0x07 and unknown types produce no message.
        switch (chunk[0])
        {
          case 0x01:
            dest = dataInput.readUTF (); 
            message = new ObjectMessageImpl ();
            message.idHigh = receiver.getSenderId();
            message.idLow = receiver.getSequence ();
            message.readProperties (byteInputStream, dataInput);
            break;
          case 0x02:
            dest = dataInput.readUTF (); 
            message = new BytesMessageImpl (false);
            message.idHigh = receiver.getSenderId();
            message.idLow = receiver.getSequence ();
            message.readProperties (byteInputStream, dataInput);
            break;
          case 0x03:
            dest = dataInput.readUTF (); 
            message = new StreamMessageImpl (false);
            message.idHigh = receiver.getSenderId();
            message.idLow = receiver.getSequence ();
            message.readProperties (byteInputStream, dataInput);
            break;
          case 0x04:
            dest = dataInput.readUTF (); 
            message = new MapMessageImpl ();
            message.idHigh = receiver.getSenderId();
            message.idLow = receiver.getSequence ();
            message.readProperties (byteInputStream, dataInput);
            break;
          case 0x05:
            dest = dataInput.readUTF (); 
            message = new TextMessageImpl ();
            message.idHigh = receiver.getSenderId();
            message.idLow = receiver.getSequence ();
            message.readProperties (byteInputStream, dataInput);
            break;
          case 0x06:
            dest = dataInput.readUTF (); 
            message = new MessageImpl ();
            message.idHigh = receiver.getSenderId();
            message.idLow = receiver.getSequence ();
            message.readProperties (byteInputStream, dataInput);
            break;
          case 0x07:
            message = null;
            break;
          default:
            if (JmsServer.debug) System.out.println ("JMS: Unknown message ID: "+chunk[0]+"...");
        }
        
        if (JmsServer.debug)        
          System.out.println ("JMS: Received message: "+message+" ("+((message == null) ? "none" : message.getJMSType ())+')');
        
        // Decoded messages are dropped while the connection is not started.
        if (message != null && this.started)
          notifySessions (dest, message);
      }        
      catch (SocketException e)
      {
        // After close, the closed socket makes receive throw and the thread ends quietly; while
        // running, the error is logged and listening continues.
        if (running)  
          AbstractWireConnection.logError ("Network error", e);
        else
          return;      
      }
      catch (IOException e)
      {
        AbstractWireConnection.logError ("Network error", e);
      }    
    }    
  }

  /**
   * Writes the same wire format as sendMessage but neither handles AccessControlException nor
   * notifies local sessions.
   */
  public synchronized void forwardMessage (DorbevelDestination dest, MessageImpl message)
    throws IOException, JMSException
  {
    if (!running)
      startListening ();  

    if (JmsServer.debug)
      System.out.println ("JMS: Sending multicast fragment to "+dest+" as "+handlerId+" (message type: "+message.getMessageType ()+")...");
      
    // forward message...
    sender.write (message.getMessageType ());

    dataOutput.writeUTF (dest.getDestinationName ());    
    message.writeProperties (sender, dataOutput);
    sender.endMessage ();
  }

  public void unregisterSubscriber (String sessionName)
    throws JMSException
  {
    if (!running)
      startListening ();  
  }

  public void removeSubscription (String name)
    throws JMSException
  {
    return;      
  }

  public TopicSubscriber createSubscriber (DorbevelTopicSession session, DorbevelTopic topic,
    String name, String selector, boolean noLocal)
    throws InvalidDestinationException, InvalidSelectorException, JMSException
  {
    throw 
      new JMSException ("Durable topics are not supported in multicast mode, change your "+
      "connection factory configuration to a pointcast address if you want to use durable topic subscribers");
  }
  
  public void forwardSession (AbstractJmsSession session)
  {
    
  }
  
  protected void applyClientId (String clientId)
    throws InvalidClientIDException, JMSException
  {
    throw 
      new InvalidClientIDException ("Client IDs not supported in multicast mode, reconfigure your connection factory "+
      "to use a pointcast address if you want to use client IDs");
  }

  public void removeTemporaryTopic (String name)
    throws JMSException
  {
    throw 
      new JMSException ("Durable topics are not supported in multicast mode, change your "+
      "connection factory configuration to a pointcast address if you want to use durable topic subscribers"); 
  }  

  public ServerConnection getDelegate()
      throws JMSException
  {
    throw new JMSException( "Multicast state, no connection exists" );
  }
  
  private final void initState ()
  {
    this.receiveBufferSize = 200000;
  }

  public MulticastTopicConnection (String clientId, InetAddress address, int port, long sessionId,
   String path)
    throws IOException, JMSException
  {
    super (clientId, address, port, path);
    
    initState ();
    
    // A zero sessionId is replaced by a random one built from two non-negative ints, the first
    // shifted 32 bits: parts 5 and 7 give 5*2^32+7 = 21474836487. The result is never negative, so
    // MulticastSender's refusal of -1 is not reached by a generated id.
    if (sessionId == 0)
      sessionId = (((long) ((int) (Math.random () * (double) Integer.MAX_VALUE))) << 32) + (int)(Math.random () * (double)Integer.MAX_VALUE);

    // handlerId becomes the connection id in every sent header and the idHigh of locally delivered
    // copies.
    this.handlerId = sessionId;
    
    if (JmsServer.debug)
      System.out.println ("JMS: Creating new Multicast Topic Connection at "+
                          address+':'+port+" as "+sessionId+"...");
  }

}
