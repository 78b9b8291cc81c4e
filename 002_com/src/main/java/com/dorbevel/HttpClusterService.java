/*
 * Keeps a web application's HTTP sessions and context values in step across cluster nodes using
 * JMS messages, each tagged with a byte "command" property. The send methods build a message on
 * the target's topic session, set the command and session properties and pass it to send. Incoming
 * messages reach processCommand, which applies them to server.sessions or the context. On startup,
 * onContextSet broadcasts a request for sessions. For the next four seconds onMessage answers only
 * the first offer, loads the returned session dump and queues everything else, replaying the queue
 * once the window has passed.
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

/**
A cluster share service for cluster messaging <br>
*/
public class HttpClusterService extends MessageForwarder {
  /**
   * The web application whose session table, context values and log every command acts on.
   */
  public WebAppContext server;
  /**
   * True from onContextSet until the first message that arrives four or more seconds after
   * startTime; while it is true, onMessage runs the startup handshake.
   */
  protected boolean awaitingSessions;
  protected boolean sendingSessions;
  /**
   * Ensures only the first RESPONSE_SESSIONS offer gets a GO_SEND_ME reply, so exactly one node is
   * asked to dump its sessions.
   */
  protected boolean goAheadSent;
  protected long startTime;
  /**
   * Messages held back during the startup window; the list is created in onContextSet and replayed
   * in arrival order.
   */
  protected List pendingMessages;
  /**
   * Sent as the "id" of a RESPONSE_SESSIONS offer and compared with the "id" of GO_SEND_ME, to
   * decide whether this node is the one that sends its sessions.
   */
  protected long clusterId;

  /* Service-wide constants */
  private static final int COMMAND_SESSION_EXPIRED = 1;
  /**
   * These values travel as the byte "command" property, so every node must use the same numbering;
   * processCommand ignores values it has no case for, such as 8.
   */
  private static final int COMMAND_SESSION_CREATED = 2;
  private static final int COMMAND_SESSION_UPDATED = 3;
  private static final int COMMAND_CONTEXT_UPDATED = 4;
  private static final int COMMAND_SESSION_ACCESSED = 5;
  private static final int COMMAND_SESSION_TIMEOUT_UPDATED = 6;
  private static final int COMMAND_RETURN_SESSIONS = 7;
  private static final int COMMAND_RMIOBJECT_UPDATED = 8;
  private static final int COMMAND_ANNOUNCE_HEARTBEAT = 13;

  /* used to figure out, who can send sessions to us */
  private static final int COMMAND_REQUEST_SESSIONS = 11;
  /**
   * Handshake order: the newcomer sends 11, providers answer with 10, the newcomer picks one with
   * 12 and that provider replies with 7.
   */
  private static final int COMMAND_RESPONSE_SESSIONS = 10;
  private static final int COMMAND_GO_SEND_ME = 12;
  
  /* used to transport session owners */
  private static final int COMMAND_SESSION_OWNER_CHANGE = 14;

  /**
   * Read once from the system property http.cluster.debug and false when it is unset.
   */
  public static final boolean DEBUG = SystemProperties.getBooleanProperty("http.cluster.debug",false);

  /**
   * A fixed 8-byte block written between the length and the payload of each session value update;
   * the receiver reads the length plus these 8 bytes.
   */
  public static final byte[] TRAILER_MARKER = new byte[] {4,
                                                          78,
                                                          2,
                                                          6,
                                                          1,
                                                          10,
                                                          98,
                                                          -34};

  /**
   * The body is empty, so every message passed here is discarded; only the System.out calls
   * produce debug output.
   */
  public static final void debugLog(String msg) {
  }

  /**
   * The "ip" property is added only when ipTracking is nonzero, and the receiver reads it only
   * under its own ipTracking setting.
   */
  public void sendSessionCreated(DorbevelHttpSession session) {
    if (DEBUG) {
      System.out.println("Sending HTTP-cluster session creation for session " + session.getId() + "...");
    }

    try {
      Message pkg = target.getTopicSession().createMessage();
      pkg.setByteProperty("command", (byte)COMMAND_SESSION_CREATED);
      setSessionProperty(pkg,"session", session.id);
      pkg.setLongProperty("creationTime", session.creationTime);
      if (server.ipTracking!=0) {
        pkg.setIntProperty("ip", session.ip);
      }
      send(pkg);
    }
    catch (JMSException e) {
      server.log("Error registering session with the cluster", e);
    }
  }


