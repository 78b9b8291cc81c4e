/*
 * Set-typed variant of TransactionScopedCollection with the same transaction checks. It adds no
 * uniqueness logic, so it behaves as a set only if the wrapped collection does.
 */
package com.dorbevel.server.ejb;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.Transaction;

public class TransactionScopedSet extends TransactionScopedCollection implements Set
{
  public Object getReplacement()
  {
    // Replaced by a HashSet copy, so the receiving side still gets a Set.
    return new HashSet(this);
  }

  public TransactionScopedSet(Collection wrappedCollection, Transaction transaction)
  {
    super(wrappedCollection, transaction);
  }

  public TransactionScopedSet(Collection wrappedCollection, Transaction transaction, boolean hardChecks)
  {
    super(wrappedCollection, transaction, hardChecks);
  }
}
