/*
 * Iterates an ExternalHashSet by walking its bucket array from index 0 upward and following each
 * bucket's Link chain through next. nextLink always holds the element to hand out next, and
 * bucketIndex the bucket it came from, so next returns the Link itself and then calls advance to
 * step ahead.
 */
package com.dorbevel;

import com.dorbevel.util.ExternalHashSet;
import com.dorbevel.util.Link;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class ExternalHashSetIterator
  implements Iterator {
  private int bucketIndex;
  private Link previousLink;
  private Link nextLink;
  final ExternalHashSet hashSet;
  public ExternalHashSetIterator(ExternalHashSet hashSet) {
    this.hashSet = hashSet;
    if (hashSet.entries[0] != null) {
      nextLink = hashSet.entries[0];
    } else {
      advance();
    }
  }

  public boolean hasNext() {
    if (nextLink == null) return false;
    return true;
  }

  public Object next() {

    if (nextLink == null) throw new NoSuchElementException();

    Link link = nextLink;
    advance();
    return link;
  }

  /**
   * At the end of a chain, scans forward from bucketIndex+1 to the next non-empty bucket; running
   * past the array's end sets nextLink to null, which ends iteration.
   */
  private void advance() {

    previousLink = nextLink;

    if (nextLink == null || (nextLink.next==null)) {

      int index = bucketIndex;

      do {
        if (++index >= hashSet.entries.length) {
          nextLink = null;
          return;
        }
      } while (hashSet.entries[index] == null);

      nextLink = hashSet.entries[index];
      bucketIndex = index;

    } else
      nextLink = nextLink.next;
  }

  public void remove() {
    if (nextLink == null) throw new NoSuchElementException();

    if (previousLink != null && previousLink.next == nextLink) {
      previousLink.next = nextLink.next;
      nextLink = previousLink;
      advance();
    } else {
      hashSet.entries[bucketIndex] = null;
      advance();
    }
  }
}
