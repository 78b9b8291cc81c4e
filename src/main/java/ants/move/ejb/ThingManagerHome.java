package ants.move.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/* Home interface for the manager of things */

public interface ThingManagerHome extends EJBHome
{
   /**
    * This no-argument create matches ThingManagerBean.ejbCreate, which looks up ThingHome.
    */
   public ThingManager create() throws RemoteException, CreateException;   
}
