/*
 * Pairs a named application client with its administrator and with the ApplicationInteractor it
 * belongs to. The name is kept through AbstractDescribable's setName, and the administrator is
 * handed back unchanged by getAdministrator.
 */
package com.dorbevel.gui.server.client;

import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.server.administration.ApplicationClientAdministrator;
import com.dorbevel.util.AbstractDescribable;

import java.io.IOException;
import java.rmi.RemoteException;

public class ApplicationClientInteractor
  extends AbstractDescribable
{
  private ApplicationInteractor applicationInteractor;
  private ApplicationClientAdministrator administrator;
  
  public ApplicationClientAdministrator getAdministrator()
  {
    return this.administrator;
  }
  
  public void startClient()
    throws RemoteException, IOException, InstantiationException
  {
    this.applicationInteractor.removeModule(getName());
  }

  public ApplicationClientInteractor(ApplicationInteractor interactor, 
    ApplicationClientAdministrator administrator, String name)
  {
    this.applicationInteractor = interactor;
    this.administrator = administrator;

    setName(name);
  }
}
