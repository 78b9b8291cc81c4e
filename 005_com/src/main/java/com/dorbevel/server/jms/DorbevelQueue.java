/*
 * Describes a named JMS queue with an optional location, description and persistence settings. It
 * is built either from a name or from a queue XML element, and writeTo writes it back out as such
 * an element. setPersistenceType maps the textual persistence-type to codes 1 to 4, and
 * persistenceTypeName maps codes back to text. Both constructors start from code 2 ("instant").
 * The persistence fields are transient, so after deserialization the type is 0 and the file fields
 * are null, and writeTo treats 0 like the default.
 */
package com.dorbevel.server.jms;

import com.dorbevel.TextPageWriter;
import com.dorbevel.UrlResolver;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;

import javax.jms.Queue;

import org.w3c.dom.Node;

public class DorbevelQueue extends com.dorbevel.server.jms.DorbevelDestination implements Queue, Serializable, TextPageWriter {
    public static final long serialVersionUID = 75984496537616676L;
    protected String name;
    protected String location;
    protected String description;
    /**
     * Transient, as are the two fields below, so these values do not survive serialization.
     */
    protected transient String persistenceFile;
    protected transient String persistenceFilePath;
    protected transient int persistenceType;

    /**
     * The ctor for this class.
     *
     * @param name the name of the queue
     */
    public DorbevelQueue(String name) {
        this.persistenceType = 2;
        this.name = name;
    }

    public DorbevelQueue(Node root, URL contextUrl) throws InstantiationException {
        // The default is set first, so a missing persistence-type attribute leaves the queue as
        // "instant".
        this.persistenceType = 2;
        this.name = XMLUtils.getAttributeValue(root, "name");
        this.location = XMLUtils.getAttributeValue(root, "location");
        this.description = XMLUtils.getChildStringValue(root, "description");
        String type = XMLUtils.getAttributeValue(root, "persistence-type");
        if (type != null)
            this.setPersistenceType(type);

        this.persistenceFile = XMLUtils.getAttributeValue(root, "persistence-file");
        // The path is resolved against contextUrl only when both are present; otherwise
        // persistenceFilePath stays null. getFile keeps just the path part of the resolved URL.
        if (this.persistenceFile != null && contextUrl != null) {
            try {
                this.persistenceFilePath = UrlResolver.resolve(contextUrl, this.persistenceFile).getFile();
            } catch (IOException e) {
                // The IOException is reported as an InstantiationException that keeps its message.
                throw new InstantiationException("Invalid persistence-file URL: " + e.getMessage());
            }
        }

        // The name is checked last, so a bad persistence-type or persistence-file is reported
        // before a missing name.
        if (this.name == null)
            throw new InstantiationException("queue tag with missing name attribute");
    }

    /**
     * Returns the name that identifies this queue.
     *
     * @return the name that identifies this queue.
     */
    public String getQueueName() {
        return this.name;
    }

    /**
     * Returns the name that identifies this queue.
     *
     * @return the name that identifies this queue.
     */
    public String getName() {
        return this.name;
    }

    public String toString() {
        return "[Queue " + this.name + "]";
    }

    /**
     * The match is exact and case-sensitive: for example, "shutdown" gives 1, while "None" or any
     * other unknown text throws.
     */
    public void setPersistenceType(String type) throws InstantiationException {

        if (type.equals("instant")) {
            this.persistenceType = 2;
        } else if (type.equals("shutdown")) {
            this.persistenceType = 1;
        } else if (type.equals("instant-all")) {
            this.persistenceType = 3;
        } else {
            if (!type.equals("none"))
                throw new InstantiationException("Invalid persistence-type: '" + type + "'");

            this.persistenceType = 4;
        }
    }

    /**
     * Reverses setPersistenceType; any code outside 1 to 4, such as the 0 of a deserialized queue,
     * throws InternalError.
     */
    public static String persistenceTypeName(int type) {
        switch (type) {
            case 1:
                return "shutdown";
            case 2:
                return "instant";
            case 3:
                return "instant-all";
            case 4:
                return "none";
            default:
                throw new InternalError("Unknown persistence-type: " + type);
        }
    }

    public void writeTo(PrintWriter p, String tabs) {

        p.print(tabs + "<queue");
        if (this.location != null) {
            p.print(" location=\"" + XMLUtils.escapeXml(this.location) + "\"");
        }

        if (this.name != null) {
            p.print(" name=\"" + XMLUtils.escapeXml(this.name) + "\"");
        }

        if (this.persistenceFile != null) {
            p.print(" persistence-file=\"" + XMLUtils.escapeXml(this.persistenceFile) + "\"");
        }

        // Omits the attribute for the default 2 and for 0, so persistenceTypeName is never called
        // with 0 here.
        if (this.persistenceType != 2 && this.persistenceType != 0) {
            p.print(" persistence-type=\"" + XMLUtils.escapeXml(persistenceTypeName(this.persistenceType)) + "\"");
        }

        // A description forces the open-and-close form of the element; without one the element is
        // self-closing.
        if (this.description != null) {
            p.println(">");
            p.println(tabs + "\t<description>" + XMLUtils.escapeXml(this.description) + "</description>");
            p.println(tabs + "</queue>");
        } else {
            p.println(" />");
        }
    }

    public int getDestinationType() {
        return 1;
    }
}
