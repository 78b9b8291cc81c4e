/*
 * Remote contract for listing the things in a place and loading that place's active models.
 */
package ants.core.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Vector;

public interface PlaceGateway extends Remote
{
	Vector getThings(String placeId, String toolId)throws RemoteException;
	Hashtable loadModels(String placeId) throws RemoteException;
}
