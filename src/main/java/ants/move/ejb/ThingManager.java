/*
 * Remote interface of the session facade that ThingManagerBean implements, through which clients
 * query, create and remove Thing entities by id, place and tool.
 */
package ants.move.ejb;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBObject;

public interface ThingManager extends EJBObject {

    /**
     * The argument is used as a place id.
     */
    public Collection getThings(String ownerID) throws RemoteException;
    public Collection getThingsByPlaceAndTool(String placeId, String toolId) throws RemoteException;
    public Collection getThingsByPlace(String placeId) throws RemoteException;
    public Thing getThing(String id) throws RemoteException;
    public Thing createThing(String id, String name, String placeId, String toolid) throws RemoteException;
    public void removeThing(String id) throws RemoteException;

}
