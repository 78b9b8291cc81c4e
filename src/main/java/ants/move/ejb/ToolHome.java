/*
 * Remote EJB home for Tool entities, through which clients create one from a string id or look
 * them up.
 */
package ants.move.ejb;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * ejbHome
 * @see ToolBean
 */
public interface ToolHome extends EJBHome {
	public Tool create(String id) throws RemoteException, CreateException;
	
	public Tool findByPrimaryKey(String primaryKey) throws RemoteException, FinderException;
	
	/**
	 * Returns every Tool at once as an untyped Collection.
	 */
	public Collection findByAll() throws RemoteException, FinderException;
}
