/*
 * Hashes and compares objects by delegating to their own hashCode and equals methods.
 */
package com.dorbevel;

import com.dorbevel.util.ExternalComparator;

final class DefaultObjectComparator
  implements ExternalComparator
{
  public final int hashCode (Object obj) { return obj.hashCode (); }
  public final boolean equals (Object obj1, Object obj2) { return obj1.equals (obj2); }
}
