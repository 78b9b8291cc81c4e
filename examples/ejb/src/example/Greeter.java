package example;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the example's stateless session bean.
 */
public interface Greeter extends EJBObject
{
  public String greet(String name) throws RemoteException;

  /** Creates an item, then fails: the container rolls the creation back. */
  public void createAndFail(String name, int price) throws RemoteException;
}
