/*
 * User account that is built from a DOM user element or in code, answers permission and membership
 * checks through its groups, and writes itself back as the same element. Identity, hashing and
 * ordering all go through username alone. Group changes are refused once the account is locked,
 * and password authentication fails while it is deactivated.
 */
package com.dorbevel;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.util.ObjectUtils;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DefaultUser implements User, XmlWritable, Comparable
{
  /**
   * Consulted to resolve group names while loading from XML and for the default groups in
   * isMemberOf.
   */
  public UserManager userManager;
  protected String realName;
  protected String description;
  public String username;
  protected String password;
  public Locale locale;
  /**
   * Stays null until the first addToGroup, so getGroups can return null.
   */
  public Set groups;
  protected boolean deactivated;
  protected boolean locked;
  public String certificateIssuer;
  public BigInteger certificateSerial;

  public void setRealName(String realName)
  {
    this.realName=realName;
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription(String description)
  {
    this.description=description;
  }

  /**
   * Only explicit groups are checked here; the manager's default groups, which isMemberOf does
   * count, grant nothing in this method.
   */
  public boolean hasPermission(Permission perm)
  {
    if (groups==null)
      return false;

    for (Iterator it=groups.iterator();it.hasNext();)
    {
      Group g=(Group) it.next();
      if (g.hasPermission(perm))
        return true;
    }
    return false;
  }

  public String toString ()
  {
    return username;
  }

  /**
   * Depends on username only, matching equals; username must be non-null or this throws
   * NullPointerException.
   */
  public int hashCode()
  {
    return username.hashCode();
  }

  public DefaultUser(UserManager userManager, String username)
  {
    this.userManager=userManager;
    this.username=username;
  }

  public DefaultUser(UserManager userManager, String username, String password)
  {
    this.userManager=userManager;
    this.username=username;
    this.password=password;
  }

  /**
   * Attributes are read first, then child elements, so a name, certificate-issuer or
   * certificate-serial-id child overrides the value taken from the matching attribute.
   */
  public DefaultUser(Node node, UserManager userManager) throws InstantiationException
  {
    this.userManager=userManager;

    this.username=XMLUtils.getAttribute(node,"username");
    // Falls back to the "name" attribute when "username" is absent.
    if (this.username==null)
      this.username=XMLUtils.getAttribute(node,"name");

    this.deactivated="true".equalsIgnoreCase(XMLUtils.getAttribute(node,"deactivated"));

    this.locale=ObjectUtils.toLocale(XMLUtils.getAttribute(node,"locale"));
    this.setRealName(XMLUtils.getAttribute(node,"realname"));

    this.certificateIssuer=XMLUtils.getAttribute(node,"certificate-issuer");

    String s=XMLUtils.getAttribute(node,"certificate-serial-id");
    // BigInteger parses the text as decimal; a non-numeric value throws NumberFormatException out
    // of the constructor.
    if (s!=null)
      this.certificateSerial=new BigInteger(s);

    this.setPassword(XMLUtils.getAttribute(node,"password"));

    // Checked after the attributes, so an element with neither username nor name fails here.
    if (this.username==null)
      throw new InstantiationException ("User's username was null");

    // Text and comment nodes have names such as "#text", match no branch and are skipped.
    NodeList entries=node.getChildNodes();
    for (int i=0;i<entries.getLength();i++)
    {
      Node e=entries.item(i);
      String name=e.getNodeName();
      if (name.equals("name"))
      {
        this.setRealName(XMLUtils.getStringValue(e));
      }
      else if (name.equals("description"))
      {
        this.setDescription(XMLUtils.getStringValue(e));
      }
      else if (name.equals("certificate-issuer"))
      {
        this.certificateIssuer=XMLUtils.getStringValue(e);
      }
      else if (name.equals("certificate-serial-id"))
      {
        this.certificateSerial=new BigInteger(XMLUtils.getStringValue(e));
      }
      else if (name.equals("group-membership"))
      {
        String groupname=XMLUtils.getAttribute(e,"group");
        if (groupname!=null)
        {
          // Group names the manager does not know are silently ignored.
          Group g=userManager.getGroup(groupname);
          if (g!=null)
            this.addToGroup(g);
        }
      }
    }

    // Read last so that addToGroup, which throws for locked users, still accepts the memberships
    // listed in the element.
    this.locked="true".equalsIgnoreCase(XMLUtils.getAttribute(node,"locked"));
  }

  public void setDeactivated(boolean b)
  {
    this.deactivated=b;
  }

  public void setLocked(boolean b)
  {
    this.locked=b;
  }

  public Locale getLocale ()
  {
    return locale;
  }

  public void setLocale (Locale locale)
  {
    this.locale=locale;
  }

  public void setPassword(String password)
  {
    this.password=password;
  }

  public String getPassword()
  {
    return this.password;
  }

  public String getCertificateIssuerDN()
  {
    return this.certificateIssuer;
  }

  public void addToGroup(Group group)
  {
    if (locked)
      throw new SecurityException("Cannot add locked user to group");
    if (groups==null)
      groups = new HashSet();
    groups.add(group);
  }

  public int compareTo(Object o)
  {
    // Any non-User sorts before this one; otherwise names compare as strings, e.g. "alice" before
    // "bob".
    if (!(o instanceof User))
      return -1;

    return this.username.compareTo(((User)o).getName());
  }

  public void setCertificate(String issuer, BigInteger serialnumber)
  {
    this.certificateIssuer = issuer;
    this.certificateSerial = serialnumber;
  }

  public void setCertificate(X509Certificate cert)
  {
    if (cert==null)
    {
      this.certificateIssuer=null;
      this.certificateSerial=null;
    }
    else
    {
      // Keeps the issuer DN string and serial number; a null certificate clears both.
      this.certificateIssuer=cert.getIssuerDN().getName();
      this.certificateSerial=cert.getSerialNumber();
    }
  }

  public BigInteger getCertificateSerial()
  {
    return this.certificateSerial;
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof DefaultUser))
      return false;
    return this.username.equals(((DefaultUser)o).username);
  }

  public String getName()
  {
    return this.username;
  }

  public boolean isMemberOf(Group group)
  {
    // Default groups of the manager count for every user, even one with no explicit groups.
    if (userManager.getDefaultGroups().contains(group))
      return true;
    if (groups==null)
      return false;

    return groups.contains(group);
  }

  public void removeFromGroup(Group group)
    throws UnsupportedOperationException
  {
    if (locked)
      throw new SecurityException("Cannot remove locked user from group");
    if (groups==null)
      return;
    groups.remove(group);
  }

  /**
   * The argument must be non-null; a deactivated account always fails, and a null stored password
   * never matches.
   */
  public boolean authenticate(String password)
  {
    return !deactivated && password.equals(this.password);
  }

  /**
   * Username, password, realname, locale, locked and deactivated go out as attributes;
   * description, certificate data and group memberships as child elements, the same names the XML
   * constructor reads.
   */
  public void writeXml(PrintWriter out, String indent)
  {
    out.write(indent+"<user username=\""+XMLUtils.escape(username)+"\"");
    if (password!=null)
      out.write(" password=\""+XMLUtils.escape(password)+"\"");

    if (realName!=null)
      out.print(" realname=\""+XMLUtils.escape(realName)+"\"");

    if (locale!=null)
    {
      // Locale("de","AT") is written as locale="de_AT"; Locale("fr") with an empty country as
      // locale="fr".
      String lang=locale.getLanguage();
      if (lang!=null)
      {
        out.write(" locale=\"");
        out.write(lang);
        if (locale.getCountry()!=null && locale.getCountry().length()>0)
        {
          out.write("_");
          out.write(locale.getCountry());
        }
        out.write("\"");
      }
    }

    if (locked)
    {
      out.write(" locked=\"true\"");
    }
    if (deactivated)
    {
      out.write(" deactivated=\"true\"");
    }

    out.println(">");

    if (description != null)
      out.println(indent+"\t<description>"+XMLUtils.escape(description)+"</description>");

    if (certificateIssuer != null)
      out.println(indent+"\t<certificate-issuer>"+XMLUtils.escape(certificateIssuer)+"</certificate-issuer>");
    // BigInteger prints in decimal, the form the constructor parses back.
    if (certificateSerial != null)
      out.println(indent+"\t<certificate-serial-id>"+certificateSerial+"</certificate-serial-id>");
    if (groups!=null && !groups.isEmpty())
    {
      for (Iterator it=groups.iterator();it.hasNext();)
      {
        Group g=(Group)it.next();
        out.println(indent+"\t<group-membership group=\""+ XMLUtils.escape(g.getName())+"\" />");
      }
    }
    out.println(indent+"</user>");
  }

  /**
   * Returns the internal set itself, or null when no group was ever added.
   */
  public Set getGroups()
  {
   return groups;
  }
}
