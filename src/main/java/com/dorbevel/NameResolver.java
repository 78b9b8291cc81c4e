/*
 * Declares one operation that derives a name string from a Variables instance.
 */
package com.dorbevel;

public interface NameResolver extends Marker4
{
   public String resolveName(Variables locals);
}
