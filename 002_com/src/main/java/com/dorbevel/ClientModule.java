/*
 * Describes one client module of an application: its path, a deployment time kept in hex, an
 * auto-start flag, an optional user, an argument list and the inherited altDd. The node
 * constructor accepts either a module element or a client-module element, and rejects any child it
 * does not know. writeTo emits the client-module form with time, flag, user and arguments, while
 * writeXml emits the module form with only the path and alt-dd.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ClientModule extends AbstractNamedEntry
{
  /**
   * Stays -1 until it is set or parsed. Written in hex, -1 appears as ffffffffffffffff.
   */
  private long     deploymentTime = -1;
  private String[] arguments;
  private boolean autoStart;
  private String user;

  /**
   * Uses the same attributes as writeTo but omits user and arguments, and is always self-closing.
   */
  public String toString()
  {
    return "<client-module path=\"" + getName() + "\" deployment-time=\""
        + Long.toHexString(deploymentTime) + "\" auto-start=\"" + isAutoStart()
        + "\" />";
  }

  public ClientModule(String name)
  {
    super(name);
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  /**
   * The name comes from the value for "java" first and falls back to "path". If both are null,
   * construction fails with a message chosen by the element name. auto-start is true only for a
   * case-insensitive "true"; any other or absent value gives false.
   */
  public ClientModule(org.w3c.dom.Node node) throws InstantiationException
  {
    super(node);

    name = XMLUtils._fqc(node, "java");
    autoStart = "true".equalsIgnoreCase(XMLUtils._mj(node, "auto-start"));
    user = XMLUtils._mj(node, "user");

    if (name == null)
      name = XMLUtils._mj(node, "path");

    if (name == null)
      if (node.getNodeName().equals("module"))
        throw new InstantiationException("Missing <java> tag in <module> tag");
      else
        throw new InstantiationException(
            "Missing path tag in <client-module> tag");

    // An unparseable time is ignored and -1 is kept. For example, "ffffffffffffffff", the form
    // written for -1, overflows parseLong and therefore also leaves -1.
    String timeStr = XMLUtils._mj(node, "deployment-time");
    if (timeStr != null)
    {
      try
      {
        deploymentTime = Long.parseLong(timeStr, 16);
      }
      catch (NumberFormatException e)
      {
      }
    }

    // Children for which XMLUtils._tsb is true are skipped. java was already read above, and
    // arguments and alt-dd are parsed here; any other child name aborts construction.
    org.w3c.dom.NodeList nodes = node.getChildNodes();
    if (nodes != null)
      for (int c = 0; c < nodes.getLength(); c++)
      {
        org.w3c.dom.Node child = nodes.item(c);
        String nodeName = child.getNodeName();

        if (XMLUtils._tsb(nodeName))
          ;
        else if (nodeName.equals("arguments"))
          parseArguments(child);
        else if (nodeName.equals("java"))
          ;
        else if (nodeName.equals("alt-dd"))
          altDd = XMLUtils.getStringValue(child);
        else
          throw new InstantiationException("Unknown client-module subtag: "
              + nodeName);

      }
  }

  /**
   * Replaces any earlier arguments with the values of the argument children, in document order. An
   * argument without a value, or any other child, throws. An empty arguments element yields an
   * empty array rather than null, so writeTo still writes an arguments block.
   */
  public void parseArguments(org.w3c.dom.Node node)
      throws InstantiationException
  {
    List lst = new ArrayList();
    org.w3c.dom.NodeList nodes = node.getChildNodes();
    if (nodes != null)
      for (int c = 0; c < nodes.getLength(); c++)
      {
        org.w3c.dom.Node child = nodes.item(c);
        String nodeName = child.getNodeName();

        if (XMLUtils._tsb(nodeName))
          ;
        else if (nodeName.equals("argument"))
        {
          String value = XMLUtils._mj(child, "value");
          if (value == null)
            throw new InstantiationException(
                "argument node with no specified value attribute in client-module");
          else
            lst.add(value);
        }
        else
          throw new InstantiationException("Unknown arguments subnode: "
              + nodeName);

      }

    arguments = (String[]) lst.toArray(new String[lst.size()]);
  }

  public long getDeploymentTime()
  {
    return deploymentTime;
  }

  public void setDeploymentTime(long deploymentTime)
  {
    this.deploymentTime = deploymentTime;
  }

  /**
   * Never returns null; an unset list reads as an empty array.
   */
  public String[] getArguments()
  {
    if (arguments == null)
      return new String[0];
    else
      return arguments;
  }

  public void setArguments(String[] arguments)
  {
    this.arguments = arguments;
  }

  /**
   * With arguments present, the element is opened and closed around an arguments block. Without
   * them it ends as a self-closing tag; user is added only when set.
   */
  public void writeTo(PrintWriter outputStream, String indent)
  {
    outputStream.print(indent + "<client-module path=\"" + XMLUtils._bb(getName())
        + "\" deployment-time=\"" + Long.toHexString(deploymentTime)
        + "\" auto-start=\"" + isAutoStart() + "\"");

    if (user != null)
      outputStream.print(" user=\"" + XMLUtils._bb(user) + "\"");
    if (arguments != null)
    {
      outputStream.println(">");
      outputStream.println(indent + "\t<arguments>");
      for (int c = 0; c < arguments.length; c++)
        outputStream.println(indent + "\t\t<argument value=\""
            + XMLUtils._bb(arguments[c]) + "\" />");

      outputStream.println(indent + "\t</arguments>");
      outputStream.println(indent + "</client-module>");
    }
    else
      outputStream.println(" />");
  }

  /**
   * Writes only the path and, when set, the alt-dd; the deployment time, auto-start flag, user and
   * arguments are not included.
   */
  public void writeXml(PrintWriter outputStream, String indent)
  {
    outputStream.println(indent + "<module>");
    outputStream.println(indent + "\t<java>" + XMLUtils._bb(name)
        + "</java>");
    if (altDd != null)
      outputStream.println(indent + "\t<alt-dd>" + XMLUtils._bb(altDd)
          + "</alt-dd>");
    outputStream.println(indent + "</module>");
  }

  public boolean isAutoStart()
  {
    return autoStart;
  }

  public void setAutoStart(boolean autoStart)
  {
    this.autoStart = autoStart;
  }
}
