/*
 * Holds the reflective layout of one class for a walk over an object graph: the instance fields
 * worth following, the info of its superclass and, for arrays, whether the elements are primitive.
 * traverse visits superclass fields before the class's own, then follows each field or array
 * element through FieldNode and the shared ClassInfoCache. The GraphVisitState keeps the stack of
 * objects on the current path, so a value already on that path is not entered again. Infos are
 * built through the cache, which the constructor fills in as it goes.
 */
package com.dorbevel;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class ClassInfo{

  protected FieldNode[] fields;
  protected Class type;
  protected boolean leaf;
  protected boolean isArray;
  protected boolean primitiveElements;
  private ClassInfo elementInfo;
  private ClassInfo superInfo;

  private final boolean isLeaf(){
    return leaf;
  }

  /**
   * Returns without visiting when elements are primitive and the cache's skip-primitives flag is
   * off. Null elements are still offered to the listener but never pushed or walked. elementInfo
   * keeps the info of the last element's exact class, so a run of same-class elements needs one
   * cache lookup.
   */
  public void traverseArray( GraphVisitState state, Object value ) throws IllegalAccessException{
    if( primitiveElements && !state.graph.infoCache.isSkipPrimitives() )
      return;
    int len = Array.getLength( value );
    ClassInfo info = elementInfo;
    for( int i=0;i<len;i++ ){
      Object element = Array.get( value, i );
      if( element != null ){
        if( state.contains( element ) )
          continue;
      }
      try{
        if( element != null ){
          state.push( element );
        }
        if( state.listener.shouldTraverse( null, value, element, i ) ){
          if( element != null ){
            Class type = element.getClass();
            if( info == null || info.type != type ){
              info = state.graph.infoCache.getInfo( type );
              elementInfo = info;
            }
            info.traverse( state, element );
          }
        }
      }finally{
        // Pops only what was pushed, in finally, so the path stack stays balanced even if the
        // listener or a nested walk throws.
        if( element != null )
          state.pop();
      }
    }
  }

  public void traverse( GraphVisitState state, Object value ) throws IllegalAccessException{
    // Leaf infos stop the walk here: the info for Object and the cache's shared info for declined
    // classes.
    if( leaf )
      return;

    if( !isArray ){
      if(superInfo!=null)
        superInfo.traverse( state, value );

      for( int j=0;j<fields.length;j++ ){
        fields[j].traverse( state, value );
      }
    }else{
      traverseArray( state, value );
    }
  }

  public Class getType(){
    if( type == null ) throw new NullPointerException();
    return type;
  }

  /**
   * Sums the fields of this class and all its superclasses; for example, 2 own fields plus 3
   * inherited give 5.
   */
  public int countFields(){
    int rc = fields == null ? 0 : fields.length;
    if( superInfo != null )
      rc += superInfo.countFields();
    return rc;
  }

  static Class objectArrayClass;

  /**
   * With cls false the named class's component type is returned. A missing class becomes a
   * NoClassDefFoundError.
   */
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

  public ClassInfo( Class type, ClassInfoCache cache )
  {
    if( type==null )
      throw new NullPointerException();
    this.type = type;

    // objectArrayClass holds the component type of the Object array class, which is Object itself,
    // so this branch makes the info for Object a leaf with no fields.
    Class objectArray = objectArrayClass;
    if( objectArray == null ){
      objectArray = classForName( "[Ljava.lang.Object;", false  );
      objectArrayClass = objectArray;
    }
    if( type == objectArray ){
      leaf = true;
      fields = new FieldNode[0];
      return;
    }

    // Registered before the super and field infos are looked up, so a class reached again through
    // its own fields, such as a final linked node, gets this info instead of building it anew.
    cache.infos.put( type, this );
    Class superClass = type.getSuperclass();
    objectArray = objectArrayClass;
    if( objectArray == null ){
      objectArray = classForName( "[Ljava.lang.Object;", false  );
      objectArrayClass = objectArray;
    }
    // No super info is built for Object, so every superInfo chain ends below it.
    if( superClass != null && superClass != objectArray )
      superInfo = cache.getInfo( superClass );
    if( !type.isArray() ){
      List fields = new ArrayList();
      java.lang.reflect.Field allFields[] = type.getDeclaredFields();
      for( int i=0;i<allFields.length;i++ ){
        // Static fields are never followed. Transient fields are kept only when the skip-transient
        // flag is set, and primitive fields only when the skip-primitives flag is set.
        if( java.lang.reflect.Modifier.isStatic(  allFields[i].getModifiers() ) ) continue;
        if( java.lang.reflect.Modifier.isTransient(  allFields[i].getModifiers() ) && !cache.isSkipTransient() ) continue;
        if( allFields[i].getType().isPrimitive() && !cache.isSkipPrimitives() )
          continue;

        Class fieldType = allFields[i].getType();

        // A field whose declared type is primitive or a final class is dropped when the cache
        // reports that type's info as a leaf, for instance when the listener declined to register
        // it.
        if( (fieldType.isPrimitive() ||
             java.lang.reflect.Modifier.isFinal( fieldType.getModifiers() ))
            &&
            cache.getInfo( fieldType ).isLeaf() ){
          continue;
        }
        fields.add( new FieldNode( allFields[i] ) );
      }
      this.fields = (FieldNode[])fields.toArray( new FieldNode[fields.size()] );
    }else{
      // Arrays keep no field list; traverse sends them to traverseArray.
      isArray = true;
      primitiveElements = type.getComponentType().isPrimitive();
    }
  }
}
