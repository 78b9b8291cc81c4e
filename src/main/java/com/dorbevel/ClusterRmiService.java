/*
 * Replicates RMI naming-context bindings across a cluster over a JMS topic, and every message
 * carries a byte "command" property. On connecting, a node requests state (11). Peers offer their
 * instance id (10), the node grants the first offer (12), and only that peer sends the full
 * context dump (13). Messages are queued until the dump arrives, or until one arrives 4 seconds or
 * more after the request, and are then replayed in order. Single binding changes travel as command
 * 4.
 */
package com.dorbevel;

import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.rmi.RMIContext;
import com.dorbevel.server.rmi.RMIServer;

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

public class ClusterRmiService extends AbstractJmsSender
{
  /**
   * Prefix that serialize writes before the object stream and that deserialize skips by its
   * length.
   */
  public static final byte[] serializationHeader = { 4, 78, 2, 6, 1, 10, 98, -34 };
  public static final byte[] altSerializationHeader = { 6, 78, 2, 6, 1, 10, 98, -34 };

  /**
   * Identifies this node in the handshake: it is sent with command 10 and compared with the id
   * carried by command 12.
   */
  protected long instanceId;
  protected long startTime;
  protected boolean waitingForState;
  /**
   * Set when the first command 10 is answered, so only one peer is granted permission per state
   * request even if several offer.
   */
  protected boolean permissionSent;
  /**
   * Holds messages other than 10 and 13 that arrive while waiting for state; handleEvent recreates
   * it.
   */
  protected List pendingMessages;
  protected RMIServer server;

  /**
   * Broadcasts one changed binding as command 4. The receiving handleMessage reads the bytes from
   * the server's writeObject as a policy int, a size int and that many bytes.
   */
  public void sendContextUpdate(RMIContext context, String name, Object value, int deactivatePolicy)
    throws IOException, NamingException
  {
    // Updates whose policy lacks bit 0x1 stay local; for example, policy 2 sends nothing while
    // policy 3 is broadcast.
    if ((deactivatePolicy & 0x1) == 0) return;
    try {
      BytesMessage bm = this.messageSink.getTopicSession().createBytesMessage();
      bm.setByteProperty("command", (byte)4);
      bm.setStringProperty("name", name);
      // The root context sends no domain property, so receivers read the domain back as null.
      if (context != this.server.rootContext) {
        bm.setStringProperty("domain", context.getApplicationName());
      }

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      this.server.writeObject(new DataOutputStream(baos), value, deactivatePolicy);

      bm.writeBytes(baos.toByteArray());
      send(bm);
    } catch (JMSException jmsException) {
      this.server.log("Error updating context value in the cluster", jmsException);
    }
  }

  /**
   * Runs when the messenger becomes available: it resets the handshake state and requests the
   * cluster's contexts, setting the startTime and pendingMessages that onMessage relies on.
   */
  public void handleEvent(ClusterMessenger clusterMessenger)
  {
    super.handleEvent(clusterMessenger);

    if (RMIServer.debug) System.out.println("Cluster RMI-Service: context set");

    this.startTime = System.currentTimeMillis();

    this.waitingForState = true;

    this.permissionSent = false;

    this.pendingMessages = new ArrayList();
    try
    {
      Message m = clusterMessenger.getTopicSession().createMessage();
      m.setByteProperty("command", (byte)11);
      send(m);

      if (RMIServer.debug) System.out.println("Cluster RMI-Service: Sent 'I want sessions' request");
    } catch (JMSException e) {
      this.server.log("Error requesting RMI context state from the cluster", e);
    }
  }

  /** Ends the wait for the initial state and handles the messages queued during it. */
  private void replayPendingMessages() throws JMSException {
    this.waitingForState = false;

    for (Iterator i = this.pendingMessages.iterator(); i.hasNext(); ) handleMessage((Message)i.next());
  }

  public void onMessage(Message m) {
    try {
      if (RMIServer.debug) System.out.println(new StringBuffer().append("Cluster RMI-Service: Received: ").append(m).toString());

      // While waiting for the initial state, other messages are queued and replayed once it arrives or the wait period ends
      if (this.waitingForState)
      {
        // The deadline is checked only when a message arrives. A late message ends the wait,
        // flushes the queue, and is then handled itself after the queued ones.
        if (System.currentTimeMillis() >= this.startTime + 4000L)
        {
          replayPendingMessages();

          handleMessage(m);

          return;
        }

        byte command = m.getByteProperty("command");

        // A peer is offering its state. Only the first offer gets a command 12 echoing that peer's
        // id, and later offers are dropped.
        if (command == 10) {
          if (!this.permissionSent) {
            this.permissionSent = true;
            Message msg = this.messageSink.getTopicSession().createMessage();
            msg.setByteProperty("command", (byte)12);
            msg.setLongProperty("id", m.getLongProperty("id"));
            send(msg);
            if (RMIServer.debug) System.out.println("Sent 'Yes, go ahead' response"); 
          }
        }
        else if (command == 13)
        {
          if (RMIServer.debug) System.out.println("Received Sessions");
          // The dump is loaded before the replay, so queued updates apply on top of the received
          // state.
          receiveSessions((BytesMessage)m);
          replayPendingMessages();
        } else {
          // This includes other nodes' requests (11) and permissions (12), which get answered only
          // after the wait ends.
          this.pendingMessages.add(m);
        }
      } else {
        handleMessage(m);
      }
    } catch (JMSException jmsException) {
      this.server.log("Error while listening to the cluster", jmsException);
    }
  }

