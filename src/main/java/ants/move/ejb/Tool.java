/*
 * Remote interface for a tool entity: fixed name, description and type fields, a read-only id, and
 * free-form plain and indexed named properties, with every call made over RMI.
 */
package ants.move.ejb;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBObject;

public interface Tool extends EJBObject 
{

  public String getName() throws RemoteException;
  public void setName(String name) throws RemoteException; 
  public String getDescription() throws RemoteException;
  public void setDescription(String description) throws RemoteException;
  public String getType() throws RemoteException;
  public void setType(String type) throws RemoteException; 
  public String getId() throws RemoteException;

  /**
   * The property readers also declare plain Exception, so callers must catch Exception and not
   * just RemoteException.
   */
  public String getProperty(String property) 
                            throws Exception, RemoteException;
  public Collection getPropertyNames()
                            throws Exception, RemoteException;
  public void setProperty(String property, String value)
                            throws RemoteException;
  public String getIndexedProperty(String property, int index)
                            throws Exception, RemoteException;
  public void setIndexedProperty(String property, String value, int index) 
                            throws RemoteException; 

}
