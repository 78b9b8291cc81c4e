/*
 * Generates source for the home class paired with an optimistic entity wrapper. compile writes the
 * imports, a class extending OptimisticEntityEJBHome with an empty no-argument constructor, and
 * the closing brace. It then registers this wrapper with the entity wrapper's container.
 * OptimisticEntityWrapper builds this object and calls its compile after writing its own class.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.lang.reflect.Method;

/**
* This is the wrapper for optimistic Entity Home Implementations.
* 
**/ 

public class OptimisticEntityHomeWrapper 
   extends AbstractServerBinding
{

   private OptimisticEntityWrapper entityWrapper;
   private EntityBeanDescriptor entityDescriptor;
 
   // -------------------------------------------------------------------------
   public void compile()
   {
      buffer.write("import java.rmi.RemoteException;\nimport java.sql.*;\nimport com.dorbevel.server.*;\nimport com.dorbevel.server.ejb.*;\nimport com.dorbevel.server.ejb.optimistic.*;\n\n");

      // class declaration with an empty default constructor
      buffer.write("public class " + getClassName() + " extends OptimisticEntityEJBHome\n{\n" +
                   "public "+getClassName()+"() throws RemoteException\n{\n}\n");

      buffer.write("}\n");

      entityWrapper.container.addClassFile(this);
   }

   /**
    * No home method gets a generated wrapper; null is returned for every method.
    */
   public MethodGenerator wrapMethod(Method method)
   {
      return null;
   }

   // --------------------------------------------------------------------------
   public OptimisticEntityHomeWrapper (OptimisticEntityWrapper entityWrapper)
         throws CompilationException
   {
      // The local home interface is used when the entity wrapper is local, otherwise the remote
      // home.
      super(entityWrapper,
            "OptimisticEntityHomeWrapper",
            (entityWrapper.local) ? entityWrapper.entityDescriptor.getLocalHome() :
               entityWrapper.entityDescriptor.getHome());

      this.entityWrapper = entityWrapper;
      this.entityDescriptor = entityWrapper.entityDescriptor;
      
      // The generated class name is recorded on the descriptor at construction time, before any
      // source is written.
      entityDescriptor.setHomeWrapperClassName(getClassName());

   }
}
