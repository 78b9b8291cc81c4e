/*
 * Generates source for a class extending RemoteLocalSessionEJBHome that implements the stateful
 * session bean's home interface and keeps the home wrapper instance, passing it to super as well.
 * Each home method is wrapped twice: once by the home wrapper, whose generator is added to its
 * entries, and once by a HomeMethodGenerator that is compiled and returned to the caller.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class RemoteLocalHomeGenerator extends ClassMethodBinder
{
	static Class EJBHomeArrayClass;

	public StatefulSessionBeanWrapperSource sessionBean;

	public void compile() throws CompilationException
	{
		buffer.write("public class " + getClassName() + " extends"
				   + " com.dorbevel.server.ejb.RemoteLocalSessionEJBHome implements "
				   + sessionBean.beanDescriptor.getHomeName()+ "\n{\n\t"
				   + sessionBean.homeWrapper.getClassName() + " home;\n\n");

		buffer.write(getClassName() + '(' + sessionBean.homeWrapper.getClassName()
				  + " home)\n{\nsuper(home);\nthis.home = home;\n}\n\n");

		appendEntries();

		buffer.write("}\n");
	}

	public MethodGenerator wrapMethod(Method m) throws CompilationException
	{
		Class owner = m.getDeclaringClass();

		// Methods declared on javax.ejb.EJBHome itself are skipped with null; that class is
		// resolved once from its array name and cached in the static field.
		if( owner == (EJBHomeArrayClass != null ? EJBHomeArrayClass : (EJBHomeArrayClass = loadClass ("[Ljavax.ejb.EJBHome;", false))) )
			return null;

		MethodGenerator method = sessionBean.homeWrapper.createMethodWrapper(m, false);

		if( method != null )
		{
			sessionBean.homeWrapper.entries.add( method );

			MethodGenerator homeMethod = new HomeMethodGenerator( this, m );
			homeMethod.compile();
			return homeMethod;
		}
		else
			return null;
	}

	static Class loadClass(String name, boolean returnType)
	{
		try
		{
			Class c = Class.forName(name);
			return ( returnType ) ? ( c ) : ( c.getComponentType() );
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public RemoteLocalHomeGenerator(String className, Class remoteInterface, StatefulSessionBeanWrapperSource sessionBean)
	{
		super(className, remoteInterface);

		this.sessionBean = sessionBean;
	}
}
