/*
 * Holds a numbered group of backend servers, built from an XML island element or created with a
 * bare id. Servers can be added, removed by address and port, or discovered at run time. The group
 * answers whether any server is alive and writes its enabled servers back out as XML. Every change
 * builds a new array under the object lock and swaps it in. Readers copy the array reference into
 * a local and iterate that copy without locking.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Island
  implements XmlWritable
{
  /**
   * This array is never changed in place; writers replace it with a new array, so a reader holding
   * the old reference sees a complete list.
   */
  public BackendServer[] servers = new BackendServer[0];
  public int islandId;
  /**
   * Set only by the XML constructor; the id-only constructor leaves it false.
   */
  public boolean configured;

  public boolean hasAvailableServer()
  {
    BackendServer[] copy = this.servers;
    for (int loop = 0; loop < copy.length; loop++)
    {
      BackendServer test = copy[loop];
      if (test.isAlive())
        return true;
    }
    return false;
  }

  public String toString()
  {
    return ("island " + this.islandId);
  }

  public Island(Node config, int autoId)
      throws InstantiationException
  {
    this.configured = true;
    String id = XMLUtils.getAttribute(config, "id");
    if (id != null)
    {
      // A non-numeric id attribute makes parseInt throw NumberFormatException; with no id
      // attribute, autoId is used.
      this.islandId = Integer.parseInt(id);
    }
    else
    {
      this.islandId = autoId;
    }

    NodeList list = config.getChildNodes();
    Node item;

    if (list != null)
    {
      for (int loop = 0; loop < list.getLength(); loop++)
      {
        item = list.item(loop);
        String name = item.getNodeName();
        // DOM pseudo-nodes such as #text and #comment are skipped. Among the remaining children
        // only backend-server elements are used, and any other element is ignored.
        if (name.startsWith("#"))
          continue;

        if (name.equals("backend-server"))
        {
          this.addServer(new BackendServer(this, item));
        }
      }
    }
  }

  public Island(int _id)
  {
    this.islandId = _id;
  }

  public synchronized void removeServer(BackendServer bes)
  {
    this.removeServerAt(bes.address, bes.port);
  }

  private void removeServerAt(InetAddress address, int port)
  {
    for (int loop = 0; loop < this.servers.length; loop++)
    {
      if (this.servers[loop].address.equals(address) == true
          && this.servers[loop].port == port)
      {
        // Only a disabled server is removed. An enabled match stays in place and the scan goes on,
        // so the first disabled entry with this address and port is the one removed.
        if (!this.servers[loop].isEnabled())
        {
          System.out.println("Removing server " + address + ":" + port
              + " from island " + this.islandId + "...");
          BackendServer[] result = new BackendServer[this.servers.length - 1];
          System.arraycopy(this.servers, 0, result, 0, loop);
          // Example: with four servers and loop = 1, slot 0 is copied, and then slots 2 and 3 fill
          // slots 1 and 2 of the new three-slot array.
          System.arraycopy(this.servers, loop + 1, result, loop, result.length - loop);
          this.servers = result;
          break;
        }
      }
    }
  }

  /**
   * Returns the first alive server in array order, or null when none is alive or the island is
   * empty.
   */
  public BackendServer getAvailableServer()
  {
    BackendServer[] copy = this.servers;
    for (int loop = 0; loop < copy.length; loop++)
    {
      if (copy[loop].isAlive())
        return copy[loop];
    }
    return null;
  }

  public synchronized void addServer(BackendServer server)
  {
    BackendServer[] result = new BackendServer[this.servers.length + 1];
    System.arraycopy(this.servers, 0, result, 0, this.servers.length);
    result[this.servers.length] = server;
    this.servers = result;
  }

  public synchronized void removeServer(InetAddress address, int port)
  {
    this.removeServerAt(address, port);
  }

  public void writeXml(PrintWriter pout, String indent)
  {
    pout.println(indent + "<island id=\"" + this.islandId + "\">");
    BackendServer[] clone = this.servers;
    for (int loop = 0; loop < clone.length; loop++)
    {
      // Disabled servers are left out of the XML.
      if (clone[loop].isEnabled())
        clone[loop].writeXml(pout, indent + "\t");
    }
    pout.println(indent + "</island>");
  }

  /**
   * A known address and port only refreshes that server's last-seen time to now and its response
   * time from timestamp. An unknown pair is appended as a new server, through the reentrant
   * addServer lock.
   */
  public synchronized void discoverServer(InetAddress address, int port, long timestamp)
  {
    for (int loop = 0; loop < this.servers.length; loop++)
    {
      BackendServer test = this.servers[loop];
      if (test.address.equals(address) == true && test.port == port)
      {
        test.setLastSeen(System.currentTimeMillis());
        test.setResponseTime(timestamp);
        return;
      }
    }

    System.out.println("Discovered server " + address + ":" + port + "...");
    addServer(new BackendServer(this, address, port));
  }
}
