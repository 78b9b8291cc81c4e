/*
 * Generates the Java source of an entity-bean home create method and checks the related signatures
 * along the way. The constructor validates the home method and its ejbCreate bean method, and
 * derives the name suffix shared with ejbPostCreate. generate then appends, in order: the
 * ejbCreate call, the primary-key derivation, registration in the instances map with duplicate
 * handling, a database existence check and insert for container-managed beans, the ejbPostCreate
 * call and transaction registration. Braces and try blocks are opened and closed by separate
 * append calls, so the conditions that emit each pair must stay matched. Exception and Object
 * classes are loaded lazily into static fields.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;
import java.util.Iterator;

public class HomeCreateMethod extends EjbMethodGenerator
{
  Method beanMethod;
  BeanDescriptor beanInfo;
  Class[] declaredExceptions;
  Class[] beanExceptionTypes;
  String methodSuffix;
  EntityBeanSourceGenerator codeGenerator;

  public HomeCreateMethod(EntityBeanSourceGenerator codeGenerator,
                          BeanDescriptor beanInfo,
                          Method method,
                          Method beanMethod,
                          boolean local)
       throws CompilationException
  { super(beanInfo, beanInfo.context.getDeploymentDescriptor(), method, true,
      true, null, local);
    this.codeGenerator = codeGenerator;
    this.beanInfo = beanInfo;
    this.beanMethod = beanMethod;
    
    enabled = false;
    
    // The suffix is what follows create, e.g. createByName gives ByName and plain create gives the
    // literal ""; later code compares methodSuffix with == "", which holds only because that
    // interned literal is assigned here.
    if(method.getName().length() != "create".length())
    {
      methodSuffix = method.getName().substring("create".length());
    }
    else methodSuffix = "";
    
    declaredExceptions = method.getExceptionTypes();
    boolean remoteFound = false;
    boolean createExceptionFound = false;
    
    for(int i = 0; i < declaredExceptions.length; i++)
    {
      // Passes when the declared type is RemoteException or one of its supertypes, so a home
      // method declaring throws Exception also satisfies it; the class is loaded once into the
      // static cache.
      if(declaredExceptions[i].isAssignableFrom(
        remoteExceptionClass != null ?
          remoteExceptionClass
           :
          (remoteExceptionClass = loadClass("java.rmi.RemoteException"))))
      {
        remoteFound = true;
      }
      
      if(declaredExceptions[i].isAssignableFrom(createExceptionClass != null ?
        createExceptionClass :
        (createExceptionClass = loadClass("javax.ejb.CreateException"))))
      {
        createExceptionFound = true;
      }
    }
    
    // Local views need not declare RemoteException, but every view must declare CreateException.
    if(!remoteFound && !local)
    {
      throw new CompilationException("Method " + method + 
        " in class " + method.getDeclaringClass().getName() 
        + " must throw java.rmi.RemoteException");
    }
    
    if(!createExceptionFound)
    {
      throw new CompilationException("Method " + method + 
        " in class " + method.getDeclaringClass().getName() 
        + " must throw javax.ejb.CreateException");
    }
    
    // Identity comparison: the return type must be exactly this view's local or remote interface,
    // not a subtype.
    if(method.getReturnType() != (isLocal() 
      ? beanInfo.context.descriptor.getLocalInterface()
      : beanInfo.context.descriptor.getRemoteClass()))
    {
      throw new CompilationException("Method " + method + 
        " doesnt return a " + (isLocal() 
          ? beanInfo.context.descriptor.getLocalName()
          : beanInfo.context.descriptor.getRemoteName()));
    }
    
    if(beanMethod.getReturnType() != beanInfo.context.descriptor.getPrimaryKeyType() &&
    (!beanInfo.context.descriptor.isAutoPrimaryKey() ||
    beanMethod.getReturnType() != (objectClass != null ?
      objectClass : (objectClass = loadClass("java.lang.Object")))))
    {
      throw new CompilationException("Method " + beanMethod + 
        " doesnt return a " + beanInfo.context.descriptor.getPrimaryKeyClass());
    }
  }

  // Always writes into the generator's own source buffer.
  protected void writeArguments(ByteString out)
  { for(int i = 0; i < parameterTypes.length; i++)
    { if(i > 0)
        buffer.append7(", ");
      // Emits argument0, argument1, ... separated by commas, one per parameter; e.g. two
      // parameters give argument0, argument1.
      buffer.append7("argument");
      buffer.append2(i);
    }
  }

  public void generate()
       throws CompilationException
  { EntityDescriptor2 descriptor
      = beanInfo.context.descriptor;

    // Embeds the load and store SQL as comments in the generated source.
    if(beanInfo.context.descriptor.isContainerManaged())
    { buffer.append7("//" + beanInfo.context.stateSaver.tableInfo.getLoadSql(true) + "\n");
      buffer.append7("//" + beanInfo.context.stateSaver.tableInfo.getStoreSql(true) + "\n");
    }

    emitPrologue();
    emitPreamble(true);

    if(beanInfo.context.descriptor.isContainerManaged())
    {
      // Inside a transaction the transaction's connection is used so all statements share it;
      // otherwise the data source container supplies one, which the generated code later releases
      // or closes itself.
      buffer.append7("DataSourceConnection connection = " +
        "thread.transaction == null ? " +
        "dataSourceContainer.get" + (isLocal() ? "Local" : "") + "Connection() : " +
        "thread.transaction.get" + (isLocal() ? "Local" : "") +
        "Connection(this.dataSourceContainer);\n");
      buffer.append7("\n");
    }

    beanInfo.context.descriptor.getBeanClass();

    buffer.append7("try\n{\n");

    buffer.append7(
      "DorbevelEntityContext context = getContextInstance(thread);\n");

    // response is a new wrapper for this bean, and startCall is given the configured call timeout.
    buffer.append7(
      "response = new " + beanInfo.context.getName5() +
      "(context, true);\n" +

      "response.startCall" + (isLocal() ? "Local" : "") +
      "(thread, " + beanDescriptor.getCallTimeout() + "l, true);\n" +

      "response.transaction = thread.transaction;\n" +
      "context.wrapper = null;\n" +

      "\n");

    buffer.append7(
      "");

    // Only bean-managed persistence uses ejbCreate's return value, so only then is a local
    // primaryKey declared to receive it.
    if(!descriptor.isContainerManaged())
    { buffer.append7(descriptor.getPrimaryKeyClass());
      buffer.append7(" primaryKey;\n");
    }

    // context.wrapper stays cleared while ejbCreate runs and is restored in the finally, whether
    // or not ejbCreate throws.
    buffer.append7(
      "try\n{\n" +
      (!descriptor.isContainerManaged() ? "primaryKey = " : "")
        + "response.object." + beanMethod.getName() + "(");

    writeArguments(buffer);              

    buffer.append7(");\n}\nfinally\n{\n" +
      "context.wrapper = response;\n" +
      "}\n\n");


    // Derives the key: bean-managed takes ejbCreate's result; a single key field is converted from
    // the bean field to the key type; a composite key copies each subfield into a response.__
    // field; an auto key takes the next identity-generator value as a Long.
    if(!descriptor.isContainerManaged())
    { buffer.append7("response.primaryKey = primaryKey;\n");
    }
    else if(descriptor.getPrimKeyField() != null)
    { buffer.append7("response.primaryKey = " +
        TypeHelper.buildConversionExpression("response.object." + descriptor.getPrimKeyField(),
          descriptor.getPrimaryKey().getFieldType(),descriptor.getPrimaryKeyType()) + ";\n");
    }
    else if(!descriptor.isAutoPrimaryKey())
    { Iterator iterator = beanInfo.context.descriptor.getPrimaryKey().getSubFields().iterator();
      while(iterator.hasNext())
      { CmpField field = (CmpField)iterator.next();
        buffer.append7("response.__" + field.getName3() +
          " = response.object." + field.getName3() + ";\n");
      }
    }
    else
    { buffer.append7("response.primaryKey = new java.lang.Long(this.getIdentityGenerator().getNext());\n");
    }

    // imIt records that response was put into the instances map, so the finally below knows
    // whether to take it back out.
    buffer.append7(
      "boolean wasCreatedOK = false;\n" +
      "boolean imIt = false;\n");

    if(!beanInfo.context.descriptor.isContainerManaged())
    { buffer.append7("if(response.primaryKey == null) throw new EJBException(\"ejbCreate() returned null\");\n");
    }

    // Loops until response is registered or a duplicate is found. If another instance with the
    // same key is mapped, the code starts a call on it and, under the lock, checks it is still the
    // mapped one; if not, it ends that call, nulls other so the finally does not end it again, and
    // retries.
    buffer.append7(
      "try\n{\n" +
      "while(!imIt)\n" +
      "{\n" +
      beanInfo.context.getName5() + " other;\n" +
      "synchronized(instances)\n" +
      "{\n" +
      "other = (" + beanInfo.context.getName5() + ")instances.get(response);\n" +
      "if(other == null)\n" +
      "{\n" +

      "addInstance(response);\n" +
      "imIt = true;\n" +
      "break;\n" +
      "}\n" +
      "}\n\n" +

      "if(other != null)\n" +
      "{\n" +

      "boolean otherReentrant = other.startCall" +
      (isLocal() ? "Local" : "") +
      "(thread, 90000l, true);\n" +
      "try\n" +
      "{\n" +
      "synchronized(instances)\n" +
      "{\n" +

      "if(instances.get(other) != other)\n" +
      "{\n"+
      "other.endCall" + (isLocal() ? "Local" : "") + "(otherReentrant);\n" +
      "other = null;\n" +
      "}\n" +
      "else\n" +
      "{\n"
    );


    // With exclusive write access and a validity timeout, an expired cached instance is evicted
    // instead of reported, and the loop retries; the else opened here is closed by the matching
    // check further down.
    if(beanInfo.beanInfo.isExclusiveWriteAccess() &&
      beanInfo.beanInfo.getValidityTimeout() > 0)
    {
      buffer.append7("if(other.validityCheck < other.getCurrentTime())\n" +
        "{\n" +

        "other.removeFromCache" + (local ? "Local" : "") + "(false, false);\n" +
        "}\n" +
        "else\n" +
        "{\n");

    }

    // A live instance with the same key is a duplicate: the new wrapper's context is released and
    // a DuplicateKeyException is recorded rather than thrown.
    buffer.append7(
      "response.releaseContext(false);\n" +
      "methodException = new DuplicateKeyException(\"Entity already exists\");\n" +
      "break;\n" + // Get out of the while(!imIt) loop.
      "}\n");

    if(beanInfo.beanInfo.isExclusiveWriteAccess() &&
      beanInfo.beanInfo.getValidityTimeout() > 0)
    {
      buffer.append7("}\n");
    }


    // Closes the synchronized and try blocks of the re-check, and the finally ends the call on
    // other while it is still held; the next append closes the if and the while.
    buffer.append7("}\n}\nfinally\n{\n" +
      "if(other != null) other.endCall" + (isLocal() ? "Local" : "") + "(otherReentrant);\n" +
      "}\n");
    buffer.append7("}\n}\n");

    buffer.append7(
      "if(methodException == null)\n{\n");

    // For container-managed beans an existing database row with the key is also a duplicate; only
    // when the load query finds nothing is the row inserted with the store SQL.
    if(beanInfo.context.descriptor.isContainerManaged())
    {
      buffer.append7(
        "java.sql.PreparedStatement findStatement = " +
        "connection.getCustomStatement(\"" +
        beanInfo.context.stateSaver.tableInfo.getLoadSql(true, true) + "\");\n");

      NameIdRegistry registry = new NameIdRegistry();
      // Find arguments come from response.primaryKey converted to the field type for single or
      // auto keys, and from each bean subfield for a composite key.
      if(beanInfo.context.descriptor.getPrimKeyField() != null
      || beanInfo.context.descriptor.isAutoPrimaryKey())
      { CmpField field = beanInfo.context.descriptor.getPrimaryKey();
        beanInfo.context.stateSaver.tableInfo.appendFindArgs(buffer, true,
          "findStatement", field.getFieldType(), registry,
          TypeHelper.buildConversionExpression("response.primaryKey", descriptor.
          getPrimaryKeyType(), field.getFieldType()),
          field, "context", true);
      }
      else
      {
        Iterator iterator = beanInfo.context.getDescriptor().getPrimaryKey().getSubFields().iterator();

        while(iterator.hasNext())
        { CmpField field = (CmpField)iterator.next();
          codeGenerator.tableInfo.appendFindArgs(buffer, true, "findStatement",
            field.getFieldType(), registry, "response.object." + field.getName3(),
            field, "context", true);
        }
      }

      buffer.append7(
        "java.sql.ResultSet set = findStatement.executeQuery();\n" +
        "if(set.next())\n" +
        "{\n" +
        "set.close();\n" +
        "response.releaseContext(false);\n" +
        "methodException = new javax.ejb.DuplicateKeyException(\"Entity already exists\");\n" +
        "}\n" +
        "else\n" +
        "{\n" +
        "set.close();\n\n" +

        "PreparedStatement statement = connection.getCustomStatement(\"" +
          codeGenerator.tableInfo.getStoreSql(true, true) + "\");\n");

      // Key columns of the insert come from the bean fields, from response.primaryKey for an auto
      // key, or from the response.__ fields for a composite key.
      if(beanInfo.context.descriptor.getPrimKeyField() != null)
      {
        codeGenerator.tableInfo.appendStoreArgs(beanInfo.context.
          container.getContainer(), buffer, true, "statement", "response.object.",
          "response.object.", "context", true, true, null,null);
      }
      else if(beanInfo.context.descriptor.isAutoPrimaryKey())
      {
        codeGenerator.tableInfo.appendStoreArgs(beanInfo.context.
          container.getContainer(), buffer, true, "statement", "response.object.",
          "response.primaryKey", "context", true, true, null, null);
      }
      else
      {
        codeGenerator.tableInfo.appendStoreArgs(beanInfo.context.
          container.getContainer(), buffer, true, "statement", "response.object.",
          "response.__", "context", true, true, null, null);
      }

      buffer.append7("statement.executeUpdate();\n}\n\n");
    }


    // For container-managed beans creation counts as done only if no exception was recorded;
    // otherwise the finally unregisters and releases the registered instance.
    buffer.append7("wasCreatedOK = " +
      (beanInfo.context.descriptor.isContainerManaged() ? "methodException == null" : "true") + ";\n" +
      "}\n" +
      "}\n" +
      "finally\n" +
      "{\n" +
      "if(!wasCreatedOK && imIt)\n" +
      "{\n" +
      "synchronized(instances)\n" +
      "{\n" +
      "removeInstance(response);\n" +
      "}\n" +
      "response.transaction = null;\n" +
      "response.releaseContext(false);\n" +
      "}\n" +
      "}\n" +
      "\n");


    Method postCreateMethod = null;
    Class[] postCreateExceptions = null;

    try
    {
      // The bean class must have ejbPostCreate with the same suffix and parameter types, e.g.
      // createByName(String) needs ejbPostCreateByName(String).
      postCreateMethod =
        descriptor.getBeanClass().getMethod
        (methodSuffix == "" ? "ejbPostCreate"
        : "ejbPostCreate" + methodSuffix,beanMethod.getParameterTypes());

      postCreateExceptions = postCreateMethod.getExceptionTypes();
    }
    catch(NoSuchMethodException e)
    {
      throw
        new CompilationException("No matching ejbPostCreate" + methodSuffix +
          "(...) for " + beanMethod + " found");
    }

    // Closes the try opened before ejbCreate, so the catches below cover creation, registration
    // and the insert.
    buffer.append7("}\n");

    if(beanInfo.context.descriptor.isContainerManaged())
    {
      // SQL failures mark the transaction for rollback, become a CreateException and close any
      // connection not owned by a transaction.
      buffer.append7(
        "catch(java.sql.SQLException e)\n" +
        "{\n" +
        rollbackOnlyCode("\"Database error: \" + e","e") +
        "this.log(e);\n" +
        "response.releaseContext(false);\n" +
        "methodException = new javax.ejb.CreateException(\"Error creating EntityBean: \" + e.getMessage());\n" +
        "if(thread.transaction == null)\n" +
        "{\n" +
        "connection.close(true);\n" +
        "connection = null;\n" +
        "}\n"+
        "}\n");
    }

    buffer.append7("catch(Throwable t)\n{\n");
    if(beanExceptionTypes == null)
      beanExceptionTypes = beanMethod.getExceptionTypes();

    // Exceptions declared by ejbCreate pass without rollback; e.g. declaring CreateException emits
    // if(!(t instanceof javax.ejb.CreateException)) around the rollback code. With none declared,
    // every Throwable triggers it.
    if(beanExceptionTypes != null && beanExceptionTypes.length > 0)
    { buffer.append7("if(");
      for(int i = 0; i < beanExceptionTypes.length; i++)
      { if(i > 0)
          buffer.append7(" && ");
        buffer.append7("!(t instanceof " + beanExceptionTypes[i].getName() + ")");
      }
      buffer.append7(")\n{\n");
    }
    
    buffer.append7(rollbackOnlyCode("\"Error in ejbCreate: \" + t","t"));
    if(beanExceptionTypes != null && beanExceptionTypes.length > 0)
      buffer.append7("}\n");

    // Each caught Throwable is recorded in methodException for the later dispatch; nothing is
    // rethrown here.
    buffer.append7("\n" +
      "methodException = t;\n"+
      "}\n" +  
      "finally\n" +
      "{\n" +  
      "}\n\n");

    // This opening try is closed at the block that checks the same condition further down. Both
    // checks must stay in step, or the braces in the generated source will not balance.
    if(beanInfo.beanInfo.isContainerManaged())
    { buffer.append7("try\n{\n");}

    buffer.append7("if(methodException == null)\n{\n" +
      "try\n{\n");

    // The ejbPostCreate call is emitted only when isSimpleValue returns false for its name and its
    // (arguments)void descriptor.
    if(!beanInfo.context.isSimpleValue(methodSuffix == "" ? EntityBeanWrapper.postCreateName
      : new ByteString("ejbPostCreate" + methodSuffix),
      new ByteString(TypeHelper.methodDescriptor(beanMethod.getParameterTypes(),void.class))))
    {


      boolean thrownRemoteException = false;
      // Each post-create exception that isHandledException rejects must be a RemoteException type,
      // and even that is refused for CMP 2.x beans; any other type is a compile error.
      for(int i = 0; i < postCreateExceptions.length; i++)
      { if(!isHandledException(postCreateExceptions[i], true, true))
        { if((remoteExceptionClass != null ? remoteExceptionClass : (
            remoteExceptionClass = loadClass("java.rmi.RemoteException")))
            .isAssignableFrom(postCreateExceptions[i]))
          { thrownRemoteException = true;
            if(beanInfo.context.descriptor.isContainerManaged()
              && beanInfo.context.descriptor.isCmp2())
            { throw new CompilationException("Can not throw java.rmi.RemoteException from an ejbPostCreate method with EJB 2.0 persistence (CMP 2.x), see chapter 10.6.5 of the EJB 2.0 specification");
            }
          }
          else
            throw new CompilationException("Can not throw " +
              postCreateExceptions[i].getName() + " from " + postCreateMethod + 
              ", it is not an exception thrown by the " +
              "home interface create method");
        }
      } 

      // A local view cannot pass RemoteException on, so the call is wrapped and the exception
      // rethrown as EJBException.
      if(thrownRemoteException && local)
        buffer.append7("try\n{\n");

      buffer.append7("response.object.ejbPostCreate");
      if(methodSuffix != "")
        buffer.append7(methodSuffix);
      buffer.append7("(");

      writeArguments(buffer);
      buffer.append7(");\n");

      if(thrownRemoteException && local)
        buffer.append7("}\n" +
          "catch(java.rmi.RemoteException e)\n" +
          "{\n" +
          "throw new javax.ejb.EJBException(e);\n" +
          "}\n");
    }

    // Without a transaction the connection is given back once creation has run; a transaction
    // keeps its own.
    if(beanInfo.beanInfo.isContainerManaged())
    {
      buffer.append7(
        "\nif(thread.transaction == null)\n{\n" +
        "" +
        "connection.release();\n" +
        "connection = null;\n" +
        "}\n");

    }

    // Inside a transaction the new entity is attached to it; a rollback there becomes an
    // EJBException for local views or the remote exception type otherwise. The finally detaches
    // response from the transaction if anything failed.
    buffer.append7(
      "\nif(thread.transaction != null)\n{\n" +
      "try\n" +
      "{\n" +
      "response.transaction = thread.transaction;\n" +
      "thread.transaction.addCreatedEntity(response);\n" +
      "}\n" +
      "catch(javax.transaction.RollbackException e)\n" +
      "{\n" +
      "throw new " + (isLocal()
        ? "javax.ejb.EJBException"
        : "com.dorbevel.server.rmi.OrionRemoteException") +
      "(\"Transaction was rolled back: \" + e.getMessage());\n" +
      "}\n" +
      "}\n" +
      "}\n" +
      "finally\n" +
      "{\n" +

      "if(methodException != null) response.transaction = null;\n" +

      "}\n" +
      "}\n");
    // On failure without a transaction the connection is closed; the outer finally repeats this as
    // a last step.
    if(beanInfo.context.descriptor.isContainerManaged())
    {
      buffer.append7(
        "else if(thread.transaction == null)\n{\n" +
        "if(connection != null)\n{\n" +
        "connection.close(true);\n" +
        "connection = null;\n" +
        "}\n" +
        "}\n");
    }

    if(beanInfo.context.descriptor.isContainerManaged())
    {
      buffer.append7(
        "}\n" +
        "finally\n" +
        "{\n" +
        "if(connection != null && thread.transaction == null" +
        ")\n{\n" +
        "connection.close(true);\n" +
        "connection = null;\n" +
        "}\n" +
        "}\n");
    }

    emitFinally(true);

    emitExceptionDispatch();
  }

  /**
   * Names the generated wrapper class, the same type used for response.
   */
  public String getReturnTypeName()
  { return beanInfo.context.getName5(); }

  /**
   * Runs whenever response exists. Without exclusive write access and outside a transaction, a
   * wrapper that has a key and is still the mapped instance is dropped from the cache; the call
   * started on response is ended in every case.
   */
  protected void emitFinallyPrefix()
  { buffer.append7("if(response != null)\n{\n");
    if(!((EntityDescriptor2)beanDescriptor).isExclusiveWriteAccess())
    { buffer.append7("if(thread.transaction == null)\n{\n" +
        "boolean doRemoveFromCache;\n" +
        "synchronized(instances)\n" +
        "{\n" +
        "doRemoveFromCache = ");

      if(beanInfo.beanInfo.isContainerManaged() && beanInfo.beanInfo.getPrimKeyField() == null
        && !beanInfo.context.descriptor.isAutoPrimaryKey())
      { Iterator iterator = beanInfo.beanInfo.getPrimaryKey().getSubFields().iterator();
        while(iterator.hasNext())
        { CmpField field = (CmpField)iterator.next();
          // A composite key counts as set only when every subfield differs from the literal
          // defaultValueLiteral gives for its type.
          buffer.append7("response.__" + field.getName3() + " != " +
            TypeHelper.defaultValueLiteral(field.getFieldType()) + " && ");
        }
      }
      else
      { buffer.append7("response.primaryKey != null && ");
      }
      buffer.append7("instances.get(response) == response;\n" +
        "}\n" +
        "if(doRemoveFromCache) response.removeFromCache" + (local ? "Local" : "") +
        "(false, false);\n" +
        "}\n");
    }
    buffer.append7("response.endCall" + (isLocal() ? "Local" : "") + "(false);\n" +
      "}\n");
  }

  /**
   * A missing class is reported as NoClassDefFoundError, an Error, so callers need no checked
   * handling.
   */
  private static Class loadClass(String name)
  { try
    { return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    { throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Filled on first use by the checks in this class and shared by all instances.
   */
  private static Class remoteExceptionClass;
  private static Class createExceptionClass;
  private static Class objectClass;

  /**
   * When this view is remote but the context is local, the remote object is fetched from the
   * wrapper and cast to the remote interface; otherwise the inherited return is used.
   */
  protected void writeRemoteReturn()
  { if(!local && beanInfo.context.local)
    { buffer.append7("return (" +
        beanInfo.context.descriptor.getRemoteName() +
        ")response.__getRemoteObject();\n");
    }
    else
    { super.writeRemoteReturn();
    }
  }
}
