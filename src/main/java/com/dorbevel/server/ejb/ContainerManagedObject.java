package com.dorbevel.server.ejb;

/**
 * An object whose state the container keeps: the generated CMP classes and the OR collections.
 * A change is reported up to the object that owns it.
 */
public interface ContainerManagedObject
{
  public void __setDirty(Object referer);

  public DorbevelEntityContext __getContext();
}
