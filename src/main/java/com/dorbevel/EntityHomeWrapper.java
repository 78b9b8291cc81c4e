/*
 * Generates the Java source of an entity bean's home implementation class into the inherited
 * buffer and hands the finished class to the container. The constructor checks the bean's no-arg
 * constructor, resolves the findByPrimaryKey method, and builds a PrimaryKeyFinder for each view
 * that needs one. compile() must run after construction. It compiles those finders, adds them to
 * entries, collects the home methods and writes the helper members (remove, equals, hashCode, lazy
 * lookup and others), then the static fields, constructor, init() and an optional remote-home
 * accessor. wrapMethod and createMethodWrapper choose a create, finder or home-method generator
 * for each home interface method. The compilation's local flag decides whether each generated
 * signature and exception uses the local or the remote variant.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.compilation.BeanMethodNotFoundException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance produces one home class; the inherited buffer, entries and uniqueName carry the
 * generated source and the class name.
 */
public class EntityHomeWrapper extends AbstractServerBinding {
	/**
	 * Shared bean compilation; its local flag, descriptor, objectWrapper, localWrapper and
	 * container are all read while generating.
	 */
	public EntityBeanWrapperGenerator compilation;

	/**
	 * findByPrimaryKey of the view being generated; the type of its first parameter is the target
	 * for key conversions in the generated remove and getEJBObject.
	 */
	public Method primaryKeyMethod;
	/**
	 * Set only when the bean has both a local and a remote component interface; it always holds
	 * the remote-view findByPrimaryKey.
	 */
	public Method alternatePrimaryKeyMethod;
	public Method homeMethod;
	public EntityBeanDescriptor descriptor;
	/**
	 * Finder for primaryKeyMethod; it is compiled and added to entries at the start of compile.
	 */
	public PrimaryKeyFinder primaryWrapper;
	public PrimaryKeyFinder alternateWrapper;
	/**
	 * Both flags start false through initFields; writeCreateInstance reads them to decide whether
	 * construction is wrapped in try/catch.
	 */
	boolean hasRemoteException;
	boolean hasCreateException;
	/**
	 * Created lazily by newFinderCacheName; each name becomes a HashMap field of the generated
	 * class.
	 */
	private List finderCacheNames;
	/**
	 * These static caches are filled lazily through loadClass with false. Each holds the element
	 * type of its array descriptor, so "[Ljava.util.Collection;" yields java.util.Collection. They
	 * are shared by every instance.
	 */
	static Class remoteExceptionArrayClass;
	static Class createExceptionArrayClass;
	static Class ejbLocalHomeArrayClass;
	static Class ejbHomeArrayClass;
	static Class collectionArrayClass;
	static Class enumerationArrayClass;
	static Class stringArrayClass;
	static Class objectArrayClass;

