/*
 * Generates Java source text for a stateful session bean home's create method. The constructor
 * checks the home method's declared exceptions and return type against the bean descriptor and
 * throws a CompilationException when they do not fit. compile then writes, between the transaction
 * start and end from the base class, code that builds a session context and bean instance, wraps
 * it, calls the bean's matching method and registers the instance. writeReturn decides whether the
 * generated method returns the wrapper or its remote object.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class StatefulSessionCreateGenerator extends BeanMethodCodeGenerator {
    /**
     * Home wrapper source whose bean wrapper supplies the class names and descriptor used
     * throughout the generated text.
     */
    StatefulSessionHomeWrapperSource beanInfo;
    /**
     * Cached element classes of the two required exception types, loaded the first time a
     * generator is built.
     */
    static Class remoteExceptionClass;
    static Class createExceptionClass;

    public void compile() throws CompilationException {
        writeHeader();
        writeTransactionStart(true);

        this.code.write("StatefulSessionContext context = new ");

        // The Local context class is chosen whenever the descriptor has a local interface,
        // independent of whether this method belongs to the local home.
        if (this.beanInfo.beanWrapper.beanDescriptor.getLocalRemote() != null)
            this.code.write("Local");
        this.code.write("StatefulSessionContext();\ncontext.home = this;\n");
        this.code.write(new StringBuffer().append("context.object = new ").append(this.beanInfo.beanWrapper.beanDescriptor.getEjbClassName()).append("();\n").toString());

        // For local homes, the setObjectContext call is wrapped so any exception becomes an
        // EJBException.
        if (this.localInterface)
            this.code.write("try\n{\n");
        this.code.write("context.setObjectContext(thread);\n");
        if (this.localInterface) {
            this.code.write(new StringBuffer().append("}\ncatch(").append("Exception e)\n").append("{\n").append("throw new ").append("javax.ejb.EJBException(\"Error in setSessionContext(...)\", e);\n").append("}\n").toString());
        }

        this.code.write(new StringBuffer().append("response = new ").append(this.beanInfo.beanWrapper.getClassName()).append("(context, thread.getUser());\n").toString()
        );

        this.code.write(new StringBuffer().append("try\n{\n(").append("(").append(this.beanDescriptor.getEjbClassName()).append(")context.object).").append(this.implMethod.getName()).append('(').toString()
        );

        // Writes one argument name per parameter, the word argument followed by its index through
        // code.write(int), separated by commas.
        for (int i = 0; i < this.parameterTypes.length; i++) {
            if (i > 0) {
                this.code.write(", ");
            }
            this.code.write("argument");
            this.code.write(i);
        }

        this.code.write(");\n");

        this.code.write(new StringBuffer().append("response.").append("addToInstances();\n").toString());

        // In the generated catch, a CreateException is only stored in methodException, while any
        // other failure also marks the transaction for rollback and is logged.
        this.code.write(new StringBuffer().append("}\ncatch(Throwable t)\n{\n").append("if(!(t instanceof ").append("javax.ejb.CreateException))\n").append("{\n").append(buildSetRollbackOnly("\"Error while creating session: \" + t", "t")).append("log(t);\n}\n\n").append("methodException = t;\n").append("}\n\n").toString());

        writeTransactionEnd(true);
        writeEpilogue();
    }

    public String getReturnTypeName() {
        return this.beanInfo.beanWrapper.getClassName();
    }

    protected void writeReturn() {
        // Local homes, and remote homes without a remote object wrapper, use the base class
        // return; otherwise the generated code returns the wrapper's remote object cast to the
        // remote interface.
        if (this.localInterface) {
            super.writeReturn();
        } else if (this.beanInfo.beanWrapper.remoteObjectWrapper == null) {
            super.writeReturn();
        } else {
            this.code.write(new StringBuffer().append("return (").append(this.beanInfo.beanWrapper.beanDescriptor.getRemoteName()).append(")response.__getRemoteObject();\n").toString()
            );
        }
    }

    /**
     * Loads a class by name; with keepArray false the name is an array descriptor and its element
     * type is returned, so [Ljava.rmi.RemoteException; yields RemoteException. A missing class
     * becomes a NoClassDefFoundError.
     */
    static Class loadClass(String className, boolean keepArray)
    {
        try {
            Class loaded = Class.forName(className);
            if (!keepArray)
                loaded = loaded.getComponentType();
            return loaded;
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public StatefulSessionCreateGenerator(StatefulSessionHomeWrapperSource source, Method homeMethod, Method beanMethod, boolean local) throws CompilationException
    {
        super(source, source.beanWrapper.beanDescriptor, homeMethod, true, false, null, local);

        this.beanInfo = source;
        // Bean method the generated code calls with the home method's arguments.
        this.implMethod = beanMethod;

        this.exceptionTypes = homeMethod.getExceptionTypes();
        boolean throwsRemote = false;
        boolean throwsCreate = false;
        // A declared exception counts when it is the required class or a superclass of it, so a
        // method declaring Exception passes both checks.
        for (int index = 0; index < this.exceptionTypes.length; index++) {
            Class remoteType = remoteExceptionClass;
            if (remoteType == null) {
                remoteType = loadClass("[Ljava.rmi.RemoteException;", false);
                remoteExceptionClass = remoteType;
            }
            if (this.exceptionTypes[index].isAssignableFrom(remoteType)) {
                throwsRemote = true;
            }
            Class createType = createExceptionClass;
            if (createType == null) {
                createType = loadClass("[Ljavax.ejb.CreateException;", false);
                createExceptionClass = createType;
            }
            if (this.exceptionTypes[index].isAssignableFrom(createType)) {
                throwsCreate = true;
            }
        }
        // RemoteException is required only for remote homes, while CreateException is required for
        // both kinds.
        if (!throwsRemote && (!local)) {
            throw new CompilationException(new StringBuffer().append("Method ").append(homeMethod).append(" in class ").append(homeMethod.getDeclaringClass().getName()).append(" must throw ").append("java.rmi.RemoteException").toString());
        }

        if (!throwsCreate) {
            throw new CompilationException(new StringBuffer().append("Method ").append(homeMethod).append(" in class ").append(homeMethod.getDeclaringClass().getName()).append(" must throw ").append("javax.ejb.CreateException").toString());
        }

        // The return type must be exactly the local or remote interface class from the descriptor;
        // a subtype is rejected.
        if (homeMethod.getReturnType() != (local ? source.beanWrapper.beanDescriptor.getLocalRemote() : source.beanWrapper.beanDescriptor.getRemote()))
            throw new CompilationException(new StringBuffer().append("Method ").append(homeMethod).append(" doesnt return a ").append(local ? source.beanWrapper.beanDescriptor.getLocalRemoteName() : source.beanWrapper.beanDescriptor.getRemoteName()).toString());
    }
}
