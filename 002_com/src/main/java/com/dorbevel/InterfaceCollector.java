/*
 * Gathers the remote interfaces implemented by targetClass and its superclasses into the inherited
 * parameterTypes array. It walks each class up to, but not including, Object. It keeps interfaces
 * that extend RmiServer.remoteClass without being that class, and drops cluster-only ones unless
 * includeReference is true. Among related interfaces only the most specific one is kept.
 */
package com.dorbevel;

public class InterfaceCollector
  extends ConstructorKey
{
  public Class targetClass;
  public RemoteObjectHandler2 owner;
  private static Class objectClass;

  public void collectInterfaces(boolean includeReference)
  {
    Class[] result = new Class[3];
    int mark = 0;

    // Object is loaded once, on first use, and cached in objectClass. Only interfaces declared
    // directly on each class are inspected, not the superinterfaces of those interfaces.
    for(Class home = this.targetClass; home != (objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object"))); home = home.getSuperclass())
    {
      Class[] test = home.getInterfaces();
      for(int loop = 0; loop < test.length; loop++)
      {
        if(test[loop] != RmiServer.remoteClass && RmiServer.remoteClass.isAssignableFrom(test[loop]))
        {
          if(RmiServer.clusterOnlyClass.isAssignableFrom(test[loop]) && includeReference == false)
            continue;

          boolean add = true;

          // If a collected entry is a supertype of the new interface, the new one replaces it; if
          // the new one is a supertype of a collected entry, it is dropped. Example: with B
          // extends A, seeing A and then B leaves only B.
          for(int i = 0; i < mark; i++)
          {
            if(result[i].isAssignableFrom(test[loop]) == true)
            {
              result[i] = test[loop];
              add = false;
              break;
            }
            else if(test[loop].isAssignableFrom(result[i]) == true)
            {
              add = false;
              break;
            }
          }

          if(add == true)
          {
            // The array starts with three slots and grows by one each time it is full.
            if(mark >= result.length)
            {
              Class[] original = result;
              result = new Class[original.length + 1];
              System.arraycopy(original, 0, result, 0, original.length);
            }
            result[mark++] = test[loop];
          }
        }
      }
    }
    // Trims the working array to the mark entries actually collected.
    this.parameterTypes = new Class[mark];
    System.arraycopy(result, 0, this.parameterTypes, 0, mark);
  }

  private static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      // A missing class is rethrown as NoClassDefFoundError carrying the original message.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
