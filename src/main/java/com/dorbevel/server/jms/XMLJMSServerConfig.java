/*
 * Holds the JMS server configuration read from a jms-server XML document: queues and topics keyed
 * by location, plus lists of queue and topic connection factory configs. parseDeploymentNode
 * dispatches each child element by tag name, registers factories with this server's port as their
 * default, and hands unknown tags to the base class. writeContent and writeXml serialize the same
 * state back with a document header. The two maps are created only in clearAttributes, so
 * registering a queue or topic before it runs throws NullPointerException.
 */
package com.dorbevel.server.jms;

import com.dorbevel.JmsDestinationStore;
import com.dorbevel.Endpoint;
import com.dorbevel.QueueFactoryConfig;
import com.dorbevel.TopicFactoryConfig;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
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

public class XMLJMSServerConfig extends XMLServerConfig implements JmsDestinationStore
{
    /**
     * Keyed by location; a later destination with the same location replaces the earlier one.
     */
    protected Map queues;
    protected Map topics;

    /**
     * Created lazily, so each stays null until the first factory of its kind is registered.
     */
    protected List queueConnectionFactories;
    protected List topicConnectionFactories;

    public Map getTopics()
    {
        return topics;
    }

    public Map getQueues()
    {
        return queues;
    }

    public void parseDeploymentNode(Node node) throws InstantiationException
    {
        String name = node.getNodeName();
        if (name.equals("queue")) parseQueue(node);
        else if (name.equals("topic")) parseTopic(node);
        else if (name.equals("queue-connection-factory"))
            registerSessionSpec(new QueueFactoryConfig(node));
        else if (name.equals("topic-connection-factory"))
            registerConsumerSpec(new TopicFactoryConfig(node));
        else super.parseDeploymentNode(node);
    }

    /**
     * Replaces any factory with the same location, then fills in this server's port when the
     * config gives none, e.g. a port of 0 or -1 becomes getPort().
     */
    public void registerSessionSpec(QueueFactoryConfig spec)
    {
        if (spec.getLocation() != null) removeQueueConnectionFactory(spec.getLocation());
        if (queueConnectionFactories == null)
        {
            queueConnectionFactories = new ArrayList();
        }
        if (spec.getPort() <= 0) spec.setPort(getPort());
        queueConnectionFactories.add(spec);
    }

    /**
     * Mirrors registerSessionSpec for topic connection factory configs.
     */
    public void registerConsumerSpec(TopicFactoryConfig spec)
    {
        if (spec.getLocation() != null) removeTopicConnectionFactory(spec.getLocation());
        if (topicConnectionFactories == null)
        {
            topicConnectionFactories = new ArrayList();
        }
        if (spec.getPort() <= 0) spec.setPort(getPort());
        topicConnectionFactories.add(spec);
    }

    public void parseQueue(Node e) throws InstantiationException
    {
        DorbevelQueue queue = new DorbevelQueue(e, getDeploymentURL());
        // A queue lacking a location or a name is still built, so its node is still validated, but
        // it is not registered.
        if (queue.getLocation() != null && queue.getQueueName() != null)
            registerQueue(queue);
    }

    public void registerQueue(DorbevelQueue queue)
    {
        queues.put(queue.getLocation(), queue);
    }

    public void registerTopic(DorbevelTopic topic)
    {
        topics.put(topic.getLocation(), topic);
    }

    /**
     * Builds the topic from its name and location attributes alone; a missing location throws,
     * while a missing name just skips the element.
     */
    public void parseTopic(Node node) throws InstantiationException
    {
        String name = XMLUtils.getAttribute(node,"name");
        String location = XMLUtils.getAttribute(node,"location");
        if (location == null)
            throw new InstantiationException("topic tag with missing location attribute");
        if (name != null && location != null)
            topics.put(location, new DorbevelTopic(name, location));
    }

    protected String getSchemaResource()
    {
        return "META-INF/jms-server.dtd";
    }

    public void clearAttributes()
    {
        queues = new HashMap();
        topics = new HashMap();
    }

    public void load(URL url) throws InstantiationException, IOException
    {
        super.load(url);
    }

    public void checkRootTag(String name) throws InstantiationException
    {
        // Any root element other than jms-server aborts loading.
        if (!name.equals("jms-server"))
            throw new InstantiationException(getName6()+" contained a "+name+" file, not a jms-server file as expected");
    }

    public void writeContent(PrintWriter out) throws IOException
    {
        out.println("<?xml version=\"1.0\"?>");
        out.println("<!DOCTYPE jms-server PUBLIC \"Orion JMS server\" \"http://www.dtd-host.example/dtds/jms-server.dtd\">");
        out.println();
        writeXml(out, "");
    }

    protected int getDefaultPort()
    {
        return 9127;
    }

    public void writeXml(PrintWriter out, String ind) throws IOException
    {
        out.print("<jms-server");
        // The port attribute is written only when positive and different from the default, and
        // host only when the address is not the wildcard instance, which is compared by identity.
        if (getPort() != 9127 && getPort() > 0)
            out.print(" port=\""+getPort()+'"');
        if (getAddress() != Endpoint.wildcardAddress)
            out.print(" host=\"" + XMLUtils.escapeXml(getAddress().getHostName())+'"');
        out.println(">");

        // Output order is factories, queues, topics, then server settings; the factory lists may
        // be null, but the maps are written unconditionally.
        if (queueConnectionFactories != null)
        {
            XMLUtils.writeElements(queueConnectionFactories, out, "\t");
        }

        if (topicConnectionFactories != null)
        {
            XMLUtils.writeElements(topicConnectionFactories, out, "\t");
        }

        XMLUtils.writeElements(queues.values(), out, "\t");
        XMLUtils.writeElements(topics.values(), out, "\t");

        writeServerSettings(out, "\t");

        out.println("</jms-server>");
    }

    /**
     * Returns the live list, or the immutable empty list when nothing was registered, so adding to
     * the result fails in that case.
     */
    public List getQueueConsumers()
    {
        if (queueConnectionFactories == null) return Collections.EMPTY_LIST;
        return queueConnectionFactories;
    }

    public List getTopicConsumers()
    {
        if (topicConnectionFactories == null) return Collections.EMPTY_LIST;
        return topicConnectionFactories;
    }

    /**
     * Removes the queue keyed by this location; unknown names are ignored.
     */
    public void registerQueueName(String name)
    {
        queues.remove(name);
    }

    /**
     * Removes the topic keyed by this location; unknown names are ignored.
     */
    public void registerTopicName(String name)
    {
        topics.remove(name);
    }

    /**
     * Compares name with each factory's location, so name must be non-null.
     */
    public void removeQueueConnectionFactory(String name)
    {
        if (queueConnectionFactories != null)
        {
            for (int i=0; i < queueConnectionFactories.size(); i++)
            {
                if (name.equals(((QueueFactoryConfig)queueConnectionFactories.get(i)).getLocation()))
                    queueConnectionFactories.remove(i);
            }
        }
    }

    public void removeTopicConnectionFactory(String name)
    {
        if (topicConnectionFactories != null)
        {
            for (int i=0; i < topicConnectionFactories.size(); i++)
            {
                if (name.equals(((TopicFactoryConfig)topicConnectionFactories.get(i)).getLocation()))
                    topicConnectionFactories.remove(i);
            }
        }
    }

    public XMLJMSServerConfig(XMLApplicationServerConfig application)
    {
        super(application);
    }
}
