/*
 * Models one security-constraint of a web application: its resource collections, an optional auth
 * constraint with role names, and a transport guarantee with its description. The DOM constructor
 * routes each child element to a parser, and writeXml prints the same structure back, skipping the
 * auth and user-data parts when they carry nothing. Whether an auth constraint exists is encoded
 * by roleNames being null or not, which setAuthConstraint, parseAuthConstraint and the role-name
 * methods rely on. The guarantee is held as an int code, converted to and from its name by
 * parseTransportGuarantee and transportGuaranteeName.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.ApplicationNameRegistry;
import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityConstraint extends AbstractDescribable
  implements XmlWritable, ApplicationNameRegistry
{
  /**
   * Owning application descriptor; the DOM constructor rejects null, the plain constructor accepts
   * it.
   */
  protected HttpApplicationDescriptor application;
  protected String userdataConstraintDescription;
  // 0 NONE, 1 CONFIDENTIAL, 2 INTEGRAL
  protected int transportGuarantee;
  protected List resourceCollections;
  protected String authConstraintDescription;
  /**
   * Null means no auth-constraint at all; an empty list means one with no roles, which still
   * writes an auth-constraint element.
   */
  protected List roleNames;

  public void parseUserDataConstraint(Node domElement)
    throws InstantiationException
  {
    // The description is optional, but a missing transport-guarantee fails parsing, and the value
    // must be one of the three exact upper-case names.
    this.userdataConstraintDescription = 
      XMLUtils.getChildStringValue(domElement, "description");

    String str = XMLUtils.getChildStringValue(domElement, 
                                              "transport-guarantee");

    if (str == null) {
      throw new InstantiationException(
        "user-data-constraint tag with missing transport-guarantee subtag");
    }

    parseTransportGuarantee(str);
  }

  public List getResourceCollections()
  {
    return this.resourceCollections;
  }

  public void writeXml(PrintWriter pw, String indent) throws IOException {
    pw.println(new StringBuffer().append(indent).append("<security-constraint>").toString());

    // Resource collections come first, each written by its own writeXml one tab deeper.
    XMLUtils.writeElements(this.resourceCollections, pw, new StringBuffer().append(indent).append('\t').toString());

    if (hasAuthConstraint()) {
      pw.println(new StringBuffer().append(indent).append("\t<auth-constraint>").toString());
      if (getAuthConstraintDescription() != null) {
        pw.println(new StringBuffer().append(indent).append("\t\t<description>").append(XMLUtils.escapeXml(getAuthConstraintDescription())).append("</description>").toString());
      }

      if (this.roleNames != null) {
        XMLUtils.writeElementList(this.roleNames, "role-name", pw, new StringBuffer().append(indent).append("\t\t").toString());
      }

      pw.println(new StringBuffer().append(indent).append("\t</auth-constraint>").toString());
    }

    // The user-data part is written when the guarantee is not NONE or a non-empty description
    // exists, so a NONE guarantee with a description still prints NONE as its transport-guarantee.
    if ((this.transportGuarantee != 0) || ((this.userdataConstraintDescription != null) && (!(this.userdataConstraintDescription.equals(""))))) {
      pw.println(new StringBuffer().append(indent).append("\t<user-data-constraint>").toString());
      if ((this.userdataConstraintDescription != null) && (!(this.userdataConstraintDescription.equals(""))))
      {
        pw.println(new StringBuffer().append(indent).append("\t\t<description>").append(XMLUtils.escapeXml(this.userdataConstraintDescription)).append("</description>").toString());
      }

      pw.print(new StringBuffer().append(indent).append("\t\t<transport-guarantee>").toString());

      // Any code other than 1 or 2 prints NONE.
      switch (this.transportGuarantee) {
      case 1:
        pw.print("CONFIDENTIAL");
        break;
      case 2:
        pw.print("INTEGRAL");
        break;
      default:
        pw.print("NONE");
        break;
      }
      pw.println("</transport-guarantee>");

      pw.println(new StringBuffer().append(indent).append("\t</user-data-constraint>").toString());
    }
    pw.println(new StringBuffer().append(indent).append("</security-constraint>").toString());
  }

  public int getTransportGuarantee()
  {
    return this.transportGuarantee;
  }
  public String getUserdataConstraintDescription() {
    return this.userdataConstraintDescription;
  }
  public void setUserdataConstraintDescription(String userdataConstraintDescription) {
    this.userdataConstraintDescription = userdataConstraintDescription;
  }
  public void addResourceCollection(ResourceCollection rc) {
    this.resourceCollections.add(rc);
    firePropertyChange("resourceCollections", null, rc);
  }

  public void removeResourceCollection(int index)
  {
    // The removed collection becomes the event's old value.
    firePropertyChange("resourceCollections", (ResourceCollection)this.resourceCollections.remove(index), null);
  }

  public HttpApplicationDescriptor getApplication()
  {
    return this.application;
  }

  public boolean hasAuthConstraint() {
    boolean res = false;

    if (this.roleNames != null) {
      res = true;
    }

    return res;
  }

  public void setAuthConstraint(boolean enable)
  {
    // Enabling keeps existing roles; disabling discards them, so re-enabling starts from an empty
    // list.
    if (enable) {
      if (this.roleNames == null)
        this.roleNames = new ArrayList();
    }
    else
      this.roleNames = null;
  }

  public void parseAuthConstraint(Node domElement)
  {
    // Each call starts a fresh list, so a second auth-constraint element replaces the roles of the
    // first rather than adding to them; children other than description and role-name are ignored.
    this.roleNames = new ArrayList();

    NodeList children = domElement.getChildNodes();

    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);

      String name = child.getNodeName();

      if (name.equals("#text")) {
        continue;
      }

      if (name.equals("description"))
        setAuthConstraintDescription(XMLUtils.getStringValue(children.item(i)));
      else if (name.equals("role-name"))
        this.roleNames.add(XMLUtils.getStringValue(children.item(i)));
    }
  }

  public void setAuthConstraintDescription(String description)
  {
    this.authConstraintDescription = description;
  }

  public String getAuthConstraintDescription() {
    return this.authConstraintDescription;
  }

  public List listNames() {
    if (this.roleNames == null) {
      // Without an auth constraint callers get an immutable empty list; otherwise the live role
      // list itself.
      return Collections.EMPTY_LIST;
    }

    return this.roleNames;
  }

  public void addName(String name) {
    // Requires the auth constraint to be enabled first, since roleNames only exists after
    // setAuthConstraint(true) or parseAuthConstraint.
    this.roleNames.add(name);
    firePropertyChange("roleNames", null, name);
  }

  public void removeName(String name) {
    this.roleNames.remove(name);
    firePropertyChange("roleNames", name, null);
  }

  public void parseTransportGuarantee(String str) throws InstantiationException
  {
    // Exact, case-sensitive match: NONE is 0, CONFIDENTIAL 1, INTEGRAL 2, and any other text,
    // including "none", throws.
    if (str.equals("NONE"))
      this.transportGuarantee = 0;
    else if (str.equals("INTEGRAL"))
      this.transportGuarantee = 2;
    else if (str.equals("CONFIDENTIAL"))
      this.transportGuarantee = 1;
    else
      throw new InstantiationException(
        new StringBuffer().append("Unknown transport-guarantee value: ").append(str).toString());
  }

  public static String transportGuaranteeName(int transportGuarantee)
  {
    switch (transportGuarantee) {
    case 0:
      return "NONE";
    case 1:
      return "CONFIDENTIAL";
    case 2:
      return "INTEGRAL";
    }
    // Unknown codes fall back to NONE, the same as writeXml does.
    return "NONE";
  }

  private final void initResourceCollections() {
    this.resourceCollections = new ArrayList();
  }

  public SecurityConstraint(HttpApplicationDescriptor descriptor) {
    initResourceCollections();

    this.application = descriptor;
  }

  public SecurityConstraint(HttpApplicationDescriptor descriptor, Node domElement)
    throws InstantiationException
  {
    initResourceCollections();

    // A null descriptor raises an InternalError rather than an InstantiationException, so it is
    // not reported as bad XML.
    if (descriptor == null) {
      throw new InternalError("application was null");
    }

    this.application = descriptor;

    NodeList children = domElement.getChildNodes();

    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);

      String name = child.getNodeName();

      // Whitespace text nodes are skipped and unrecognised elements ignored; children are handled
      // in document order.
      if (name.equals("#text")) {
        continue;
      }

      if (name.equals("web-resource-collection"))
        addResourceCollection(new ResourceCollection(child));
      else if (name.equals("auth-constraint"))
        parseAuthConstraint(child);
      else if (name.equals("user-data-constraint"))
        parseUserDataConstraint(child);
    }
  }
}
