/*
 * Maps each class to its ClassInfo and builds infos on demand. The GraphListener may decline a
 * class, in which case the shared leaf info for Object stands in for it. ClassInfo reads the skip
 * flags when it picks fields.
 */
package com.dorbevel;

import java.util.HashMap;
import java.util.Map;

public class ClassInfoCache{

  /**
   * Synchronized so concurrent walks build each class once. A new ClassInfo puts itself in infos
   * during construction, and this put then overwrites that entry with the result, for example
   * nullInfo when the listener declines.
   */
  public synchronized ClassInfo getInfo( Class type ){
    ClassInfo rc = (ClassInfo)infos.get( type );
    if( rc == null ){
      rc = new ClassInfo( type, this );
      if( !listener.shouldRegister( this, rc ) ){
        rc = nullInfo;
      }
      infos.put( type, rc );
    }
    return rc;
  }

  public boolean isSkipPrimitives(){
    return skipPrimitives;
  }

  public boolean isSkipTransient(){
    return skipTransient;
  }

  private boolean skipTransient;
  private boolean skipPrimitives;
  private GraphListener listener;
  Map infos;
  static Class objectArrayClass;
  private static final ClassInfo nullInfo;

  static Class classForName( String name, boolean cls )
  {
    try{
      Class rc = Class.forName( name );
      if( !cls )
        rc = rc.getComponentType();
      return rc;
    }catch(ClassNotFoundException cnf){
      throw new NoClassDefFoundError( cnf.getMessage() );
    }
  }

  static
  {
    Class objectArray = objectArrayClass;
    if( objectArray == null ){
      objectArray = classForName( "[Ljava.lang.Object;", false  );
      objectArrayClass = objectArray;
    }
    // A null cache can be passed because the Object info returns before touching it.
    nullInfo = new ClassInfo( objectArray, null );
  }

  private void initInfos()
  {
    infos = new HashMap();
  }

  public ClassInfoCache( GraphListener graph, boolean skipTransient, boolean skipPrimitives)
  {
    initInfos();
    this.listener = graph;
    this.skipTransient = skipTransient;
    this.skipPrimitives = skipPrimitives;
  }
}
