/*
 * Home interface whose no-argument create returns a PlaceManager remote reference.
 */
package ants.move.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PlaceManagerHome extends EJBHome
{
	public PlaceManager create() throws RemoteException, CreateException;
}
