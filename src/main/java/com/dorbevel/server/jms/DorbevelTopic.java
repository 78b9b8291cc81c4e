/*
 * Represents a JMS topic destination, built either directly from a name and optional location or
 * from a configuration XML node, and writes itself back out as a topic element. The node
 * constructor reads name, location and description, rejects a missing name, and resolves the
 * optional persistence-directory against the codebase URL into a file path. writeXml emits only
 * the attributes whose fields are non-null, in a form the node constructor can read back.
 */
package com.dorbevel.server.jms;

import com.dorbevel.ClassPathUtils;
import com.dorbevel.XmlWritable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;

import javax.jms.Topic;

import org.w3c.dom.Node;

/**
 * A topic.
 */

public class DorbevelTopic extends DorbevelDestination implements Topic, Serializable, XmlWritable
{
    public static final long serialVersionUID = 6344655243L;

    /**
     * Serves as both the topic name and the destination name; the node constructor guarantees it
     * is non-null, the other constructors do not.
     */
    protected String name;
    protected String location;
    protected String description;

    // persistence-directory attribute as given in the configuration
    protected transient String persistenceDirectory;

    // persistence directory resolved against the configuration's URL
    protected transient String persistencePath;

    public String getTopicName()
    {
        return name;
    }

    public String getDestinationName()
    {
        return name;
    }

    public String getLocation()
    {
        return location;
    }

    public String toString()
    {
        StringBuffer s=new StringBuffer();
        s.append("[Topic: ");
        s.append(name);
        s.append(']');
        return s.toString();
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Writes a self-closing element when there is no description; otherwise the description
     * becomes a child element, e.g. description "x" with indent "\t" gives three lines: the
     * opening tag, a tab-deeper description element and the closing tag.
     */
    public void writeXml(PrintWriter out, String ind)
    {
        out.print(ind+"<topic");
        if (location != null)
        {
            out.print(" location=\"" + XMLUtils.escapeXml(location) + '"');
        }
        if (name != null)
        {
            out.print(" name=\"" + XMLUtils.escapeXml(name) + '"');
        }
        if (persistenceDirectory != null)
        {
            out.print(" persistence-directory=\"" +
                      XMLUtils.escapeXml(persistenceDirectory)+'"');
        }
        if (description != null)
        {
            out.println(">");
            out.println(ind+"\t<description>" +
                        XMLUtils.escapeXml(description) +
                        "</description>");
            out.println(ind+"</topic>");
        }
        else out.println(" />");
    }

    /**
     * Both persistence fields are transient, so a deserialized topic returns null here until
     * setPersistencePath is called.
     */
    public String getPersistencePath()
    {
        return persistencePath;
    }

    public void setPersistencePath(String persistencePath)
    {
        this.persistencePath = persistencePath;
    }

    // type code 2 marks a topic destination
    public int getDestinationType()
    {
        // Fixed type code identifying a topic destination.
        return 2;
    }

    // Constructors

    public DorbevelTopic(String name)
    {
        this.name = name;
    }

    public DorbevelTopic(Node e, URL codebase) throws InstantiationException
    {
        this.name = XMLUtils.getAttribute(e,"name");
        this.location = XMLUtils.getAttribute(e,"location");
        this.description = XMLUtils.getAttribute(e,"description");
        // A description attribute wins; the child element's text is consulted only when the
        // attribute is absent.
        if (this.description == null)
            this.description = XMLUtils.getChildStringValue(e, "description");

        // The name check runs before persistence resolution, so a nameless node fails without
        // resolving anything against the codebase.
        if (this.name == null)
            throw new InstantiationException("topic tag with missing name attribute");

        this.persistenceDirectory = XMLUtils.getAttribute(e,
                                                          "persistence-directory");
        // Without a codebase the directory attribute is kept for writeXml but persistencePath
        // stays null.
        if (persistenceDirectory != null && codebase != null)
        {
            try {
                URL url = ClassPathUtils.resolveUrl(codebase, persistenceDirectory);
                // Only the file part of the resolved URL is kept; an IOException from resolution
                // is rethrown as InstantiationException carrying its message.
                this.persistencePath = url.getFile();
            }
            catch (IOException e2)
            {
                throw new InstantiationException("Invalid persistence-directory URL: "+e2.getMessage());
            }
        }

    }

    public DorbevelTopic(String name, String location)
    {
        this.name = name;
        this.location = location;
    }

    /**
     * Leaves every field null, so writeXml prints a bare "<topic />".
     */
    public DorbevelTopic()
    {
    }
}
