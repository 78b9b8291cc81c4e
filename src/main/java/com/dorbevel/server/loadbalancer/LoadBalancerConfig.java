/*
 * Holds load-balancer settings that are read from, and written back to, an XML descriptor whose
 * root element is load-balancer. Attributes come in through applyDeploymentAttribute and child
 * elements through parseDeploymentNode, and each passes names it does not handle to the
 * superclass. writeContent writes the same names back and leaves out most attributes that still
 * hold the defaults set by initDefaults. Islands parsed from the descriptor are numbered from 1 in
 * document order.
 */
package com.dorbevel.server.loadbalancer;

import com.dorbevel.Island;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.w3c.dom.Node;

public class LoadBalancerConfig extends com.dorbevel.server.XMLServerConfig
{

  /**
   * Writes the XML declaration and doctype, then the element itself with no indentation.
   */
  @Override
public void writeContent(PrintWriter writer) throws IOException
  {
    writer.println("<?xml version=\"1.0\"?>");
    writer.println("<!DOCTYPE load-balancer PUBLIC \"-//Example Vendor//DTD Example Load-Balancer//EN\" \"http://www.dtds.example/dtds/load-balancer.dtd\">");
    writer.println();
    writeConfig2(writer, "");
  }

  /**
   * The prefix indents the opening and closing tags, and nested ssl-config and island elements get
   * one more tab, so a prefix of one tab puts the islands at two.
   */
  public void writeConfig2(PrintWriter writer, String prefix) throws IOException
  {
    // The host comes from the address's host name, so an address must already be set, for example
    // through setHost, before this is written.
    writer.print(prefix + "<load-balancer host=\"" + XMLUtils.escapeXml((getAddress()).getHostName()) + "\" port=\"" + getPort() + '"');
    if (secure) writer.print(" secure=\"true\"");
    if (selectionAlgorithm != null) writer.print(" selection-type=\"" + selectionAlgorithm + '"');
    if (minimumIsland != 0) writer.print(" minimum-island=\"" + minimumIsland + '"');
    if (maximumIsland != Integer.MAX_VALUE) writer.print(" maximum-island=\"" + maximumIsland + '"');
    if (!useSessionID) writer.print(" use-session-id=\"false\"");
    if (!useIP) writer.print(" use-ip=\"false\"");
    if (!useKeepAlives) writer.print(" use-keep-alives=\"false\"");
    // 15 is the value initDefaults sets, so the default timeout is left out.
    if (clientSocketTimeout != 15) writer.print(" client-socket-timeout=\"" + clientSocketTimeout + '"');

    writer.println(">");
    // A parsed ssl-config is written only while secure is on.
    if (secure && (sslConfig != null))
    {
      sslConfig.writeXml(writer, prefix + '\t');
    }

    com.dorbevel.xml.XMLUtils.writeElements(islands, writer, prefix + '\t');
    writer.println(prefix + "</load-balancer>");
  }

  /**
   * secure becomes true only for "true", while the use-* flags turn off only for "false"; both
   * checks ignore case. A value such as "no" therefore leaves a use-* flag on. Integer attributes
   * go through Integer.parseInt, which throws NumberFormatException for non-numeric text.
   */
  @Override
public void applyDeploymentAttribute(String name, String value) throws InstantiationException
  {
    if (name.equals("secure"))
      secure = "true".equalsIgnoreCase(value);
    else if (name.equals("minimum-island"))
      minimumIsland = Integer.parseInt(value);
    else if (name.equals("maximum-island"))
      maximumIsland = Integer.parseInt(value);
    else if (name.equals("selection-type"))
      selectionAlgorithm = value;
    else if (name.equals("use-ip"))
      useIP = !"false".equalsIgnoreCase(value);
    else if (name.equals("use-keep-alives"))
      useKeepAlives = !"false".equalsIgnoreCase(value);
    else if (name.equals("use-session-id"))
      useSessionID = !"false".equalsIgnoreCase(value);
    else if (name.equals("client-socket-timeout"))
      clientSocketTimeout = Integer.parseInt(value);
    else
      super.applyDeploymentAttribute(name, value);
  }

