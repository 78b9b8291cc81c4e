/*
 * Turns the beans and dependent classes of an ejb-jar package into generated wrapper sources,
 * compiles them into the deployment cache, and then creates, drops or alters the database tables
 * that container-managed entities map to. compileBeans drives the whole run: it builds one wrapper
 * generator per entity or session bean and one DependentCompiler per dependent class, compiles
 * them, then calls deployClasses and updateTableSchemas. During compilation, generators call back
 * into this object through addClassFile, addIiopHome, internName, resolveTable, addTable,
 * findDependent, findContainer and appendFieldCopy, which fill the shared lists and maps that
 * deployment and table updates read later. The constructor must run first, since it creates the
 * class file and container lists.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ServerComponent;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.sql.DriverManagerDataSource;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.LogEvent;
import com.dorbevel.zip.MemoryArchive;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Generates, compiles and deploys the wrapper classes for the beans of an
 * ejb-jar, and creates or alters the tables used for container managed
 * persistence.
 */
public class EjbJarCompiler {
	/**
	 * JVM method descriptor for a method that takes no arguments and returns void.
	 */
	static final ByteString noArgVoidDescriptor = new ByteString("()V");

	/**
	 * Sources queued by addClassFile; deployClasses hands the whole list to the compiler in one
	 * batch, and the developer branch also writes each one's indented source back into the
	 * package.
	 */
	public List classFiles;
	public ApplicationClassLoader classLoaderWrapper;
	/**
	 * Taken from the package in the constructor and passed to the compiler as the "classLoader"
	 * option.
	 */
	public ClassLoader classLoader;
	/**
	 * Passed to the compiler unchanged as the "classpath" option.
	 */
	public String classpath;
	public Context namingContext;
	public EjbApplicationModule applicationContext;
	public List pendingWrappers;

	/**
	 * The role list of methods that no method-permission names, shared by the generated wrappers.
	 */
	public List defaultRoles;
	/**
	 * Maps a key list to the first name internName registered for it; created on first use.
	 */
	@SuppressWarnings("unchecked")
	protected Map nameCache;
	/**
	 * For each data source name, a map from each table source to its DataSourceKey; resolveTable
	 * fills it, and updateTableSchemas does nothing while it is still null.
	 */
	private Map tableNameMap;
	protected EJBPackage ejbPackage;
	protected EjbDeployment deploymentContext;
	/**
	 * Maps the class name of each dependent to its DependentCompiler; stays null when the package
	 * declares no dependents, which findDependent and compileBeans check.
	 */
	public Map dependentWrappers;

	/**
	 * Server compiler settings: supportsReload decides whether a compile run is bracketed by
	 * beginCompile and endCompile, and compileClasses does the actual compile.
	 */
	ClassCompiler compilerConfig;
	/**
	 * One BeanRemoteWrapper per entity or session bean, in package order; field handlers are set
	 * up, compiled and searched by findContainer in this order.
	 */
	List beanContainers;
	/**
	 * Class names that need IIOP stubs; null until addIiopHome first runs, and storeIiopStubs
	 * treats null and empty alike as nothing to do.
	 */
	Set iiopHomes;

	/**
	 * Maps a data source container to the lowercase names of the tables and views it already
	 * holds; read once per container, then extended as tables are created.
	 */
	private Map containerTableNames;
	/**
	 * Pairs of Object[]{ClassGenerationContext, DataSourceConnectionContainer} in registration
	 * order; addTable keeps at most one per table and updateTableSchemas walks them.
	 */
	private List tableContainerPairs;

	// Classes resolved lazily through loadArrayClass
	static Class stringArrayClass;
	static Class ejbObjectArrayClass;
	static Class entityContextArrayClass;
	static Class ejbHomeArrayClass;
	static Class ejbLocalObjectArrayClass;
	static Class ejbLocalHomeArrayClass;
	static Class userTransactionArrayClass;
	static Class localeArrayClass;
	static Class bigIntegerArrayClass;
	static Class initialContextArrayClass;
	static Class utilDateArrayClass;
	static Class sqlDateArrayClass;
	static Class timestampArrayClass;

