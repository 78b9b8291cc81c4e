/*
 * Generates the source of a stateless session home class and registers it with the bean's
 * container once written. The class extends the local or remote stateless home base according to
 * spec.local. It holds one instance of the spec's generated class, constructed with the home
 * itself and returned by getSingletonInstance. When a remote home wrapper exists, the class builds
 * that wrapper on the first call to __getRemoteHome. Each home method passes through
 * createMethodWrapper, which accepts only zero-argument create methods and pairs each with the
 * bean's matching ejb method.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class StatelessSessionHomeGenerator extends AbstractServerBinding
{
	static Class EJBLocalHomeArrayClass;
	static Class EJBHomeArrayClass;
	public StatelessSessionBeanWrapperSource spec;

	public void compile() throws CompilationException
	{
		collectMethods();

		if(spec.remoteHomeWrapper != null)
			spec.remoteHomeWrapper.collectMethods();

		buffer.write("import com.dorbevel.server.ejb.*;\n"+
			"import com.dorbevel.server.*;\n"+
			"import javax.ejb.*;\n\npublic class " + uniqueName + " extends "+
			"com.dorbevel.server.ejb." + (spec.local ? "Local" : "") +
			"StatelessSessionEJBHome" + " implements " +
					(targetClass.getName()) + "\n{\n"+
			"private " + spec.getClassName() +" singletonInstance = new "+spec.getClassName() + "(this);\n");

		appendEntries();
		writeCallCreate();
		writeCreateInstance();

		// The constructor uses getClassName() while the header uses uniqueName; the two must be
		// equal, or the generated source will not compile.
		buffer.write("public " +getClassName()+ "() throws java.rmi.RemoteException\n{\n}\n\n");

		buffer.write("public StatelessSessionEJBObject getSingletonInstance()\n{\n"+
				"return this.singletonInstance;\n}\n\n");

		if(spec.remoteHomeWrapper != null)
			buffer.write("\n" + spec.remoteHomeWrapper.getClassName() + " __remoteHome;\n"+
				"\npublic EJBHome __getRemoteHome()\n{\n"+
				"if(__remoteHome == null)\n"+
				"\t__remoteHome = new "+spec.remoteHomeWrapper.getClassName() +"(this);\n\n"+
				"return __remoteHome;\n}\n\n");

		buffer.write("}\n");

		// Registration happens last, after the buffer holds the complete class.
		spec.container.addClassFile(this);
	}

	public void writeCallCreate()
	{
		// The generated call casts the bean to the EJB class and calls its no-argument ejbCreate,
		// matching the zero-argument rule enforced on home create methods.
		buffer.write("public void callCreate(javax.ejb.SessionBean bean) throws Throwable\n{\n"+
			"((" + spec.beanDescriptor.getEjbClassName() + ")bean).ejbCreate();\n}\n\n");
	}

	public MethodGenerator wrapMethod(Method m) throws CompilationException
	{
		return createMethodWrapper(m, spec.local);
	}

	public MethodGenerator createMethodWrapper(Method m, boolean isLocal) throws CompilationException
	{
		Class owner = m.getDeclaringClass();
		// The base interface is chosen by spec.local, not by the isLocal argument, which only
		// reaches RemoteMethodCompiler.
		Class homeClass = spec.local ? (EJBLocalHomeArrayClass != null ? EJBLocalHomeArrayClass : (EJBLocalHomeArrayClass = loadClass ("[Ljavax.ejb.EJBLocalHome;", false)))
			: (EJBHomeArrayClass    != null ? EJBHomeArrayClass : (EJBHomeArrayClass = loadClass ("[Ljavax.ejb.EJBHome;", false)));

		if( owner == homeClass )
			return null;

		if( !m.getName().startsWith("create") )
			throw new CompilationException( "Invalid session-EJBHome interface method defined in " + m.getDeclaringClass().getName() + ": "+m.getName());

		if( m.getParameterTypes().length > 0 )
			throw new CompilationException("Error compiling bean " + spec.beanDescriptor.getName() + ": "+
										   "Stateless session bean home create methods cannot accept arguments (must be a zero argument method), "+
										   "the offending method is: " + m);
			Method ejbM = null;

		try
		{
			// The bean method name is "ejb" plus the capitalised home method name: create becomes
			// ejbCreate, and createAccount becomes ejbCreateAccount. getMethod finds only public
			// methods, inherited ones included.
			ejbM = spec.beanDescriptor.getEjbClass().getMethod("ejb"+Character.toUpperCase(m.getName().charAt(0))+m.getName().substring(1),
										   m.getParameterTypes() );
		}
		catch( NoSuchMethodException exc )
		{
			throw new CompilationException("Method " + m + " not found in " + spec.beanDescriptor.getEjbClassName());
		}

		MethodGenerator method =  new RemoteMethodCompiler( this, m, ejbM, isLocal );

		method.compile();

		return method;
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

	public void writeCreateInstance()
	{
		buffer.write("public SessionBean createInstance()\n{\nreturn new "+spec.beanDescriptor.getEjbClassName()+"();\n}\n\n");
	}

	public StatelessSessionHomeGenerator(StatelessSessionBeanWrapperSource src)
	{
		super(src, "StatelessSessionHomeWrapper", src.local ? src.beanDescriptor.getLocalHome() : src.beanDescriptor.getHome() );

		spec = src;
		// getClassName() is read after super has run, and the result is stored on the descriptor
		// as the home wrapper class name.
		spec.beanDescriptor.setHomeWrapperClassName(getClassName());
	}

}
