/*
 * Tracks one client's durable topic subscriptions by name and the connection object it is reached
 * through. createSubscription reuses a named subscription only while it still points at the same
 * topic registry object; otherwise it deletes it through removeSubscription and builds a fresh one
 * registered on the topic. The map is created lazily, so lookups before any create or remove
 * return null.
 */
package com.dorbevel;

import java.util.HashMap;
import java.util.Map;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;

public class JmsClient {
  private JmsServer server;
  /**
   * Subscription name to DurableSubscription; null until the first create or remove call.
   */
  private Map subscriptions;
  private String clientId;
  private Object connection;
  public DurableSubscription getSubscription(String name) {
    return subscriptions == null ? null : (DurableSubscription) subscriptions.
        get(name);
  }
  public DurableSubscription createSubscription(DurableTopicRegistry topic,
                                                String name,
                                                MessageSelector selector) throws
      JMSException {
    if (subscriptions == null) {
      subscriptions = new HashMap();
    }
    DurableSubscription sub = (DurableSubscription) subscriptions.get(name);
    if (sub != null) {
      Object originTopic = sub.getDestination();
      // Identity comparison: re-subscribing under the same name to another topic replaces the old
      // subscription rather than reusing it.
      if (originTopic != topic) {
        removeSubscription(name);
        sub = null;
      }
    }
    if (sub == null) {
      sub = new DurableSubscription(server, topic, clientId, name, selector);
      topic.addSubscription(sub);
      subscriptions.put(name, sub);
    }
    return sub;
  }
  public String toString() {
    return "client " + clientId;
  }
  public JmsClient(JmsServer s, String clientId) {
    server = s;
    this.clientId = clientId;
  }
  public void removeSubscription(String name) throws JMSException {
    if (subscriptions == null) {
      subscriptions = new HashMap();
    }
    DurableSubscription sub = (DurableSubscription) subscriptions.remove(name);
    if (sub == null) {
      throw new InvalidDestinationException("No subscription named '" + name +
                                            "' found");
    }
    sub.deleteSubscription();
  }
  public boolean isConnected() {
    Object conn = connection;
    // A RequestHandler connection counts as connected only while its running flag is set; any
    // other non-null object counts as connected.
    if (conn instanceof RequestHandler) {
      if (!( (RequestHandler) conn).running)
        return false;
    }
    if (conn == null)
      return false;
    return true;
  }
  public void setConnection(Object connection) {
    this.connection = connection;
  }
  public Object getConnection() {
    return connection;
  }
}
