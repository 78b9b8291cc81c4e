/*
 * Exposes the HTTP server's sites and deployed applications to administration clients by wrapping
 * an HttpServerManager. Site lookups call collectSites() on every request and wrap the matching
 * VirtualHost entries in SiteAdministratorImpl objects, so no site list is held here. createSite
 * writes a new site configuration file, registers it in the application server configuration,
 * stores that configuration and reloads the sites before searching for the new host.
 * getWebAppInfos walks the application server's applications and their web modules to build a
 * nested list of identifiers and display names.
 */
package com.dorbevel.server.http.administration;

import com.dorbevel.ApplicationAdminAdapter;
import com.dorbevel.AbstractServerConfig;
import com.dorbevel.HttpServerManager;
import com.dorbevel.ServerApplication;
import com.dorbevel.SiteAdministratorImpl;
import com.dorbevel.UrlUtil;
import com.dorbevel.VirtualHost;
import com.dorbevel.WebAppConfig2;
import com.dorbevel.WebAppReference;
import com.dorbevel.WebModule;
import com.dorbevel.XMLWebSite;
import com.dorbevel.ApplicationServerConfig;
import com.dorbevel.server.XMLUserManager;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.xml.XMLConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultHttpServerAdministrator
	implements HttpServerAdministrator
{
  public HttpServerManager server;

  public DefaultHttpServerAdministrator(HttpServerManager server)
  {
    this.server = server;
  }

  public HttpSiteAdministrator getSite(String name)
  {
    List sites = server.collectSites();

    for(int i = 0; i < sites.size(); i++)
    {
      VirtualHost current = (VirtualHost)sites.get(i);

      // A host matches either by its exact name or, when its name ends in .xml, by the text
      // between the last slash and the last dot; for example "conf/main.xml" and "main.xml" both
      // match "main". The first match in collectSites order wins, and null is returned when none
      // matches.
      if(current.getName().equals(name))
        return new SiteAdministratorImpl(current, current.getSite());
      else if(current.getName().endsWith(".xml")
              && name.equals(current.getName().substring(current.getName().lastIndexOf('/')+1,
                                                         current.getName().lastIndexOf('.'))))
            return new SiteAdministratorImpl(current, current.getSite());
    }

    return null;
  }

  /**
   * Returns a flat list with three entries per application: its getName2() value, its descriptor's
   * display name, and a nested list that alternates each web module id with that module's display
   * name. Applications that throw InstantiationException or come back null are skipped, and a
   * module whose archive can't be loaded gets its id twice.
   */
  public List getWebAppInfos(ErrorHandler eh)
  {
    Iterator iApps = server.getApplicationServer().getApplicationNames().iterator();

    List apps = new ArrayList();

    while(iApps.hasNext())
    {
      ServerApplication current = null;

      try
      {
        current = server.getApplicationServer().getApplication(iApps.next().toString(), eh);
      }
      catch(InstantiationException e)
      {
        continue;
      }

      if(current == null)
        continue;

      apps.add(current.getName2());

      apps.add(((AbstractServerConfig)current.getDescriptor()).getDisplayName2());

      Iterator iWebAppIDs = current.getDescriptor().getWebModules().iterator();
      List webApps = new ArrayList();

      while(iWebAppIDs.hasNext())
      {
        WebModule mod = (WebModule)iWebAppIDs.next();

        webApps.add(mod.getId());

        try
        {
          webApps.add(((WebAppConfig2)current.getOrCreateArchive(mod.getId())).getDisplayName2());
        }
        catch(InstantiationException e)
        {
          webApps.add(mod.getId());
        }
      }

      apps.add(webApps);
    }

    return apps;
  }

  public HttpSiteAdministrator createSite(String name,
                                          String host,
                                          int port,
                                          String virtualHosts,
                                          byte[] application,
                                          String applicationName,
                                          String webModuleID,
                                          String urlPrefix)
  throws IOException, InstantiationException
  {
    XMLWebSite site = new XMLWebSite((AbstractServerConfig)server.getConfig2(),
                                     (ApplicationServerConfig)server.getApplicationServer().getConfig(),
                                     (XMLUserManager)server.getApplicationServer().getUserManager());

    site.setHost(InetAddress.getByName(host));
    site.setName(name);
    site.setPort(port);
    site.setVirtualHosts(virtualHosts);

    // The file name falls back from name to virtualHosts to host_port, so a null name and
    // virtualHosts with host "localhost" and port 8080 give "localhost_8080-web-site.xml"; the
    // site itself keeps the name passed in, which may be null.
    String siteName = name;

    if(siteName == null)
      if(virtualHosts != null)
        siteName = virtualHosts;
      else
        siteName = host + "_" + port;

    String fileName = siteName + "-web-site.xml";

    site.bindDispatcher(new WebAppReference(webModuleID, urlPrefix));

    try
    {
      // The file is resolved relative to the server's own configuration URL and stored before it
      // is registered under the "./" relative path.
      site.setConfigUrl(UrlUtil.resolveUrl(((XMLConfig)server.getConfig2()).getConfigUrl(), fileName));

      site.store();
    }
    catch(InstantiationException e)
    {
      throw e;
    }

    ((ApplicationServerConfig)server.getApplicationServer().getConfig()).addWebSite("./" + fileName, site);
    server.getApplicationServer().getConfig().store();

    // The sites are collected again only after reloadSites, and the new host is found by comparing
    // each VirtualHost's site with the new site object; null is returned if none matches.
    server.reloadSites();

    Iterator iVHosts = server.collectSites().iterator();

    while(iVHosts.hasNext())
    {
      VirtualHost current = (VirtualHost)iVHosts.next();

      if(current.getSite().equals(site))
        return new SiteAdministratorImpl(current, site);
    }

    return null;
  }

  public List getSites()
  {
    List sites = server.collectSites();
    List result = new ArrayList();

    for(int i = 0; i < sites.size(); i++)
    {
      VirtualHost current = (VirtualHost)sites.get(i);
      result.add(new SiteAdministratorImpl(current, current.getSite()));
    }

    return result;
  }

  public List getSiteNames()
  {
    List sites = server.collectSites();
    List result = new ArrayList();

    for(int i = 0; i < sites.size(); i++)
      result.add(((VirtualHost)sites.get(i)).getName());

    return result;
  }

  public HttpApplicationAdministrator getDefaultHttpApplication()
	throws InstantiationException
  {
    return new ApplicationAdminAdapter(null, server.getConfig2().getConnectorModule().getDefaultApplicationContext());
  }
}
