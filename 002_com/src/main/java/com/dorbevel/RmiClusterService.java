/*
 * Replicates RMI naming-context contents across a cluster on the "rmi" channel, telling message
 * kinds apart by a byte "command" property. On joining, onContextSet asks for state (11). Peers
 * offer with their id (10), the joiner grants the first offerer a go-ahead (12), and that peer
 * sends its whole context state (13). Until the state arrives or four seconds pass, onMessage
 * queues other messages and then replays them through handleCommand. Afterwards, shareable value
 * changes travel as command 4 messages built by updateContextValue and applied by handleCommand.
 */
package com.dorbevel;

import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.rmi.RMIContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.NamingException;

public class RmiClusterService
    extends MessageForwarder
{
  public ServerIdentification[] getServerIdentifications () {

    return this.target.getServers();
  }

  protected RmiClusterService(RmiServer svr,long i) {
    super("rmi");
    contextManager=svr;
    localId=i;
  }

  /**
   * Compared with the id in a go-ahead (12) to decide whether this node must send its state.
   */
  protected long localId;
  /**
   * Set by onContextSet; onMessage stops waiting for state once four seconds have passed since
   * this time.
   */
  protected long startTime;
  protected boolean waitingForSessions;
  /**
   * Ensures only the first peer offer (10) gets a go-ahead, so a single peer sends state.
   */
  protected boolean sentGoAhead;
  /**
   * Holds messages other than 10 and 13 that arrive while waiting; they are replayed in arrival
   * order once waiting ends.
   */
  protected List pendingMessages;


  /**
   * The body is the state length as an int, followed by the state bytes from writeContextState,
   * matching what receiveSessions reads. Failures are only logged.
   */
  public void sendSessions() {
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			writeContextState(stream);
			BytesMessage msg = target.getTopicSession().createBytesMessage();
			byte bytes[] = stream.toByteArray();
			msg.writeInt(bytes.length);
            if(RmiServer.debug) {
                System.out.println("Sending "+bytes.length+" long response");
            }
			msg.writeBytes(bytes);
			msg.setByteProperty("command", (byte) 0x0d);
            send(msg);
			if(RmiServer.debug) {
                System.out.println("Sent sessions");
            }
		} catch (Exception e) {
			contextManager.log("Error while sending sessions to the cluster", e);
		}
	}


  protected RmiServer contextManager;

  /**
   * Dispatches by command. Codes other than 4, 11 and 12 are ignored, including 10 and 13 when
   * they arrive after the join phase.
   */
  public void handleCommand(Message msg)
  throws JMSException
  {
    switch (msg.getByteProperty("command"))
    {
      case 4:
        {
          BytesMessage bmsg = (BytesMessage) msg;

          String name = msg.getStringProperty("name");
          // Absent when the sender used its default context, as updateContextValue omits it then.
          String prefix = msg.getStringProperty("domain");
          // A command 4 body is a flags int, a length int, then length bytes; a negative length
          // means the name was removed.
          int flags = bmsg.readInt();
          int length = bmsg.readInt();

          if (length < 0)
          {
            RMIContext ctx =
              contextManager.getContext(prefix, null, null, true, false);

            if (ctx != null)
              ctx.remove(name);
          }
          else
          {
            byte data[] = new byte[length];
            bmsg.readBytes(data);

            RMIContext ctx =
              contextManager.getContext(prefix, null, null, true, false);
            if (ctx != null)
              ctx.update(name, data, flags);
          }

          break;
        }
      case 11: 
        {
          try 
          {
            // Answers a state request (11) with an offer (10) carrying this node's id.
            Message m = this.target.getTopicSession().createMessage();
            m.setByteProperty("command", (byte) 0x0a);
            m.setLongProperty("id", this.localId);

            send(m);
	    }
	    catch (JMSException e) {
             contextManager.log ("Error handling RMI cluster message", e);
	    }

          break;
        }
      case 12: 
        {
            try {
              
              if (RmiServer.debug) {
                System.out.println ("Received sessionSendingPermission for "
                  + msg.getLongProperty ("id")
                  + " (I'm " + this.localId + ")");
              }
              // Every node receives the go-ahead, but only the one whose id it names sends its
              // state.
              if (msg.getLongProperty ("id") == this.localId) {
                sendSessions();
              }
            }
	        catch (JMSException e) {
               contextManager.log ("Error sending RMI context state", e);
	        }

        break;
        }
      default:
        break;
    }
  }

	/**
	 * serialize prefixes its output with these bytes, and deserialize skips that many bytes before
	 * reading the object stream.
	 */
	public static final byte SERIAL_HEADER[] =
	{
		(byte) 0x04, (byte) 'N', (byte) 0x02,
		(byte) 0x06, (byte) 0x01, (byte) 0x0A,
		(byte) 'b', (byte) 0xDE
	};

	public static final byte ALT_HEADER[] =
	{
		(byte) 0x06, (byte) 'N', (byte) 0x02,
		(byte) 0x06, (byte) 0x01, (byte) 0x0A,
		(byte) 'b', (byte) 0xDE
	};

	public static Object deserialize(byte[] bytes, ClassLoader loader)
		throws IOException, ClassNotFoundException
	{
		ObjectInputStream in =
			new HomeObjectInputStream(
				new ByteArrayInputStream(
					bytes,
					SERIAL_HEADER.length,
					bytes.length),
				loader);

		Object Object = in.readObject();
		in.close();

		return Object;
	}

  public void updateContextValue(RMIContext ctx, String name,
    Object data, int flags)
  throws IOException,
    NamingException
  {
    // only shareable values are distributed to the cluster
    if ((flags & 1) == 0)
      return;
    RmiClusterService t = this;
    

    try
    {
      BytesMessage bmsg = this.target.getTopicSession().createBytesMessage();
      bmsg.setByteProperty("command", (byte) 4);
      bmsg.setStringProperty("name", name);
      if (ctx != contextManager.defaultContext)
        bmsg.setStringProperty("domain", ctx.getName());


      ByteArrayOutputStream bOut = new ByteArrayOutputStream();
      // handleCommand reads this body as flags, length and data, so writeObject's output must
      // follow that layout.
      contextManager.writeObject(new DataOutputStream(bOut), data, flags);
      bmsg.writeBytes(bOut.toByteArray());

      send(bmsg);
    }
    catch (JMSException e) {
          contextManager.log ("Error updating context value in the cluster", e);
    }
  }