  /**
   * Dumps every session through server.writeSessions into one BytesMessage. The dump is prefixed
   * by its length, and receiveSessions relies on that prefix to size its buffer; any failure is
   * only logged.
   */
  public void sendAllSessions() {
    try {
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      server.writeSessions(data);
      BytesMessage pkg = target.getTopicSession().createBytesMessage();
      byte [] bytedata = data.toByteArray();
      pkg.writeInt( bytedata.length );
      if ( DEBUG )
        debugLog( "Sending " + bytedata.length + " long response" );
      if ( DEBUG )
        debugLog( "Sent raw data: " + new String( bytedata ) );
      pkg.writeBytes( bytedata );
      pkg.setByteProperty("command", (byte)COMMAND_RETURN_SESSIONS);
      send(pkg);
      if ( DEBUG )
        debugLog( "Sent sessions" );
    }
    catch (Exception e) {
      server.log("Error while sending sessions to the cluster", e);
    }
  }

  /**
   * Reads the int length first and then exactly that many bytes, mirroring sendAllSessions, and
   * hands them to server.readSessions.
   */
  public void receiveSessions(BytesMessage dataMsg) {
    try {
      byte [] bytedata = new byte[ dataMsg.readInt() ];
      if ( DEBUG )
        debugLog( "Receiving " + bytedata.length + " long response" );
      dataMsg.readBytes( bytedata );
      if ( DEBUG )
        debugLog( "Received raw data: " + new String( bytedata ) );
      server.readSessions(
          new ByteArrayInputStream( bytedata )
          );
    }
    catch (Exception e) {
      server.log("Error while receiving sessions from the cluster", e);
    }
  }

  protected HttpClusterService(String name, WebAppContext server, long clusterId) throws JMSException, IOException,
                                                                  UnknownHostException {
    super(name);

    this.server = server;
    this.clusterId = clusterId;
    if (DEBUG) {
      System.out.println("HTTP-clustering service started...");
    }
  }

