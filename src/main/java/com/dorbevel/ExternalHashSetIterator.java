/*
 * Iterates an ExternalHashSet by scanning its bucket array in index order and following each
 * Link's next chain, returning the Link objects rather than their contents. nextLink holds the
 * element that hasNext and next report. previousLink holds the one last returned, which remove
 * passes to the set.
 */
package com.dorbevel;

import com.dorbevel.util.ExternalHashSet;
import com.dorbevel.util.Link;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ExternalHashSetIterator implements Iterator
{
  final ExternalHashSet set;
  private int bucketIndex;
  private Link previousLink;
  private Link nextLink;
  
  public Object next ()
  {
    if (nextLink == null)
      throw new NoSuchElementException();
    
    Link link = nextLink;
    advance();
    
    return link;
  }
  
  public void remove ()
  {
    if (nextLink == null)
      throw new NoSuchElementException();
    
    // The set unlinks the last returned link from its own chain and adjusts its size.
    set.remove(previousLink);
  }
  
  public boolean hasNext ()
  {
    return (nextLink != null);
  }
  
  /**
   * Stays in the current chain when a successor exists. Otherwise it increments bucketIndex until
   * it finds a non-null bucket or the index reaches the array length, which ends iteration with
   * nextLink null. For example, buckets [L1->L2, null] give L1, L2, then end.
   */
  private final void advance ()
  {
    previousLink = nextLink;
    
    if (nextLink != null && nextLink.next != null)
    {
      nextLink = nextLink.next;
      return;
    }
    
    do
    {
      ++bucketIndex;
      
      if (bucketIndex >= ExternalHashSet.getEntries(set).length)
      {
        nextLink = null;
        return;
      }
    }
    while (ExternalHashSet.getEntries(set)[bucketIndex] == null);
    
    nextLink = ExternalHashSet.getEntries(set)[bucketIndex];
  }
  
  public ExternalHashSetIterator (ExternalHashSet set)
  {
    this.set = set;
    
    // advance increments before it looks, so it never reads index 0 and the first bucket is taken
    // here. A zero-length bucket array would fail on this access.
    if (ExternalHashSet.getEntries(this.set)[0] != null)
    {
      nextLink = ExternalHashSet.getEntries(this.set)[0];
    }
    else
    {
      advance();
    }
  }
}
