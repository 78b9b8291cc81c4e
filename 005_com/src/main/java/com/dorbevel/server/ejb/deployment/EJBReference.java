/*
 * Models one EJB reference from a deployment descriptor, in remote (ejb-ref) or local
 * (ejb-local-ref) form as chosen by the local flag. The Node constructor hands each non-comment
 * child element to parseSubtag and then validates the collected values. writeTo serializes the
 * reference back to descriptor XML. writeRefMapping and parseLocation handle a separate
 * name-to-location mapping kept in the location field. Instances sort remote-first and then by
 * name, and clone copies the parsed values into a new plain EJBReference.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.TextPageWriter;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EJBReference extends AbstractDescribable implements TextPageWriter, Comparable, Cloneable {
    /**
     * Holds the value of either the home or the local-home tag, depending on the local flag.
     */
    protected String home;
    protected String type;
    /**
     * Holds the value of either the remote or the local tag, depending on the local flag.
     */
    protected String remote;
    protected String link;
    /**
     * Decides which subtags parseSubtag accepts and which tag names writeTo emits.
     */
    protected boolean local;
    /**
     * Set only by parseLocation and written only by writeRefMapping, not by writeTo.
     */
    protected String location;

    public EJBReference(String name, boolean local) {
        this.local = local;
        this.setName(name);
    }

    public EJBReference(Node node, boolean local) throws InstantiationException {
        this.local = local;

        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Node subNode = nodes.item(i);
            String sname = subNode.getNodeName();
            if (!XMLUtils.isComment(sname))
                this.parseSubtag(sname, subNode);
        }

        // The checks run after every child has been parsed, so subtag order in the descriptor does
        // not matter.
        if (this.home == null)
            throw new InvalidEJBAssemblyException("home tag is missing from ejb-ref tag", null);

        if (this.getName() == null)
            throw new InvalidEJBAssemblyException("ejb-ref tag is missing ejb-ref-name tag", null);

        // When remote is absent this comparison is false, so a reference may give only a home
        // value.
        if (this.home.equals(this.remote))
            throw new InvalidEJBAssemblyException("ejb-ref tag '" + this.getName() + "' had equal home and remote tag values (is impossible)", null);

        if (this.type == null)
            throw new InvalidEJBAssemblyException("ejb-ref-type tag is missing from ejb-ref tag '" + this.getName() + "'", null);

        // ejb-link is optional, but when present it must not be empty.
        if (this.link != null && this.link.equals(""))
            throw new InvalidEJBAssemblyException("ejb-link defined with missing (empty) value for ejb-ref '" + this.getName() + "'", null);
    }

    protected void parseSubtag(String name, Node node) throws InstantiationException {

        if (name.equals("description")) {
            this.setDescription(XMLUtils.getStringValue(node));
        } else if (name.equals("ejb-ref-name")) {
            this.setName(XMLUtils.getStringValue(node));
        } else if (name.equals("ejb-ref-type")) {
            String type = XMLUtils.getStringValue(node);
            // The match is case-sensitive, so a value such as "entity" is rejected.
            if (!type.equals("Entity") && !type.equals("Session"))
                throw new InvalidEJBAssemblyException("Illegal ejb-ref-type value, (" + type + ") legal values are Entity and Session", null);

            // Interning makes equal type strings share one instance.
            this.type = type.intern();
        } else if (name.equals("home")) {
            // Each form accepts only its own tag names: for a local reference, local-home fills
            // home and local fills remote, while home and remote are rejected.
            if (this.local)
                throw new InvalidEJBAssemblyException("'home' is not a valid subtag for an ejb-local-ref, use 'local-home' instead", null);

            this.home = XMLUtils.getStringValue(node);
        } else if (name.equals("remote")) {
            if (this.local)
                throw new InvalidEJBAssemblyException("'remote' is not a valid subtag for an ejb-local-ref, use 'local' instead", null);

            this.remote = XMLUtils.getStringValue(node);
        } else if (name.equals("local-home")) {
            if (!this.local)
                throw new InvalidEJBAssemblyException("'local-home' is not a valid subtag for an ejb-ref, use 'home' instead or switch to using an ejb-local-ref if you want a local reference", null);

            this.home = XMLUtils.getStringValue(node);
        } else if (name.equals("local")) {
            if (!this.local)
                throw new InvalidEJBAssemblyException("'local' is not a valid subtag for an ejb-ref, use 'remote' instead or switch to using an ejb-local-ref if you want a local reference", null);

            this.remote = XMLUtils.getStringValue(node);
        } else if (name.equals("ejb-link")) {
            this.link = XMLUtils.getStringValue(node);
        } else
            throw new InvalidEJBAssemblyException("Unknown ejb-reference subtag: " + name, null);
    }

    public String getLink() {
        return this.link;
    }

    /**
     * Writes a self-closing element and adds only the attributes that are set, with values
     * XML-escaped.
     */
    public void writeRefMapping(PrintWriter p, String tabs) {
        p.print(tabs + "<ejb-ref-mapping");
        if (this.getName() != null)
            p.print(" name=\"" + XMLUtils.escapeXml(this.getName()) + "\"");

        if (this.location != null)
            p.print(" location=\"" + XMLUtils.escapeXml(this.location) + "\"");

        p.println(" />");
    }

    public void parseLocation(Node node) throws InstantiationException {
        // Overwrites location with the node's location attribute, so a later call replaces an
        // earlier mapping.
        this.location = XMLUtils.getAttributeValue(node, "location");
    }

    public void writeTo(PrintWriter p, String tabs) {
        // The subclass test comes first, so an entity reference gets its own element whatever the
        // local flag says.
        if (this instanceof EJBEntityReference)
            p.println(tabs + "<ejb-entity-ref>");
        else if (this.local)
            p.println(tabs + "<ejb-local-ref>");
        else
            p.println(tabs + "<ejb-ref>");

        if (this.getDescription() != null)
            p.println(tabs + "\t<description>" + XMLUtils.escapeXml(this.getDescription()) + "</description>");

        // An entity reference writes its remote value as remote-ejb-name, and the ejb-ref-name
        // element is left out for it.
        if (this instanceof EJBEntityReference && ((EJBEntityReference) this).getRemote() != null)
            p.println(tabs + "\t<remote-ejb-name>" + XMLUtils.escapeXml(((EJBEntityReference) this).getRemote()) + "</remote-ejb-name>");

        if (this.getName() != null && !(this instanceof EJBEntityReference))
            p.println(tabs + "\t<ejb-ref-name>" + XMLUtils.escapeXml(this.getName()) + "</ejb-ref-name>");

        p.println(tabs + "\t<ejb-ref-type>" + this.type + "</ejb-ref-type>");

        // Tag names mirror the parse mapping, so the output parses back with the same local flag.
        if (this.home != null)
            p.println(tabs + "\t<" + (this.local ? "local-home" : "home") + ">" + XMLUtils.escapeXml(this.home) + "</" + (this.local ? "local-home" : "home") + ">");

        if (this.remote != null)
            p.println(tabs + "\t<" + (this.local ? "local" : "remote") + ">" + XMLUtils.escapeXml(this.remote) + "</" + (this.local ? "local" : "remote") + ">");

        if (this.link != null)
            p.println(tabs + "\t<ejb-link>" + XMLUtils.escapeXml(this.link) + "</ejb-link>");

        if (this instanceof EJBEntityReference)
            p.println(tabs + "</ejb-entity-ref>");
        else if (this.local)
            p.println(tabs + "</ejb-local-ref>");
        else
            p.println(tabs + "</ejb-ref>");
    }

    public String getLocation() {
        return this.location;
    }

    public String getRemote() {
        return this.remote;
    }

    public String getHome() {
        return this.home;
    }

    public String getType() {
        return this.type;
    }

    public boolean isLocal() {
        return this.local;
    }

    /**
     * Non-local references sort before local ones, and names decide ties; for example, remote "b"
     * precedes local "a", and remote "a" precedes remote "b". Any object that is not an
     * EJBReference compares as -1.
     */
    public int compareTo(Object o) {
        if (!(o instanceof EJBReference))
            return -1;

        EJBReference ref = (EJBReference) o;
        if (ref.local && !this.local)
            return -1;

        if (!ref.local && this.local)
            return 1;

        return this.getName().compareTo(ref.getName());
    }

    /**
     * Builds the copy through the name constructor, then copies each parsed field across.
     */
    public Object clone() {
        EJBReference ref = new EJBReference(this.getName(), this.isLocal());
        ref.home = this.home;
        ref.remote = this.remote;
        ref.type = this.type;
        ref.link = this.link;
        ref.location = this.location;
        return ref;
    }

    public String toString() {
        return "[ejb-ref: " + this.remote + ", " + this.home + ", " + this.type + ", " + this.link + "]";
    }
}
