/*
 * Generates Java source for an entity bean's remove method. compile writes the wrapper's header
 * and transaction start, then a call to a generated __removeCore method, and writes that method's
 * body into a separate buffer by pointing the shared code field at it. The core is appended after
 * the epilogue. For container-managed persistence, the core handles cascade deletes, resets
 * relation fields and binds the primary key to a delete statement. useSuperTransactionFlag
 * switches what getRollbackArgument returns while the core is being written.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;
import java.util.Set;

public class EntityRemoveGenerator extends EntityMethodGenerator
{
  /**
   * False only while compile writes the __removeCore body, so getRollbackArgument names that
   * method's isUserTransaction parameter instead of the inherited argument.
   */
  private boolean useSuperTransactionFlag;


  /**
   * Returns the inherited rollback argument normally, or "isUserTransaction" while code for inside
   * __removeCore is being produced.
   */
  public String getRollbackArgument()
  {
    if(useSuperTransactionFlag)
    {
      return super.getRollbackArgument();
    }
    else
    {
      return "isUserTransaction";
    }
  }

  public void compile() throws CompilationException
  {
    // With container persistence, the delete SQL is written into the generated source as a comment
    // line ahead of the method.
    if(container.getEntityDescriptor().isContainerPersistence())
      code.append6
      ("// "
       + container.objectWrapper.sqlGenerator.getDeleteStatement(false) + '\n'
       );

    writeHeader();

    writeTransactionStart(true);

    // The caller passes its own rollback argument as the core's isUserTransaction, and keeps the
    // returned throwable in methodException.
    code.append6
      ("methodException = __removeCore(thread, methodException, "
       + super.getRollbackArgument()
       + ");\n"
       );

    // Every append from here until code is restored lands in removeCode. The core is appended
    // after the epilogue, so it ends up outside the wrapper method.
    ByteString removeCode = new ByteString(200);
    ByteString savedCode = code;

    code = removeCode;

    // From here getRollbackArgument yields "isUserTransaction", matching the parameter declared in
    // the core's signature below.
    useSuperTransactionFlag = false;
    code.append6
      ("\npublic Throwable __removeCore(ThreadState thread, Throwable methodException, "
       + "boolean isUserTransaction) throws javax.ejb.RemoveException"
       + (isLocal() ? "" : ", java.rmi.RemoteException") + '\n'
       + "{\n"
       );

    appendFieldLoads();
    writeInvocation();
    // If the bean's ejbRemove threw, the context is released, the wrapper drops its bean and
    // leaves the home, and no row is deleted. The try opened in the else branch is closed by the
    // finally written below.
    code.append6
      ("if(methodException != null)\n"
       + "{\n"
       + "synchronized(context.home.instances)\n"
       + "{\n"
       + "context.wrapper = null;\n"
       + "context.home.releaseContextInstance(this.context);\n"
       + "this.object = null;\n"
       + "context.home.removeInstance(this);\n"
       + "}\n"
       + "}\n"
       + "else\n"
       + "{\n"
       + "try\n{\n"
       );

    // One NameTable is shared by every appendFieldBinding call below, both in the field loop and
    // in the key binding.
    NameTable nameTable = new NameTable();

    // Only container persistence gets a JDBC delete. Otherwise the try opened above is empty and
    // goes straight to the finally.
    if(container.getEntityDescriptor().isContainerPersistence())
    {
      // Inside a transaction the connection comes from the transaction for this data-source
      // container. Otherwise it comes straight from the container. isLocal picks the Local variant
      // of either getter.
      code.append6
        ("DataSourceConnection connection = "
         + "thread.transaction "
         + "== null ? context.home.dataSourceContainer.get"
         + (isLocal() ? "Local" : "") + "Connection() : "
         + "thread.transaction.get"
         + (isLocal() ? "Local" : "") + "Connection(context.home.dataSourceContainer);\n"
         + "try\n{\n"
         );

      // The generated if stays open across the field loop and the delete. Both braces are closed
      // by the block appended after executeUpdate.
      code.append6
        ("if(methodException == null)\n"
         + "{\n"
         );

      // Only fields with a peer role get relation code. Cascade-delete either deletes an OR-mapped
      // value, or removes the referenced entity. Other relation fields are reset to an empty list,
      // an empty set or null. Every field is then passed to appendFieldBinding.
      for(ContainerManagedField field
                : (Set<ContainerManagedField>) container.getEntityDescriptor().getCmpFieldNames())
      {
        if(field.getPeerRole() != null)
        {
          if(field.getPeerRole().isCascadeDelete())
          {
            if(field.getOrMapping(false) != null)
            {
              // An OR-mapped value is deleted only when its mapping is not a LazyCollection.
              if(!(field.getOrMapping(true) instanceof LazyCollection))
                code.append6
                  ("com.dorbevel.server.ejb.EJBUtils.deleteOR"
                   + "(object."
                   + field.getName6() + ", true);\n\n");
            }
            else
            {
              // The field is cleared before __removeIfAlive runs. Each of the three exception
              // types is caught and handed to the code from writeRollbackLog, so it does not leave
              // the core.
              code.append6
                ("if(object."
                 + field.getName6() + " != null)\n"
                 + "{\n"
                 + "try\n"
                 + "{\n"
                 + "com.dorbevel.server.ejb.EntityEJBObject cascadeRemove" // it must be an EJBObject
                 + " = (com.dorbevel.server.ejb.EntityEJBObject)object."
                 + field.getName6() + ";\n"
                 + "object." + field.getName6() + " = null;\n"
                 + "cascadeRemove.__removeIfAlive();\n"
                 + "}\n"
                 + "catch(java.rmi.RemoteException e)\n"
                 + "{\n"
                 + writeRollbackLog("e", true)
                 + "}\n"
                 + "catch(javax.ejb.EJBException e)\n"
                 + "{\n"
                 + writeRollbackLog("e", true)
                 + "}\n"
                 + "catch(javax.ejb.RemoveException e)\n"
                 + "{\n"
                 + writeRollbackLog("e", true)
                 + "}\n"
                 + "}\n"
                 );
            }
          }
          else if(field.getPeerRole().getRelation() != null)
          {
            // The class is loaded once into the static field. loadClass with array false returns
            // the array's component type, here java.util.Collection itself.
            if(field.getType() == (collectionArrayType == null ? (collectionArrayType = loadClass("[Ljava.util.Collection;", false)) : collectionArrayType))
            {
              code.append6
                ("object.__core__set" + field.getName6() + '('
                 + "java.util.Collections.EMPTY_LIST"
                 + ");\n"
                 );
            }
            else if(field.getType() == (setArrayType == null ? (setArrayType = loadClass("[Ljava.util.Set;", false)) : setArrayType))
            {
              // Checks in the generating JVM whether Collections has an EMPTY_SET field. If the
              // lookup throws, a new HashSet is emitted instead.
              String collValue;

              // falls back to a new HashSet when Collections.EMPTY_SET is not available
              Class clazz;
              try
              {
                clazz = Class.forName("java.util.Collections");
                
                if(clazz.getField("EMPTY_SET") == null)
                {
                  collValue = "new java.util.HashSet()";
                }
                else
                {
                  collValue = "java.util.Collections.EMPTY_SET";
                }
              }
              catch(Throwable e)
              {
                collValue = "new java.util.HashSet()";
              }

              code.append6
                ("object.__core__set" + field.getName6() + '('
                 + collValue
                 + ");\n"
                 );
            }
            else
            {
              code.append6
                ("object.__core__set" + field.getName6() + '('
                 + "null"
                 + ");\n"
                 );
            }
          }
        }

        container.objectWrapper.sqlGenerator.appendFieldBinding
          (code, false, "statement",
           field.getType(), nameTable, "object." + field.getName6(), field, "context", false);
      }

      // The delete is prepared only while the bean instance is still attached. getDeleteStatement
      // takes an extra true here, unlike the SQL written as a comment above.
      code.append6
        ("if(object != null)\n"
         + "{\n"
         + "PreparedStatement statement = connection"
         + ".getCustomStatement(\""
         + container.objectWrapper.sqlGenerator.getDeleteStatement(false, true)

         + "\");\n"
         );

      // either primkey, or unique pkfield
      if(container.getEntityDescriptor().getPrimaryKeyField() != null
         || container.getEntityDescriptor().isPrimaryKeyObject())
      {
        // With a primary key field or key object, this.primaryKey is converted to the managed
        // field's type and bound. A type mismatch becomes a CompilationException.
        ContainerManagedField field
          = container.getEntityDescriptor().getManagedField();
        try
        {
          container.objectWrapper.sqlGenerator.appendFieldBinding
            (code, false, "statement",
             field.getType(), nameTable, ReflectionCodeUtils.convertExpression("this.primaryKey", container.descriptor.getPrimaryKeyClass(), field.getType()), field, "context", true);
        }
        catch(IllegalArgumentException e)
        {
          throw new CompilationException("Incompatible type for prim-key-class and the type of the specified primkey-field: " + e.getMessage());
        }
      }
      else
      {
        // Otherwise every property field of the key is bound from the wrapper's own this.__ member
        // of the same name.
        for(ContainerManagedField field : (Set<ContainerManagedField>) container.descriptor.getManagedField().getPropertyFields())
        {
          container.objectWrapper.sqlGenerator.appendFieldBinding
            (code, false, "statement",
             field.getType(), nameTable,
             new StringBuffer().append("this.__").append(field.getName6()).toString(),
             field, "context", true);
        }
      }

      // Zero affected rows means no row matched, reported as a RemoveException. Outside a
      // transaction the connection is released at once. Inside one it stays with the transaction.
      code.append6
        ("if(statement.executeUpdate() < 1)\n"
         + "{\n"
         + "methodException = new javax.ejb.RemoveException(\"No such entity: \""
         + " + this.getPrimaryKey());\n"
         + "}\n"

         + "if(thread.transaction == null)\n" // don't close the connection otherwise
         + "{\n"
         + "connection.release();\n"
         + "connection = null;\n"
         + "}\n"

         + "}\n"
         + "}\n"
         );


      code.append6("}\n"); // try
      code.append6("catch(SQLException e)\n");
      code.append6("{\n");

      // On SQLException the connection is closed with true rather than released, again only
      // outside a transaction. The error is wrapped as EJBException for local use, or as a remote
      // exception type otherwise.
      code.append6
        (writeRollbackLog("e", true)
         + "if(thread.transaction == null)\n"
         + "{\n"
         + "connection.close(true);\n"
         + "connection = null;\n"
         + "}\n"
         + "methodException = new "
         + (isLocal()
            ? "javax.ejb.EJBException"
            : "com.dorbevel.server.rmi.OrionRemoteException")
         + "(\"Database error: \" + e.getMessage(), e);\n"
         );

      code.append6("}\n"); // catch
    }

    // Under the home's instances lock the finally detaches the wrapper. If a bean is still held,
    // the context is released only when no exception was recorded, and the instance is then
    // removed from the home.
    code.append6
                ("}\n"
                 + "finally\n"
                 + "{\n"
                 + "synchronized(context.home.instances)\n"
                 + "{\n"
                 + "this.context.wrapper = null;\n"
                 + "if(this.object != null)\n"
                 + "{\n"
                 + "if(methodException == null) context.home.releaseContextInstance(this.context);\n"
                 + "this.object = null;\n"
                 + "context.home.removeInstance(this);\n"
                 + "}\n"
                 + "}\n"
                 + "}\n"
                 + "}\n"
                 );

    // The exception is returned, not thrown, so the caller stores it in methodException before its
    // transaction end.
    code.append6
      ("return methodException;\n"
       + "}\n"
       );

    // Restoring the flag and buffer sends the wrapper's remaining code to the original buffer with
    // the inherited rollback argument.
    useSuperTransactionFlag = true;
    code = savedCode;

    writeTransactionEnd(true);

    writeEpilogue();

    code.append7(removeCode);
  }

  protected final void initFields()
  {
    useSuperTransactionFlag = true;
  }

  /**
   * Cached Class objects, filled on first use by compile.
   */
  static Class collectionArrayType, setArrayType;

  public EntityRemoveGenerator(
                               EntityBeanWrapperGenerator container,
                               Method method, boolean local)
       throws CompilationException
  {
    super(container, method, "ejbRemove", local);
    initFields();
  }

  /**
   * With array false, returns the named array class's component type, e.g. "[Ljava.util.Set;"
   * gives java.util.Set. A missing class is rethrown as NoClassDefFoundError.
   */
  static Class loadClass(String name, boolean array)
  {
    try
    {
      Class result = Class.forName(name);

      if(array)
      {
        return result;
      }
      else
      {
        return result.getComponentType();
      }
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
