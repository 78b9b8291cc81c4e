/*
 * Iterates over the contents of a TransactionScopedCollection, calling the collection's
 * checkTransactionScope before every operation and then forwarding to the iterator passed in. A
 * null inner iterator is allowed: hasNext answers false, next throws NoSuchElementException, and
 * remove hands off to TransactionScopedCollection.rejectAlterationInEjbCreate.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.TransactionScopedCollection;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class TransactionScopedIterator implements java.util.Iterator {


  public void remove() {
    collection.checkTransactionScope ();
    try {
    	iterator.remove();
    }
    catch (NullPointerException e) {
    	// A NullPointerException raised by a real iterator is rethrown unchanged; only a missing
    	// iterator takes the rejection path.
    	if (iterator != null) {
    		throw e;
    	}
    	else {
    		TransactionScopedCollection.rejectAlterationInEjbCreate();
    	}
    }
  }


  public Object next() {
    collection.checkTransactionScope ();
    try {
      return iterator.next();
    }
    catch (NullPointerException e) {
      // With no inner iterator, this matches the Iterator contract for an exhausted iterator.
      if (iterator != null)
      	throw e;
      else
        throw new java.util.NoSuchElementException();
    }
  }


  public boolean hasNext() {
    collection.checkTransactionScope ();
    // The null test comes first, so a missing iterator reads as empty instead of throwing.
    return	   iterator != null
    	&& iterator.hasNext();
  }


  public TransactionScopedIterator (TransactionScopedCollection collection, java.util.Iterator iterator) {
    this.collection = collection;
    this.iterator	= iterator;
  }


  final TransactionScopedCollection collection;
	    private java.util.Iterator	  iterator;

}
