/*
 * Exposes a WebSiteManager through the HttpServerAdministrator operations, wrapping each live
 * HttpSite in an HttpSiteAdminImpl paired with that site's own config. Lookups read the manager's
 * current site list on every call, so results follow the latest reload. Site creation runs in a
 * fixed order: build and store an XML site file, register it in the server config and store that,
 * reload the sites, then find the new live site by comparing configs. Application listing walks
 * the server's application names and flattens what it finds into one list.
 */
package com.dorbevel.server.http.administration;

import com.dorbevel.ApplicationContainer;
import com.dorbevel.ClassPathUtils;
import com.dorbevel.HttpApplicationAdminImpl;
import com.dorbevel.HttpSite;
import com.dorbevel.HttpSiteAdminImpl;
import com.dorbevel.WebAppRef;
import com.dorbevel.WebModule2;
import com.dorbevel.WebSiteManager;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.XMLUserManager;
import com.dorbevel.server.http.XMLHttpSiteConfig;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.util.ErrorHandler;
import com.dorbevel.xml.XMLConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultHttpServerAdministrator implements HttpServerAdministrator
{
  /**
   * Shared by every method; site and application data is read through it on each call rather than
   * cached here.
   */
  private WebSiteManager server;
  
  public DefaultHttpServerAdministrator(WebSiteManager server)
  {
    this.server = server;
  }
  
  public HttpApplicationAdministrator getDefaultHttpApplication()
    throws InstantiationException
  {
    return new HttpApplicationAdminImpl(null, server.getServer().getConfig().getResourceDescriptor().acquire());
  }
  
  public List getSites()
  {
    List sites = server.getSiteInstances();
    List result = new ArrayList();
    for (int i = 0; i < sites.size(); i++)
    {
      HttpSite site = (HttpSite) sites.get(i);
      result.add(new HttpSiteAdminImpl(site, site.getSiteConfig()));
    }

    return result;
  }
  
  public List getSiteNames()
  {
    List sites = server.getSiteInstances();
    List result = new ArrayList();
    for (int i = 0; i < sites.size(); i++)
    {
      result.add( ((HttpSite)sites.get(i)).getName2() );
    }
    
    return result;
  }
  
  public HttpSiteAdministrator getSite(String name)
  {
    List sites = server.getSiteInstances();
    for (int i = 0; i < sites.size(); i++)
    {
      HttpSite site = (HttpSite) sites.get(i);
      if (site.getName2().equals(name))
      {
        return new HttpSiteAdminImpl(site, site.getSiteConfig());
      }
      else if (site.getName2().endsWith(".xml")) 
      {
        // Also match on the bare file name of an XML site config, without directory and extension
        if (name.equals(site.getName2().substring(site.getName2().lastIndexOf('/') + 1, site.getName2().lastIndexOf('.'))))
        {
          // For example a site named "conf/main-web-site.xml" is found by "main-web-site"; with no
          // '/' in the name the cut starts at index 0, and the first match in list order wins.
          return new HttpSiteAdminImpl(site, site.getSiteConfig());
        }
      }
    }
    
    // Null when no site matches either by full name or by bare file name.
    return null;
  }
  
  public HttpSiteAdministrator createSite(
    String path,
    String address,
    int port,
    String virtualHosts,
    byte[] keystore,
    String keystorePassword,
    String webappName,
    String webappPath)
      throws IOException, InstantiationException
  {
    XMLHttpSiteConfig siteConfig = new XMLHttpSiteConfig( (XMLServerConfig)server.getConfig(),
                                                          server.getServer().getConfig(),
                                                          (XMLUserManager)server.getServer().getUserManager() );
    
    // The address is resolved before anything is written, so an unknown host fails with an
    // IOException and leaves no site file or config entry behind.
    siteConfig.setAddress(InetAddress.getByName(address));
    siteConfig.setPath(path);
    siteConfig.setPort(port);
    siteConfig.setVirtualHosts(virtualHosts);
    
    String name;
    // The site name also names the config file: path if given, else virtualHosts, else address and
    // port joined by '_', e.g. "localhost" and 8080 give "localhost_8080" and the file
    // "localhost_8080-web-site.xml".
    if (path == null)
    {
      if (virtualHosts != null)
      {
        name = virtualHosts;
      }
      else
      {
        name = new StringBuffer().append(address).append('_').append(port).toString();
      }
    }
    else
    {
      name = path;
    }
    
    String relativeUrl = new StringBuffer().append(name).append("-web-site.xml").toString();
    siteConfig.setWebAppRef(new WebAppRef(webappName, webappPath));
    
    try
    {
      // The file URL is resolved against the server config's root URL, and the site file is stored
      // before the server config refers to it.
      siteConfig.setUrl(ClassPathUtils.resolveUrl(((XMLConfig)server.getConfig()).getRootUrl(), relativeUrl));
      siteConfig.store();
    }
    catch (InstantiationException e)
    {
      throw e;
    }
    
    // Registered under a "./"-prefixed relative path, then the server config itself is stored.
    server.getServer().getConfig().addSiteConfig(new StringBuffer("./").append(relativeUrl).toString(), siteConfig);
    server.getServer().getConfig().store();
    
    // Sites are reloaded only after both stores so the new site can appear in getSiteInstances();
    // it is then picked out by config equality rather than by name.
    server.reloadSites();
    
    Iterator iter = server.getSiteInstances().iterator();
    while (iter.hasNext())
    {
      HttpSite site = (HttpSite)iter.next();
      if (site.getSiteConfig().equals(siteConfig))
      {
        return new HttpSiteAdminImpl(site, siteConfig);
      }
    }
    
    // Null when no reloaded site has a config equal to the one just stored.
    return null;
  }
  
  // Returns, per application: its name, its deployment name and a list of web module id / deployment name pairs
  public List getWebAppInfos(ErrorHandler errorHandler)
  {
    // The result is flat: for each loadable application three entries in a row, e.g. "shop", its
    // deployment name, then a list like ["web1", "Web One"] of alternating module id and module
    // deployment name. Applications that fail to load or come back null are skipped and leave no
    // entries.
    Iterator apps = server.getServer().getApplicationNames().iterator();
    List result = new ArrayList();
    while (apps.hasNext())
    {
      String appName = apps.next().toString();
      ApplicationContainer app;
      try
      {
        app = server.getServer().getApplication(appName, errorHandler);
      }
      catch (InstantiationException e)
      {
        app = null;
      }
      
      if (app == null)
      {
        continue;
      }
      
      result.add(app.getName2());
      result.add(((XMLServerConfig)app.getArchive()).getDeploymentName());
      
      Iterator webModules = app.getArchive().getWebModules().iterator();
      List webAppInfos = new ArrayList();
      while (webModules.hasNext())
      {
        WebModule2 module = (WebModule2)webModules.next();
        webAppInfos.add(module.getId());
        try
        {
          webAppInfos.add(((HttpApplicationDescriptor)app.getWebAppDescriptor(module.getId())).getDeploymentName());
        }
        catch (InstantiationException e)
        {
          // When the module's descriptor can't be built, the id is added a second time so each
          // module still contributes exactly two entries.
          webAppInfos.add(module.getId());
        }
      }
      
      result.add(webAppInfos);
    }
    
    return result;
  }
}
