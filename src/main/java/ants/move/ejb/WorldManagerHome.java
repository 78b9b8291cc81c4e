/*
 * Remote home that hands out WorldManager references through a no-argument create.
 */
package ants.move.ejb;

public interface WorldManagerHome extends javax.ejb.EJBHome {
  public WorldManager create() throws java.rmi.RemoteException, javax.ejb.CreateException;
}