	/**
	 * Builds a generator for every bean, compiles all generators and dependents, writes the
	 * classes and updates the tables. Field handlers are set up on every entity generator before
	 * any bean compiles and stay in place across deployment and table updates. A
	 * CompilationException from a dependent lookup or a compile step stops the run before anything
	 * is deployed.
	 */
	public void compileBeans() throws CompilationException {
		if (!this.ejbPackage.getDependents().isEmpty()) {

			// Created only when dependents exist, so a null map means there are none.
			this.dependentWrappers = new HashMap();

			Iterator dependentIterator = this.ejbPackage.getDependents().iterator();

			while (dependentIterator.hasNext()) {
				Dependent dependent = (Dependent) dependentIterator.next();
				try {
					// Each dependent class is loaded and initialized through the deployment class
					// loader and paired with the application's database schema; a missing class or
					// an InstantiationException aborts the whole compile.
					this.dependentWrappers.put(dependent.getClassName(),
							new DependentCompiler(this,
									dependent,
									Class.forName(dependent.getClassName(), true, this.deploymentContext.getClassLoader()),
									this.applicationContext.getApplication().getDatabaseSchema(null)));
				} catch (ClassNotFoundException e) {
					throw new CompilationException(
							"Failed to find dependent class " + dependent.getClassName());
				} catch (InstantiationException e) {
					throw new CompilationException(e.getMessage());
				}
			}

		}

		BeanRemoteWrapper beanremotewrapper = null;
		BeanDescriptor beandescriptor = null;

		// beanremotewrapper carries the generator chosen for the current bean down to the add at
		// the end of the loop.
		Iterator beanIterator = this.ejbPackage.getBeans().iterator();

		while (beanIterator.hasNext()) {
			beandescriptor = (BeanDescriptor) beanIterator.next();
			if (beandescriptor instanceof ExposableBeanDescriptor) {
				ExposableBeanDescriptor exposablebeandescriptor =
						(ExposableBeanDescriptor) beandescriptor;
				// A bean with no location gets its bean name, prefixed with the application name
				// and a dot when the app descriptor is read-only: application "shop" and bean
				// "Cart" give "shop.Cart".
				if (exposablebeandescriptor.getLocation(false) ==
						null) {
					if (this.applicationContext.getAppDescriptor().isReadOnly()) {
						exposablebeandescriptor.setLocation(this.applicationContext.getApplication().getName2() +
								'.' + beandescriptor.getName());
					} else {
						exposablebeandescriptor.setLocation(beandescriptor.getName());
					}
				}
			}
			// A container-managed entity without a data source takes the app descriptor's default,
			// or failing that the location of the application's CMT data source config; any
			// Throwable here is swallowed and leaves the name unset.
			if (beandescriptor instanceof EntityBeanDescriptor &&
					((EntityBeanDescriptor) beandescriptor).isContainerPersistence()) {
				EntityBeanDescriptor entitybeandescriptor =
						(EntityBeanDescriptor) beandescriptor;
				try {
					if (entitybeandescriptor.getDataSourceName() == null) {
						if (this.applicationContext.getAppDescriptor().getDefaultDataSource() != null) {
							entitybeandescriptor
									.setDataSourceName(this.applicationContext.getAppDescriptor().getDefaultDataSource());
						} else {
							entitybeandescriptor
									.setDataSourceName(this.applicationContext.getApplication().getCmtDataSourceConfig().getLocation());
						}
					}
				} catch (Throwable throwable) {
				}
			}
			if (beandescriptor instanceof EntityBeanDescriptor) {
				EntityBeanDescriptor entitybeandescriptor =
						(EntityBeanDescriptor) beandescriptor;
				boolean hasLocalHome = false;
				if (entitybeandescriptor.getLocalHome() != null) {
					hasLocalHome = true;
				}
				// Optimistic-locking entities get their own wrapper type and none of the extra
				// local-remote wrappers built below.
				if (entitybeandescriptor.isOptimisticLocking()) {
					boolean localHomeSet = false;
					if (entitybeandescriptor.getLocalHome() != null) {
						localHomeSet = true;
					}
					beanremotewrapper =
							new OptimisticEntityWrapper(this,

									entitybeandescriptor, localHomeSet);
				} else {
					EntityBeanWrapperGenerator entitybeanwrappergenerator =
							new EntityBeanWrapperGenerator(this,

									entitybeandescriptor, hasLocalHome);
					// Only an entity with both a local home and a remote interface gets the extra
					// local-remote object and home wrappers; they are queued for compilation and,
					// for IIOP beans, registered together with the bean's own home and remote
					// names.
					if (hasLocalHome) {
						if (entitybeandescriptor.getRemote() != null) {
							entitybeanwrappergenerator.remoteWrapper =
									new LocalObjectGenerator("LocalRemoteWrapper",

											entitybeandescriptor.getRemote(), entitybeanwrappergenerator);
							entitybeanwrappergenerator.localWrapper =
									new HomeInterfaceGenerator("LocalRemoteHomeWrapper",
											entitybeandescriptor.getHome(), entitybeanwrappergenerator);

							addClassFile(entitybeanwrappergenerator.remoteWrapper);
							addClassFile(entitybeanwrappergenerator.localWrapper);
							if (entitybeandescriptor.isIiopAccessable()) {
								addIiopHome(entitybeandescriptor.getHomeName());
								addIiopHome(entitybeandescriptor.getRemoteName());
								addIiopHome(entitybeanwrappergenerator.localWrapper.getClassName());
								addIiopHome(entitybeanwrappergenerator.remoteWrapper.getClassName());
							}
						}
					}
					beanremotewrapper = entitybeanwrappergenerator;
				}
			} else if (beandescriptor instanceof SessionBeanDescriptor) {
				SessionBeanDescriptor sessionbeandescriptor =
						(SessionBeanDescriptor) beandescriptor;
				// i ends as 1 when a local home exists and 0 otherwise, then becomes -1 when
				// neither a local-remote nor a remote interface is set, which is rejected. For
				// example, a local home with only a remote interface leaves i at 1.
				int i = 0;
				if (sessionbeandescriptor.getLocalHome() != null) {
					i = 1;
				}
				i = sessionbeandescriptor.getLocalRemote() !=
						null ? i : sessionbeandescriptor.getRemote() !=
						null ? i : -1;
				if (i == -1) {
					throw new NullPointerException("both local and remote were unset");
				}
				// hasLocal reflects the local-remote interface, not the local home.
				if (sessionbeandescriptor.isStateful()) {
					boolean hasLocal = false;
					if (sessionbeandescriptor.getLocalRemote() != null) {
						hasLocal = true;
					}
					beanremotewrapper =
							new StatefulSessionBeanWrapperSource(this,

									sessionbeandescriptor, hasLocal);
				} else {
					boolean hasLocal = false;
					if (sessionbeandescriptor.getLocalRemote() != null) {
						hasLocal = true;
					}
					beanremotewrapper =
							new StatelessSessionBeanWrapperSource(this,

									sessionbeandescriptor, hasLocal);
				}
				// i is 0 or 1 here, so this branch needs a local home plus a remote interface. The
				// remote home is then required, and the stateful or stateless generator gets its
				// own pair of local-remote wrappers, which are queued and registered for IIOP in
				// the same way as for entities.
				if ((i != 0) &&
						(sessionbeandescriptor.getRemote() != null)) {
					if (sessionbeandescriptor.getHome() == null) {
						throw new NullPointerException("remote home was not set");
					}
					if (sessionbeandescriptor.isStateful()) {
						((StatefulSessionBeanWrapperSource) beanremotewrapper).
								remoteObjectWrapper =
								new LocalSessionGenerator("LocalRemoteWrapper",
										sessionbeandescriptor.getRemote(),
										(StatefulSessionBeanWrapperSource) beanremotewrapper);

						((StatefulSessionBeanWrapperSource) beanremotewrapper).
								remoteHomeWrapper =
								new RemoteLocalHomeGenerator("LocalRemoteHomeWrapper",
										sessionbeandescriptor.getHome(),
										(StatefulSessionBeanWrapperSource) beanremotewrapper);

						addClassFile(
								((StatefulSessionBeanWrapperSource) beanremotewrapper).
										remoteObjectWrapper);
						addClassFile(
								((StatefulSessionBeanWrapperSource) beanremotewrapper).
										remoteHomeWrapper);
						if (sessionbeandescriptor.isIiopAccessable()) {
							addIiopHome(
									((StatefulSessionBeanWrapperSource) beanremotewrapper)
											.getBeanDescriptor()
											.getHomeName());

							addIiopHome(
									((StatefulSessionBeanWrapperSource) beanremotewrapper)
											.getBeanDescriptor()
											.getRemoteName());

							addIiopHome(
									((StatefulSessionBeanWrapperSource) beanremotewrapper).
											remoteHomeWrapper.getClassName());

							addIiopHome(
									((StatefulSessionBeanWrapperSource) beanremotewrapper).
											remoteObjectWrapper.getClassName());
						}
					} else {
						((StatelessSessionBeanWrapperSource) beanremotewrapper).
								remoteObjectWrapper =
								new LocalEntitySessionGenerator("LocalRemoteWrapper",
										sessionbeandescriptor.getRemote(),
										(StatelessSessionBeanWrapperSource) beanremotewrapper);

						((StatelessSessionBeanWrapperSource) beanremotewrapper).
								remoteHomeWrapper =
								new SessionHomeGenerator("LocalRemoteHomeWrapper",
										sessionbeandescriptor.getHome(),
										(StatelessSessionBeanWrapperSource) beanremotewrapper);

						addClassFile(
								((StatelessSessionBeanWrapperSource) beanremotewrapper).
										remoteObjectWrapper);
						addClassFile(
								((StatelessSessionBeanWrapperSource) beanremotewrapper).
										remoteHomeWrapper);
						if (sessionbeandescriptor.isIiopAccessable()) {
							addIiopHome(sessionbeandescriptor.getHomeName());

							addIiopHome(sessionbeandescriptor.getRemoteName());

							addIiopHome(
									((StatelessSessionBeanWrapperSource) beanremotewrapper).
											remoteHomeWrapper.getClassName());

							addIiopHome(
									((StatelessSessionBeanWrapperSource) beanremotewrapper).
											remoteObjectWrapper.getClassName());
						}
					}
				}
			} else {
				// Beans that are neither entity nor session beans get no generator and are left
				// out of beanContainers.
				continue;
			}
			this.beanContainers.add(beanremotewrapper);
		}

		// Any Throwable while reading the deployment time leaves it at 0; the value is read only
		// by the modification check below.
		long timestamp;
		try {
			timestamp = this.ejbPackage.getDeploymentTime();
		} catch (Throwable throwable) {
			timestamp = 0L;
		}
		// Every entity generator gets its field handlers before any bean compiles.
		for (int i = 0; i < this.beanContainers.size(); i++) {
			beanremotewrapper = (BeanRemoteWrapper) this.beanContainers.get(i);
			if ((beanremotewrapper instanceof EntityBeanWrapperGenerator)) {
				((EntityBeanWrapperGenerator) beanremotewrapper).initFieldHandlers();
			}
		}

		// Every bean is compiled; the modification check only applies when this is false
		boolean compileAll = true;
		// With compileAll true, the formatCallTimeout check is short-circuited and never
		// evaluated. A NoClassDefFoundError, including one raised by loadArrayClass, becomes a
		// CompilationException naming the missing class.
		for (int i = 0; i < this.beanContainers.size(); i++) {
			beanremotewrapper = (BeanRemoteWrapper) this.beanContainers.get(i);
			if (compileAll || (beanremotewrapper
					.getBeanDescriptor()
					.formatCallTimeout(timestamp) != null)) {
				try {
					beanremotewrapper.compile();
				} catch (NoClassDefFoundError noclassdeffounderror) {
					throw new CompilationException(
							"Error loading ejb-jar, related class not found: " +
									noclassdeffounderror.getMessage());
				}
			}
		}
		// Dependents compile after all beans, in the map's iteration order.
		if (this.dependentWrappers != null) {
			DependentCompiler dependentcompiler;
			for (Iterator dependentCompilers = this.dependentWrappers.values().iterator();
				 dependentCompilers.hasNext();

					) {
				dependentcompiler = (DependentCompiler) dependentCompilers.next();
				dependentcompiler.compile();
			}
		}

		// Classes are written before any table is touched; updateTableSchemas reads the table
		// registrations collected through addTable and resolveTable.
		deployClasses();
		updateTableSchemas();

		// This runs only when both calls above return normally.
		for (int i = 0; i < this.beanContainers.size(); i++) {
			Object container = this.beanContainers.get(i);
			if ((container instanceof EntityBeanWrapperGenerator))
				((EntityBeanWrapperGenerator) container).clearFieldHandlers();
		}
	}

