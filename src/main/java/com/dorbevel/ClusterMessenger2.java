/*
 * Carries EJB clustering traffic for one application over a JMS topic named after it, dropping
 * messages for other applications and dispatching the rest on a command byte. To get a stateful
 * session, requestSession broadcasts command 1 and blocks on a key list registered in
 * pendingReplies. The node holding the session passivates it and answers with command 2 addressed
 * to the requester. The requester's onMessage activates the session and wakes the waiter. Command
 * 4, sent by sendEntityKey, makes other nodes evict a cached entity with that primary key, while
 * migrateSessionsToCluster pushes all sessions of a home to one randomly chosen peer over RMI.
 */
package com.dorbevel;

import com.dorbevel.server.ThreadState;
import com.dorbevel.server.cluster.ServerIdentification;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.SessionClusterInteraction;
import com.dorbevel.server.ejb.StatefulSessionEJBHome;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Uses messageSink and send from AbstractJmsSender; pendingReplies is guarded by the instance
 * monitor and created lazily by the first requestSession call.
 */
public class ClusterMessenger2 extends AbstractJmsSender {

  /**
   * Pending session requests, keyed by a List of session id, checksum and
   * location. A waiter is notified once the requested session has been
   * activated in this VM.
   */
  protected Map      pendingReplies;

  protected EjbApplicationModule container;
  /**
   * Identity of this node in the cluster, sent as replyTo in session requests and compared with
   * the target property of incoming migrations.
   */
  protected long     serverId;

  public ClusterMessenger2(EjbApplicationModule container, long serverId) {
    // The topic name is the application name plus "-ejb", so every node running the same
    // application shares one topic.
    super("" + container.application.getName2() + "-ejb");
    this.container = container;
    this.serverId = serverId;
  }

