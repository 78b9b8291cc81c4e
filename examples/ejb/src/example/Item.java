package example;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the example's CMP entity bean: an item with a name and a price.
 */
public interface Item extends EJBObject
{
  public String getName() throws RemoteException;

  public int getPrice() throws RemoteException;

  public void setPrice(int price) throws RemoteException;
}