	/**
	 * Duplicate names collapse in the set, so registering the same name twice has no further
	 * effect.
	 */
	public void addIiopHome(String className) {
		if (this.iiopHomes == null) {
			this.iiopHomes = new HashSet();
		}
		this.iiopHomes.add(className);
	}

	/**
	 * The first name registered for a given list is returned for every later call with an equal
	 * list, whatever name is passed. The key lists must not change after insertion, because List
	 * hashing depends on content.
	 */
	@SuppressWarnings("unchecked")
	public String internName(List key,
							 String name) {
		// Worked case: internName([a, b], "X") returns "X"; a later call with an equal list and
		// "Y" returns "X" and leaves the map unchanged. A null name is stored but reads back as a
		// miss, so the next caller's name replaces it.
		if (this.nameCache != null) {
			String cached = (String) this.nameCache.get(key);
			if (cached != null)
				return cached;
		}
		if (this.nameCache == null) {
			this.nameCache = new HashMap();
		}
		this.nameCache.put(key, name);
		return name;
	}

	/**
	 * Compiles every queued source in one batch into the deployment cache context, after clearing
	 * earlier generated output from that cache. It then stores IIOP stubs, writes each class,
	 * saves the package descriptor and flushes the cache. When the compiler supports reload, the
	 * whole run sits between server.beginCompile and server.endCompile, with endCompile in the
	 * finally so it also runs on failure.
	 */
	@SuppressWarnings("unchecked")
	public void deployClasses() throws CompilationException {
		Map compilerOptions = new HashMap();

		compilerOptions.put("classpath", this.classpath);
		compilerOptions.put("classLoader", this.classLoader);
		// Debug info is turned off unless a particular jar file exists in the parent of the
		// working directory.
		if (!new File("..\\emd-ejb.jar").exists()) {
			compilerOptions.put("debugInfo", Boolean.FALSE);
		}
		ApplicationServer server = this.applicationContext.getApplication().getServer();
		try {
			if (this.compilerConfig.supportsReload())
				server.beginCompile();
			// Old output is removed first so classes from an earlier deployment do not survive.
			// Archive and map contexts are emptied wholesale; other contexts lose only .class and
			// .java entries whose names contain "OR", "Wrapper" or "PersistenceManager", so
			// "FooWrapper.class" goes and "Foo.class" stays.
			Context context = this.deploymentContext.getDeployCache();
			compilerOptions.put("targetContext", context);
			if ((context instanceof MemoryArchiveContext)) {
				((MemoryArchiveContext) context).initEmptyArchive();
			} else if ((context instanceof MapContext))
				((MapContext) context).clearBindings();
			else {
				try {
					NamingEnumeration namingenumeration =
							context.list(new CompositeName());

					while (namingenumeration.hasMore()) {
						NameClassPair nameclasspair = (NameClassPair) namingenumeration.next();
						if (((nameclasspair.getName()
								.endsWith(".class")) ||
								(nameclasspair.getName()
										.endsWith(".java"))) &&
								((nameclasspair.getName()
										.indexOf("OR") >=
										0) ||
										(nameclasspair.getName()
												.indexOf("Wrapper") >=
												0) ||
										(nameclasspair.getName()
												.indexOf("PersistenceManager") >=
												0))) {
							context.unbind(nameclasspair.getName());
						}

					}
				} catch (NamingException e) {
					// A failure while listing or unbinding is only reported, and compilation
					// continues with whatever entries remain.
					System.err.println("Error deleting old class files: " + e.getMessage());
				}
			}

			// Developer setup: replaces the stored .java sources with the freshly generated ones
			if (System.getProperty("user.name").equals("jdoe"))
				if ((this.applicationContext.getApplication()
						.getServer()
						.isDevMode()) &&
						(new File("../coffeemaker.jar")
								.exists()) &&
						(!ServerComponent.memoryDeployment)) {
					// Every .java entry in the package context is removed first, so sources for
					// classes no longer generated do not linger; naming errors here are ignored.
					try {
						NamingEnumeration sourceNames = this.ejbPackage
								.getContext()
								.list(new CompositeName());

						while (sourceNames.hasMore()) {
							NameClassPair sourcePair = (NameClassPair) sourceNames.next();
							if (sourcePair.getName()
									.endsWith(".java")) {
								this.ejbPackage.
										getContext().unbind(sourcePair.getName());
							}
						}
					} catch (NamingException e) {
					}
					// Each queued source is indented and stored under its class name plus ".java";
					// a failed rebind skips only that source.
					Iterator sourceIterator = this.classFiles.iterator();
					while (sourceIterator.hasNext()) {
						CompilableSource source = (CompilableSource) sourceIterator.next();
						try {
							ByteString sourceBytes =
									ReflectionCodeUtils.indentSource(
											source
													.getSourceBytes());

							this.ejbPackage.getContext()
									.rebind(source.getClassName() +

											".java",

											sourceBytes);
						} catch (NamingException e) {
						}
					}
				}


			// compileClasses returns NamedByteArray entries named by dotted class name.
			Collection compiledClasses = this.compilerConfig.compileClasses(this.classFiles,
					compilerOptions);

			// IIOP stubs are generated from the compiled classes before those classes are written
			// to the cache.
			storeIiopStubs(compiledClasses, context);
			for (NamedByteArray compiledClass : (Collection<NamedByteArray>) compiledClasses) {
				try {
					// A class named "com.x.FooWrapper" is stored as "com/x/FooWrapper.class".
					String entryName = compiledClass.getName().replace('.', '/') + ".class";
					context.rebind(entryName, compiledClass.getBytes());
				} catch (NamingException e) {
					throw new CompilationException(
							"Error writing wrapper class: " + e.getMessage());
				}
			}
			this.ejbPackage.getDeployment().clearClassLoader();
			try {
				this.ejbPackage.saveOrionDescriptor();
			} catch (IOException e) {
				throw new CompilationException(
						"IO/Compilation error: " + e.getMessage());
			}
			// In memory deployment the context is not flushed. A flush IOException is rethrown as
			// InstantiationException, so the catch below reports it as "Error instantiating
			// compiler: IO error writing cache: ...".
			try {
				if (!ServerComponent.memoryDeployment)
					ContextUtils.flushContext(context);
				return;
			} catch (IOException ioexception) {
				throw new InstantiationException(
						"IO error writing cache: " + ioexception.getMessage());
			}
		} catch (InstantiationException e) {
			throw new CompilationException(
					"Error instantiating compiler: " + e.getMessage());
		} finally {
			if (this.compilerConfig.supportsReload())
				server.endCompile();
		}
	}

