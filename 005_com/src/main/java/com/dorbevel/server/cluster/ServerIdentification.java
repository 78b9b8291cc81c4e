/*
 * Serializable identity of a server: an address, a port and a cluster ID. writeTo and readFrom are
 * a matched pair that encode the three fields in a fixed order (string, int, long), so readFrom
 * must consume exactly what writeTo produced.
 */
package com.dorbevel.server.cluster;

public class ServerIdentification
  implements java.io.Serializable
{
  public static final long serialVersionUID = 34545474343l;

  private String address;
  private int port;
  private long clusterID;

  public ServerIdentification( String address, int port, long clusterID )
  {
    this.address = address;
    this.port = port;
    this.clusterID = clusterID;
  }

  public String getAddress()
  {
    return address;
  }

  public int getPort()
  {
    return port;
  }

  public String toString()
  {
    // String.valueOf turns a null address into "null", giving for example "null:8080" instead of
    // throwing.
    return new StringBuffer( String.valueOf( address ) ).append( ":" ).append( port ).toString();
  }

  public void writeTo( java.io.OutputStream out )
    throws java.io.IOException
  {
    com.dorbevel.StreamUtils.writeString( out, address );
    com.dorbevel.StreamUtils.writeInt( out, port );
    com.dorbevel.StreamUtils.writeLong( out, clusterID );
  }

  /**
   * Fields are read in the same order writeTo writes them; changing either order alone breaks
   * round trips.
   */
  public static ServerIdentification readFrom( java.io.InputStream in )
    throws java.io.IOException
  {
    String address = com.dorbevel.StreamUtils.readString( in );
    int port = com.dorbevel.StreamUtils.readInt( in );
    long clusterID = com.dorbevel.StreamUtils.readLong( in );

    return new ServerIdentification( address, port, clusterID );
  }
}
