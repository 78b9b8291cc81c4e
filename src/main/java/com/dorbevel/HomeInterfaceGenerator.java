/*
 * Generates the source of a home class that extends RemoteLocalEntityEJBHome, implements the
 * bean's home interface and holds the generated home wrapper it delegates to. compile writes the
 * class header and constructor, adds a method for the wrapper's alternate primary key method, and
 * closes the class after appendEntries. wrapMethod skips methods declared by EJBHome. For any
 * other method it has the home wrapper build its own method, records that method in the wrapper's
 * entries, and returns a compiled HomeMethodGenerator for this class.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class HomeInterfaceGenerator extends ClassMethodBinder
{
	public EntityBeanWrapperGenerator homeDescriptor;
	static Class cachedEJBHomeArrayClass;

	public HomeInterfaceGenerator(String cMName, Class implementing, EntityBeanWrapperGenerator homeDescr)
	{
		super(cMName, implementing);

		homeDescriptor = homeDescr;
	}

	public void compile() throws CompilationException
	{
		buffer.write("public class "+getClassName()+
			" extends com.dorbevel.server.ejb.RemoteLocalEntityEJBHome implements "+homeDescriptor.descriptor.getHomeName()+"\n{\n"+
			homeDescriptor.homeWrapper.getClassName()+" home;\n\n");

    buffer.write(getClassName()+"("+homeDescriptor.homeWrapper.getClassName()+" home)\n{\nsuper(home);\nthis.home = home;\n}\n\n");

		MethodGenerator methodGenerator = new HomeMethodGenerator(this, homeDescriptor.homeWrapper.alternatePrimaryKeyMethod);
		methodGenerator.compile();
		entries.add(methodGenerator);

		appendEntries();
		buffer.write("}\n");
	}

	public MethodGenerator wrapMethod(Method method) throws CompilationException
	{
		Class clazz = method.getDeclaringClass();

		// Methods declared by javax.ejb.EJBHome itself return null, so no method is generated for
		// them.
		if(clazz == (cachedEJBHomeArrayClass != null ? cachedEJBHomeArrayClass
				: (cachedEJBHomeArrayClass = loadClass("[Ljavax.ejb.EJBHome;",false))
			))
			return null;

		MethodGenerator wrapper = homeDescriptor.homeWrapper.createMethodWrapper(
			method, false);

		if(wrapper != null)
		{
			homeDescriptor.homeWrapper.entries.add(wrapper);

			MethodGenerator homeMethodgenerator = new HomeMethodGenerator(this, method);
			homeMethodgenerator.compile();
			return homeMethodgenerator;
		}

		return null;
	}

	// Loads a class by its array name and, unless asked otherwise, returns the element type
	static Class loadClass(String className, boolean keepArrayClass)
	{
		try
		{
			Class clazz = Class.forName(className);

			// getComponentType turns the loaded array class, such as that of javax.ejb.EJBHome,
			// into its element class.
			if(!keepArrayClass)
				clazz = clazz.getComponentType();

			return clazz;
		}
		catch(ClassNotFoundException e)
		{
			String message = e.getMessage();
			throw new NoClassDefFoundError(message);
		}
	}
}
