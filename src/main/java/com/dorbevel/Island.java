package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;
import java.net.InetAddress;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Island implements XmlWritable
{
  public BackendServer[] backends;
  public int islandId;
  public boolean enabled;

  
  /**
   * Matches on both address and port; the same host on another port counts as a separate backend.
   */
  public synchronized void refreshServer(InetAddress address, int port, long pingTime)
  {
    // Update the ping times for the backend server, if it exists.
    for (int i=0; i < backends.length; i++)
    {
      BackendServer b = backends[i];
      if (b.address.equals(address) && b.port == port)
      {
        b.setLastSeen(System.currentTimeMillis());
        b.setPingTime(pingTime);
        return;
      }
    }

    // At this point, we could not find this in our collection of available
    // servers.  Add it!
    System.out.println("Discovered server " + address + ':' + port + "...");
    // A server that announces itself and is not yet known is added to this island.
    addServer(new BackendServer(this, address, port));
  }
  
  
  public synchronized void addServer(BackendServer server)
  {
    // Builds a new array instead of growing in place, so readers holding the old reference still
    // see a complete array.
    BackendServer[] r = new BackendServer[backends.length + 1];
    System.arraycopy(backends, 0, r, 0, backends.length);
    r[backends.length] = server;
    backends = r;
  }

  
  public synchronized void removeServer(BackendServer server)
  {
    removeServerAt(server.address, server.port);
  }
  
  
  /**
   * Only the first matching server that is not active is removed; an active server with the same
   * endpoint stays, and no match leaves the array unchanged.
   */
  private final void removeServerAt(InetAddress address, int port)
  {
    int i = 0;
    
    // Find the first matching server that is not active; active servers
    // are never removed.
    for (; i < backends.length; i++)
    {
      if (backends[i].address.equals(address) && backends[i].port == port && !backends[i].isActive())
	break;
    }
    
    // Woops, didn't find it!
    if (i >= backends.length)
      return;
    
    // Cool, let's get that server out of there.
    System.out.println("Removing server " + address + ':' + port + " from island " + islandId + "...");
    BackendServer[] b = new BackendServer[backends.length - 1];
    System.arraycopy(backends, 0, b, 0, i);
    // Example: length 3, i = 1 gives b.length 2; element 0 is copied, then one element from index
    // 2 goes to index 1.
    System.arraycopy(backends, i + 1, b, i, b.length - i);
    backends = b;
  }
  
  
  public synchronized void removeServerEndpoint(InetAddress address, int port)
  {
    removeServerAt(address, port);
  }
  
  
  public boolean hasAvailableServer()
  {
    // Reads the array reference once so a concurrent replacement cannot change it mid-loop.
    BackendServer[] b = backends;

    for (int i=0; i < b.length; i++)
    {
      if (b[i].isAlive())
        return true;
    }
    
    return false;
  }
  
  
  public String toString()
  {
    return "island " + islandId;
  }
  
  
  public BackendServer getAvailableServer()
  {
    BackendServer[] b = backends;

    for (int i = 0; i < b.length; i++)
    {
      if (b[i].isAlive())
        return b[i];
      
    }
    
    return null;
  }
  
  
  public void writeXml(PrintWriter out, String prefix)
  {
    out.println(prefix + "<island id=\"" + islandId + "\">");
    
    BackendServer[] b = backends;
    
    for (int i=0; i < b.length; i++)
    {
      // Only active backends are written.
      if (b[i].isActive())
	b[i].writeXml(out, prefix + '\t');
    }
    
    out.println(prefix + "</island>");
  }
  
  
  private final void clearServers()
  {
    backends = new BackendServer[0];
  }
  
  
  public Island(Node island, int defaultId) throws InstantiationException
  {
    // Starts from an empty array so addServer always has an array to copy.
    clearServers();
    this.enabled = true;
    
    // If the document defines the ID explicitly, use that.  Otherwise, use
    // the default.
    String value = XMLUtils.getAttribute(island, "id");
    if (value != null)
      this.islandId = Integer.parseInt(value);
    else
      this.islandId = defaultId;
    
    // For each backend server, get that parsed.
    NodeList children = island.getChildNodes();
    
    if (children != null)
    {
      for (int i=0; i < children.getLength(); i++)
      {
	Node child = children.item(i);
	String nodeName = child.getNodeName();
	
	// Nodes named with a leading "#", such as text and comment nodes, are skipped; any other
	// element that is not backend-server is ignored.
	if (nodeName.startsWith("#"))
	  continue;
	
	if (nodeName.equals("backend-server"))
	  addServer(new BackendServer(this, child));
      }
    }
  }

  
  public Island(int islandId)
  {
    clearServers();
    this.islandId = islandId;
  }
}
