/*
 * Holds an EJB package's administrator and the application interactor that contains the package;
 * the package's name is stored through AbstractDescribable's setName.
 */
package com.dorbevel.gui.server.ejb;

import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.server.ejb.administration.EJBPackageAdministrator;
import com.dorbevel.util.AbstractDescribable;

import java.io.IOException;
import java.rmi.RemoteException;

public class EJBPackageInteractor
  extends AbstractDescribable
{
  //administrator interface
  private EJBPackageAdministrator administrator;

  //reference to the application interactor that this ejb-package is to be found in
  private ApplicationInteractor applicationInteractor;

  public EJBPackageAdministrator getAdministrator()
  {
    return administrator;
  }

  public void deploy()
    throws
      RemoteException,
      IOException,
      InstantiationException
  {
    // Passes this package's name to the containing application interactor's removeModule; remote,
    // I/O and instantiation exceptions go to the caller unchanged.
    applicationInteractor.removeModule( getName() );
  }

  //constructor
  public EJBPackageInteractor( ApplicationInteractor applicationInteractor, EJBPackageAdministrator administrator, String name )
  {
    this.applicationInteractor = applicationInteractor;
    this.administrator = administrator;

    setName( name );
  }
}
