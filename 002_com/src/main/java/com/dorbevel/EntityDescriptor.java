/*
 * Contract for descriptors of entity-like types, such as DependentDescriptor, covering class
 * loading, schema, primary key, cmp fields and recognizing cmp property accessor methods.
 */
package com.dorbevel;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.util.Set;

public interface EntityDescriptor {

  public ClassLoader getClassLoader();

  public String getName();
  
  public CmpField getCompositePrimaryKey();

  public DatabaseSchema getSchema();
  
  public boolean isPropertyMethod(Method method) throws IntrospectionException;

  public Set getCmpFields();

  //checks for cmp-field <name>*</name>
  public CmpField findCmpField(String name, EntityDescriptor entityDescriptor);

}