  /**
   * Dispatches on the byte command property; commands without a case, including the heartbeat's
   * only effect beyond logging, change no state.
   */
  public void processCommand(Message pkg) throws JMSException {
    switch (pkg.getByteProperty("command")) {
      case COMMAND_SESSION_EXPIRED: {
        if (DEBUG) {
          System.out.println("Receiving HTTP-cluster session invalidation for session "
              + pkg.getStringProperty("session") + "...");
        }

        // The shared session map is locked for every insert and removal made here.
        synchronized (server.sessions) {
          server.sessions.remove(getSessionProperty(pkg, "session"));
        }

        break;
      }

      case COMMAND_SESSION_CREATED: {
        ByteString sessionName = getSessionProperty(pkg, "session");
        // A remote session is rebuilt from its id bytes with the server's default timeout, and its
        // last access time starts equal to its creation time.
        DorbevelHttpSession session = new ClusteredHttpSession(this, server, sessionName, sessionName.toByteArray(), server.sessionTimeout);

        session.creationTime = pkg.getLongProperty("creationTime");
        session.lastAccessedTime = session.creationTime;
        if (server.ipTracking!=0) {
          session.ip = pkg.getIntProperty("ip");
        }

        synchronized (server.sessions) {
          server.sessions.put(sessionName, session);
        }
        if ( DEBUG )
          debugLog( "Registered remote session" );
        break;
      }

      case COMMAND_SESSION_UPDATED: {
        if (DEBUG) {
          System.out.println("Receiving HTTP-cluster session value update...");
        }

        // Payload layout is an int size, the 8 marker bytes, then size bytes. For a 100-byte
        // object this reads 108 bytes into data, marker first, and passes them on.
        BytesMessage realPkg = (BytesMessage)pkg;
        ByteString session = getSessionProperty(pkg, "session");

        DorbevelHttpSession fullSession = server.findSession(session);
        int size = realPkg.readInt();
        // A size of 0 means the sender had a null value, so the attribute is removed instead of
        // updated.
        if (size!=0) {
          byte data[] = new byte[size + TRAILER_MARKER.length];
          realPkg.readBytes(data, size + TRAILER_MARKER.length);
          if (fullSession != null) {
            fullSession.updateAttribute(pkg.getStringProperty("name"), data);
          }
        }
        else if (fullSession != null) {
          fullSession.removeAttribute(pkg.getStringProperty("name"));
        }

        break;
      }

      case COMMAND_CONTEXT_UPDATED: {
        /* HttpSession-Context things */

        Object value = ((ObjectMessage)pkg).getObject();
        // A null object stands for removal; sendContextValueRemoval sends a CONTEXT_UPDATED
        // message without setting an object.
        if (value!=null) {
          server.setContextValue(pkg.getStringProperty("name"), (Serializable)value);
        }
        else {
          server.removeContextValue(pkg.getStringProperty("name"));
        }

        break;
      }

      // The newest access time wins. If the local time is 2000 and the message says 1500, the
      // local 2000 is sent back so peers catch up; if it says 2500, the local time becomes 2500
      // and the warned flag is cleared.
      case COMMAND_SESSION_ACCESSED: {
        ByteString session = getSessionProperty(pkg, "session");
        ClusteredHttpSession ecs = (ClusteredHttpSession)server.findSession(session);
        if (ecs != null) {
          long tme = pkg.getLongProperty("time");
          if (ecs.lastAccessedTime != tme) {
            if (ecs.lastAccessedTime > tme) {
              /*
               * Our access time is newer than theirs; answer with ours.
               */
              sendLastAccessed(session, ecs.lastAccessedTime);
            }
            else {
              ecs.lastAccessedTime = tme;
              ecs.warned = false;
            }
          }
        }

        break;
      }

      // Unknown sessions are ignored, but the timeout property is still read first.
      case COMMAND_SESSION_TIMEOUT_UPDATED: {
        ByteString session = getSessionProperty(pkg, "session");
        DorbevelHttpSession ehs = (DorbevelHttpSession)server.findSession(session);
        int mii = pkg.getIntProperty("timeout");
        if (ehs!=null) {
          ehs.maxInactiveInterval = mii;
        }

        break;
      }

      // Any node receiving a request offers itself, sending its clusterId as a string "id".
      case COMMAND_REQUEST_SESSIONS: {
        if (DEBUG) {
          System.out.println("Receiving HTTP-cluster send-sessions request...");
        }

        try {
          Message nPkg = target.getTopicSession().createMessage();
          nPkg.setByteProperty("command", (byte)COMMAND_RESPONSE_SESSIONS);
          nPkg.setStringProperty("id", String.valueOf(clusterId));
          send(nPkg);
          if ( DEBUG )
            debugLog( "Sent 'yes, I can provide sessions' response" );
        }
        catch (JMSException e) {
          server.log("Error sending session-approval response", e);
        }

        break;
      }

      case COMMAND_GO_SEND_ME: {
        try {
          if (DEBUG) {
            System.out.println("Receiving HTTP-cluster send-sessions permission from "
                + pkg.getLongProperty("id") + " (I'm " + clusterId + ")...");
          }
          // The "id" was set as a string; JMS converts it to long here, so only the node whose
          // clusterId equals it sends all sessions.
          if ( pkg.getLongProperty( "id" ) == clusterId ) {
            sendAllSessions();
          }

        }
        catch (JMSException e) {
          server.log("Error sending application state", e);
        }

        break;
      }

      // Heartbeats only produce debug output.
      case COMMAND_ANNOUNCE_HEARTBEAT: {
        if (DEBUG) {
          System.out.println("Receving keep-alive heartbeat from "
                             + pkg.getStringProperty("siteName")
                             + ": " +
                             Integer.toHexString(
                                pkg.getIntProperty( "address" ) )
                             + ":" +
                             pkg.getIntProperty("port"));
        }
        break;
      }      

      // A missing "user" property gives null, which clears the session's user; otherwise the name
      // is looked up through the server's user manager.
      case COMMAND_SESSION_OWNER_CHANGE: {
        ByteString session = getSessionProperty(pkg,"session");
        String username = (String) pkg.getStringProperty("user");
        ClusteredHttpSession snode = (ClusteredHttpSession) server.findSession(session);
        if ( snode != null )
          snode.setUser( username == null ? null : server.self().getUserManager().getUser(username) );
        if ( DEBUG )
          debugLog("Changed user due to cluster note for session " + session + " to " + ((username==null) ? "none" : username) );
        break;
      }
    }
  }

  /**
   * Propagate the fact that the session's user changed
   */
  public void sendSessionOwnerUpdate(ByteString session, String userName) {
    // When userName is null the "user" property is left out, which the receiver reads as no user.
    Message nPkg = null;
    if ( DEBUG ) {
      System.out.println("Sending session-owner update for session " + session + ": " + userName +"...");
    }
    try {
      nPkg = target.getTopicSession().createMessage();
      nPkg.setByteProperty( "command", (byte) COMMAND_SESSION_OWNER_CHANGE );

      if ( userName != null )
        nPkg.setStringProperty( "user", userName );

      setSessionProperty(nPkg, "session", session);
      send(nPkg);
    }
    catch (javax.jms.JMSException e) {
      server.log("Error updating session user in the cluster", e);
    }
  }
  
