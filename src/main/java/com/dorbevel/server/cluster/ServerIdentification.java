/*
 * Holds a cluster member's address, port and cluster ID, and moves them over byte streams. writeTo
 * writes the address as a UTF string, the port as a variable-length int and the ID as a long, and
 * readFrom reads the same three fields back in that order to build a new instance.
 */
package com.dorbevel.server.cluster;

import com.dorbevel.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class ServerIdentification implements Serializable
{
  public static final long serialVersionUID = 34545474343L;
  private String address;
  private int port;
  private long clusterID;

  public String getAddress()
  {
    return this.address;
  }

  public int getPort()
  {
    return this.port;
  }

  /**
   * Renders only address and port as "address:port", for example "node1" with port 7000 gives
   * "node1:7000"; the cluster ID is left out.
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer();
    buffer.append(this.address);
    buffer.append(':');
    buffer.append(this.port);
    return buffer.toString();
  }

  /**
   * The field order here must match readFrom exactly, because the stream carries no field tags or
   * lengths beyond what IOUtils writes.
   */
  public void writeTo(OutputStream output)
    throws IOException
  {
    IOUtils.writeUtfString(output, this.address);
    IOUtils.writeVarInt(output, this.port);
    IOUtils.writeLong(output, this.clusterID);
  }

  public static ServerIdentification readFrom(InputStream input)
    throws IOException
  {
    String address = IOUtils.readUtfString(input);
    int port = IOUtils.readVarInt(input);
    long clusterID = IOUtils.readLong(input);
    return new ServerIdentification(address, port, clusterID);
  }

  public ServerIdentification(String address, int port, long clusterID)
  {
    this.address = address;
    this.port = port;
    this.clusterID = clusterID;
  }
}