	/**
	 * Order matters: the finders join entries before collectMethods runs, and the helper methods
	 * are written before appendEntries. The finder-cache and persistence-manager fields are
	 * emitted afterwards, so names registered during method collection are already known.
	 */
	public void compile() throws CompilationException {
		this.primaryWrapper.compile();

		this.entries.add(this.primaryWrapper);

		// An alternate finder exists only for beans with both views; it covers the remote
		// findByPrimaryKey inside the same home class.
		if (this.alternateWrapper != null) {
			this.alternateWrapper.compile();

			this.entries.add(this.alternateWrapper);
		}

		collectMethods();

		// When a second wrapper exists for the other view, its methods are collected now so that
		// the __getRemoteHome code below can instantiate it.
		if (this.compilation.localWrapper != null) {
			this.compilation.localWrapper.collectMethods();
		}

		// The generated class extends LocalEntityEJBHome in the local case and EntityEJBHome
		// otherwise, and implements the home interface given to the constructor.
		this.buffer
				.append("import com.dorbevel.server.ejb.*;\nimport com.dorbevel.server.*;\nimport java.util.*;\nimport java.sql.*;\nimport javax.ejb.*;\nimport java.rmi.*;\nimport javax.transaction.*;\n\npublic class "
						+ this.uniqueName
						+ " extends com.dorbevel.server.ejb."
						+ (this.compilation.local ? "Local" : "")
						+ "EntityEJBHome implements "
						+ this.targetClass.getName() + "\n{\n");

		ClassGenerationContext generationContext = this.compilation.objectWrapper == null ? null
				: this.compilation.objectWrapper.sqlGenerator;
		writeRemove();
		writeFindExistingEntity();
		writeEquals();
		writeCreateInstance();
		writeResetState();
		writeHashCode();
		writeGetEJBObject();
		writeGetLazyInstance();
		appendEntries();
		Iterator iterator;
		// One static FieldPersistenceManager field per value of the map; the values are the
		// generated field names.
		if (this.compilation.persistenceFieldNames != null) {
			for (iterator = this.compilation.persistenceFieldNames.values()
					.iterator(); iterator.hasNext();)
				this.buffer.append("static FieldPersistenceManager "
						+ iterator.next() + ";\n");
		}
		int i;
		// Only names handed out earlier by newFinderCacheName appear here, so any call to it after
		// this point would produce a reference to an undeclared field.
		if (this.finderCacheNames != null) {
			for (i = 0; i < this.finderCacheNames.size(); i++) {
				this.buffer.append("java.util.Map "
						+ this.finderCacheNames.get(i)
						+ " = new HashMap();\n");
			}

			this.buffer.append("\n");
		}

		// The generated constructor has an empty body but declares RemoteException.
		this.buffer.append("public " + getClassName()
				+ "() throws java.rmi.RemoteException\n{\n");

		this.buffer.append("}\n\n");

		// init() binds each static manager field to its key. For example, an entry "addr" ->
		// "__pm1" emits `__pm1 = getFieldPersistenceManager("addr");`.
		if (this.compilation.persistenceFieldNames != null) {
			this.buffer.append("\nprotected void init()\n{\n");
			for (iterator = this.compilation.persistenceFieldNames.entrySet()
					.iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				this.buffer
						.append(entry.getValue()
								+ " = getFieldPersistenceManager(\""
								+ entry.getKey()
								+ "\");\n");
			}

			this.buffer.append("}\n");
		}

		// The other-view home is created on first call to __getRemoteHome, receives this home as
		// argument, and is reused afterwards.
		if (this.compilation.localWrapper != null) {
			this.buffer
					.append("\n"
							+ this.compilation.localWrapper.getClassName()
							+ " __remoteHome;\n\npublic EJBHome __getRemoteHome()\n{\nif(__remoteHome == null)\n\t__remoteHome = new "
							+ this.compilation.localWrapper.getClassName()
							+ "(this);\n\nreturn __remoteHome;\n}\n\n");
		}

		this.buffer.append("}\n");

		// Registration happens last, once the closing brace of the class has been written.
		this.compilation.container.addClassFile(this);
	}

	/**
	 * The generated hashCode(Object) accepts either a key or an entity wrapper. The instanceof
	 * test picks the key branch, using the managed field's type when the key is a single object. A
	 * NullPointerException is turned into one with a message that tells a null argument apart from
	 * a null inside the key.
	 */
	private final void writeHashCode() throws CompilationException {
		this.buffer
				.append("public int hashCode(Object object)\n{\ntry\n{\nif(object instanceof "
						+ (this.compilation.descriptor.isPrimaryKeyObject() ? this.compilation.descriptor
								.getManagedField().getType().getName()
								: this.compilation.descriptor.getPrimaryKeyClassName())
						+ ")\n{\n"
						+ this.compilation.descriptor.getPrimaryKeyClassName()
						+ " key = ("
						+ this.compilation.descriptor.getPrimaryKeyClassName()
						+ ")object;\n");

		// For container persistence without a single primary-key field, the hash comes from the
		// managed field's expression over the key's members (prefix "key."). Otherwise
		// key.hashCode() is used.
		if ((this.descriptor.isContainerPersistence())
				&& (this.descriptor.getPrimaryKeyField() == null)) {
			this.buffer
					.append("return "
							+ this.compilation.descriptor
									.getManagedField()
									.buildNullCheckExpression("key.")
							+ ";\n");
		} else
			this.buffer.append("return key.hashCode();\n");

		// When the object is not a key, it is cast to the wrapper class; the CMP case reads the
		// wrapper's copied key fields through the "key.__" prefix.
		this.buffer
				.append("}\n\n"
						+ this.compilation.getClassName()
						+ " key = ("
						+ this.compilation.getClassName()
						+ ")object;\n");

		if ((this.descriptor.getPrimaryKeyField() == null)
				&& (this.descriptor.isContainerPersistence()))
			this.buffer
					.append("return "
							+ this.compilation.descriptor
									.getManagedField()
									.buildNullCheckExpression("key.__")
							+ ";\n");
		else
			this.buffer.append("return key.primaryKey.hashCode();\n");

		this.buffer
				.append("}\ncatch(NullPointerException e)\n{\nif(object == null) throw new NullPointerException(\"Primary key was null, make sure you are not passing a null primary key or a composite primary key with null fields\");\nthrow new NullPointerException(\"Primary key was null\");\n}\n}\n\n");
	}

