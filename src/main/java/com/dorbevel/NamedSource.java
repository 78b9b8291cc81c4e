/*
 * Reports a bean name and accepts a table name to set.
 */
package com.dorbevel;

public abstract interface NamedSource
{
  public abstract String getBeanName();

  public abstract void setTableName(String name);
}
