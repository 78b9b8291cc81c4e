/*
 * Holds one user account in memory: name, password, real name, locale, certificate identity, group
 * memberships and the locked and deactivated flags. The Node constructor reads these from an XML
 * user element, and writeXml writes them back under matching attribute and element names, so the
 * two must change together. Group membership drives hasPermission, which grants a permission when
 * any joined group grants it, while isMemberOf also counts the manager's default groups. Equality,
 * hashing and ordering rest on the name alone. The locked flag blocks group changes, so the XML
 * constructor sets it last, after its own group additions.
 */
package com.dorbevel;

import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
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

/**
 * The default user is a simple class for simple evaluations.
 *
 */
public class DefaultUser
  implements User
  , XmlWritable
  , Comparable
{
  /**
   * Supplies the default groups for isMemberOf and resolves group names while the XML constructor
   * reads memberships.
   */
  public UserManager userManager;
  protected String  realName;
  public String  description;
  public String  name;
  protected String  password;
  public Locale  locale;
  /**
   * Created only by the first addToGroup call and null until then, so every reader checks for null
   * first.
   */
  public Set        groups;
  protected boolean   deactivated;
  protected boolean   locked;
  
  /**
   * The distinguished name from the user's X509 certificate.
   */
  public String  certificateIssuer;

  /**
   * The serial number from the user's X509 certificate.
   */
  public BigInteger certificateSerial;

  
  public String getDescription() {
    return description;
  }

  public void setPassword(String password) {
    this.password=password;
  }

  public String getName() {
    return name;
  }

  /**
   * A deactivated user fails whatever the password; otherwise the given text must equal the stored
   * password exactly, case included, and with no stored password any non-null input fails.
   */
  public boolean authenticate(String iPassword) {
    if ( deactivated )  return false;
    return iPassword.equals(password);
  }

  /**
   * Constructs a defaultUser with the given name.
   */
  public DefaultUser(UserManager userManager, String username) {
    this.userManager = userManager;
    this.name = username;
  }

  /**
   * Constructs a defaultUser with the given name and password.
   */
  public DefaultUser(UserManager userManager, String username, String password) {
    this.userManager = userManager;
    this.name = username;
    this.password=password;
  }


  /**
   * Set the real name.
   *
   *  @param newRealName proposed real name
   */
  public void setRealName(String newRealName) {
    realName = newRealName;
  }

  public void setDescription(String desc) {
    description = desc;
  }

  /**
   * Add this user to the specified group.
   *
   * @param group the group
   */
  public void addToGroup(Group group) {
    // Group changes are refused while locked, which is why the XML constructor sets locked only
    // after adding groups.
    if ( locked )
      throw new SecurityException("Cannot add locked user to group");
    
    if (groups == null)
      groups = new HashSet();

    // Set semantics make adding a group that is already present a no-op.
    groups.add(group);
  }

  public void removeFromGroup(Group group)
    throws UnsupportedOperationException
  {
    if ( locked )
      throw new SecurityException("Cannot remove locked user from group");
    
    // With no group ever added there is nothing to remove.
    if (groups == null    ) return;
    groups.remove(group);
  }

  /**
   * Get the password
   *  @return password or null if none
   */
  public String getPassword() {
    return password;
  }

  /**
   * Create a hashcode
   *
   * @return the hashcode
   */
  public int hashCode() {
    // Hash and equality use only the name, so two users with the same name are equal whatever
    // their other fields hold; the XML constructor refuses a null name.
    return name.hashCode();
  }

  /**
   * Test equality.
   *
   * @param compare object to compare to
   * @return  true for equals
   */
  public boolean equals(Object compare) {
    if (!(compare instanceof DefaultUser))
      return false;

    DefaultUser test = (DefaultUser) compare;

    return name.equals(test.name);
  }

  /**
   * Test authorization (permission).
   *
   * @param jp required permission
   * @return  true for authorized
   */
  public boolean hasPermission(Permission jp) {
    if (groups ==   null ) return false;
    // Grants as soon as one joined group grants; the manager's default groups are not consulted
    // here, unlike in isMemberOf.
    for ( Iterator i = groups.iterator(); i.hasNext(); ) {
      if ( ((Group) i.next()).hasPermission(jp) )
        return true;
    }
    return false;
  }

  /**
   * Test the group membership of the user.
   *
   *  @param group proposed group
   */
  public boolean isMemberOf(Group group) {
    // Default groups count as membership for every user, even one that has no groups of its own.
    if (userManager.getDefaultGroups().contains(group)) {
      return true;
    }

    if (groups == null)
      return false;

    return groups.contains(group);
  }

  /**
   * To string
   *
   * @return the string
   */
  public String toString() {
    return name;
  }

  public void writeXml(PrintWriter out, String indent) {
    // Text values pass through escapeXml so quotes and angle brackets in names or passwords cannot
    // break the attribute.
    out.write(indent + "<user username=\"" + XMLUtils.escapeXml(name) + '"');
    if (password != null)
      out.write(" password=\"" + XMLUtils.escapeXml(password) + '"');
    if (realName != null)
      out.print(" realname=\"" + XMLUtils.escapeXml(realName) + '"');

    if (locale != null) {
      String l = locale.getLanguage();

      if (l != null) {
        out.write(" locale=\"");
        out.write(l);
        // The country is added after an underscore only when non-empty: language en with country
        // US gives locale="en_US", with no country just "en".
        if (locale.getCountry() != null && locale.getCountry().length() > 0) {
          out.write("_");
          out.write(locale.getCountry());
        }
        out.write("\"");
      }
    }
    
    if ( locked )
      out.write(" locked=\"true\"");
    if ( deactivated )
      out.write(" deactivated=\"true\"");

    // The start tag is always closed with > and a separate end tag follows, so the element is
    // never self-closing.
    out.println(">");
    if (description != null) {
      out.println(indent + '\t' + "<description>" + XMLUtils.escapeXml(description) + "</description>");
    }
       

    if (certificateIssuer != null)
      out.println(indent + '\t' + "<certificate-issuer>" + XMLUtils.escapeXml(certificateIssuer) + "</certificate-issuer>");
    if (certificateSerial != null)
      out.println(indent + '\t' + "<certificate-serial-id>" + certificateSerial + "</certificate-serial-id>");
    // Memberships are written by group name, which the constructor turns back into groups through
    // userManager.getGroup.
    if (groups != null) {
      if (!groups.isEmpty()) {
        for (Iterator iter = groups.iterator(); iter.hasNext(); )
          out.println(indent + '\t' + "<group-membership group=\"" + XMLUtils.escapeXml(((Group) iter.next()).getName()) + "\" />");
      }
    }
    out.println(indent + "</user>");
  }

  public Locale getLocale() {
    return locale;
  }

  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  public BigInteger getCertificateSerial() {
    return certificateSerial;
  }

  public String getCertificateIssuerDN() {
    return certificateIssuer;
  }

  public void setCertificate(String issuerDN, BigInteger serialNumber) {
    this.certificateIssuer = issuerDN;
    this.certificateSerial = serialNumber;
  }

  /**
   * A null certificate clears both fields; otherwise the issuer DN name and serial number are
   * taken from the certificate.
   */
  public void setCertificate(X509Certificate cert) {
    if (cert == null) {
      this.certificateIssuer = null;
      this.certificateSerial = null;
    } else {
      this.certificateIssuer = cert.getIssuerDN().getName();
      this.certificateSerial = cert.getSerialNumber();
    }
  }

  public void setDeactivated(boolean d)
  {
    deactivated = d;
  }
  
  public void setLocked(boolean l)
  {
    locked = l;
  }
  
  /**
   * Orders by name against any User; anything that is not a User gives -1.
   */
  public int compareTo(Object that)
  {
    if (!(that instanceof User)) {
      return -1;
    }
    return name.compareTo(((User) that).getName());
  }

  /**
   * Returns the groups this user belongs to, or null if none were added.
   */
  public Set getGroups() {
    return groups;
        }
  /**
   * Constructs a user.
   *
   */
  public DefaultUser(Node node, UserManager userManager)
  throws InstantiationException {
    this.userManager = userManager;

    // The username attribute wins; name is read only as a fallback.
    name = XMLUtils.getAttribute(node, "username");

    if (name == null)
      name = XMLUtils.getAttribute(node, "name");

    // Any value other than true in any case, including a missing attribute, leaves the user
    // active.
    deactivated = "true".equalsIgnoreCase(XMLUtils.getAttribute(node, "deactivated"));
    locale      = ValueUtils.stringToLocale(XMLUtils.getAttribute(node, "locale"));

    setRealName(XMLUtils.getAttribute(node, "realname"));

    certificateIssuer = XMLUtils.getAttribute(node, "certificate-issuer");

    String id = XMLUtils.getAttribute(node, "certificate-serial-id");
    // new BigInteger throws NumberFormatException for text that is not a decimal integer, which
    // aborts construction.
    if (id != null)
      certificateSerial = new BigInteger(id);

    setPassword(XMLUtils.getAttribute(node, "password"));

    // Checked only after all attributes are read, so a missing name surfaces here.
    if (name == null)
      throw new InstantiationException("User's username was null");

    // Read the child elements
    NodeList nl = node.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      String nodeName = n.getNodeName();

      // Child elements are read after attributes and override them: a name child replaces the
      // realname attribute, and certificate children replace the matching attributes.
      if (nodeName.equals("name")) {
        setRealName(XMLUtils.getStringValue(n));
      } else

      if (nodeName.equals("description")) {
        setDescription(XMLUtils.getStringValue(n));
      } else

      if (nodeName.equals("certificate-issuer")) {
        certificateIssuer = XMLUtils.getStringValue(n);
      } else

      if (nodeName.equals("certificate-serial-id")) {
        certificateSerial = new BigInteger(XMLUtils.getStringValue(n));
      } else


      if (nodeName.equals("group-membership")) {
        String sn = XMLUtils.getAttribute(n, "group");

        if (sn != null) {
          // A group name the manager does not know is skipped rather than failing construction.
          Group group = userManager.getGroup(sn);

          if (group != null)
            addToGroup(group);
        }
      }
    }
    
    // Set last so that addToGroup above does not throw while memberships of a stored locked user
    // are restored.
    locked = "true".equalsIgnoreCase(XMLUtils.getAttribute(node, "locked"));
  }

}
