package com.dorbevel;

import java.beans.PropertyChangeListener;

public interface NamedDescribable
{
  public void addPropertyListener(PropertyChangeListener listener);

  /**
   * Gets the description.
   */
  public String getDescription();

  /**
   * Sets the description.
   * @param description New description.
   */
  public void setDescription(String description);

  /**
   * Retrieves the class name.
   */
  public String getClassName();

  public String getDisplayName();

  public void setClassName(java.lang.String className);

  public void setName(java.lang.String name);

  public void removePropertyChangeListener(java.beans.PropertyChangeListener listener);
}
