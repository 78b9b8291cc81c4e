/*
 * Represents one method-permission entry of an EJB descriptor: methods from MethodContainer, a
 * list of role names allowed to call them, and an unchecked flag. The DOM constructor fills these
 * from child elements. addRoleName creates the list on first use, skips duplicates and fires a
 * property change. writeXml writes the entry back, or leaves it out when it grants nothing.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.MethodContainer;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MethodPermission extends MethodContainer implements XmlWritable, RoleHolder {
  private java.util.List roleNames;
  private boolean unchecked;

  public MethodPermission(EjbJarDescriptor desc) {
    super(desc);
  }

  public MethodPermission(EjbJarDescriptor desc, Node permTag) throws InstantiationException {
    super(desc);

    NodeList nl = permTag.getChildNodes();

    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      String nn = n.getNodeName();

      if (XMLUtils.isIgnoredNodeName(nn)) {
        continue;
      } else if (nn.equals("role-name")) {
        addRoleName(XMLUtils.getStringValue(n));
      } else if (nn.equals("method")) {
        addMethod(new MethodDescriptor(n));
      } else if (nn.equals("unchecked")) {
        // The element's presence alone sets the flag; its content is not read.
        unchecked = true;
      } else if (nn.equals("description")) {
        setDescription(XMLUtils.getStringValue(n));
      }
    }
  }

  @Override
  public java.util.List getRoleNames() {
    // The list is created only by addRoleName, so before any role is added callers get the shared
    // empty list rather than null.
    if (roleNames == null) {
      return Collections.EMPTY_LIST;
    } else {
      return roleNames;
    }
  }

  @Override
  public void removeRoleName(String name) {
    // Unlike addRoleName, removing a role fires no property change.
    if (roleNames == null) {
      return;
    }

    roleNames.remove(name);
  }

  public boolean isUnchecked() {
    return unchecked;
  }

  public void writeXml(PrintWriter out, String indent) throws IOException {
    // Nothing at all is written unless there is at least one method and either a role or the unchecked mark.
    if ((!unchecked && (roleNames == null || roleNames.isEmpty())) || getMethods().length == 0) {
      return;
    }

    out.println(indent + "<method-permission>");

    if (getDescription() != null) {
      out.println(indent + "\t<description>" + XMLUtils.encode(getDescription()) + "</description>");
    }

    // unchecked wins: when it is set, no role-name elements are written even if roles exist.
    if (unchecked) {
      out.println(indent + "\t<unchecked />");
    } else if (roleNames != null) {
      XMLUtils.writeTextElements(roleNames, "role-name", out, indent + "\t");
    }

    XMLUtils.writeXmlList(Arrays.asList(getMethods()), out, indent + "\t");
    out.println(indent + "</method-permission>");
  }

  @Override
  public void addRoleName(String name) {
    if (roleNames == null) {
      roleNames = new ArrayList();
    }

    // A duplicate returns before the change is fired, so each distinct role is reported once.
    if (roleNames.contains(name)) {
      return;
    }

    roleNames.add(name);
    firePropertyChanged("roleNames", null, name);
  }

}
