/*
 * Keeps the users and groups of a security realm in two name-keyed maps, filled from a principals
 * XML file and written back out as XML. init reads the "path" property and loads that file, and
 * parseDeploymentNode sends "users" and "groups" elements to loaders that build DefaultUser and
 * SecurityGroup entries and reject duplicate names. Lookups search the local maps first and then
 * an optional parent manager, so managers can be chained. Most map access synchronizes on the map
 * object itself rather than on the manager.
 */
package com.dorbevel.server;

import com.dorbevel.DefaultUser;
import com.dorbevel.ReflectionCodeUtils;
import com.dorbevel.SecurityGroup;
import com.dorbevel.security.Group;
import com.dorbevel.security.User;
import com.dorbevel.security.UserManager;
import com.dorbevel.server.rmi.RMIPermission;
import com.dorbevel.xml.XMLConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.Permission;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUserManager extends XMLConfig implements UserManager {
  /**
   * Group name to SecurityGroup; created empty by the constructor and locked by lookups, paging,
   * counting and writing.
   */
  protected Map groups;
  /**
   * Cached by getAnonymousUser on first call and not reset by clearAttributes.
   */
  protected User anonymousUser;
  /**
   * Fallback for every lookup except getAdminUser; null means this manager stands alone.
   */
  protected UserManager parent;
  protected Map users;

  public void setParent(UserManager newParent) {
    this.parent = newParent;
  }

  /**
   * The file path becomes a URL before loading, and any IOException is rethrown as an
   * InstantiationException that keeps only its message.
   */
  public void init(Properties properties) throws InstantiationException {
    String principals = properties.getProperty("path");

    if (principals == null)
      throw new InstantiationException("Missing 'path' property, required for XMLUserManager");

    try {
      load(new File(principals).toURL());
    } catch (IOException e) {
      throw new InstantiationException("Error reading configuration '" + principals + "': " + e.getMessage());
    }
  }

  public User createUser(String name, String password) {
    // getUser also searches the parent, so a name that exists only in a parent manager is rejected
    // too.
    if (getUser(name) != null) {
      throw new IllegalArgumentException("User '" + name + "' already exists");
    }
    DefaultUser user = new DefaultUser(this, name, password);

    synchronized (users) {
      users.put(name, user);
    }

    return user;
  }

  /**
   * Removes only from the local map by name; a user held by the parent is left alone and false is
   * returned.
   */
  public boolean remove(User user) {
    synchronized (users) {
      return users.remove(user.getName()) != null;
    }
  }

  protected void parseDeploymentNode(Node node) throws InstantiationException {
    String cur = node.getNodeName();
    if (cur.equals("users")) {
      loadUsers(node);
    } else if (cur.equals("groups")) {
      loadGroups(node);
    } else {
      super.parseDeploymentNode(node);
    }
  }

  /**
   * Clears both maps without taking their locks.
   */
  public void clearAttributes() {
    groups.clear();
    users.clear();
  }

  protected void loadUsers(Node node) throws InstantiationException {
    NodeList children = node.getChildNodes();
    for (int each = 0; each < children.getLength(); each++) {
      Node child = children.item(each);

      if (child.getNodeName().equals("user")) {
        loadUser(child);
      }
    }
  }

  protected void loadGroups(Node node) throws InstantiationException {
    NodeList children = node.getChildNodes();

    for (int each = 0; each < children.getLength(); each++) {
      Node child = children.item(each);

      if (child.getNodeName().equals("group")) {
        loadGroup(child);
      }
    }
  }

  protected void loadUser(Node node) throws InstantiationException {
    DefaultUser user = new DefaultUser(node, this);

    // Unlike createUser, this duplicate check looks only at the local map, not at the parent.
    if (users.containsKey(user.getName())) {
      throw new InstantiationException("Duplicate user: " + user.getName() + " in " + getRootUrl());
    }

    users.put(user.getName(), user);
  }

  protected void loadGroup(Node node) throws InstantiationException {
    SecurityGroup group = new SecurityGroup(XMLUtils.getAttribute(node, "name"));
    // A group whose name comes back null is skipped without any error.
    if (group.getName() == null) {
      return;
    }

    NodeList children = node.getChildNodes();

    for (int each = 0; each < children.getLength(); each++) {
      Node child = children.item(each);
      String name = child.getNodeName();

      if (name.equals("description")) {
        group.setDescription(XMLUtils.getStringValue(child));
      } else if (name.equals("permission")) {
        String permName = XMLUtils.getAttribute(child, "name");

        // The permission name comes from the name attribute, or from the element's text when that
        // attribute is absent.
        if (permName == null) {
          permName = XMLUtils.getStringValue(child);
        }

        if (permName != null) {
          // Two names are matched ignoring case, so "RMI:Login" gives RMIPermission("login"); any
          // other name is instantiated as a class, and a null result or an object that is not a
          // Permission is quietly dropped.
          if (permName.equalsIgnoreCase("administration")) {
            group.addPermission(AdministrationPermission.ADMINISTRATION);
          } else if (permName.equalsIgnoreCase("rmi:login")) {
            group.addPermission(new RMIPermission("login"));
          } else {
            try {
              Permission permission = (Permission) ReflectionCodeUtils.newInstanceOrNull(permName, getClass().getClassLoader());

              if (permission != null) {
                group.addPermission(permission);
              }
            } catch (ClassCastException e) {
            }
          }
        }
      }
    }

    // The duplicate check runs after the children are parsed, so an error in a permission cannot
    // hide a duplicate name.
    if (groups.containsKey(group.getName())) {
      throw new InstantiationException("Duplicate group: " + group.getName() + " in " + getRootUrl());
    }

    // The default attribute matches "true" in any case; addDefaultGroup does nothing here, so only
    // the group's own flag records it.
    if ("true".equalsIgnoreCase(XMLUtils.getAttribute(node, "default"))) {
      addDefaultGroup(group.getName());
      group.setDefault(true);
    }

    groups.put(group.getName(), group);
  }

  /**
   * @return the anonymous user, taken from the parent manager if there is one
   */
  public User getAnonymousUser() {
    // With a parent, the parent's anonymous user is cached once; without one, a locked "guest"
    // user is made and also put into the users map, replacing any "guest" entry already there.
    if (anonymousUser == null) {
      if (parent != null) {
        anonymousUser = parent.getAnonymousUser();
      } else {
        // No parent manager: create a locked guest user
        DefaultUser u = new DefaultUser(this, "guest");
        u.setLocked(true);
        this.anonymousUser = u;
        if (users != null) {
          users.put("guest", anonymousUser);
        }
      }
    }
    return anonymousUser;
  }

  /**
   * Returns the local group if present, otherwise the parent's answer, otherwise null.
   */
  public Group getGroup(String name) {
    if (groups != null) {
      synchronized (groups) {
        Group g = (Group) groups.get(name);
        if (g != null)
          return g;
      }
    }

    if (parent != null) {
      return parent.getGroup(name);
    }

    return null;
  }

  public User getUser(String name) {
    if (users != null) {
      synchronized (users) {
        DefaultUser user = (DefaultUser) users.get(name);
        if (user != null)
          return user;
      }
    }

    if (parent != null) {
      return parent.getUser(name);
    }

    return null;
  }

  /**
   * Returns the first local user holding the administration permission in HashMap iteration order,
   * so with several admins the choice is not fixed; the parent is not asked.
   */
  public User getAdminUser() {
    if (users != null) {
      synchronized (users) {
        for (Iterator it = users.values().iterator(); it.hasNext();) {
          DefaultUser user = (DefaultUser) it.next();

          if (user.hasPermission(AdministrationPermission.ADMINISTRATION)) {
            return user;
          }
        }
      }
    }

    return null;
  }

  public String getSchemaResource() {
    return "META-INF/principals.dtd";
  }

  /**
   * Groups are written before users. Only this method locks the instance, and writeBody locks
   * each map while writing it.
   */
  protected synchronized void writeContent(PrintWriter writer)
      throws IOException {
    writer.println("<?xml version=\"1.0\"?>");
    writer.println("<!DOCTYPE principals PUBLIC \"//Dorbevel - Orion Principals//\" \"http://www.appserver.example/dtds/principals.dtd\">");
    writer.println();

    writeBody(writer, "");
  }

  /**
   * The groups and users wrapper elements are written even when a map is null or empty.
   */
  public void writeBody(PrintWriter writer, String indent) throws IOException {
    writer.println(indent + "<principals>");
    writer.println(indent + "\t<groups>");
    if (groups != null) {
      synchronized (groups) {
        XMLUtils.writeElements(groups.values(), writer, indent + "\t\t");
      }
    }
    writer.println(indent + "\t</groups>");
    writer.println(indent + "\t<users>");
    if (users != null) {
      synchronized (users) {
        XMLUtils.writeElements(users.values(), writer, indent + "\t\t");
      }
    }
    writer.println(indent + "\t</users>");
    writer.println(indent + "</principals>");
  }

  public void checkRootTag(String tag) throws InstantiationException {
    if (!tag.equals("principals")) {
      throw new InstantiationException
          (this + " contained a " + tag + " file, not a principals file as expected");
    }
  }

  public Set getDefaultGroups() {
    return Collections.EMPTY_SET;
  }

  public void addDefaultGroup(String groupName) {
  }

  private final void initDefaults() {
    this.groups = new HashMap();
    this.users = new HashMap();
  }

  public XMLUserManager() {
    super(null);
    initDefaults();
  }

  /**
   * Linear scan: a user matches only when it has a certificate serial and both that serial and the
   * issuer DN equal the arguments; the parent is asked only when no local user matches.
   */
  public User getUser(String dn, BigInteger serial) {
    if (users != null) {
      synchronized (users) {
        for (Iterator iter = users.values().iterator(); iter.hasNext();) {
          DefaultUser user = (DefaultUser) iter.next();

          BigInteger userSerial = user.getCertificateSerial();
          if (userSerial != null) {
            if (userSerial.equals(serial)
                && dn.equals(user.getCertificateIssuerDN())) {
              return user;
            }
          }
        }
      }
    }

    if (parent != null) {
      return parent.getUser(dn, serial);
    }

    return null;
  }

  public User getUser(X509Certificate cert) {
    // The issuer is compared as the string from getIssuerDN().getName(), so it must match the
    // stored DN text exactly.
    String issuer = cert.getIssuerDN().getName();
    BigInteger serial = cert.getSerialNumber();
    return getUser(issuer, serial);
  }

  public Group createGroup(String name) throws InstantiationException {
    synchronized (groups) {
      // The groups lock is held across the check and the put; getGroup takes the same lock again,
      // which Java allows, and also consults the parent.
      if (getGroup(name) != null) {
        throw new IllegalArgumentException(
            "group " + name + " already exists");
      }

      SecurityGroup ret = new SecurityGroup(name);
      groups.put(name, ret);
      return ret;
    }
  }

  public UserManager getParent() {
    return this.parent;
  }

  /**
   * Sorts a fresh copy by natural ordering, then subList treats count as an end index: index 10
   * and count 20 return elements 10 to 19, and a count above the size throws
   * IndexOutOfBoundsException.
   */
  public List getUsers(int index, int count) {
    synchronized (users) {
      List pagingUsers = new ArrayList(users.values());
      Collections.sort(pagingUsers);

      return pagingUsers.subList(index, count);
    }
  }

  /**
   * Same paging as getUsers, with count again used as the end index.
   */
  public List getGroups(int index, int count) {
    synchronized (groups) {
      List pagingGroups = new ArrayList(groups.values());
      Collections.sort(pagingGroups);
      return pagingGroups.subList(index, count);
    }
  }

  public int getUserCount() {
    synchronized (users) {
      return users.size();
    }
  }

  public int getGroupCount() {
    synchronized (groups) {
      return groups.size();
    }
  }

  /**
   * Removes by group name from the local map only.
   */
  public boolean remove(Group group) {
    boolean result = false;
    synchronized (groups) {
      if (groups.remove(group.getName()) != null) {
        result = true;
      }
    }
    return result;
  }


}