public void receiveSessions (BytesMessage msg) {
		try {
			// Reads the length prefix written by sendSessions before the state bytes.
			byte bytes [] = new byte[msg.readInt()];
            if(RmiServer.debug) {  
                System.out.println("Receiving "+bytes.length+" long response");
            }
	        msg.readBytes(bytes);
			readContextState(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
            System.err.println("Error while receiving context-state from the cluster: "+e.getMessage());
			contextManager.log("Error while receiving context-state from the cluster", e);
		}
	}




  
	public static byte[] serialize(Object data)
		throws IOException,
			NamingException
	{
		// A supplier is resolved first, so the supplied object, not the supplier, is serialized.
		if (data instanceof ObjectSupplier)
			data = ((ObjectSupplier) data).get();

		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		bOut.write(SERIAL_HEADER);
		ObjectOutputStream out = new ReplacingObjectOutputStream(bOut);
		out.writeObject(data);
		out.flush();
		out.close();

		return bOut.toByteArray();
	}

  public void writeContextState (OutputStream out)
  throws IOException
  {
    DataOutputStream dOut = new DataOutputStream (out);
    this.contextManager.writeState (dOut);

    // Closing also closes out; sendSessions passes a byte array stream, whose contents stay
    // readable.
    dOut.close();
  }

  public void readContextState (InputStream in)
  throws IOException
  {
    DataInputStream dIn = new DataInputStream (in);
    if(RmiServer.debug) {
        System.out.println("Reading context state...");  
    }
    // The state is a sequence of records, each preceded by true and ended by false; a record is a
    // context name followed by that context's state.
    while (dIn.readBoolean())
    {
      String name = dIn.readUTF();

      // An empty name is mapped back to null before looking up the context.
      if (name.equals(""))
        name = null;


      RMIContext ctx = contextManager.getContext(name, null, null, true, false);

      // Contexts unknown locally are created, so each received context's state is consumed and the
      // stream stays aligned.
      if (ctx == null)
        ctx = new RMIContext(contextManager, name, null, false);

      ctx.readState(dIn);
    }

    dIn.close();
  }

  public void onContextSet(ClusterMessenger target)
  {
    super.onContextSet(target);

    

		if (RmiServer.debug) {
          System.out.println("Cluster RMI-Service: context set");
        }

		// Join state is reset on every context change, so a re-attached service repeats the state
		// handshake.
		this.startTime = System.currentTimeMillis(); 
       this.waitingForSessions=true;
       this.sentGoAhead=false;
       this.pendingMessages=new ArrayList();

    try {

      Message m = target.getTopicSession().createMessage();
      m.setByteProperty("command", (byte) 11);

      send(m);
		if (RmiServer.debug) {
          System.out.println("Cluster RMI-Service: Sent 'I want sessions' request");
        }
    }
    catch (JMSException e) {
      contextManager.log ("Error requesting RMI context state from the cluster", e);
    }

  }

  public void onMessage(Message message)
  {
    try
	{
	if (RmiServer.debug) {
      System.out.println("Cluster RMI-Service: Received: "+message);
    }
		if (waitingForSessions)
		{
			// On timeout, the queue and the current message are processed directly, without
			// further waiting.
			if (System.currentTimeMillis() >= startTime + 4000)
			{
				// timeout; process all messages received so far
				waitingForSessions = false;

				Iterator iter = pendingMessages.iterator();
				while(iter.hasNext()) {
					Message m = (Message)iter.next();
					handleCommand(m);
				}
				handleCommand(message);
			}
			else
			{
				byte cmd = message.getByteProperty("command");
				if (cmd == 10)
				{
					if (!sentGoAhead) {
						sentGoAhead = true;

						Message responseMessage = target.getTopicSession().createMessage();
						responseMessage.setByteProperty("command", (byte) 12);
						// The go-ahead echoes the offering peer's id, so only that peer sends
						// state.
						responseMessage.setLongProperty("id",message.getLongProperty("id"));
						send(responseMessage);

						if (RmiServer.debug)
							System.out.println("Sent 'Yes, go ahead' response");
					}
				}
				else if (cmd == 13)
				{
					if (RmiServer.debug)
						System.out.println("Received Sessions");
					receiveSessions((BytesMessage)message);
					waitingForSessions = false;

					Iterator iter = pendingMessages.iterator();
					while(iter.hasNext()) {
						Message m = (Message)iter.next();
						handleCommand(m);
					}
					pendingMessages.clear();
				}
				else
				{
					pendingMessages.add(message);
				}
			}
		}
		else
		{
			handleCommand(message);
		}
	}
	catch (JMSException e)
	{
      contextManager.log ("Error while listening to the cluster", e);
    }
  }
}
