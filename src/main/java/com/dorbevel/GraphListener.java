/*
 * Lets a graph walk veto caching a class or descending into a value.
 */
package com.dorbevel;

public interface GraphListener{

  public boolean shouldRegister( ClassInfoCache cache, ClassInfo info );
  public boolean shouldTraverse( FieldNode node, Object parentValue, Object value, int index );
  
}
