/*
 * Remote home for Thing beans, used to create one from a string id or to find existing ones by
 * primary key, all at once, by place, or by place and tool together; every call can fail with
 * RemoteException.
 */
package ants.move.ejb;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface ThingHome extends EJBHome {
   public Thing create(String id) throws
                                            RemoteException, CreateException;
   public Thing findByPrimaryKey(String primaryKey) throws
                                                               RemoteException, FinderException;
   public Collection findByAll() throws
                                           RemoteException, FinderException;
   /**
    * Finders returning Collection give an untyped collection, so callers must cast each element.
    */
   public Collection findByPlace(String placeId) throws
                                                           RemoteException, FinderException;
   public Collection findByPlaceAndTool(String placeId, String toolId) throws
                                                                              RemoteException, FinderException;
}
