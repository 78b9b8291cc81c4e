/*
 * Wraps a UserAdministrator and announces changes: each add or remove forwards to the
 * administrator and, when that call returns normally, fires a property change named "users" or
 * "groups". Adds pass the new object as the new value; removals pass null, so listeners learn only
 * that the list changed.
 */
package com.dorbevel.gui.server.user;

import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.security.UserAlreadyExistsException;
import com.dorbevel.server.administration.BasicGroupInfo;
import com.dorbevel.server.administration.ExtensiveUserInfo;
import com.dorbevel.server.administration.UserAdministrator;
import com.dorbevel.util.AbstractDescribable;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collection;

public class UserInteractor
    extends AbstractDescribable
{
  // Variables ..........................................................................
  private ApplicationInteractor applicationInteractor;
  /**
   * Callers also read from it directly through getAdministrator, as GroupTableModel does.
   */
  private UserAdministrator administrator;

  // Implementation .....................................................................
  public UserAdministrator getAdministrator()
  {
    return administrator;
  }



  public void addUser(ExtensiveUserInfo user)
      throws UserAlreadyExistsException, InstantiationException, RemoteException, IOException
  {
    administrator.addUser(user);
    // Not reached if addUser throws, so listeners hear only of users the administrator accepted.
    firePropertyChange("users", null, user);
  }



  public void addGroup(BasicGroupInfo group)
      throws InstantiationException, RemoteException, IOException
  {
    administrator.addGroup(group);
    firePropertyChange("groups", null, group);
  }



  public void removeUsers(Collection usernames)
      throws RemoteException, IOException
  {
    administrator.removeUsers(usernames);
    // Listeners must reload to find out which users were removed.
    firePropertyChange("users", null, null);
  }



  public void removeGroups(Collection groupnames)
      throws RemoteException, IOException
  {
    administrator.removeGroups(groupnames);
    firePropertyChange("groups", null, null);
  }



  public UserInteractor(ApplicationInteractor applicationInteractor, UserAdministrator administrator)
  {
    this.applicationInteractor = applicationInteractor;
    this.administrator = administrator;
  }
}
