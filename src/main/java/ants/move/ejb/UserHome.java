/*
 * Home interface through which clients create a user from a login, find a user by login, or get
 * all users; these match the bean's ejbCreate, ejbFindByPrimaryKey and ejbFindByAll.
 */
package ants.move.ejb;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/** Home interface of a user bean. */
public interface UserHome extends EJBHome {

    public User create(String login)
        throws RemoteException, CreateException;

    public User findByPrimaryKey(String login)
        throws RemoteException, FinderException;
    public Collection findByAll()
        throws RemoteException, FinderException;
}
