/*
 * Models a JSP tag library descriptor as a server component. parseMainNode takes one top-level
 * descriptor node at a time and fills in the versions, short name, uri, info, listeners, validator
 * and tags. Tags live in a list that getTags returns directly, and adding or removing a tag fires
 * a "tags" property change for editors such as TagsPanel. writeContent writes an XML declaration
 * and a 1.1 DTD doctype, then the taglib element. Only versions, name, uri, info and tags are
 * written; listeners and validator are kept in memory only.
 */
package com.dorbevel.client.taglibassembler.info;

import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.http.deployment.TagLibraryValidatorDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;

public class TagLibraryArchive extends ServerComponent
{
    private String prefix;
    private String requiredVersion;
    private String libraryVersion;
    private String urn;
    private List tags;
    private List listeners;
    private TagLibraryValidatorDescriptor validator;

    public void writeConfig(PrintWriter pw)
    {
    }

    public void checkRootTag(String tagName)
    {
    }

    protected void parseMainNode(Node node) throws InstantiationException
    {
        String nodeName = node.getNodeName();
        // The unhyphenated names are the JSP 1.1 TLD spelling and the hyphenated ones the 1.2
        // spelling, so descriptors in either style load. Nodes with other names are ignored.
        if (nodeName.equals("tlibversion") || nodeName.equals("tlib-version"))
            this.libraryVersion = XMLUtils.getStringValue(node);
        else if (nodeName.equals("jspversion") || nodeName.equals("jsp-version"))
            this.requiredVersion = XMLUtils.getStringValue(node);
        else if (nodeName.equals("shortname") || nodeName.equals("short-name"))
            this.setName(XMLUtils.getStringValue(node));
        else if (nodeName.equals("uri"))
            this.urn = XMLUtils.getStringValue(node);
        else if (nodeName.equals("info"))
            this.setDescription(XMLUtils.getStringValue(node));
        else if (nodeName.equals("listener"))
            this.addListener(XMLUtils.getStringValue(node));
        else if (nodeName.equals("validator"))
            this.validator = new TagLibraryValidatorDescriptor(node);
        else if (nodeName.equals("tag"))
            this.addTag(new Tag(node));
    }

    public String getPrefix()
    {
        // If no prefix was set, the library's short name is used; for example, shortname "util"
        // gives prefix "util".
        if (this.prefix == null)
            return this.getName();
        else
            return prefix;
    }

    public String getRequiredVersion()
    {
        return this.requiredVersion;
    }

    public void setRequiredVersion(String s)
    {
        this.requiredVersion = s;
    }

    public List getTags()
    {
        // This returns the live list, so size checks against it match what removeTag indexes into.
        // The constructor creates the list, so the empty-list branch only covers a tags field that
        // is still null.
        if (this.tags == null)
            return Collections.EMPTY_LIST;
        else
            return this.tags;
    }

    public void addTag(Tag tag)
    {
        if (this.tags == null)
        {
            this.tags = new ArrayList();
        }

        this.tags.add(tag);
        this.firePropertyChange("tags", null, tag);
    }

    public void removeTag(int index)
    {
        // List.remove returns the removed tag, which becomes the event's old value with null as
        // the new one. An index out of range throws IndexOutOfBoundsException before any event
        // fires.
        this.firePropertyChange("tags", this.tags.remove(index), null);
    }

    public void writeContent(PrintWriter pw) throws IOException
    {
        pw.println("<?xml version=\"1.0\"?>");
        // The doctype names the 1.1 DTD, which matches the 1.1 element names that writeXml and
        // Tag.writeXml produce.
        pw.println("<!DOCTYPE taglib PUBLIC \"-//Sun Microsystems, Inc.//DTD JSP Tag Library 1.1//EN\" \"http://java.sun.com/j2ee/dtds/web-jsptaglibrary_1_1.dtd\">");
        pw.println();
        this.writeXml(pw, "");
    }

    public void writeXml(PrintWriter pw, String step) throws IOException
    {
        pw.println(step + "<taglib>");
        // Unless they were changed, these are the defaults "1.0" and "1.1" from initDefaults.
        pw.println(step + "\t<tlibversion>" + XMLUtils.escapeXml(this.libraryVersion) + "</tlibversion>");
        pw.println(step + "\t<jspversion>" + XMLUtils.escapeXml(this.requiredVersion) + "</jspversion>");
        pw.println(step + "\t<shortname>" + XMLUtils.escapeXml(this.getName()) + "</shortname>");
        if (this.urn != null)
            pw.println(step + "\t<uri>" + XMLUtils.escapeXml(this.urn) + "</uri>");
        if (this.getDescription() != null)
            pw.println(step + "\t<info>" + XMLUtils.escapeXml(this.getDescription()) + "</info>");

        // Each tag is written one tab deeper than the taglib element.
        XMLUtils.writeElements(this.getTags(), pw, step + '\t');

        pw.println(step + "</taglib>");
    }

    public String getArchiveFileName()
    {
        return "META-INF/taglib.tld";
    }

    public String getDeploymentFileName()
    {
        return "orion-taglib.tld";
    }

    public String getDeploymentDirectoryName()
    {
        return "META-INF";
    }

    protected String getSchemaResource()
    {
        return "META-INF/web-jsptaglibrary_1_1.dtd";
    }

    public String getLibraryVersion()
    {
        return this.libraryVersion;
    }

    public void setLibraryVersion(String s)
    {
        this.libraryVersion = s;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public void addListener(String classname)
    {
        // Listener class names are only collected in this list and are not written back by
        // writeXml.
        if (this.listeners == null)
            this.listeners = new ArrayList();

        this.listeners.add(classname);
    }

    /**
     * Called from the constructor, so a new archive starts with JSP version 1.1, library version
     * 1.0 and an empty, non-null tag list.
     */
    private final void initDefaults()
    {
        this.requiredVersion = "1.1";
        this.libraryVersion = "1.0";
        this.tags = new ArrayList();
    }

    public TagLibraryArchive()
    {
        super(null);
        initDefaults();
    }

}
