/*
 * Holds the ORB deployment settings, filled from an XML descriptor through attribute and
 * child-node callbacks and written back as an orb element. It handles location,
 * persistent-server-port, a nested transient-name-server element and any number of property
 * elements. Everything else goes to XMLServerConfig. Writing leaves out values equal to the
 * defaults (port 900, persistent port 10001), so the output stays minimal.
 */
package com.dorbevel.server.corba.deployment;

import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class ORBConfig
  extends XMLServerConfig
{
  public void applyDeploymentAttribute(String attributeName, String value)
    throws InstantiationException
  {
    if (attributeName.equals("location"))
    {
      location = value;
    }
    else
    if (attributeName.equals("persistent-server-port"))
    {
      try
      {
        // For example "10002" is stored as is, while "abc" is turned into an
        // InstantiationException that names the bad value.
        persistentServerPort = Integer.parseInt(value);
      }
      catch (NumberFormatException e)
      {
        throw new InstantiationException("Invalid persistent-server-port specified, must be integer value: '" + value + '\'');
      }
    }
    else
    {
      super.applyDeploymentAttribute(attributeName, value);
    }
  }

  public void parseDeploymentNode(Node node)
    throws InstantiationException
  {
    String name = node.getNodeName();
    // Comment nodes in the descriptor are skipped quietly.
    if (XMLUtils.isCommentName(name))
      return;

    if (name.equals("transient-name-server"))
    {
      // A second transient-name-server element replaces the first.
      transientNameServerConfig = new TransientNameServerConfig(node);
    }
    else
    if (name.equals("property"))
    {
      String key = XMLUtils.getRequiredAttribute(node, "name", true);
      String value = XMLUtils.getRequiredAttribute(node, "value", true);

      // The map is created lazily, so getProperties returns null when no property element
      // appeared; a repeated name keeps the last value.
      if (properties == null)
        properties = new HashMap();

      properties.put(key, value);
    }
    else
    {
      super.parseDeploymentNode(node);
    }
  }

  public void writeContent(PrintWriter w) throws IOException
  {
    w.println("<?xml version=\"1.0\" ?>");
    w.println();

    writeIndented(w, "");
  }

  public void writeIndented(PrintWriter w, String indentString)
    throws IOException
  {
    w.print(indentString + "<orb ");

    // Only values that differ from the defaults are written, so parsing the output again gives the
    // same settings.
    if (port != 900)
      w.print(" port=\"" + port + '"');

    if (persistentServerPort != 10001)
      w.print(" persistent-server-port=\"" + persistentServerPort + '"');
    if (location != null)
      w.print(" location=\"" + XMLUtils.escapeXml(location) + '"');

    // With no name server and no properties, the element is self-closed; an empty property map
    // counts as none.
    if (transientNameServerConfig == null && (properties == null || properties.isEmpty()))
    {
      w.println(" />");
    }
    else
    {
      w.println(">");
      if (transientNameServerConfig != null)
        transientNameServerConfig.writeXml(w, indentString + "\t");
      if (properties != null)
        XMLUtils.writeAttributeMap(properties, "property", w, "name", "value", indentString + "\t");
      w.println(indentString + "</orb>");
    }
  }

  /**
   * The default listen port, and the value writeIndented leaves out.
   */
  protected int getDefaultPort()
  {
    return 900;
  }

  public Map getProperties()
  {
    return properties;
  }

  public void checkRootTag(String root) throws InstantiationException
  {
    if (!root.equals("orb"))
      throw new InstantiationException("Expected an 'orb', not a '" + root + '\'');
  }

  public TransientNameServerConfig getTransientNameServerConfig()
  {
    return transientNameServerConfig;
  }

  public int getPersistentServerPort()
  {
    return persistentServerPort;
  }

  private Map properties;
  private String location;
  private TransientNameServerConfig transientNameServerConfig;
  private int persistentServerPort;

  private final void initDefaults()
  {
    // Matches the value writeIndented leaves out when it writes the element.
    persistentServerPort = 10001;
  }

  public ORBConfig(XMLServerConfig deploymentDescriptor)
  {
    super(deploymentDescriptor);
    initDefaults();
  }
}
