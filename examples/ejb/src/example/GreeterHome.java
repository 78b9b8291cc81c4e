/*
 * Home of the greeter session bean; create returns its remote interface.
 */
package example;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GreeterHome extends EJBHome
{
  public Greeter create() throws CreateException, RemoteException;
}
