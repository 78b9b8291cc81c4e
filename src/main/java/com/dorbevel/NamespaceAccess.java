/*
 * Holds namespace access rules as two prefix maps, one for reading and one for writing, each
 * mapping a name root to a role. The XML constructor fills both maps from read-access and
 * write-access elements with parsed SecurityRole mappings. On first use, checkAccess replaces each
 * matched role with a RuntimeSecurityRole built from the user manager, so setUserManager must be
 * called before the first check. writeXml turns runtime roles back into role mappings, so both
 * forms are written out the same way.
 */
package com.dorbevel;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.RuntimeSecurityRole;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NamespaceAccess
{
  /**
   * This is used only when checkAccess first turns a parsed role into a runtime role.
   */
  private UserManager userManager;
  private PrefixMap readAccess;
  private PrefixMap writeAccess;

  /**
   * Reads the namespace-resource children of e into map and skips comment nodes. Any other tag, a
   * missing root attribute or a missing security-role-mapping child aborts with
   * InstantiationException.
   */
  protected void parseAccessRules(Node e, PrefixMap map)
    throws InstantiationException
  {
    NodeList nl = e.getChildNodes();
    if (nl == null) return;
    for (int i = 0; i < nl.getLength(); i++) {
      // e is reused for the child and then for its mapping node, while nl keeps the child list.
      e = nl.item(i);
      String name = e.getNodeName();
      if (XMLUtils.isCommentName(name)) continue;
      if (!name.equals("namespace-resource")) {
        throw new InstantiationException(new StringBuffer().append("Unknown tag: ").append(name).toString());
      }

      String root = XMLUtils.getAttribute(e, "root");

      if (root == null) {
        throw new InstantiationException("namespace-resource tag with missing 'root' attribute");
      }

      // Every rule gets a role with the same fixed name; only its mapping differs.
      SecurityRole securityRole = new SecurityRole("<jndi-user-role>");

      e = XMLUtils.getChildNode(e, "security-role-mapping");

      if (e == null) {
        throw new InstantiationException("namespace-resource tag with missing security-role-mapping subtag");
      }

      securityRole.parseMapping(e);

      // A repeated root replaces the earlier role, because PrefixMap.put overwrites equal keys.
      map.put(root, securityRole);
    }
  }

  public boolean canRead(String key, User user, AddressContainer address)
  {
    return checkAccess(this.readAccess, key, user, address);
  }

  public boolean canWrite(String key, User user, AddressContainer address)
  {
    return checkAccess(this.writeAccess, key, user, address);
  }

  /**
   * Finds the longest stored root that key starts with. No match means no access; for example, key
   * a/x with only root b/ configured returns false.
   */
  public boolean checkAccess(PrefixMap map, String key, User user, AddressContainer address)
  {
    Object entry = map.get(key);

    if (entry == null) return false;

    if ((entry instanceof SecurityRole))
    {
      HashSet roles = new HashSet();
      roles.add((SecurityRole)entry);

      RuntimeSecurityRole rsr = new RuntimeSecurityRole(this.userManager, roles);

      // Storing under the matched root replaces the value in place, so later checks for any key
      // under that root reuse the runtime role.
      map.put(map.findKey(key), rsr);

      return rsr.impliesUser(user, address);
    }
    return ((RuntimeSecurityRole)entry).impliesUser(user, address);
  }

  public void writeXml(PrintWriter writer, String indent)
    throws IOException
  {
    writer.println(new StringBuffer().append(indent).append("<namespace-access>").toString());

    writer.println(new StringBuffer().append(indent).append("\t<read-access>").toString());
    writeRules(writer, new StringBuffer().append(indent).append("\t\t").toString(), this.readAccess);
    writer.println(new StringBuffer().append(indent).append("\t</read-access>").toString());

    writer.println(new StringBuffer().append(indent).append("\t<write-access>").toString());
    writeRules(writer, new StringBuffer().append(indent).append("\t\t").toString(), this.writeAccess);
    writer.println(new StringBuffer().append(indent).append("\t</write-access>").toString());

    writer.println(new StringBuffer().append(indent).append("</namespace-access>").toString());
  }

  protected void writeRules(PrintWriter writer, String indent, PrefixMap map) throws IOException
  {
    for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry)it.next();
      writer.println(new StringBuffer().append(indent).append("<namespace-resource root=\"").append(XMLUtils.escapeXml(entry.getKey().toString())).append("\">").toString());

      SecurityRole securityRole = null;

      // A runtime role is converted back to a role mapping from its implies-all flag and its
      // groups' and users' names.
      if (!(entry.getValue() instanceof SecurityRole))
      {
        RuntimeSecurityRole rsr = (RuntimeSecurityRole)entry.getValue();

        securityRole = new SecurityRole(null, rsr.impliesAll());

        Iterator groupsIt = rsr.getGroups().iterator();
        Iterator usersIt = rsr.getUsers().iterator();

        while (groupsIt.hasNext()) {
          securityRole.addGroup(((Group)groupsIt.next()).getName());
        }

        while (usersIt.hasNext())
          securityRole.addUser(((User)usersIt.next()).getName());
      }
      else {
        securityRole = (SecurityRole)entry.getValue();
      }

      securityRole.writeRoleMapping(writer, new StringBuffer().append(indent).append('\t').toString());

      writer.println(new StringBuffer().append(indent).append("</namespace-resource>").toString());
    }
  }

  public void setUserManager(UserManager userManager)
  {
    this.userManager = userManager;
  }

  public PrefixMap getReadAccess() {
    return this.readAccess;
  }

  public PrefixMap getReadRules() {
    return this.readAccess;
  }

  public PrefixMap getWriteAccess() {
    return this.writeAccess;
  }

  public void setReadAccess(PrefixMap readAccess) {
    this.readAccess = readAccess;
  }

  public void setWriteAccess(PrefixMap writeAccess)
  {
    this.writeAccess = writeAccess;
  }

  private final void initMaps()
  {
    this.readAccess = new PrefixMap();
    this.writeAccess = new PrefixMap();
  }

  public NamespaceAccess()
  {
    initMaps();
  }

  /**
   * Only read-access and write-access children are accepted. Each fills the matching map, and
   * repeated sections add to it.
   */
  public NamespaceAccess(Node e) throws InstantiationException {
    initMaps();

    NodeList nl = e.getChildNodes();

    if (nl == null) return;
    for (int i = 0; i < nl.getLength(); i++) {
      e = nl.item(i);
      String name = e.getNodeName();
      if (XMLUtils.isCommentName(name)) continue;
      if (name.equals("read-access")) {
        parseAccessRules(e, this.readAccess);
      } else {
        if (!name.equals("write-access")) {
          throw new InstantiationException(new StringBuffer().append("Unknown tag: ").append(name).toString());
        }

        parseAccessRules(e, this.writeAccess);
      }
    }
  }
}
