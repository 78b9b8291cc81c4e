/*
 * Emits source for a home-interface method whose work is done by the bean's ejbHome method. The
 * generated code takes an entity context, calls the method on the bean object that context holds,
 * and then releases the context; the catch suffix nulls that variable.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 *   A home-interface user-implemented method
 */
public class HomeMethodGenerator
    extends EjbMethodGenerator
{
    protected BeanDescriptor beanContext;

    public String getCatchSuffix()
    {
        return "context = null;\n";
    }

    public HomeMethodGenerator(BeanDescriptor    beanDescriptor,
                               Method            method,
                               // Pass in implmethod name
                               String            implName,
                               boolean           local)
        throws CompilationException
    {
        // The implementation name is ejbHome plus the capitalized name, so countAll becomes
        // ejbHomeCountAll; an empty name fails at charAt(0).
        super(beanDescriptor,
              beanDescriptor.context.beanInfo,
              method,
              true, true,
              "ejbHome"+Character.toUpperCase(implName.charAt(0))+implName.substring(1),
              local);

        beanContext = beanDescriptor;
        setEnabled(false);
        enabled = false;
    }

    public String getTargetObject()
    {
        return "((" +
            beanDescriptor.getEjbClassName() +
            ")context.object)";
    }

    public void emitInvocation()
        throws CompilationException
    {
        // The local or remote context is chosen by whether a local interface exists, not by the
        // local flag.
        buffer.append("DorbevelEntityContext context = get"+(beanContext.beanInfo.getLocalInterface()!=null ? "Local" : "")+"ContextInstance(thread);\n");
        super.emitInvocation();
        buffer.append("if(context != null) releaseContextInstance(context);\n");
    }
}
