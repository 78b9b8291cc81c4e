/*
 * Holds one EJB reference, parsed from its XML element or built in code, and writes it back as
 * XML. The Node constructor sets the local flag first, passes each non-comment child to
 * parseSubtag, and then checks that the required values are present. writeXml rebuilds the
 * element, and the local flag picks the same tag names that parseSubtag accepted. writeMapping
 * writes a separate ejb-ref-mapping element, and loadLocation reads its location attribute. The
 * remote, home, type and link setters fire property change events, while setLocation and setLocal
 * do not.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One ejb-ref or ejb-local-ref. The local flag decides which subtags are legal. For local
 * references, `home` and `remote` hold the local-home and local values.
 */
public class EJBReference extends AbstractDescribable implements XmlWritable, Comparable, Cloneable {
    /**
     * Filled by either home or local-home. The Node constructor rejects a reference that ends up
     * with no value here.
     */
    protected String home;
    /**
     * When parsed, this is an interned "Entity" or "Session". setType stores any string as given.
     */
    protected String type;
    protected String remote;
    protected String link;
    /**
     * Comes from the ejb-ref-mapping element, not from the reference element itself.
     */
    protected String location;

    /**
     * Fixed before parsing, but setLocal can change it later, which changes the tag names writeXml
     * emits.
     */
    protected boolean local;

    /**
     * Any subtag not listed here causes an InvalidEJBAssemblyException.
     */
    protected void parseSubtag(String tagName, Node n)
            throws InstantiationException {
        if (tagName.equals("description")) {
            setDescription(XMLUtils.getStringValue(n));
        }
        else if (tagName.equals("ejb-ref-name")) {
            setName(XMLUtils.getStringValue(n));
        }
        else if (tagName.equals("ejb-ref-type")) {
            String v = XMLUtils.getStringValue(n);
            // Only these two exact values are accepted.
            if (v.equals("Entity") || v.equals("Session")) {
                // Interning makes equal type strings share one instance.
                type = v.intern();
            }
            else {
                throw new InvalidEJBAssemblyException("Illegal ejb-ref-type value, (" +
                        v + ") legal values are Entity and Session", null);
            }
        }
        else if (tagName.equals("home")) {
            // home and local-home both write to `home`, so the local flag alone decides which tag
            // name is legal. If a tag repeats, the later value overwrites the earlier one.
            if (local) {
                throw new InvalidEJBAssemblyException("'home' is not a valid subtag for an ejb-local-ref, use 'local-home' instead",
                    null);
            }
            home = XMLUtils.getStringValue(n);
        }
        else if (tagName.equals("remote")) {
            // remote and local share the `remote` field in the same way that home and local-home
            // share `home`.
            if (local) {
                throw new InvalidEJBAssemblyException("'remote' is not a valid subtag for an ejb-local-ref, use 'local' instead",
                    null);
            }
            remote = XMLUtils.getStringValue(n);
        }
        else if ( tagName.equals("local-home")) {
            if (!local) {
                throw new InvalidEJBAssemblyException("'local-home' is not a valid subtag for an ejb-ref, use 'home' instead or switch to using an ejb-local-ref if you want a local reference",
                        null);
            }
            home = XMLUtils.getStringValue(n);
        }
        else if ( tagName.equals("local")) {
            if (!local) {
                throw new InvalidEJBAssemblyException("'local' is not a valid subtag for an ejb-ref, use 'remote' instead or switch to using an ejb-local-ref if you want a local reference",
                        null);
            }
            remote = XMLUtils.getStringValue(n);
        }

        else if (tagName.equals("ejb-link")) {
            // An empty value is accepted here and rejected later, in the Node constructor.
            link = XMLUtils.getStringValue(n);
        }
        else {
            // Anything not matched above lands here, because comment nodes are filtered out before
            // this method is called.
            throw new InvalidEJBAssemblyException("Unknown ejb-reference subtag: " + tagName, null);
        }
    }

