/*
 * Holds one security-identity setting, either the caller's identity or a run-as role, read from a
 * DOM node and written back as XML. writeXml picks the form by whether roleName is null, not by
 * useCallerIdentity.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SecurityIdentity implements XmlWritable
{
  private String description;
  private String roleName;
  private String runAsDescription;
  private boolean useCallerIdentity;

  /**
   * Skips children that XMLUtils.isCommentName accepts and takes role-name and description, with a
   * repeated tag overwriting the earlier one; any other child throws.
   */
  public void parseRunAs(Node n) throws InstantiationException
  {
    NodeList nl = n.getChildNodes();
    if (nl != null)
    {
      for (int i = 0; i < nl.getLength(); i++)
      {
        Node curr = nl.item(i);
        String content = XMLUtils.getStringValue(curr);
        String name = curr.getNodeName();
        if (!XMLUtils.isCommentName(name))
        {
          if (name.equals("role-name"))
          {
            roleName = content;
          }
          else if (name.equals("description"))
          {
            runAsDescription = content;
          }
          else
          {
            throw new InstantiationException("Unknown run-as subtag: " + name);
          }
        }
      }
    }
    // A run-as without role-name is rejected, even if it had a description.
    if (roleName == null)
    {
      throw new InstantiationException("run-as with missing role-name subtag");
    }
    // Cleared only after the role is known, so a failed parse leaves the flag as it was.
    useCallerIdentity = false;
  }

  public String getRoleName()
  {
    return roleName;
  }

  public void writeXml(PrintWriter pw, String indent)
  {
    pw.println(indent+"<security-identity>");

    if (description != null)
    {
      pw.println(indent+"\t<description>"+XMLUtils.escapeXml(description)+"</description>");
    }

    if (roleName == null)
    {
      pw.println(indent+"\t<use-caller-identity />");
    }
    else
    {
      pw.println(indent+"\t<run-as>");
      if (runAsDescription != null)
      {
        pw.println(indent+"\t\t<description>"+XMLUtils.escapeXml(runAsDescription)+"</description>");
      }
      pw.println(indent+"\t\t<role-name>"+XMLUtils.escapeXml(roleName)+"</role-name>");
      pw.println(indent+"\t</run-as>");
    }

    pw.println(indent+"</security-identity>");
  }

  private final void enableUseCallerIdentity()
  {
    useCallerIdentity=true;
  }

  /**
   * Defaults to using the caller's identity, with no role.
   */
  public SecurityIdentity()
  {
    enableUseCallerIdentity();
  }

  /**
   * Starts from caller identity; unlike parseRunAs, this ignores unknown child names, and a later
   * use-caller-identity or run-as overrides the flag set by an earlier one.
   */
  public SecurityIdentity(Node n) throws InstantiationException
  {
    enableUseCallerIdentity();
    NodeList nl = n.getChildNodes();
    if (nl == null)
      return;
    for (int i = 0;
	 i < nl.getLength(); i++)
      {
	Node curr = nl.item(i);
	String name = curr.getNodeName();
	String content = XMLUtils.getStringValue(curr);
	if (name.equals("use-caller-identity"))
	  useCallerIdentity = true;
	else if (name.equals("run-as"))
	  parseRunAs(curr);
	else if (name.equals("description"))
	  description = content;
      }
  }
}
