/*
 * Home interface that creates a user manager session bean; creation takes no arguments.
 */
package ants.move.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface UserManagerHome extends EJBHome {
    public UserManager create() throws RemoteException, CreateException;
}