	/**
	 * The generated equals expects object2 to be a wrapper; object1 may be a key or a wrapper. The
	 * first branch compares a key with a wrapper, the second compares two wrappers.
	 */
	private final void writeEquals() throws CompilationException {
		this.buffer
				.append("public boolean equals(Object object1, Object object2)\n{\nif(object1 instanceof "
						+ (this.compilation.descriptor.isPrimaryKeyObject() ? this.compilation.descriptor
								.getManagedField().getType().getName()
								: this.compilation.descriptor.getPrimaryKeyClassName())
						+ ")\n{\n"
						+ this.compilation.descriptor.getPrimaryKeyClassName()
						+ " key1 = ("
						+ this.compilation.descriptor.getPrimaryKeyClassName()
						+ ")object1;\n"
						+ this.compilation.getClassName()
						+ " key2 = ("
						+ this.compilation.getClassName() + ")object2;\n");

		if ((this.compilation.descriptor.getPrimaryKeyField() == null)
				&& (this.descriptor.isContainerPersistence())) {
			// A single-object key is compared whole against key2.primaryKey. A compound key is
			// compared member by member, pairing "key1.x" with "key2.__x" as built by
			// buildKeyExpression.
			if (this.compilation.descriptor.isPrimaryKeyObject())
				this.buffer.append("return key1.equals(key2.primaryKey);\n");
			else
				this.buffer
						.append("return "
								+ this.compilation.descriptor
										.getManagedField()
										.buildKeyExpression("key1.", "key2.__")
								+ ";\n");
		} else {
			this.buffer.append("return key1.equals(key2.primaryKey);\n");
		}

		this.buffer.append("}\n\n" + this.compilation.getClassName()
				+ " key1 = (" + this.compilation.getClassName()
				+ ")object1;\n" + this.compilation.getClassName()
				+ " key2 = (" + this.compilation.getClassName()
				+ ")object2;\n");

		// Same choice for two wrappers, with both sides using the "__" fields in the compound
		// case.
		if ((this.descriptor.getPrimaryKeyField() == null)
				&& (this.descriptor.isContainerPersistence())) {
			if (this.descriptor.isPrimaryKeyObject())
				this.buffer
						.append("return key1.primaryKey.equals(key2.primaryKey);\n");
			else
				this.buffer
						.append("return "
								+ this.compilation.descriptor
										.getManagedField()
										.buildKeyExpression("key1.__", "key2.__")
								+ ";\n");
		} else {
			this.buffer.append("return key1.primaryKey.equals(key2.primaryKey);\n");
		}

		this.buffer.append("}\n\n");
	}

	/**
	 * The generated remove casts the key, converts it to the finder's parameter type, looks the
	 * instance up through findByPrimaryKey and removes it. Both FinderException and
	 * NoSuchEntityException become NoSuchObjectLocalException for the local view or
	 * java.rmi.NoSuchObjectException for the remote view. The remote signature also declares
	 * RemoteException.
	 */
	private final void writeRemove() throws CompilationException {
		this.buffer
				.append("\npublic void remove(Object primaryKey) throws "
						+ (this.compilation.local ? "" : "java.rmi.RemoteException, ")
						+ "javax.ejb.RemoveException\n{\ntry\n{\n"
						+ this.compilation.getClassName()
						+ " instance = ("
						+ this.compilation.getClassName()
						+ ")this.findByPrimaryKey("
						+ ReflectionCodeUtils
								.convertExpression(
										"((" + this.descriptor.getPrimaryKeyClassName() + ")"
												+ "primaryKey)",
										this.descriptor.getPrimaryKeyClass(),
										this.primaryKeyMethod.getParameterTypes()[0])
						+ ");\ninstance.remove();\n}\ncatch(javax.ejb.FinderException e)\n{\nthrow new "
						+ (this.compilation.local ? "javax.ejb.NoSuchObjectLocalException"
								: "java.rmi.NoSuchObjectException")
						+ "(\"Object not found\");\n}\ncatch(NoSuchEntityException e)\n{\nthrow new "
						+ (this.compilation.local ? "javax.ejb.NoSuchObjectLocalException"
								: "java.rmi.NoSuchObjectException")
						+ "(\"No such entity: \" + primaryKey);\n}\n}\n");
	}

	/**
	 * Capitalises the first character and prefixes "ejb", so "create" gives "ejbCreate" and
	 * "findByName" gives "ejbFindByName". An empty name makes charAt(0) throw.
	 */
	public static String toEjbName(String name) {
		return "ejb"
				+ Character.toUpperCase(name.charAt(0))
				+ name.substring(1);
	}

	/**
	 * The view comes from the compilation's current local flag.
	 */
	public MethodGenerator wrapMethod(Method method) throws CompilationException {
		return createMethodWrapper(method, this.compilation.local);
	}

