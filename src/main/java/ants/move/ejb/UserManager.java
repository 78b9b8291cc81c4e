/*
 * Remote interface of the user manager session bean: it lists users, fetches one by login, creates
 * one with a password and role, and removes one by login.
 */
package ants.move.ejb;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBObject;

/**
 * Remote interface of the session bean that manages users.
 */
public interface UserManager extends EJBObject {
    public Collection getUsers() throws RemoteException;
    public User getUser(String login) throws RemoteException;
    public User createUser(String login, String password, String role)
            throws RemoteException;
    public void removeUser(String login) throws RemoteException;
}