  public void handleMessage(Message m) throws JMSException {
    switch (m.getByteProperty("command")) {
    // Every node may receive a permission, but only the node whose instanceId matches sends its
    // state.
    case 12:
      try {
        if (RMIServer.debug) System.out.println(new StringBuffer().append("Received sessionSendingPermission for ").append(m.getLongProperty("id")).append(" (I'm ").append(this.instanceId).append(')').toString());

        if (m.getLongProperty("id") == this.instanceId)
        {
          sendSessions();
        }
      } catch (JMSException jmsException) {
        this.server.log("Error sending RMI context state", jmsException);
      }
      break;
    // Any node answers a state request by offering its own id, and the requester picks which node
    // sends.
    case 11:
      try
      {
        Message msg = this.messageSink.getTopicSession().createMessage();
        msg.setByteProperty("command", (byte)10);
        msg.setLongProperty("id", this.instanceId);
        send(msg);
      } catch (JMSException jmsException) {
        this.server.log("Error handling RMI cluster message", jmsException);
      }
      break;
    // A negative size means the cached binding is removed rather than replaced; in both cases a
    // null context from getContext makes the message a no-op.
    case 4:
      BytesMessage bm = (BytesMessage)m;
      String name = m.getStringProperty("name");
      String domain = m.getStringProperty("domain");
      int deactivatePolicy = bm.readInt();
      int size = bm.readInt();

      if (size < 0)
      {
        RMIContext ctx = this.server.getContext(domain, null, null, true, false);

        if (ctx != null) ctx.uncacheBinding(name);
        break;
      }

      byte[] b = new byte[size];
      bm.readBytes(b);
      RMIContext ctx = this.server.getContext(domain, null, null, true, false);

      if (ctx != null) ctx.cacheBinding(name, b, deactivatePolicy);
    }
  }

  /**
   * Sends this node's full context dump as command 13, prefixed with its byte length, which
   * receiveSessions reads first to size its buffer.
   */
  public void sendSessions()
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      writeContextState(baos);

      BytesMessage bm = this.messageSink.getTopicSession().createBytesMessage();

      byte[] b = baos.toByteArray();
      bm.writeInt(b.length);

      if (RMIServer.debug) System.out.println(new StringBuffer().append("Sending ").append(b.length).append(" long response").toString());

      bm.writeBytes(b);

      bm.setByteProperty("command", (byte)13);

      send(bm);
      if (RMIServer.debug) System.out.println("Sent sessions");
    } catch (Exception exception) {
      this.server.log("Error while sending sessions to the cluster", exception);
    }
  }

  public void receiveSessions(BytesMessage bm)
  {
    try
    {
      byte[] b = new byte[bm.readInt()];
      if (RMIServer.debug) System.out.println(new StringBuffer().append("Receiving ").append(b.length).append(" long response").toString());

      bm.readBytes(b);

      readContextState(new ByteArrayInputStream(b));
    } catch (Exception e) {
      System.err.println(new StringBuffer().append("Error while receiving context-state from the cluster: ").append(e.getMessage()).toString());
      this.server.log("Error while receiving context-state from the cluster", e);
    }
  }

  public void writeContextState(OutputStream os) throws IOException
  {
    DataOutputStream dos = new DataOutputStream(os);

    this.server.writeContexts(dos);

    dos.close();
  }

  /**
   * Reads entries while a leading boolean is true. Each entry is an application name, where an
   * empty name stands for null, followed by that context's bindings.
   */
  public void readContextState(InputStream is) throws IOException
  {
    DataInputStream dis = new DataInputStream(is);

    if (RMIServer.debug) System.out.println("Reading context state...");
    while (dis.readBoolean()) {
      String app = dis.readUTF();
      if (app.equals("")) app = null;
      RMIContext context = this.server.getContext(app, null, null, true, false);

      if (context != null) context.readBindings(dis); else {
        // When no context exists, a new RMIContext reads the bindings, so the stream moves past
        // them before the next flag is read.
        new RMIContext(this.server, app, null, false).readBindings(dis);
      }
    }
    dis.close();
  }

  /**
   * Produces the header bytes followed by a Java serialization stream. A ReferenceResolver is
   * replaced by what it resolves to before writing.
   */
  public static byte[] serialize(Object obj)
    throws IOException, NamingException
  {
    if ((obj instanceof ReferenceResolver)) obj = ((ReferenceResolver)obj).resolve();

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    bos.write(serializationHeader);
    ObjectOutputStream oos = new ReplacingObjectOutputStream(bos);
    oos.writeObject(obj);
    oos.flush();
    oos.close();
    return bos.toByteArray();
  }

  public static Object deserialize(byte[] b, ClassLoader cl) throws IOException, ClassNotFoundException
  {
    // Reading starts right after the header, at offset 8 for the 8-byte prefix, using the given
    // class loader.
    ObjectInputStream ois = new EjbObjectInputStream(new ByteArrayInputStream(b, serializationHeader.length, b.length), cl);

    Object obj = ois.readObject();
    ois.close();
    return obj;
  }

  public ServerIdentification[] getClusterMembers()
  {
    return this.messageSink.getServerIdentifications();
  }

  public ClusterRmiService(RMIServer server, long instanceId)
  {
    super("rmi");

    this.server = server;
    this.instanceId = instanceId;
  }
}