	/**
	 * Returns null for methods declared by EJBHome or EJBLocalHome and for findByPrimaryKey, which
	 * the PrimaryKeyFinder instances cover. Any other method gets a create, finder or home-method
	 * generator, which is compiled before it is returned. A CompilationException is thrown when
	 * the bean class does not fit the method.
	 */
	public MethodGenerator createMethodWrapper(Method method, boolean localMethod) throws CompilationException {
		MethodGenerator methodGen = null;
		Class declaringClass = method.getDeclaringClass();
		Class tempClass;
		// The base interface to skip follows compilation.local, not the localMethod argument.
		if (this.compilation.local) {
			tempClass = ejbLocalHomeArrayClass;
			if (tempClass == null)
				tempClass = ejbLocalHomeArrayClass = loadClass(
						"[Ljavax.ejb.EJBLocalHome;", false);
		} else {
			tempClass = ejbHomeArrayClass;
			if (tempClass == null) {
				tempClass = ejbHomeArrayClass = loadClass(
						"[Ljavax.ejb.EJBHome;", false);
			}
		}
		if (declaringClass == tempClass) {
			return null;
		}

		// Each create method needs a public ejb-prefixed counterpart on the bean class with
		// identical parameter types, looked up through getMethod.
		if (method.getName().startsWith("create")) {
			Method ejbMethod;
			try {
				ejbMethod = this.compilation.descriptor.getEjbClass().getMethod(
						toEjbName(method.getName()), method.getParameterTypes());
			} catch (NoSuchMethodException e) {
				// Builds a readable signature for the error. For create with two parameters, the
				// message starts with "ejbCreate(" followed by both type names separated by ", ".
				ByteString signature = new ByteString(100);

				signature.append(toEjbName(method.getName()) + '(');

				Class[] types = method.getParameterTypes();
				for (int i = 0; i < types.length; i++) {
					if (i > 0) {
						signature.append(", ");
					}
					signature.append(ReflectionCodeUtils.typeName(types[i], 0));
				}
				signature.append(")");

				throw new CompilationException(
						signature
								+ " method not found in bean-class " + this.compilation
										.descriptor.getEjbClassName());
			}
			methodGen = new EntityCreateMethodGenerator(this.compilation.objectWrapper,
					this, method, ejbMethod, localMethod);
		} else if (method.getName().equals("findByPrimaryKey")) {
			// an additional findByPrimaryKey is only accepted from the other home of a bean with both views
			if (!method.equals(this.primaryKeyMethod)
					&& ((this.compilation.descriptor.getRemote() == null)
							|| (this.compilation.descriptor.getLocalRemote() == null)
							|| (!method.getDeclaringClass()
									.isAssignableFrom(this.compilation.descriptor.getHome())))) {
				throw new CompilationException("Invalid additional findByPrimaryKey method in " +
						this.descriptor.getHomeName() + ": " + method);
			}
			// No generator is returned, so no second findByPrimaryKey body is emitted.
			return null;
		} else {
			String query;
			FinderMethodDescriptor fd;
			// Names starting with "find" are finders, and every other non-create name becomes a
			// home business method.
			if (method.getName().startsWith("find")) {
				Class returnType = method.getReturnType();
				tempClass = collectionArrayClass;
				if (tempClass == null)
					tempClass = collectionArrayClass = loadClass(
							"[Ljava.util.Collection;", false);
				// A finder must return Collection, Enumeration or exactly the component interface
				// type of its view, which covers the single-entity case; identity checks are used,
				// so subtypes do not pass.
				if (returnType != tempClass) {
					tempClass = enumerationArrayClass;
					if (tempClass == null)
						tempClass = enumerationArrayClass = loadClass(
								"[Ljava.util.Enumeration;", false);
					if ((returnType != tempClass) &&
							(returnType != this.compilation.descriptor.getRemoteType(localMethod))) {
						throw new CompilationException(
								method.getName() +
										"() in " + this.compilation.descriptor
												.getEffectiveHomeName(localMethod) +
										" must return either a Collection, Enumeration or " +
										this.compilation.descriptor.getPrimaryKeyClass());
					}
				}
				try {
					// A finder declared in the descriptor becomes a query-based
					// FinderMethodGenerator under container persistence. For bean-managed
					// persistence, or when the lookup returns null, calls are delegated to the
					// bean's ejbFind method. A BeanMethodNotFoundException from the lookup leads
					// to the handling below.
					FinderMethodDescriptor fd2 = this.compilation.descriptor.findFinderMethod(method);
					if ((fd2 != null) && (this.compilation.descriptor.isContainerPersistence())) {
						fd2.setResolved(true);
						methodGen = new FinderMethodGenerator(
								this.compilation.objectWrapper, this,
								(EntityBeanDescriptor) this.compilation.getBeanDescriptor(),
								method, fd2, localMethod);
					} else {
						methodGen = new FinderGenerator(this, method,
								toEjbName(method.getName()), localMethod);
					}
				} catch (BeanMethodNotFoundException e) {
					// Bean-managed persistence has no query fallback, so a missing bean method
					// ends compilation.
					if (!this.compilation.descriptor.isContainerPersistence()) {
						throw new CompilationException("Bean implementation of " +
								method +
								" in bean " +
								this.compilation.descriptor.getName() + " (" +
								toEjbName(method.getName()) + "(...)" +
								" is the expected bean-method name) not found");
					}
					// Here query starts empty and tdb starts true; a "full:" query clears tdb.
					query = "";
					boolean tdb = true;
					try {
						// a public static String "<finder>_query" on the home may supply the query; "full:" marks a complete one
						Class homeClass = this.compilation.getBeanDescriptor().getHome();
						// The remote home is preferred; the local home is used only for a bean
						// that has none.
						if (homeClass == null) {
							homeClass = this.compilation.getBeanDescriptor().getLocalHome();
						}
						// getField throws NoSuchFieldException when the field is absent; the catch
						// leaves query empty.
						Field f = homeClass.getField(method.getName() + "_query");

						if ((f != null) &&
								(Modifier.isPublic(f.getModifiers())) &&
								(Modifier.isStatic(f.getModifiers()))) {
							Class c = f.getType();
							Class stringArrayClass2 = stringArrayClass;

							if (stringArrayClass2 == null)
								stringArrayClass2 = stringArrayClass = loadClass(
										"[Ljava.lang.String;", false);
							// stringArrayClass holds String itself, so only a String-typed field
							// is read. A null value counts as empty.
							if (c == stringArrayClass2) {
								query = (String) f.get(null);
								if (query == null) {
									query = "";
								}
								// The prefix is stripped and tdb is cleared: "full:abc" becomes
								// query "abc" with tdb false, which also blocks the derived query
								// below.
								if (query.startsWith("full:")) {
									tdb = false;
									query = query.substring("full:".length());
								}
							}
						}
					} catch (NoSuchFieldException nsfe) {
					} catch (IllegalAccessException iae) {
					}
					// derive a query for findBy<Field>(value) from a matching field
					if ((query.equals("")) &&
							(tdb) &&
							(method.getParameterTypes().length == 1) &&
							(method.getName().startsWith("findBy"))) {
						// For "findByName", fname is "Name". A field matches case-insensitively by
						// name but only with exactly the same type, so int and Integer do not
						// match.
						String fname = method.getName().substring(6);
						if (this.compilation.descriptor.isContainerPersistence())
							for (Iterator iterator = this.compilation.descriptor.getCmpFieldNames()
									.iterator(); iterator.hasNext();) {
								ContainerManagedField field = (ContainerManagedField) iterator.next();
								if ((field.getName().equalsIgnoreCase(fname)) &&
										(field.getType() == method.getParameterTypes()[0])) {
									// For a field "name" this yields "$name = $1". The first match
									// wins.
									query = '$' + field.getName() + " = $1";
									break;
								}
							}
						// When no CMP field matches, the primary key's property fields are tried
						// with the same rule.
						if ((query.equals("")) &&
								(this.compilation.descriptor.getManagedField() != null) &&
								(this.compilation.descriptor.getManagedField().getPropertyFields() != null)) {
							for (Iterator iterator = this.compilation.descriptor.getManagedField()
									.getPropertyFields().iterator(); iterator.hasNext();) {
								ContainerManagedField field = (ContainerManagedField) iterator.next();
								if ((field.getName().equalsIgnoreCase(fname)) &&
										(field.getType() == method.getParameterTypes()[0])) {
									query = '$' + field.getName() + " = $1";
									break;
								}
							}
						}
					}
					// The new descriptor is registered with the bean, even with an empty query
					// when nothing matched, and is marked resolved like the declared ones above.
					fd = new FinderMethodDescriptor(
							this.descriptor.getName(),
							method, query, tdb);
					fd.setResolved(true);
					this.compilation.descriptor.addFinderMethod(fd);
					methodGen = new FinderMethodGenerator(this.compilation.objectWrapper,
							this, (EntityBeanDescriptor) this.compilation.getBeanDescriptor(),
							method, fd, localMethod);
				}
			} else {
				methodGen = new EjbHomeMethodGenerator(this, method, method.getName(),
						localMethod);
			}
		}
		// Generators are compiled here, so every non-null return value is already compiled.
		if (methodGen != null) {
			methodGen.compile();
		}

		return methodGen;
	}

