/*
 * Remote EJB interface for places: lists them under a world filter and gets, creates or removes
 * one by id; each call may throw RemoteException.
 */
package ants.move.ejb;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBObject;

public interface PlaceManager extends EJBObject
{
	public Collection getPlaces( String worldFilter ) throws RemoteException;
	public Place getPlace( String id ) throws RemoteException;
	public Place createPlace(String id, String name, String type, String worldId) throws RemoteException;
	public void removePlace( String id ) throws RemoteException;
}
