/*
 * Holds load-balancer settings read from an XML file whose root must be load-balancer, and writes
 * them back as XML. Root attributes arrive through setDeploymentAttribute, and child elements
 * arrive through handleUnknownTag. handleUnknownTag builds the SSL config and numbers each island
 * in order of appearance, and anything unrecognised goes to the superclass. writeTo emits most
 * attributes only when they differ from their field defaults.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class LoadBalancerConfig
  extends AbstractServerConfig
{
  private boolean secure;
  private SslServerSocketConfig sslConfig;
  private List islands = new ArrayList();
  /**
   * Island bounds default to 0 and Integer.MAX_VALUE; writeTo omits them at those values.
   */
  private int minimumIsland = 0;
  private int maximumIsland = Integer.MAX_VALUE;
  private String selectionType = "random";
  private boolean useSessionId = true;
  private boolean useClientIp = true;
  private boolean useKeepAlives = true;

  /**
   * Number handed to the next island element parsed; the first gets 1, the second 2, and so on.
   */
  private int islandCounter = 1;

  public boolean isUseKeepAlives()
  {
    return useKeepAlives;
  }

  public void setUseKeepAlives(boolean useKeepAlives)
  {
    this.useKeepAlives = useKeepAlives;
  }

  public boolean isUseSessionId()
  {
    return useSessionId;
  }
  
  public void setUseSessionId(boolean useSessionId)
  {
    this.useSessionId = useSessionId;
  }
  
  public List getIslands()
  {
    return islands;
  }

  public LoadBalancerConfig()
  {
    super(null);
  }

  public void handleUnknownTag( Node node )
    throws InstantiationException
  {
    String tag = node.getNodeName();

    if ( tag.equals("#text") )
      return;

    if ( tag.equals("ssl-config") )
    {
      sslConfig = new SslServerSocketConfig( node, getLocation() );
    }
    else if ( tag.equals("island") )
    {
      // The counter only advances for island tags read from XML; islands added directly through
      // addIsland take no number from it.
      addIsland( new Island( node, islandCounter ++ ) );
    }
    else
      super.handleUnknownTag( node );
  }

  public void addIsland(Island island)
  {
    islands.add( island );
  }

  public void checkRootTag(String ne)
    throws InstantiationException
  {
    if ( !ne.equals("load-balancer") )
      throw new InstantiationException("Expected load-balancer file, not "+ne);
  }

  public void setHost(String host)
    throws InstantiationException
  {
    try
    {
      // Name resolution happens here, so an unknown host fails while the config is read, as an
      // InstantiationException carrying the lookup message.
      setHost(InetAddress.getByName(host));
    } catch (UnknownHostException e)
    {
      throw new InstantiationException("Unknown host: "+host+" ("+e.getMessage()+")");
    }
  }

  public void setDeploymentAttribute(String name, String value)
    throws InstantiationException
  {
    // secure becomes true only for the value true in any case, while the use-* flags turn off only
    // for false, so any other text such as yes or an empty string leaves them on. Island bounds go
    // through Integer.parseInt, which throws NumberFormatException on non-numeric text.
    if ( name.equals("secure") )
      secure = "true".equalsIgnoreCase( value );
    else if ( name.equals("minimum-island") )
      minimumIsland = Integer.parseInt( value );
    else if ( name.equals("maximum-island") )
      maximumIsland = Integer.parseInt( value );
    else if ( name.equals("selection-type") )
      selectionType = value;
    else if ( name.equals("use-ip") )
      useClientIp = !"false".equalsIgnoreCase( value );
    else if ( name.equals("use-keep-alives") )
      useKeepAlives = !"false".equalsIgnoreCase( value );
    else if ( name.equals("use-session-id") )
      useSessionId = !"false".equalsIgnoreCase( value );
    else
      super.setDeploymentAttribute(name, value);
  }

  public int getMinimumIsland() {
    return minimumIsland;
  }

  public String getSelectionType() {
    return selectionType;
  }

  public void setMinimumIsland(int minimumIsland) {
    this.minimumIsland = minimumIsland;
  }

  public boolean isUseIp() {
    return useClientIp;
  }

  public void setUseIp(boolean useIp) {
    this.useClientIp = useIp;
  }

  public void setSelectionType(String selectionType) {
    this.selectionType = selectionType;
  }

  public int getMaximumIsland() {
    return maximumIsland;
  }

  public void setMaximumIsland(int maximumIsland) {
    this.maximumIsland = maximumIsland;
  }

  /**
   * Writes the XML declaration and document type header, then the element itself with no indent.
   */
  public void writeXml2(PrintWriter out)
    throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    out.println("<!DOCTYPE load-balancer PUBLIC \"-//Example Corp//DTD Orion Load-Balancer//EN\" "+
                "\"http://www.appserver.example/dtds/load-balancer.dtd\">" );
    out.println();
    writeTo(out, "" );
  }

  public void writeTo(PrintWriter out, String prefix )
    throws IOException
  {
    out.print( prefix+"<load-balancer host=\""+XMLUtils.encode(getBindAddress().getHostName() )+
               "\" port=\""+getPort()+"\"" );

    if ( this.secure )
      out.print( " secure=\"true\"" );

    // selection-type is written whenever it is non-null, even at its default random.
    if ( selectionType != null )
      out.print( " selection-type=\""+selectionType+"\"" );

    if ( minimumIsland != 0 )
      out.print( " minimum-island=\""+minimumIsland+"\"" );

    if ( maximumIsland != Integer.MAX_VALUE )
      out.print( " maximum-island=\""+maximumIsland+"\"" );

    if ( !useSessionId )
      out.print( " use-session-id=\"false\"" );

    if ( !useClientIp )
      out.print( " use-ip=\"false\"" );

    if ( !useKeepAlives )
      out.print( " use-keep-alives=\"false\"" );

    out.println( ">" );

    // The SSL element is written only when secure is set, so an SSL config on a non-secure
    // balancer is left out of the output.
    if ( secure && sslConfig != null )
      sslConfig.writeXml( out, prefix+"\t" );

    XMLUtils.writeList( islands, out, prefix+"\t" );

    out.println( prefix+"</load-balancer>" );
  }

  /**
   * Returns 443 when secure and 80 otherwise, reading the flag at call time, so the result depends
   * on whether the secure attribute has been applied yet.
   */
  protected int defaultPort()
  {
    if ( secure )
      return 443;
    else
      return 80;
  }
}
