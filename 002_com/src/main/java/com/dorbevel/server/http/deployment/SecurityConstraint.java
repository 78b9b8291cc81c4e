/*
 * Models one security-constraint of an HTTP application descriptor: its resource collections, an
 * optional auth constraint with role names, and a user-data constraint holding a transport
 * guarantee. The DOM constructor sends each child element to addResourceCollection,
 * parseAuthConstraint or parseUserDataConstraint, and _fy writes the same structure back as XML.
 * The guarantee is stored as an int (NONE 0, CONFIDENTIAL 1, INTEGRAL 2), and
 * setTransportGuarantee, transportGuaranteeName and _fy each map between these codes and names.
 * Whether an auth constraint exists is recorded only by roleNames being null or not.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel._kc;
import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityConstraint 
extends AbstractDescribable 
implements _na, _kc {
  protected HttpApplicationDescriptor application;
  protected String userdataConstraintDescription;
  /**
   * Guarantee code, where 0 is NONE, 1 CONFIDENTIAL and 2 INTEGRAL. Any other value is written and
   * named as NONE.
   */
  protected int transportGuarantee;
  protected List resourceCollections = new ArrayList();
  protected String authConstraintDescription;
  /**
   * Null means there is no auth-constraint. An empty list means an auth-constraint with no
   * role-name, which _fy still writes.
   */
  protected List roleNames;

  public SecurityConstraint(HttpApplicationDescriptor application) {
    this.application = application;
  }
  
  public SecurityConstraint(HttpApplicationDescriptor application, 
                            Node fragment) 
    throws InstantiationException
  {
    if (application == null) {
      throw new InternalError("application was null");
    }
    
    this.application = application;
    NodeList children = fragment.getChildNodes();

    for (int i = 0; i < children.getLength(); i++) {
      Node item = children.item(i);
      String name = item.getNodeName();

      // Text nodes are skipped, and any other unrecognised child, such as a comment node, is
      // ignored silently rather than rejected.
      if (!name.equals("#text")) {
        if (name.equals("web-resource-collection"))
          addResourceCollection(new ResourceCollection(item));
        else if (name.equals("auth-constraint"))
          parseAuthConstraint(item);
        else if (name.equals("user-data-constraint"))
          parseUserDataConstraint(item);
      }
    }
  }

  /**
   * A missing transport-guarantee aborts parsing here, and an unrecognised value aborts later
   * inside setTransportGuarantee.
   */
  public void parseUserDataConstraint(Node fragment) 
    throws InstantiationException {
    userdataConstraintDescription = XMLUtils._jhb(fragment, "description");

    String guarantee = XMLUtils._jhb(fragment, "transport-guarantee");

    if (guarantee == null)
      throw new InstantiationException("user-data-constraint tag with missing transport-guarantee subtag");

    setTransportGuarantee(guarantee);
  }

  public List getResourceCollections()
  {
    return resourceCollections;
  }

  public void _fy(PrintWriter out, String indent) throws IOException
  {
    String i = indent;
    out.println((new StringBuffer()).append(i).append("<security-constraint>").toString());
    XMLUtils._lo(resourceCollections, out, (new StringBuffer()).append(i).append("\t").toString());
    if(hasAuthConstraint())
    {
      out.println((new StringBuffer()).append(i).append("\t<auth-constraint>").toString());
      if(getAuthConstraintDescription() != null)
        out.println((new StringBuffer()).append(i).append("\t\t<description>").append(XMLUtils._fz(getAuthConstraintDescription())).append("</description>").toString());
      if (roleNames != null)
        XMLUtils._jkb(roleNames, "role-name", out, (new StringBuffer()).append(i).append("\t\t").toString());
      out.println((new StringBuffer()).append(i).append("\t</auth-constraint>").toString());
    }
    // && binds tighter than ||, so this block is written when the guarantee is non-zero or the
    // description is non-empty. A guarantee of 0 with only a description therefore still writes a
    // NONE guarantee.
    if(transportGuarantee != 0 || userdataConstraintDescription != null && !userdataConstraintDescription.equals(""))
    {
      out.println((new StringBuffer()).append(i).append("\t<user-data-constraint>").toString());
      if(userdataConstraintDescription != null && !userdataConstraintDescription.equals(""))
        out.println((new StringBuffer()).append(i).append("\t\t<description>").append(XMLUtils._fz(userdataConstraintDescription)).append("</description>").toString());
      out.print((new StringBuffer()).append(i).append("\t\t<transport-guarantee>").toString());
      switch(transportGuarantee)
      {
      default:
        out.print("NONE");
        break;

      case 2:
        out.print("INTEGRAL");
        break;

      case 1:
        out.print("CONFIDENTIAL");
        break;
      }
      out.println("</transport-guarantee>");
      out.println((new StringBuffer()).append(i).append("\t</user-data-constraint>").toString());
    }
    out.println((new StringBuffer()).append(i).append("</security-constraint>").toString());
  }

  public int getTransportGuarantee()
  {
    return transportGuarantee;
  }

  public String getUserdataConstraintDescription()
  {
    return userdataConstraintDescription;
  }

  public void setUserdataConstraintDescription(String string)
  {
    userdataConstraintDescription = string;
  }

  public void addResourceCollection(ResourceCollection c)
  {
    resourceCollections.add(c);
    _do("resourceCollections", null, c);
  }

  /**
   * The collection removed by index is passed to _do as the old value. An out-of-range index
   * throws from List.remove before _do runs.
   */
  public void removeResourceCollection(int i)
  {
    _do("resourceCollections", (ResourceCollection)resourceCollections.remove(i), null);
  }

  public HttpApplicationDescriptor getApplication() {
    return application;
  }

  public boolean hasAuthConstraint()
  {
    if (roleNames != null)
      return true;
    return false;
  }
  /**
   * Enabling keeps any existing role names and only creates an empty list when none exists.
   * Disabling discards them all, so re-enabling starts empty.
   */
  public void setAuthConstraintEnabled(boolean flag)
  {
    if(flag)
    {
      if(roleNames == null)
        roleNames = new ArrayList();
    } else
    {
      roleNames = null;
    }
  }

  /**
   * Replaces any earlier role list instead of merging, so only this fragment's role-name entries
   * remain. A fragment with no role-name still enables the constraint.
   */
  public void parseAuthConstraint(Node fragment)
  {
    roleNames = new ArrayList();
    NodeList children = fragment.getChildNodes();
    for(int i = 0; i < children.getLength(); i++)
    {
      Node item = children.item(i);
      String name = item.getNodeName();
      if(!name.equals("#text"))
        if(name.equals("role-name"))
          roleNames.add(XMLUtils.getStringValue(children.item(i)));
        else
        if(name.equals("description"))
          setAuthConstraintDescription(XMLUtils.getStringValue(children.item(i)));
    }
  }

  public void setAuthConstraintDescription(String string)
  {
    authConstraintDescription = string;
  }

  public String getAuthConstraintDescription()
  {
    return authConstraintDescription;
  }

  /**
   * Returns the live list when present, so edits made through it skip _do. With no auth constraint
   * it returns the shared immutable empty list.
   */
  public List getRoleNames()
  {
    if(roleNames == null)
      return Collections.EMPTY_LIST;
    else
      return roleNames;
  }

  /**
   * roleNames must already be non-null, as after parseAuthConstraint or
   * setAuthConstraintEnabled(true), because the name is added to it directly.
   */
  public void addRoleName(String string)
  {
    roleNames.add(string);
    _do("roleNames", null, string);
  }

  public void removeRoleName(String string)
  {
    roleNames.remove(string);
    _do("roleNames", string, null);
  }

  /**
   * Matching is exact and case-sensitive, so for example a lower-case confidential throws
   * InstantiationException.
   */
  public void setTransportGuarantee(String string)
    throws InstantiationException
  {
    if(string.equals("NONE"))
      transportGuarantee = 0;
    else
    if(string.equals("INTEGRAL"))
      transportGuarantee = 2;
    else
    if(string.equals("CONFIDENTIAL"))
      transportGuarantee = 1;
    else
      throw new InstantiationException((new StringBuffer()).append("Unknown transport-guarantee value: ").append(string).toString());
  }

  public static String transportGuaranteeName(int guarantee) {
    switch(guarantee)
    {
    case 0:
      return "NONE";

    case 1:
      return "CONFIDENTIAL";

    case 2:
      return "INTEGRAL";
    }

    return "NONE";
  }

}
