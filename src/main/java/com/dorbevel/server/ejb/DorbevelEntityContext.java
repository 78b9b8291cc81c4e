/*
 * Entity bean context that ties one bean instance to its home and, once the bean has an identity,
 * to the wrapper object held in the public wrapper field. Calls that need an identity (primary
 * key, EJB object) throw IllegalStateException while wrapper is null, so wrapper must be assigned
 * before the bean uses them. Rollback marking goes to the wrapper's transaction when a wrapper is
 * bound, otherwise to the current thread's transaction. Failures in either rollback method are
 * logged through the home, not thrown. Local views are refused outright.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.EJBContextBase;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class DorbevelEntityContext
  extends EJBContextBase
  implements EntityContext
{
  /**
   * The home and bean are stored as given; wrapper stays null until it is assigned from outside.
   */
  public DorbevelEntityContext(EntityEJBHome home,
                               EntityBean object)
  {
    this.home   = home;
    this.object = object;
  }
  
  public Object getPrimaryKey()
  {
    if (wrapper == null)
      throw new IllegalStateException("EntityBean not associated with an instance, see chapter 10.5.4 of the EJB 2.0 specification");

    try
    {
      // A RemoteException from the wrapper becomes an InternalError, so callers never see a
      // checked exception here.
      return wrapper.getPrimaryKey();
    }
    catch (RemoteException e)
    {
      throw new InternalError("Internal error in the server: " + e.getMessage());
    }
  }
  
  public AbstractEJBHome getDorbevelHome()
  {
    return home;
  }
  
  public EJBObject getEJBObject()
    throws IllegalStateException
  {
    if (wrapper == null)
      throw new IllegalStateException("Can not call getEJBObject() inside " +
                                      (AbstractEJBHome.isInSetContextMethod() ? "setEntityContext" : "ejbCreate") +
                                      "(...) methods, the entity does not have an identity yet, see the EJB 2.0 specification chapter 10.5.4");
    else
      return wrapper;
  }
  
  public final Object cloneObject(Object object)
    throws RemoteException
  {
    // Copying is delegated to EJBUtils with this context's home; this remote variant may throw
    // RemoteException, the local one below declares none.
    return EJBUtils.cloneObject(object,home);
  }
  
  public final Object cloneLocalObject(Object object)
  {
    return EJBUtils.cloneLocalObject(object,home);
  }
  
  /**
   * An ApplicationServerTransaction also receives the message and cause, while any other
   * Transaction gets the plain call. A SystemException is logged and swallowed.
   */
  public void setRollbackOnly(Transaction transaction, String message, Throwable t)
  {
    try
    {
      if (transaction instanceof ApplicationServerTransaction)
        ((ApplicationServerTransaction)transaction).setRollbackOnly(message, t);
      else
        transaction.setRollbackOnly();
    }
    catch (SystemException e)
    {
      home.log("Error marking transaction for rollback", e);
    }
  }
  
  public void setRollbackOnly()
  {
    Transaction t;
    
    // A bound wrapper's transaction takes precedence over the thread state, so the transaction the
    // wrapper carries is marked even if the thread holds another.
    if (wrapper != null)
      t = wrapper.transaction;
    else
      t = ThreadState.getCurrentState().transaction;
    
    // Neither source yielded a transaction, so there is nothing to mark.
    if (t == null)
    {
      throw new IllegalStateException("No active transaction");
    }
    
    try
    {
      t.setRollbackOnly();
    }
    catch (SystemException e)
    {
      home.log("Error calling setRollbackOnly() on transaction", e);
    }
  }

  public EJBLocalObject getEJBLocalObject()
  {
    throw new IllegalStateException("This EJB does not provide a local interface view");
  }
  
  public EJBLocalHome getEJBLocalHome()
  {
    throw new IllegalStateException("This EJB does not provide a local interface view");
  }
  
  public String toString()
  {
    if (object == null)
      return "Generic EntityContext";
    
    String classname = object.getClass().getName(); 
    
    // Classes whose name contains "_PersistenceManager" are reported under their superclass name.
    if (classname.indexOf("_PersistenceManager") >= 0)
    {
      classname = object.getClass().getSuperclass().getName();
    }
    
    if (wrapper == null)
    {
      // Without a wrapper the bean's own toString is shown; an Exception from it becomes an
      // EJBException naming the bean's source path, and an Error is rethrown unchanged.
      try
      {
        return classname + " EntityContext, [" + object + ']';
      }
      catch (Exception e)
      {
        throw new EJBException(
          "Error in user EJB .toString() ("+object.getClass().getName().replace('.','/')+".java), please check your .toString() implementation as it should always be callable and never throw an exception per the java spec",
          e);
      }
      catch (Throwable t)
      {
        if (t instanceof Error) throw (Error)t;
        
        throw new EJBException(
          "Error in user EJB .toString() ("+object.getClass().getName().replace('.','/')+".java), please check your .toString() implementation as it should always be callable and never throw an exception per the java spec: " + t);
      }
    }
    else
    {
      try
      {
        return classname + ' ' + wrapper.getPrimaryKey() + " EntityContext";
      }
      catch (RemoteException e)
      {
        // When the key cannot be fetched, the text falls back to the bean's own toString.
        return classname + " unknown ID EntityContext, [" + object + ']';
      }
    }
  }
  
  /**
   * Null means the bean has no identity yet; this decides the behaviour of getPrimaryKey,
   * getEJBObject, setRollbackOnly and toString.
   */
  public EntityEJBObject  wrapper;
  public EntityEJBHome    home;
  public EntityBean       object;

  public EJBHome getEJBHome()
  {
    return home;
  }
}
