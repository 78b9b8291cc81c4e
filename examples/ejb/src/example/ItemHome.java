/*
 * Home of the item entity bean: creates items and finds them by name or by price.
 */
package example;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface ItemHome extends EJBHome
{
  public Item create(String name, int price) throws CreateException, RemoteException;

  /**
   * The name is the primary key, matching ItemBean's String-returning ejbCreate.
   */
  public Item findByPrimaryKey(String name) throws FinderException, RemoteException;

  /** The items cheaper than price (an EJB-QL finder). */
  public Collection findCheaperThan(int price) throws FinderException, RemoteException;
}
