/*
 * Follows one reflected instance field during a graph walk. It reads the field's value from its
 * owner and skips it when that value is already on the visit path. Otherwise it asks the listener,
 * with index -1, whether to descend, and walks the value by the ClassInfo of its runtime class.
 */
package com.dorbevel;

public class FieldNode{

  private java.lang.reflect.Field field;
  private ClassInfo classInfo;

  public String toString(){
    return "Graph field "+field.toString();
  }

  public void traverse( GraphVisitState state, Object value ) throws IllegalAccessException{
    Object newValue = field.get( value );
    if( newValue != null ){
      if( state.contains( newValue ) )
        return;
      state.push( newValue );
    }
    try{
      if( state.listener.shouldTraverse( this, value, newValue, -1 ) )
      {
        if( newValue != null ){
          ClassInfo info = classInfo;
          Class type = newValue.getClass();
          if( info == null || info.type != type ){
            info = state.graph.infoCache.getInfo( type );
          }
          info.traverse( state, newValue );
        }
      }
    }finally{
      if( newValue != null )
        state.pop();
    }
  }

  public java.lang.reflect.Field getField(){
    return field;
  }

  public FieldNode( java.lang.reflect.Field field )
  {
    // Made accessible so private fields can be read by get.
    field.setAccessible( true );
    this.field = field;
  }
}
