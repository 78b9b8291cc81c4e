package com.dorbevel;

import com.dorbevel.server.loadbalancer.LoadBalancer;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.LongHashMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ClusterRouter implements XmlWritable
{
  public LoadBalancer loadBalancer;
  public ByteString[] lowerNames;

  private volatile Island[] islands;

  public int ipMask;
  public int islandKeyMask;
  public boolean disableCache;
  public boolean useIpRouting;
  private long sessionTimeout;

  private java.util.Map sessionRoutes;
  private LongHashMap ipRoutes;
  private LongHashMap islandRoutes;

  private BackendServer lastServer;
  private Random random;

  private BackendSelector policy;

  private List removedIslands;

  public synchronized Island findIsland(int islandId)
  {
    for (int i=0; i < islands.length; i++)
    {
      if (islands[i].islandId == islandId)
        return islands[i];
    }

    return null;
  }


  /**
   * Creates or revives the island on first contact, then refreshes or adds the server within it.
   */
  public synchronized void registerServer(InetAddress address, int port, int clusterId, long pingTime)
  {
    // Try to find the cluster.
    Island island = findIsland(clusterId);

    // If we couldn't find the cluster, then we need to create a new one and
    // add that to the available clusters in the router.
    if (island == null)
    {
      island = acquireIsland(clusterId);
      addIsland(island, true);
    }


    // Update the server.
    island.refreshServer(address, port, pingTime);
  }


  /**
   * Reuses an island from the removed list with the same id, keeping its backends. It is taken out
   * of that list so it is never in both lists at once.
   */
  private final Island acquireIsland(int clusterId)
  {
    // First, see if we have an island available in the dead list.
    if (removedIslands != null)
    {
      for (int i=0; i < removedIslands.size(); i++)
      {
	Island island = (Island) removedIslands.get(i);

	// If we found a match, clip it out of the list and return it.
	if (island.islandId == clusterId)
	{
	  removedIslands.remove(i);
	  return island;
	}
      }
    }

    // Okay, so we don't have an island for that one yet.
    return new Island(clusterId);
  }


  public synchronized void unregisterServer(InetAddress address, int port, int clusterId)
  {
    Island island = findIsland(clusterId);

    if (island == null)
      return;

    // Try to remove the endpoint from the list.
    island.removeServerEndpoint(address, port);

    // If we have no more servers on the cluster, remove it.
    if (!island.hasAvailableServer())
      removeIsland(island);
  }


  public synchronized void addIsland(Island island, boolean log)
  {
    if (log)
      System.out.println("Added island number " + island.islandId + " to the cluster...");

    // Copy-on-write, so unsynchronized readers of islands keep a consistent snapshot.
    Island[] r = new Island[islands.length + 1];
    System.arraycopy(islands, 0, r, 0, islands.length);
    r[islands.length] = island;
    islands = r;
  }


  public BackendServer selectServer(Island island)
  throws InterruptedException
  {
    BackendServer select = null;
    int tries = 0;
    // Repeats until a live server is picked; the island is chosen afresh whenever it is null.
    while (select == null || !select.isAlive())
    {
      if (island == null)
        island = selectIsland();

      BackendServer[] b = island.backends;

      // We should wait if the server does not have any nodes available.
      if (b.length == 0)
      {
        Thread.sleep(1000);

        // If we've slept a certain number of times, then we might as well check
        // to see if there's no members left in this island, and try to select
        // another one if possible.
        if (tries++ >= 10)
        {
          // After 10 empty waits, an island with no live server is dropped so another one is
          // selected.
          if (!island.hasAvailableServer())
            island = null;

          Thread.yield();
        }

        continue;
      }

      // Select a server, hopefully not the same one that we used last time.
      select = b[(random.nextInt() & 0x7FFFFFFF) % b.length];

      // Only the first pick is rerolled when it repeats the last server; later picks may repeat
      // it, so a single-server island still succeeds.
      if (lastServer == select && tries++ == 0)
        select = null;

      // After repeated dead picks, wait and let another island be selected.
      if (select != null && !select.isAlive() && tries++ >= 10)
      {
        Thread.sleep(1000);
        island = null;
      }
    }

    // Return the selected member.
    lastServer = select;
    return select;
  }


  public Island selectIsland()
  throws InterruptedException
  {
    int tries = 0;
    Island select = null;

    // Blocks, sleeping one second at a time, while there are no islands at all.
    while (select == null || !select.hasAvailableServer())
    {
      Island[] opt = islands;

      if (opt.length == 0)
      {
        Thread.sleep(1000);
        continue;
      }

      select = opt[(random.nextInt() & 0x7FFFFFFF) % opt.length];

      // If we've tested the system more than a certain number of times,
      // try and remove all the dead islands. We shouldn't remove it if
      // one just happens to be momentarily unavailable...
      if (tries++ > 10)
      {
        if (!select.hasAvailableServer())
          removeIsland(select);

        Thread.yield();
      }
    }

    return select;
  }


  public synchronized void removeIsland(Island island)
  {
    System.out.println("Removed island number " + island.islandId + " from the cluster...");

    // Removes only the first element identical to the given island.
    for (int i=0; i < islands.length; i++)
    {
      if (islands[i] == island)
      {
	Island[] r = new Island[islands.length - 1];
	System.arraycopy(islands, 0, r, 0, i);
	System.arraycopy(islands, i + 1, r, i, r.length - i);
	islands = r;

        // All removed islands get placed in the hopper. When and if the back
        // end servers come up again, they'll get put back into the list. This is
        // turned into a list of islands as soon as we actually remove an island.
        if (removedIslands == null)
          removedIslands = new ArrayList();


        removedIslands.add(island);
        break;
      }
    }
  }


  public BackendSelector getPolicy()
  {
    return policy;
  }


  public void setPolicy(BackendSelector value)
  {
    policy = value;
  }


  public void writeXml(PrintWriter out, String prefix)
  {
  }


  public Socket connect(InetAddress host, ByteString sessionKey, Object opaque)
  throws InterruptedException
  {
    // First off, convert the host address to a byte array.
    byte[] hostBytes = host.getAddress();

    // Next, collapse the four bytes of the IP address into a single
    // integer, so that we can make lookup in the hash tables.
    // We need to mask this using an ipMask, because we don't care about
    // the rest of the subnet.
    int ipKey = 0;
    if (useIpRouting)
      ipKey = ((hostBytes[3] & 0xFF)<<24) + ((hostBytes[2] & 0xFF)<<16) + ((hostBytes[1] & 0xFF)<<8) + (hostBytes[0] & 0xFF);

    if (useIpRouting)
      ipKey = ipKey & ipMask;

    Socket socket = null;
    BackendServer v = null;

    // If we have a session, look up its cached route.
    if (sessionKey != null)
    {
      synchronized (sessionRoutes)
      {
	// Look up the session forwarding request.
	TimestampedChannel b = (TimestampedChannel) sessionRoutes.get(sessionKey);
	v = (b == null) ? null : b.channel;

	// If there is such a backend server, then we do not need to query the
	// connection factory for the next one.
	if (b != null)
	  b.lastUsed = System.currentTimeMillis();
      }
    }

    if (v == null && useIpRouting && !disableCache)
    {
      // At this point, lookup the server in the IP cache.
      synchronized (ipRoutes)
      {
	v = (BackendServer) ipRoutes.getByKey(ipKey);
      }
    }

    // Now let's find the island this server is on.
    Island island = (v == null) ? null : v.cluster;
    if (island == null && useIpRouting)
      island = lookupIsland(ipKey);

    // Loop to find the next available server.
    while (true)
    {
      BackendServer bak = v;
      Island ibak = island;

      // Get the next server used by the load balancer.
      v = policy.process(v, island);
      island = v.cluster;

      // If the next server is a tad different, then we should cache it in our table.
      if (v != bak)
      {
        // Cache that sucka
        if (useIpRouting && !disableCache)
        {
          synchronized (ipRoutes)
          {
            ipRoutes.putByKey(ipKey, v);
          }
        }

        if (sessionKey != null)
        {
          synchronized (sessionRoutes)
          {
            sessionRoutes.put(sessionKey.clone(), new TimestampedChannel(v));
          }
        }
      }

      // If it's different, and we need to update the IP table, then go ahead
      // and do so.
      if (island != ibak && useIpRouting)
      {
        cacheIsland(ipKey, island);
      }

      // Try connecting to the backend server.
      try
      {
        if (loadBalancer.debugMode)
          System.out.println("Routing connection from " + host + " (" + ((sessionKey == null) ? "no session" : "session " + sessionKey) + ") to " + v.address + ':' + v.port + "...");
        socket = new Socket(v.getAddress(), v.getPort());
        break;
      }
      catch (IOException exc)
      {
        System.err.println("Unable to connect to " + v.getAddress() + ':' + v.getPort() + ": " + exc.getMessage() + ", removing node from list");
        // A failed connect marks the server unseen and drops it, along with any session route to
        // it; the loop then retries with no server.
        v.setLastSeen(-1);
        v.cluster.removeServer(v);

        if (sessionKey != null)
          synchronized (sessionRoutes)
          {
            sessionRoutes.remove(sessionKey);
          }

        // Might as well get rid of this damn island if we don't have any servers left.
        if (!v.cluster.hasAvailableServer())
        {
          removeIsland(v.cluster);
          // Clearing the island lets the policy choose from any island on the next pass.
          island = null;
        }

        // Set v back to null and try to connect again.
        v = null;
      }
    }

    // Set the last response on whatever thingamajigger made us.
    if (opaque instanceof HttpProxyHandler)
      ((HttpProxyHandler) opaque).lastResponse = v;
    else
      ((ProxyChannel) opaque).lastResponse = v;

    // Return the socket.
    return socket;
  }


  protected Island lookupIsland(int ipKey)
  {
    // Keys are masked so every address sharing the masked bits maps to one island. With the
    // default 0xFF000000, only the top byte, which is address byte 3, counts.
    synchronized (islandRoutes)
    {
      return (Island) islandRoutes.getByKey(islandKeyMask & ipKey);
    }
  }


  protected void cacheIsland(int ipKey, Island island)
  {
    synchronized (islandRoutes)
    {
      islandRoutes.putByKey(islandKeyMask & ipKey, island);
    }
  }


  public void expireSessions()
  {
    long time = System.currentTimeMillis();
    // Sessions whose last use is older than now minus sessionTimeout are dropped.
    time -= sessionTimeout;

    synchronized (sessionRoutes)
    {
      Iterator i = sessionRoutes.entrySet().iterator();

      while (i.hasNext())
      {
        Map.Entry e = (Map.Entry) i.next();
        TimestampedChannel b = (TimestampedChannel) e.getValue();

        if (b.lastUsed < time)
          i.remove();
      }
    }
  }


  public Island awaitIsland()
  throws InterruptedException
  {
    // Copy our island list to prevent del0rz.
    Island[] islands = this.islands;

    // Try to return the results ASAP.
    if (islands.length > 0 && islands[0].hasAvailableServer())
      return islands[0];

    // If none of the islands are available, throttle the retries to once
    // a second after the first few attempts.
    int tries = 0;
    while (true)
    {
      // The first 11 passes spin without sleeping; after that, each pass waits one second. The
      // island list is re-read each pass, so newly added islands are seen.
      if (tries++ > 10)
        Thread.sleep(1000);

      for (int i=0; i < islands.length; i++)
      {
        if (islands[i].hasAvailableServer())
          return islands[i];
      }

      islands = this.islands;
    }
  }


  public void bindSession(ByteString sessionKey, BackendServer server)
  {
    if (loadBalancer.debugMode)
      System.out.println("Bound session " + sessionKey + " to " + server + "...");

    synchronized (sessionRoutes)
    {
      sessionRoutes.put(sessionKey.clone(), new TimestampedChannel(server));
    }
  }


  private final void init()
  {
    islands = new Island[0];
    ipMask = 0xFFFFFFFF;
    islandKeyMask = 0xFF000000;
    // Two hours: 2 * 60 * 60 * 1000 = 7,200,000 ms.
    sessionTimeout = 2 * 60 * 60 * 1000;
    sessionRoutes = new HashMap();
    ipRoutes = new LongHashMap();
    islandRoutes = new LongHashMap();
    random = new Random();
  }


  public ClusterRouter(LoadBalancer loadBalancer, String[] forwardingRequestHeaders)
  {
    init();

    this.loadBalancer = loadBalancer;

    // Header names are stored lower-cased; with no headers, lowerNames stays null.
    if (forwardingRequestHeaders != null)
    {
      lowerNames = new ByteString[forwardingRequestHeaders.length];
      for (int i=0; i < forwardingRequestHeaders.length; i++)
	lowerNames[i] = new ByteString(forwardingRequestHeaders[i].toLowerCase());
    }
  }
}