  @Override
public void checkRootTag(String name) throws InstantiationException
  {
    if (!name.equals("load-balancer"))
      throw new InstantiationException("Expected load-balancer file, not " + name);
  }

  public int getMinimumIsland()
  {
    return minimumIsland;
  }

  public int getMaximumIsland()
  {
    return maximumIsland;
  }

  public boolean isUseIP()
  {
    return useIP;
  }

  public boolean isUseKeepAlives()
  {
    return useKeepAlives;
  }
  
  public void setUseKeepAlives(boolean v)
  {
    useKeepAlives = v;
  }

  public boolean isUseSessionID()
  {
    return useSessionID;
  }

  public String getSelectionAlgorithm()
  {
    return selectionAlgorithm;
  }

  /**
   * Reads the secure flag at call time, so it returns 443 only once secure has been set to true.
   */
  @Override
protected int getDefaultPort()
  {
    return secure ? 443 : 80;
  }

/**
 * A name that cannot be resolved is rethrown as InstantiationException, the same type the parsing
 * methods throw.
 */
public void setHost(String host) throws InstantiationException
  {
    try
    {
      setAddress(java.net.InetAddress.getByName(host));
    }
    catch (java.net.UnknownHostException e)
    {
      throw new InstantiationException("Unknown host: " + host + " (" + e.getMessage() + ')');
    }
  }

  /**
   * Text nodes, such as whitespace between elements, are skipped. Each island takes the counter
   * value before the counter is incremented, so the first is 1 and the second 2. A later
   * ssl-config replaces an earlier one.
   */
  @Override
public void parseDeploymentNode(Node node) throws InstantiationException
  {
    String name = node.getNodeName();
    if (name.equals("#text"))
      return;
    else if (name.equals("ssl-config"))
    {
      sslConfig = new com.dorbevel.SslServerConfig(node, getRootUrl());
    }
    else if (name.equals("island"))
    {
      addIsland(new Island(node, currentIslandID++));
    }
    else
      super.parseDeploymentNode(node);
  }

  /**
   * Unlike parsing, this neither assigns an island ID nor advances the counter.
   */
  public void addIsland(Island island)
  {
    islands.add(island);
  }

  public void setUseSessionID(boolean value)
  {
    useSessionID = value;
  }

  public void setUseIP(boolean value)
  {
    useIP = value;
  }

  /**
   * Returns the internal list itself, so changes made through it show up when the configuration is
   * written.
   */
  public java.util.List getIslands()
  {
    return islands;
  }

  public void setMinimumIsland(int min)
  {
    minimumIsland = min;
  }

  public void setMaximumIsland(int max)
  {
    maximumIsland = max;
  }

  public void setSelectionAlgorithm(String algorithm)
  {
    selectionAlgorithm = algorithm;
  }

  public void setClientSocketTimeout(int timeoutInSeconds)
  {
    clientSocketTimeout = timeoutInSeconds;
  }

  public int getClientSocketTimeout()
  {
    return clientSocketTimeout;
  }

  /**
   * Several of these values are the ones writeConfig2 compares against when it decides to leave an
   * attribute out.
   */
  private final void initDefaults()
  {
    islands = new ArrayList();
    minimumIsland = 0;
    maximumIsland = Integer.MAX_VALUE;
    selectionAlgorithm = "random";
    useSessionID = true;
    useIP = true;
    useKeepAlives = true;
    currentIslandID = 1;
    clientSocketTimeout = 15;
  }

  public LoadBalancerConfig()
  {
    super(null);
    initDefaults();
  }

  private boolean secure;
  private com.dorbevel.SslServerConfig sslConfig;
  private java.util.List islands;

  private int minimumIsland;
  private int maximumIsland;
  private String selectionAlgorithm;
  private boolean useSessionID;
  private boolean useIP;
  private boolean useKeepAlives;

  private int currentIslandID;
  private int clientSocketTimeout;
}