	/**
	 * Generates IIOP stubs and ties from the freshly compiled classes for every registered home or
	 * remote name. Tie classes go straight into the deployment cache next to the wrappers; every
	 * other generated class is packed into an in-memory "iiopstubs.jar" that is stored in the
	 * package context. If any IIOP name is registered but the server has no CORBA naming
	 * container, the deployment fails.
	 */
	@SuppressWarnings("unchecked")
	public void storeIiopStubs(Collection collection, Context context) throws CompilationException {

		if ((this.iiopHomes == null) ||
				(this.iiopHomes.isEmpty())) {
			return;
		}


		CorbaNamingContainer container =
				this.applicationContext.getApplication().getServer().getCorbaNamingContainer();

		if (container == null) {
			throw new CompilationException("Homes were specified to be IIOP accessable (" +
					this.iiopHomes + "), but no configured ORB was found, see the server.xml docs for details");
		}

		List stubClasses = null;

		// The stub compile gets its own beginCompile/endCompile bracket, released in the finally
		// even on failure; it receives the application's class path and the file path of the
		// deploy URL.
		this.applicationContext.getApplication().getServer().beginCompile();
		try {
			stubClasses = container.createInstanceManager()
					.compile(this.iiopHomes,

							collection,

							this.applicationContext.getApplication()
									.getClassPath(),

							this.applicationContext.getApplication().getArchive()
									.getDeployUrl().getFile());

		} catch (InstantiationException e) {
			throw new CompilationException(
					e.getMessage());
		} finally {
			this.applicationContext.getApplication().getServer().endCompile();
		}

		MemoryArchive stubArchive =
				new MemoryArchive(new byte[0],

						0,

						0,

						"iiopstubs.jar");
		try {
			for (Iterator iterator = stubClasses.iterator(); iterator.hasNext(); ) {
				NamedByteArray stubClass = (NamedByteArray) iterator.next();
				// Entry names are used exactly as the stub compiler returns them, both in the
				// cache and in the archive.
				if (stubClass.getName()
						.endsWith("_Tie.class")) {
					context.
							rebind(stubClass.getName(),

									stubClass.getBytes());
				} else {
					// Each archive entry is stamped with the current time.
					stubArchive
							.putEntry(stubClass.getName(),

									stubClass.getBytes(),

									System.currentTimeMillis());
				}

			}

			ByteString archiveBytes =
					stubArchive.toByteString();
			this.ejbPackage.getContext().rebind("iiopstubs.jar",
					archiveBytes.toByteArray());
		} catch (IOException e) {
			throw new CompilationException(
					"Error writing IIOP stub archive: " +
							e.getMessage());
		} catch (NamingException e) {
			throw new CompilationException(
					"Error writing IIOP stub archive: " +
							e.getMessage());
		}

	}

