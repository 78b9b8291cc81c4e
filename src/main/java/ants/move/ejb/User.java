/*
 * Declares the remote view of a user entity: login is read-only, password and role are settable,
 * and it has named and indexed property methods with the same signatures as ToolBean's.
 */
package ants.move.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface User extends EJBObject {
    public String getLogin() throws RemoteException;
    public String getPassword() throws RemoteException;
    public String getRole() throws RemoteException;
    public void setPassword(String anotherPassword) throws RemoteException; 
    public void setRole(String anotherRole) throws RemoteException; 
    /**
     * The extra Exception lets implementations report a missing property separately from remote
     * failures.
     */
    public String getProperty(String name) throws Exception,RemoteException;
    public void setProperty(String name,String value) throws RemoteException; 
    public String getIndexedProperty(String name,int index) throws Exception,RemoteException;
    public void setIndexedProperty(String name,String value,int index) throws RemoteException; 
}
