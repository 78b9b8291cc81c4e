/*
 * Remote home whose no-argument create hands clients a ToolManager reference.
 */
package ants.move.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ToolManagerHome
	extends EJBHome {

  ToolManager create () throws RemoteException, CreateException;

}