  /**
   * Handles a clustering message addressed to this application.
   * 
   * @param aMsg Message from JMS
   */
  public void onMessage(Message aMsg) throws JMSException {
    String aApp = aMsg.getStringProperty("application");
    String name = container.getApplication().getName2();
    // Messages for other applications on the same topic, and messages with no application
    // property, are ignored here.
    if (aApp == null || !name.equals(aApp)) {
      return;
    }

    // get command...
    byte aCommand = aMsg.getByteProperty("command");
    // Command codes: 1 asks for a session, 2 carries a serialized session, 4 carries an entity
    // key, and anything else is ignored.
    switch (aCommand) {
    case 0x1:
      // ask for migration of EJB, if we have a session for it...
      try {
        String aApplication = null;
        Object aHome = null;
        aApplication = aMsg.getStringProperty("location");
        // The location property names the home binding in the RMI context; if the binding is
        // missing or is not a stateful session home, this node sends nothing.
        aHome = container.getApplication().getNamingContext().getRmiContext().fetchBinding(aApplication);
        if (aHome != null && aHome instanceof StatefulSessionEJBHome) {
          StatefulSessionEJBHome aSfsb = (StatefulSessionEJBHome) aHome;

          // find an EJB-object...
          long aId = aMsg.getLongProperty("id");
          long aChecksum = aMsg.getLongProperty("checksum");
          String aUser = aMsg.getStringProperty("user");
          StatefulSessionEJBObject aEjbObject = (StatefulSessionEJBObject) aSfsb.findSession(aId,
                                                                                             aChecksum,
                                                                                             aUser,
                                                                                             false);
          // startCall reserves the session against concurrent use, waiting up to 4000 ms, and its
          // result goes back to endCall in the finally block so the reservation is released even
          // when passivation fails; a session that was not found is never started or ended.
          boolean aWasActive = aEjbObject != null
                               && aEjbObject.startCall(ThreadState.getCurrentState(),
                                                       4000L, false);
          try {
            // Invalidated sessions are not transferred, and no reply is sent for them.
            if (aEjbObject != null && !aEjbObject.isInvalidated()) {

              // transfer...
              BytesMessage aBMsg = messageSink.getTopicSession()
                  .createBytesMessage();
              aBMsg.setByteProperty("command", (byte) 2);
              aBMsg.setStringProperty("application", container.getApplication().getName2());
              aBMsg.setStringProperty("location", aApplication);
              aBMsg.setLongProperty("id", aId);
              aBMsg.setLongProperty("checksum", aChecksum);
              aBMsg.setStringProperty("user",
                                      aEjbObject.user == null
                                      ? ""
                                      : aEjbObject
                                      .user.getName());
              // The request's replyTo becomes the reply's target, so only the requesting node
              // activates the session and every other subscriber discards it.
              long aTarget = aMsg.getLongProperty("replyTo");
              aBMsg.setLongProperty("target", aTarget); // to this one we want to migrate
              try {
                // Body layout expected by the receiver: creation time, last access time, then the
                // passivated state object.
                ReplacingObjectOutputStream aRoos = new ReplacingObjectOutputStream(new BytesMessageOutputStream(aBMsg));
                aRoos.writeLong(aEjbObject.creationTime);
                aRoos.writeLong(aEjbObject.lastAccessedTime);
                // The flag is set before passivation, so it stays set even if writing the state
                // then throws.
                aEjbObject.migrated = true;

                aRoos.writeObject(aEjbObject.passivate());

                // success...
                aRoos.close();
                send(aBMsg);

              } catch (Exception ex) {
                aSfsb.log("Error passivating session", ex);
              }
            }
          } finally {
            if (aEjbObject != null) {
              aEjbObject.endCall(aWasActive);
            }
          }
        }

      } catch (NamingException anEx) {
      } catch (RemoteException anEx) {
      }
      // Naming and remote errors above are swallowed, so no reply goes out and the requester's
      // wait simply expires.
      break;

    case 0x2:
      // migrating EJB-session...
      try {
        long aId = aMsg.getLongProperty("target");

        // is it for us?
        if (aId != this.serverId) {
          return;
        }

        String aApplication = aMsg.getStringProperty("location");
        Object aHome = null;
        boolean isLocal = false;

        // if the requested ejb exposes a local home interface
        // we must lookup the local version ...
        ExposableBeanDescriptor descriptor = (ExposableBeanDescriptor) container.findBeanDescriptor(aApplication);
        // A bean with a local home is restored through that local home, and isLocal tells
        // readStatefulSession which kind was used; if loading it fails, aHome stays null and the
        // whole activation and notification block is skipped.
        if (descriptor.getLocalRemote() != null) {
          try {
            aHome = DeferredHomeBinding.getHome(container.lookupBean(aApplication, true));
            isLocal = true;
          } catch (InstantiationException e) {
            container.application.log("Error migrating EJB-session, error loading local home: "
                                                + e.getMessage(), e);
          }

          // ... otherwise the remote version is sufficient
        } else {
          aHome = container.getApplication().getNamingContext().lookup(aApplication);
        }

        if (aHome instanceof StatefulSessionEJBHome) {
          BytesMessage aBMsg = (BytesMessage) aMsg;

          // create session...
          StatefulSessionEJBHome aSfsb = (StatefulSessionEJBHome) aHome;

          // find an EJB-object...
          long aSessionId = aMsg.getLongProperty("id");
          long aChecksum = aMsg.getLongProperty("checksum");
          try {
            EjbObjectInputStream aIns = new EjbObjectInputStream(new BytesMessageInputStream(aBMsg), aSfsb);
            // Restores the session with the given id and checksum from the message body; any
            // failure is only logged.
            aIns.readStatefulSession(aSfsb, isLocal, aSessionId, aChecksum);
            aIns.close();
          } catch (Throwable t) {
            aSfsb.log("Error activating session", t);
          }

          // notify dude that has been waiting for us...
          List aP = new ArrayList();
          aP.add(new Long(aSessionId));
          aP.add(new Long(aChecksum));
          aP.add(aApplication);
          Object aWaiter;
          synchronized (this) {
            // The entry is removed before the list is changed, because the list is also the map
            // key and appending an element changes its hash code.
            aWaiter = this.pendingReplies == null ? null
                                                  : this.pendingReplies.remove(aP);
          }
          if (aWaiter != null) {
            // The waiter is released even when activation threw; the fourth element appended under
            // the list's monitor is the signal requestSession checks before waiting, so a reply
            // arriving early is not lost.
            synchronized (aWaiter) {
              ((List) aWaiter).add(new Object()); // indicate we wrote the object to our VM...
              aWaiter.notify();
            }
          }

        }
      } catch (NamingException anEx) {
      }
      break;

    case 0x4:
      // The cast relies on command 4 always arriving as a BytesMessage, which is how sendEntityKey
      // builds it.
      handleEntityKey((BytesMessage) aMsg);
      break;

    default:
      break;
    }
  }

