/*
 * Holds one servlet entry of a web deployment descriptor, built from a DOM servlet element and
 * written back as XML by writeXml. The constructor maps each child element to a setter or field,
 * then requires the servlet-name value and either a servlet class or a JSP file. setName4 and
 * setJspPage keep the servlet class and the JSP page mutually exclusive, each clearing the other.
 * Instances sort by load-on-startup order through compareTo, and security role references live in
 * a lazily created list whose changes are reported through firePropertyChanged.
 */
package com.dorbevel.server.http.deployment;

import com.dorbevel.IconDescriptor;
import com.dorbevel.InitParam;
import com.dorbevel.AbstractInitParamContainer;
import com.dorbevel.SecurityRoleRef;
import com.dorbevel.SecurityRoleRefContainer;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServletDescriptor
	extends AbstractInitParamContainer
	implements SecurityRoleRefContainer, Serializable, Comparable
{
  public URL url;
  public List securityRoleReferences;
  public String jspPage;
  public	boolean preload;
  public	boolean active;
  public	boolean shared;
  /**
   * -1 means no usable load-on-startup value; compareTo places such servlets after those with a
   * non-negative order.
   */
  public int initializationOrder = -1;
  public boolean autoReload = true;

  public boolean isPreload()
  {
    return preload;
  }

  public void setPreload(boolean preload)
  {
    this.preload = preload;
  }

  public boolean isAutoReload()
  {
    return autoReload;
  }

  public ServletDescriptor() {}

  public String toString()
  {
    return name();
  }

  public ServletDescriptor(Node node, URL url)
    throws InstantiationException
  {
    this.url = url;
    NodeList subs = node.getChildNodes();

    // Only an auto-reload attribute equal to "false", in any letter case, turns reloading off; any
    // other value leaves it on.
    autoReload = !"false".equalsIgnoreCase(XMLUtils.getAttribute(node, "auto-reload"));

    for(int i = 0; i < subs.getLength(); i++)
    {
      Node current = subs.item(i);
      String nodeName = current.getNodeName();

      if(XMLUtils.isIgnorable(nodeName))
        continue;

      // Element names are matched exactly, and any unknown name aborts parsing. The servlet-class
      // branch calls the setName4 override below, which clears jspPage, so a jsp-file element
      // placed before servlet-class is dropped.
      if(nodeName.equals("icon"))
        setOwner(new IconDescriptor(current));
      else if(nodeName.equals("servlet-name"))
        setClassName(XMLUtils.getStringValue(current));
      else if(nodeName.equals("display-name"))
        setName(XMLUtils.getStringValue(current));
      else if(nodeName.equals("description"))
        setDescription(XMLUtils.getStringValue(current));
      else if(nodeName.equals("servlet-class"))
        setName4(XMLUtils.getStringValue(current));
      else if(nodeName.equals("security-role-ref"))
	    addSecurityRoleRef(new SecurityRoleRef(current));
      else if(nodeName.equals("jsp-file"))
	    {
	      jspPage = XMLUtils.getStringValue(current);
       	  // A relative JSP path gets a leading slash, so "index.jsp" becomes "/index.jsp".
       	  if ( jspPage != null && ! jspPage.startsWith("/") )
	        jspPage = "/"+jspPage;
	    }
      else if(nodeName.equals("init-param"))
        addInitParam(new InitParam(current));
      else if(nodeName.equals("load-on-startup"))
      {
        String indexString = XMLUtils.getStringValue(current);

        // An empty or non-numeric load-on-startup leaves initializationOrder at -1, yet the
        // servlet is still marked for preloading.
        if(indexString != null)
          try
          {
            this.initializationOrder = Integer.parseInt(indexString);
          }
          catch(NumberFormatException e) {}

        preload = true;
      }
      else
        throw new InstantiationException("Invalid servlet subtag: "+nodeName);
    }

    if ( name() == null )
      throw new InstantiationException("Missing servlet-name subtag in servlet tag");

    if ( getName() == null && jspPage == null )
      throw new InstantiationException("No servlet-class and no jsp-file specified for servlet '"+name()+"'");
  }

  public boolean isActive()
  {
    return active;
  }

  public	int getInitializationOrder()
  {
    return initializationOrder;
  }

  public void setInitializationOrder(int initializationOrder)
  {
    this.initializationOrder = initializationOrder;
  }

  /**
   * Removes the specified security-role-ref from this servlet
   */
  public void removeSecurityRoleRef(SecurityRoleRef securityRoleRef)
  {
    if (securityRoleReferences == null)
      return;

    securityRoleReferences.remove(securityRoleRef);
    // The event fires even when the reference was not in the list.
    firePropertyChanged("securityRoleReferences", securityRoleRef, null);
  }

  /**
   * Adds the specified security-role-ref to this servlet
   */
  public void addSecurityRoleRef(SecurityRoleRef securityRoleRef)
  {
    if (securityRoleReferences == null)
		securityRoleReferences = new ArrayList();

    securityRoleReferences.add(securityRoleRef);

    firePropertyChanged("securityRoleReferences", null, securityRoleRef);
  }

  /**
   * Returns the security-role-refs for this servlet
   */
  public List getSecurityRoleRefs()
  {
    // With no references the shared, unmodifiable empty list is returned; otherwise the live list
    // is returned, so callers see later additions.
    if (securityRoleReferences == null)
      return Collections.EMPTY_LIST;
    else
      return securityRoleReferences;
  }

  public int compareTo(Object other)
  {
		if(!(other instanceof ServletDescriptor))
			return 0;

		// Servlets with a non-negative order sort before those with a negative one; otherwise the
		// orders are subtracted, so 3 against 5 gives -2 and -1 against -1 gives 0. Objects of
		// other types compare as equal.
		if(((ServletDescriptor)other).initializationOrder < 0 && this.initializationOrder >= 0)
			return -1;

		if(this.initializationOrder < 0 && ((ServletDescriptor)other).initializationOrder >= 0)
			return 1;

    return this.initializationOrder - ((ServletDescriptor)other).initializationOrder;
  }

  /**
   * Sets the jsp-page for this servlet
   */
  public void setJspPage(String s)
  {
    jspPage = s;
    // super.setName4 is called directly so that the override below does not clear the JSP page
    // just set.
    super.setName4(null); // no classname
  }

  /**
   * Returns the jsp-page for this servlet
   */
  public String getJspPage()
  {
    return jspPage;
  }

  public void setName4(String name)
  {
    super.setName4(name);
    jspPage = null; // no jsp page
  }

  public boolean isShared()
  {
    return shared;
  }

  public void writeXml(PrintWriter pw, String s)
    throws IOException
  {
    pw.println(s+"<servlet>");
    if ( getOwner() != null  )
      getOwner().writeXml(pw,s+"\t");
    if ( name() != null )
      pw.println(s+"\t<servlet-name>"+XMLUtils.escape(name())+"</servlet-name>");
    if ( getDisplayName2() != null )
      pw.println(s+"\t<display-name>"+XMLUtils.escape(getDisplayName2())+"</display-name>");
    if ( getDescription() != null )
      pw.println(s+"\t<description>"+XMLUtils.escape(getDescription())+"</description>");
    if ( getName() != null )
      pw.println(s+"\t<servlet-class>"+XMLUtils.escape(getName())+"</servlet-class>");
    if ( jspPage != null )
      pw.println(s+"\t<jsp-file>"+XMLUtils.escape(jspPage)+"</jsp-file>");

    writeInitParams(pw, s + "\t");

    // load-on-startup is written only for preloaded servlets and carries initializationOrder as
    // is, so -1 is written when no number was parsed.
    if(preload)
      pw.println(s+"\t<load-on-startup>" + initializationOrder + "</load-on-startup>");

    if ( securityRoleReferences != null )
      XMLUtils.writeXmlList(securityRoleReferences,pw,s+"\t");
    pw.println(s+"</servlet>");
  }
}
