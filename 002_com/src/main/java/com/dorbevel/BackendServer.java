/*
 * Describes one backend host and port inside an Island, built from a backend-server XML element or
 * from an address and port, and written back as that element by writeXml. isAlive combines the
 * enabled flag with the lastSeen time that callers refresh through setLastSeen.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.w3c.dom.Node;

public class BackendServer implements XmlWritable
{
    public int port;
    public InetAddress address;

    private long lastSeen;
    public boolean enabled;
    public Island parent;
    public long responseTime;

    public int getPort () { return port; }

    public InetAddress getAddress() {
        return address;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // alive when configured, or seen within the last minute
    public boolean isAlive() {
          // Example: with enabled false, a lastSeen 30000 ms ago gives true and one 61000 ms ago
          // gives false; lastSeen starts at construction, so a new server counts as alive for its
          // first minute.
          return (
              enabled
              ||
              (lastSeen >= System.currentTimeMillis() - 60L * 1000L));
    }

    public String toString() {
      return "server " + address + ":" + port + " in " + parent;
    }

    public BackendServer(Island island, Node node) throws InstantiationException
    {
        lastSeen = System.currentTimeMillis();

        parent = island;
        String host = XMLUtils.getAttribute(node,"host");
        // A missing host falls back to the wildcard address; a missing port leaves port at 0, and
        // a non-numeric one lets NumberFormatException escape.
        if (host == null)
            host = "0.0.0.0";
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException e) {
            throw new InstantiationException("Unkown host specified in backend-server: "+host+" ("+e.getMessage()+")");
        }
        String p = XMLUtils.getAttribute(node,"port");
        if (p != null)
            port = Integer.parseInt(p);
        enabled = true;
    }

    /**
     * Unlike the XML constructor this leaves enabled false, so isAlive depends only on lastSeen.
     */
    public BackendServer(Island island, InetAddress address, int port) {
        lastSeen = System.currentTimeMillis();

        parent = island;
        this.address = address;
        this.port = port;
    }

  public void setResponseTime(long responseTime) {
    this.responseTime = responseTime;
  }

  public void writeXml(PrintWriter writer, String indent) {
    writer.println(indent+"<backend-server host=\""+ XMLUtils.encode(
      address.getHostName())+"\" port=\""+port+"\" />");
  }

  public void setLastSeen(long newDate) {
    lastSeen = newDate;
  }
}
