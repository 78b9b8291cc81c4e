/*
 * Reads the rmi-server XML document into settings and writes it back out. handleAttribute and
 * handleNode take the root's attributes and child elements and pass anything they do not own to
 * the superclass. Server elements build a list, access-mask builds an access region set, and
 * cluster fills the clustering fields, with defaults for a missing port, address or ID. reset
 * returns every field declared here to its empty state, the getters expose the parsed result, and
 * writeDocument with write emits the same elements from that state.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.AccessRegionSet;
import com.dorbevel.RmiServerSettings;
import com.dorbevel.ServerNode;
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

public class XMLRMIServerConfig extends XMLServerConfig implements RmiServerSettings
{
  // properties
  private List nodes;

  private boolean clustered;
  private java.net.InetAddress clusteringAddress;
  private int clusteringPort;
  private long clusteringID;

  private String clusterUsername;
  private String clusterPassword;

  private boolean serializeCalls = false;
  // Access restrictions read from the <access-mask> element
  private AccessRegionSet accessRegionSet   = null;

  public XMLRMIServerConfig( XMLApplicationServerConfig parent )
  {
    super(parent,parent.getRootConfig());
  }

  /**
   * Clears every field declared in this class back to its initial value so the object can be
   * filled again from a new document.
   */
  public void reset()
  {
    nodes = null;
    clustered = false;
    clusteringAddress = null;
    clusteringID = 0;
    clusteringPort = 0;
    clusterUsername = null;
    clusterPassword = null;
    accessRegionSet = null;
    serializeCalls = false;
  }

  public void checkDocumentType(String documentType) throws InstantiationException
  {
    if ( !documentType.equals( "rmi-server" ) )
      throw new InstantiationException( "rmi-server document type expected" );
  }

  protected void handleAttribute(String name, String value)
    throws InstantiationException
  {
    // Only a case-insensitive "true" turns call serialization on; any other value, including "yes"
    // or "1", turns it off, and unknown attribute names go to the superclass.
    if (name.equals("serialize-connection-calls"))
    {
      serializeCalls = "true".equalsIgnoreCase(value);
    }
    else
      super.handleAttribute(name, value);
  }

  public void handleNode(Node node) throws InstantiationException
  {
    String n = node.getNodeName();
    // Each server element appends one ServerNode, so repeated elements accumulate in document
    // order.
    if ( n.equals( "server" ) )
    {
      addServer( new ServerNode( node ) );
    }
    else if ( n.equals( "cluster" ) )
      parseCluster(node);
    else if ( n.equals( "access-mask" ))
    {
      try
      {
        // A later access-mask element replaces an earlier one; any parse failure is rethrown as
        // InstantiationException carrying only its message.
        accessRegionSet = AccessRegionSet.parse(node);
      }
      catch (Exception e)
      {
        throw new InstantiationException("Error initializing AccessRegionSet: " + e.getMessage());
      }
    }
    else
      super.handleNode(node);
  }

  protected void parseCluster(Node node) throws InstantiationException
  {
    // Set before validation, so a cluster element missing its username or password still leaves
    // the config marked clustered when the exception is thrown.
    clustered = true;

    String ch = XMLUtils.getAttribute(node , "host");
    String cp = XMLUtils.getAttribute(node , "port");
    String id = XMLUtils.getAttribute(node , "id");

    clusterUsername = XMLUtils.getAttribute(node , "username");
    clusterPassword = XMLUtils.getAttribute(node , "password");

    if (clusterUsername == null)
      throw new InstantiationException("<cluster> tag is missing the username attribute");

    if (clusterPassword == null)
      throw new InstantiationException("<cluster> tag is missing the password attribute");

    // A non-numeric port is ignored and leaves the field at its prior value, 0 after reset, which
    // the default step below then replaces with 9127.
    if (cp != null)
    {
      try
      {
        clusteringPort = Integer.parseInt(cp);
      }
      catch (NumberFormatException e)
      {
      }
    }

    // An unresolvable host is ignored the same way and falls through to the default address below.
    if (ch != null)
    {
      try
      {
        clusteringAddress = java.net.InetAddress.getByName( ch );
      }
      catch (UnknownHostException e)
      {
      }
    }

    // Start with random upper 24 bits.
    clusteringID = (new Random().nextInt()) & 0xffffff00;

    // Add local host IP address
    try
    {
      // For example, a random value 0x12345678 masks to 0x12345600, and a local address ending in
      // 10 then gives 0x1234560A; if the local host cannot be resolved, only the random part
      // remains.
      byte[] addrbits = InetAddress.getLocalHost().getAddress();

      // Just add the last part of the IP address
      clusteringID += addrbits[3];
    }
    catch (java.net.UnknownHostException e)
    {
    }

    // An explicit id attribute overrides the generated value but must parse as an int; a malformed
    // one is ignored and the generated ID is kept.
    if (id != null)
    {
      try
      {
        clusteringID = Integer.parseInt(id);
      }
      catch (NumberFormatException e)
      {
      }
    }

    // determine defaults for missing cluster properties
    if (clusteringPort == 0)
    {
      clusteringPort = 9127;
    }

    if (clusteringAddress == null)
    {
      try
      {
        clusteringAddress = java.net.InetAddress.getByName("230.0.0.1");
      }
      catch (java.net.UnknownHostException e)
      {
      }
    }
  }

  /**
   * The list is created lazily, so nodes stays null until the first server is added.
   */
  public void addServer( ServerNode node )
  {
    if ( nodes == null )
      nodes = new ArrayList();

    nodes.add( node );
  }

  protected int getDefaultPort()
  {
    return 23791;
  }

  protected String getDtdPath()
  {
    return "META-INF/rmi-server.dtd";
  }

  public List getServers()
  {
    // Returns the live list, so callers see later additions; with no servers it returns the shared
    // immutable empty list, which rejects modification.
    return nodes == null ? Collections.EMPTY_LIST : nodes;
  }

  public boolean isClustered()
  {
    return clustered;
  }

  public int getClusteringPort()
  {
    return clusteringPort;
  }

  public long getClusteringID()
  {
    // When the parent is an application server config, the parent's ID is returned and the value
    // computed in parseCluster is not used.
    if ( parent instanceof XMLApplicationServerConfig )
      return ((XMLApplicationServerConfig)parent).getClusteringID();
    else
      return clusteringID;
  }

  public InetAddress getClusteringAddress()
  {
    return clusteringAddress;
  }

  public AccessRegionSet getAccessRegionSet()
  {
    return accessRegionSet;
  }

  public String getClusterUsername()
  {
    return clusterUsername;
  }

  public String getClusterPassword()
  {
    return clusterPassword;
  }

  public void writeDocument( PrintWriter writer ) throws IOException
  {
    writer.println( "<?xml version=\"1.0\"?>" );
    writer.println( "<!DOCTYPE rmi-server PUBLIC \"Orion RMI-server\" \"http://www.appserver.example/dtds/rmi-server.dtd\">" );
    writer.println();
    write( writer, "" );
  }

  public void write(PrintWriter writer, String indent) throws IOException
  {
    writer.print(indent + "<rmi-server");
    writer.print(" host=\"" + XMLUtils.encode(getHost().getHostName()) + "\"");
    // The port attribute is written only when it differs from 23791, the value getDefaultPort
    // returns, so a default port is written as an absent attribute.
    if (getPort() != 23791)
    {
      writer.print(" port=\"" + getPort() + "\"");
    }

    // Written only when true, which matches the parse rule that an absent attribute means false.
    if (serializeCalls)
      writer.print( " serialize-connection-calls=\"" + serializeCalls + "\"");

    writer.println(">");

    if ( nodes != null )
      XMLUtils.writeXMLList( nodes , writer , indent + "\t" );

    if ( accessRegionSet != null )
      accessRegionSet.write( writer , indent + "\t" );

    // The cluster element is written from the resolved values, so a defaulted port and address
    // appear explicitly in the output.
    if ( clustered )
    {
      writer.print(indent + "\t<cluster host=\"" + XMLUtils.encode(clusteringAddress.getHostName())
        + "\" port=\"" + clusteringPort + "\"");

      if ( clusterUsername != null )
        writer.print(" username=\"" + XMLUtils.encode(clusterUsername) + "\"");

      if ( clusterPassword != null )
        writer.print(" password=\"" + XMLUtils.encode(clusterPassword) + "\"");

      writer.println(" />");
    }

    writer.println( indent + "</rmi-server>" );
  }

  public boolean isSerializeCalls()
  {
    return serializeCalls;
  }
}
