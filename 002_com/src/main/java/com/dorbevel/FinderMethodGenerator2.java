/*
 * Emits Java source text for the body of an entity-bean finder method into the inherited buffer.
 * The constructor classifies the finder by its interface return type and by whether the bean is
 * container-managed, and rejects methods not declaring FinderException; those flags then steer
 * what the later methods emit. emitInvocation produces the primary key, either from the first
 * argument or by calling the bean's own finder, and generateFinderLoop turns each key into a
 * wrapper, reusing one from the shared instances map or creating one, then collects the wrappers
 * or returns one. emitAfterInvoke and emitCatchBody emit the release of the finder context.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;
import java.util.Set;

/**
 *   Inline finder method implementation
 */
public class FinderMethodGenerator2
    extends EjbMethodGenerator
{
    protected BeanDescriptor beanContext;
    /**
     * Set when a bean-managed, single-result finder's implementation returns a type that differs
     * from both the interface return type and the primary key type; its result then goes into a
     * tempKey variable and is converted to the key.
     */
    protected boolean        needsTempKey;
    protected boolean        returnsMultiple;
    protected boolean        returnsCollection;
    protected boolean        returnsEnumeration;
    /**
     * True for container-managed beans: the key comes straight from the first argument and no
     * finder call on the bean is emitted.
     */
    protected boolean        byPrimaryKey;

    /**
     * These Class caches are filled lazily by loadClass on first use and are shared by all
     * instances.
     */
    private static Class collectionClass;
    private static Class enumerationClass;
    private static Class finderExceptionClass;
    private static Class objectClass;
    private static Class longClass;
    
    /**
     * Example: a bean-managed finder whose interface returns the remote interface while the
     * implementation returns primitive long for a Long primary key gets needsTempKey, because long
     * differs from both the interface type and the key type.
     */
    public FinderMethodGenerator2(BeanDescriptor beanDescriptor, Method method, String name, boolean local)
        throws CompilationException
    {
        super(beanDescriptor, beanDescriptor.context.beanInfo, method, true, true, name, local);
        beanContext = beanDescriptor;
        setEnabled(false);

        byPrimaryKey      = beanDescriptor.beanInfo.isContainerManaged();
        returnsCollection = this.method.getReturnType() == (collectionClass!=null ? 
                                                       collectionClass : 
                                                       (collectionClass = loadClass("java.util.Collection")));
        returnsEnumeration = this.method.getReturnType() == (enumerationClass!=null ? 
                                                       enumerationClass : 
                                                       (enumerationClass = loadClass("java.util.Enumeration")));
        returnsMultiple   = this.method.getReturnType() == (collectionClass!=null ? 
                                                       collectionClass : 
                                                       (collectionClass = loadClass("java.util.Collection")))
            ||              this.method.getReturnType() == (enumerationClass!=null ? 
                                                       enumerationClass : 
                                                       (enumerationClass = loadClass("java.util.Enumeration")));

        if(byPrimaryKey == false)
        {
            if(returnsMultiple == false)
            {
                if(method.getReturnType() != implMethod.getReturnType())
                {
                    if(implMethod.getReturnType() != beanDescriptor.beanInfo.getPrimaryKeyType())
                        needsTempKey = true;
                }
            }
        }


        enabled = false;

        // Loading javax.ejb.FinderException needs the EJB API on the class path; otherwise
        // loadClass throws NoClassDefFoundError.
        if( !throwsSubtypeOf( (finderExceptionClass!=null ? finderExceptionClass : (finderExceptionClass = loadClass("javax.ejb.FinderException"))) ) )
            throw new CompilationException("Finder method "+
                                           method+" does not throw javax.ejb.FinderException");
    }

    /**
     * Local calls, or a context that is not remote, hand out the wrapper itself; remote calls hand
     * out its remote object cast to the remote interface name.
     */
    public String getWrapperReference()
    {
        if(local || ! beanContext.context.remote)
            return "wrapper";
        else
            return "("+beanContext.beanInfo.getRemoteName()+")wrapper.__getRemoteObject()";
    }

    public void emitInvocation()
        throws CompilationException
    {
        int i = 0;

        // Generated calls made by super.emitInvocation target the bean instance held by
        // finderContext, cast to the bean class.
        setObjectExpression("((" +
                            beanContext.beanInfo.getEjbClassName() +
                            ")finderContext.object)");

        // Container-managed: the key is the first argument converted to the primary key type, and
        // no finder call follows.
        if(byPrimaryKey)
        {
            buffer.append( beanContext.beanInfo.getPrimaryKeyClass() +" key = "
                           + TypeHelper.buildConversionExpression("argument0",method.getParameterTypes()[0], beanContext.beanInfo.getPrimaryKeyType())
                           +";\n");
        }
        else buffer.append( beanContext.beanInfo.getPrimaryKeyClass() +" key = null;\n");

        // Only bean-managed finders obtain a context here, which is why emitCatchBody releases one
        // only in that case.
        if(!byPrimaryKey)
        {
            buffer.append( "DorbevelEntityContext finderContext = this.get"+(local ? "Local" : "")+"ContextInstance(thread);\n" );
        }

        if(needsTempKey)
            buffer.append( TypeHelper.toSourceName(implMethod.getReturnType(), 0) +" tempKey = "+TypeHelper.defaultValueLiteral(implMethod.getReturnType())+";\n");

        // The variable name passed on is response for multi-result finders, tempKey when a
        // conversion is needed, otherwise key.
        if(byPrimaryKey == false)
            super.emitInvocation(returnsMultiple ? "response" : (needsTempKey ? "tempKey" : "key"));

        if(needsTempKey)
            buffer.append( "key = " +
                           TypeHelper.buildConversionExpression("tempKey",
                                                                implMethod.getReturnType(),
                                                                beanContext.context.beanInfo.getPrimaryKeyType())+";\n" );

        // Wrapping the loop in this test skips building wrappers when the finder call left an
        // exception.
        buffer.append( "if(methodException == null)\n{\n" );

        generateFinderLoop();
        buffer.append( "}\n" );
    }

    /**
     * Accepts a single-entity interface return type (the remote or local interface) or
     * Collection/Enumeration; for bean-managed beans the implementation must also return the
     * interface type or a type wrapper-equivalent to the primary key. returnType may be null, in
     * which case the message falls back to the implementation's return type.
     */
    protected void checkReturnType(Class interfaceReturnType, Class returnType)
        throws CompilationException
    {
        EntityDescriptor2 descriptor = ((BeanDescriptor)owner).beanInfo;

        if(interfaceReturnType == descriptor.getRemoteOrLocalInterface(local))
        {
            if(byPrimaryKey == false && 
               TypeHelper.isWrapperEquivalent(returnType, descriptor.getPrimaryKeyType()) == false)
                throw new CompilationException(implMethod+" must return either a "+
                                           "Collection, Enumeration or a "+
                                           descriptor.getPrimaryKeyClass()+
                                           ", not a "+
                                           (returnType==null ? implMethod.getReturnType().getName() : returnType.getName())  );

        }
        else if(interfaceReturnType != (collectionClass != null ?
                                        collectionClass :
                                        (collectionClass = loadClass("java.util.Collection"))) &&
                interfaceReturnType != (enumerationClass != null ?
                                        enumerationClass :
                                        (enumerationClass = loadClass("java.util.Enumeration")))        )

            throw new CompilationException(method+" must return either a Collection, Enumeration or "+
                                           descriptor.getRemoteName()+", not a "+interfaceReturnType.getName());

        // This also applies to bean-managed multi-result finders: an interface returning
        // Collection with an implementation returning List fails here unless List is
        // wrapper-equivalent to the key type.
        if(byPrimaryKey == false  &&  interfaceReturnType != returnType &&
           TypeHelper.isWrapperEquivalent(returnType, descriptor.getPrimaryKeyType()) == false )

            throw new CompilationException("Method "+
                                           implMethod.getReturnType().getName()+" "+
                                           implMethod.getDeclaringClass().getName()+"."+
                                           implMethod.getName()+"(...) does not return "+
                                           TypeHelper.toSourceName(method.getReturnType(),0)+" as specified by "+
                                           "the remote interface "+method.getDeclaringClass().getName());
    }

    /**
     * Emits, per key, a retry loop that finds or creates the wrapper under the instances lock,
     * starts a call on it, ties it to the thread's transaction and stores it; the loop repeats
     * only when another thread replaced the mapped wrapper between lookup and startCall. A finally
     * block ends each started call, also on continue or break.
     */
    protected void generateFinderLoop()
        throws CompilationException
    {
        if(returnsMultiple)
            buffer.append("java.util.Collection collection = new java.util.ArrayList();\n");

        // For multi-result finders the emitted retry loop runs once per element of response, each
        // element cast to the primary key class.
        if(returnsCollection)
        {
            buffer.append("Iterator iterator = response.iterator();\n\n"+
                          "while(iterator.hasNext())\n{\n"+
                          "key = ("+beanContext.context.getEntityDescriptor().getPrimaryKeyClass()+")iterator.next();\n");
        }
        else if(returnsEnumeration)
        {
            buffer.append("while(response.hasMoreElements()) {\n"+
                          "key = ("+
                          beanContext.context.getEntityDescriptor().getPrimaryKeyClass()+
                          ")response.nextElement();\n");
        }

        // The retry loop tests methodException, so once any key fails, the remaining keys are
        // skipped while the outer iteration runs out.
        buffer.append( "while(methodException == null)\n"+
                       "{\n\n"+
                       beanContext.context.getWrapperClassName()+" wrapper;\n"+
                       "boolean addedNow;\n"+
                       "boolean reentrantCall = false;\n"+
                       "EntityEJBObject wrapperToCallEndCallOn = null;\n"+
                       "try\n"+
                       "{\n"+
                       "synchronized(instances)\n"+
                       "{\n"+
                       "wrapper = ("+beanContext.context.getWrapperClassName()+")instances.get(key);\n"+
                       "if(wrapper == null)\n"+
                       "{\n"
                       );

        // New-wrapper path: a fresh context is taken for the wrapper, and getTransactionExpression
        // supplies its second constructor argument.
        buffer.append( "addedNow = true;\n"+
                       "DorbevelEntityContext context = get"+(isLocal() ? "Local" : "")+"ContextInstance(thread);\n" +
                       "wrapper = new "+beanContext.context.getWrapperClassName()+"(context, "+getTransactionExpression()+");\n"
                       );

        // Container-managed keys: a single key field is assigned whole, a compound key is copied
        // field by field into the __ fields, and an automatic key is converted from Object to
        // Long.
        if(byPrimaryKey == true)
        {
            if(beanContext.beanInfo.getPrimKeyField() != null)
                buffer.append("wrapper.primaryKey = key;\n");
            else
            {
                if(beanContext.beanInfo.isAutoPrimaryKey() == false)
                {
                    for(CmpField field : (Set<CmpField>) beanContext.beanInfo.getPrimaryKey().getSubFields())
                        buffer.append("wrapper.__"+field.getFieldName()+" = key." +
                                      field.getFieldName()+";\n");
                }
                else
                    buffer.append("wrapper.primaryKey = " +
                                  TypeHelper.buildConversionExpression("key",
                                                                       objectClass!=null ? objectClass : (objectClass = loadClass("java.lang.Object")),
                                                                       longClass!=null ? longClass : (longClass = loadClass("java.lang.Long")))+";\n");
            }
        }
        else buffer.append("wrapper.primaryKey = key;\n");


        // Three cases: with exclusive write access the call is always started and registered;
        // non-exclusive with transactions does so only when transaction is non-null and otherwise
        // releases the context; non-exclusive without transactions only releases the context.
        if(beanContext.context.beanInfo.isExclusiveWriteAccess() == false &&
           supportsTransactions())
            buffer.append("if(transaction != null)\n{\n");

        // addInstance is emitted only in this branch, so the new wrapper is added only when a call
        // is started on it.
        if(beanContext.context.beanInfo.isExclusiveWriteAccess() ||
           supportsTransactions())
            buffer.append("reentrantCall = wrapper.startCall"+(isLocal() ? "Local" : "")+"(thread, "+beanContext.context.beanInfo.getCallTimeout()+"l, true);\n"+
                          "addInstance(wrapper);\n"+
                          "wrapperToCallEndCallOn = wrapper;\n"+
                          "wrapper.transaction = thread.transaction;\n"+
                          "if(thread.transaction != null)\n"+
                          "try\n"+
                          "{\n"+
                          "thread.transaction.registerBean(wrapper);\n"+
                          "}\n"+
                          "catch(Throwable t)\n"+
                          "{\n"+
                          "methodException = t;\n"+
                          "}\n");

        if(beanContext.context.beanInfo.isExclusiveWriteAccess() == false)
        {
            if(supportsTransactions())
                buffer.append("}\n"+"else\n"+"{\n");
            buffer.append("releaseContextInstance(context);\n");
            if(supportsTransactions())
                buffer.append("}\n");
        }



        // Existing-wrapper path: startCall runs outside the lock, so the generated code re-checks
        // the map and continues the retry loop if the wrapper was replaced meanwhile; the finally
        // block still ends the started call first.
        buffer.append("}\n"+
                      "else addedNow = false;\n"+
                      "}\n"+
                      "\n"+
                      "if(!addedNow)\n"+
                      "{\n"+
                      "reentrantCall = wrapper.startCall"+(isLocal()?"Local":"")+"(thread, "+beanContext.context.beanInfo.getCallTimeout()+"l, true);\n"+
                      "wrapperToCallEndCallOn = wrapper;\n"+
                      "synchronized(instances)\n"+
                      "{\n"+
                      "if(instances.get(key) != wrapper)\n"+
                      "continue;\n"+
                      "}\n"+

                      "wrapper.transaction = thread.transaction;\n"+
                      "if(thread.transaction != null)\n"+
                      "try\n"+
                      "{\n"+
                      "thread.transaction.registerBean(wrapper);\n"+
                      "}\n"+
                      "catch(Throwable t)\n"+
                      "{\n"+
                      "methodException = t;\n"+
                      "}\n");


        // Each key stores one wrapper, added to the collection for multi-results or assigned to
        // response for a single result; the following break leaves the retry loop.
        if(returnsCollection)
            buffer.append("if(methodException != null) break;\n"+
                          "collection.add("+getWrapperReference()+");\n");
        else if(returnsEnumeration)
            buffer.append("if(methodException != null) break;\n"+
                          "collection.add("+getWrapperReference()+");\n");
        else buffer.append("response = "+getWrapperReference()+";\n");

        buffer.append( "break;\n"+
                       "}\n"+
                       "else\n"+
                       "{\n");

        if(beanContext.context.beanInfo.isExclusiveWriteAccess() == false &&
           supportsTransactions())
            buffer.append("if(transaction != null)\n"+"{\n");

        // findExistingEntity loads the new wrapper; both not-found exceptions become
        // ObjectNotFoundException naming the key, and the failed wrapper is detached from the
        // thread's transaction.
        if(beanContext.context.beanInfo.isExclusiveWriteAccess() ||
           supportsTransactions())
        {
            // The caught not-found exception type follows whether the bean has a local interface.
            buffer.append("try\n{\n" +
                          "findExistingEntity(wrapper, thread.transaction);\n"+
                          "}\n"+
                          (beanContext.beanInfo.getLocalInterface()!=null ?
                           "catch(javax.ejb.NoSuchObjectLocalException e)\n"
                           :
                           "catch(java.rmi.NoSuchObjectException e)\n") +

                          "{\n");

            buffer.append("methodException = new ObjectNotFoundException(\"No such entity: \" + key);\n");
            buffer.append("}\n"+
                          "catch(javax.ejb.NoSuchEntityException e)\n"+
                          "{\n");
            buffer.append("methodException = new ObjectNotFoundException(\"No such entity: \" + key);\n");
            buffer.append("}\n"+
                          "if(methodException != null)\n"+
                          "{\n"+
                          "if(thread.transaction != null)\n"+
                          "{\n"+
                          "wrapper.transaction = null;\n"+
                          "thread.transaction.removeBean(wrapper);\n"+
                          "}\n"+
                          "}\n"+
                          "else\n"+
                          "{\n");

            if(returnsCollection)
                buffer.append("if(methodException != null) break;\n"+
                              "collection.add("+getWrapperReference()+");\n");
            else if(returnsEnumeration)
                buffer.append("if(methodException != null) break;\n"+
                              "collection.add("+getWrapperReference()+");\n");
            else buffer.append("response = "+getWrapperReference()+";\n");


            buffer.append("}\n");
        }

        // In the non-exclusive case with no active transaction, the new wrapper is stored without
        // findExistingEntity; here the return kind is chosen by comparing getReturnTypeName
        // strings rather than by the flags.
        if(beanContext.context.beanInfo.isExclusiveWriteAccess() == false)
        {
            if(supportsTransactions())
                buffer.append("}\n"+"else\n"+"{\n");

            if(getReturnTypeName().equals("java.util.Collection"))
                buffer.append("if(methodException != null) break;\n"+
                              "collection.add("+getWrapperReference()+");\n");
            else if(getReturnTypeName().equals("java.util.Enumeration"))
                buffer.append("if(methodException != null) break;\n"+
                              "collection.add("+getWrapperReference()+");\n");
            else buffer.append("response = "+getWrapperReference()+";\n");

            if(supportsTransactions())
                buffer.append("}\n");
        }

        buffer.append("break;\n"+
                      "}\n");


        // endCall runs only if startCall was reached, and it receives that call's reentrancy flag.
        buffer.append( "}\n"+
                       "finally\n"+
                       "{\n"+
                       "if(wrapperToCallEndCallOn != null) wrapperToCallEndCallOn.endCall"+(isLocal()?"Local":"")+"(reentrantCall);\n"+
                       "}\n"
                       +"}\n");


        // Closes the per-element loop opened for Collection or Enumeration results.
        if(returnsMultiple)
            buffer.append("}\n");

        if(returnsMultiple)
        {
            // A Collection result is the ArrayList built above; an Enumeration wraps it in
            // CollectionEnumeration only when no key failed.
            if(returnsCollection)
            {
                buffer.append("response = collection;\n");
            }
            else if(returnsEnumeration)
                buffer.append("if(methodException == null) response = new com.dorbevel.util.CollectionEnumeration(collection);\n");
            else throw new CompilationException("Unknown return-type for custom finder method: "+getReturnTypeName());
        }
    }

    /**
     * Converts a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * throws clause.
     */
    private static Class loadClass(String name)
    {
        try{
            return Class.forName(name);
        }
        catch(ClassNotFoundException e){ throw new java.lang.NoClassDefFoundError(e.getMessage()); }
    }

    /**
     * Multi-result finders must not yield a null response; the context released here is the
     * finderContext from emitInvocation.
     */
    protected void emitAfterInvoke()
    {
        if(returnsMultiple)
            buffer.append("if(response == null)\n\tthrow new NullPointerException(\"finder returned null\");\n");
        buffer.append("this.releaseContextInstance(finderContext);\n");
    }

    /**
     * Used as the wrapper constructor's second argument: true under exclusive write access, the
     * live transaction test when transactions are supported, otherwise false.
     */
    public String getTransactionExpression()
    {

        if(beanContext.context.beanInfo.isExclusiveWriteAccess())
            return "true";
        else if(supportsTransactions())
            return "transaction != null";
        else return "false";
    }

    /**
     * Only bean-managed finders took a finderContext in emitInvocation, so only they release it
     * and null it here.
     */
    public void emitCatchBody()
    {
        if(byPrimaryKey == false)
            buffer.append("this.releaseContextInstance(finderContext);\n"+
                          "finderContext = null;\n");
    }
}
