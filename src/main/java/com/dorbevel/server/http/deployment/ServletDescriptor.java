/*
 * Models one servlet entry of a web deployment descriptor. The Node constructor reads the children
 * of a servlet element into the inherited name, class, icon and init-parameter state, and into
 * this class's JSP page, load-on-startup order and security role references. writeXml writes that
 * state back as a servlet element. setClassName and setJspPage clear each other, so after either
 * call at most one of the two is set. compareTo orders servlets for startup by load-on-startup
 * value, then by name, and role-reference changes are reported through firePropertyChange.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.server.deployment.IconDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.net.URL;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServletDescriptor extends WebComponentDescriptor implements com.dorbevel.SecurityRoleRegistry, java.io.Serializable, Comparable {
  // Methods
  //

  public void addSecurityRoleReference (final com.dorbevel.server.deployment.SecurityRoleReference securityRoleReference) {
    // The list is created lazily on first add; until then getSecurityRoleReferences hands out the
    // shared empty list.
    if (securityRoleReferences == null)
       securityRoleReferences = new java.util.ArrayList();
    securityRoleReferences.add (securityRoleReference);
    // An old value of null and a new value of the reference tell listeners that an entry was
    // added.
    firePropertyChange ("securityRoleReferences", null, securityRoleReference);
  }

  public boolean isActive() {
	return active;
  }

  public void setClassName (final String name) {
    super.setClassName (name);
    // Choosing a class turns this into a class-based servlet, so the JSP page is dropped;
    // otherwise writeXml would emit both servlet-class and jsp-file.
    jspPage = null;
  }

  public boolean isShared() {
    return shared;
  }

  public boolean isAutoReload() {
    return autoReload;
  }

  /**
   *  Check for special load on startup
   */
  public boolean isPreload() {
    return preload;
  }

  public int getInitializationOrder() {
    return initializationOrder;
  }

  public void setPreload (final boolean preload) {
    this.preload = preload;
  }

  public void setInitializationOrder (final int initializationOrder) {
    this.initializationOrder = initializationOrder;
  }

  public String getJspPage() {
    return jspPage;
  }

  /**
   * Returns the field itself, so a caller's edits to it bypass the property-change events; the
   * empty case returns the immutable Collections.EMPTY_LIST.
   */
  public List getSecurityRoleReferences() {
    if (securityRoleReferences == null)
      return java.util.Collections.EMPTY_LIST;
    else
      return securityRoleReferences;
  }

  public void writeXml(final java.io.PrintWriter writer, final String prefix) throws java.io.IOException {
    writer.println (prefix+"<servlet>");
    if (getIcon() != null)
      getIcon().writeXml (writer, prefix+'\t');
    if (getName() != null) {
      writer.println (prefix+"\t<servlet-name>"+XMLUtils.escapeXml(getName())+"</servlet-name>");
    }
    if (getDeploymentName() != null) {
      writer.println (prefix+"\t<display-name>"+XMLUtils.escapeXml(getDeploymentName())+"</display-name>");
    }

    if (getDescription() != null) {
      writer.println(prefix+"\t<description>"+XMLUtils.escapeXml(getDescription())+"</description>");
    }

    if (getClassName() != null) {
      writer.println (prefix+"\t<servlet-class>"+XMLUtils.escapeXml(getClassName())+"</servlet-class>");
    }

    if (jspPage != null) {
      writer.println (prefix+"\t<jsp-file>"+XMLUtils.escapeXml(jspPage)+"</jsp-file>");
    }
    writeInitParameters(writer, prefix+'\t');
    // The order is written only when preload is set, so a value given only through
    // setInitializationOrder does not appear in the output.
    if (preload) {
      writer.println (prefix+"\t<load-on-startup>"+initializationOrder+"</load-on-startup>");
    }
    if (securityRoleReferences != null)
      XMLUtils.writeElements (securityRoleReferences, writer, prefix+'\t');
    writer.println (prefix+"</servlet>");
  }

  /**
   * Servlets with a non-negative order sort before those with a negative one. Two servlets with
   * different non-negative orders sort by order value; otherwise they sort by name. Any object that is
   * not a ServletDescriptor compares as equal.
   */
  public int compareTo (final Object object) {
    // Example with orders 2, 0, -1 (name "b") and -1 (name "a"): the non-negatives come first as 0
    // then 2, and the two negatives fall through to the name comparison as "a" then "b"; equal
    // non-negative orders also compare by name.
    if (!(object instanceof ServletDescriptor))
      return 0;
    if (((ServletDescriptor) object).initializationOrder < 0 && initializationOrder >= 0)
      return -1;
    if (initializationOrder < 0 && ((ServletDescriptor) object).initializationOrder >= 0)
      return 1;
    if (initializationOrder >= 0 && initializationOrder != ((ServletDescriptor) object).initializationOrder)
      return initializationOrder < ((ServletDescriptor) object).initializationOrder ? -1 : 1;
    return getName().compareTo (((ServletDescriptor) object).getName());
  }

  public void setJspPage (final String jspPage) {
    this.jspPage = jspPage;
    // Calls the superclass setter directly because this class's own setClassName would clear the
    // JSP page that was just set.
    super.setClassName (null);
  }

  public void removeSecurityRoleReference (final com.dorbevel.server.deployment.SecurityRoleReference securityRoleReference) {
    if (securityRoleReferences == null)
      return;
    securityRoleReferences.remove (securityRoleReference);
    // Fires with the reference as old value even when it was not in the list.
    firePropertyChange ("securityRoleReferences", securityRoleReference, null);
  }

  public String toString() {
    return getName();
  }

  // State
  //

  protected URL url;

  /**
   * Set whenever a load-on-startup element was read, even if its value could not be parsed.
   */
  protected boolean preload;
  protected String jspPage;
  /**
   * Starts at -1 from initDefaults; in compareTo any negative value means no explicit startup
   * position.
   */
  protected int initializationOrder;
  protected boolean active;
  protected boolean shared;
  protected boolean autoReload;
  protected List securityRoleReferences;

  // Initialization
  //

  private final void initDefaults() {
    // The default order of -1 makes a servlet sort after every servlet with an explicit
    // non-negative order.
    initializationOrder = -1;
    autoReload = true;
  }

  public ServletDescriptor () {
    initDefaults ();
  }

  public ServletDescriptor(final Node node, final URL url) throws InstantiationException {
    initDefaults ();
    this.url = url;

    final NodeList childNodes = node.getChildNodes();
    String initOrderString;

    // Only a value of "false" in any letter case turns auto-reload off; an absent attribute or any
    // other value keeps it on.
    autoReload = !"false".equalsIgnoreCase (XMLUtils.getAttribute (node, "auto-reload"));

	String smode = null;
	String stype = null;

    for (int i = 0; i < childNodes.getLength(); i++) {
      final Node subnode = childNodes.item(i);
      final String name = subnode.getNodeName();

      if (XMLUtils.isCommentName (name))
        continue;

      if (name.equals("icon")) {
        setIcon (new IconDescriptor (subnode));
      } else if (name.equals("servlet-name")) {
        setName (XMLUtils.getStringValue (subnode));
      } else if (name.equals("display-name")) {
        setPath (XMLUtils.getStringValue (subnode));
      } else if (name.equals("description")) {
        setDescription (XMLUtils.getStringValue (subnode));
      } else if (name.equals("servlet-class")) {
        // This setter clears a jsp-file read earlier in the same element, but jsp-file below
        // assigns the field directly, so a jsp-file after a servlet-class leaves both set.
        setClassName (XMLUtils.getStringValue (subnode));
      } else if (name.equals("security-role-ref")) {
        addSecurityRoleReference (new com.dorbevel.server.deployment.SecurityRoleReference (subnode));
      } else if (name.equals ("jsp-file")) {
        jspPage = XMLUtils.getStringValue (subnode);
        // A relative page such as "index.jsp" is stored as "/index.jsp".
        if (jspPage != null && !jspPage.startsWith ("/"))
          jspPage = "/"+jspPage;
      } else if (name.equals("init-param")) {
        addInitParameter (new WebComponentParameter (subnode));
      } else if (name.equals("load-on-startup")) {
        initOrderString = XMLUtils.getStringValue (subnode);
        if (initOrderString != null) {
          try {
            // A value such as "soon" leaves the order at -1 (or at an earlier parsed value) while
            // preload is still set below.
            initializationOrder = Integer.parseInt (initOrderString);
          } catch (NumberFormatException e) {
          }
        }
        preload = true;
      } else
        throw new InstantiationException ("Invalid servlet subtag: " + name);
    }

    if (getName() == null) {
      throw new InstantiationException ("Missing servlet-name subtag in servlet tag");
    }

    // A servlet needs a class or a JSP page to be runnable; having neither is rejected.
    if (getClassName() == null && jspPage == null)
      throw new InstantiationException ("No servlet-class and no jsp-file specified for servlet '"+getName()+'\'');

  }
}