  /**
   * Broadcasts command 4 with the serialized primary key in the message body so other nodes of
   * this application can drop a cached copy; serialization errors are rethrown as JMSException.
   */
  public void sendEntityKey(String applicationBeanName, Object entityPK)
      throws JMSException {
    BytesMessage aMsg = messageSink.getTopicSession().createBytesMessage();
    aMsg.setByteProperty("command", (byte) 0x4);
    aMsg.setStringProperty("location", applicationBeanName);
    aMsg.setStringProperty("application", container.getApplication().getName2());
    try {
      ByteArrayOutputStream aOut = new ByteArrayOutputStream();
      ReplacingObjectOutputStream aOos = new ReplacingObjectOutputStream(aOut);
      aOos.writeObject(entityPK);
      byte[] aDat = aOut.toByteArray();
      aMsg.writeBytes(aDat);
      this.send(aMsg);
    } catch (IOException ioEx) {
      throw new JMSException("Error serializing EJB key '" + entityPK + "': "
                                          + ioEx.getMessage());
    }
  }

  /**
   * Reads a key written by sendEntityKey and, if the named entity home caches an instance under an
   * equal key, launches its eviction on the server thread pool.
   */
  public void handleEntityKey(BytesMessage aMsg) throws JMSException {
    String aApp = aMsg.getStringProperty("location");
    try {
      // find bean name + home...
      Object aBj = container.getApplication().getNamingContext().lookup(aApp);
      if (aBj instanceof EntityEJBHome) {
        EntityEJBHome aEjbHome = (EntityEJBHome) aBj;

        // create stream on message...
        EjbObjectInputStream aIps = new EjbObjectInputStream(new BytesMessageInputStream(aMsg),
                                                             aEjbHome);
        Object aDuplicatePrimaryKey = aIps.readObject();

        // remove from cache...
        synchronized (aEjbHome.instances) {
          EntityEJBObject aEntityEjbObject = (EntityEJBObject) aEjbHome.instances.get(aDuplicatePrimaryKey);
          if (aEntityEjbObject != null) {
            container.getApplication()
                .getServer().getThreadPool()
                .launch(new CacheEvictTask(aEjbHome, aDuplicatePrimaryKey,
                                           aEntityEjbObject));
          }
        }
      }
    } catch (ClassNotFoundException ex) {
      // Deserialization failures become JMSException, while naming failures below are silently
      // ignored.
      throw new JMSException("Error deserializing entity key, class not found: "
                                          + ex.getMessage());
    } catch (IOException ioEx) {
      throw new JMSException("Error deserializing entity key: "
                                          + ioEx.getMessage());
    } catch (NameNotFoundException nnfEx) {
      // not found - bad luck, no need to log a thing
    } catch (NamingException ex) {
    }
  }

