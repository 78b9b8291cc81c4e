/*
 * Remote home for World beans keyed by a String id, used to create them or look them up.
 */
package ants.move.ejb;

public interface WorldHome extends javax.ejb.EJBHome {

   public World create(String id)
            throws java.rmi.RemoteException, 
                   javax.ejb.CreateException;

   public World findByPrimaryKey(String id)
            throws java.rmi.RemoteException, 
                   javax.ejb.FinderException;

   /**
    * Returns an untyped Collection, so callers must cast each element.
    */
   public java.util.Collection findByAll()
            throws java.rmi.RemoteException, 
                   javax.ejb.FinderException;

}