  /**
   * Sends the notice that the session has been accessed.
   */
  public void sendLastAccessed(ByteString session, long tme) {
    // The same command is used both to announce a local access and to answer a peer whose time is
    // older.
    try {
      Message nPkg = target.getTopicSession().createMessage();
      setSessionProperty(nPkg, "session", session);
      nPkg.setByteProperty("command", (byte)COMMAND_SESSION_ACCESSED);
      nPkg.setLongProperty("time", tme);
      send(nPkg);
    }
    catch (javax.jms.JMSException e) {
      server.log("Error while sending session last updated to the cluster", e);
    }
  }

  /** Sends the timeout update. */
  public void sendTimeoutUpdate(ByteString session, int timeout) {
    // Receivers apply the value to maxInactiveInterval only if they know the session.
    try {
      Message nPkg = target.getTopicSession().createMessage();
      setSessionProperty(nPkg, "session", session);
      nPkg.setByteProperty("command", (byte)COMMAND_SESSION_TIMEOUT_UPDATED);
      nPkg.setIntProperty("timeout", timeout);
      send(nPkg);
    }
    catch (javax.jms.JMSException e) {
      server.log("Error while sending session last updated to the cluster", e);
    }
  }

  /**
   * The value travels as the ObjectMessage body, and a null body on the receiver means removal.
   */
  public void sendContextValueUpdate(final String name, final Serializable data) {
    if (DEBUG) {
      System.out.println("Sending HTTP-cluster context value update: " + name + "=" + String.valueOf(data) + "...");
    }

    try {
      ObjectMessage nPkg = target.getTopicSession().createObjectMessage();
      nPkg.setByteProperty("command", (byte)COMMAND_CONTEXT_UPDATED);
      nPkg.setStringProperty("name", name);
      nPkg.setObject(data);
      send(nPkg);
    }
    catch (JMSException e) {
      server.log("Error updating context value in the cluster", e);
    }
  }

  /**
   * Send a RMI object name update
   */
  public void sendRmiValueUpdate(ByteString session, String name) {
    // Carries only the session and a name, with no object.
    try {
      ObjectMessage nPkg = target.getTopicSession().createObjectMessage();
      nPkg.setByteProperty("command", (byte)COMMAND_RMIOBJECT_UPDATED);
      setSessionProperty(nPkg, "session",  session);
      nPkg.setStringProperty("name", name);
      send(nPkg);
    }
    catch (JMSException e) {
      server.log("Error updating RMI session value in the cluster", e);
    }
  }

  /**
   * Reuses the CONTEXT_UPDATED command but sets no object, so the receiver removes the name.
   */
  public void sendContextValueRemoval(final String name) {
    try {
      ObjectMessage nPkg = target.getTopicSession().createObjectMessage();
      nPkg.setByteProperty("command", (byte)COMMAND_CONTEXT_UPDATED);
      nPkg.setStringProperty("name", name);
      send(nPkg);
    }
    catch (JMSException e) {
      server.log("Error updating RMI session value in the cluster", e);
    }
  }

