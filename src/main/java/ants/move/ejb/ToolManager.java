/*
 * Remote EJB interface for a component that lists, fetches, creates and removes Tool objects, each
 * addressed by its string id.
 */
package ants.move.ejb;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBObject;

public interface ToolManager
	extends EJBObject {


	public Collection getTools() throws RemoteException;
	public Tool getTool( String id ) throws RemoteException;

	public Tool createTool( String id, String name, String type ) throws RemoteException;
	public void removeTool( String id ) throws RemoteException;

}
