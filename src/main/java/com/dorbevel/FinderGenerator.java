/*
 * Generates the Java source for an entity home's finder methods, writing text into the inherited
 * code buffer. The constructor classifies the finder: by primary key when the bean uses container
 * persistence, and as returning a Collection, an Enumeration or a single entity. It marks when the
 * bean finder's key needs converting and rejects finders that do not declare FinderException.
 * writeInvocation emits the key setup and the optional call to the bean's own finder.
 * writeFinderLoop then emits code that maps each key to a wrapper in the shared instances map,
 * starts a call on it, registers it with the thread's transaction and builds the response.
 * writeAfterInvoke and writeCatchBody release the finder's pooled context.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.lang.reflect.Method;
import java.util.Iterator;

public class FinderGenerator extends BeanMethodCodeGenerator
{
  /**
   * Returns a Java source expression, not a value. It is pasted into the generated wrapper
   * constructor call as "true" for exclusive write access, "transaction != null" when a
   * transaction reset is needed, or "false" otherwise.
   */
  public String getTransactionFlag()
  {
    if(homeWrapper.compilation.descriptor.isExclusiveWriteAccess())
      return "true";

    if(needsTransactionReset())
      return "transaction != null";
    else
      return "false";
  }

  public void writeInvocation()
    throws CompilationException
  {
    // Makes the generated invocation call the finder on the pooled bean instance held in
    // finderContext.object, cast to the bean class.
    setObjectExpression(new StringBuffer()
      .append("((")
      .append(homeWrapper.descriptor.getEjbClassName())
      .append(")finderContext.object)")
      .toString());

    // Finders by primary key never call the bean. The key is argument0 converted to the primary
    // key class, and no finder context is obtained.
    if(byPrimaryKey)
    {
      String p1;
      Class paramType = method.getParameterTypes()[0];

      p1 = ReflectionCodeUtils.convertExpression("argument0", paramType, homeWrapper.descriptor.getPrimaryKeyClass());

      code.write(new StringBuffer()
        .append(homeWrapper.descriptor.getPrimaryKeyClassName())
        .append(" key = ")
        .append(p1)
        .append(";\n")
        .toString());
    }
    else
      code.write(new StringBuffer()
        .append(homeWrapper.descriptor.getPrimaryKeyClassName())
        .append(" key = null;\n")
        .toString());

    // The finder context is only needed when the bean finder is invoked
    if(!byPrimaryKey)
      code.write(new StringBuffer()
        .append("DorbevelEntityContext finderContext = this.get")
        .append(localInterface ? "Local" : "")
        .append("ContextInstance(thread);\n")
        .toString());

    // Declares tempKey with the implementation's return type and its default literal. The bean
    // finder's result is then stored in response for collection finders, in tempKey when
    // conversion is needed, and otherwise directly in key.
    if(needsTempKey)
      code.write(new StringBuffer()
        .append(ReflectionCodeUtils.typeName(implMethod.getReturnType(), 0)).append(" tempKey = ").append(ReflectionCodeUtils.defaultValueLiteral(implMethod.getReturnType())).append(";\n")
        .toString());

    // Write the method invocation
    if(!byPrimaryKey)
      super.writeInvocation(returnsCollection ? "response" : needsTempKey ? "tempKey" : "key");

    // If we cannot return the primary key, convert it
    if(needsTempKey)
      code.write(new StringBuffer()
        .append("key = ")
        .append(ReflectionCodeUtils.convertExpression("tempKey", implMethod.getReturnType(), homeWrapper.compilation.descriptor.getPrimaryKeyClass()))
        .append(";\n")
        .toString());

    // The whole lookup loop is wrapped so that an exception from the bean finder skips all wrapper
    // creation.
    code.write("if(methodException == null)\n{\n");
    writeFinderLoop();
    code.write("}\n");
  }

  /**
   * Emits, for collection finders, an outer loop over the returned keys. Inside it is a retry
   * loop, while(methodException == null), that fetches or creates the wrapper for key under the
   * instances lock. The loop body ends with break, or with continue when the map entry was
   * replaced after the call started. A finally block always ends any call it started.
   */
  protected void writeFinderLoop()
    throws CompilationException
  {
    // The ArrayList collects wrappers for Collection and Enumeration finders alike; an Enumeration
    // result is built from it at the end.
    if(returnsCollection)
    {
      code.write("java.util.Collection collection = new java.util.ArrayList();\n");
    }

    // Opens the per-key loop over a Collection result; its closing brace is written after the
    // retry loop.
    if(returnsCollectionType)
    {
      code.write(new StringBuffer()
        .append("Iterator iterator = response.iterator();\n")
        .append("\n")
        .append("while(iterator.hasNext())\n")
        .append("{\n")
        .append("key = (")
        .append(homeWrapper.compilation.getEntityDescriptor().getPrimaryKeyClassName())
        .append(")iterator.next();\n")
        .toString());
    }
    else if(returnsEnumeration)
    {
      // Same per-key loop for an Enumeration result, using hasMoreElements and nextElement.
      code.write(new StringBuffer()
        .append("while(response.hasMoreElements()) {\n")
        .append("key = (")
        .append(homeWrapper.compilation.getEntityDescriptor().getPrimaryKeyClassName())
        .append(")response.nextElement();\n")
        .toString());
    }

    // Look up the instance for the key in the instance map
    code.write(new StringBuffer()
      .append("while(methodException == null)\n")
      .append("{\n")
      .append("\n")
      .append(homeWrapper.compilation.getClassName())
      .append(" wrapper;\n")
      .append("boolean addedNow;\n")
      .append("boolean reentrantCall = false;\n")
      .append("EntityEJBObject wrapperToCallEndCallOn = null;\n")
      .append("try\n")
      .append("{\n")
      .append("synchronized(instances)\n")
      .append("{\n")
      .append("wrapper = (")
      .append(homeWrapper.compilation.getClassName())
      .append(")instances.get(key);\n")
      .append("if(wrapper == null)\n")
      .append("{\n")
      .toString());

    // A new wrapper takes a context instance from the pool and the transaction flag expression
    // from getTransactionFlag.
    code.write(new StringBuffer()
      .append("addedNow = true;\n")
      .append("DorbevelEntityContext context = get").append(isLocal() ? "Local" : "").append("ContextInstance(thread);\n")
      .append("wrapper = new ").append(homeWrapper.compilation.getClassName()).append("(context, ").append(getTransactionFlag()).append(");\n")
      .toString());

    // In this scope the wrapper points to the actual
    // instance for this primary key, so we can set the wrapper
    // primary key to be ours
    if(byPrimaryKey)
    {
      // With a primary key field the key is stored whole. A compound key is copied field by field
      // into the wrapper's __-prefixed fields. A primary key object is converted from Object to
      // Long, since loadClass returns the array component types.
      if(homeWrapper.descriptor.getPrimaryKeyField() != null)
      {
        code.write("wrapper.primaryKey = key;\n");
      }
      else
      {
        if(!homeWrapper.descriptor.isPrimaryKeyObject())
        {
          for(Iterator i = homeWrapper.descriptor.getManagedField().getPropertyFields().iterator(); i.hasNext(); )
          {
            ContainerManagedField field = (ContainerManagedField)i.next();

            code.write(new StringBuffer()
              .append("wrapper.__").append(field.getName()).append(" = key.").append(field.getName()).append(";\n")
              .toString());
          }
        }
        else
        {
          code.write(new StringBuffer()
            .append("wrapper.primaryKey = ")
            .append(ReflectionCodeUtils.convertExpression("key", objectArrayClass == null ? (objectArrayClass = loadClass("[Ljava.lang.Object;", false)) : objectArrayClass, longArrayClass == null ? (longArrayClass = loadClass("[Ljava.lang.Long;", false)) : longArrayClass))
            .append(";\n")
            .toString());
        }
      }
    }
    else
      code.write("wrapper.primaryKey = key;\n");

    // Without exclusive write access, but when a transaction reset is needed, the start-call block
    // is emitted only for a non-null transaction.
    if(!homeWrapper.compilation.descriptor.isExclusiveWriteAccess())
    {
      if(needsTransactionReset())
        code.write("if(transaction != null)\n{\n");
    }

    // Starts the call on the new wrapper, adds it with addInstance and ties it to the thread's
    // transaction. The timeout is written as a long literal, for example 30000 becomes "30000l". A
    // failing registerBean is kept in methodException instead of propagating.
    if(homeWrapper.compilation.descriptor.isExclusiveWriteAccess() || needsTransactionReset())
    {
      code.write(new StringBuffer()
        .append("reentrantCall = wrapper.startCall").append(isLocal() ? "Local" : "").append("(thread, ").append(homeWrapper.compilation.descriptor.getCallTimeout()).append("l, true);\n")
        .append("addInstance(wrapper);\n")
        .append("wrapperToCallEndCallOn = wrapper;\n")
        .append("wrapper.transaction = thread.transaction;\n")
        .append("if(thread.transaction != null)\n")
        .append("try\n")
        .append("{\n")
        .append("thread.transaction.registerBean(wrapper);\n")
        .append("}\n")
        .append("catch(Throwable t)\n")
        .append("{\n")
        .append("methodException = t;\n")
        .append("}\n")
        .toString());
    }

    // Without exclusive write access, the context is released whenever no call was started. That
    // is always the case when no transaction reset is needed, and otherwise only in the
    // no-transaction branch.
    if(!homeWrapper.compilation.descriptor.isExclusiveWriteAccess())
    {
      if(needsTransactionReset())
        code.write("}\nelse\n{\n");

      code.write("releaseContextInstance(context);\n");

      if(needsTransactionReset())
        code.write("}\n");
    }

    // For a wrapper already in the map, the call starts outside the instances lock. The code then
    // re-checks under the lock that the map still holds the same wrapper, and uses continue to
    // retry with a fresh lookup if not. The finally block ends the call first.
    code.write(new StringBuffer()
      .append("}\n")
      .append("else addedNow = false;\n")
      .append("}\n")
      .append("\n")

      .append("if(!addedNow)\n")
      .append("{\n")
      .append("reentrantCall = wrapper.startCall").append(isLocal() ? "Local" : "").append("(thread, ").append(homeWrapper.compilation.descriptor.getCallTimeout()).append("l, true);\n")
      .append("wrapperToCallEndCallOn = wrapper;\n")
      .append("synchronized(instances)\n")
      .append("{\n")
      .append("if(instances.get(key) != wrapper)\n")
      .append("continue;\n")
      .append("}\n")
      .append("wrapper.transaction = thread.transaction;\n")
      .append("if(thread.transaction != null)\n")
      .append("try\n")
      .append("{\n")
      .append("thread.transaction.registerBean(wrapper);\n")
      .append("}\n")
      .append("catch(Throwable t)\n")
      .append("{\n")
      .append("methodException = t;\n")
      .append("}\n")
      .toString());

    // Collection and Enumeration finders append the wrapper and let the per-key loop advance; a
    // single-entity finder stores it in response.
    if(returnsCollectionType)
    {
      code.write(new StringBuffer()
        .append("if(methodException != null) break;\n")
        .append("collection.add(")
        .append(getResultExpression())
        .append(");\n")
        .toString());
    }
    else if(returnsEnumeration)
    {
      code.write(new StringBuffer()
        .append("if(methodException != null) break;\n")
        .append("collection.add(")
        .append(getResultExpression())
        .append(");\n")
        .toString());
    }
    else
      code.write(new StringBuffer()
        .append("response = ")
        .append(getResultExpression())
        .append(";\n")
        .toString());

    // break leaves the retry loop for an existing wrapper; the else branch that follows handles a
    // wrapper added just now.
    code.write("break;\n}\nelse\n{\n");

    if(!homeWrapper.compilation.descriptor.isExclusiveWriteAccess())
    {
      if(needsTransactionReset())
        code.write("if(transaction != null)\n{\n");
    }

    // A newly added wrapper under a transaction is loaded with findExistingEntity. A missing
    // object or entity becomes ObjectNotFoundException naming the key; the local-remote case
    // catches NoSuchObjectLocalException, the others java.rmi.NoSuchObjectException. Any other
    // Throwable goes through getUserExceptionExpr.
    if(homeWrapper.compilation.descriptor.isExclusiveWriteAccess() || needsTransactionReset())
    {
      code.write(new StringBuffer()
        .append("try\n")
        .append("{\n")
        .append("findExistingEntity(wrapper, thread.transaction);\n")
        .append("}\n")
        .append(homeWrapper.descriptor.getLocalRemote() != null ? "catch(javax.ejb.NoSuchObjectLocalException e)\n" : "catch(java.rmi.NoSuchObjectException e)\n")
        .append("{\n")
        .toString());

      code.write(new StringBuffer()
        .append("methodException = new ObjectNotFoundException(\"No such entity: \" + key);\n")
        .toString());

      code.write(new StringBuffer()
        .append("}\n")
        .append("catch(javax.ejb.NoSuchEntityException e)\n")
        .append("{\n")
        .toString());

      code.write("methodException = new ObjectNotFoundException(\"No such entity: \" + key);\n");

      code.write(new StringBuffer()
        .append("}\n")
        .append("catch(Throwable t)\n")
        .append("{\n")
        .append("methodException = ").append(getUserExceptionExpr("t")).append(";\n")
        .append("}\n")
        .toString());

      // When loading failed, the wrapper is detached from the transaction so the transaction does
      // not keep a bean that was never loaded.
      code.write(new StringBuffer()
        .append("\n")
        .append("if(methodException != null)\n")
        .append("{\n")
        .append("if(thread.transaction != null)\n")
        .append("{\n")
        .append("wrapper.transaction = null;\n")
        .append("thread.transaction.removeBean(wrapper);\n")
        .append("}\n")
        .append("}\n")
        .append("else\n")
        .append("{\n")
        .toString());

      if(returnsCollectionType)
      {
        code.write(new StringBuffer()
          .append("if(methodException != null) break;\n")
          .append("collection.add(")
          .append(getResultExpression())
          .append(");\n")
          .toString());
      }
      else if(returnsEnumeration)
      {
        code.write(new StringBuffer()
          .append("if(methodException != null) break;\n")
          .append("collection.add(")
          .append(getResultExpression())
          .append(");\n")
          .toString());
      }
      else
        code.write(new StringBuffer()
          .append("response = ")
          .append(getResultExpression())
          .append(";\n")
          .toString());

      code.write(new StringBuffer()
        .append("}\n")
        .toString());
    }

    // In the no-transaction branch the new wrapper is returned without loading. This branch picks
    // the result form by comparing return type names rather than the constructor's flags.
    if(!homeWrapper.compilation.descriptor.isExclusiveWriteAccess())
    {
      if(needsTransactionReset())
        code.write("}\nelse\n{\n");

      if(getReturnTypeName().equals("java.util.Collection"))
      {
        code.write(new StringBuffer()
          .append("if(methodException != null) break;\n")
          .append("collection.add(")
          .append(getResultExpression())
          .append(");\n")
          .toString());
      }
      else if(getReturnTypeName().equals("java.util.Enumeration"))
      {
        code.write(new StringBuffer()
          .append("if(methodException != null) break;\n")
          .append("collection.add(")
          .append(getResultExpression())
          .append(");\n")
          .toString());
      }
      else
        code.write(new StringBuffer()
          .append("response = ")
          .append(getResultExpression())
          .append(";\n")
          .toString());

      if(needsTransactionReset())
        code.write("}\n");
    }

    // break leaves the retry loop for a newly added wrapper.
    code.write("break;\n}\n");

    // The finally block ends the call on whichever wrapper had a call started, passing
    // reentrantCall back. It also runs when continue retries the lookup.
    code.write(new StringBuffer()
      .append("}\n")
      .append("finally\n")
      .append("{\n")
      .append("if(wrapperToCallEndCallOn != null) wrapperToCallEndCallOn.endCall").append(isLocal() ? "Local" : "").append("(reentrantCall);\n")
      .append("}\n")
      .toString());

    code.write("}\n"); // while(methodException == null)

    // Closes the per-key loop opened for Collection and Enumeration finders.
    if(returnsCollection)
      code.write("}\n");

    // A Collection finder returns the ArrayList itself. An Enumeration finder wraps it in
    // CollectionEnumeration only when no exception occurred. Any other collection kind is a
    // compilation error.
    if(returnsCollection)
    {
      if(returnsCollectionType)
      {
        code.write("response = collection;\n");
      }
      else if(returnsEnumeration)
      {
        // This should only return an Enumeration
        code.write("if(methodException == null) response = new com.dorbevel.util.CollectionEnumeration(collection);\n");
      }
      else
        throw new CompilationException(new StringBuffer()
          .append("Unknown return-type for custom finder method: ")
          .append(getReturnTypeName())
          .toString());
    }
  }

  /**
   * A finder whose home return type is the remote type finds a single entity. Unless it is by
   * primary key, its implementation must return the primary key class or its primitive/wrapper
   * counterpart. Any other home return type must be exactly Collection or Enumeration.
   */
  protected void checkReturnType(Class returnType, Class implReturnType)
    throws CompilationException
  {
    EntityBeanDescriptor descriptor = ((EntityHomeWrapper)owner).descriptor;

    if(returnType == descriptor.getRemoteType(localInterface))
    {
      // Anything that returns a single entity
      if(!byPrimaryKey && !ReflectionCodeUtils.isPrimitiveWrapperPair(implReturnType, descriptor.getPrimaryKeyClass()))
        throw new CompilationException(new StringBuffer()
          .append(implMethod)
          .append(" must return either a Collection, Enumeration or a ")
          .append(descriptor.getPrimaryKeyClassName())
          .append(", not a ")
          .append(implReturnType == null ? implMethod.getReturnType().getName() : implReturnType.getName())
          .toString());
    }
    // special cases of collection / enumeration
    else if(returnType != (collectionArrayClass == null ? (collectionArrayClass = loadClass("[Ljava.util.Collection;", false)) : collectionArrayClass) &&
      returnType != (enumerationArrayClass == null ? (enumerationArrayClass = loadClass("[Ljava.util.Enumeration;", false)) : enumerationArrayClass)
    )
    {
      throw new CompilationException(new StringBuffer()
        .append(method)
        .append(" must return either a Collection, Enumeration or ")
        .append(descriptor.getRemoteName())
        .append(", not a ")
        .append(returnType.getName())
        .toString());
    }

    // A further check for finders that are not by primary key: the implementation must return the
    // same type as the home method or the primary key's primitive/wrapper pair.
    if(!byPrimaryKey &&
       returnType != implReturnType &&
       !ReflectionCodeUtils.isPrimitiveWrapperPair(implReturnType, descriptor.getPrimaryKeyClass()))
      throw new CompilationException(new StringBuffer()
        .append("Method ")
        .append(implMethod.getReturnType().getName())
        .append(' ')
        .append(implMethod.getDeclaringClass().getName())
        .append('.')
        .append(implMethod.getName())
        .append("(...) does not return ")
        .append(ReflectionCodeUtils.typeName(method.getReturnType(), 0))
        .append(" as specified by the remote interface ")
        .append(method.getDeclaringClass().getName())
        .toString());
  }

  // Casting & remote interfaces
  public String getResultExpression()
  {
    // A remote-interface finder in a local compilation returns the wrapper's remote object cast to
    // the remote interface; in every other case it returns the wrapper itself.
    if(!localInterface && homeWrapper.compilation.local)
      return new StringBuffer()
        .append("(")
        .append(homeWrapper.descriptor.getRemoteName())
        .append(")wrapper.__getRemoteObject()")
        .toString();
    else
      return "wrapper";
  }

  protected void writeAfterInvoke()
  {
    // The generated code throws NullPointerException when a collection finder returns null, then
    // releases the finder context.
    if(returnsCollection)
      code.write("if(response == null)\n\tthrow new NullPointerException(\"finder returned null\");\n");

    code.write("this.releaseContextInstance(finderContext);\n");
  }

  public void writeCatchBody()
  {
    // Only finders that obtained a finder context release it here; the variable is then set to
    // null.
    if(!byPrimaryKey)
    {
      code.write("this.releaseContextInstance(finderContext);\n");
      code.write("finderContext = null;\n");
    }
  }

  /**
   * Lazily filled caches of component classes; each is loaded the first time it is compared
   * against and reused by later generators.
   */
  static Class collectionArrayClass;
  static Class enumerationArrayClass;
  static Class finderExceptionArrayClass;
  static Class objectArrayClass;
  static Class longArrayClass;

  /**
   * Returns the component type when canBeArray is false, so "[Ljava.util.Collection;" yields
   * Collection. A load failure becomes NoClassDefFoundError.
   */
  static Class loadClass(String name, boolean canBeArray)
  {
    try
    {
      Class c = Class.forName(name);

      if(!canBeArray) c = c.getComponentType();

      return c;
    }
    catch(ClassNotFoundException cnfe)
    {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

  public FinderGenerator(EntityHomeWrapper homeWrapper, Method method, String implClassName, boolean localInterface)
    throws CompilationException
  {
    super(homeWrapper, homeWrapper.compilation.descriptor, method, true, true, implClassName, localInterface);

    this.homeWrapper = homeWrapper;
    setForceOutput(false);

    // Container-persistence beans resolve finders directly by primary key; all other beans call
    // the bean's own finder.
    byPrimaryKey = homeWrapper.descriptor.isContainerPersistence();
    returnsCollectionType =
      this.method.getReturnType() == (collectionArrayClass == null ? (collectionArrayClass = loadClass("[Ljava.util.Collection;", false)) : collectionArrayClass);
    returnsEnumeration =
      this.method.getReturnType() == (enumerationArrayClass == null ? (enumerationArrayClass = loadClass("[Ljava.util.Enumeration;", false)) : enumerationArrayClass);
    returnsCollection = returnsCollectionType || returnsEnumeration;
    // The bean finder's result must be converted into a key when the finder returns a single
    // entity and the implementation returns neither the home method's type nor the primary key
    // class.
    if(!byPrimaryKey && !returnsCollection && method.getReturnType() != implMethod.getReturnType() && implMethod.getReturnType() != homeWrapper.descriptor.getPrimaryKeyClass())
    {
      needsTempKey = true;
    }

    this.forceOutput = false;

    // Every finder must declare FinderException or a subtype, otherwise the whole compilation
    // fails.
    if(!hasDeclaredSubtype(finderExceptionArrayClass == null ? (finderExceptionArrayClass = loadClass("[Ljavax.ejb.FinderException;", false)) : finderExceptionArrayClass))
      throw new CompilationException(new StringBuffer()
        .append("Finder method ")
        .append(method)
        .append(" does not throw javax.ejb.FinderException")
        .toString());
  }

  protected EntityHomeWrapper homeWrapper;
  protected boolean needsTempKey;
  protected boolean returnsCollection;
  protected boolean returnsCollectionType;
  protected boolean returnsEnumeration;
  protected boolean byPrimaryKey;
}
