/*
 * Generates Java source for an entity EJB object class that wraps a bean's local or remote
 * interface, and builds a matching home class through OptimisticEntityHomeWrapper. generateClass
 * writes imports and a class extending OptimisticEntityEJBObject, lets collectMethods add the
 * methods, then generates the home class and registers this class with the deployer.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class OptimisticEntityBeanWrapper
	extends AbstractEjbWrapper
{
	protected EntityBeanDescriptor			bean;
	protected OptimisticEntityHomeWrapper		homeWrapper;

	public WrapperMethod generateMethod(Method method)
		throws CompilationException
	{
		return getMethodWrapper(method, local);
	}

	/**
	 * Picks EJBLocalObject or EJBObject from the local argument, loading it once; methods declared
	 * there get null, all others an OptimisticMethod built with this wrapper's own local flag.
	 */
	public WrapperMethod getMethodWrapper(Method method, boolean local)
		throws CompilationException
	{
		Class c = method.getDeclaringClass();
		Class skip;

		if (local)
		{
			if (ejbLocalObjectClass != null)
				skip = ejbLocalObjectClass;
			else
				skip = ejbLocalObjectClass = loadClass("javax.ejb.EJBLocalObject");
		}
		else
		{
			if (ejbObjectClass != null)
				skip = ejbObjectClass;
			else
				skip = ejbObjectClass = loadClass("javax.ejb.EJBObject");
		}

		// Methods declared by the EJB object interface itself are not wrapped
		if (c == skip)
			return null;
		else
			return new OptimisticMethod(this, method, method.getName(), this.local);
	}

  /**
   * Loaded lazily on first use and shared by all instances.
   */
  private static Class ejbLocalObjectClass;
  private static Class ejbObjectClass;

	public OptimisticEntityBeanWrapper(EjbDeployer container, EntityBeanDescriptor beanBelonging, boolean local)
		throws CompilationException
	{
		// The wrapped interface is the bean's local interface when local is true, else its remote
		// class.
		super(container, "OptimisticEntityBeanWrapper", local ? beanBelonging.getLocalInterface() : beanBelonging.getRemoteClass(), local);

		System.out.println("Optimistic compilation...");

		this.bean = beanBelonging;
		// Must follow the bean assignment, because the home wrapper's constructor reads bean from
		// this object.
		this.homeWrapper = new OptimisticEntityHomeWrapper(this);
	}

	public void generateClass()
		throws CompilationException
	{
		code.append(
"import java.rmi.RemoteException;\n" +
"import java.sql.*;\n" +
"import com.dorbevel.server.*;\n" +
"import com.dorbevel.server.ejb.*;\n" +
"import com.dorbevel.server.ejb.optimistic.*;\n" +
"\n" +
"");

		code.append(
"public class " + getClassName() + " extends OptimisticEntityEJBObject\n" +
"{\n" +
"");

		collectMethods();

		code.append("}\n");

		// The home class is generated only after this class's source is closed, and each is
		// registered with the deployer separately.
		homeWrapper.generateClass();
		container.addGeneratedClass(this);
	}

	private static Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException e)
		{
			// A missing EJB API class surfaces as an Error, not as a CompilationException.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public EjbDescriptor getEntityBean()
	{
		return bean;
	}
}