  /**
   * Broadcasts a command-1 request and blocks the caller until onMessage reports the session
   * activated here, or for up to 4000 ms; it returns no result, and timeouts, interruptions and
   * JMS errors end it without throwing.
   */
  public void requestSession(String aHomeBeanName, long aSessionId, long aSecret) {
    try {
      // create message...
      Message aMsg = messageSink.getTopicSession().createMessage();
      aMsg.setByteProperty("command",
                           (byte) 0x1); // migrate session!
      aMsg.setStringProperty("application", container.getApplication().getName2());
      aMsg.setLongProperty("id", aSessionId);
      // replyTo lets the holder address its command-2 answer to this node only.
      aMsg.setLongProperty("replyTo", this.serverId);
      aMsg.setStringProperty("location", aHomeBeanName);
      aMsg.setLongProperty("checksum", aSecret);

      // wait...
      List aP = new ArrayList();
      aP.add(new Long(aSessionId));
      aP.add(new Long(aSecret));
      aP.add(aHomeBeanName);
      synchronized (this) {
        if (this.pendingReplies == null) {
          this.pendingReplies = new HashMap();
        }
        // The waiter is registered before the request is sent, so a fast reply already finds it.
        this.pendingReplies.put(aP, aP);
      }
      try {
        // send request...
        send(aMsg);

        synchronized (aP) {
          // Checking the size under the monitor avoids waiting after the reply already arrived;
          // otherwise a single wait ends on notify or after 4000 ms.
          if (aP.size() <= 3) {
            aP.wait(4000L);
          }
        }
      } catch (InterruptedException anEx) {
      } finally {
        // remove from queue...
        synchronized (this) {
          // Drops the entry after a timeout; after a successful reply onMessage has already
          // removed it and the list no longer hashes the same, so this finds nothing.
          this.pendingReplies.remove(aP);
        }
      }
    } catch (JMSException anEx) {
      container.application.log("EJB Clustering error", anEx);
    }
  }

  /**
   * Hands every session of the given home to one peer, trying up to ten randomly picked servers;
   * returns true once a peer accepts the data, and false if there are no peers, every attempt
   * fails or the sessions cannot be written.
   */
  public boolean migrateSessionsToCluster(StatefulSessionEJBHome home) {
    ServerIdentification[] aIds = this.messageSink.getServerIdentifications();
    if (aIds.length == 0) {
      return false;
    }

    // serialized sessions, written once on first use...
    byte[] aDat = null;

    // random node i hereby shall find in the cluster...
    for (int i = 0; i < 10 && i < aIds.length; i++) {

      // new random node...
      int aIndex = (new Random().nextInt() & 0x7FFFFFFF) % aIds.length;
      ServerIdentification aId = aIds[aIndex];
      // Null marks a server already tried; i is decremented so the pick does not count, and the
      // loop still ends because each counted attempt nulls one entry.
      if (aId == null) {
        --i;
        continue;
      }

      // OK try to find it in the registry and send the sessions over to it...
      try {
        InetAddress aIp = InetAddress.getByName(aId.getAddress());
        int aPort = aId.getPort();
        RmiConnection aConn = container.getApplication()
            .getServer().getRMIServer()
            .connectTo(aIp, aPort);
        if (aConn != null) {
          try {
            Object aHome = aConn.lookup(container.getApplication().getNamingContext()
                .getRmiContext(),
                                        home.bindingPath);
            if (aHome instanceof SessionClusterInteraction) {
              // The sessions are serialized once, and the same bytes are reused if a later peer
              // must be tried after migrateSessions failed.
              if (aDat == null) {
                // Ok - write sessions to stream...
                ByteArrayOutputStream aByOut = new ByteArrayOutputStream();
                ReplacingObjectOutputStream aObOut = new ReplacingObjectOutputStream(aByOut);
                try {
                  container.writeSessionBeans(aObOut, home, true);
                } catch (IOException ioEx) {
                  container.application.log("Error persisting sessions for " + home.bindingPath,
                                                      ioEx);
                  return false;
                }
                // The -1 after the session beans marks the end of the data for the reader.
                aObOut.writeLong(-1);
                aObOut.flush();
                aObOut.close();
                aDat = aByOut.toByteArray();
              }
              ((SessionClusterInteraction) aHome).migrateSessions(aDat);
              return true;
            }
          } catch (IOException anEx) {
          } catch (NamingException anEx) {
          }
        }
      } catch (UnknownHostException anEx) {

      }
      // Any failure (unknown host, no connection, a home of another kind, or an I/O or naming
      // error) marks this server as tried so it is not picked again.
      aIds[aIndex] = null;
    }
    return false;
  }
}
