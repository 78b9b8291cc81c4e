/*
 * Writes source for a home class that extends RemoteLocalSessionEJBHome and implements a stateless
 * bean's home interface around the home wrapper. generateMethod skips methods declared by
 * javax.ejb.EJBHome, registers a wrapper with context.homeWrapper for the rest, and returns this
 * class's generator. generateClass writes the header, field and constructor, then appendParts adds
 * the method code.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class LocalHomeGenerator extends AbstractClassGenerator {
    public StatelessSessionBeanWrapper context;
    /**
     * Caches the javax.ejb.EJBHome class, which generateMethod loads on first use.
     */
    private static Class ejbHomeClass;

    /**
     * Returns null for EJBHome's own methods and when the home wrapper makes no wrapper; otherwise
     * it returns a RemoteMethodGenerator that has already generated.
     */
    public MethodGenerator generateMethod(Method method) throws CompilationException {
        Class declaringClass = method.getDeclaringClass();
        Class object = ejbHomeClass;

        if (object == null) {
            try {
                ejbHomeClass = Class.forName("javax.ejb.EJBHome");
            } catch (ClassNotFoundException ex) {
                throw new NoClassDefFoundError(ex.getMessage());
            }

            object = ejbHomeClass;
        }

        if (declaringClass == object) {
            return null;
        } else {
            MethodGenerator generator1 = this.context.homeWrapper.createMethodWrapper(method, false);

            if (generator1 != null) {
                this.context.homeWrapper.generators.add(generator1);
                MethodGenerator generator = new RemoteMethodGenerator(this, method);
                generator.generate();
                return generator;
            } else {
                return null;
            }
        }
    }

    public LocalHomeGenerator(String objectName, Class objectClass,
                              StatelessSessionBeanWrapper objectContext) {
        super(objectName, objectClass);
        this.context = objectContext;
    }

    public void generateClass() throws CompilationException {
        this.code.write("public class " + this.getClassName() + " extends com.dorbevel.server.ejb.RemoteLocalSessionEJBHome implements " + this.context.beanInfo.getHomeName() + "\n" + "{\n"
                + "\t" + this.context.homeWrapper.getClassName() + " home;\n" + "\n");

        // The generated constructor hands the home to super and also keeps it in the field typed
        // as the wrapper class.
        code.write(this.getClassName()
                             + "("
                             + this.context.homeWrapper.getClassName()
                             + " home)\n" + "{\n" + "super(home);\n" + "this.home = home;\n" + "}\n" + "\n");

        this.appendParts();
        this.code.write("}\n");
    }

}
