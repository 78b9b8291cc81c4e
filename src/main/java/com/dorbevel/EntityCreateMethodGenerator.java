/*
 * Generates the Java source of one entity home create method. The constructor checks that the home
 * create method and the bean's ejbCreate fit the descriptor. compile() then writes code that
 * builds a new bean instance, calls ejbCreate and derives the primary key. The same code registers
 * the instance while rejecting duplicates, inserts the row for container persistence, calls the
 * matching ejbPostCreate and hands the entity to the current transaction. The emitted text uses
 * names such as thread, response, instances and methodException that it never declares itself, so
 * it relies on the code written by writeHeader and writeTransactionStart before it and closed by
 * writeTransactionEnd and writeEpilogue after it.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Method;
import java.util.Set;

public class EntityCreateMethodGenerator extends BeanMethodCodeGenerator
{
	/**
	 * The bean's ejbCreate method; its name and parameter types drive both the generated call and
	 * the ejbPostCreate lookup.
	 */
	Method createMethod;
	EntityHomeWrapper beanInfo;
	/**
	 * Exceptions declared by the home create method, checked in the constructor.
	 */
	Class[] exceptionTypes;
	/**
	 * Exceptions the generated catch passes on without marking rollback; compile fills it from
	 * ejbCreate's declarations only while it is still null.
	 */
	Class[] methodExceptionTypes;
	/**
	 * The part of the home method name after "create": "createByName" gives "ByName", used to find
	 * ejbPostCreateByName, while plain create gives "".
	 */
	String createSuffix;
	EntityBeanSourceWriter jdbcGenerator;
	/**
	 * Element classes resolved by loadClass on first use and then shared by all instances of this
	 * generator.
	 */
	static Class cachedRemoteExceptionClass;
	static Class cachedCreateExceptionClass;
	static Class cachedObjectArrayClass;

	public EntityCreateMethodGenerator(EntityBeanSourceWriter jdbcGen,
		EntityHomeWrapper origin, Method method, Method ejbCreateMethod,
		boolean local) throws CompilationException 
	{
		super(origin,origin.compilation.getBeanDescriptor(),method,true,true,null,local);
		jdbcGenerator = jdbcGen;
		beanInfo = origin;
		createMethod = ejbCreateMethod;
		forceOutput = false;

		// Only the length is compared, since home create names start with "create". The else
		// branch assigns the literal "" because compile tests the suffix with ==.
		if(method.getName().length() != "create".length())
			createSuffix = method.getName().substring("create".length());
		else
			createSuffix = "";

		exceptionTypes = method.getExceptionTypes();

		boolean rmiExceptionPresent = false;
		boolean createExceptionPresent = false;

		// The declared type is the receiver of isAssignableFrom, so a declared supertype such as
		// java.lang.Exception also satisfies the RemoteException or CreateException requirement.
		for(int i=0;i<exceptionTypes.length;i++)
		{
			if((exceptionTypes[i].isAssignableFrom(cachedRemoteExceptionClass != null
				? cachedRemoteExceptionClass : (cachedRemoteExceptionClass = loadClass("[Ljava.rmi.RemoteException;",false)))
				))
				rmiExceptionPresent=true;

			if((exceptionTypes[i].isAssignableFrom(cachedCreateExceptionClass != null
				? cachedCreateExceptionClass : (cachedCreateExceptionClass = loadClass("[Ljavax.ejb.CreateException;",false)))
				))
				createExceptionPresent=true;
		}

		// Remote homes must declare RemoteException, and every home create method must declare
		// CreateException.
		if(!rmiExceptionPresent && !local)
			throw new CompilationException("Method "+method+" in class "+method.getDeclaringClass().getName()+" must throw java.rmi.RemoteException");

		if(!createExceptionPresent)
			throw new CompilationException("Method "+method+" in class "+method.getDeclaringClass().getName()+" must throw javax.ejb.CreateException");

		// The return type must be exactly the local or remote component interface class, compared
		// by identity.
		if(method.getReturnType() != (isLocal() ? beanInfo.compilation.descriptor.getLocalRemote()
			: beanInfo.compilation.descriptor.getRemote())
			)
			throw new CompilationException("Method "+method+" doesnt return a "+(isLocal()
				? beanInfo.compilation.descriptor.getLocalRemoteName()
				: beanInfo.compilation.descriptor.getRemoteName()));

		// ejbCreate must return exactly the primary key class, or java.lang.Object when the
		// descriptor marks the key as an object key.
		if(
			ejbCreateMethod.getReturnType() != beanInfo.compilation.descriptor.getPrimaryKeyClass()
			&& (
				!beanInfo.compilation.descriptor.isPrimaryKeyObject()
				|| ejbCreateMethod.getReturnType() != (cachedObjectArrayClass != null ? cachedObjectArrayClass :
					(cachedObjectArrayClass = loadClass("[Ljava.lang.Object;",false))
					)
				)
			)
			throw new CompilationException("Method "+ejbCreateMethod+" doesnt return a "+beanInfo.compilation.descriptor.getPrimaryKeyClassName());
	}

	/**
	 * Writes the whole method in one pass. The emitted try, catch and finally blocks open in one
	 * write call and close in later ones, so the order of the writes below must be kept for the
	 * braces to balance.
	 */
	public void compile() throws CompilationException
	{
		EntityBeanDescriptor descriptor = beanInfo.compilation.descriptor;

		// For container persistence the select and update SQL appear as comments at the top of the
		// generated method.
		if(beanInfo.compilation.descriptor.isContainerPersistence())
		{
			code.write("//"+beanInfo.compilation.objectWrapper.sqlGenerator.getSelectStatement(true)+"\n");
			code.write("//"+beanInfo.compilation.objectWrapper.sqlGenerator.getUpdateStatement(true)+"\n");
		}

		writeHeader();

		writeTransactionStart(true);

		if(beanInfo.compilation.descriptor.isContainerPersistence())
		{
			// Outside a transaction the generated code takes its own connection from the data
			// source container; inside one it shares the transaction's connection. This is why
			// later code releases or closes the connection only when thread.transaction is null.
			code.write("DataSourceConnection connection = " +
				"thread.transaction == null ? dataSourceContainer.get"+(isLocal() ? "Local" : "")+"Connection()" +
				" : thread.transaction.get"+(isLocal() ? "Local" : "")+"Connection(this.dataSourceContainer);\n\n");
		}

		beanInfo.compilation.descriptor.getEjbClass();

		code.write("try\n{\n");

		code.write("DorbevelEntityContext context = getContextInstance(thread);\n");
		// The new instance's call is started with the bean's call timeout, and context.wrapper is
		// cleared while ejbCreate runs; the finally written after the call sets it back to
		// response.
		code.write("response ="+" new "+beanInfo.compilation.getClassName()+"(context, true);\n"+
			"response.startCall"+(isLocal() ? "Local" : "")+"(thread, "+beanDescriptor.getCallTimeout()+"l, true);\n"+
			"response.transaction = thread.transaction;\n"+
			"context.wrapper = null;\n\n"
			);

		code.write("");

		// With bean-managed persistence ejbCreate returns the key itself, so the generated code
		// stores it in a local.
		if(!descriptor.isContainerPersistence())
		{
			code.write(descriptor.getPrimaryKeyClassName());
			code.write(" primaryKey;\n");
		}

		code.write("try\n{\n"+(!descriptor.isContainerPersistence() ? "primaryKey = " : "")+
			"response.object."+createMethod.getName()+"(");

		writeArguments(code);

		code.write(");\n"+
			"}\n"+
			"finally\n{\n"+
				"context.wrapper = response;\n"+
			"}\n\n");

		if(!descriptor.isContainerPersistence())
		{
			code.write("response.primaryKey = primaryKey;\n");
		}
		else
		{
			// Container-managed keys come in three styles. A single key field is converted to the
			// key class. Compound keys have each property field copied into a response.__ field.
			// Object keys are numbered by the identity generator as a Long.
			if(descriptor.getPrimaryKeyField() != null)
				code.write("response.primaryKey = "+ReflectionCodeUtils.convertExpression(
					"response.object."+descriptor.getPrimaryKeyField(),
					descriptor.getManagedField().getType(),
					descriptor.getPrimaryKeyClass())+";\n");
			else if(!descriptor.isPrimaryKeyObject())
			{
				for(ContainerManagedField field : (Set<ContainerManagedField>)beanInfo.compilation.descriptor.getManagedField().getPropertyFields())
					code.write("response.__"+field.getName()+" = response.object."+field.getName()+";\n");
			}
			else
			{
				code.write("response.primaryKey = new java.lang.Long(this.getIdentityGenerator().getNext());\n");
			}
		}

		// imIt turns true once response is registered in instances. wasCreatedOK stays false until
		// creation completes, and the later finally uses it to unregister an instance that was
		// registered but failed.
		code.write("boolean wasCreatedOK = false;\n" +
			"boolean imIt = false;\n"
			);

		if(!beanInfo.compilation.descriptor.isContainerPersistence())
		{
			code.write("if(response.primaryKey == null) throw new EJBException(\"ejbCreate() returned null\");\n");
		}

		// Emitted duplicate check: under the instances lock, a free key registers response.
		// Otherwise the existing instance is started and checked again under the lock, since it
		// may have been removed in between; in that case other is set to null and the loop
		// retries.
		code.write(
			"try\n"+
			"{\n"+
				"while(!imIt)\n"+
				"{\n" +
					beanInfo.compilation.getClassName()+
					" other;\n" +
					"synchronized(instances)\n" +
					"{\n" +
						"other = ("+beanInfo.compilation.getClassName()+")instances.get(response);\n"+
						"if(other == null)\n" +
						"{\n" +
							"addInstance(response);\n" +
							"imIt = true;\n"+
							"break;\n"+
						"}\n"+
					"}\n"+
					"\n" +
					"if(other != null)\n"+
					"{\n"+
						"boolean otherReentrant = other.startCall"+(isLocal() ? "Local" : "")+"(thread, 90000l, true);\n" +
						"try\n"+
						"{\n"+
							"synchronized(instances)\n" +
							"{\n" +
								"if(instances.get(other) != other)\n" +
								"{\n" +
									"other.endCall"+(isLocal() ? "Local" : "")+"(otherReentrant);\n" +
									"other = null;\n"+
								"}\n" +
								"else\n" +
								"{\n"
		);

		// With exclusive write access and a validity timeout, an expired cached instance is
		// evicted rather than reported, and the loop then retries the registration. In every other
		// case a DuplicateKeyException is stored and the loop ends.
		if(beanInfo.descriptor.isExclusiveWriteAccess() && beanInfo.descriptor.getValidityTimeout() > 0)
			code.write("if(other.validityCheck < other.getCurrentTime())\n" +
				"{\n" +
					"other.removeFromCache"+(localInterface ? "Local" : "")+"(false, false);\n" +
				"}\n" +
				"else\n" +
				"{\n");

		code.write(	"response.releaseContext(false);\n" +
								"methodException = new DuplicateKeyException(\"Entity already exists\");\n" +
								"break;\n}\n");

		if(beanInfo.descriptor.isExclusiveWriteAccess() && beanInfo.descriptor.getValidityTimeout() > 0)
			code.write("}\n");

		code.write("}\n"+
							"}\n"+
							"finally\n" +
							"{\n" +
								"if(other != null) other.endCall"+(isLocal() ? "Local" : "")+"(otherReentrant);\n" +
							"}\n" +
						"}\n" +
					"}\n" +
				"if(methodException == null)\n" +
				"{\n");

		// Container persistence also checks the database: a select by key that returns a row
		// yields DuplicateKeyException; otherwise the insert is executed.
		if(beanInfo.compilation.descriptor.isContainerPersistence())
		{
			code.write("java.sql.PreparedStatement findStatement = " +
				"connection.getCustomStatement(\""+beanInfo.compilation.objectWrapper.sqlGenerator.getSelectStatement(true, true)+"\");\n"
				);
			NameTable nameTable = new NameTable();

			// Single-field and object keys bind response.primaryKey converted to the managed
			// field's type, while compound keys bind each property field taken from the bean.
			if(beanInfo.compilation.descriptor.getPrimaryKeyField() != null
				|| beanInfo.compilation.descriptor.isPrimaryKeyObject())
			{
				ContainerManagedField field = beanInfo.compilation.descriptor.getManagedField();

				beanInfo.compilation.objectWrapper.sqlGenerator.appendFieldBinding(code, true,
					"findStatement", field.getType(), nameTable,
					ReflectionCodeUtils.convertExpression("response.primaryKey",
						descriptor.getPrimaryKeyClass(), field.getType()),
					field, "context", true);
			}
			else
			{
				for(ContainerManagedField field : (Set<ContainerManagedField>)beanInfo.compilation.getEntityDescriptor().getManagedField().getPropertyFields())
				{
					jdbcGenerator.sqlGenerator.appendFieldBinding(code, true,
						"findStatement", field.getType(), nameTable, "response.object."+field.getName(),
						field, "context", true);
				}
			}

			code.write("java.sql.ResultSet set = "+
				"findStatement.executeQuery();\n"+
				"if(set.next())\n"+
				"{\n"+
					"set.close();\n"+
					"methodException = new javax.ejb.DuplicateKeyException(\"Entity already exists\");\n"+
				"}\n"+
				"else\n"+
				"{\n"+
					"set.close();\n\n"+
					"PreparedStatement statement = "+
					"connection.getCustomStatement(\""+jdbcGenerator.sqlGenerator.getInsertStatement(true, true)+"\");\n");

			// The insert takes the key from the bean fields, from response.primaryKey or from the
			// response.__ copies, matching how the key was derived earlier.
			if(beanInfo.compilation.descriptor.getPrimaryKeyField() != null)
				jdbcGenerator.sqlGenerator.generateFieldCode(beanInfo.compilation.container.getApplicationContext(), code, true, "statement",
					"response.object.", "response.object.", "context", true, true, null, null);
			else if(beanInfo.compilation.descriptor.isPrimaryKeyObject())
				jdbcGenerator.sqlGenerator.generateFieldCode(beanInfo.compilation.container.getApplicationContext(), code, true, "statement",
					"response.object.", "response.primaryKey", "context", true, true, null, null);
			else
				jdbcGenerator.sqlGenerator.generateFieldCode(beanInfo.compilation.container.getApplicationContext(), code, true, "statement",
					"response.object.", "response.__", "context", true, true, null, null);

			code.write(	"statement.executeUpdate();\n"+
				"}\n\n");
		}

		// Bean-managed creation is complete at this point; container-managed creation succeeds
		// only if no duplicate was found.
		code.write("wasCreatedOK = "+(beanInfo.compilation.descriptor.isContainerPersistence() ? "methodException == null" : "true")+';');

		code.write(	"\n"+
							"}\n"+
						"}\n"+
						"finally\n"+
						"{\n"+
							"if(!wasCreatedOK && imIt)\n" +
							"{\n" +
								"synchronized(instances)\n" +
								"{\n" +
									"removeInstance(response);\n" +
								"}\n" +
								"response.transaction = null;\n"+
								"response.releaseContext(false);\n"+
							"}\n" +
						"}\n\n"
						);

		// Looked up at generation time: an ejbPostCreate with the same suffix and parameter types
		// must exist on the bean class, or compilation fails.
		Method postCreateMethod;
		Class[] ejbPostCreateExceptions;
		try
		{
			postCreateMethod = descriptor.getEjbClass().getMethod(
				createSuffix == "" ? "ejbPostCreate" : "ejbPostCreate"+createSuffix,
					createMethod.getParameterTypes());

			ejbPostCreateExceptions = postCreateMethod.getExceptionTypes();
		}
		catch(NoSuchMethodException e)
		{
			throw new CompilationException("No matching ejbPostCreate"+createSuffix+"(...) for "+createMethod+" found");
		}

		// Closes the try opened right after the connection setup.
		code.write(	"}\n"
		);

		if(beanInfo.compilation.descriptor.isContainerPersistence())
		{
			// A database error marks the transaction rollback-only, is logged, becomes a
			// CreateException and closes the connection when no transaction owns it.
			code.write(	"catch(java.sql.SQLException e)\n"+
				"{\n"+
				buildSetRollbackOnly("\"Database error: \" + e", "e")+
				"this.log(e);\n" +
				"response.releaseContext(false);\n" +
				"methodException = new javax.ejb.CreateException(\"Error creating EntityBean: \" + e.getMessage());\n" +
				"if(thread.transaction == null)\n"+
				"{\n"+
					"connection.close(true);\n" +
					"connection = null;\n"+
				"}\n" +
				"}\n");
		}

		code.write( "catch(Throwable t)\n"+
			"{\n");

		if(methodExceptionTypes == null)
			methodExceptionTypes = createMethod.getExceptionTypes();

		// Exceptions declared by ejbCreate are passed through without rollback, and any other
		// Throwable marks rollback. For CreateException and java.io.IOException the test reads !(t
		// instanceof javax.ejb.CreateException) && !(t instanceof java.io.IOException).
		if(methodExceptionTypes != null && methodExceptionTypes.length > 0)
		{
			code.write("if(");

			for(int i=0;i<methodExceptionTypes.length;i++)
			{
				if(i > 0)
					code.write(" && ");

				code.write("!(t instanceof "+methodExceptionTypes[i].getName()+')');
			}

			code.write(")\n{\n");
		}

		code.write(
			buildSetRollbackOnly("\"Error in ejbCreate: \" + t", "t") 
		);

		if(methodExceptionTypes != null && methodExceptionTypes.length > 0)
			code.write("}\n");

		code.write(
			"\n"+
			"methodException = t;\n"+
			"}\n"+
			"finally\n"+
			"{\n"+
			"}\n\n");

		// For container persistence a try wraps the post-create part; its finally closes a
		// connection that is still held outside a transaction.
		if(beanInfo.descriptor.isContainerPersistence())
			code.write("try\n"+
					"{\n");

		// postCreate...

		code.write(
			"if(methodException == null)\n"+
			"{\n"+
				"try\n"+
				"{\n"
		);

		// ejbPostCreate is called only when its body is not empty, and its declared exceptions are
		// validated first.
		if(!beanInfo.compilation.hasEmptyBody(
			createSuffix == "" ? EntityBeanWrapperGenerator.postCreateMethodName
				: new ByteString("ejbPostCreate"+createSuffix),
			new ByteString(ReflectionCodeUtils.methodDescriptor(createMethod.getParameterTypes(),
				void.class))
			))
		{
			boolean createRMIExceptionPresent = false;
			for(int i=0;i<ejbPostCreateExceptions.length;i++)
			{
				// An exception that isDeclaredExceptionWith rejects is allowed only if it is a
				// RemoteException subtype, and even then not for CMP 2.x beans.
				if(!isDeclaredExceptionWith(ejbPostCreateExceptions[i], true, true) )
				{
					if((cachedRemoteExceptionClass != null
						? cachedRemoteExceptionClass : (cachedRemoteExceptionClass = loadClass("[Ljava.rmi.RemoteException;",false))
						).isAssignableFrom(ejbPostCreateExceptions[i]))
					{
						createRMIExceptionPresent = true;
						if(beanInfo.compilation.descriptor.isContainerPersistence()
							&& beanInfo.compilation.descriptor.isCmp2Persistent())
						{
							throw new CompilationException("Can not throw java.rmi.RemoteException from an "+
								"ejbPostCreate method with EJB 2.0 persistence (CMP 2.x), see chapter 10.6.5"+
								" of the EJB 2.0 specification");
						}
					}
					else
						throw new CompilationException("Can not throw "+
							ejbPostCreateExceptions[i].getName()+
							" from "+postCreateMethod+
							", it is not an exception thrown by the home interface create method");
				}
			}

			// For local interfaces a RemoteException from ejbPostCreate is wrapped into an EJBException
			if(createRMIExceptionPresent && localInterface)
 				code.write("try\n{\n");

			code.write("response.object."+
				"ejbPostCreate"+(createSuffix != "" ? createSuffix : "")+
				"(");

			writeArguments(code);

			code.write(");\n");

 			if(createRMIExceptionPresent && localInterface)
			{
				code.write("}\n"+
					"catch(java.rmi.RemoteException e)\n"+
					"{\n"+
						"throw new javax.ejb.EJBException(e);\n"+
					"}\n");
			}
		}

		// Outside a transaction the connection is released after a successful create; the else
		// branch below closes it when creation failed.
		if(beanInfo.descriptor.isContainerPersistence())
			code.write("\n"+
				"if(thread.transaction == null)\n"+
				"{\n"+
					""+
					"connection.release();\n"+
					"connection = null;\n"+
				"}\n");

		// Inside a transaction the entity is handed to it. A rolled-back transaction undoes the new
		// entry and surfaces as EJBException for local calls and as OrionRemoteException for remote
		// ones.
		code.write("\n"+
			"if(thread.transaction != null)\n"+
			"{\n"+
				"try\n" +
				"{\n" +
					"response.transaction = thread.transaction;\n" +
					"thread.transaction.addCreatedEntity(response);\n" +
				"}\n" +
				"catch(javax.transaction.RollbackException e)\n" +
				"{\n" +
					"synchronized(instances)\n{\nremoveInstance(response);\n}\n" +
					"response.releaseContext(false);\n" +
					"methodException = new "+(isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException")+"(\"Transaction was rolled back: \" + e.getMessage());\n" +
				"}\n"+
			"}\n"+
		"}\n"+
		"finally\n"+
		"{\n" +
			"if(methodException != null) response.transaction = null;\n"+
		"}\n"+
		"}\n");

		if(beanInfo.compilation.descriptor.isContainerPersistence())
			code.write("else if(thread.transaction == null)\n" +
				"{\n"+
				"if(connection != null)\n"+
				"{\n"+
					"connection.close(true);\n" +
					"connection = null;\n"+
				"}\n"+
				"}\n");

		if(beanInfo.compilation.descriptor.isContainerPersistence())
			code.write("}\n"+
				"finally\n"+
				"{\n"+
					"if(connection != null && thread.transaction == null)\n"+
					"{\n"+
						"connection.close(true);\n" +
						"connection = null;\n"+
					"}\n"+
				"}\n");

		// The transaction end and the epilogue close the structure opened by the header and the
		// transaction start.
		writeTransactionEnd(true);
		writeEpilogue();
	}

	public String getReturnTypeName()
	{
		return beanInfo.compilation.getClassName();
	}

	protected void writeReturn()
	{
		// When a remote home is generated for a bean compiled as local, the remote object behind
		// response is returned, cast to the remote interface; otherwise the base class writes the
		// return.
		if(!localInterface && beanInfo.compilation.local)
		{
			code.write("return ("+beanInfo.compilation.descriptor.getRemoteName()+")response.__getRemoteObject();\n");
		}
		else
		{
			super.writeReturn();
		}
	}

	/**
	 * Emits one name per parameter, separated by commas: two parameters give "argument0,
	 * argument1", and none gives nothing.
	 */
	protected void writeArguments(ByteString txt)
	{
		for(int i=0;i<parameterTypes.length;i++)
		{
			if(i > 0)
				code.write(", ");

			code.write("argument");
			code.write(i);
		}
	}

	protected void writeAfterCall()
	{
		// Whenever response is non-null, its call is ended. Before that, without exclusive write
		// access and outside a transaction, it is evicted from the cache if it has a key and is
		// still the mapped instance.
		code.write("if(response != null)\n" +
			"{\n");

		if(!((EntityBeanDescriptor)beanDescriptor).isExclusiveWriteAccess())
		{
			code.write("if(thread.transaction == null)\n"+
			"{\n"+
				"boolean doRemoveFromCache;\n"+
				"synchronized(instances)\n" +
				"{\n"+
					"doRemoveFromCache = ");

				// For compound container-managed keys, the key counts as set when each __ field
				// differs from the default literal for its type; the other styles require a
				// non-null primaryKey.
				if(beanInfo.descriptor.isContainerPersistence()
					&& beanInfo.descriptor.getPrimaryKeyField() == null
					&& !beanInfo.descriptor.isPrimaryKeyObject())
				{
					for(ContainerManagedField field : (Set<ContainerManagedField>)beanInfo.descriptor.getManagedField().getPropertyFields())
					{
						code.write("response.__"+field.getName()+" != "+
								ReflectionCodeUtils.defaultValueLiteral(field.getType())
								+" && ");
					}
				}
				else
					code.write("response.primaryKey != null && ");

				code.write("instances.get(response) == response;\n"+
				"}\n" +
				"if(doRemoveFromCache) response.removeFromCache"+(localInterface ? "Local" : "")+"(false, false);\n" +
			"}\n");
		}

		code.write("response.endCall"+(isLocal() ? "Local" : "")+"(false);\n"+
		"}\n");
	}

	// Loads a class by its array name and, unless asked otherwise, returns the element type
	static Class loadClass(String className, boolean keepArrayClass)
	{
		try
		{
			Class clazz = Class.forName(className);

			// Class.forName("[Ljava.rmi.RemoteException;") yields the array class, and
			// getComponentType turns it into RemoteException itself.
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
