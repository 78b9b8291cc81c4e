/*
 * Holds one bean reference read from an ejb-ref or ejb-local-ref descriptor element. The Node
 * constructor sends every child for which _dob is false to parseElement, which subclasses override
 * to add tags, and then checks that the required values are present. The local flag decides
 * whether home/remote or local-home/local tags are accepted and written, while the same home and
 * remote fields hold either pair. _fy writes the reference back as descriptor XML, and _yub and
 * _ytb read and write its location mapping.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EJBReference extends AbstractDescribable
    implements _na, Comparable, Cloneable
{

    public EJBReference(String name, boolean local)
    {
        this.local = local;
        _ba(name);
    }

    public EJBReference(Node n, boolean local)
        throws InstantiationException
    {
        this.local = local;
        // parseElement is overridable and is called here, before any subclass constructor body or
        // field initializer runs.
        NodeList nl = n.getChildNodes();
        for(int i = 0; i < nl.getLength(); i++)
        {
            Node child = nl.item(i);
            String nodeName = child.getNodeName();
            if(!XMLUtils._dob(nodeName))
                parseElement(nodeName, child);
        }

        // Checks run in this order, so a reference missing both home and name reports the missing
        // home; remote may be null, in which case the equality test is false.
        if(home == null)
            throw new InvalidEJBAssemblyException("home tag is missing from ejb-ref tag", null);
        if(_av() == null)
            throw new InvalidEJBAssemblyException("ejb-ref tag is missing ejb-ref-name tag", null);
        if(home.equals(remote))
            throw new InvalidEJBAssemblyException("ejb-ref tag '" + _av() + "' had equal home and remote tag values (is impossible)", null);
        if(type == null)
            throw new InvalidEJBAssemblyException("ejb-ref-type tag is missing from ejb-ref tag '" + _av() + "'", null);
        // An ejb-link element is optional, but one whose text is empty is rejected.
        if(link != null && link.equals(""))
            throw new InvalidEJBAssemblyException("ejb-link defined with missing (empty) value for ejb-ref '" + _av() + "'", null);
        else
            return;
    }

    protected void parseElement(String nodeName, Node node)
        throws InstantiationException
    {
        // Any tag not listed here throws, so a subclass must handle its own tags before delegating
        // to this method.
        if(nodeName.equals("description"))
            _by(XMLUtils.getStringValue(node));
        else
        if(nodeName.equals("ejb-ref-name"))
            _ba(XMLUtils.getStringValue(node));
        else
        if(nodeName.equals("ejb-ref-type"))
        {
            // Only the exact, case-sensitive strings 'Entity' and 'Session' are accepted, and the
            // stored value is interned.
            String value = XMLUtils.getStringValue(node);
            if(!value.equals("Entity") && !value.equals("Session"))
                throw new InvalidEJBAssemblyException("Illegal ejb-ref-type value, (" + value + ") legal values are Entity and Session", null);
            type = value.intern();
        } else
        if(nodeName.equals("home"))
        {
            // home and remote are accepted only for non-local references, and local-home and local
            // only for local ones; both pairs store into the same home and remote fields.
            if(local)
                throw new InvalidEJBAssemblyException("'home' is not a valid subtag for an ejb-local-ref, use 'local-home' instead", null);
            home = XMLUtils.getStringValue(node);
        } else
        if(nodeName.equals("remote"))
        {
            if(local)
                throw new InvalidEJBAssemblyException("'remote' is not a valid subtag for an ejb-local-ref, use 'local' instead", null);
            remote = XMLUtils.getStringValue(node);
        } else
        if(nodeName.equals("local-home"))
        {
            if(!local)
                throw new InvalidEJBAssemblyException("'local-home' is not a valid subtag for an ejb-ref, use 'home' instead or switch to using an ejb-local-ref if you want a local reference", null);
            home = XMLUtils.getStringValue(node);
        } else
        if(nodeName.equals("local"))
        {
            if(!local)
                throw new InvalidEJBAssemblyException("'local' is not a valid subtag for an ejb-ref, use 'remote' instead or switch to using an ejb-local-ref if you want a local reference", null);
            remote = XMLUtils.getStringValue(node);
        } else
        if(nodeName.equals("ejb-link"))
            link = XMLUtils.getStringValue(node);
        else
            throw new InvalidEJBAssemblyException("Unknown ejb-reference subtag: " + nodeName, null);
    }

    public void setRemote(String remote)
    {
        // The old value is captured before assignment so that _do receives both the previous and
        // the new value under the key 'remoteName'.
        String old = this.remote;
        this.remote = remote;
        _do("remoteName", old, remote);
    }

    public void setHome(String home)
    {
        String old = this.home;
        this.home = home;
        _do("homeName", old, home);
    }

    public String getLink()
    {
        return link;
    }

    public void setType(String type)
    {
        String old = this.type;
        this.type = type;
        _do("type", old, type);
    }

    public void setLink(String link)
    {
        String old = this.link;
        this.link = link;
        _do("link", old, link);
    }

    public void _ytb(PrintWriter out, String indent)
    {
        // Writes a single self-closing ejb-ref-mapping element; the name and location attributes
        // are omitted when null.
        out.print(indent + "<ejb-ref-mapping");
        if(_av() != null)
            out.print(" name=\"" + XMLUtils._fz(_av()) + "\"");
        if(location != null)
            out.print(" location=\"" + XMLUtils._fz(location) + "\"");
        out.println(" />");
    }

    public void _yub(Node n)
        throws InstantiationException
    {
        // Only location is taken from the mapping node; the other fields keep the values parsed
        // from the descriptor.
        location = XMLUtils._gc(n, "location");
    }

    public void _fy(PrintWriter out, String indent)
    {
        // Entity references use their own tag and emit remote-ejb-name from getRemote() in place
        // of ejb-ref-name; otherwise local picks ejb-local-ref over ejb-ref.
        if(this instanceof EJBEntityReference)
            out.println(indent + "<ejb-entity-ref>");
        else
        if(local)
            out.println(indent + "<ejb-local-ref>");
        else
            out.println(indent + "<ejb-ref>");
        if(_bu() != null)
            out.println(indent + "\t<description>" + XMLUtils._fz(_bu()) + "</description>");
        if((this instanceof EJBEntityReference) && ((EJBEntityReference)this).getRemote() != null)
            out.println(indent + "\t<remote-ejb-name>" + XMLUtils._fz(((EJBEntityReference)this).getRemote()) + "</remote-ejb-name>");
        if(_av() != null && !(this instanceof EJBEntityReference))
            out.println(indent + "\t<ejb-ref-name>" + XMLUtils._fz(_av()) + "</ejb-ref-name>");
        out.println(indent + "\t<ejb-ref-type>" + type + "</ejb-ref-type>");
        // local switches the tag names; example: a local reference with home 'a.BHome' is written
        // as <local-home>a.BHome</local-home>, which parseElement accepts only when local is true.
        if(home != null)
            out.println(indent + (local ? "\t<local-home>" : "\t<home>") + XMLUtils._fz(home) + (local ? "</local-home>" : "</home>"));
        if(remote != null)
            out.println(indent + (local ? "\t<local>" : "\t<remote>") + XMLUtils._fz(remote) + (local ? "</local>" : "</remote>"));
        if(link != null)
            out.println(indent + "\t<ejb-link>" + XMLUtils._fz(link) + "</ejb-link>");
        if(this instanceof EJBEntityReference)
            out.println(indent + "</ejb-entity-ref>");
        else
        if(local)
            out.println(indent + "</ejb-local-ref>");
        else
            out.println(indent + "</ejb-ref>");
    }

    public String getLocation()
    {
        return location;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public String getRemote()
    {
        return remote;
    }

    public String getHome()
    {
        return home;
    }

    public String getLinkName()
    {
        return link;
    }

    public String getType()
    {
        return type;
    }

    public boolean isLocal()
    {
        return local;
    }

    public void setLocal(boolean v)
    {
        local = v;
    }

    public int compareTo(Object o)
    {
        // Any non-EJBReference argument gives -1. Non-local references sort before local ones, and
        // names are compared only within the same kind; example: a non-local 'ejb/Z' compared to a
        // local 'ejb/A' gives -1.
        if(!(o instanceof EJBReference))
            return -1;
        EJBReference er = (EJBReference)o;
        if(er.local && !local)
            return -1;
        if(!er.local && local)
            return 1;
        else
            return _av().compareTo(er._av());
    }

    public Object clone()
    {
        // Built through the name constructor rather than super.clone, so the copy is always a
        // plain EJBReference, even when this is an EJBEntityReference.
        EJBReference nu = new EJBReference(_av(), isLocal());
        nu.home = home;
        nu.remote = remote;
        nu.type = type;
        nu.link = link;
        nu.location = location;
        return nu;
    }

    public String toString()
    {
        return "[ejb-ref: " + remote + ", " + home + ", " + type + ", " + link + "]";
    }

    /**
     * Holds the home or local-home value, depending on local.
     */
    protected String home;

    /**
     * 'Entity' or 'Session' when parsed from a descriptor; setType does not check the value.
     */
    protected String type;

    /**
     * Holds the remote or local value, depending on local.
     */
    protected String remote;

    protected String link;

    /**
     * Set from a mapping node by _yub or through setLocation, and written by _ytb.
     */
    protected String location;

    protected boolean local;
}
