/*
 * Remote interface through which clients list, fetch, create and remove World beans by String id;
 * any call can throw RemoteException.
 */
package ants.move.ejb;

public interface WorldManager extends javax.ejb.EJBObject {

public java.util.Collection getWorlds() throws java.rmi.RemoteException;
public World getWorld(String id) throws java.rmi.RemoteException;
public World createWorld(String id, String name, String type) throws java.rmi.RemoteException;
public void removeWorld(String id) throws java.rmi.RemoteException;

}