	public EjbApplicationModule getApplicationContext() {
		return this.applicationContext;
	}

	/**
	 * Derives a table name for the source within one data source and returns the key recorded for
	 * it. The name is first adjusted until the schema allows it, dots and slashes become
	 * underscores, and a name over the length limit is cut. Within the pool, an existing key is
	 * returned when existOk is true; otherwise the name is changed until no key is registered for
	 * the source, and a new DataSourceKey is recorded.
	 */
	public DataSourceKey resolveTable(NamedSource source,

									  boolean existOk,

									  DatabaseSchema dbSchema,

									  String poolName) {
		if (poolName == null) {
			throw new NullPointerException("dataSourceName was null");
		}
		// Each pass sets the table name to the bean name plus an underscore, repeating while the
		// schema rejects the name that getBeanName reports.
		while (!dbSchema.isFieldAllowed(source.getBeanName())) {
			source.setTableName(source.getBeanName() + '_');
		}
		if (source.getBeanName().indexOf('.') >= 0) {
			source.setTableName(source.getBeanName().replace('.', '_'));
		}
		if (source.getBeanName().indexOf('/') >= 0) {
			source.setTableName(source.getBeanName().replace('/', '_'));
		}
		// A limit of 0 or less means no limit. Otherwise the cut prefers to start right after an
		// underscore within the last limit characters: "app_Order_Item_Line" (19 chars) with a
		// limit of 10 searches from index 9, finds '_' there and keeps "Item_Line". Without such
		// an underscore, the last limit characters are kept.
		if ((dbSchema.getMaxTableNameLength() > 0) &&
				(source.
						getBeanName().length() > dbSchema.getMaxTableNameLength())) {
			int startIndex = source.getBeanName().indexOf("_", source.getBeanName().length() - dbSchema.getMaxTableNameLength());

			if (startIndex >= 0) {
				source.setTableName(source.getBeanName().substring(startIndex + 1));
			} else {
				source.setTableName(source.getBeanName().substring(source.getBeanName().

						length() - dbSchema.getMaxTableNameLength(), source.getBeanName().length()));
			}

		}

		if (this.tableNameMap == null) {
			this.tableNameMap = new HashMap();
		}
		// Names are unique only within one pool: each data source name has its own map, created on
		// first use.
		Map poolTables = (Map) this.tableNameMap.get(poolName);
		if (poolTables == null) {
			poolTables = new HashMap();
			this.tableNameMap.put(poolName, poolTables);
		}
		DataSourceKey dataSourceKey = null;
		// The source object itself is the key in the map.
		for (; ; ) {
			dataSourceKey = (DataSourceKey) poolTables.get(source);

			if (dataSourceKey == null) {
				break;
			}
			if (existOk) {
				return dataSourceKey;
			}
			// The name is taken: bump a trailing digit or append one
			if (Character.isDigit(source.getBeanName().charAt(source.getBeanName().length() - 1))) {
				// A trailing 9 becomes "10" rather than the next character, so "Order9" turns into
				// "Order10", while "Order2" turns into "Order3"; a name without a trailing digit
				// gets "2" appended.
				if (source.getBeanName().charAt(source.getBeanName().length() - 1) == '9') {
					source.setTableName(source.getBeanName().substring(0,
							source.getBeanName().length() - 1) + "10");
				} else {
					source.setTableName(source.getBeanName().substring(0,
							source.getBeanName().length() - 1) + (char) (source.getBeanName().charAt(source.getBeanName().length() - 1) + 1));
				}
			} else {
				source.setTableName(source + "2");
			}
		}


		// Reached only when no key exists for the final name, so the pool holds one key per name.
		dataSourceKey = new DataSourceKey(source,
				poolName);
		poolTables.put(source,
				dataSourceKey);

		return dataSourceKey;
	}