	/**
	 * The generated getEJBObject converts the key exactly as remove does and returns the result of
	 * findByPrimaryKey as an EJBObject.
	 */
	public void writeGetEJBObject() {
		this.buffer
				.append("public EJBObject getEJBObject(Object key) throws EJBException, FinderException, RemoteException\n{\nreturn (EJBObject)findByPrimaryKey("
						+ ReflectionCodeUtils
								.convertExpression(
										"((" + this.descriptor.getPrimaryKeyClassName() + ")"
												+ "key)",
										this.descriptor.getPrimaryKeyClass(),
										this.primaryKeyMethod.getParameterTypes()[0])
						+ ");\n}\n\n");
	}

	/**
	 * The generated findExistingEntity activates the wrapper and loads its state within the
	 * transaction. On failure it drops the wrapper from the shared instances map under that map's
	 * lock, so no broken instance stays cached.
	 */
	public void writeFindExistingEntity() {
		this.buffer
				.append("\nprotected void findExistingEntity(" + this.compilation.getClassName()
						+ " wrapper, ApplicationServerTransaction transaction) throws javax.ejb.FinderException"
						+ (this.compilation.local ? ", javax.ejb.NoSuchObjectLocalException" : ", java.rmi.RemoteException")
						+ "\n{\n");

		this.buffer.append("try\n{\n");

		this.compilation.generateActivate(this.buffer, "wrapper");

		this.buffer.append("wrapper.loadState(transaction);\n\n");

		this.buffer.append("}\n");
		// Under container persistence, the load may raise NoSuchEntityException, SQLException,
		// IOException or ClassNotFoundException. Each releases the context without success,
		// removes the wrapper and is mapped to a no-such-object exception or an
		// EJBException/remote exception of the view.
		if (this.compilation.descriptor.isContainerPersistence()) {
			this.buffer
					.append("catch(javax.ejb.NoSuchEntityException e)\n{\nwrapper.releaseContext(false);\nsynchronized(instances)\n{\nremoveInstance(wrapper);\n}\n"
							+ (this.compilation.local ?
									"throw new javax.ejb.NoSuchObjectLocalException(e.getMessage());\n"
									: "throw new java.rmi.NoSuchObjectException(e.getMessage());\n")

							+ "}\ncatch(java.sql.SQLException e)\n{\nwrapper.releaseContext(false);\nsynchronized(instances)\n{\nremoveInstance(wrapper);\n}\nlog(e);\nthrow new "
							+ (this.compilation.local ?
									"javax.ejb.EJBException" :
									"com.dorbevel.server.rmi.OrionRemoteException")
							+ "(\"Database error: \" + e.getMessage(), e);\n}\ncatch(java.io.IOException e)\n{\nwrapper.releaseContext(false);\nsynchronized(instances)\n{\nremoveInstance(wrapper);\n}\nlog(e);\nthrow new "
							+ (this.compilation.local ?
									"javax.ejb.EJBException" :
									"com.dorbevel.server.rmi.OrionRemoteException")
							+ "(\"Database error, IO failure: \" + e, e);\n}\ncatch(ClassNotFoundException e)\n{\nwrapper.releaseContext(false);\nsynchronized(instances)\n{\nremoveInstance(wrapper);\n}\nlog(e);\nthrow new "
							+ (this.compilation.local ?
									"javax.ejb.EJBException" :
									"com.dorbevel.server.rmi.OrionRemoteException")
							+ "(\"Database error, class not found: \" + e.getMessage(), e);\n}\n");
		}

		// This catch must come last in the generated code, because the specific catches above
		// would be unreachable, and so not compile, after a Throwable clause. It also clears
		// wrapper.object and marks the current transaction for rollback before rethrowing.
		this.buffer
				.append("catch(Throwable t)\n{\nsynchronized(instances)\n{\nremoveInstance(wrapper);\n}\nwrapper.object = null;\nlog(\"Error in ejbLoad()\", t);\n"
						+ BeanMethodCodeGenerator.buildSetRollbackOnly(
								"\"Error in ejbLoad: \" + t", "t",
								"ThreadState.getCurrentState().transaction"));

		// The EJBException constructor used here takes an Exception cause, so a non-Exception
		// throwable is first wrapped in the server's remote exception.
		if (this.compilation.local) {
			this.buffer
					.append("if(t instanceof Exception) throw new javax.ejb.EJBException(\"Error in ejbLoad: \" + t, (Exception)t);\nelse throw new javax.ejb.EJBException(\"Error in ejbLoad: \" + t, new com.dorbevel.server.rmi.OrionRemoteException(\"Error in ejbLoad: \" + t, t));\n");
		} else {
			this.buffer
					.append("throw new com.dorbevel.server.rmi.OrionRemoteException(\"Error in ejbLoad: \" + t, t);\n");
		}

		this.buffer.append("}\n");

		this.buffer.append("}\n\n");
	}

