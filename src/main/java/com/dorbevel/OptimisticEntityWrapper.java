/*
 * Generates source for the object class of an entity bean that uses optimistic locking, together
 * with its home class. compile writes the imports and a class extending OptimisticEntityEJBObject,
 * fills the body through collectMethods, and closes the class. It then compiles the home wrapper
 * and registers itself with the container. createMethodWrapper decides, method by method, whether
 * an OptimisticMethod wrapper is produced.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;

import java.lang.reflect.Method;

// -----------------------------------------------------------------------------
/** 
  * Generates the bean wrapper for EntityBeans that use optimistic locking.
  **/

public class OptimisticEntityWrapper
   extends BeanRemoteWrapper
{    

   protected EntityBeanDescriptor entityDescriptor;
   protected OptimisticEntityHomeWrapper homeWrapper;

   // ------------------------------------------------------------------------
   // INTERFACE METHODS
   // ------------------------------------------------------------------------
   public ExposableBeanDescriptor getBeanDescriptor()
   {
      return entityDescriptor;
   }

   // -------------------------------------------------------------------------
   public void compile()
         throws CompilationException
   {
      buffer.write("import java.rmi.RemoteException;\nimport java.sql.*;\nimport com.dorbevel.server.*;\nimport com.dorbevel.server.ejb.*;\n"+
                   "import com.dorbevel.server.ejb.optimistic.*;\n\n");
      
      buffer.write("public class " + getClassName() + " extends OptimisticEntityEJBObject\n{\n");

      collectMethods();

      buffer.write("}\n");

      homeWrapper.compile();

      container.addClassFile(this);
   }


   // -------------------------------------------------------------------------
   public MethodGenerator wrapMethod(Method method)
         throws CompilationException
   {
      return createMethodWrapper(method, local);
   }

   // -------------------------------------------------------------------------
   static Class localObjectArrayClass;
   /**
    * These two statics hide the same-named ones in BeanRemoteWrapper, so this class keeps its own
    * cache of the loaded EJBLocalObject and EJBObject classes.
    */
   static Class remoteObjectArrayClass;
   
   public MethodGenerator createMethodWrapper(Method method, boolean local)
         throws CompilationException
   {
        Class declaringClass = method.getDeclaringClass();

        Class extendClass;
        if (local)
        {
            if ((localObjectArrayClass == null))
            {
                extendClass = loadClassByName(
                    "[Ljavax.ejb.EJBLocalObject;", false);
                localObjectArrayClass = extendClass;
            }
            else
                extendClass = localObjectArrayClass;
        }
        else
        {
        if ((remoteObjectArrayClass == null))
        {
            extendClass = loadClassByName(
                "[Ljavax.ejb.EJBObject;", false);
            remoteObjectArrayClass = extendClass;
        }
        else
            extendClass = remoteObjectArrayClass;
        }

        // Methods declared by EJBObject or EJBLocalObject themselves get null and so no wrapper.
        // Any other method gets an OptimisticMethod. The local argument only selects the class to
        // compare against; the wrapper is built with this object's local field.
        if (declaringClass == extendClass)
        {
          return null;
        }
        return new OptimisticMethod(this, method, method.getName(), this.local);
   }


   /**
    * Loads an array type from its descriptor name and, unless array is true, returns its component
    * type. For example, "[Ljavax.ejb.EJBObject;" with false gives javax.ejb.EJBObject. A missing
    * class becomes a NoClassDefFoundError.
    */
   static Class loadClassByName (String name, boolean array)
   {
      try
      {
         Class klass = Class.forName(name);

         if (!array)
         {
            klass = klass.getComponentType();
         }

         return klass;         
      }
      catch (ClassNotFoundException ncdfe)
      {
         throw new NoClassDefFoundError (ncdfe.getMessage());
      }
   
   }

   // -------------------------------------------------------------------------
   public OptimisticEntityWrapper(EjbJarCompiler container,
                        EntityBeanDescriptor entityDescriptor,
                        boolean local)
         throws CompilationException
   {
      // The superclass constructor checks that the chosen interface extends EJBLocalObject or
      // EJBObject, and throws CompilationException otherwise.
      super(container, 
         "OptimisticEntityBeanWrapper", 
         (local) ? entityDescriptor.getLocalRemote():
                   entityDescriptor.getRemote(),
         local);
      
      
      System.out.println("Optimistic compilation...");
      
      this.entityDescriptor = entityDescriptor;

      // entityDescriptor must be assigned first, because the home wrapper's constructor reads it
      // from this object.
      homeWrapper = new OptimisticEntityHomeWrapper(this); 

   }

}