	/**
	 * Brings the database in line with each registered table, one data source container at a time.
	 * Existing table names are read once per container. An existing table is dropped and recreated
	 * when the app descriptor reports isValid, compared column by column and altered when it
	 * reports isNested, and otherwise left alone; a missing table is created. SQL errors for one
	 * table are logged, and the next table is handled. Runs only when the descriptor reports
	 * isExploded and resolveTable has been called at least once.
	 */
	public void updateTableSchemas() throws CompilationException {
		if (!this.applicationContext.getAppDescriptor()
				.isExploded()) {
			return;
		}
		if (this.tableNameMap == null) {
			return;
		}
		Iterator iterator = this.tableContainerPairs.iterator();
		while (iterator.hasNext()) {
			Object[] pair = (Object[]) iterator.next();
			ClassGenerationContext table = (ClassGenerationContext) pair[0];
			DataSourceConnectionContainer container = (DataSourceConnectionContainer) pair[1];

			// Each table gets its own connection variable, fetched only when needed and closed
			// with close(false) in the outer finally.
			DataSourceConnection connection = null;
			try {
				if (this.containerTableNames == null) {
					this.containerTableNames = new HashMap();
				}

				Set tableNames = (Set) this.containerTableNames.get(container);
				try {
					// Table and view names are lowercased so later checks ignore case. If reading
					// them fails, the connection is closed with close(true) and dropped, but the
					// empty or partial set is still cached, so tables on that container that were
					// not read count as missing.
					if (tableNames == null) {
						tableNames = new HashSet();
						try {
							if (connection == null)
								connection = container
										.getConnection();
						} catch (RemoteException e) {
							throw new CompilationException(
									"Error finding a suitable DataSource: " +
											e
													.getMessage());
						}
						try {
							ResultSet tables =
									connection.getConnection()
											.getMetaData()
											.getTables(null,

													null,

													"%",

													new String[]{"TABLE", "VIEW"});

							while (tables.next()) {
								tableNames.add(tables.getString("TABLE_NAME")

										.toLowerCase());
							}
							tables.close();
						} catch (SQLException e) {
							System.err.println("SQL error: " +
									e.getMessage());
							if (connection != null) {
								connection.
										close(true);

								connection = null;
							}
						}

						this.containerTableNames
								.put(container,
										tableNames);
					}

					// A null table or table name is rejected with a NullPointerException, which
					// nothing here catches.
					if (table.getTable() == null) {
						throw new NullPointerException("table.getTable() was null");
					}
					if (table.getTable()
							.getName() == null) {
						throw new NullPointerException("table.getTable().getName() was null");
					}
					if (tableNames.contains(table.getTable()
							.getName()
							.toLowerCase())) {
						if (this.applicationContext.getAppDescriptor()
								.isValid()) {
							try {
								if (connection == null) {
									connection =
											container.
													getConnection();
								}
							} catch (RemoteException e) {
								throw new CompilationException(
										"Error finding a suitable DataSource: " +
												e
														.getMessage());
							}
							System.out.print("\nAuto-deleting table " +
									table.getTable()
											.getName() +
									"...");

							this.applicationContext.getApplication()
									.log("Auto-deleting table " +
											table
													.getTable()
													.getName() +

											"...");

							// No continue follows the drop, so the table is recreated by the
							// create step further down.
							Statement dropStatement = connection
									.getConnection()
									.createStatement();

							try {
								dropStatement
										.executeUpdate("drop table " +
												table.getTable()
														.getName());
							} finally {
								dropStatement.close();
							}
						} else {
							if (this.applicationContext.getAppDescriptor()
									.isNested()) {
								try {
									if (connection == null) {
										connection =
												container.
														getConnection();
									}
								} catch (RemoteException e) {
									throw new CompilationException(
											"Error finding a suitable DataSource: " +
													e
															.getMessage());
								}
								// Column names come from the driver's metadata first.
								DatabaseMetaData metaData =
										connection.getConnection()
												.
														getMetaData();

								ResultSet columns = metaData
										.getColumns(null,

												null,

												table
														.getTable()
														.getName(),

												"%");

								Set columnNames = new HashSet();
								while (columns.next()) {
									columnNames.add(columns
											.getString("COLUMN_NAME"));
								}

								columns.close();

								// The driver listed no columns: read them from an empty query instead
								if (columnNames.size() == 0) {
									Statement statement =
											connection.getConnection()
													.
															createStatement();

									// The condition 1 > 2 matches no rows, so only the result set
									// metadata is used, and its columns are numbered from 1.
									ResultSet rows = statement
											.executeQuery("select * from " +
													table
															.getTable()
															.getName() +

													" where 1 > 2");

									ResultSetMetaData rowMetaData =
											rows.getMetaData();

									for (int i = 0; i < rowMetaData.
											getColumnCount(); i++)
										columnNames.add(rowMetaData.
												getColumnName(i + 1));
									rows.close();

									statement.close();
								}

								// getAlterTableStatements receives the names found in the
								// database; an empty list means there is nothing to add.
								List statementList = table.getAlterTableStatements(columnNames);
								if (!statementList.isEmpty()) {
									// All statements run on one Statement, which is closed in the
									// finally; continue then moves on to the next table and skips
									// the create step. Without ALTER TABLE ADD COLUMN support,
									// only a warning listing the affected fields is printed.
									if (metaData.
											supportsAlterTableWithAddColumn()) {
										Statement statement = connection.getConnection()
												.createStatement();

										try {
										for (int i = 0; i < statementList.size(); i++) {
											String updateStatement = (String) statementList.get(i);
											System.out.println("Auto-altering table: " +
													updateStatement);

											this.applicationContext.getApplication()
													.log("Auto-altering table: " +
															updateStatement);

											statement
													.executeUpdate(updateStatement);
										}
										} finally {
											statement.close();
										}
										continue;
									}
									System.out.println("WARNING: New columns were added for " +
											"the CMP entity persistence in the '" +
											table
													.getTable()
													.getName() +
											"' table, but the database (" +
											metaData.
													getDatabaseProductName() +
											") doesnt support alter table to add columns. Either manually insert the columns into the database, or enable autodelete-tables if the data can be sacrificed (for development). The effected fields are: " +
											table.getSelectColumns(columnNames));
								}
							}
							// An existing table that is neither auto-deleted nor altered is never
							// recreated.
							continue;
						}
					}

					// The name is recorded before the create runs, so a later table with the same
					// name on this container is treated as existing.
					tableNames.add(table.getTable()
							.getName()
							.toLowerCase());
					try {
						if (connection == null)
							connection = container
									.getConnection();
					} catch (RemoteException e) {
						throw new CompilationException(
								"Error finding a suitable DataSource: " +
										e
												.getMessage());
					}
					Statement statement = connection.getConnection()
							.createStatement();

					String createSql = table.getCreateTableStatement(true);
					System.out.println("\nAuto-creating table: " +
							createSql);

					this.applicationContext.getApplication().log(

							"Auto-creating table: " +

									createSql);
					try {
						statement.executeUpdate(createSql);
					} finally {
						statement.close();
					}
				} catch (SQLException e) {

					// A failing SQL statement for one table is logged at severity 2 and the loop
					// continues; the stack trace is printed only when
					// DriverManagerDataSource.debug is set.
					if (DriverManagerDataSource.debug) {
						e.printStackTrace();
					}
					System.err.println("Warning: Error creating/altering table: " +

							e.getMessage());

					this.applicationContext.getApplication().log(

							new LogEvent(
									"Error creating table: " +

											e.getMessage(),

									e,

									2,

									System.currentTimeMillis()));
				}
			} finally {
				if (connection != null)
					connection.
							close(false);
			}
		}
	}