  /**
   * Propagates a session value change; a null value is sent as removal.
   */
  public void sendSessionValueUpdate(final ByteString session, final String name, Object data) {
    // A non-null value is serialized first; if serialization fails the error is logged and nothing
    // is sent.
    byte [] bdata = null;

    if (DEBUG) {
      System.out.println("Sending HTTP-cluster session value update for session " + session + ": " + name + "=" + String.valueOf(data) + "...");
    }

    try {
      BytesMessage nPkg = target.getTopicSession().createBytesMessage();
      if (data != null) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
          ObjectOutputStream dout = new ReplacingObjectOutputStream(baos);
          ApplicationServer.writeObject( dout, data );
          dout.close();
          bdata = baos.toByteArray();
        }
        catch (Exception e) {
          server.log("Error serializing session object", e);
          return;
        }
      }
      nPkg.setByteProperty("command", (byte)COMMAND_SESSION_UPDATED);
      setSessionProperty(nPkg, "session", session);
      nPkg.setStringProperty("name", name);
      // Writing length 0 for a null value tells the receiver to remove the attribute; the marker
      // bytes are written in both cases.
      if ( bdata != null ) {
        nPkg.writeInt( bdata.length );
      }
      else
        nPkg.writeInt(0);
      nPkg.writeBytes( TRAILER_MARKER );
      if ( bdata != null )
        nPkg.writeBytes( bdata );
      send(nPkg);
    }
    catch (javax.jms.JMSException e) {
      server.log("Error updating session value in the cluster", e);
    }
  }

  /**
   * Messages that support ByteString properties get the ByteString itself,
   * all others its string form.
   */
  public final static void setSessionProperty(Message out,String key, ByteString session) throws JMSException {
    // DorbevelMessage keeps the ByteString as is; any other JMS message gets its toString form,
    // which getSessionProperty wraps back into a ByteString.
    if (out instanceof DorbevelMessage) {
      ((DorbevelMessage)out).setByteStringProperty( key, session );
    }
    else {
      out.setStringProperty( key, session.toString() );
    }
  }

  /**
   * See {@link #setSessionProperty(javax.jms.Message, java.lang.String, com.dorbevel.util.ByteString) setSessionProperty}
   * for explanation
   */
  public final static ByteString getSessionProperty(Message in,String key) throws JMSException {
    if (in instanceof DorbevelMessage) {
      return ((DorbevelMessage)in).getByteStringProperty( key );
    }
    else {
      return new ByteString( in.getStringProperty( key ) );
    }
  }

  /**
   * State is reset and the clock started before the request goes out, so replies to it are handled
   * by the startup branch of onMessage.
   */
  public void onContextSet(ClusterMessenger slot) {
    if (DEBUG) {
      System.out.println("HTTP-Clustering service initializing...");
    }


    super.onContextSet(slot);

    startTime = System.currentTimeMillis();
    awaitingSessions = true;
    goAheadSent = false;
    pendingMessages = new ArrayList();

    try {
      Message aPkg = slot.getTopicSession().createMessage();
      aPkg.setByteProperty("command", (byte)COMMAND_REQUEST_SESSIONS);
      send(aPkg);
      if (DEBUG) {
        System.out.println("HTTP-Clustering sent \"I want sessions\" request...");
      }
    }
    catch (JMSException e) {
      System.err.println("Error starting HTTP-cluster: " + e.getMessage());
    }
  }


  /**
   * The four-second window is checked only when a message arrives: the first message at or after
   * startTime plus 4000 ms ends it, the queued messages are processed in order and then the
   * current one.
   */
  public void onMessage( Message pkg) {
    try {
      if (DEBUG)
        debugLog( "Received: " + pkg );

      /*
       * Startup handshake: during the first four seconds only the first
       * offer to provide sessions is answered and session data is accepted;
       * all other messages are queued and processed afterwards.
       */

      if (awaitingSessions) {
        if (System.currentTimeMillis() >= startTime + 4*1000) {
          awaitingSessions = false;

          /* first process pending messages */
          for (Iterator i = pendingMessages.iterator();
          i.hasNext();
          )
          {
            processCommand( (Message)i.next() );
          }

          /* and then the current one */
          processCommand(pkg);

          return ;
        }

        // Within the window only offers and session dumps are acted on; every other command is
        // queued.
        int cmd_type = pkg.getByteProperty("command");
        if (cmd_type==COMMAND_RESPONSE_SESSIONS) {
          if (DEBUG) {
            System.out.println("Receiving HTTP-cluster send-sessions goahead"
                + " from " + pkg.getStringProperty("id") + "...");
          }

          // The offering node's id is echoed back, so only that node answers with its sessions.
          if ( ! goAheadSent ) {
            goAheadSent = true;
            Message nPkg = target.getTopicSession().createMessage();
            nPkg.setByteProperty("command", (byte)COMMAND_GO_SEND_ME);
            nPkg.setStringProperty( "id", pkg.getStringProperty( "id" ) );
            send(nPkg);
            if ( DEBUG )
              debugLog( "Sent 'Yes, go ahead' response" );
          }
        }
        else if (cmd_type==COMMAND_RETURN_SESSIONS) {
          if (DEBUG) {
            System.out.println("Receiving HTTP-cluster sessions...");
          }

          receiveSessions( (BytesMessage) pkg );
        }
        else {
          pendingMessages.add(pkg);
        }
      }
      else {
        processCommand(pkg);
      }
    }
    catch (JMSException e) {
      server.log("Error while listening to the cluster", e);
    }
  }
}
