/*
 * Generates the Java source of an entity bean's ejbRemove method, split into a caller and a
 * generated helper method named __removeCore. The generate method writes the caller into the
 * inherited out buffer, then temporarily swaps out for a fresh buffer to build the helper, and
 * appends the helper after the caller's finally and exception dispatch. While the helper is being
 * built, the generatingCore flag makes getTransactionCondition return the helper's
 * isUserTransaction parameter instead of the inherited condition. When the bean uses a data
 * source, the helper cascades deletes or resets relationship fields, then runs the remove
 * statement bound to the primary key.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

public class EjbRemoveMethodWriter extends CmpMethodCompiler
{
   /**
    * False only while the __removeCore body is generated; generate sets it back to true before
    * returning to the caller's buffer.
    */
   private boolean generatingCore = true;

   /**
    * Inherited emitters that consult this inside the helper get the helper's isUserTransaction
    * parameter, which receives the outer condition's value from the call emitted by generate.
    */
   public String getTransactionCondition()
   {
      if (generatingCore)
         return super.getTransactionCondition();
      else
         return "isUserTransaction";
   }

   public EjbRemoveMethodWriter(EntityBeanWrapper owner, Method method,
                                boolean isLocal)
         throws CompilationException
   {
      super(owner, method, "ejbRemove", isLocal);
   }

   public void generate()
         throws CompilationException
   {
      if (owner2.getEntityDescriptor().usesDataSource())
      {
         out.append("// "
            + owner2.stateSaver.statementBuilder.describeRemoveStatement(false) + "\n");
      }

      emitPrologue();

      emitTryStart(true);

      // Uses super directly because generatingCore is still true here, and the helper's parameter
      // is meant to receive the outer condition's value.
      out.append("methodException = __removeCore(thread, methodException, " + super.getTransactionCondition() + ");\n");

      // Everything written after the swap goes into removeCore; out must be restored before
      // emitFinally so the caller's closing code lands in the original buffer.
      ByteString preservedBuffer = out;

      ByteString removeCore = new ByteString(200);
      out = removeCore;

      generatingCore = false;

      // Remote beans also declare java.rmi.RemoteException, matching the exception wrapped for SQL
      // errors further down.
      out.append("\n" + "public Throwable __removeCore" + "(ThreadState thread, Throwable methodException, boolean isUserTransaction) throws javax.ejb.RemoveException" + (local ? "" : ", java.rmi.RemoteException") + "\n"
         + "{\n");

      declareFieldLocals();

      emitInvocation();

      // Opens an else and try whose braces are closed by the finally block appended near the end,
      // so the appends in between must stay balanced.
      out.append("if(methodException != null)\n{\n" + "context.wrapper = null;\n" + "context.home.releaseContextInstance(this.context);\n}\n" + "else\n" + "{\n" + "try\n{\n");

      NameIdRegistry nameRegistry = new NameIdRegistry();

      if (owner2.getEntityDescriptor().usesDataSource())
      {
         // Outside a transaction the connection comes from the container and is released or closed
         // later in the generated code; inside one it is taken from the transaction.
         out.append("DataSourceConnection " + "connection = thread.transaction == null ? " + "context.home.dataSourceContainer.get" + (isLocal() ? "Local" : "") + "Connection() : " + "thread.transaction.get" + (isLocal() ? "Local" : "")
               + "Connection(context.home.dataSourceContainer);\n" + "try\n" + "{\n");

         out.append("if(methodException == null)\n{\n");

         // Generate cascading delete and relationship reset code for the mapped fields

         for (Iterator iterator = owner2.getEntityDescriptor().getMappedFields().iterator(); iterator
               .hasNext();)
         {
            CmpField fld = (CmpField) iterator.next();

            if (fld.getPeerRole() != null)
            {
               String defaultValue = "null";

               if (fld.getPeerRole().isCascadeDelete())
               {
                  // Without a mapping the field holds a remote entity reference, which is nulled
                  // before __removeIfAlive so the object no longer points at it; each failure type
                  // is logged through emitLogAndException.
                  if (fld.getMapping(false) == null)
                  {
                     out.append("if(object." + fld.getName() + " != null)\n" + "{\n" + "try\n" + "{\n" + "com.dorbevel.server.ejb.EntityEJBObject cascadeRemove = " + "(com.dorbevel.server.ejb.EntityEJBObject)object." + fld.getName() + ";\n"
                        + "object." + fld.getName() + " = null;\n" + "cascadeRemove.__removeIfAlive();\n" + "}\n" + "catch(java.rmi.RemoteException e)\n" + "{\n" + emitLogAndException("e", true) + "}\n" + "catch(javax.ejb.EJBException e)\n"
                        + "{\n" + emitLogAndException("e", true) + "}\n" + "catch(javax.ejb.RemoveException e)\n" + "{\n" + emitLogAndException("e", true) + "}\n" + "}\n");
                  }
                  else
                  {
                     // Map-mapped fields get no deleteOR call here.
                     if (!(fld.getMapping(true) instanceof MapMappingDescriptor))
                     {

                        out.append("com.dorbevel.server.ejb.EJBUtils.deleteOR" + "(object." + fld.getName() + ", true);\n\n");
                     }
                  }
               }
               else
               {
                  // Non-cascading relationships are reset through the core setter so the peer no
                  // longer references this bean.
                  if (fld.getPeerRole().getCmrField() != null)
                  {
                     String setTo = defaultValue;

                     // Matching uses identity, so only fields declared exactly as Collection or
                     // Set get an empty value; a field typed java.util.List keeps setTo as null.
                     if (fld.getFieldType() == (collectionClass != null ? collectionClass
                           : (collectionClass = loadClass("java.util.Collection"))))
                     {
                        setTo = "java.util.Collections.EMPTY_LIST";
                     }
                     else
                     {
                        if (fld.getFieldType() == (setClass != null ? setClass
                              : (setClass = loadClass("java.util.Set"))))
                        {
                           Object o = null;

                           // EMPTY_SET is only used when the runtime provides it
                           try
                           {
                              // If the lookup throws, the generated code falls back to a new
                              // HashSet.
                              Field tmp = Class.forName("java.util.Collections").getField("EMPTY_SET");

                              if (tmp == null)
                              {
                                 setTo = "new java.util.HashSet()";
                              }
                              else
                              {
                                 setTo = "java.util.Collections.EMPTY_SET";
                              }
                           }
                           catch (Throwable t)
                           {
                              setTo = "new java.util.HashSet()";
                           }
                        }
                     }
                     out.append("object.__core__set" + fld.getName() + "(" + setTo
                           + ");\n");
                  }
               }
            }
            owner2.stateSaver.statementBuilder.emitSetParameter(out, false, "statement", fld
                  .getFieldType(), nameRegistry, "object." + fld.getName(),
                  fld, "context", false);
         }

         // The remove statement is only run while object is non-null.
         out.append("if(object != null)\n" + "{\n" + "PreparedStatement statement = connection.getCustomStatement(\"" + owner2.stateSaver.statementBuilder.getRemoveStatement(false, true)
               + "\");\n");

         // With no primkey-field and a non-simple key, each sub-field is bound from its this.__
         // field; otherwise the whole primaryKey is converted to the primkey field's type.
         if (owner2.getEntityDescriptor().getPrimKeyFieldName() == null
               && !owner2.getEntityDescriptor().isSimplePrimaryKey())
         {
            for (Iterator iterator = owner2.beanDescriptor.getPrimaryKeyField().getSubFields().iterator(); iterator
                  .hasNext();)
            {
               CmpField fld = (CmpField) iterator.next();

               owner2.stateSaver.statementBuilder.emitSetParameter(out, false, "statement", fld
                     .getFieldType(), nameRegistry, "this.__" + fld.getName(), fld,
                     "context", true);
            }
         }
         else
         {
            CmpField fld = owner2.getEntityDescriptor().getPrimaryKeyField();

            try
            {
               owner2.stateSaver.statementBuilder.emitSetParameter(out, false, "statement", fld
                     .getFieldType(), nameRegistry, TypeHelper
                     .buildConversionExpression("this.primaryKey",
                           owner2.beanDescriptor.getPrimaryKeyClass(), fld
                                 .getFieldType()), fld, "context", true);
            }
            catch (IllegalArgumentException ex)
            {
               // Reports a mismatch between prim-key-class and the primkey-field type at
               // generation time.
               throw new CompilationException(
                     "Incompatible type for prim-key-class and the type of the specified primkey-field: "
                           + ex.getMessage());
            }
         }
         // An update count below one means no row matched, so the generated code returns a
         // RemoveException naming the key.
         out.append("if(statement.executeUpdate() < 1)\n" + "{\n" + "methodException = new javax.ejb.RemoveException(\"No such entity: \" + this.getPrimaryKey());\n" + "}\n" + "if(thread.transaction == null)\n" + "{\n"

         + "" + "connection.release();\n" + "connection = null;\n}\n}\n}\n");

         out.append("}\n");

         out.append("catch(SQLException e)\n");
         out.append("{\n");
         // On SQL errors a connection held outside a transaction is closed with true and dropped,
         // and the error becomes an EJBException for local beans or a remote exception for remote
         // ones.
         out.append(emitLogAndException("e", true) + "if(thread.transaction == null)\n" + "{\n"
               + "connection.close(true);\n" + "connection = null;\n}\n" + "methodException = new "
               + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Database error: \" + e.getMessage(), e);\n");
         out.append("}\n");
      }

      // Runs under the home's instances lock; the context is released to the home only when no
      // exception occurred, while the instance is removed whenever object is non-null.
      out.append("}\n" + "finally\n" + "{\n" + "synchronized(context.home.instances)\n" + "{\n" + "this.context.wrapper = null;\n" + "if(this.object != null)\n" + "{\n" + "if(methodException == null) context.home.releaseContextInstance(this.context);\n"
         + "this.object = null;\n" + "context.home.removeInstance(this);\n" + "}\n" + "}\n" + "}\n" + "}\n");

      out.append("return methodException;\n}\n");

      generatingCore = true;

      out = preservedBuffer;

      emitFinally(true);

      emitExceptionDispatch();

      // Appended last, so the helper follows the caller's complete body in the output.
      out.append(removeCore);
   }

   /**
    * A missing core class is turned into a NoClassDefFoundError.
    */
   private static Class loadClass(String type)
   {
      try
      {
         return Class.forName(type);
      }
      catch (ClassNotFoundException e)
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   /**
    * Loaded on first use by generate and then reused by every later writer.
    */
   private static Class collectionClass;
   private static Class setClass;
}