	/**
	 * Registers a table, with the container that holds it, for updateTableSchemas. Only the first
	 * pair whose getTable() equals this one's is kept; later duplicates are ignored even when
	 * their container differs. Null arguments throw NullPointerException.
	 */
	public void addTable(ClassGenerationContext table,
						 DataSourceConnectionContainer container) throws CompilationException {
		if (table == null) {
			throw new NullPointerException("table was null");
		}
		if (container == null) {
			throw new NullPointerException("container was null");
		}
		if (this.tableContainerPairs != null) {
			for (int i = 0; i < this.tableContainerPairs.size(); i++) {
				if (((ClassGenerationContext) ((Object[]) this.tableContainerPairs
						.get(
								i))[0]).getTable()
						.equals(table.getTable())) {
					return;
				}
			}
		} else {
			this.tableContainerPairs = new ArrayList();
		}

		this.tableContainerPairs
				.add(new Object[]{table,

						container});
	}

	/**
	 * Looks up by fully qualified class name, which is what appendFieldCopy passes via
	 * Class.getName(); returns null when there are no dependents or no match.
	 */
	public DependentCompiler findDependent(String s) {
		if (this.dependentWrappers == null) {
			return null;
		}
		return (DependentCompiler) this.dependentWrappers.get(s);
	}

