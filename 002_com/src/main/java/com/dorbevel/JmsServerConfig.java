/*
 * Holds a JMS server configuration. Queues and topics are kept in maps keyed by location, and
 * queue and topic connection factories are kept in lists. During loading, handleUnknownTag routes
 * each child element to a parser by tag name and leaves other tags to the base class.
 * writeDocument and writeElement serialize the same state back in a fixed element order. reset
 * creates the queue and topic maps. addQueue, parseTopic, the map accessors and writeElement use
 * those maps without a null check, so reset must run before any of them. The factory lists are
 * created lazily on first add.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class JmsServerConfig
  extends AbstractServerConfig
  implements EntityMetadata
{
  /**
   * Keyed by location, so a later queue or topic with the same location replaces the earlier one.
   */
  protected Map queues;
  protected Map topics;
  /**
   * Null until the first factory is added; the accessors return an empty list in that case.
   */
  protected List queueConnectionFactories;
  protected List topicConnectionFactories;

  /**
   * Only the queue and topic maps are replaced; the connection-factory lists keep their entries.
   */
  public void reset()
  {
    queues = new HashMap();
    topics = new HashMap();
  }


  public JmsServerConfig(ApplicationServerConfig application)
  {
    super(application);
  }

  /**
   * A factory with the same location replaces the existing one, and a port of zero or less
   * inherits the server's port, so a factory with port 0 on a server at 9127 is stored with 9127.
   */
  public void addTopicConnectionFactory(TopicConnectionFactoryConfig descriptor)
  {
    if (descriptor.getLocation() != null)
      removeTopicConnectionFactory(descriptor.getLocation());

    if (topicConnectionFactories == null)
      topicConnectionFactories = new ArrayList();

    if (descriptor.getPort() <= 0)
      descriptor.setPort(this.getPort());

    topicConnectionFactories.add(descriptor);
  }

  /**
   * Matches by equals on the given location, so the argument must be non-null; the add method only
   * calls this with a non-null location.
   */
  public void removeQueueConnectionFactory(String location)
  {
    if (queueConnectionFactories == null) return;

    for (int i=0;i<queueConnectionFactories.size();i++) {
      if (location.equals(((QueueConnectionFactoryDescriptor)queueConnectionFactories.get(i)).getLocation())) { queueConnectionFactories.remove(i); } }
  }

  /**
   * Called once for each child element the base loader does not recognise; the four JMS tags are
   * handled here and everything else goes back to the base class.
   */
  public void handleUnknownTag(Node tag) throws InstantiationException
  {
    String tagName = tag.getNodeName();

    if (tagName.equals("queue"))
      parseQueue(tag);
    else if (tagName.equals("topic"))
      parseTopic(tag);
    else if (tagName.equals("queue-connection-factory"))
      addQueueConnectionFactory(new QueueConnectionFactoryDescriptor(tag));
    else if (tagName.equals("topic-connection-factory"))
      addTopicConnectionFactory(new TopicConnectionFactoryConfig(tag));
    else
      super.handleUnknownTag(tag);
  }

  /**
   * A missing location aborts loading, but a missing name only causes the topic to be skipped
   * without an error.
   */
  public void parseTopic(Node tag) throws InstantiationException
  {
    String name = XMLUtils.getAttribute(tag, "name");
    String location = XMLUtils.getAttribute(tag, "location");

    if (location == null)
      throw new InstantiationException("topic tag with missing location attribute");

    if (name != null && location != null)
      topics.put(location, new DorbevelTopic(name, location));
  }

  /**
   * Only a root element named exactly "jms-server" is accepted, and the message names the file and
   * the root tag that was found instead.
   */
  public void checkRootTag(String tag) throws InstantiationException {
    if (!tag.equals("jms-server")) {
      throw new InstantiationException(
        new StringBuffer().append(this.getName()).append(" contained a ").append(tag)
        .append(" file, not a jms-server file as expected").toString());
    }
  }

  public void addQueue(DorbevelQueue queue)
  {
    queues.put(queue.getLocation(), queue);
  }

  /**
   * Relative path of the DTD used when loading this file type.
   */
  protected String getDtdLocation()
  {
    return "META-INF/jms-server.dtd";
  }

  public void addQueueConnectionFactory(QueueConnectionFactoryDescriptor descriptor)
  {
    if (descriptor.getLocation() != null)
      removeQueueConnectionFactory(descriptor.getLocation());

    if (queueConnectionFactories == null)
      queueConnectionFactories = new ArrayList();

    if (descriptor.getPort() <= 0)
      descriptor.setPort(this.getPort());

    queueConnectionFactories.add(descriptor);
  }


  /**
   * The queue reads its own attributes from the tag and resolves them against the deployment URL;
   * a queue with no location or no queue name is dropped without an error.
   */
  public void parseQueue(Node tag) throws InstantiationException
  {
    DorbevelQueue queue = new DorbevelQueue(tag, getDeploymentUrl());
    if ((queue.getLocation() != null) && (queue.getQueueName() != null))
      addQueue(queue);
  }

  /**
   * The metadata accessors map this configuration's collections as follows: the entry map is the
   * topics, the entry list is the topic factories, the remote list is the queue factories and the
   * index map is the queues.
   */
  public Map getEntryMap()
  {
    return topics;
  }

  public List getEntryList()
  {
    if (topicConnectionFactories == null)
      return Collections.EMPTY_LIST;

    return topicConnectionFactories;
  }

  public List getRemoteList()
  {
    if (queueConnectionFactories == null)
      return Collections.EMPTY_LIST;

    return queueConnectionFactories;
  }

  /**
   * Delegates unchanged to the base loader, which drives handleUnknownTag and checkRootTag.
   */
  public void load(URL url)
    throws InstantiationException, IOException
  {
    super.load(url);
  }

  /**
   * Writes the XML declaration and DOCTYPE, then the root element with no indentation prefix.
   */
  public void writeDocument(PrintWriter out) throws IOException {
    out.println("<?xml version=\"1.0\"?>");
    out.println("<!DOCTYPE jms-server PUBLIC \"Orion JMS server\" \"http://www.dtd-host.example/dtds/jms-server.dtd\">");
    out.println();

    writeElement(out, "");
  }

  public void writeElement(PrintWriter out, String prefix) throws IOException {
    out.print("<jms-server");

    // The port is omitted when it equals the default 9127 or is not positive, so reloading the
    // file falls back to defaultPort.
    if ((this.getPort() != 9127) && (this.getPort() > 0))
      out.print(new StringBuffer().append(" port=\"").append(this.getPort()).append("\"").toString());

    // The comparison is by reference, so the host attribute is omitted only when the bind address
    // is that exact constant object.
    if (this.getBindAddress() != HostConstants.ALL_ADDRESSES)
      out.print(new StringBuffer().append(" host=\"").append(XMLUtils.escape(this.getBindAddress().getHostName())).append("\"").toString());

    out.println(">");

    // Output order is queue factories, topic factories, queues, topics, then common elements; the
    // order within the queues and topics follows HashMap iteration and is not stable.
    if (queueConnectionFactories != null)
      XMLUtils.writeAll(queueConnectionFactories, out, "\t");

    if (topicConnectionFactories != null)
      XMLUtils.writeAll(topicConnectionFactories, out, "\t");

    XMLUtils.writeAll(queues.values(), out, "\t");

    XMLUtils.writeAll(topics.values(), out, "\t");

    super.writeCommonElements(out, "\t");

    out.println("</jms-server>");
  }

  public void removeTopicConnectionFactory(String location)
  {
    if (topicConnectionFactories == null) return;

    for (int i=0;i<topicConnectionFactories.size();i++) {
      if (location.equals(((TopicConnectionFactoryConfig)topicConnectionFactories.get(i)).getLocation())) { topicConnectionFactories.remove(i); } }
  }

  public Map getIndexMap()
  {
    return queues;
  }

  /**
   * Must stay equal to the constant tested in writeElement, or the default port would be written
   * out or dropped wrongly.
   */
  protected int defaultPort()
  {
    return 9127;
  }
}
