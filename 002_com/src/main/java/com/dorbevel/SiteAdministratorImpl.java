/*
 * Administration facade for one virtual host, pairing the live VirtualHost with its WebSite
 * configuration. Reads return plain Maps of values. Writes change the WebSite and persist it with
 * store, then either reconfigure the running site or have the server reload all sites so the
 * change takes effect. Applications are exposed as ApplicationAdminAdapter wrappers around
 * WebAppContext objects and their deployments.
 */
package com.dorbevel;

import com.dorbevel.server.http.administration.HttpApplicationAdministrator;
import com.dorbevel.server.http.administration.HttpSiteAdministrator;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.util.ObjectUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SiteAdministratorImpl
  implements HttpSiteAdministrator
{
  WebSite config;
  VirtualHost site;
  
  
  public SiteAdministratorImpl(VirtualHost site, SiteConfig config)
  {
    // The given config must be a WebSite; any other SiteConfig fails here with ClassCastException.
    this.config = (WebSite) config;

    if( site == null )
      throw new NullPointerException("site was null");
      
    this.site = site;
  }
  
  
  public Map getStatistics()
  {
    long now = System.currentTimeMillis();
    
    // Holds the server's monitor so the counters and timestamps are read together.
    synchronized( site.getServer() )
    {
      Map result = new HashMap();
  
      result.put
        ( "hits"
        , new Integer
            ( site.connectTimeout + site.readTimeout + site.maxConnections + site.maxThreads + site.minThreads )
        );
  
      // Rates divide summed site fields by elapsed time: a sum of 120 with lastDispatchTime two
      // hours ago gives hitsLastHour 60. If no time has passed, the double division gives infinity
      // and the int cast yields Integer.MAX_VALUE.
      double hoursAlive = ((double) now - site.getServer().lastDispatchTime) / (3600*1000);
      int hitsLastHour = (int) ( 
        ( (double) site.maxConnections + site.readTimeout + site.maxThreads + site.minThreads )
      / hoursAlive
      );
  
      result.put
        ( "hitsLastHour"
        , new Integer
            ( hitsLastHour )
        );
        
      // Same scheme per minute, with elapsed time measured from the server's lastCleanupTime.
      double minutesAlive = ((double) now - site.getServer().lastCleanupTime) / (60*1000);
      int hitsLastMinute = (int) ( ( (double) site.maxThreads + site.minThreads) / minutesAlive);
      
      result.put
        ( "hitsLastMinute"
        , new Integer
            ( hitsLastMinute )
        );
  
      result.put
        ( "startTime"
        , new Long(site.createdTime)
        );
  
      result.put
        ( "uptime"
        , new Long(now - site.createdTime)
        );
  
      return result;
    }
  }

  public Map getConfigurationInfo()
  {
    Map result = new HashMap();
    
    result.put("port",new Integer(config.getPort()));

    result.put("address",config.getBindAddress().getHostAddress());
    
    // Optional keys are left out rather than stored as null. clusterIsland is omitted when
    // negative, which setConfigurationInfo reads back as -1.
    if( config.getMappings() != null )
      result.put("hostNames", config.getMappings());
    
    if( config.getDescription() != null )
      result.put("description",config.getDescription());
      
    result.put("secure",config.isSecure()?Boolean.TRUE:Boolean.FALSE);
      
    if( config.getClusterIsland() >= 0 )
      result.put("clusterIsland",new Integer(config.getClusterIsland()));
      
    return result;
  }
  
  
  public void setConfigurationInfo(Map newInfo)
    throws UnknownHostException, IOException, InstantiationException
  {
    boolean changed = false;
    boolean vhostChanged = false;
    
    // The map must hold an Integer under port and a String under address; the other keys may be
    // missing.
    Integer port = (Integer) newInfo.get("port");
    
    if( port.intValue() != config.getPort() )
    {
      config.setPort(port);
      changed = true;
      vhostChanged = true;
    }
    
    
    String desc = (String) newInfo.get("description");

    // An empty description is stored as null, matching getConfigurationInfo, which omits a null
    // description.
    if( desc != null && desc.equals("") )
      desc = null;
        
    if( !ObjectUtils.areEqual(desc,config.getDescription()) )
    {
      config.setDescription(desc);
      changed = true;
    }
    
    
    String wantedBindAddress = (String) newInfo.get("address");
    
    // [ALL], in any letter case, maps to the wildcard address 0.0.0.0.
    if( wantedBindAddress.equalsIgnoreCase("[ALL]") )
      wantedBindAddress = "0.0.0.0";
    
    InetAddress ia = InetAddress.getByName(wantedBindAddress);
    
    if( !ia.equals(config.getBindAddress()) )
    {
      config.setHost(ia);
      changed = true;
      vhostChanged = true;
    }
    
    // A missing or non-Boolean secure value counts as false, and the flag is toggled only when it
    // differs from the stored one.
    if( (Boolean.TRUE.equals(newInfo.get("secure"))) != config.isSecure() )
    {
      config.setSecure(!config.isSecure());
      changed = true;
      vhostChanged = true;
    }
    
    Integer groupStr = (Integer)newInfo.get("clusterIsland");
    if (groupStr == null) {
      groupStr = new Integer( -1 );
    }
    
    if (groupStr.intValue() != config.getClusterIsland() ) {
        changed = true;
        config.setClusterIsland(groupStr);
    }
       
    // Stores once after all checks. Only port, address and security changes trigger a full site
    // reload; description and cluster island changes are just stored.
    if( changed )
      config.store();
      
    if( vhostChanged )
      site.getServer().reloadSites();
  }
  
  
  public Map getApplications(ErrorHandler eh)
    throws InstantiationException
  {
    // Entries holding a WebAppContext are replaced in place by adapters; values of any other type
    // are left as they are.
    Map map = site.getAppMap(eh);

    for( Iterator i = map.entrySet().iterator(); i.hasNext(); )
    {
      Map.Entry entry = (Map.Entry) i.next();

      try
      {
        WebAppContext app = (WebAppContext) entry.getValue();
        entry.setValue
          ( new ApplicationAdminAdapter
              ( app
              , app.getDeployment()
              )
          );
      }
      catch( ClassCastException c )
      {
        // ignore
      }
    }

    return map;
  }


  public HttpApplicationAdministrator getDefaultApplication()
    throws InstantiationException
  {
    if( site == null )
      throw new NullPointerException("site was null");

    WebAppContext app = site.getDefaultApp();

    if( app == null )
      throw new NullPointerException("application was null");

    return 
      new ApplicationAdminAdapter
      ( app
      , app.getDeployment()
      );
  }


  public HttpApplicationAdministrator bindWebApp( String prefix, String displayName, String warpath )
    throws InstantiationException, IOException
  {
    // A null prefix passes through unchanged; any other prefix gets a leading slash.
    if( prefix != null && !prefix.startsWith("/") )
      prefix = "/" + prefix;

    WebAppReference ref = new WebAppReference(displayName, warpath);

    ref.setRoot( prefix );

    config.bindDispatcher( ref );

    // Stores before configure so the site rebuilds from the saved binding. The adapter then wraps
    // whatever app is mounted at prefix afterwards.
    config.store();

    site.configure( config );

    return 
      new ApplicationAdminAdapter
      ( site.selectApp( new ByteString( prefix ) )
      , site.selectApp( new ByteString( prefix ) ).getDeployment()
      );
  }
  
  
  public String getName()
  {
    String displayName = config.getDisplayName2();
    
    // Falls back to getName3 when the display name is null or empty.
    if( displayName == null || displayName.equals("") )
      return config.getName3();
    else
      return displayName;
  }
  
  
  public void setName( final String name )
    throws IOException
  {
    // Renames through the site's own configuration object rather than the config field.
    site.getSite().setName(name);
    site.getSite().store();
  }


  public void removeBinding( String path )
    throws IOException, InstantiationException
  {
    config.removeWebApp( path );
    config.store();
    site.configure( config );
  }
  
  
  public void remove() throws InstantiationException, IOException
  {
    // Removes this site from the server descriptor, saves the application server's descriptor, and
    // reloads so the host stops serving.
    ServerDescriptor desc = site.getServer().getConfig2();
    
    desc.removeSite((WebSite)config);
    
    site.getServer().getApplicationServer().getDescriptor().store();
    site.getServer().reloadSites();
  }
}
