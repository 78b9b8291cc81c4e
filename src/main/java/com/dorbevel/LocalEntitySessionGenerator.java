/*
 * Generates Java source for a class extending RemoteLocalSession that implements the session
 * descriptor's remote interface, holds an instance of the bean wrapper's class and returns it from
 * getLocalObject. compile gathers methods through the inherited collectMethods, then writes the
 * header, appendEntries and the closing brace. wrapMethod turns one reflected method into a
 * compiled HomeMethodGenerator and adds the bean wrapper's own generator to entityBean.entries.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.lang.reflect.Method;

public class LocalEntitySessionGenerator extends ClassMethodBinder
{
	static Class EJBObjectArrayClass;
	public BeanRemoteWrapper entityBean;

	public void compile() throws CompilationException
	{
		collectMethods();

		buffer.write("import javax.ejb.*;\n\npublic class " + getClassName() +
			" extends com.dorbevel.server.ejb.RemoteLocalSession implements " + getDescriptor().getRemoteName()+"\n{\n" +
			entityBean.getClassName() + " entity;\n\n" +
			"public " + getClassName() + "(" + entityBean.getClassName() + " entity)\n{\n" +
			"this.entity = entity;\n}\n\n"+
			"protected EJBLocalObject getLocalObject()\n{\n" +
			"	return entity;\n}\n\n");

		appendEntries();

		buffer.write("}\n");
	}

	/**
	 * entityBean must be a stateless or stateful wrapper source, otherwise the cast throws
	 * ClassCastException.
	 */
	public SessionBeanDescriptor getDescriptor()
	{
		if( entityBean instanceof StatelessSessionBeanWrapperSource )
			return ((StatelessSessionBeanWrapperSource)entityBean).beanDescriptor;
		else
			return ((StatefulSessionBeanWrapperSource)entityBean).beanDescriptor;
	}

	public MethodGenerator wrapMethod(Method m) throws CompilationException
	{
		Class owner = m.getDeclaringClass();

		// Methods declared directly on javax.ejb.EJBObject get no wrapper. The class is loaded
		// once into the static field and reused: the array name with false yields its component
		// type, EJBObject.
		if( owner == (EJBObjectArrayClass != null ? EJBObjectArrayClass : (EJBObjectArrayClass = loadClass("[Ljavax.ejb.EJBObject;", false))) )
			return null;

		MethodGenerator method = entityBean.createMethodWrapper(m, false);

		if( method != null )
		{
			entityBean.entries.add(method);

			MethodGenerator homeMethod = new HomeMethodGenerator( this, m );
			homeMethod.compile();
			return homeMethod;
		}

		return null;
	}

	static Class loadClass(String name, boolean returnType)
	{
		try
		{
			Class c = Class.forName(name);
			// With returnType false, a non-array name gives null, since getComponentType is null
			// for non-array classes; a missing class becomes an unchecked NoClassDefFoundError.
			return ( returnType ) ? ( c ) : ( c.getComponentType() );
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public LocalEntitySessionGenerator(String className, Class remoteInterface, BeanRemoteWrapper entityBean)
	{
		super(className, remoteInterface);

		this.entityBean = entityBean;
	}
}
