/*
 * Holds an EJB security identity, which is either the caller's identity or a run-as role, read
 * from a security-identity DOM element and written back as XML. The constructor walks the
 * element's children and hands run-as to parseRunAs. writeXml chooses its output by whether a role
 * name was found.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityIdentity implements XmlWritable {
  private String description;

  private String roleName;
  private String runAsDescription;

  private boolean useCallerIdentity = true;

  /**
   * Only role-name and description are allowed inside run-as, and role-name is required. Success
   * switches useCallerIdentity off, and a later run-as overwrites an earlier role.
   */
  public void parseRunAs(Node node)
    throws InstantiationException
  {
    NodeList children = node.getChildNodes();
    if (children != null)
      for (int i = 0; i < children.getLength(); i++) {
	Node child = children.item(i);
        String texttag = XMLUtils.getStringValue(child);
        String tag = child.getNodeName();
	
        if (XMLUtils.isIgnorable(tag))
	  continue;
	
	if (tag.equals("role-name"))
	  roleName = texttag;
	else if (tag.equals("description"))
	  runAsDescription = texttag;
	else
	  throw new
	    InstantiationException("Unknown run-as subtag: " + tag);
      }
    
    if (roleName == null)
      throw new
	InstantiationException("run-as with missing role-name subtag");
    
    useCallerIdentity = false;
  }
  
  public SecurityIdentity() {}

  /**
   * Unlike parseRunAs, this skips unknown child tags silently. use-caller-identity sets the flag
   * back to true but keeps any roleName already read.
   */
  public SecurityIdentity(Node node)
    throws InstantiationException
  {
    NodeList children = node.getChildNodes();

    if (children != null)
      for (int i = 0; i < children.getLength(); i++) {
	Node child = children.item(i);
	String tag = child.getNodeName();
	String texttag = XMLUtils.getStringValue(child);

	if (tag.equals("use-caller-identity"))
	  useCallerIdentity = true;
	else if (tag.equals("run-as"))
	  parseRunAs(child);
	else if (tag.equals("description"))
	  description = texttag;
      }
  }
  
  public String getRoleName() {
    return roleName;
  }
  
  public void writeXml(PrintWriter out, String indent) {
    out.println(indent + "<security-identity>");
    
    if (description != null)
      out.println(indent + "\t<description>" + XMLUtils.escapeXml(description) + "</description>");
    
    // The output is chosen by roleName rather than useCallerIdentity, so a parsed run-as is always
    // written back as run-as.
    if (roleName == null)
      out.println(indent + "\t<use-caller-identity />");
    else {
      out.println(indent + "\t<run-as>");
      
      if (runAsDescription != null)
	out.println(indent + "\t\t<description>" + XMLUtils.escapeXml(runAsDescription) +
		    "</description>");
      
      out.println(indent + "\t\t<role-name>" + XMLUtils.escapeXml(roleName) +
		  "</role-name>");
      
      out.println(indent + "\t</run-as>");
    }
    
    out.println(indent + "</security-identity>");
  }
}