	/**
	 * The generated getLazyInstance returns an existing wrapper for the key when one is
	 * registered. Otherwise it builds a new wrapper with the key copied in, without loading any
	 * state.
	 */
	public void writeGetLazyInstance() {
		this.buffer
				.append("public EJBObject getLazyInstance(Object keyObject) throws java.rmi.RemoteException\n{\n");

		this.buffer.append(this.compilation.descriptor.getPrimaryKeyClassName() + " key = ("
				+ this.compilation.descriptor.getPrimaryKeyClassName() + ")keyObject;\n");

		this.buffer.append(this.compilation.getClassName()
				+ " entity = null;\nThreadState state = ThreadState.getCurrentState();\n\n");

		if (!this.compilation.local)
			this.buffer.append("try\n{\n");

		// The loop reads the cached entity, enters a call on it with timeout argument 90000 and
		// rechecks under the lock that it is still registered. If it was removed in the meantime,
		// the loop repeats; when nothing is cached, it breaks out.
		this.buffer.append("while(entity == null)\n{\nsynchronized(instances)\n{\nentity = ("
				+ this.compilation.getClassName()
				+ ")instances.get(key);\n}\nif(entity == null) break;\nboolean recursiveCall = entity.startCall"
				+ (this.compilation.local ? "Local" : "")
				+ "(state, 90000l, true);\ntry\n{\nsynchronized(instances)\n{\nif(instances.get(entity) == entity)\n{\nreturn entity;\n}\n}\n}\nfinally\n{\nentity.endCall"
				+ (this.compilation.local ? "Local" : "")
				+ "(recursiveCall);\n}\nentity = null;\n}\n");

		// In the remote view a DeadlockException while entering the call is swallowed, so control
		// falls through to creating a fresh instance.
		if (!this.compilation.local)
			this.buffer
					.append("}\ncatch(com.dorbevel.server.DeadlockException e)\n{\n}\n");
		this.buffer
				.append("\nDorbevelEntityContext context = getContextInstance(state);\nentity = new "
						+ this.compilation.getClassName() + "(context, false);\n");

		// The key is copied to match how equals and hashCode read it: into primaryKey for a single
		// key field, into the "__" fields for a compound key, or converted from Object to the
		// managed field's type.
		if (this.compilation.descriptor.isContainerPersistence()) {
			if (this.compilation.descriptor.getPrimaryKeyField() != null) {
				this.buffer.append("entity.primaryKey = key;\n");
			} else if (!this.compilation.descriptor.isPrimaryKeyObject()) {
				Iterator iterator;
				for (iterator = this.compilation.descriptor.getManagedField()
						.getPropertyFields().iterator(); iterator.hasNext();) {
					ContainerManagedField field = (ContainerManagedField) iterator
							.next();

					this.buffer.append("entity.__"
							+ field.getName() + " = key."
							+ field.getName() + ";\n");
				}
			} else {
				// objectArrayClass is loaded on first use and then holds java.lang.Object, the
				// source type for the conversion.
				this.buffer
						.append("entity.primaryKey = "
								+ ReflectionCodeUtils
										.convertExpression("key",
												objectArrayClass == null ? (objectArrayClass = loadClass(
														"[Ljava.lang.Object;", false))
														: objectArrayClass,
												this.descriptor.getManagedField().getType())
								+ ";\n");
			}

		} else
			this.buffer.append("entity.primaryKey = ("
					+ this.descriptor.getPrimaryKeyClass().getName()
					+ ")key;\n");
		// The borrowed context is handed back before the new wrapper is returned.
		this.buffer
				.append("releaseContextInstance(context);\nreturn entity;\n}\n");
	}

