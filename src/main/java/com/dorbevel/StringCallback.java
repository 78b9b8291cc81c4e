/*
 * Callback interface receiving one string, named path, through deliver.
 */
package com.dorbevel;

public abstract interface StringCallback
{
  public abstract void deliver(String path);
}
