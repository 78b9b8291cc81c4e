/*
 * Wraps a web application's administrator together with the owner that created it: an application
 * interactor with a name, a server interactor, or an HTTP site with the path the application is
 * bound to there. deploy uses the site owner when one was given and the application owner
 * otherwise.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.server.http.administration.HttpApplicationAdministrator;
import com.dorbevel.util.AbstractDescribable;

import java.io.IOException;
import java.rmi.RemoteException;

public class HttpApplicationInteractor
  extends AbstractDescribable
{
  //administrator interface
  private HttpApplicationAdministrator administrator;

  //reference to the application interactor that this http is to be found in
  private ApplicationInteractor applicationInteractor;
  private HttpServerInteractor httpServerInteractor;
  private HttpSiteInteractor siteInteractor;

  //path of this app
  private String bindingPath;

  public HttpApplicationAdministrator getAdministrator()
  {
    return administrator;
  }

  public void deploy()
    throws
      RemoteException,
      IOException,
      InstantiationException
  {
    // With a site owner, the binding path given to the site constructor is removed from that site;
    // otherwise the module is removed from the application by name.
    if (siteInteractor != null)
      siteInteractor.removeApplicationBinding(bindingPath);
    else
      applicationInteractor.removeModule( getName() );
  }

  public String getBindingPath()
  {
    return bindingPath;
  }

  //constructor
  public HttpApplicationInteractor( ApplicationInteractor applicationInteractor, HttpApplicationAdministrator administrator, String name )
  {
    this.applicationInteractor = applicationInteractor;
    this.administrator = administrator;

    setName( name );
  }

  public HttpApplicationInteractor(HttpServerInteractor httpServerInteractor, HttpApplicationAdministrator administrator)
  {
    this.httpServerInteractor = httpServerInteractor;

    this.administrator = administrator;
  }

  /**
   * The only constructor that sets bindingPath, so getBindingPath returns null for the other two.
   */
  public HttpApplicationInteractor(HttpSiteInteractor siteInteractor, HttpApplicationAdministrator administrator, String bindingPath, String path)
  {
    this.siteInteractor = siteInteractor;

    this.administrator = administrator;
    this.bindingPath = bindingPath;

    setPath( path );
  }
}