	/**
	 * When the flags are set, the generated createInstance turns RemoteException and
	 * CreateException from the bean constructor into EJBException, since its signature declares
	 * neither.
	 */
	public void writeCreateInstance() throws CompilationException {
		if ((this.hasRemoteException) || (this.hasRemoteException)) {
			this.buffer
					.append("public EntityBean createInstance()\n{\ntry\n{\nreturn new "
							+ this.compilation.getObjectClassName()
							+ "();\n}\n");

			if (this.hasRemoteException)
				this.buffer
						.append("catch(java.rmi.RemoteException e)\n{\nthrow new javax.ejb.EJBException(e);\n}\n");

			if (this.hasCreateException) {
				this.buffer
						.append("catch(javax.ejb.CreateException e)\n{\nthrow new javax.ejb.EJBException(e);\n}\n");
			}
			this.buffer.append("}\n\n");
		} else {
			this.buffer
					.append("public EntityBean createInstance()\n{\nreturn new "
							+ this.compilation.getObjectClassName()
							+ "();\n}\n\n");
		}
	}

	/**
	 * The generated resetState casts the pooled bean to the bean class and writes default values
	 * into it through generateFieldDefaults.
	 */
	public void writeResetState() {
		this.buffer.append("public void resetState(EntityBean bean)\n{\n"
				+ this.compilation.getObjectClassName()
				+ " object = ("
				+ this.compilation.getObjectClassName()
				+ ")bean;\n");

		this.compilation.generateFieldDefaults(this.buffer, "object");

		this.buffer.append("}\n\n");
	}

