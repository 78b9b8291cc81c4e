package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.compilation.BeanMethodNotFoundException;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.util.ByteString;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class BeanMethodCodeGenerator extends MethodGenerator
{
    // Fields declaration
    protected boolean forceOutput;
    protected String objectExpression;
    protected BeanDescriptor beanDescriptor;

    /**
     * Store the type of the transaction.
     * 1 = Required, 2 = NotSupported, 3 = Mandatory, 4 = Supports,
     * 5 = Never, 6 = RequiresNew
     */
    protected int transactionType;
    protected boolean  contextBased;
    protected boolean  optionalFlag;
    protected Method   implMethod;
    protected Class[]  implExceptionTypes;
    protected List     rolesAllowed;
    protected boolean  localInterface;

    // Classes resolved lazily through loadClass
    static Class remoteExceptionClass;
    static Class stringArrayClass;
    static Class ejbObjectArrayClass;
    static Class entityContextArrayClass;
    static Class ejbHomeArrayClass;
    static Class userTransactionArrayClass;
    static Class localeArrayClass;
    static Class bigIntegerArrayClass;
    static Class initialContextArrayClass;
    static Class ejbLocalObjectArrayClass;
    static Class ejbLocalHomeArrayClass;
    static Class utilDateArrayClass;
    static Class sqlDateArrayClass;
    static Class timestampArrayClass;
    static Class runtimeExceptionArrayClass;
    static Class throwableArrayClass;
    static Class errorArrayClass;

    /**
     * Constructor for creating a new generator for a method of an
     * Enterprise Java Bean interface.
     *
     * @param owner The binder that owns the generated method.
     * @param beanDescriptor The bean-descriptor describes all attributes
     * of the bean
     * @param method The interface method that is wrapped.
     * @param contextBased If true, the generated code runs on the context
     * rather than on a bean wrapper
     * @param optionalFlag Stored in optionalFlag
     * @param beanMethodName if set, this bean-method is called; its parameter
     * types must be the same as those of the interface method.
     * @param localInterface if true, a local interface will be wrapped rather
     * than a remote interface.
     *
     * @exception CompilationException Thrown if an error occurs while parsing
     * the bean implementation-class
     */
    public BeanMethodCodeGenerator(ClassMethodBinder owner,
                                   BeanDescriptor beanDescriptor,
                                   Method method,
                                   boolean contextBased,
                                   boolean optionalFlag,
                                   String beanMethodName,
                                   boolean localInterface)
    throws CompilationException
    {
        // initFields runs after super, so forceOutput defaults to true. Everything below uses the
        // method passed to super.
        super(owner,method);

        initFields();

        this.beanDescriptor = beanDescriptor;
        this.localInterface = localInterface;

        // Resolve the transaction attribute
        this.transactionType = beanDescriptor.getTransactionAttribute(method, contextBased, localInterface);
        this.contextBased    = contextBased;
        this.optionalFlag    = optionalFlag;



        // First resolve the method to call on the bean-class

        this.implMethod = this.resolveBeanMethod(beanMethodName);

        // Without a bean method name, implMethod and implExceptionTypes stay null.
        if(this.implMethod != null)
            this.implExceptionTypes = this.implMethod.getExceptionTypes();



        // The interface method must declare java.rmi.RemoteException
        // unless the bean has a local home

        boolean throwsRemoteException = false;

        for(int i=0;i<this.exceptionTypes.length;i++)
        {
            // A declared RemoteException or any supertype of it, such as IOException or Exception,
            // satisfies the rule.
            if(this.exceptionTypes[i].isAssignableFrom(
                (remoteExceptionClass==null ? (remoteExceptionClass=loadClass("[Ljava.rmi.RemoteException;", false)):remoteExceptionClass)
            ))
                throwsRemoteException = true;

        }

        // Without a local home, every interface method must declare it. The descriptor is cast to
        // ExposableBeanDescriptor.
        if(!throwsRemoteException && ((ExposableBeanDescriptor)beanDescriptor).getLocalHome() == null)
            throw new CompilationException( method.getDeclaringClass().getName() + '.' + method.getName() + "() must explicitly throw java.rmi.RemoteException");

        this.rolesAllowed = this.beanDescriptor.getMethodPermissionRoles(this.method, contextBased, localInterface);

        // A null role list means the container's default roles. Only the shared
        // Collections.EMPTY_LIST instance turns the check off by leaving rolesAllowed null. The
        // test is by identity, so another empty list would not do it.
        if(this.rolesAllowed == null)
        {
            // No roles given: fall back to the container's default roles

            if(getContainer().container.defaultRoles == null)
            {
                // The default list is created once per container with the single role
                // "<<default>>". The same list object is then shared by every method without
                // explicit roles.
                getContainer().container.defaultRoles = new ArrayList();

                getContainer().container.defaultRoles.add("<<default>>");
            }

            this.rolesAllowed = getContainer().container.defaultRoles;
        }
        else if(this.rolesAllowed == Collections.EMPTY_LIST )
            this.rolesAllowed = null;
    }

    /**
     * Returns the bean-container for this bean-method
     */
    public BeanRemoteWrapper getContainer()
    {
        if(this.owner instanceof BeanRemoteWrapper)
            return (BeanRemoteWrapper)this.owner;

        return((AbstractServerBinding)this.owner).context;
    }

    /**
     * Resolve the bean-class method-name to use, regarding the remote-interface.
     * this means that at first, the bean-method with this name and the specified
     * parameter-type can be found and that then its return-type and modifiers
     * are checked.
     */
    protected Method resolveBeanMethod(String beanMethodName)
    throws CompilationException
    {
        // No bean method name means no lookup and no checks.
        if(beanMethodName == null)
            return(null);

        // getMethod finds only public methods, inherited ones included, with exactly these
        // parameter types. Otherwise the NoSuchMethodException becomes a
        // BeanMethodNotFoundException below.
        try
        {
            // Get the method from the class-object, this should cause
            // an exception if the method with the specified arguments
            // can not be found.

            Method resolvedBeanMethod = beanDescriptor.getEjbClass().getMethod(beanMethodName, this.method.getParameterTypes());
            // implMethod is set before checkReturnType so its error can name the bean class and
            // method.
            Method beanMethod = resolvedBeanMethod;

            // Set the resolved method

            this.implMethod = resolvedBeanMethod;

            // Check for the same return-type

            this.checkReturnType(this.method.getReturnType(), beanMethod.getReturnType());

            if( Modifier.isFinal(beanMethod.getModifiers()) )
                throw new CompilationException(
                      "Method " + beanMethod
                    + " can not be declared final"
                );

            if(Modifier.isAbstract(beanMethod.getModifiers()))
            {
               // But not if it's CMP 2.0
               boolean isCMPPersistenceMethod = false;

               // Abstract bean methods are accepted only on CMP 2.0 entity beans, and only when
               // isEjbMethod returns true for them.
               if(   beanDescriptor instanceof EntityBeanDescriptor
                  && ((EntityBeanDescriptor)beanDescriptor).isCmp2Persistent())
               {
                  EntityBeanDescriptor entityDesc = (EntityBeanDescriptor)beanDescriptor;
                  try
                  {
                    isCMPPersistenceMethod = entityDesc.isEjbMethod(beanMethod);
                  }
                  catch(IntrospectionException ex)
                  {
                    throw new CompilationException("Error introspecting entity bean " + beanDescriptor.getEjbClassName() + ": " + ex);
                  }
               }

               if(!isCMPPersistenceMethod)
               {
                  throw new CompilationException(
                        "Method " + beanMethod
                      + " can not be declared abstract for EJB '" + beanDescriptor.getName() + '\''
                  );
               }
            }

            if( Modifier.isStatic(beanMethod.getModifiers()) )
                throw new CompilationException(
                      "Method " + beanMethod
                    + " can not be declared static"
                );

            if(!Modifier.isPublic(beanMethod.getModifiers()) )
                throw new CompilationException(
                      "Method " + beanMethod
                    + " must be declared public"
                );

            // return the resolved-method to the caller.

            return(beanMethod);
        }catch(NoSuchMethodException exc)
        {
            throw new BeanMethodNotFoundException(
                      "Bean implementation of " + this.method
                    + " (bean method signature should be public "
                    + ReflectionCodeUtils.typeName(this.method.getReturnType(),0)
                    + ' ' + beanDescriptor.getEjbClassName()
                    + '.' + beanMethodName
                    + "(...)) not found"
                , this.method
            );
        }
    }

    /**
     * Match the return-type of the remote-methode against the return-type
     * of the bean-method
     */
    protected void checkReturnType(Class remoteReturnType, Class beanReturnType)
    throws CompilationException
    {
        // Return types must be the same class; a subtype or wrapper type is rejected.
        if(remoteReturnType != beanReturnType)
        {
            if(this.implMethod == null)
                throw new CompilationException(
                    "Unmatched return-type for " + this.method
                );


            throw new CompilationException(
                  "Method " + this.implMethod.getDeclaringClass() + '.' + this.implMethod.getName()
                + "(...) does not return "
                + ReflectionCodeUtils.typeName(this.method.getReturnType(), 0)
                + " as specified by the remote interface "
                + this.method.getDeclaringClass().getName()
            );
        }
    }

    /**
     * Compile the source for this stuff
     */
    public void compile()
    throws CompilationException
    {
        // The writers must run in this order. The header opens the body, and with a run-as
        // identity also a try. writeTransactionStart opens the retry loop and the main try.
        // writeInvocation writes the call inside it. writeTransactionEnd closes those blocks.
        // writeEpilogue rethrows methodException and closes the rest.
        this.writeHeader();

        this.writeTransactionStart(true);
        this.writeInvocation();
        this.writeTransactionEnd(true);

        this.writeEpilogue();
    }

    /**
     * Returns the source-code name of the return-type of this method
     */
    public String getReturnTypeName()
    {
        return(ReflectionCodeUtils.typeName(this.method.getReturnType(), 0));
    }

    /**
     * Write the header for this invokation, this code includes the method-
     * signature, the word {, instanciation of the thread-state, copying of
     * the arguments, the security check and the declaration of the
     * response variable.
     */
    public void writeHeader()
    {
        String remoteRoleVar = null;

        if(this.rolesAllowed != null)
        {
            // Each role set gets a numbered field name such as __ROLE12, qualified by the owner
            // name to form the default lookup name.
            String roleLiteral = "__ROLE" + ClassMethodBinder.nextSerial();

            String              defaultRoleLookupname = this.owner.getClassName() + '.' + roleLiteral;

            remoteRoleVar =
                this.contextBased
                    ? ((AbstractServerBinding)this.owner).context
                    .lookupName( this.rolesAllowed, defaultRoleLookupname )
                    : ((BeanRemoteWrapper)this.owner)
                    .lookupName( this.rolesAllowed, defaultRoleLookupname );

            // The static field is declared here only when lookupName returns the very String
            // object passed as default. Any other returned name is used as it stands.
            if( remoteRoleVar == defaultRoleLookupname )
                this.code.append("static RuntimeSecurityRole ")
                    .append(roleLiteral)
                    .append(";\n");
        }

        // Write the signature of this method
        this.writeSignature(this.forceOutput);

        // OPEN the base-block
        this.code.append("\n{\n");

        // Declare and init the thread-state variable
        this.code.append("ThreadState thread = ThreadState.getCurrentState();\n");

        // Copying applies only to remote calls on copy-by-value beans; local interfaces pass
        // references.
        boolean requiresCopyByValue = this.beanDescriptor.isCopyByValue() && !this.isLocal();

        if(requiresCopyByValue)
        {
            boolean hasNonPrimitiveValues = false;

            for(int i=0;i<this.parameterTypes.length;i++)
            {
                Class paramType = this.parameterTypes[i];

                // These parameters need no copy: types that primitiveForWrapperArray maps to a
                // primitive, exactly String, and types assignable to the listed classes. One other
                // parameter is enough to emit copy code for the whole list, and writeCloneCode
                // skips the exempt ones again.
                if( !(ReflectionCodeUtils.primitiveForWrapperArray(paramType)).isPrimitive()
                    && paramType != (stringArrayClass==null ? (stringArrayClass=loadClass("[Ljava.lang.String;", false)):stringArrayClass)
                    && !(ejbObjectArrayClass==null ? (ejbObjectArrayClass=loadClass("[Ljavax.ejb.EJBObject;", false)):ejbObjectArrayClass).isAssignableFrom(paramType)
                    && !(entityContextArrayClass==null ? (entityContextArrayClass=loadClass("[Ljavax.ejb.EntityContext;", false)):entityContextArrayClass).isAssignableFrom(paramType)
                    && !(ejbHomeArrayClass==null ? (ejbHomeArrayClass=loadClass("[Ljavax.ejb.EJBHome;", false)):ejbHomeArrayClass).isAssignableFrom(paramType)
                    && !(userTransactionArrayClass==null ? (userTransactionArrayClass=loadClass("[Ljavax.transaction.UserTransaction;", false)):userTransactionArrayClass).isAssignableFrom(paramType)
                    && !(localeArrayClass==null ? (localeArrayClass=loadClass("[Ljava.util.Locale;", false)):localeArrayClass).isAssignableFrom(paramType)
                    && !(bigIntegerArrayClass==null ? (bigIntegerArrayClass=loadClass("[Ljava.math.BigInteger;", false)):bigIntegerArrayClass).isAssignableFrom(paramType)
                    && !(initialContextArrayClass==null ? (initialContextArrayClass=loadClass("[Ljavax.naming.InitialContext;", false)):initialContextArrayClass).isAssignableFrom(paramType)
                )
                {
                    // There exist an argument that is not-primitive
                    // This argument must be copied prior invoking of this method

                    hasNonPrimitiveValues = true;

                    break;
                }
            }

            // The copies run only when thread.contextContainer is non-null. At this point it still
            // holds the caller's container, since writeTransactionStart switches it later.
            if(hasNonPrimitiveValues)
            {
                // There are non-primitive-parameters to the method-call

                this.code.append("if(thread.contextContainer != null)\n{\n");
                for(int i=0;i<this.parameterTypes.length;i++)
                {
                    Class paramType = this.parameterTypes[i];

                    // Each argumentN is overwritten with its copy, so the bean only sees copies.
                    this.writeCloneCode(
                        this.code
                        , paramType
                        , "argument" + i, ""
                    );
                }
                this.code.append("}\n");
            }
        }

        if(this.rolesAllowed != null)
        {
            // The generated code resolves the role object on first use, e.g. roles admin and user
            // give getCallers(new String[] {"admin", "user"}).
            this.code.append("if(").append(remoteRoleVar)
                .append(" == null) ").append(remoteRoleVar).append(" = ").append(this.getHomeExpression()).append(".getCallers")
             .append("(new String[] {");

            boolean first = true;

            for(Iterator i = this.rolesAllowed.iterator();i.hasNext();)
            {
                if(first)
                    this.code.append("\"");
                else
                    this.code.append(", \"");

                first = false;

                this.code.append(i.next().toString());

                this.code.append("\"");
            }

            this.code.append("});\n");

            // The caller passes if the role object implies all users or the current user.
            // Otherwise the call fails before any transaction work: local interfaces get an access
            // exception, remote ones a remote exception.
            this.code.append("if(!").append(remoteRoleVar).append(".impliesAll() && !")
                     .append(remoteRoleVar)
                     .append(".impliesUser(thread.getUser(), null))\nthrow new ")
                     .append((this.isLocal() ? "javax.ejb.AccessLocalException" : "com.dorbevel.server.rmi.OrionRemoteException"))
                     .append("(thread.getUser().getName() + \" is not allowed to call this EJB method, check your security settings (method-permission in ejb-jar.xml and security-role-mapping in orion-application.xml).\");\n")
                     ;
        }

        // Exceptions from the call are kept in methodException instead of being thrown at once, so
        // the transaction can be ended before the epilogue rethrows them.
        this.code.append("\nThrowable methodException = null;\n\n");

        // response starts at the type's default literal so it is definitely assigned even when the
        // call throws.
        if(this.method.getReturnType()!=Void.TYPE)
        {
            // Declare the response variable

            this.code.append(this.getReturnTypeName()).append(" response = ").append(ReflectionCodeUtils.defaultValueLiteral(this.method.getReturnType())).append(";\n\n");
        }

        // This condition must match the one in writeEpilogue that closes this try with a finally
        // restoring previousUser; otherwise the generated braces do not balance.
        if(this.beanDescriptor.getSecurityIdentity() != null
           && this.beanDescriptor.getSecurityIdentity().getRoleName() != null)
        {
            this.code
                    .append("com.dorbevel.security.User previousUser = thread.getUser();\n\n")
                    .append("com.dorbevel.server.ThreadState.getCurrentState().user = ")
                    .append(getHomeExpression())
                    .append(".getRunAsUser(previousUser, this)")
                    .append(";\n\ntry\n{\n");
        }
    }


    /**
     * Write code that replaces the value of a variable by a copy of it,
     * unless its type needs no copying.
     *
     * @param writeTo The code-buffer to write to
     * @param fieldType The type of the variable
     * @param source The name of the variable
     * @param prefix Code written before the assignment
     */
    public void writeCloneCode(ByteString writeTo, Class fieldType, String source, String prefix)
    {
        // Same exemptions as in writeHeader, plus local EJB references.
        if( !ReflectionCodeUtils.primitiveForWrapperArray(fieldType).isPrimitive()
            && fieldType != (stringArrayClass==null ? (stringArrayClass=loadClass("[Ljava.lang.String;", false)):stringArrayClass)
            && !(ejbObjectArrayClass==null ? (ejbObjectArrayClass=loadClass("[Ljavax.ejb.EJBObject;", false)):ejbObjectArrayClass).isAssignableFrom(fieldType)
            && !(entityContextArrayClass==null ? (entityContextArrayClass=loadClass("[Ljavax.ejb.EntityContext;", false)):entityContextArrayClass).isAssignableFrom(fieldType)
            && !(ejbHomeArrayClass==null ? (ejbHomeArrayClass=loadClass("[Ljavax.ejb.EJBHome;", false)):ejbHomeArrayClass).isAssignableFrom(fieldType)

            // Local references are not copied either
            && !(ejbLocalObjectArrayClass==null ? (ejbLocalObjectArrayClass=loadClass("[Ljavax.ejb.EJBLocalObject;", false)):ejbLocalObjectArrayClass).isAssignableFrom(fieldType)
            && !(ejbLocalHomeArrayClass==null ? (ejbLocalHomeArrayClass=loadClass("[Ljavax.ejb.EJBLocalHome;", false)):ejbLocalHomeArrayClass).isAssignableFrom(fieldType)

            && !(userTransactionArrayClass==null ? (userTransactionArrayClass=loadClass("[Ljavax.transaction.UserTransaction;", false)):userTransactionArrayClass).isAssignableFrom(fieldType)
            && !(localeArrayClass==null ? (localeArrayClass=loadClass("[Ljava.util.Locale;", false)):localeArrayClass).isAssignableFrom(fieldType)
            && !(bigIntegerArrayClass==null ? (bigIntegerArrayClass=loadClass("[Ljava.math.BigInteger;", false)):bigIntegerArrayClass).isAssignableFrom(fieldType)
            && !(initialContextArrayClass==null ? (initialContextArrayClass=loadClass("[Ljavax.naming.InitialContext;", false)):initialContextArrayClass).isAssignableFrom(fieldType)
        )
        {
            // Start special handling for java.util.Date, java.sql.Date, java.sql.Timestamps

            if(fieldType == (utilDateArrayClass==null ? (utilDateArrayClass=loadClass("[Ljava.util.Date;", false)):utilDateArrayClass))
            {
                // Dates are matched by exact type and copied through their millisecond
                // constructor, e.g. argument0 = argument0 == null ? null : new
                // java.util.Date(argument0.getTime()); a subclass takes the generic branch.
                writeTo.append(prefix).append(source).append(" = ").append(source).append(" == null ? null : new java.util.Date(")
                       .append(source).append(".getTime());\n");
            }
            else if(fieldType == (sqlDateArrayClass==null ? (sqlDateArrayClass=loadClass("[Ljava.sql.Date;", false)):sqlDateArrayClass))
            {
                writeTo.append(prefix).append(source).append(" = ").append(source).append(" == null ? null : new java.sql.Date(")
                       .append(source).append(".getTime());\n");
            }
            else if(fieldType == (timestampArrayClass==null ? (timestampArrayClass=loadClass("[Ljava.sql.Timestamp;", false)):timestampArrayClass))
            {
                writeTo.append(prefix).append(source).append(" = ").append(source).append(" == null ? null : new java.sql.Timestamp(")
                       .append(source).append(".getTime());\n");
            }
            else
            {
                // Other types go through EJBUtils.cloneObject, or cloneLocalObject for a local
                // interface, and are cast back to the declared type. prefix precedes the whole
                // statement, so "if(thread.contextContainer != null)\n" makes the copy
                // conditional.
                writeTo.append(prefix).append(source).append(" = ").append(source).append(" == null ? null : (").append(ReflectionCodeUtils.typeName(fieldType, 0)).append(")EJBUtils.clone")
                    .append(this.localInterface ? "Local" : "").append("Object(").append(source).append(", ")
                    .append(this.getHomeExpression()).append(");\n");
            }
        }
    }

    /**
     * Write the epilogue of the invokation method, this includes the exception
     * handling code and the }
     */
    public void writeEpilogue()
    {
        this.code.append("if(methodException != null)\n{\n");

        // Declared types are tested in declaration order, and each is rethrown with its own static
        // type so the throws clause of the generated signature covers it.
        for(int i=0;i<this.exceptionTypes.length;i++)
        {
            this.code.append("if(methodException instanceof ")
                .append(this.exceptionTypes[i].getName()).append(")\n{\n")
                .append(this.getCatchPrefix()).append("throw (")
                .append(this.exceptionTypes[i].getName()).append(")methodException;\n}\n");
        }

        // Anything not matching a declared type is rethrown as a RuntimeException or else cast to
        // Error. This lets the generated method compile without declaring Throwable.
        this.code
            .append(this.getThrowPrefix())
            .append("if(methodException instanceof RuntimeException)\nthrow (RuntimeException)methodException;\nelse\nthrow (Error)methodException;\n}\n");
        this.code.append(this.getCatchPrefix());

        if(this.beanDescriptor.getSecurityIdentity() != null
           && this.beanDescriptor.getSecurityIdentity().getRoleName() != null)
        {
            // The finally follows the rethrow code, so the caller's user is restored whether the
            // method returns or throws.
            this.code.append("}\nfinally\n{\ncom.dorbevel.server.ThreadState.getCurrentState().user = previousUser;\n}\n\n");
        }


        // If the return-type of the method is not void
        // copy and return the response

        if(this.method.getReturnType() != Void.TYPE)
        {
            this.writeCloneResponse();

            this.code.append("\n");
            this.writeReturn();
        }

        this.code.append("}\n\n");
    }

    protected void writeReturn()
    {
        this.code.append("return response;\n");
    }

    /**
     * Write code to clone the response that is returned from this method.
     */
    public void writeCloneResponse()
    {
        if(     this.beanDescriptor.isCopyByValue()
            &&  !this.isLocal()
        )
        {
            Class returnType = this.method.getReturnType();

            // The return value skips copying for the same types writeHeader exempts.
            if( (ReflectionCodeUtils.primitiveForWrapperArray(returnType).isPrimitive())
                || returnType == (stringArrayClass==null ? (stringArrayClass=loadClass("[Ljava.lang.String;", false)):stringArrayClass)
                || (ejbObjectArrayClass==null ? (ejbObjectArrayClass=loadClass("[Ljavax.ejb.EJBObject;", false)):ejbObjectArrayClass).isAssignableFrom(returnType)
                || (entityContextArrayClass==null ? (entityContextArrayClass=loadClass("[Ljavax.ejb.EntityContext;", false)):entityContextArrayClass).isAssignableFrom(returnType)
                || (ejbHomeArrayClass==null ? (ejbHomeArrayClass=loadClass("[Ljavax.ejb.EJBHome;", false)):ejbHomeArrayClass).isAssignableFrom(returnType)
                || (userTransactionArrayClass==null ? (userTransactionArrayClass=loadClass("[Ljavax.transaction.UserTransaction;", false)):userTransactionArrayClass).isAssignableFrom(returnType)
                || (localeArrayClass==null ? (localeArrayClass=loadClass("[Ljava.util.Locale;", false)):localeArrayClass).isAssignableFrom(returnType)
                || (bigIntegerArrayClass==null ? (bigIntegerArrayClass=loadClass("[Ljava.math.BigInteger;", false)):bigIntegerArrayClass).isAssignableFrom(returnType)
                || (initialContextArrayClass==null ? (initialContextArrayClass=loadClass("[Ljavax.naming.InitialContext;", false)):initialContextArrayClass).isAssignableFrom(returnType)
            )
            {
                // Don't clone primitive-objects

                return;
            }

            // This runs after the finally restored the caller's container, so the condition tests
            // the caller's container.
            this.writeCloneCode(
                  this.code, this.method.getReturnType(), "response"
                , "if(thread.contextContainer != null)\n"
            );
        }
    }

    /**
     * Returning false drops both startCall and endCall, which are written under the same
     * condition.
     */
    protected boolean usesReentrantCalls()
    {
        return(true);
    }

    /**
     * This function writes the code to register this bean in the
     * current transaction.
     *
     * @param required If false, the registration is only performed
     * when the thread has a transaction
     */
    public void writeRegisterTransaction(boolean required)
    {
        String prefix = this.getRegisterPrefix();

        if(!required)
            this.code.append("if(thread.transaction != null)\n{\n");

        this.code.append("try\n{\n");

        // With a non-empty prefix, the result of registerBean guards the prefix code; otherwise
        // the call stands alone.
        if(prefix.length() > 0)
            this.code.append("if(");

        this.code.append("thread.transaction.registerBean(this)");

        if(prefix.length() > 0)
        {
            this.code.append(")\n{\n").append(prefix)
                .append("}\n");
        }
        else    this.code.append(";\n");

        // A RollbackException from registration is ignored here, and this.transaction then stays
        // unset.
        this.code.append("this.transaction = thread.transaction;\n")
                 .append("}\ncatch(javax.transaction.RollbackException e)\n{\n")
                 .append("}\n");

        if(!required)
            this.code.append("}\n");
    }

    /**
     * Write the transaction-stuff to generate the transaction prior to
     * invokation of the bean.
     */
    public void writeTransactionStart(boolean writeTransactionRegistration)
    {
        // Required (1), or RequiresNew (6) with retries, is wrapped in a retry loop
        if(    (  this.beanDescriptor.getMaxTXRetries() > 0
               && this.transactionType == 6)
            || this.transactionType == 1
          )
        {
            // The retry loop is opened always for Required, and for RequiresNew only when
            // getMaxTXRetries() > 0. writeTransactionEnd closes it under the same test, so the two
            // must stay identical. txRetries is declared outside the loop so it counts across
            // passes, while redoTX and methodException reset on each pass. With zero retries,
            // redoTX is never set and Required runs once.
            this.code.append("int txRetries = 0;\n");
            this.code.append("boolean redoTX;\n");
            this.code.append("do\n{\nredoTX = false;\nmethodException = null;\n\n");
        }

        if(!this.contextBased && writeTransactionRegistration)
        {
            if(this.usesReentrantCalls())
            {
                // E.g. a call timeout of 30000 on a remote method gives startCall(thread, 30000l,
                // false); the l suffix makes the literal a long.
                this.code.append("boolean isReentrantCall = startCall")
                    .append(this.isLocal() ? "Local" : "")
                    .append("(thread, ")
                    .append(String.valueOf(this.beanDescriptor.getCallTimeout()))
                    .append("l, ")
                    .append("false")
                    .append(");\n");
            }
        }

        // Remember the previous context container and switch to this one
        this.code
            .append("com.dorbevel.server.ContextContainer previousContainer = thread.contextContainer;\n")
            .append("thread.contextContainer = ").append(this.getHomeExpression()).append(";\n\n");

        // Write a block opening statement for the transaction-statements

        this.code.append("try\n{\n");

        /**
         * Write interceptor code hooking in before the call is performed
         */
        this.writeBeforeCall();

        if(this.hasTransaction())
        {
            // NotSupported runs the call without a transaction: the caller's one is parked in
            // suspendedTransaction and restored in writeTransactionEnd.
            if(this.transactionType == 2) // NotSupported
            {
                this.code
                    .append("ApplicationServerTransaction suspendedTransaction = thread.transaction;\n")
                    .append("thread.transaction = null;\n");
            }
            else if(this.transactionType == 1) // Required
            {
                // A failure to create the transaction is stored in methodException rather than
                // thrown. created stays true, and writeTransactionEnd and getRollbackArgument test
                // it later.
                this.code.append("boolean created = thread.transaction == null;\n\n")
                         .append("if(created)\n{\n")
                         .append("try\n{\n")
                         .append("thread.transaction = ").append(this.getHomeExpression())
                            .append(".getTransactionManager().createTransaction(thread);\n")
                         .append("}\ncatch(javax.transaction.SystemException e)\n{\n")
                         .append("methodException = new ").append(this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")
                            .append("(\"Error creating transaction\", e);\n")
                         .append("}\ncatch(javax.transaction.NotSupportedException e)\n{\n")
                         .append("methodException = new ").append(this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")
                            .append("(\"Error creating transaction\", e);\n")
                         .append("}\n}\n\n")
                         .append("ApplicationServerTransaction transaction = thread.transaction;\n\n");

                // Unlike writeRegisterTransaction, this registration turns a RollbackException
                // into methodException.
                if(!this.contextBased && writeTransactionRegistration)
                    this.writeTransactionRegistration(getRegisterPrefix());
            }
            else if(this.transactionType == 3) // Mandatory
            {
                this.code.append("ApplicationServerTransaction transaction = thread.transaction;\n");

                // Mandatory fails before the call when the caller has no transaction; local and
                // remote interfaces raise different exceptions.
                if(this.localInterface)
                    this.code.append("if(transaction == null) com.dorbevel.server.ejb.EJBUtils.throwTransactionRequiredLocalException();\n");
                else
                    this.code.append("if(transaction == null)  throw new javax.transaction.TransactionRequiredException();\n");

                // The null check above guarantees a transaction, so registration is written with
                // required=true.
                if(!this.contextBased)
                {
                    // Register this bean in the transaction

                    this.writeRegisterTransaction(true);
                }
            }
            else if(this.transactionType == 4) // Supports
            {
                this.code.append("ApplicationServerTransaction transaction = thread.transaction;\n");

                // Supports registers only when a transaction happens to be present.
                if(!this.contextBased)
                    this.writeRegisterTransaction(false);
            }
            else if(this.transactionType == 6) // RequiresNew
            {
                // Save the current transactin

                this.code.append("ApplicationServerTransaction suspendedTransaction = thread.transaction;\n");

                // Create a temporary transaction

                this.code.append("ApplicationServerTransaction transaction = null").append(";\n")
                         .append("try\n{\n")
                         .append("transaction = ").append(this.getHomeExpression())
                            .append(".getTransactionManager().createTransaction(thread);\n")
                         .append("}\ncatch(javax.transaction.SystemException e)\n{\n")
                         .append("methodException = new ").append(this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")
                            .append("(\"Error creating transaction\", e);\n")
                         .append("}\ncatch(javax.transaction.NotSupportedException e)\n{\n")
                         .append("methodException = new ").append(this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")
                            .append("(\"Error creating transaction\", e);\n")
                         .append("}\n\n");

                // Set the transaction for this thread to the new transaction

                this.code.append("thread.transaction = transaction;\n");

                // The new transaction is installed on the thread first, because registration reads
                // thread.transaction.
                if(!this.contextBased)
                    this.writeRegisterTransaction(true);
            }

            // The Never check throws directly instead of using methodException. It is inside the
            // main try, so the finally still restores the context container.
            if(this.transactionType == 5) // Never
            {
                // Throw an exception if the transaction is set

                this.code
                    .append("if(thread.transaction != null)\n\tthrow new ")
                    .append(this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")
                    .append("(\"EntityBean method with attribute 'Never' set as TransactionLevel invoked in a global transaction-context\");\n");
            }
        }
    }

    /**
     * Write code to be executed BEFORE a call is performed, right after
     * the try-block has been opened.
     */
    protected void writeBeforeCall()
    {
        // Override me !
    }


    /**
     * Write the code that ends the transaction after invokation of the bean
     * and closes the blocks opened by writeTransactionStart.
     */
    public void writeTransactionEnd(boolean writeTransactionRegistration)
    {
        if(this.hasTransaction())
        {
            if(this.transactionType == 2) // NotSupported
            {
                // This runs at the end of the try body, before the finally.
                this.code.append("thread.transaction = suspendedTransaction;\n\n");
            }
            else if(this.transactionType == 1) // Required
            {
                // Required ends the transaction only if this call created it; a caller's
                // transaction is left for the caller.
                this.code.append("if(created)\n{\n");
                this.writeTransactionRollback(writeTransactionRegistration);
                this.code.append("}\n\n");
            }
            else if(this.transactionType == 4) // Supports
            {

            }
            else if(this.transactionType == 6) // RequiresNew
            {
                // RequiresNew always ends its own transaction, then puts back the suspended one.
                this.writeTransactionRollback(writeTransactionRegistration);
                this.code.append("thread.transaction = suspendedTransaction;\n");
            }
            else if(this.transactionType == 3) // Mandatory
            {
            }
        }

        // In the finally, the afterCall hooks run first. The context container switched before the
        // try is then restored, followed by writeFinally output and endCall.
        this.code.append("}\nfinally\n{\n");

        // Code that resets the transaction

        this.writeAfterCall();

        this.code.append("thread.contextContainer = previousContainer;\n");

        this.writeFinally(this.code);

        // Must use the same condition as startCall in writeTransactionStart, since isReentrantCall
        // is declared only there.
        if(!this.contextBased && writeTransactionRegistration)
        {
            if(this.usesReentrantCalls())
            {
                this.code.append("end")
                    .append("Call")
                    .append( this.isLocal() ? "Local" : "")
                    .append("(isReentrantCall")
                    .append(");\n");
            }
        }

        this.code.append("}\n");

        // Must mirror the condition in writeTransactionStart that opened the do-loop.
        if(    (  this.beanDescriptor.getMaxTXRetries() > 0
               && this.transactionType == 6)
            || this.transactionType == 1
          )
        {
            this.code.append("}\n");
            this.code.append("while(redoTX);\n\n");
        }

    }

    /**
     * Write interceptor code at the start of the finally-block, after
     * the call has been performed. Further code for the finally-block
     * can be written in the "writeFinally" method.
     */
    protected void writeAfterCall()
    {
        // Override me !
    }

    protected void writeFinally(ByteString out)
    {
    }


    /**
     * Write code that ends the transaction and records a failure.
     *
     * @param writeTransactionRegistration If true, statements are written
     * that reset the binded bean
     */
    public void writeTransactionRollback(boolean writeTransactionRegistration)
    {
        // End the transaction and store a failure in methodException

        this.code.append("try\n{\n");

        // Ends whatever transaction the thread holds at this point. A null here means the
        // transaction was ended outside the container, which is reported in the else branch.
        this.code.append("ApplicationServerTransaction endTransaction = thread.transaction;\n")
                .append("if(endTransaction != null)\n{\n")
                .append("endTransaction.end();\n")
                .append("if(endTransaction.getRollbackMessage() != null)\n")
                .append("{\n");

        // Check if the transaction was marked for roll-back

        if(this.beanDescriptor.getMaxTXRetries() > 0)
            this.code.append("if(txRetries++ < ").append(this.beanDescriptor.getMaxTXRetries()).append(") redoTX = true;\n");

        // A non-null rollback message means the end rolled back. The failure replaces any
        // exception from the call, with the first recorded throwable as its cause.
        this.code.append("methodException = new ")
                .append(this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")
                .append("(\"Transaction was rolled back: \" + endTransaction.getRollbackMessage(), com.dorbevel.server.ejb.EJBUtils.makeException(endTransaction.getFirstThrowable()));\n")
                .append("}\n")
                .append("}\n")
                .append("else\n{\n");

        // The transaction was terminated outside of the container

        this.code
            .append("methodException = new ")
                .append(this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")
                .append("(\"User interference with CMP transaction (illegal termination of transaction)\");\n");

        if(this.beanDescriptor.getMaxTXRetries() > 0)
            this.code.append("if(txRetries++ < ").append(this.beanDescriptor.getMaxTXRetries()).append(") redoTX = true;\n");

        this.code.append("}\n");

        this.code.append("}\n")
                .append("catch(Exception e)\n{\n")
                .append(this.getHomeExpression()).append(".log(e);\n")
                .append("methodException = new ")
                .append(this.isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")
                .append("(\"Transaction was rolled back: \" + e);\n");

        // With getMaxTXRetries() of 3, txRetries++ < 3 holds for counts 0, 1 and 2. A failing
        // transaction is therefore retried at most three times, four attempts in all. The counter
        // is shared by the rollback, lost-transaction and exception paths.
        if(this.beanDescriptor.getMaxTXRetries() > 0)
            this.code.append("if(txRetries++ < ").append(this.beanDescriptor.getMaxTXRetries()).append(")\n{\n");

        if(this.beanDescriptor.getMaxTXRetries() > 0)
        {
            if(this.beanDescriptor.getTxRetryWait() > 0)
            {
                long txRetryWait = this.beanDescriptor.getTxRetryWait();

                // If the sleep is interrupted, redoTX stays false and the loop ends with the
                // stored exception. The wait is emitted as a literal, e.g. 500 gives
                // Thread.sleep(500).
                this.code.append("try\n{\nThread.sleep(").append(String.valueOf(txRetryWait)).append(");\nredoTX = true;\n")
                         .append("}\n")
                         .append("catch(InterruptedException interrupted)\n{\n")
                         .append("}\n");
            }
            else
                this.code.append("redoTX = true;\n");

            this.code.append("}\n");
        }

        // The thread's transaction is always cleared afterwards; for RequiresNew,
        // writeTransactionEnd then puts back the suspended one.
        this.code.append("}\n")
                .append("finally\n{\n")
                .append("thread.transaction = null;\n");


        // Clears the bean's transaction field, set by the registration code, under the instance
        // lock.
        if(!this.contextBased && writeTransactionRegistration)
            this.code.append("synchronized(this)\n{\n")
                     .append("this.transaction = null;\n")
                     .append("}\n");

        this.code.append("}\n\n");
    }

    /**
     * Write the invokation-statements storing the result in 'response'
     */
    protected void writeInvocation()
    throws CompilationException
    {
        this.writeInvocation("response");
    }


    /**
     * Write code for a try-catch-block calling the method on the specified
     * implementation-object.
     *
     *
     * @param varname The name of the variable to store the response to.
     */
    public void writeInvocation(String varname)
    throws CompilationException
    {
        this.code.append("try\n{\n");

        // implMethod and implExceptionTypes are used without a null check, so this needs a bean
        // method name given at construction.
        Class[] paramTypes = this.implMethod.getParameterTypes();

        if(this.method.getReturnType()==(Void.TYPE))
            this.code.append("");
        else
        {
            this.code
                        .append(varname).append(" = ");
        }

        this.code.append(this.getObjectExpression()).append('.');

        this.code.append(this.implMethod.getName()).append('(');

        for(int p=0;p<this.parameterTypes.length;p++)
        {
            if(p>0)
                this.code.append(", ");

            // Each interface argument is converted to the bean method's parameter type. The bean
            // method was looked up with the interface parameter types, so both arrays have the
            // same length.
            this.code.append(ReflectionCodeUtils.convertExpression("argument" + p, this.parameterTypes[p], paramTypes[p]));

        }

        this.code.append(");\n");

        // Write some end-code after the method was invoked

        this.writeAfterInvoke();

        this.code.append("}\n");

        // Check that the methods throws-specification can handle
        // the bean-method throws-specification

        for(int i=0;i<this.implExceptionTypes.length;i++)
        {
            // Every checked exception of the bean method must fit an exception declared by the
            // interface. This is checked while generating, so a mismatch rejects the bean with a
            // CompilationException. Runtime exceptions are exempt.
            if(!(runtimeExceptionArrayClass==null ? (runtimeExceptionArrayClass=loadClass("[Ljava.lang.RuntimeException;", false)):runtimeExceptionArrayClass).isAssignableFrom(this.implExceptionTypes[i]))
            {
                // Look for a matching remote-signature throws-specification

                boolean matchFound = false;

                for(int j=0;j<this.exceptionTypes.length;j++)
                {
                    if(this.exceptionTypes[j].isAssignableFrom(this.implExceptionTypes[i]))
                    {
                        matchFound = true;
                        break;
                    }
                }

                if(!matchFound)
                {
                    throw new CompilationException(
                          "Cannot throw " + this.implExceptionTypes[i].getName()
                        + " from " + this.implMethod.getDeclaringClass() + '.' + this.implMethod.getName()
                        + "(), it is not an exception specified in the "
                        + (this.localInterface ? "local" : "remote")
                        + " interface " + this.method.getDeclaringClass().getName()
                    );

                }
            }
        }

        // Now write out the exceptions catches

        List throwableTypes = new ArrayList();

        for(int i=0;i<this.exceptionTypes.length;i++)
        {
            // Only the exact RemoteException class is left without a catch clause; its subclasses
            // can still get one.
            if(this.exceptionTypes[i] != (remoteExceptionClass==null ? (remoteExceptionClass=loadClass("[Ljava.rmi.RemoteException;", false)):remoteExceptionClass))
            {
                // Skip exceptions whose supertype is already handled

                boolean validThrowable = true;

                // A catch for a subtype after its supertype would not compile, so a type already
                // covered by an entry in throwableTypes is skipped. The list records only types
                // whose catch was written. A subtype listed before its supertype gets both
                // catches, which is legal.
                for(int k=0;k<throwableTypes.size();k++)
                {
                    if(((Class)throwableTypes.get(k)).isAssignableFrom(this.exceptionTypes[i]))
                    {
                        validThrowable = false;
                        break;
                    }
                }

                if(validThrowable)
                {
                    // Catch clauses are written only for types the bean method can throw, or for
                    // runtime exceptions and errors. javac rejects a catch of a checked exception
                    // that the try body cannot throw.
                    if(this.isDeclaredException(this.exceptionTypes[i]))
                    {
                        throwableTypes.add(this.exceptionTypes[i]);
                        this.code.append("catch(").append(this.exceptionTypes[i].getName()).append(" e)\n{\n")
                            .append("methodException = e;\n");

                        // Add more info to this exception-stuff

                        this.writeCatchBody();

                        this.code.append("}\n");
                    }
                }
            }
        }

        this.writeCatchExtras(throwableTypes);

        // When the interface declares Throwable itself, its catch above already covers everything,
        // and a second catch(Throwable) would not compile.
        if(!throwableTypes.contains((throwableArrayClass==null ? (throwableArrayClass=loadClass("[Ljava.lang.Throwable;", false)):throwableArrayClass)))
        {
            // The catch-all marks the transaction for rollback, logs, and stores the result of
            // getUserExceptionExpr in methodException for the epilogue to rethrow.
            this.code.append("catch(Throwable e)\n{\n")
                .append(this.writeRollbackLog("e", true));

            this.code
                .append(getCatchSuffix());

            this.code.append("}\n");
        }
    }

    public String getCatchSuffix()
    {
        return("");
    }

    protected void writeCatchExtras(List throwableTypes)
    throws CompilationException
    {
    }

    /**
     * Checks if the specified exception-class is a runtime-exception or an
     * error, or a supertype of an exception declared by the bean-method.
     */
    public boolean isDeclaredException(Class exceptionClass)
    {
        return(isDeclaredExceptionWith(exceptionClass, false, true));
    }

    /**
     * Evaluates if this class is a supertype of a declared exception, using the
     * interface's exceptions if filterRemote is set and the bean-method's
     * otherwise; with filterRuntime, runtime-exceptions and errors count too.
     */
    public boolean isDeclaredExceptionWith(Class exceptionClass, boolean filterRemote, boolean filterRuntime)
    {
        // filterRemote picks the interface exceptions, otherwise the bean method's. Those are null
        // without a bean method, and then only the runtime test can succeed.
        Class[] exceptionTypes = filterRemote ? this.exceptionTypes : this.implExceptionTypes;

        if(filterRuntime)
        {
            if( (runtimeExceptionArrayClass==null ? (runtimeExceptionArrayClass=loadClass("[Ljava.lang.RuntimeException;", false)):runtimeExceptionArrayClass).isAssignableFrom(exceptionClass)
                || (errorArrayClass==null ? (errorArrayClass=loadClass("[Ljava.lang.Error;", false)):errorArrayClass).isAssignableFrom(exceptionClass)
                )
                return(true);
        }

        if(exceptionTypes != null)
        {
            for(int i=0;i<exceptionTypes.length;i++)
            {
                // Supertype test: Exception counts when IOException is declared, not the other way
                // round.
                if(exceptionClass.isAssignableFrom(exceptionTypes[i]))
                    return(true);
            }
        }

        return(false);
    }

    /**
     * Write the code that marks the transaction for rollback, logs the
     * exception and optionally stores it as methodException.
     */
    public String writeRollbackLog(String exceptionVarName, boolean rethrowError)
    {
        // The code is returned rather than appended. With rethrowError false, the transaction is
        // marked and the exception logged, but methodException is left unchanged.
        StringBuffer out = new StringBuffer();

        // Mark the transaction for rollback

        out.append(buildSetRollbackOnly(exceptionVarName + ".toString()", exceptionVarName));

        out
            .append(this.getHomeExpression()).append(".log(").append(exceptionVarName).append(");\n");


        if(rethrowError)
        {
            // Store the exception

            out.append("methodException = ").append(this.getUserExceptionExpr(exceptionVarName)).append(";\n");
        }

        return(out.toString());
    }

    public static String buildSetRollbackOnly(String msgVar, String exceptionVar)
    {
        return(buildSetRollbackOnly(msgVar, exceptionVar, "thread.transaction"));
    }

    public static String buildSetRollbackOnly(String msgVar, String exceptionVar, String txVar)
    {
        return(buildSetRollbackOnly(msgVar, exceptionVar, txVar, null));
    }

    public static String buildSetRollbackOnly(String msgVar, String exceptionVar, String txVar, String fallback)
    {
        StringBuffer out = new StringBuffer();

        // E.g. "e" with default arguments gives if(thread.transaction != null)
        // setRollbackOnly(thread.transaction, e.toString(), e); and fallback goes right before
        // setRollbackOnly.
        out.append("if(");
        out.append(txVar);
        out.append(" != null) ");

        if(fallback != null)
            out.append(fallback);

        out.append("setRollbackOnly(");
        out.append(txVar);
        out.append(", ");
        out.append(msgVar);
        out.append(", ");
        out.append(exceptionVar);
        out.append(");\n");

        return(out.toString());
    }

    public String getUserExceptionExpr(String exceptionVarName)
    {
        // E.g. a remote Required method gives EJBUtils.getUserException(e, !created), a local one
        // getLocalUserException.
        return("EJBUtils.get" + (this.localInterface ? "Local" : "") + "UserException(" + exceptionVarName + ", " + this.getRollbackArgument() + ')');
    }

    public String getRollbackArgument()
    {
        switch(this.transactionType)
        {
            case 1: // Required
                // The result is code evaluated inside the generated method. "!created" needs the
                // created flag that only the Required branch of writeTransactionStart declares,
                // and it is true when the transaction came from the caller. A value outside 1 to 6
                // raises InternalError while generating.
                return("!created");
            case 2: // NotSupported
            case 5: // Never
            case 6: // RequiresNew
                return("false");
            case 3: // Mandatory
                return("true");
            case 4: // Supports
                return("thread.transaction != null");
            default:
                throw new InternalError("Unknown transaction type: " + this.transactionType);
        }
    }

    public boolean hasTransaction()
    {
        return(true);
    }

    /**
     * Returns the expression for the bean-instance's home interface
     */
    public String getHomeExpression()
    {
        // The stateless test comes first; such generators use the wrapper's own home field unless
        // context-based.
        if(   this instanceof StatelessSessionMethodGenerator
           && !contextBased)
            return("this.home");

        return(contextBased ? "this" : "this.context.home");
    }

    /**
     * Returns the object variable
     */
    public String getObjectExpression()
    {
        // An expression from setObjectExpression replaces the default in all later invocation
        // code.
        if(this.objectExpression != null)
            return(this.objectExpression);

        return(contextBased?"context.object" : "object");
    }

    /**
     * Set the object-expression to another one instead of the default "object"
     * expression
     */
    public void setObjectExpression(String expression)
    {
        this.objectExpression = expression;
    }

    /**
     * Set if the signature of the method has to be written anyway
     */
    public void setForceOutput(boolean forceOutput)
    {
        this.forceOutput = forceOutput;
    }

    /**
     * Check if this method-generator can throw an instance of the specified
     * exception-class, the exception-class must be a up-casted interface of
     * at least one declared exception-type
     */
    public boolean hasDeclaredSubtype(Class exceptionClass)
    {
        // Check that this is assignable from one declared type

        for(int i=0;i<this.exceptionTypes.length;i++)
            if(exceptionClass.isAssignableFrom(this.exceptionTypes[i]))
                return(true);

        return(false);
    }

    /**
     * Get the prefix to the catch-block
     */
    public String getCatchPrefix()
    {
        return("");
    }

    /**
     * Get the prefix to the throw-block
     */
    public String getThrowPrefix()
    {
        return("");
    }

    /**
     * Get a code-snippet that is executed when registerBean(this) returns
     * true; if empty, the result of registerBean is ignored.
     */
    public String getRegisterPrefix()
    {
        return("");
    }

    /**
     * Returns true, if the transaction within the thread should be resetted
     */
    public boolean needsTransactionReset()
    {
        // Never and NotSupported are the only types that need no reset.
        return(this.transactionType != 5
               && this.transactionType != 2);
    }

    /**
     * Returns a flag indicating if this method is used for a local or
     * remote-interface
     *
     * @return boolean Returns true, if this method is used for a local interface
     */
    public boolean isLocal()
    {
        return localInterface;
    }

    /**
     * Returns the name of the generated method; a remote method whose owner
     * wraps a local interface is prefixed with "__REMOTE__"
     */
    public String getMethodName()
    {
        // E.g. getName becomes __REMOTE__getName; local methods keep their name.
        if(  !this.isLocal()
           && (this.owner instanceof BeanRemoteWrapper
               ? ((BeanRemoteWrapper)this.owner).local
               : ((AbstractServerBinding)this.owner).context.local
              )
        )
        {
            return("__REMOTE__" + this.method.getName());
        }

        return this.method.getName();
    }

    protected void writeAfterInvoke()
    {
        // Don't do nothing, override this
    }

    /**
     * Override this to add more information to an exception that has
     * been thrown
     */
    public void writeCatchBody()
    {
    }

    /**
     * Same as writeRegisterTransaction with required=true, except that a RollbackException is
     * stored in methodException.
     */
    public void writeTransactionRegistration(String prefix)
    {
            this.code.append("try\n{\n");

            if(prefix.length() > 0)
                this.code.append("if(");

            this.code.append("thread.transaction.registerBean(this)");

            if(prefix.length() > 0)
            {
                this.code.append(")\n{\n").append(prefix)
                    .append("}\n");
            }
            else    this.code.append(";\n");

            this.code.append("this.transaction = thread.transaction;\n")
                     .append("}\ncatch(javax.transaction.RollbackException e)\n{\n")
                     .append("methodException = EJBUtils.get").append(this.localInterface ? "Local" : "").append("UserException(e, ").append(this.getRollbackArgument()).append(");\n")
                     .append("}\n\n");
    }

    // Loads a class by array name; unless primitive is set, its component type is returned

    static Class loadClass(String name, boolean primitive)
    {
        try
        {
            // Names are array descriptors, and with primitive false the element class is returned,
            // e.g. "[Ljava.lang.String;" gives String. The static fields cache the result on first
            // use, and a missing class surfaces as NoClassDefFoundError.
            Class clas = Class.forName(name);
            if(!primitive)
                clas = clas.getComponentType();

            return(clas);
        }
        catch(ClassNotFoundException e)
        {
            String message = e.getMessage();

            throw new NoClassDefFoundError(message);
        }
    }

    /**
     * Initialize the default field values
     */
    private final void initFields()
    {
        // Field : forceOutput

        this.forceOutput = true;
    }
}
