/*
 * Holds one method-permission element: the role names allowed to call a set of methods, or an
 * unchecked flag. The DOM constructor collects role-name, unchecked and description children and
 * hands each method child, parsed as a MethodDescriptor, to _ipb, ignoring any other tag. _fy
 * writes the element back, or writes nothing when it grants no roles or covers no methods.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._kc;
import com.dorbevel._na;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MethodPermission extends MethodContainer
  implements _na,_kc
{
  private List roleNames;
  private boolean unchecked;

  public MethodPermission(EJBPackage ejbPackage)
  {
      super (ejbPackage);
  }

  public MethodPermission(EJBPackage ejbPackage, org.w3c.dom.Node permission)
     throws InstantiationException
  {
    super (ejbPackage);
    
    org.w3c.dom.NodeList children = permission.getChildNodes();
    for (int i=0; i < children.getLength(); i++) {
      org.w3c.dom.Node child = children.item(i);
      String name = child.getNodeName();
      if (XMLUtils._dob(name))
        continue;

      if (name.equals("role-name"))
        addRoleName(XMLUtils.getStringValue(child));
      else if (name.equals("method")) {
        _ipb(new MethodDescriptor(child));
      } else if ( name.equals("unchecked") ) {
        unchecked=true;
      } else if ( name.equals("description") ) {
        _by(XMLUtils.getStringValue(child));
      }
    }
  }

  /**
   * A duplicate name returns early, so _do is only called for a name that is newly added.
   */
  public void addRoleName(String name)
  {
    if (roleNames == null)
      roleNames = new ArrayList();
    if (roleNames.contains(name))
        return;
    roleNames.add(name);
    _do("roleNames", null, name);
  }

  /**
   * Returns the field itself, so caller changes affect this permission; before any role is added
   * it returns the shared immutable empty list.
   */
  public List getRoleNames()
  {
    if (roleNames == null)
        return Collections.EMPTY_LIST;
    return roleNames;
  }

  public void _fy(PrintWriter out, String indent) throws IOException
  {
    // Nothing is written when there are no roles and the unchecked flag is not set, or when _aq()
    // returns an empty array.
    if ( (!unchecked &&
	  (roleNames == null ||
	   roleNames.isEmpty())) ||
	 _aq().length == 0 )
      return;

    out.println(indent+"<method-permission>");
    if ( _bu() != null )
      out.println(indent+"\t<description>"+
        XMLUtils._fz(_bu())+"</description>");
    // Role names are left out whenever unchecked is set, even if some were added.
    if ( unchecked ) {
      out.println(indent+"\t<unchecked />");
    } else {
      if (roleNames != null )
        XMLUtils._jkb(roleNames,
          "role-name", out, indent+"\t");
    }
    XMLUtils._lo(Arrays.asList(_aq()), out,
      indent+"\t");
    out.println(indent+"</method-permission>");
  }

  /**
   * Does nothing when no role was ever added.
   */
  public void removeRoleName(String roleName) {
    if (roleNames==null)
	return;
    roleNames.remove(roleName);
  }
  
  public boolean isUnchecked() {
      return unchecked;
  }
}
