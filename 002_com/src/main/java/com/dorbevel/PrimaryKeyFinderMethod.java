/*
 * Finder-method generator that locates the bean's ejbFindByPrimaryKey implementation. The search
 * takes the first public one-argument method whose parameter matches the primary-key type,
 * allowing wrapper equivalence. It stores that method on the descriptor and rejects it unless its
 * return type equals the key type.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class PrimaryKeyFinderMethod extends FinderMethodGenerator2
{
  public PrimaryKeyFinderMethod(BeanDescriptor descriptor,
                                Method method, boolean inReadOnly)
       throws CompilationException
  {
    super(descriptor, method, null, inReadOnly);
  }

  public void emitInvocation() throws CompilationException
  {
    super.emitInvocation();
  }

  protected Method findImplMethod(String sig) throws CompilationException
  {
    BeanDescriptor descriptor = (BeanDescriptor)owner;
    EntityDescriptor2 bi = descriptor.beanInfo;
    // Container-managed beans return null, so no implementation method is used.
    if (bi.isContainerManaged())
      return null;
    Method[] methods = bi.getBeanClass().getMethods();
    for (int i=0; i<methods.length; i++)
    {
      if (!methods[i].getName().equals("ejbFindByPrimaryKey"))
        continue;
      if (methods[i].getParameterTypes().length != 1)
        continue;
      if (TypeHelper.isWrapperEquivalent(methods[i].getParameterTypes()[0], bi.getPrimaryKeyType()))
      {
        descriptor.extraMethod = methods[i];
        break;
      }
    }
    if (descriptor.extraMethod == null)
      throw new CompilationException("No method matching 'public " +
                                     bi.getPrimaryKeyClass() + " ejbFindByPrimaryKey(" +
                                     bi.getPrimaryKeyClass() + ")' found in " + bi.getEjbClassName());
    // The parameter may match through wrapper equivalence, but the return type must equal the key
    // type exactly.
    if (!descriptor.extraMethod.getReturnType().equals(bi.getPrimaryKeyType()))
      throw new CompilationException("Invalid return-type for " + descriptor.extraMethod +
        ", " + bi.getPrimaryKeyClass() + " expected");
    return descriptor.extraMethod;
  }
}
