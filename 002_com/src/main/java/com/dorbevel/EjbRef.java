/*
 * Holds one EJB reference from a deployment descriptor and moves it between XML and object form.
 * The node constructor walks the child elements of an ejb-ref or ejb-local-ref, hands each to
 * readSubtag, then checks the collected values as a whole; writeXml and printMapping write them
 * back out. The local flag, fixed at construction or via setLocal, decides which subtags
 * readSubtag accepts and which tag names writeXml emits, and compareTo uses it to order remote
 * refs ahead of local ones.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EjbRef  extends AbstractDescribable implements XmlWritable, Comparable, Cloneable
{
// name and description come from AbstractDescribable
  protected String homeName;
  protected String type;
  protected String remoteName;
  protected String ejbLink;
  /**
   * Set only through setLocation or parseLocation; printMapping writes it as the location
   * attribute, and writeXml never emits it.
   */
  protected String location;
  /**
   * True for an ejb-local-ref; selects local-home and local over home and remote, both when
   * parsing and when writing.
   */
  protected boolean local;

  public void setLocation(String value)
  {
    location = value;
  }

  public String getEjbLink()
  {
  	return ejbLink;
  }
  
  public String toString()
  {
    return "[ejb-ref: " + remoteName + ", " + homeName + ", " +type+", "+ejbLink+"]";
  }

  /** Creates new EjbRef */
  public EjbRef(String name, boolean local)
  {
    this.local=local;
    setClassName(name);

  }
	
  public EjbRef(Node ds,boolean local) throws InstantiationException
  {
    // Must be set before any child is read, because readSubtag consults it to accept or reject the
    // interface tags.
    this.local=local;
    NodeList nodes = ds.getChildNodes();
		
    int count = nodes.getLength();
    for (int i = 0; i < count; i++)
    {
      Node node = nodes.item(i);
      String name = node.getNodeName();

      // Nodes XMLUtils treats as ignorable are skipped so that only real subtags reach readSubtag,
      // which rejects any name it does not know.
      if (XMLUtils.isIgnorableNode(name))
        continue;

      readSubtag(name, node);
    }


    // The checks run only after all children are read, since the subtags may appear in any order;
    // a missing home is reported before a missing name.
    if (homeName == null)
      throw new InvalidEJBAssemblyException("home tag is missing from ejb-ref tag",null);

   if (getName() == null)
      throw new InvalidEJBAssemblyException("ejb-ref tag is missing ejb-ref-name tag",null);

    // homeName is non-null at this point, so a null remoteName just fails the match rather than
    // throwing.
    if(homeName.equals(remoteName))
      throw new InvalidEJBAssemblyException("ejb-ref tag '"+getName()+"' had equal home and remote tag values (is impossible)",null);

    if (type == null)
      throw new InvalidEJBAssemblyException("ejb-ref-type tag is missing from ejb-ref tag '"+getName()+"'",null);

    // An ejb-link is optional, but if the tag is present its text must not be empty.
    if (ejbLink!=null)
    {
    	if (ejbLink.equals(""))
    		throw new InvalidEJBAssemblyException("ejb-link defined with missing (empty) value for ejb-ref '"+getName()+"'",null);
    	
    }
  }

  public void setRemoteName(String src)
  {
    remoteName = src;
    firePropertyChanged("remoteName",remoteName,src);
  }

  public String getRemoteName()
  {
    return remoteName;
  }

  /**
   * Remote refs sort before local refs, as ejb-ref precedes ejb-local-ref in a descriptor, and refs
   * of the same kind are ordered by name. Any object that is not an EjbRef compares as -1.
   */
  public int compareTo(Object a)
  {
    /* remote refs always sort before local refs
     */

    if(!(a instanceof EjbRef))
      return -1;

    EjbRef rhs = (EjbRef) a;

    // a represents a local ref one,
    // and this does not
    if(rhs.local && !local)
      return -1;

    // a does not, and we do
    if(!rhs.local && local)
      return 1;

    // if both refer local, or both refer remote
    // return proper name compare value

    return getName().compareTo(rhs.getName());
  }

  public void setLocal(boolean value)
  {
    local=value;
  }

  public void setHomeName(String src)
  {
    homeName = src;
    firePropertyChanged("homeName",homeName,src);
  }

  public void setType(String src)
  {
    type = src;
    firePropertyChanged("type",null,src);
  }

  public String getHomeName()
  {
    return homeName;
  }

  public String getType()
  {
    return type;
  }

  /**
   * Builds the copy through the name constructor, then assigns the reference fields directly,
   * bypassing the setters so no property-change events fire.
   */
  public Object clone()
  {
    EjbRef res = new EjbRef(getName(),isLocal());
    res.homeName = homeName;
    res.remoteName = remoteName;
    res.type = type;
    res.ejbLink = ejbLink;
    res.location = location;
    return res;
  }

  public boolean isLocal()
  {
    return local;
  }
		
  public void writeXml(PrintWriter out,String indent)
  {
    // The element name is picked in priority order: a RemoteEjbNameRef writes ejb-entity-ref
    // whatever its local flag, otherwise local chooses ejb-local-ref over ejb-ref; the closing tag
    // repeats the same test.
    if(this instanceof RemoteEjbNameRef)
      out.println(indent+"<ejb-entity-ref>");
    else
    if (local)
      out.println(indent+"<ejb-local-ref>");
    else
      out.println(indent+"<ejb-ref>");

    if (getDescription()!=null)
      out.println(indent+"\t<description>"+XMLUtils.encode(getDescription())+"</description>");

    if(this instanceof RemoteEjbNameRef && ((RemoteEjbNameRef)this).getRemoteName()!=null)
      out.println(indent+"\t<remote-ejb-name>"+XMLUtils.encode(((RemoteEjbNameRef)this).getRemoteName())+"</remote-ejb-name>");

    // A RemoteEjbNameRef writes remote-ejb-name in place of ejb-ref-name.
    if (getName()!=null && !(this instanceof RemoteEjbNameRef))
      out.println(indent+"\t<ejb-ref-name>"+XMLUtils.encode(getName())+"</ejb-ref-name>");

    // The type is written without encoding and even when null, unlike the optional tags around it.
    out.println(indent+"\t<ejb-ref-type>"+type+"</ejb-ref-type>");

    // Example: a local ref with homeName Foo writes <local-home>Foo</local-home>, a remote one
    // <home>Foo</home>; remoteName follows the same pattern with local and remote.
    if (homeName!=null)
      out.println(indent+(local ? "\t<local-home>" : "\t<home>")+XMLUtils.encode(homeName)+(local ? "</local-home>" : "</home>"));
    if (remoteName!=null)
      out.println(indent+(local ? "\t<local>" : "\t<remote>")+XMLUtils.encode(remoteName)+(local ? "</local>" : "</remote>"));
    if (ejbLink!=null)
    	out.println(indent+"\t<ejb-link>"+XMLUtils.encode(ejbLink)+"</ejb-link>");
    if(this instanceof RemoteEjbNameRef)
      out.println(indent+"</ejb-entity-ref>");
    else
    if (local)
      out.println(indent+"</ejb-local-ref>");
    else
      out.println(indent+"</ejb-ref>");
  }

 	protected void readSubtag(String name, Node node) throws InstantiationException
 	{

      if (name.equals("description"))
      {
	  	setDescription(XMLUtils.getStringValue(node));
      }
      else
      if (name.equals("ejb-ref-name"))
      {
        setClassName(XMLUtils.getStringValue(node));
      }
      else
      if (name.equals("ejb-ref-type"))
      {	
        // Only the exact strings Entity and Session pass; the stored value is interned, so it is
        // the same instance as the matching string literal.
        String _t = XMLUtils.getStringValue(node);
        if (_t.equals("Entity") || _t.equals("Session"))
          type = _t.intern();
        else
          throw new InvalidEJBAssemblyException("Illegal ejb-ref-type value, ("+_t+") legal values are Entity and Session",null);
      }
      else
      if (name.equals("home"))
      {
        // Each of the four interface tags is accepted only for the matching kind of ref, so a
        // descriptor that mixes them fails at the first wrong tag.
        if (local)
          throw new InvalidEJBAssemblyException("'home' is not a valid subtag for an ejb-local-ref, use 'local-home' instead",null);
        else
          homeName = XMLUtils.getStringValue(node);
      }
      else
      if (name.equals("remote"))
      {
        if (local)
          throw new InvalidEJBAssemblyException("'remote' is not a valid subtag for an ejb-local-ref, use 'local' instead",null);
        else
          remoteName = XMLUtils.getStringValue(node);
      }
      else
      if (name.equals("local-home"))
      {
        if (!local)
          throw new InvalidEJBAssemblyException("'local-home' is not a valid subtag for an ejb-ref, use 'home' instead or switch to using an ejb-local-ref if you want a local reference",null);
        else
          homeName = XMLUtils.getStringValue(node);
      }
      else
      if (name.equals("local"))
      {
        if (!local)
          throw new InvalidEJBAssemblyException("'local' is not a valid subtag for an ejb-ref, use 'remote' instead or switch to using an ejb-local-ref if you want a local reference",null);
        else
          remoteName = XMLUtils.getStringValue(node);
      }
      else
      if (name.equals("ejb-link"))
      {
          // Stored as read, even when empty; the node constructor rejects the empty case after all
          // subtags are read.
          ejbLink = XMLUtils.getStringValue(node);
      }
      else
        throw new InvalidEJBAssemblyException("Unknown ejb-reference subtag: "+name,null);
  }

  public String getLink()
  {
    return ejbLink;
  }
  
  public void printMapping(PrintWriter out,String indent)
  {
    // Writes a single self-closing element; with neither name nor location set the output is just
    // <ejb-ref-mapping />.
    out.print(indent+"<ejb-ref-mapping");
    if (getName()!=null)
			out.print(" name=\""+XMLUtils.encode(getName())+"\"");
    if (location!=null)
			out.print(" location=\""+XMLUtils.encode(location)+"\"");

    out.println(" />");
  }

  public void setEjbLink(String value)
  {
    ejbLink = value;
    firePropertyChanged("link",ejbLink,value);
  }

  public void parseLocation(Node ds) throws InstantiationException
  {
    // Reads the location attribute of the given node, replacing any earlier value.
    location = XMLUtils.getAttributeValue(ds,"location");
  }

  public String getLocation()
  {
    return location;
  }

}
