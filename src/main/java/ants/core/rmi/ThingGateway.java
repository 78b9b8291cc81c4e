/*
 * Remote contract for reading and writing a thing's name, description, tool and place ids, and its
 * plain and indexed properties, with each call naming the thing by id.
 */
package ants.core.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface ThingGateway extends Remote
{
	String getName(String thingId) throws RemoteException;
	String getDescription(String thingId) throws RemoteException;
	String getToolId(String thingId) throws RemoteException;
	String getPlaceId(String thingId) throws RemoteException;
	void setProperty(String thingId, String propertyName, String propertyValue) throws RemoteException;
	String getProperty(String thingId, String propertyName) throws RemoteException;
	String[] getPropertyNames(String thingId) throws RemoteException;
	/**
	 * Indexed properties are addressed by property name plus a position.
	 */
	String getIndexedProperty(String thingId, String propertyName, int index) throws RemoteException;
	void setIndexedProperty(String thingId, String propertyName, String propertyValue, int index) throws RemoteException;
	int getIndexedPropertySize(String thingId, String propertyName) throws RemoteException;
	String[] getIndexedPropertyNames(String thingId) throws RemoteException;
}
