/*
 * Remote EJB home for Place beans: create makes one under a string primary key, and the finders
 * return one by that key or collections of all or per world.
 */
package ants.move.ejb;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface PlaceHome extends EJBHome
{
    public Place create(String primaryKey) throws RemoteException, CreateException;
    public Place findByPrimaryKey(String primaryKey) throws RemoteException, FinderException;
    public Collection findByAll() throws RemoteException, FinderException;
    public Collection findByWorld(String id) throws RemoteException, FinderException;
}
