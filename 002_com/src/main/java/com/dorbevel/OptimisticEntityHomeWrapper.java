/*
 * Produces the source of the home class paired with an OptimisticEntityBeanWrapper: a class
 * extending OptimisticEntityEJBHome with only a no-argument constructor, registered with the
 * owner's deployer. No home methods are wrapped, since generateMethod returns null for every
 * method.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class OptimisticEntityHomeWrapper
	extends AbstractBeanMethod
{
	private OptimisticEntityBeanWrapper	owner;
	private EntityBeanDescriptor		bean;

	public WrapperMethod generateMethod(Method method)
	{
		return null;
	}

	public OptimisticEntityHomeWrapper(OptimisticEntityBeanWrapper container)
		throws CompilationException
	{
		// Uses the local home interface when the owner is local, else the remote home interface.
		super(container, "OptimisticEntityHomeWrapper", container.local ? container.bean.getLocalHomeInterface() : container.bean.getHomeInterface());
		this.owner = container;
		this.bean = owner.bean;
		// Records the generated class name on the bean descriptor at construction, before any
		// source is produced.
		this.bean.setWrapper(getClassName());
	}

	public void generateClass()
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
"public class " + getClassName() + " extends OptimisticEntityEJBHome\n" +
"{\n" +
"" +
"public " + getClassName() + "() throws RemoteException\n" +
"{\n" +
"}\n" +
"");

		code.append("}\n");

		owner.container.addGeneratedClass(this);
	}
}