    public void setRemote(String remote) {
        String old = this.remote;
        this.remote = remote;
        // Listeners receive "remoteName", not the field name "remote". setHome likewise uses
        // "homeName".
        firePropertyChange("remoteName", old, remote);
    }

    public void setHome(String home) {
        String old = this.home;
        this.home = home;
        firePropertyChange("homeName", old, home);
    }

    /**
     * Returns the same value as getLink.
     */
    public String getLinkTarget() {
        return link;
    }

    public void setType(String type) {
        String old = this.type;
        this.type = type;
        firePropertyChange("type", old, type);
    }

    public void setLink(String link) {
        String old = this.link;
        this.link = link;
        firePropertyChange("link", old, link);
    }

    /**
     * Writes a self-closing element. The name and location attributes are each left out when null,
     * and loadLocation reads location back from the same attribute.
     */
    public void writeMapping(PrintWriter printWriter, String string) {
        printWriter.print( string + "<ejb-ref-mapping");

        if (getName6() != null) {
            printWriter.print(" name=\"" +XMLUtils.escapeXml( getName6() ) + '"');
        }

        if (location != null) {
            printWriter.print(" location=\"" + XMLUtils.escapeXml(location) + '"' );
        }
        printWriter.println(" />");
    }

    /**
     * location stays null when the mapping has no location attribute.
     */
    public void loadLocation(Node ejbRefMapping) throws InstantiationException{
        location = XMLUtils.getAttribute(ejbRefMapping, "location");
    }

    /**
     * The element name is chosen in this order: entity reference, then local, then plain ejb-ref.
     * Entity references write remote-ejb-name and leave out ejb-ref-name.
     */
    public void writeXml(PrintWriter printWriter, String string) {
        // Each instanceof test applies to any subclass instance of EJBEntityReference, which
        // writes ejb-entity-ref whatever its local flag is.
        if ( this instanceof EJBEntityReference ) {
            printWriter.println( string + "<ejb-entity-ref>");
        }
        else if (local) {
            printWriter.println( string + "<ejb-local-ref>");
        }
        else {
            printWriter.println( string + "<ejb-ref>");
        }

        if (getDescription() != null) {
            printWriter.println( string + "\t<description>" +
                    XMLUtils.escapeXml( getDescription() ) + "</description>");
        }

        if ( this instanceof EJBEntityReference ) {
            if ( ((EJBEntityReference)this).getRemote() != null ) {
                printWriter.println( string + "\t<remote-ejb-name>" +
                                XMLUtils.escapeXml( ((EJBEntityReference)this).getRemote() ) +
                                    "</remote-ejb-name>");
            }
        }

        if ( getName6() != null && !( this instanceof EJBEntityReference ) ) {
            printWriter.println( string + "\t<ejb-ref-name>" + XMLUtils.escapeXml( getName6() ) + "</ejb-ref-name>");
        }

        // Unlike the other values, type is written without a null check or escaping.
        printWriter.println( string + "\t<ejb-ref-type>" + type + "</ejb-ref-type>");

        if (home != null) {
            // Example: a local reference whose home is "FooHome" writes
            // <local-home>FooHome</local-home>.
            printWriter.println( string + (local ? "\t<local-home>" : "\t<home>") + XMLUtils.escapeXml( home ) + (local ? "</local-home>" : "</home>"));
        }

        if (remote != null) {
            printWriter.println( string + (local ? "\t<local>" : "\t<remote>") + XMLUtils.escapeXml( remote ) + (local ? "</local>" : "</remote>"));
        }

        if (link != null) {
            printWriter.println( string + "\t<ejb-link>" + XMLUtils.escapeXml( link ) + "</ejb-link>");

        }

        if ( this instanceof EJBEntityReference ) {
            printWriter.println( string + "</ejb-entity-ref>");
        }
        else if (local) {
            printWriter.println( string + "</ejb-local-ref>");
        }
        else {
            printWriter.println( string + "</ejb-ref>");
        }
    }
    
