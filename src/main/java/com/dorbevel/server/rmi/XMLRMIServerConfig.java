/*
 * Holds the settings of an RMI server read from an rmi-server XML document, and writes them back
 * out in the same form. parseDeploymentNode sends server, cluster and access-mask elements to
 * their handlers and passes any other element to the base class. applyDeploymentAttribute picks up
 * the call-serialization flag. The parsed cluster settings are read through the ClusterNodeInfo
 * getters, and writeElement turns the fields back into attributes and child elements.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.AccessMaskList;
import com.dorbevel.ClusterNodeInfo;
import com.dorbevel.ServerConfig;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.w3c.dom.Node;

public class XMLRMIServerConfig extends XMLServerConfig implements ClusterNodeInfo
{
  /**
   * Called from the constructor once the base class is built. Call serialization stays off unless
   * the serialize-connection-calls attribute turns it on.
   */
  private final void initDefaults()
  {
    this.serializeCalls = false;
  }
  
  /**
   * ServerConfig entries in the order they were added; stays null until the first addServer call.
   */
  private List nodes;
  
  /**
   * Resets all nine fields declared in this class to their unparsed values. The cluster port and
   * id go back to zero, so a later cluster element starts from scratch.
   */
  public void clearAttributes()
  {
    this.nodes = null;
    this.clustered = false;
    this.clusteringAddress = null;
    this.clusteringID = 0L;
    this.clusteringPort = 0;
    this.clusterUsername = null;
    this.clusterPassword = null;
    this.accessRegionSet = null;
    this.serializeCalls = false;
  }
  
  public void checkRootTag(String rootTag)
    throws InstantiationException
  {
    // Rejects any document whose root element is not exactly rmi-server.
    if (!rootTag.equals("rmi-server"))
      throw new InstantiationException("rmi-server document type expected");
  }
  
  public XMLRMIServerConfig(XMLApplicationServerConfig parent)
  {
    // parent must be non-null, because its user manager is read before the base class is built.
    super(parent, parent.getUserManager());
    initDefaults();
  }
  
  protected void applyDeploymentAttribute(String key, String val)
    throws InstantiationException
  {
    // Any value other than a case-insensitive true, including null, turns serialization off.
    if (key.equals("serialize-connection-calls"))
      this.serializeCalls = "true".equalsIgnoreCase(val);
    else {
      super.applyDeploymentAttribute(key, val);
    }
  }
  
  public void parseDeploymentNode(Node node) throws InstantiationException
  {
    String name = node.getNodeName();
    if (name.equals("server")) {
      addServer(new ServerConfig(node));
    } else if (name.equals("cluster"))
      parseClusterElement(node);
    else if (name.equals("access-mask")) {
      // Only the message of a parse failure is kept; the original exception is not chained as the
      // cause.
      try {
        this.accessRegionSet = AccessMaskList.parse(node);
      } catch (Exception e) {
        throw new InstantiationException(new StringBuffer().append("Error initializing AccessRegionSet: ").append(e.getMessage()).toString());
      }
    }
    else
      super.parseDeploymentNode(node);
  }
  
  protected void parseClusterElement(Node node) throws InstantiationException
  {
    this.clustered = true;
    
    String sAddr = XMLUtils.getAttribute(node, "host");
    String sPort = XMLUtils.getAttribute(node, "port");
    String sID = XMLUtils.getAttribute(node, "id");
    this.clusterUsername = XMLUtils.getAttribute(node, "username");
    this.clusterPassword = XMLUtils.getAttribute(node, "password");
    
    // username and password are required; host, port and id fall back to the defaults applied
    // below.
    if (this.clusterUsername == null) {
      throw new InstantiationException(new StringBuffer().append("<cluster> tag is missing the username attribute").toString());
    }
    if (this.clusterPassword == null) {
      throw new InstantiationException(new StringBuffer().append("<cluster> tag is missing the password attribute").toString());
    }
    
    // A port that cannot be parsed is ignored and leaves the current value. On a fresh instance
    // that value is zero, which the check below replaces with 9127.
    if (sPort != null) {
      try {
        this.clusteringPort = Integer.parseInt(sPort);
      }
      catch (NumberFormatException e) {}
    }
    
    // A host that cannot be resolved leaves the address null, so the default group address is used
    // below.
    if (sAddr != null) {
      try {
        this.clusteringAddress = InetAddress.getByName(sAddr);
      } catch (UnknownHostException e) {
      }
    }
    // random id whose low byte is filled from the last byte of the local host address
    this.clusteringID = (new Random().nextInt() & ~0xff);
    
    // Example: nextInt 0x12345678 masks to 0x12345600, and a local address ending in 42 makes the
    // id 0x1234562A. The masked int widens to long, so a negative random value gives a negative
    // id.
    try
    {
      this.clusteringID += InetAddress.getLocalHost().getAddress()[3] & 0xff;
    }
    catch (UnknownHostException e) {
    }
    // An explicit id attribute replaces the generated value entirely; one that cannot be parsed
    // keeps it.
    if (sID != null) {
      try {
        this.clusteringID = Integer.parseInt(sID);
      }
      catch (NumberFormatException e) {
      }
    }
    // A zero port becomes 9127, whether the attribute was missing, could not be parsed or was
    // given as 0.
    if (this.clusteringPort == 0) {
      this.clusteringPort = 9127;
    }
    if (this.clusteringAddress == null)
      try {
        this.clusteringAddress = InetAddress.getByName("230.0.0.1");
      } catch (UnknownHostException e) {
      }
  }
  
  /**
   * Creates the list on first use; duplicates are kept.
   */
  public void addServer(ServerConfig sc) {
    if (this.nodes == null) {
      this.nodes = new ArrayList();
    }
    this.nodes.add(sc);
  }
  
  /**
   * writeElement also leaves the port attribute out when it equals this value.
   */
  protected int getDefaultPort()
  {
    return 23791;
  }
  
  protected String getSchemaResource()
  {
    return "META-INF/rmi-server.dtd";
  }
  
  /**
   * Returns an immutable empty list when no server was added. Otherwise it returns the live
   * internal list, so changes made by callers alter this configuration.
   */
  public List getMembers()
  {
    if (this.nodes == null) return Collections.EMPTY_LIST;
    return this.nodes;
  }
  
  /**
   * True once a cluster element has been parsed; parseClusterElement sets it and clearAttributes
   * clears it.
   */
  public boolean isLocal()
  {
    return this.clustered;
  }
  
  private boolean clustered;
  private InetAddress clusteringAddress;
  private int clusteringPort;
  private long clusteringID;
  private String clusterUsername;
  private String clusterPassword;
  private boolean serializeCalls;
  
  public int getPort2() {
    return this.clusteringPort;
  }
  
  /**
   * Uses the parent's timestamp when the parent is an XMLApplicationServerConfig, and otherwise
   * falls back to the cluster id.
   */
  public long getTimestamp()
  {
    if ((this.parent instanceof XMLApplicationServerConfig))
      return ((XMLApplicationServerConfig)this.parent).getTimestamp();
    return this.clusteringID;
  }
  
  public InetAddress getAddress2()
  {
    return this.clusteringAddress;
  }
  
  /**
   * Null unless an access-mask element was parsed.
   */
  public AccessMaskList getStatus()
  {
    return this.accessRegionSet;
  }
  
  public String getUsername() {
    return this.clusterUsername;
  }
  
  public String getPassword() {
    return this.clusterPassword;
  }
  
  private AccessMaskList accessRegionSet;
  
  public void writeContent(PrintWriter out)
    throws IOException
  {
    // Writes the XML declaration and DOCTYPE header first, then the root element with no
    // indentation.
    out.println("<?xml version=\"1.0\"?>");
    out.println(new StringBuffer().append(new StringBuffer().append("<!DOCTYPE rmi-server PUBLIC \"Orion RMI-server\" \"").append("http://www.appserver.example/dtds/").append("rmi-server.dtd").toString()).append("\">").toString());
    out.println();
    
    writeElement(out, "");
  }
  
  public void writeElement(PrintWriter out, String prefix)
    throws IOException
  {
    // The host name comes from getAddress and is XML-escaped. The port is written only when it
    // differs from the default 23791.
    out.print(new StringBuffer().append(prefix).append("<rmi-server").toString());
    out.print(
      new StringBuffer().append(" host=\"").append(XMLUtils.escapeXml(getAddress().getHostName())).append('"').toString());
    
    if (getPort() != 23791) {
      out.print(
        new StringBuffer().append(" port=\"").append(getPort()).append('"').toString());
    }
    
    if (this.serializeCalls) {
      out.print(
        new StringBuffer().append(" serialize-connection-calls=\"").append(this.serializeCalls).append('"').toString());
    }
    
    out.println(">");
    // Child elements follow in this order: server entries, access mask, then cluster, each one tab
    // deeper than the root.
    if (this.nodes != null) {
      XMLUtils.writeElements(this.nodes, out, new StringBuffer().append(prefix).append('\t').toString());
    }
    
    if (this.accessRegionSet != null) {
      this.accessRegionSet.writeXml(out, new StringBuffer().append(prefix).append('\t').toString());
    }
    // The cluster id is always written, so parsing the output again keeps this id instead of
    // generating a new one.
    if (this.clustered) {
      out.print(
        new StringBuffer().append(prefix).append("\t<cluster host=\"").append(XMLUtils.escapeXml(this.clusteringAddress.getHostName())).append("\" port=\"").append(this.clusteringPort).append("\" id=\"").append(this.clusteringID).append('"').toString());
      
      if (this.clusterUsername != null)
        out.print(new StringBuffer().append(" username=\"").append(XMLUtils.escapeXml(this.clusterUsername)).append('"').toString());
      if (this.clusterPassword != null) {
        out.print(new StringBuffer().append(" password=\"").append(XMLUtils.escapeXml(this.clusterPassword)).append('"').toString());
      }
      out.println(" />");
    }
    
    out.println(new StringBuffer().append(prefix).append("</rmi-server>").toString());
  }
  
  /**
   * Returns the serialize-connection-calls flag.
   */
  public boolean isAlive() {
    return this.serializeCalls;
  }
}