	/**
	 * Names are unique through ClassMethodBinder.nextSerial; serial 7 gives "__finderCache7". Each
	 * name is declared as a HashMap field only if it is registered before compile writes the
	 * fields.
	 */
	public String newFinderCacheName() {
		if (this.finderCacheNames == null) {
			this.finderCacheNames = new ArrayList();
		}

		String ret = "__finderCache"
				+ ClassMethodBinder.nextSerial();

		this.finderCacheNames.add(ret);

		return ret;
	}

	// with thisClass false the component type of the named array class is returned
	static Class loadClass(String name, boolean thisClass) {
		// Class.forName uses the loader of this class; a missing class is raised as
		// NoClassDefFoundError, an Error, so callers need no checked handling.
		try {
			Class c = Class.forName(name);

			if (thisClass == false) {
				c = c.getComponentType();
			}
			return c;
		} catch (ClassNotFoundException e) {
			String message = e.getMessage();

			throw new NoClassDefFoundError(message);
		}
	}

	/**
	 * Both exception flags are cleared by the constructor before anything else reads them.
	 */
	private final void initFields() {
		this.hasRemoteException = false;

		this.hasCreateException = false;
	}

	/**
	 * The superclass receives the local or remote home interface as the class to implement. The
	 * constructor then checks the bean's no-arg constructor: it must be public, it must not be
	 * final under container persistence, and it must declare no exceptions. After that it resolves
	 * the primary-key finders.
	 */
	public EntityHomeWrapper(EntityBeanWrapperGenerator compilation)
			throws CompilationException {
		super(compilation, "EntityHomeWrapper",
				compilation.local ? compilation.descriptor.getLocalHome()
						: compilation.descriptor.getHome());

		initFields();
		this.compilation = compilation;
		this.descriptor = compilation.descriptor;
		// The generated class name is recorded on the descriptor here, during construction and
		// before compile runs.
		this.descriptor.setHomeWrapperClassName(getClassName());

		try {
			// getConstructor finds only public constructors, so a missing or non-public no-arg
			// constructor ends up in the NoSuchMethodException handler.
			Constructor c = this.descriptor.getEjbClass().getConstructor(
					ReflectionCodeUtils.EMPTY_CLASSES);
			int modifiers = c.getModifiers();
			if (!Modifier.isPublic(modifiers))
				throw new CompilationException("EJB class '" +
						this.descriptor.getEjbClassName() +
						"' must have a public no-arg constructor");

			if ((Modifier.isFinal(modifiers))
					&& (this.descriptor.isContainerPersistence()))
				throw new CompilationException("EJB class '" +
						this.descriptor.getEjbClassName() +
						"' cannot mark it's no-arg constructor as final");

			Class[] exceptionTypes = c.getExceptionTypes();
			// any exception declared by the no-arg constructor is rejected
			if ((exceptionTypes != null) && (exceptionTypes.length > 0)) {
				if (remoteExceptionArrayClass == null)
					remoteExceptionArrayClass = loadClass(
							"[Ljava.rmi.RemoteException;", false);
				if (createExceptionArrayClass == null)
					createExceptionArrayClass = loadClass(
							"[Ljavax.ejb.CreateException;", false);
				throw new CompilationException("EJB class '" +
						this.descriptor.getEjbClassName() +
						"' cannot throw exception '" +
						exceptionTypes[0].getName() +
						"' in it's no-arg constructor");
			}
		}catch (NoSuchMethodException e) {
			throw new CompilationException("EJB class '" +
					this.descriptor.getEjbClassName() +
					"' must contain a public no-arg constructor");
		}
		try {
			// The failure of the lookup is reported as InstantiationException and rethrown as
			// CompilationException with the same message.
			this.primaryKeyMethod = this.descriptor
					.getFindByPrimaryKeyMethod(compilation.local);

			// Both component interfaces must exist; the alternate finder is always resolved for
			// the remote view.
			if ((this.descriptor.getLocalRemote() != null)
					&& (this.descriptor.getRemote() != null))
				this.alternatePrimaryKeyMethod = this.descriptor
						.getFindByPrimaryKeyMethod(false);
		} catch (InstantiationException e) {
			throw new CompilationException(e.getMessage());
		}

		// The primary finder follows the compilation's current view; the alternate finder below is
		// always built for the remote one.
		this.primaryWrapper = new PrimaryKeyFinder(this, this.primaryKeyMethod,
				compilation.local);
		boolean wasLocal = compilation.local;

		if (this.alternatePrimaryKeyMethod != null)
			try {
				// PrimaryKeyFinder reads compilation.local, so the flag is cleared while the
				// remote-view finder is built. The finally block restores its previous value
				// afterwards, also when construction throws.
				compilation.local = false;

				this.alternateWrapper = new PrimaryKeyFinder(this,
						this.alternatePrimaryKeyMethod, false);
			} finally {
				compilation.local = wasLocal;
			}
	}

}
