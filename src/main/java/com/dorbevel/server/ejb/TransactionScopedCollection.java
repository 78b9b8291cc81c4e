/*
 * Wraps a cmr-field collection so it can be used only inside the transaction it was fetched in.
 * Every read and write first calls checkTransactionScope, which compares the stored transaction
 * with the current thread's when hardChecks is on. A null wrapped collection reads as empty, and
 * add, addAll and remove on it fail as an alteration during ejbCreate. For remote transfer,
 * getReplacement copies the contents into a plain ArrayList.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.TransactionScopedIterator;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.Replaceable;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.transaction.Transaction;

public class TransactionScopedCollection extends AbstractCollection implements Replaceable
{
  /**
   * False with the two-argument constructor, and then checkTransactionScope never throws.
   */
  public boolean hardChecks;

  public Collection collection;
  protected Transaction transaction;

  public Iterator iterator()
  {
    checkTransactionScope();

    // A null wrapped collection is handed to TransactionScopedIterator as a null iterator,
    // together with this wrapper.
    return new TransactionScopedIterator(this, (collection == null)?null:collection.iterator());
  }

  public int size()
  {
    checkTransactionScope();

    if (collection == null)
      return 0;

    return collection.size();
  }

  public boolean add(Object o)
  {
    checkTransactionScope();

    // The null check runs only after a NullPointerException, so the normal path pays nothing. A
    // NullPointerException raised by a non-null collection is rethrown unchanged.
    try { return collection.add(o); }
    catch (NullPointerException e)
    {
      if (collection == null)
      {
        rejectAlterationInEjbCreate();
        return false;
      }

      throw e;
    }
  }

  public boolean addAll(Collection c)
  {
    checkTransactionScope();

    try { return collection.addAll(c); }
    catch (NullPointerException e)
    {
      if (collection == null)
      {
        rejectAlterationInEjbCreate();
        return false;
      }

      throw e;
    }
  }

  public boolean remove(Object o)
  {
    checkTransactionScope();

    try { return collection.remove(o); }
    catch (NullPointerException e)
    {
      if (collection == null)
      {
        rejectAlterationInEjbCreate();
        return false;
      }

      throw e;
    }
  }

  public void checkTransactionScope()
  {
    // Under hardChecks, a null stored transaction always fails, even when the thread has no
    // transaction either; the message calls that case the local scope.
    if (hardChecks && (transaction == null || ThreadState.getCurrentState().transaction != transaction))
      throw new IllegalStateException("Cannot use a cmr-field collection outside of the " + ((transaction == null)?"local":"global") + " transaction scope where it was fetched, see section 10.3.8 of the EJB 2.0 specification");
  }

  public static void rejectAlterationInEjbCreate()
  {
    throw new IllegalStateException("cmr-field collections cannot be altered in ejbCreate(...) methods, use ejbPostCreate(...) for cmr-field collections initialization, see 10.5.2 of the EJB 2.0 specification");
  }

  public Object getReplacement()
  {
    // ArrayList copies through this wrapper's size and iterator, so the copy also passes
    // checkTransactionScope.
    return new ArrayList(this);
  }

  public TransactionScopedCollection(Collection wrappedCollection, Transaction transaction)
  {
    collection = wrappedCollection;
    this.transaction = transaction;
  }

  public TransactionScopedCollection(Collection wrappedCollection, Transaction transaction, boolean hardChecks)
  {
    collection = wrappedCollection;
    this.transaction = transaction;
    this.hardChecks = hardChecks;
  }
}
