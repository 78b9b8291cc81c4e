/*
 * Routes incoming client connections to backend servers, which are grouped into islands, and
 * tracks which islands and servers exist. connect tries three sources in turn: a session binding,
 * then a cached route for the masked client address, then the IslandSelector. It stores the chosen
 * server by session, by address and by island prefix, and retries with another server when a
 * socket fails. recordNode and updateNode add and drop servers, creating, reviving or removing
 * islands. The islands array is swapped whole, so readers use a snapshot without locking, and
 * session bindings last until expireSessions removes idle ones.
 */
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
  /**
   * When false, connect leaves the client key at 0 and skips both the address and island route
   * caches, so only sessions and the selector decide.
   */
  public boolean affinityEnabled;
  public boolean routeCacheDisabled;
  /**
   * Applied to the client key in connect; the default keeps all 32 bits, so each address gets its
   * own cached server.
   */
  public int addressMask;
  /**
   * The default keeps only the top byte of the key, e.g. 0x0A0B0C0D becomes 0x0A000000, so
   * addresses sharing that byte share one island route.
   */
  public int islandMask;
  public ByteString names[];
  public LoadBalancer balancer;

  /**
   * Idle limit for expireSessions, 7,200,000 ms.
   */
  private long sessionTimeout = 60 * 60 * 1000 * 2; // 2 hours

  /**
   * Maps a session key to a TimestampedHolder of its bound server; guarded by locking the map
   * itself.
   */
  private Map  sessions = new HashMap();

  /**
   * Maps a masked client key to the last server chosen for it; guarded by its own monitor, as is
   * islandRoutes.
   */
  private LongHashMap addressRoutes;
  private LongHashMap islandRoutes;
  /**
   * The server returned by the previous selectNode call, shared by all callers, so the next call
   * can avoid repeating it once.
   */
  private BackendServer lastNode;
  private Random random = new Random();

  public ClusterRouter(LoadBalancer balancer, String names[])
  {
    // Starts empty so addIsland, removeIsland and the search loops never see null.
    islands      = new Island[0];
    addressMask  = 0xFFFFFFFF;
    islandMask   = 0xFF000000;
    addressRoutes  = new LongHashMap();
    islandRoutes   = new LongHashMap();

    this.balancer = balancer;

    if(names != null)
    {
      // Names are stored lower-cased; a null array leaves names null.
      this.names = new ByteString[names.length];

      for(int i = 0; i < names.length; i++)
        this.names[i] = new ByteString(names[i].toLowerCase());
    }
  }


  public void writeXml( PrintWriter jspOut, String jspName )
  {
  }

  /**
   * Builds a copy one slot longer and swaps it in, so threads still looping over a previously read
   * array are unaffected.
   */
  public synchronized void addIsland(Island i, boolean printFeedback)
  {
    if(printFeedback) System.out.println("Added island number " + i.islandId + " to the cluster...");

    Island newIslands[] = new Island[islands.length + 1];

    System.arraycopy(islands, 0, newIslands, 0, islands.length);

    newIslands[islands.length] = i;

    islands = newIslands;
  }

  /**
   * Islands dropped by removeIsland are kept here so that a returning id gets the same Island
   * object back; the list is created lazily.
   */
  private List removedIslands;

  /**
   * Only called from recordNode while the router lock is held, and removeIsland holds the same
   * lock, so the list is not changed concurrently.
   */
  private Island findOrCreateIsland(int id)
  {
    // reuse a previously removed island with the same id, if there is one

    if (removedIslands != null)
    {
      for (int i = 0; i < removedIslands.size(); i++)
      {
        Island island = (Island) removedIslands.get(i);

        if (island.islandId == id)
        {
          removedIslands.remove(i);
          return island;
        }
      }
    }
    return new Island(id);


  }

  /**
   * Matches by identity, not by id; if the island is absent, only the message is printed.
   */
  public synchronized void removeIsland(Island island)
  {
    System.out.println("Removed island number " + island.islandId + " from the cluster...");

    for(int i = 0; i < islands.length; i++)
    {
      if(islands[i] == island)
      {
        Island newIslands[] = new Island[islands.length - 1];

        System.arraycopy(islands, 0, newIslands, 0, i);
        // Shifts the elements after i down one slot, e.g. removing index 1 of 4 copies indices
        // 2..3 into 1..2.
        System.arraycopy(islands, i + 1, newIslands, i, newIslands.length - i);

        islands = newIslands;

        if (removedIslands == null) removedIslands = new ArrayList();

        removedIslands.add(island);

        break;
      }
    }
  }

  // Always choose a random server, unless it is the same as the last server. In
  // that case, we try a 'retry'

  public BackendServer selectNode(Island island) throws InterruptedException
  {
    // One counter serves both the empty-island wait and the repeat check, so a repeat is rejected
    // only when it is the very first pick.
    int           i = 0;
    BackendServer s = null;

    while(s == null || !s.isAlive())
    {
      if(island == null) island = chooseIsland();

      BackendServer[] servers = island.servers;

      if(servers.length == 0)
      {
        Thread.sleep(1000);

        // Waits up to 10 seconds on an empty island; after that, if the island has no available
        // server, null makes chooseIsland pick another.
        if(i++ < 10) continue;

        if (!island.hasAvailableServer())
        {
          island = null;
        }
        Thread.yield();

        continue;
      }

      // Clearing the sign bit keeps the index non-negative before the modulo, e.g. 7 % 3 picks
      // servers[1].
      int serverIndex = 0x7FFFFFFF & random.nextInt();
                  s = servers[serverIndex % servers.length];

      if(lastNode == s && i++ == 0)
        s = null;
    }

    lastNode = s;

    return s;
  }

  public Socket connect(InetAddress address, ByteString sessionID, Object handler)
    throws InterruptedException
  {
    Island        island  = null;
    BackendServer server  = null;
    Socket        result  = null;

    // Builds a key from the four address bytes with abytes[0] lowest; without affinity the key
    // stays 0.
    byte abytes[] = address.getAddress();
    int  i        = 0;

    if(affinityEnabled)
      i = ((int)abytes[3] << 24) + ((int)abytes[2] << 16) + ((int)abytes[1] << 8) + ((int)abytes[0]);

    i &= addressMask;

    // A bound session wins, and each hit refreshes its timestamp so that expireSessions keeps it.
    if(sessionID != null)
      synchronized(sessions)
      {
        TimestampedHolder holder = (TimestampedHolder) sessions.get(sessionID);

        if(holder != null)
        {
          server = holder.owner;

          holder.timestamp = System.currentTimeMillis();
        }
      }

    if(server == null && (affinityEnabled && (!routeCacheDisabled)))
    {
      synchronized(addressRoutes)
      {
        server = (BackendServer) addressRoutes.get(i);
      }
    }

    // The island comes from the cached server if there is one, otherwise from the prefix route
    // cache.
    if(server != null)
      island = server.parent;

    if(island == null && affinityEnabled)
    {
      island = getRouteIsland(i);
    }

    do
    {
      BackendServer oldServer = server;
      Island        oldIsland = island;

      // The selector receives the current candidates, either of which may be null, and returns the
      // server to use; that server's parent becomes the island.
      server = routingPolicy.selectIsland(server, island);
      island = server.parent;

      // Caches are rewritten only when the choice changed, so a reused binding is not stored
      // again.
      if(server != oldServer)
      {
        if(affinityEnabled && (!routeCacheDisabled))
        {
          synchronized(addressRoutes)
          {
            addressRoutes.put(i, server);
          }
        }

        if(sessionID != null)
        {
          synchronized(sessions)
          {
            sessions.put(sessionID.clone(), new TimestampedHolder(server));
          }
        }
      }

      if(island != oldIsland)
      {
        if(affinityEnabled)
          cacheIsland(i, island);
      }

      try
      {
        if(balancer.debug)
          System.out.println("Routing connection from " + address + " (" +
                             ((sessionID == null) ? "no session" : ("session "+ sessionID)) +
                             ") to " + server.address + ":" + server.port + "...");

        result = new Socket(server.getAddress(), server.getPort());
      }
      catch(IOException e)
      {
        System.err.println("Unable to connect to " + server.getAddress() + ":" + server.getPort() + ": " + e.getMessage() + ", removing node from list");

        // On failure, the server is marked and removed from its island, and its session binding is
        // dropped. The island is removed once it has no available server, and server is cleared so
        // the next pass asks the selector afresh.
        server.setLastSeen(-1);
        server.parent.removeServer(server);

        if(sessionID != null)
          synchronized(sessions)
          {
            sessions.remove(sessionID);
          }

        if (!server.parent.hasAvailableServer())
        {
          removeIsland(server.parent);
          island = null;
        }

        server = null;
      }
    } while(result == null);

    // The chosen server is handed to the handler; any type other than RequestProcessor or
    // ConnectionHandler makes the cast throw ClassCastException.
    if ( handler instanceof RequestProcessor )
      ((RequestProcessor)handler).handler = server;
    else
      ((ConnectionHandler)handler).handler = server;

    return result;
  }

  /**
   * Always replaced by a new array and never changed in place; volatile so unsynchronized readers
   * see the newest array.
   */
  private volatile Island[]  islands;

  /**
   * Returns the first island with an available server, blocking until one appears; after 11 full
   * passes, each further pass sleeps one second and rereads islands.
   */
  public Island getAvailableIsland() throws InterruptedException
  {
    int    i = 0;
    Island[] tempIslands = islands;

    if(tempIslands.length > 0)
      if (tempIslands[0].hasAvailableServer()) return tempIslands[0];

    while(true)
    {
      if(i++ > 10)
        Thread.sleep(1000);

      for(int j = 0; j < tempIslands.length; j++)
        if(tempIslands[j].hasAvailableServer()) return tempIslands[j];

      tempIslands = islands;
    }
  }

  /**
   * Picks islands at random until one has an available server, sleeping a second while there are
   * none; after 11 tries, an unavailable pick is removed from the cluster.
   */
  public Island chooseIsland() throws InterruptedException
  {
    Island island = null;
    int           i = 0;

    while(island == null || !island.hasAvailableServer())
    {
      Island[] tempIslands = islands;

      if(tempIslands.length == 0)
      {
        Thread.sleep(1000);

        continue;
      }

      int serverIndex = 0x7FFFFFFF & random.nextInt();
          island = tempIslands[serverIndex % tempIslands.length];

      if(i++ > 10)
      {
        if (!island.hasAvailableServer())
          removeIsland(island);

        Thread.yield();
      }
    }

    return island;
  }

  public synchronized Island findIsland(int islandID)
  {
    for(int j = 0; j < islands.length; j++)
      if(islands[j].islandId == islandID)
        return islands[j];

    return null;
  }

  /**
   * Returns the island cached for the key's masked prefix, or null; cacheIsland applies the same
   * mask, so both agree on the key.
   */
  protected Island getRouteIsland(int i)
  {
    i &= islandMask;

    synchronized(islandRoutes)
    {
      return (Island) islandRoutes.get(i);
    }
  }

  private IslandSelector routingPolicy;

  public IslandSelector getRoutingPolicy()
  {
    return routingPolicy;
  }

  public void setRoutingPolicy(IslandSelector routingPolicy)
  {
	this.routingPolicy = routingPolicy;
  }

  protected void cacheIsland(int i, Island island)
  {
    i &= islandMask;

    synchronized(islandRoutes)
    {
      islandRoutes.put(i, island);
    }
  }

  /**
   * Drops bindings last used before now minus sessionTimeout, e.g. at 10,000,000 ms the cutoff is
   * 2,800,000.
   */
  public void expireSessions()
  {
    long aliveSince = System.currentTimeMillis() - sessionTimeout;

    synchronized(sessions)
    {
      Iterator iterator = sessions.entrySet().iterator();

      while(iterator.hasNext())
        if(((TimestampedHolder) ((Map.Entry) iterator.next()).getValue()).timestamp < aliveSince)
          iterator.remove();
    }
  }

  /**
   * Removes one server and drops its island once no server there is available; unknown island ids
   * are ignored.
   */
  public synchronized void updateNode(InetAddress a, int port, int islandID)
  {
    Island island = findIsland(islandID);

    if(island == null)
      return;

    island.removeServer(a, port);

    if (!island.hasAvailableServer())
      removeIsland(island);
  }

  /**
   * Creates or revives the island the first time its id is seen, then registers the server with
   * its integrity value.
   */
  public synchronized void recordNode(InetAddress a, int port, int islandID, long integrity)
  {
    Island island = findIsland(islandID);

    if(island == null)
    {
      island = findOrCreateIsland(islandID);

      addIsland(island, true);
    }

    island.discoverServer(a, port, integrity);
  }

  /**
   * Replaces any previous binding for the same session, with a fresh timestamp.
   */
  public void bindSession(ByteString sessionID, BackendServer server)
  {
    if(balancer.debug)
      System.out.println("Bound session " + sessionID + " to " + server + "...");

    synchronized(sessions)
    {
      sessions.put(sessionID.clone(), new TimestampedHolder(server));
    }
  }
}
