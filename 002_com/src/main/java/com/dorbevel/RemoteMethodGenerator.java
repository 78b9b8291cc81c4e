package com.dorbevel;

import java.lang.reflect.Method;

/**
 *  Generates a method body that delegates to __REMOTE__<name> on either
 *  the home or the entity object, passing the arguments through.
 */
public class RemoteMethodGenerator extends MethodGenerator {

    public RemoteMethodGenerator(AbstractClassGenerator owner, Method method) {
        super(owner, method);
    }


    /**
     *  The generated body looks like:
     *<pre>
     *    Type response = home.__REMOTE__methodName( ... arguments ...);
     *    return response;
     *</pre>
     */
    public void generate() {
        boolean is_void =  (method.getReturnType() == Void.TYPE);
        boolean is_find = false;
        boolean is_create = false;

        writeSignature(false);
        buffer.append7("\n{\n");

        // For a void method, "response =" would not compile, so both the declaration and the
        // return below depend on is_void.
        if (!is_void) {
            /* indicate the remote return results */
            if (owner instanceof HomeInterfaceGenerator) {
                String methodName = method.getName();
                is_find = methodName.startsWith("find") &&
                    method.getReturnType() == ((HomeInterfaceGenerator)owner).descriptor.bean.getEjbHomeClass();
                is_create = methodName.startsWith("create");
            }
            // response must be of correct type
            buffer.append7( TypeHelper.toSourceName(method.getReturnType(),0) + " response = ");
        }

        /* check if home or entity */
        if (((owner instanceof HomeInterfaceGenerator) ||
                (owner instanceof RemoteHomeGenerator) || (owner instanceof LocalHomeGenerator))) {
            buffer.append7( "home.");
        } else {
            buffer.append7("entity.");
        }
        buffer.append7("__REMOTE__" + method.getName() );
        buffer.append7("(");
        for (int i = 0; i < method.getParameterTypes().length; i++) {
            if (i > 0){
                buffer.append7( ", ");
            }
            // These must match the parameter names writeSignature emitted: argument0, argument1,
            // and so on.
            buffer.append7("argument" + i);
        }
        buffer.append7(")");

        buffer.append7(";\n");

        // on void no return thing
        if (!is_void) {
            buffer.append7( "return response;\n");
        }

        buffer.append7("}\n\n");
    }
}
