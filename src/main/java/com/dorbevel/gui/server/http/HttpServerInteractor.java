/*
 * Client-side wrapper around an HttpServerAdministrator that caches interactor objects for the
 * default HTTP application and for each site. Both caches are filled on first access and reused
 * after that, so repeated getter calls return the same instances. createSite and removeSite keep
 * the site cache, when it exists, in step with the change. Each change is also reported as a
 * "sites" property change.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.server.http.administration.HttpServerAdministrator;
import com.dorbevel.server.http.administration.HttpSiteAdministrator;
import com.dorbevel.util.AbstractDescribable;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class HttpServerInteractor extends AbstractDescribable {
  private ApplicationServerInteractor serverInteractor;
  private HttpServerAdministrator administrator;

  private HttpApplicationInteractor defaultHttpApplication;
  private List sites;

  public HttpServerAdministrator getAdministrator() {
    return administrator;
  }

  /**
   * Built on the first call only; later calls return the cached object without asking the
   * administrator again.
   */
  public HttpApplicationInteractor getDefaultHttpApplication() throws InstantiationException {
    if (defaultHttpApplication == null ) {
      defaultHttpApplication = new HttpApplicationInteractor(this, administrator.getDefaultHttpApplication());
    }
    return defaultHttpApplication;
  }

  public List getSites() throws RemoteException {
    // The list is a snapshot holding one HttpSiteInteractor per administrator site at the first
    // call; after that it changes only through createSite and removeSite.
    if (sites == null) {
      sites = new ArrayList();
      Iterator i = administrator.getSites().iterator();
      while (i.hasNext()) {
        sites.add(new HttpSiteInteractor(this, (HttpSiteAdministrator) i.next()));
      }
    }
    return sites;
  }

  public void createSite(
    String description, 
    String address, 
    int port, 
    String version, 
    byte[] logo, 
    String browserLabel, 
    String browserUrl, 
    String xmlConfigurationPath) throws RemoteException, IOException, InstantiationException {
    HttpSiteInteractor s = new HttpSiteInteractor(this, administrator.createSite(
      description, 
      address, 
      port, 
      version, 
      logo, 
      browserLabel, 
      browserUrl, 
      xmlConfigurationPath
    ));
    // Added only if the cache was already built; otherwise the first getSites call builds the
    // whole list from administrator.getSites().
    if (sites != null) {
      sites.add(s);
    }
    firePropertyChange("sites", null, s);
  }

  /**
   * Touches only the cached list and listeners; the event carries the removed site as old value
   * and null as new value, the reverse of createSite.
   */
  public void removeSite(HttpSiteInteractor site) {
    if (sites != null) {
      sites.remove(site);
    }

    firePropertyChange("sites", site, null);
  }

  public HttpServerInteractor(ApplicationServerInteractor serverInteractor, HttpServerAdministrator administrator) {
    this.serverInteractor = serverInteractor;
    this.administrator = administrator;
  }
}
