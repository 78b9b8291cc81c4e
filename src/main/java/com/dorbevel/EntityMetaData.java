/*
 * Describes an entity bean for other code: its bean name, class loader, CMP field names and
 * database schema. It also finds the field that relates it to another entity and checks whether a
 * reflected method is an EJB method.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;

public abstract interface EntityMetaData
{
  public abstract ContainerManagedField getManagedField();

  public abstract ClassLoader getClassLoader();

  public abstract String getBeanName();

  public abstract java.util.Set getCmpFieldNames();

  public abstract ContainerManagedField findRelatedField(String fieldName, EntityMetaData relatedEntity);

  public abstract boolean isEjbMethod(java.lang.reflect.Method method)
    throws java.beans.IntrospectionException;

  public abstract DatabaseSchema getDatabaseSchema();
}
