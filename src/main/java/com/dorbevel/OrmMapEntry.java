/*
 * Map.Entry view of the field at fieldIndex for one key in an ORMap; reads and writes go through
 * the map on each call, and setValue returns null, not the old value.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.ORMap;

import java.util.Map;

public class OrmMapEntry
implements Map.Entry
{
  private Object key;
  private int fieldIndex;
  private ORMap ormMap;

  public Object getKey()
  {
    return key;
  }

  public Object setValue( Object value )
  {
    ormMap.setValue( key, fieldIndex, value );
    return( null );
  }

  public Object getValue()
  {
    return( ormMap.getValue( key, fieldIndex ) );
  }

  public OrmMapEntry( ORMap m, Object k, int i )
  {
    ormMap      = m;
    key        = k;
    fieldIndex = i;
  }
}
