/*
 * Writes Java source for a class that extends RemoteLocalSession, implements a session bean's
 * remote interface, and holds the entity object given to its constructor. generateClass collects
 * the methods, writes the header, field, constructor and getLocalObject, then calls appendParts
 * for per-method code before the closing brace. For each method, generateMethod registers a
 * wrapper on entityContext and builds this class's own RemoteMethodGenerator, so one method yields
 * code on both sides.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class LocalEntityGenerator extends AbstractClassGenerator {
    public RemoteInterfaceDescriptor entityContext;
    /**
     * Caches the javax.ejb.EJBObject class, which generateMethod loads on first use.
     */
    private static Class ejbObjectClass;

    /**
     * Returns null for methods declared by EJBObject itself and when entityContext makes no
     * wrapper. Otherwise it adds the wrapper to entityContext's generators and returns a
     * RemoteMethodGenerator whose generate has already run.
     */
    public MethodGenerator generateMethod(Method method) throws CompilationException {

        Class declaringClass = method.getDeclaringClass();
        Class object = ejbObjectClass;

        if (object == null) {
            try {
                ejbObjectClass = Class.forName("javax.ejb.EJBObject");
            } catch (ClassNotFoundException ex) {
                // A missing EJB API surfaces as an Error rather than a CompilationException.
                throw new NoClassDefFoundError(ex.getMessage());
            }

            object = ejbObjectClass;
        }

        if (declaringClass == object) {
            return null;
        } else {
            MethodGenerator generator1 = this.entityContext.createMethodWrapper(method, false);

            if (generator1 != null) {
                this.entityContext.generators.add(generator1);
                MethodGenerator generator = new RemoteMethodGenerator(this, method);
                generator.generate();
                return generator;
            } else {
                return null;
            }
        }
    }

    public LocalEntityGenerator(String objectName, Class objectClass,
                                RemoteInterfaceDescriptor objectContext) {
        super(objectName, objectClass);
        this.entityContext = objectContext;
    }

    public void generateClass() throws CompilationException {
        this.collectMethods();
        // With class name X, remote name R and entity class E, this writes "public class X extends
        // com.dorbevel.server.ejb.RemoteLocalSession implements R" with a field "E entity;" set by
        // the constructor X(E entity). The javax.ejb.* import lets EJBLocalObject resolve.
        this.code.write("import javax.ejb.*;\n\npublic class " + this.getClassName() + " extends com.dorbevel.server.ejb.RemoteLocalSession implements " + this.getEntityDescriptor().getRemoteName()
                + "\n" + "{\n" + this.entityContext.getClassName() + " entity;\n" + "\n" + "public " + this.getClassName() + "(" + this.entityContext.getClassName()
                + " entity)\n" + "{\n" + "this.entity = entity;\n" + "}\n" + "\n" + "protected EJBLocalObject getLocalObject()\n" + "{\n" + "\treturn entity;\n" + "}\n" + "\n");

        this.appendParts();
        this.code.write("}\n");
    }

    /**
     * entityContext must be a StatelessSessionBeanWrapper or a StatefulSessionBeanWrapper, or a
     * ClassCastException results.
     */
    public SessionDescriptor getEntityDescriptor() {
        if (this.entityContext instanceof StatelessSessionBeanWrapper) {
            return ((StatelessSessionBeanWrapper) this.entityContext).beanInfo;
        } else {
            return ((StatefulSessionBeanWrapper) this.entityContext).beanInfo;
        }
    }
}
