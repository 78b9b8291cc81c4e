/*
 * Adds a RemoteInterfaceDescriptor, kept in beanSpec for subclasses, to the name-and-type class
 * generator base.
 */
package com.dorbevel;

public abstract class AbstractBeanMethod extends AbstractClassGenerator
{
  public AbstractBeanMethod(RemoteInterfaceDescriptor descriptor, String name, Class type)
  {
    super(name, type);
    this.beanSpec = descriptor;
  }
  
  protected RemoteInterfaceDescriptor beanSpec;
}
