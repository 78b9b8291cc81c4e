package com.dorbevel.server.ejb;

import java.util.Map;
import java.util.Properties;

/**
 * Stores one container-managed field in columns of its own choosing. The class is named by a
 * field-persistence-manager element and made with its no-argument constructor.
 */
public interface FieldPersistenceManager
{
  /**
   * Takes the element's properties, with "name" and "persistenceName" added.
   */
  public void init(Properties properties) throws InstantiationException;

  public Properties getProperties();

  /**
   * The columns the field is stored in, by name.
   */
  public Map getColumns();
}