    public String getLocation() {
        return location;
    }

    /**
     * Unlike setRemote, setHome, setType and setLink, this setter fires no property change event.
     */
    public void setLocation(String location) {
        this.location = location;
    }

    public String getRemote() {
        return remote;
    }
    public String getHome() {
        return home;
    }
    public String getLink() {
        return link;
    }
    public String getType() {
        return type;
    }

    public boolean isLocal() {
        return local;
    }
    /**
     * Only changes how later writeXml calls name the element and its tags. Values already parsed
     * are not checked again.
     */
    public void setLocal(boolean local) {
        this.local = local;
    }

    /**
     * Orders non-local references before local ones, then by name. Any non-EJBReference compares
     * as smaller. A null name on either side throws a NullPointerException.
     */
    public int compareTo(Object o) {
        if ( !(o instanceof EJBReference ) ) {
            return -1;
        }
        EJBReference ref = (EJBReference) o;
        // Example: comparing a non-local "ejb/B" against a local "ejb/A" returns -1, so the
        // non-local one sorts first despite its name.
        if ( ref.local && !this.local ) {
            return -1;
        }
        if ( !ref.local && this.local) {
            return 1;
        }

        // Both references are on the same side here, so the order is plain String order, for
        // example "ejb/Account" before "ejb/Order".
        return getName6().compareTo(ref.getName6());
    }

    /**
     * Always returns a plain EJBReference, even for a subclass. Only the name, the local flag and
     * the five string fields are copied.
     */
    public Object clone() {
        // Uses the name-and-flag constructor, so no validation runs on the copy.
        EJBReference ref = new EJBReference( getName6(), isLocal() );
        ref.home = home;
        ref.remote = remote;
        ref.type = type;
        ref.link = link;
        ref.location = location;
        return ref;
    }
    public String toString() {
        return "[ejb-ref: " + remote + ", " + home + ", " + type + ", " + link +']';
    }

    /**
     * Runs none of the checks the Node constructor makes, so home, type and link may stay null
     * until set.
     */
    public EJBReference( String name, boolean local ) {
        super();
        this.local = local;
        setName( name );
    }
    public EJBReference(Node ejbReference, boolean local) throws InstantiationException {
        // Must be set before the loop, because parseSubtag checks local to reject home/remote
        // versus local-home/local.
        this.local = local;
        NodeList nl = ejbReference.getChildNodes();
        // No null check is made on the child list here.
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            String name = n.getNodeName();

            if (XMLUtils.isCommentName(name)) {
                continue;
            }
            // parseSubtag is protected, so a subclass can override it to accept more tags.
            parseSubtag(name, n);
        }

        // Checked only after all subtags are read. A local reference therefore needs local-home,
        // since that tag fills `home`.
        if (home == null) {
            throw new InvalidEJBAssemblyException("home tag is missing from ejb-ref tag", null);
        }
        if (getName6() == null) {
            throw new InvalidEJBAssemblyException("ejb-ref tag is missing ejb-ref-name tag", null);
        }
        // A missing remote never triggers this check, because equals(null) is false.
        if (home.equals(remote)) {
            // Example: home "app.CartHome" with remote "app.CartHome" is rejected, while a
            // distinct remote such as "app.Cart" passes.
            throw new InvalidEJBAssemblyException("ejb-ref tag '" + getName6() + "' had equal home and remote tag values " +
                    "(is impossible)", null);
        }
        if (type == null) {
            throw new InvalidEJBAssemblyException("ejb-ref-type tag is missing from ejb-ref tag '" + getName6() + '\'', null);
        }

        // An absent ejb-link is allowed. A present but empty one is rejected.
        if (link != null && link.equals("")) {
            throw new InvalidEJBAssemblyException("ejb-link defined with missing (empty) value for ejb-ref '" + getName6() + '\'', null);
        }
    }
}
