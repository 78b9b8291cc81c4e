/*
 * Equivalence based on the objects' own hashCode and equals; a null first argument throws
 * NullPointerException.
 */
package com.dorbevel;

final class ObjectHashStrategy implements Equivalence {

  public int hashOf( Object o ) {
    return o.hashCode();
  }

  public boolean same( Object o1, Object o2 ) {
    return o1.equals( o2 );
  }

}
