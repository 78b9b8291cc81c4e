package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;

/*
 *  Contains useful methods common to generating code for remote
 *  methods, i.e. writeSignature()
 */
public abstract class MethodGenerator {

    protected AbstractClassGenerator owner;

    protected Method method;

    /**
     * Single output buffer per generator: writeSignature and generate append to it, and getBuffer
     * returns this same instance.
     */
    protected ByteString buffer = new ByteString(1000);
    /**
     *  The cached list of parameter types this method has
     */
    protected Class[] parameterTypes;

    /**
     *  The cached list of exception types this method declares
     */
    protected Class[] exceptionTypes;

    /**
     * Resolved from the reflected method on each call; subclasses may override to emit a different
     * name.
     */
    public String getMethodName() {
        return method.getName();
    }
    
    
    public MethodGenerator(AbstractClassGenerator owner, Method method) {
        this.owner = owner;
        this.method = method;
        // Read once here; writeSignature uses these cached arrays rather than asking the method
        // again.
        this.parameterTypes = method.getParameterTypes();
        this.exceptionTypes = method.getExceptionTypes();
    }

    public abstract void generate()
        throws CompilationException;


    /**
     *   Checks whether the exception check is thrown by this method.
     *
     */
    public void checkThrows(Class check)
        throws CompilationException
    {
        // Passes when a declared exception is check itself or a superclass of it, so declaring
        // Exception satisfies a check for RemoteException.
        Class[] exceptions = method.getExceptionTypes();

        if (exceptions != null) {
            for (int i=0; i<exceptions.length; i++) {
                if (exceptions[i].isAssignableFrom(check)) return;
            }
        }
        throw new CompilationException("Method "+method+" must throw "+
                TypeHelper.toSourceName(check,0));
    }
    
    /**
     *  Write out method signature for this method e.g.
     *  public void create(String argument0) throws java.rmi.RemoteException
     */
    public void writeSignature( boolean synchronize ) {
        /* emit public modifier */
        buffer.append7("\npublic ");

        if ( synchronize )
            buffer.append7("synchronized ");

        /* emit return type */
        buffer.append7( TypeHelper.toSourceName(method.getReturnType(),0) );

        /* emit method name */
        buffer.append5(' ');
        buffer.append7( getMethodName() );
        buffer.append5('(');

        /* emit parameter types */
        for (int i=0; i< parameterTypes.length; i++) {
            if (i>0) {
                buffer.append7( ", " );
            }
            /* write out type */
            buffer.append7( TypeHelper.toSourceName( parameterTypes[i], 0 ));
            buffer.append7(" argument");
            // Parameters are named by position: argument0, argument1, and so on.
            // RemoteMethodGenerator forwards calls using exactly these names.
            buffer.append2( i );
        }

        /* exception types */
        if (exceptionTypes.length > 0) {
            buffer.append7( ") throws " );
            for (int i=0; i< exceptionTypes.length; i++) {
                if (i>0) {
                    buffer.append7( ", " );
                }
                buffer.append7( exceptionTypes[i].getName() );
            }
        } else {
            buffer.append7(")");
        }
    }

    public ByteString getBuffer() {
        return buffer;
    }
}
