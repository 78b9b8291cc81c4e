/*
 * Base for generators of classes implementing an EJB remote or local interface. The constructor
 * checks that the interface extends javax.ejb.EJBLocalObject when local or javax.ejb.EJBObject
 * otherwise, and throws CompilationException if not. Both marker classes are loaded once and kept
 * in static fields for all later instances. Subclasses supply per-method generation and the EJB
 * descriptor; delegateName forwards list naming to the deployer.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;
import java.util.List;

public abstract class RemoteInterfaceDescriptor extends AbstractClassGenerator
{
    public EjbDeployer container;
    protected EjbModule ejbHome;
    public boolean local;
    private static Class cachedEJBLocalObjectClass;
    private static Class cachedEJBObjectClass;

    public abstract MethodGenerator generateMethod (Method m, boolean home) throws CompilationException;

    public RemoteInterfaceDescriptor (EjbDeployer container, String name, Class baseClass, boolean local) throws CompilationException
    {
        super (name, baseClass, true);

        this.container = container;
        this.ejbHome = ejbHome;
        this.local = local;

        Class wrapperClass;

        if (local)
        {
            if (cachedEJBLocalObjectClass != null)
                wrapperClass = cachedEJBLocalObjectClass;
            else
            {
                wrapperClass = loadClass ("javax.ejb.EJBLocalObject");
                cachedEJBLocalObjectClass = wrapperClass;
            }
        } else if (cachedEJBObjectClass != null)
            wrapperClass = cachedEJBObjectClass;
        else
        {
            wrapperClass = loadClass ("javax.ejb.EJBObject");
            cachedEJBObjectClass = wrapperClass;
        }

        // isAssignableFrom also accepts the marker interface itself as baseClass.
        if (!wrapperClass.isAssignableFrom (baseClass))
        {
            throw new CompilationException ("Remote interface " + baseClass.getName () + " must extend javax.ejb.EJB" + (local ? "Local" : "") + "Object");
        }
    }


    public String delegateName (List p, String n)
    {
        return container.getListName (p, n);
    }


    /**
     * A missing class is rethrown as NoClassDefFoundError, an Error, so the constructor does not
     * need to declare it.
     */
    private static Class loadClass (String clazz)
    {
        try
        {
            return Class.forName (clazz);
        }
        catch (ClassNotFoundException t)
        {
            throw new NoClassDefFoundError (t.getMessage ());
        }
    }


    public abstract EjbDescriptor createEjbDescriptor () throws CompilationException;

}
