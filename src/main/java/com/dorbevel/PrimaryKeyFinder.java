/*
 * Generates the primary-key finder of an entity home by locating the bean's own
 * ejbFindByPrimaryKey method. For container persistence no bean method is used and
 * resolveBeanMethod returns null; otherwise the method found is stored in the owning
 * EntityHomeWrapper's homeMethod and also returned. Writing the invocation is left to
 * FinderGenerator.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

public class PrimaryKeyFinder extends FinderGenerator
{
  public void writeInvocation () throws CompilationException
  {
    super.writeInvocation();
  }

  protected java.lang.reflect.Method resolveBeanMethod(final String name)
      throws CompilationException
  {
    final EntityHomeWrapper entityHome = (EntityHomeWrapper) this.owner;
    final EntityBeanDescriptor descriptor = entityHome.descriptor;

    if (descriptor.isContainerPersistence())
      return null;

    // Takes the first public method named ejbFindByPrimaryKey with one parameter that
    // ReflectionCodeUtils.isPrimitiveWrapperPair accepts against the primary key class.
    final java.lang.reflect.Method[] methods = descriptor.getEjbClass().getMethods();

    for (int i = 0; i < methods.length; i++)
      if (methods[i].getName().equals("ejbFindByPrimaryKey") &&
          methods[i].getParameterTypes().length == 1 &&
          ReflectionCodeUtils.isPrimitiveWrapperPair(
              methods[i].getParameterTypes()[0], descriptor.getPrimaryKeyClass()))
      {
        entityHome.homeMethod = methods[i];
        break;
      }

    if (entityHome.homeMethod == null)
      throw new CompilationException("No method matching 'public " +
                                     descriptor.getPrimaryKeyClassName() +
                                     " ejbFindByPrimaryKey(" +
                                     descriptor.getPrimaryKeyClassName() +
                                     ")' found in " +
                                     descriptor.getEjbClassName());

    // Unlike the parameter check, the return type must be exactly the primary key class.
    if (!entityHome.homeMethod.getReturnType().equals(descriptor.getPrimaryKeyClass()))
      throw new CompilationException("Invalid return-type for " +
                                     entityHome.homeMethod + ", " +
                                     descriptor.getPrimaryKeyClassName() + " expected");

    return entityHome.homeMethod;
  }

  public PrimaryKeyFinder(EntityHomeWrapper home, java.lang.reflect.Method targetMethod,
                          boolean isLocal)
      throws CompilationException
  {
    super(home, targetMethod, null, isLocal);
  }
}