	/**
	 * Appends Java source that copies one container-managed field from sourceName, and always
	 * returns false. targetName is prefixed verbatim to the copied expression, so it must end in
	 * an assignment such as "copy.f = "; with sourceName "this" and field "f", a plain copy reads
	 * "copy.f = this.f;". Types for which primitiveForWrapperArray yields a primitive, String, and
	 * the listed EJB, transaction, Locale, BigInteger and InitialContext types are assigned
	 * directly. Dates are rebuilt from getTime(), dependents use deepCopy(), and anything else
	 * goes through the clone helper.
	 */
	public boolean appendFieldCopy(String targetName,

								   boolean deepCopy,

								   ByteString sb,

								   String sourceName,

								   String cloneHelper,

								   ContainerManagedField field,

								   boolean localClone) {
		Class fieldType = field.getType();
		if (!ReflectionCodeUtils.primitiveForWrapperArray(fieldType).
				isPrimitive()) {

			// loadArrayClass is called with false, so each cached class is the element type:
			// "[Ljava.lang.String;" yields String itself. Each class is resolved once and kept in
			// its static field for later calls.
			Class stringArrayClass = EjbJarCompiler.stringArrayClass;
			if (stringArrayClass == null) {
				stringArrayClass = loadArrayClass("[Ljava.lang.String;", false);
				EjbJarCompiler.stringArrayClass = stringArrayClass;
			}
			if (fieldType != stringArrayClass) {
				Class ejbObjectClass = ejbObjectArrayClass;
				if (ejbObjectClass == null) {
					ejbObjectClass = loadArrayClass("[Ljavax.ejb.EJBObject;", false);
					ejbObjectArrayClass = ejbObjectClass;
				}
				// These checks use isAssignableFrom, so subtypes and implementations also get a
				// plain assignment.
				if (!ejbObjectClass.isAssignableFrom(fieldType)) {
					Class entityContextClass = entityContextArrayClass;
					if (entityContextClass == null) {
						entityContextClass = loadArrayClass("[Ljavax.ejb.EntityContext;", false);
						entityContextArrayClass = entityContextClass;
					}
					if (!entityContextClass.isAssignableFrom(fieldType)) {
						Class ejbHomeClass = ejbHomeArrayClass;
						if (ejbHomeClass == null) {
							ejbHomeClass = loadArrayClass("[Ljavax.ejb.EJBHome;", false);
							ejbHomeArrayClass = ejbHomeClass;
						}
						if (!ejbHomeClass.isAssignableFrom(fieldType)) {
							Class ejbLocalObjectClass =
									ejbLocalObjectArrayClass;

							if (ejbLocalObjectClass == null) {
								ejbLocalObjectClass =
										loadArrayClass("[Ljavax.ejb.EJBLocalObject;", false);

								ejbLocalObjectArrayClass = ejbLocalObjectClass;
							}
							if (!ejbLocalObjectClass.isAssignableFrom(fieldType)) {
								Class ejbLocalHomeClass =
										ejbLocalHomeArrayClass;

								if (ejbLocalHomeClass == null) {
									ejbLocalHomeClass =
											loadArrayClass("[Ljavax.ejb.EJBLocalHome;", false);

									ejbLocalHomeArrayClass = ejbLocalHomeClass;
								}
								if (!ejbLocalHomeClass.isAssignableFrom(fieldType)) {
									Class utxArrayClass =
											userTransactionArrayClass;

									if (utxArrayClass == null) {
										utxArrayClass =
												loadArrayClass("[Ljavax.transaction.UserTransaction;", false);

										userTransactionArrayClass = utxArrayClass;
									}
									if (!utxArrayClass.isAssignableFrom(fieldType)) {
										Class localeArrayClass =
												EjbJarCompiler.localeArrayClass;

										if (localeArrayClass == null) {
											localeArrayClass =
													loadArrayClass("[Ljava.util.Locale;", false);

											EjbJarCompiler.localeArrayClass = localeArrayClass;
										}
										if (!localeArrayClass.isAssignableFrom(fieldType)) {
											Class bigIntClass =
													bigIntegerArrayClass;

											if (bigIntClass == null) {
												bigIntClass =
														loadArrayClass("[Ljava.math.BigInteger;", false);

												bigIntegerArrayClass = bigIntClass;
											}
											if (!bigIntClass.isAssignableFrom(fieldType)) {
												Class initCtxClass =
														initialContextArrayClass;

												if (initCtxClass == null) {
													initCtxClass =
															loadArrayClass("[Ljavax.naming.InitialContext;", false);

													initialContextArrayClass = initCtxClass;
												}
												if (!initCtxClass.isAssignableFrom(fieldType)) {
													Class utilDateClass =
															utilDateArrayClass;

													if (utilDateClass == null) {
														utilDateClass =
																loadArrayClass("[Ljava.util.Date;", false);

														utilDateArrayClass = utilDateClass;
													}
													// The three date checks compare identity, so only
													// exactly java.util.Date matches here; a
													// java.sql.Date field falls through to its own check
													// below and gets a java.sql.Date copy.
													if (utilDateClass == fieldType) {
														sb.
																append(targetName +
																		sourceName +
																		'.' +
																		field.getName() +
																		" == null ? null : new java.util.Date(" +
																		sourceName +
																		'.' +
																		field.getName() +
																		".getTime());\n");

														return false;
													}
													Class sqlDateArrayClass = EjbJarCompiler.sqlDateArrayClass;
													if (sqlDateArrayClass == null) {
														sqlDateArrayClass = loadArrayClass("[Ljava.sql.Date;", false);
														EjbJarCompiler.sqlDateArrayClass = sqlDateArrayClass;
													}
													if (sqlDateArrayClass == fieldType) {
														sb.
																append(targetName +
																		sourceName +
																		'.' +
																		field.getName() +
																		" == null ? null : new java.sql.Date(" +
																		sourceName +
																		'.' +
																		field.getName() +
																		".getTime());\n");
														return false;
													}
													Class timestampArrayClass = EjbJarCompiler.timestampArrayClass;
													if (timestampArrayClass == null) {
														timestampArrayClass = loadArrayClass("[Ljava.sql.Timestamp;", false);
														EjbJarCompiler.timestampArrayClass = timestampArrayClass;
													}
													if (timestampArrayClass == fieldType) {
														sb.
																append(targetName +
																		sourceName +
																		'.' +
																		field.getName() +
																		" == null ? null : new java.sql.Timestamp(" +
																		sourceName +
																		'.' +
																		field.getName() +
																		".getTime());\n");
														return false;
													}
													DependentCompiler dCompiler =
															findDependent(fieldType.getName());
													// A field whose class is a dependent is copied
													// through that dependent's deepCopy(), with the
													// result cast to the dependent's class name.
													if (dCompiler != null) {
														sb.
																append(targetName +
																		sourceName +
																		'.' +
																		field.getName() +
																		" == null ? null : (" +
																		dCompiler.getClassName() +
																		")((" +
																		dCompiler.getClassName() +
																		')' +
																		sourceName +
																		'.' +
																		field.getName() +
																		").deepCopy();");

														return false;
													}
													// With deepCopy set, the helper call is wrapped so
													// that a RemoteException becomes a RuntimeException
													// in the generated code. localClone selects
													// cloneLocalObject instead of cloneObject, giving
													// for example "copy.f =
													// (type)h.cloneObject(this.f);".
													if (deepCopy) {
														sb.
																append("try\n{\n");
													}

													sb.
															append(targetName +
																	'(' +
																	ReflectionCodeUtils.typeName(fieldType, 0) +
																	')' +
																	cloneHelper +
																	".clone" +
																	(localClone ? "Local" : "") +

																	"Object(" +
																	sourceName +
																	'.' +
																	field.getName() +
																	");\n");

													if (deepCopy) {
														sb.
																append("}\ncatch(java.rmi.RemoteException e)\n{\nthrow new RuntimeException(\"RemoteException while performing deepCopy: \" + e);\n}\n\n");
													}

													return false;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Reached for primitive-like types, for String, and for the reference types matched above.
		sb.
				append(targetName +
						sourceName +
						'.' +
						field.getName() +
						";\n");


		return false;
	}

	/**
	 * Linear search by bean name that returns the first match or null, so a duplicate name always
	 * resolves to the earlier bean.
	 */
	public BeanRemoteWrapper findContainer(String name) throws CompilationException {
		for (int i = 0; i < this.beanContainers.size(); i++) {
			BeanRemoteWrapper container = (BeanRemoteWrapper) this.beanContainers.get(i);

			if (container.getBeanDescriptor().getName().equals(name))
				return container;
		}
		return null;
	}

	/**
	 * Sources must be added before deployClasses runs, since it compiles the list as it stands at
	 * that point.
	 */
	public void addClassFile(CompilableSource classfile) {
		this.classFiles.add(classfile);
	}

	/**
	 * Resolves a class from its array descriptor through Class.forName; with isArray false, the
	 * element class is returned, so "[Ljava.util.Locale;" gives Locale. A missing class surfaces
	 * as a NoClassDefFoundError carrying the original message.
	 */
	static Class loadArrayClass(String name, boolean isArray) {
		try {
			Class cls = Class.forName(name);
			if (!isArray) {
				cls = cls.getComponentType();
			}
			return cls;
		} catch (ClassNotFoundException e) {
			String msg = e.getMessage();
			throw new NoClassDefFoundError(msg);
		}
	}

	/**
	 * iiopHomes is reset to null, which means no IIOP registrations.
	 */
	private final void initCollections() {
		this.classFiles = new ArrayList();
		this.beanContainers = new ArrayList();
		this.iiopHomes = null;
	}

	/**
	 * initCollections runs first so that addClassFile and the bean list work as soon as
	 * construction ends; the class loader comes from the package, and the compiler settings come
	 * from the application's server.
	 */
	public EjbJarCompiler(EjbApplicationModule applicationContext,

						  EjbDeployment deploymentContext,

						  String classpath) throws InstantiationException {
		initCollections();

		this.ejbPackage = deploymentContext.getEjbPackage();
		this.deploymentContext = deploymentContext;

		this.classLoader = this.ejbPackage.getClassLoader4();

		this.classLoaderWrapper = new ApplicationClassLoader(this.classLoader);
		this.classpath = classpath;
		this.applicationContext = applicationContext;
		this.namingContext = applicationContext.getApplication().getNamingContext();
		this.classLoader = this.classLoader;

		this.compilerConfig = applicationContext.getApplication().getServer().getCompilerConfig();
	}
}
