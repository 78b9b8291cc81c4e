/*
 * Holds the rmi-server configuration: the base class drives XML parsing and calls back into
 * checkDocType, setDeploymentAttribute and handleUnknownTag, which fill in server entries, an
 * access mask, the serialize-connection-calls flag and cluster settings. writeXml turns the same
 * state back into an rmi-server element, and reset clears every field this class owns so a reparse
 * starts fresh. Several getters return these fields under other names.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class RmiServerConfig
    extends AbstractServerConfig implements ServerInfo
{
  private boolean clustered;
  private boolean serializeConnectionCalls = false;

  private long clusterId;
  private int clusterPort;

  private String username;
  private String password;

  private AccessMask accessMask;

  private java.util.List servers;
  private InetAddress clusterAddress;

  public AccessMask getAddressInfo() { return accessMask; }

  public RmiServerConfig(ApplicationServerConfig applicationServerConfig)
  {
    super(applicationServerConfig,
        applicationServerConfig.getUserManager());
  }

  /**
   * Returns the cluster username; likewise getHostName2 returns the cluster password, isLocal the
   * clustered flag and isSecure the serialize-connection-calls flag.
   */
  public String getDescription() { return username; }

  public List getServices()
  {
      // An empty list stands in for null so callers can iterate without a check; servers itself is
      // created lazily by addServer.
      if (servers == null)
          return Collections.EMPTY_LIST;
      else
          return servers;
  }

  /**
   * writeXml omits the port attribute when it equals this value, so both must stay in step.
   */
  protected int defaultPort() { return 23791; }

  public boolean isSecure()
  {
      return serializeConnectionCalls;
  }

  public void addServer(ServerConfig2 sconfig)
  {
      if (servers == null)
          servers = new ArrayList();

      servers.add(sconfig);
  }

  public void setDeploymentAttribute(String s, String s1)
      throws InstantiationException
  {
    // Compared case-insensitively, so TRUE also enables it and any other value, null included,
    // disables it; other attributes go to the base class.
    if(s.equals("serialize-connection-calls"))
    {
      serializeConnectionCalls = "true".equalsIgnoreCase(s1);
      return;
    } else
    {
      super.setDeploymentAttribute(s, s1);
      return;
    }
  }

  public void reset()
  {
    servers = null;
    clustered = false;
    clusterAddress = null;
    clusterId = 0L;
    clusterPort = 0;
    username = null;
    password = null;
    accessMask = null;
    serializeConnectionCalls = false;
  }

  public int getPort2() { return clusterPort; }
  public InetAddress getAddress2() { return clusterAddress; }
  public long getVersion()
  {
    // The cluster id is used only when the parent config is not an ApplicationServerConfig.
    if(parentConfig instanceof ApplicationServerConfig)
      return ((ApplicationServerConfig)parentConfig).getVersion();
    else
      return clusterId;
  }
  public boolean isLocal() { return clustered; }
  public String getHostName2() { return password; }
  protected String getDtdResourcePath() { return "META-INF/rmi-server.dtd"; }

  public void checkDocType(String s)
      throws InstantiationException
  {
    if(!s.equals("rmi-server"))
      throw new InstantiationException("rmi-server document type expected");
    else
      return;
  }

  public void handleUnknownTag(org.w3c.dom.Node node)
      throws InstantiationException
  {
    String s = node.getNodeName();
    if(s.equals("server"))
    {
        addServer(new ServerConfig2(node));
        return;
    }
    if(s.equals("cluster"))
    {
      parseCluster(node);
      return;
    }
    // Any failure while reading the access mask becomes an InstantiationException carrying only
    // its message.
    if(s.equals("access-mask")) {
        try {
            accessMask = AccessMask.fromXml(node);
        } catch (Exception e) {
            throw new InstantiationException("Error initializing AccessRegionSet: "+e.getMessage());
        }
    } else
    {
      super.handleUnknownTag(node);
      return;
    }
  }

  protected void parseCluster(org.w3c.dom.Node node)
      throws InstantiationException
  {
    // username and password are mandatory; a bad or unresolvable port or host is silently replaced
    // by the defaults set at the end.
    clustered = true;
    String s = XMLUtils.getAttribute(node, "host");
    String s2 = XMLUtils.getAttribute(node, "port");
    String s4 = XMLUtils.getAttribute(node, "id");
    username = XMLUtils.getAttribute(node, "username");
    password = XMLUtils.getAttribute(node, "password");

    if(username == null)
      throw new InstantiationException("<cluster> tag is missing the username attribute");
    if(password == null)
      throw new InstantiationException("<cluster> tag is missing the password attribute");

    try
    {
        if (s2 != null)
            clusterPort = Integer.parseInt(s2);
    }
    catch(NumberFormatException numberformatexception) { }

    try
    {
        if (s != null)
            clusterAddress = InetAddress.getByName(s);
    }
    catch(UnknownHostException unknownhostexception) { }

    java.util.Random r = new Random();
    // The random int keeps its upper 24 bits, possibly negative, and the low byte becomes the
    // local address's fourth byte: 0x12345678 masks to 0x12345600, and a fourth byte of 7 gives
    // 0x12345607.
    clusterId = r.nextInt() & 0xFFFFFF00;

    try {
        clusterId = clusterId + (InetAddress.getLocalHost().getAddress()[3] & 0xFF);
    } catch (UnknownHostException e) {}

    try
    {
        // An explicit id attribute that parses as an int overrides the generated value.
        if (s4 != null)
            clusterId = Integer.parseInt(s4);
    }
    catch(NumberFormatException numberformatexception2) { }

    if(clusterPort == 0)
      clusterPort = 9127;
    if(clusterAddress == null)
      try
      {
        clusterAddress = InetAddress.getByName("230.0.0.1");
      }
      catch(UnknownHostException _ex) { }
  }

  public void writeXml4(java.io.PrintWriter printwriter)
      throws java.io.IOException
  {
      // Prefixes the XML declaration and doctype, then writes the element with no indent.
      printwriter.println("<?xml version=\"1.0\"?>");
      printwriter.println("<!DOCTYPE rmi-server PUBLIC \"Orion RMI-server\"" +
              " \"http://www.appserver.example/dtds/rmi-server.dtd\">");
      printwriter.println();

      writeXml(printwriter, "");
  }

  public void writeXml(java.io.PrintWriter printwriter, String s)
      throws java.io.IOException
  {
    printwriter.print(s + "<rmi-server");
    printwriter.print(" host=\"" + XMLUtils.encode(getBindAddress()
            .getHostName()) + "\"");
    // Port and serialize flag are written only when they differ from their defaults.
    if(getPort() != 23791)
      printwriter.print(" port=\"" + getPort() + "\"");
    if(this.serializeConnectionCalls)
      printwriter.print(" serialize-connection-calls=\"" + serializeConnectionCalls + "\"");
    printwriter.println(">");
    if (servers != null)
        XMLUtils.writeXml(servers, printwriter, s + "\t");
    if (accessMask != null)
        accessMask.writeXml(printwriter,s+"\t");
    if(clustered)
    {
      // The id is always written, so a randomly generated id is kept when the file is read back.
      printwriter.print(s + "\t<cluster host=\"" + XMLUtils.encode(clusterAddress
                      .getHostName()) + "\"" + " port=\"" + clusterPort + "\"" + " id=\"" + clusterId + "\"");

        if(username != null)
          printwriter.print(" username=\"" + XMLUtils.encode(username) + "\"");

        if (password != null)
          printwriter.print(" password=\"" + XMLUtils.encode(password) + "\"");

        printwriter.println(" />");
    }

    printwriter.println(s + "</rmi-server>");
  }
}
