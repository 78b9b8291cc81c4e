/*
 * Describes a JavaMail session: its location, optional username and password, and a Properties set
 * that holds the SMTP host under mail.smtp.host. The DOM constructor reads the attributes and
 * child elements into these fields, writeXml writes them back, and createSession builds a Session
 * from the properties. The PropertyMap methods read and change the same Properties object returned
 * by getProperties, and the setters fire property-change events. clone gives the copy its own
 * Properties table.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.PropertyMap;
import com.dorbevel.PasswordAuthenticator;
import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.mail.PasswordAuthentication;
import javax.mail.Session;

import org.w3c.dom.NodeList;

/**
 * Adapter object to create a mail sessions out of it
 * 
 */

public class MailSessionInfo 
extends AbstractDescribable
implements XmlWritable, Serializable, PropertyMap, Cloneable
{
  public static final long serialVersionUID = 4676534322L;

  private String location;
  private String username;
  private String password;
  private Properties properties;

  public String getLocation()
  {
    return location;
  }

  /**
   * An authenticator is attached only when a username is set; the password may then be null.
   */
  public Session createSession()
  {
    PasswordAuthenticator pa = null;
    if (username != null)
    {
    	pa =  new PasswordAuthenticator(new PasswordAuthentication(username, password));
    } 

    return Session.getInstance( properties, pa );
  }

  public void writeXml(PrintWriter out, String prefix)
  {
    out.print(prefix + "<mail-session");

    if (location != null)
      out.print(" location=\"" + XMLUtils.escapeXml(location) + '"');

    // The SMTP host is written as an attribute, and the loop below skips its key so it is not
    // written twice.
    String smtpHost =  this.properties.getProperty("mail.smtp.host");
    if (smtpHost != null)
      out.print(" smtp-host=\"" + XMLUtils.escapeXml(smtpHost) + '"');

    if (username != null)
      out.print(" username=\"" + XMLUtils.escapeXml(username) + '"');

    if (password != null)
      out.print(" password=\"" + XMLUtils.escapeXml(password) + '"');

    out.println(">");

    if (this.getDescription() != null && this.getDescription().length() > 0)
      out.println(prefix + "\t<description>" + XMLUtils.escapeXml(getDescription()) + "</description>");

    // Writes every other property as a property element, in the iteration order of the Properties
    // table.
    for (Iterator entries= this.properties.entrySet().iterator(); entries.hasNext();)
    {
      Map.Entry entry = (Map.Entry) entries.next();
      if (entry.getKey().toString().equals("mail.smtp.host"))
        continue; // skip smtp host property, it is already written as attribute above.
      
      out.println( prefix + "\t<property name=\"" + XMLUtils.escapeXml( entry.getKey().toString() ) + 
        "\" value=\"" + XMLUtils.escapeXml( entry.getValue().toString() ) + "\" />" );
    }

    out.println(prefix + "</mail-session>");
  }


  public String toString()
  {
    if (location != null)
      return location;
    else
      return "<unknown mail-session>";
  }

  public Iterator iteratePropertyNames()
  {
    return properties.keySet().iterator();
  }

  public String getProperty(String name)
  {
    return properties.getProperty(name);
  }

  public void setProperty(String name, String value)
  {
    // The event carries the previous value, or null when the name was new.
    Object oldValue = properties.setProperty(name, value);
    firePropertyChange( "properties", oldValue, value );
  }

  public void removeProperty(String name)
  {
    // An event fires only when a value was actually removed.
    Object oldValue = properties.remove(name);
    if ( oldValue != null )
    	firePropertyChange( "properties", oldValue, null );
  }

  public Properties getProperties()
  {
    return properties;
    
  }
  

  /**
   * Returns a fresh sorted set of four suggested JavaMail keys, independent of which properties
   * are set.
   */
  public Set getPropertyNames()
  {
    Set result = new TreeSet();

    result.add("mail.from");

    result.add("mail.transport.protocol");
    
    result.add("mail.smtp.from");
    result.add("mail.smtp.host");
    
    return result;
  }

  /**
   * The superclass clone shares fields, so the properties are copied into a new table; this keeps
   * later setProperty calls on either object from affecting the other.
   */
  public Object clone()
  {
    try
    {
      MailSessionInfo newInfo= (MailSessionInfo) super.clone();
      if (this.properties != null)
      {
        newInfo.properties= new Properties();
        newInfo.properties.putAll(properties);
      }
      return newInfo;
    }
    catch(CloneNotSupportedException e)
    {
      return null;
    }
  }

  private final void initProperties()
  {
    this.properties= new Properties();
  }

  public MailSessionInfo(String location, Properties properties)
  {
    initProperties();
    this.location= location;
    // The given Properties object replaces the empty one from initProperties and is used as is, so
    // later changes through either reference are seen by both.
    this.properties= properties;
  }

  public MailSessionInfo(org.w3c.dom.Node loc)
  {
    initProperties();
    this.location = XMLUtils.getAttribute(loc, "location");
    String smtpHost = XMLUtils.getAttribute(loc, "smtp-host");

    this.username = XMLUtils.getAttribute(loc, "username");
    this.password = XMLUtils.getAttribute(loc, "password");

    if (smtpHost != null)
      properties.setProperty("mail.smtp.host", smtpHost);

    NodeList nl= loc.getChildNodes();
    if(nl != null)
      for(int i = 0; i < nl.getLength(); i++)
      {
        org.w3c.dom.Node nd = nl.item(i);
        String name = nd.getNodeName();
        // Child elements are read after the smtp-host attribute, so an smtp-host child element
        // overrides the attribute.
        if (name.equals("smtp-host"))
          properties.setProperty("mail.smtp.host", XMLUtils.getStringValue(nd));
        else if(name.equals("description"))
          setDescription(XMLUtils.getStringValue(nd));
        else if (name.equals("property"))
        {
          // Property elements without a name or value attribute are ignored.
          String propertyName = XMLUtils.getAttribute(nd, "name");
          String propertyValue = XMLUtils.getAttribute(nd, "value");
          if(propertyName != null && propertyValue != null)
          {
            // A later property element with the same name replaces the earlier one.
            properties.put(propertyName, propertyValue);
          }
        }
      }
  }
}
