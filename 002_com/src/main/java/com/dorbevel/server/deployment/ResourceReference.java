/*
 * Models a resource reference from a deployment descriptor in two parts: the standard resource-ref
 * element, parsed by the Node constructor and written by _fy, and a server-specific mapping
 * element, parsed by _yub and written by _ytb. The mapping either builds a JMS queue, topic or
 * connection factory directly into the inherited value field, or records a lookup-context whose
 * JNDI location and environment are kept in contextAttributes. _vo resolves the resource, doing
 * the JNDI lookup on first use when only a lookup context was given and caching the result.
 */
package com.dorbevel.server.deployment;

import com.dorbevel._lr;
import com.dorbevel._lt;
import com.dorbevel._na;
import com.dorbevel.server.jms.DorbevelQueue;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelXAQueueConnectionFactory;
import com.dorbevel.server.jms.DorbevelXATopicConnectionFactory;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourceReference extends ResourceEnvironmentReference implements _na
{
  /**
   * Holds the lookup-context environment plus the context's own location under the key
   * context-location, which _vo and _ytb strip out before use; null when no lookup-context tag was
   * parsed.
   */
  protected Hashtable contextAttributes;
  protected boolean containerAuthentication;
  /**
   * Defaults to shareable, so a resource-ref without res-sharing-scope is shareable, and _fy
   * writes the scope only for the unshareable case.
   */
  protected boolean shareable = true;
  // 2 = true, 1 = false, 0 = unspecified
  protected byte containerManagedTransactions;

  public ResourceReference(String name, String type, boolean cauth)
    throws InstantiationException
  {
    super(name, type);
    containerAuthentication = cauth;
  }

  public ResourceReference(Node n)
    throws InstantiationException
  {
    NodeList l = n.getChildNodes();

    if (l != null)
    {
      for (int i = 0; i < l.getLength(); i++)
      {
        Node nn = l.item(i);
        String name = nn.getNodeName();
        if( XMLUtils._dob( name ) )
          continue;
        String value = XMLUtils.getStringValue(nn);

        if (name.equals("res-ref-name"))
          _ba(value);
        else if (name.equals("description"))
          _by(value);
        else if (name.equals("res-type"))
          type = value;
        else if (name.equals("res-auth"))
          containerAuthentication = "Container".equalsIgnoreCase(value);
        else if( name.equals("res-sharing-scope") ) {
          if( "Shareable".equals(value) )
            shareable = true;
          else if( "Unshareable".equals(value) )
            shareable = false;
          else {
            throw new InstantiationException(
              "Illegal res-sharing-scope value: '"+value
              +"' for resource-ref"+(_av()==null?"":" '"+_av()+"'")
              +", legal values are 'Shareable' and 'Unshareable'");
          }
        } else
          throw new InstantiationException("Unknown resource-ref tag: " + name);
      }
    }

    if (_av() == null)
      throw new InstantiationException("resource-ref tag with missing res-ref-name subtag");

    if (type == null)
      throw new InstantiationException("resource-ref tag with missing res-type subtag");		
  }

  public String     getLocation()    { return location; }
  public String     getType()        { return type; }

  public boolean isContainerAuthentication()
  {
    return containerAuthentication;
  }

  public void setLocation(String l)
  {
    String old = location;
    location = l;
    _do("location", old, l);
  }
  
  public void setType(String t)
  {
    String old = type;
    type = t;
    _do("type", old, t);
  }

  public void _fy(PrintWriter w, String ind)
  {
    w.println(ind+"<resource-ref>");
    if( _bu()!=null )
      w.println(ind+"	<description>"+XMLUtils._fz(_bu())+"</description>");
    if( _av()!=null )
      w.println(ind+"	<res-ref-name>"+XMLUtils._fz(_av())+"</res-ref-name>"); 
    else
      w.println(ind+"	<res-ref-name>unnamed</res-ref-name>");
    
    // A missing type is written as javax.sql.DataSource and a missing name as unnamed, so the
    // output always has both res-ref-name and res-type.
    if (type != null)
      w.println(ind+"	<res-type>"+XMLUtils._fz(type)+"</res-type>");
    else
      w.println(ind+"	<res-type>javax.sql.DataSource</res-type>");

    w.println(
      ind+"	<res-auth>"+
      (containerAuthentication?"Container":"Application")+
      "</res-auth>"
    );
    
    if( !shareable ) {
      w.println(ind+"	<res-sharing-scope>Unshareable</res-sharing-scope>");
    }

    w.println(ind+"</resource-ref>");
  }  

  /**
   * Reads the mapping element in two steps. First come the location and
   * container-managed-transactions attributes; for example "false" stores 1, and an absent
   * attribute leaves the field as it was. Then each child element is handled: lookup-context goes
   * to parseLookupContext, and every other name goes to parseResourceMapping, which rejects
   * unknown tags.
   */
  public void _yub(Node n) throws InstantiationException{
    location = XMLUtils._gc(n,"location");
    String v = XMLUtils._gc(n,"container-managed-transactions");
    if (v!=null) {
      if (v.equals("true")) {
        containerManagedTransactions = 2;
      }
      else if (v.equals("false")) {
        containerManagedTransactions = 1;
      }
      else if (v.equals("unspecified")) {
        containerManagedTransactions = 0;
      }
      else {
        throw new InstantiationException(
          "Illegal 'container-managed-transactions' attribute value: '"+v
          +"', legal values are 'true', 'false', and 'unspecified'"
        );
      }
    }
    NodeList l = n.getChildNodes();
    if (l!=null) {
      for (int i = 0; i < l.getLength(); i++) {
        Node nn = l.item(i);
        String name = nn.getNodeName();
        if (!XMLUtils._dob(name)) {
          if (name.equals("lookup-context")) {
            parseLookupContext(nn);
          }
          else {
            parseResourceMapping(name,nn);
          }
        }
      }
    }
  }

  /**
   * Collects the context location and each context-attribute name/value pair into one map, then
   * replaces contextAttributes with a Hashtable copy; an attribute missing its name or value, or
   * any other subtag, aborts the parse.
   */
  protected void parseLookupContext(Node n) throws InstantiationException {
    String contextLocation = XMLUtils._gc(n,"location");
    if (contextLocation==null) {
      throw new InstantiationException(
        "Missing 'location' attribute in lookup-context tag"
      );
    }
    Map attribs = new HashMap();
    attribs.put("context-location",contextLocation);
    NodeList l = n.getChildNodes();
    if (l!=null) {
      for (int i = 0; i < l.getLength(); i++) {
        Node nn = l.item(i);
        String name = nn.getNodeName();
        if (!XMLUtils._dob(name)) {
          if (name.equals("context-attribute")) {
            String attrName = XMLUtils._gc(nn,"name");
            String attrValue = XMLUtils._gc(nn,"value");
            if (attrName==null)
              throw new InstantiationException(
                "Missing name attribute in context-attribute tag"
              );
            if (attrValue==null)
              throw new InstantiationException(
                "Missing value attribute in context-attribute tag"
              );
            attribs.put(attrName,attrValue);
          }
          else {
            throw new InstantiationException(
              "Illegal lookup-context subtag: "+name
            );
          }
        }
      }
    }
    contextAttributes = new Hashtable(attribs);
  }

  /**
   * Each recognised subtag builds its JMS object from the element and stores it in value, so a
   * later subtag replaces an earlier one; an UnknownHostException is rethrown as
   * InstantiationException carrying the host message.
   */
  protected void parseResourceMapping(String name, Node n) throws InstantiationException {
    try {
      if( name.equals("queue-connection-factory") )
        value = new DorbevelXAQueueConnectionFactory(new _lr(n),null);
      else if( name.equals("topic-connection-factory") )
        value = new DorbevelXATopicConnectionFactory(new _lt(n),null);
      else if( name.equals("queue") )
        value = new DorbevelQueue(n,null);
      else if( name.equals("topic") )
        value = new DorbevelTopic(n,null);
      else
        throw new InstantiationException(
          "Unknown resource-ref-mapping subtag: "+name
        );
    } catch (UnknownHostException e) {
      throw new InstantiationException(
        "Unknown host in resource-ref-mapping tag: "+e.getMessage()
      );
    }
  }

  /**
   * Writes the mapping back in the form _yub reads. With a lookup context the element gets a body
   * and location is not written; otherwise it is self-closing with an optional location. The
   * transactions attribute is left out for 0, the unspecified state.
   */
  public void _ytb(PrintWriter w, String ind) {
    w.print(ind+"<resource-ref-mapping name=\""+XMLUtils._fz(_av())+"\"");
    if( containerManagedTransactions!=0 ) {
      w.print(" container-managed-transactions=\"");
      w.print(transactionsToString(containerManagedTransactions));
      w.print("\"");
    }
    if( contextAttributes != null ) {
      w.println(">");
      w.println(ind+"	<lookup-context location=\""+
        XMLUtils._fz((String)contextAttributes.get("context-location"))+"\">"
      );
      // A trimmed copy keeps the context location, already written as the lookup-context
      // attribute, from being repeated as a context-attribute.
      Map attrs = new HashMap(contextAttributes);
      attrs.remove("context-location");
      XMLUtils._jmb(
        attrs,"context-attribute",w,"name","value",ind+"		"
      );
      w.println(ind+"	</lookup-context>");
      w.println(ind+"</resource-ref-mapping>");
    }
    else {
      if (location != null)
      {
        w.print(" location=\""+XMLUtils._fz(location)+"\"");
      }
      w.println(" />");
    }
  }

  public void setContainerAuthentication(boolean b)
  {
    boolean old = containerAuthentication;
    containerAuthentication = b;
    _do("containerAuthentication", old ? Boolean.TRUE : Boolean.FALSE, b ? Boolean.TRUE : Boolean.FALSE);
  }

  /**
   * Returns value directly, which may be null, when it is already set or no lookup context exists.
   * Otherwise it builds an InitialContext from a copy of contextAttributes with context-location
   * removed, looks up that location and stores the result in value, so later calls skip the
   * lookup. A NamingException becomes an InstantiationException naming the resource.
   */
  public Object _vo() throws InstantiationException
  {
    Object result;

    if (contextAttributes != null && value == null)
    {
      Hashtable hash = new Hashtable(contextAttributes);

      String contextLocation = (String)hash.remove("context-location");

      try
      {
        InitialContext context = new InitialContext(hash);

        result = context.lookup(contextLocation);

        value = result;
      }
      catch (NamingException e)
      {
        throw new InstantiationException("Error accessing lookup-context for resource '" + _av() + "': " + e);
      }
    }
    else
      result = value;

    return result;
  }

  public String toString() {
    return _av()+" (type "+type+")";
  }

  public byte _nf() {
    return containerManagedTransactions;
  }
  
  /**
   * Inverse of the byte encoding: 2 gives true, 1 gives false, and 0 or any other number, say 7,
   * gives unspecified.
   */
  public static String transactionsToString(int v) {
    switch (v) {
      case 2:
        return "true";
      case 1:
        return "false";
      default:
        return "unspecified";
    }
  }
}
