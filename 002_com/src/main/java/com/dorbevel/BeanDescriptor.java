/*
 * Generates the Java source of an entity bean's home class, local or remote according to the
 * wrapper's local flag, and checks the bean class against the home interface. The constructor
 * validates the bean's no-arg constructor and resolves the primary-key finder or finders.
 * generateClass then writes the class body into the shared code buffer in a fixed order and
 * registers the result. generateMethod, through createMethodWrapper, picks a generator for each
 * home method. The generated equals and hashCode accept either a primary key or an entity wrapper,
 * so the instances map can be searched with either.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.compilation.BeanMethodNotFoundException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BeanDescriptor extends AbstractBeanMethod
{
  /**
   * Shared wrapper state for the bean being compiled. Its local flag selects local or remote
   * variants throughout, and its descriptor is the same object as beanInfo.
   */
  public EntityBeanWrapper context;
  /**
   * Primary-key finder on the home interface this class implements. Its first parameter type is
   * the target of key conversions in remove and getEJBObject.
   */
  public Method findByPrimaryKeyMethod;
  /**
   * Remote-side findByPrimaryKey, set only when the bean has both a local and a remote interface.
   */
  public Method additionalFindByPrimaryKeyMethod;
  public Method extraMethod;
  public EntityBeanDescriptor beanInfo;
  /**
   * Generator for findByPrimaryKeyMethod. It is built in the constructor and generated first in
   * generateClass.
   */
  public PrimaryKeyFinderMethod primaryMethodWrapper;
  public PrimaryKeyFinderMethod additionalMethodWrapper;
  boolean throwsRemoteException = false;
  boolean throwsCreateException = false;
  /**
   * Names of finder cache fields, created lazily by nextFinderCacheName. Each name becomes a
   * HashMap field of the generated class.
   */
  private List finderCacheNames;
  /**
   * Lazily loaded Class objects, shared by every instance. Each is filled on first use through
   * loadClass.
   */
  private static Class objectClass;
  private static Class ejbLocalHomeClass;
  private static Class ejbHomeClass;
  private static Class collectionClass;
  private static Class enumerationClass;
  private static Class stringClass;
  private static Class remoteExceptionClass;
  private static Class createExceptionClass;

  /**
   * Writes hashCode(Object), which accepts either a primary-key object or an entity wrapper.
   * Bean-managed beans and beans with a single primkey field hash the key object itself. Composite
   * CMP keys hash a null-safe expression over the key fields, which the wrapper stores as "__"
   * fields. A NullPointerException is rethrown with a clearer message.
   */
  private void generateHashCode()
    throws CompilationException
  {
    code.write("public int hashCode(Object object)\n{\ntry\n{\nif(object instanceof " + (context.descriptor.isAutoPrimaryKey() ? context.descriptor.getPrimaryKey().getFieldType().getName() : context.descriptor.getPrimaryKeyClass()) + ")\n" + "{\n" + context.descriptor.getPrimaryKeyClass() + " key = (" + context.descriptor.getPrimaryKeyClass() + ")object;\n");

    // The key branch reads fields on the key object, hence the "key." prefix.
    if ((!this.beanInfo.isContainerManaged()) || (this.beanInfo.getPrimKeyField() != null))
    {
      this.code.write("return key.hashCode();\n");
    }
    else
    {
      this.code.write("return " + this.context.descriptor.getPrimaryKey().getNullSafeExpression(new StringBuilder().append("key.").toString()) + ";\n");
    }

    this.code.write("}\n\n" + this.context.getClassName() + " key = (" + this.context.getClassName() + ")object;\n");

    // The wrapper branch reads the wrapper's primaryKey or its "__"-prefixed copies of the key
    // fields.
    if ((this.beanInfo.getPrimKeyField() != null) || (!this.beanInfo.isContainerManaged()))
    {
      this.code.write("return key.primaryKey.hashCode();\n");
    }
    else
    {
      this.code.write("return " + this.context.descriptor.getPrimaryKey().getNullSafeExpression("key.__") + ";\n");
    }

    this.code.write("}\ncatch(NullPointerException e)\n{\nif(object == null) throw new NullPointerException(\"Primary key was null, make sure you are not passing a null primary key or a composite primary key with null fields\");\nthrow new NullPointerException(\"Primary key was null\");\n}\n}\n\n");
  }

  /**
   * Writes equals(Object, Object). The first argument may be a primary key or a wrapper, but the
   * second is always cast to the wrapper class. Callers must therefore pass the stored entity
   * second.
   */
  private void generateEquals()
    throws CompilationException
  {
    this.code.write("public boolean equals(Object object1, Object object2)\n{\nif(object1 instanceof " + (this.context.descriptor.isAutoPrimaryKey() ? this.context.descriptor.getPrimaryKey().getFieldType().getName() : this.context.descriptor.getPrimaryKeyClass()) + ")\n" + "{\n" + this.context.descriptor.getPrimaryKeyClass() + " key1 = (" + this.context.descriptor.getPrimaryKeyClass() + ")object1;\n" + this.context.getClassName() + " key2 = (" + this.context.getClassName() + ")object2;\n");

    // Single-field, bean-managed and auto keys all compare whole key objects. Only composite CMP
    // keys compare field by field.
    if ((this.context.descriptor.getPrimKeyField() != null) || (!this.beanInfo.isContainerManaged())) {
      this.code.write("return key1.equals(key2.primaryKey);\n");
    } else if (this.context.descriptor.isAutoPrimaryKey())
      this.code.write("return key1.equals(key2.primaryKey);\n");
    else {
      // For example, a key with fields id and name yields an expression comparing key1.id with
      // key2.__id and key1.name with key2.__name.
      this.code.write("return " + this.context.descriptor.getPrimaryKey().buildFinderExpression("key1.", "key2.__") + ";\n");
    }

    this.code.write("}\n\n" + this.context.getClassName() + " key1 = (" + this.context.getClassName() + ")object1;\n" + this.context.getClassName() + " key2 = (" + this.context.getClassName() + ")object2;\n");

    if ((this.beanInfo.getPrimKeyField() != null) || (!this.beanInfo.isContainerManaged())) {
      this.code.write("return key1.primaryKey.equals(key2.primaryKey);\n");
    }
    else if (this.beanInfo.isAutoPrimaryKey()) {
      this.code.write("return key1.primaryKey.equals(key2.primaryKey);\n");
    }
    else
    {
      this.code.write("return " + this.context.descriptor.getPrimaryKey().buildFinderExpression("key1.__", "key2.__") + ";\n");
    }

    this.code.write("}\n\n");
  }

  /**
   * Writes findExistingEntity, which activates the wrapper and loads its persistent state within
   * the given transaction. On failure it evicts the wrapper from the instances map under that
   * map's lock so a broken entity is never handed out again.
   */
  public void generateFindExistingEntity()
  {
    this.code.write("\nprotected void findExistingEntity(" + this.context.getClassName() + " wrapper, ApplicationServerTransaction transaction) throws javax.ejb.FinderException" + (this.context.local ? ", javax.ejb.NoSuchObjectLocalException" : ", java.rmi.RemoteException") + "\n" + "{\n");

    this.code.write("try\n{\n");

    this.context.writeActivate(this.code, "wrapper");

    this.code.write("wrapper.loadState(transaction);\n\n");

    this.code.write("}\n");

    // Only CMP beans get the specific catches. These map a missing row to NoSuchObjectException or
    // NoSuchObjectLocalException and database, IO or class errors to EJBException or
    // OrionRemoteException. They must come before catch(Throwable), or the generated code would
    // not compile.
    if (this.context.descriptor.isContainerManaged())
    {
      this.code.write("catch(javax.ejb.NoSuchEntityException e)\n{\nwrapper.releaseContext(false);\nsynchronized(instances)\n{\nremoveInstance(wrapper);\n}\n" + (this.context.local ? new StringBuilder().append("throw new javax.ejb.NoSuchObjectLocalException(e.getMessage());\n").toString() : new StringBuilder().append("throw new java.rmi.NoSuchObjectException(e.getMessage());\n").toString()) + "}\n" + "catch(java.sql.SQLException e)\n" + "{\n" + "wrapper.releaseContext(false);\n" + "synchronized(instances)\n" + "{\n" + "removeInstance(wrapper);\n" + "}\n" + "log(e);\n" + "throw new " + (this.context.local ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Database error: \" + e.getMessage(), e);\n" + "}\n" + "catch(java.io.IOException e)\n" + "{\n" + "wrapper.releaseContext(false);\n" + "synchronized(instances)\n" + "{\n" + "removeInstance(wrapper);\n" + "}\n" + "log(e);\n" + "throw new " + (this.context.local ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Database error, IO failure: \" + e, e);\n" + "}\n" + "catch(ClassNotFoundException e)\n" + "{\n" + "wrapper.releaseContext(false);\n" + "synchronized(instances)\n" + "{\n" + "removeInstance(wrapper);\n" + "}\n" + "log(e);\n" + "throw new " + (this.context.local ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Database error, class not found: \" + e.getMessage(), e);\n" + "}\n");
    }

    // The catch-all also clears wrapper.object, marks the current transaction rollback-only and
    // rethrows. Local homes wrap non-Exception throwables so that EJBException still receives an
    // Exception cause.
    this.code.write("catch(Throwable t)\n{\nsynchronized(instances)\n{\nremoveInstance(wrapper);\n}\nwrapper.object = null;\nlog(\"Error in ejbLoad()\", t);\n" + EjbMethodGenerator.rollbackOnlyCode("\"Error in ejbLoad: \" + t", "t", "ThreadState.getCurrentState().transaction"));

    if (this.context.local) {
      this.code.write("if(t instanceof Exception) throw new javax.ejb.EJBException(\"Error in ejbLoad: \" + t, (Exception)t);\nelse throw new javax.ejb.EJBException(\"Error in ejbLoad: \" + t, new com.dorbevel.server.rmi.OrionRemoteException(\"Error in ejbLoad: \" + t, t));\n");
    }
    else {
      this.code.write("throw new com.dorbevel.server.rmi.OrionRemoteException(\"Error in ejbLoad: \" + t, t);\n");
    }

    this.code.write("}\n");

    this.code.write("}\n\n");
  }

  /**
   * Writes getLazyInstance, which returns a registered entity for the key or builds a fresh,
   * unloaded one. The loop takes the cached entity, enters a call on it, and returns it only if it
   * is still registered. Otherwise it retries, until the lookup comes back empty.
   */
  public void generateGetLazyInstance()
  {
    this.code.write("public EJBObject getLazyInstance(Object keyObject) throws java.rmi.RemoteException\n{\n");

    this.code.write(this.context.descriptor.getPrimaryKeyClass() + " key = (" + this.context.descriptor.getPrimaryKeyClass() + ")keyObject;\n");

    this.code.write(this.context.getClassName() + " entity = null;\n" + "ThreadState state = ThreadState.getCurrentState();\n" + "\n");

    // For remote homes a DeadlockException while entering a call is swallowed. Execution then
    // falls through to building a new entity.
    if (!this.context.local) this.code.write("try\n{\n");

    // instances.get(entity) works because the generated equals and hashCode accept a wrapper as
    // well as a key. The endCall in finally pairs with each startCall, even when the method
    // returns early.
    this.code.write(new StringBuilder().append("while(entity == null)\n{\nsynchronized(instances)\n{\nentity = (").append(this.context.getClassName()).append(")instances.get(key);\n").append("}\n").append("if(entity == null) break;\n").append("boolean recursiveCall = entity.startCall").append(this.context.local ? "Local" : "").append("(state, 90000l, true);\n").append("try\n").append("{\n").append("synchronized(instances)\n").append("{\n").append("if(instances.get(entity) == entity)\n").append("{\n").append("return entity;\n").append("}\n").append("}\n").append("}\n").append("finally\n").append("{\n").append("entity.endCall").append(this.context.local ? "Local" : "").append("(recursiveCall);\n").append("}\n").append("entity = null;\n").append("}\n").toString());

    if (!this.context.local) this.code.write("}\ncatch(com.dorbevel.server.DeadlockException e)\n{\n}\n");

    this.code.write("\nDorbevelEntityContext context = getContextInstance(state);\nentity = new " + context.getClassName() + "(context, false);\n");

    // Copies the key into the new entity in the form its persistent fields expect. That is
    // primaryKey for a single primkey field, one "__" field per component for composite keys, and
    // a type conversion for auto keys.
    if (this.context.descriptor.isContainerManaged())
    {
      if (this.context.descriptor.getPrimKeyField() != null)
      {
        this.code.write("entity.primaryKey = key;\n");
      }
      else if (!this.context.descriptor.isAutoPrimaryKey())
      {
        Iterator i = this.context.descriptor.getPrimaryKey().getSubFields().iterator();

        while (i.hasNext())
        {
          CmpField cf = (CmpField)i.next();
          this.code.write("entity.__" + cf.getName() + " = key." + cf.getName() + ";\n");
        }
      }
      else {
        this.code.write("entity.primaryKey = " + TypeHelper.buildConversionExpression("key", objectClass != null ? objectClass : (objectClass = loadClass("java.lang.Object")), this.beanInfo.getPrimaryKey().getFieldType()) + ";\n");
      }

    }
    else
    {
      // Bean-managed entities keep the key object as is, cast to the declared key type.
      this.code.write("entity.primaryKey = (" + this.beanInfo.getPrimaryKeyType().getName() + ")key;\n");
    }

    this.code.write("releaseContextInstance(context);\nreturn entity;\n}\n");
  }

  /**
   * Writes remove(Object primaryKey). It resolves the entity through findByPrimaryKey, converting
   * the key to that finder's parameter type, then calls remove on it. A FinderException or
   * NoSuchEntityException becomes the local or remote no-such-object exception.
   */
  private void generateRemove() throws CompilationException
  {
    this.code.write("\npublic void remove(Object primaryKey) throws " + (this.context.local ? "" : "java.rmi.RemoteException, ") + "javax.ejb.RemoveException\n" + "{\n" + "try\n" +
      "{\n" + this.context.getClassName() + " instance = (" + this.context.getClassName() + ")" + "this.findByPrimaryKey(" + TypeHelper.buildConversionExpression("((" + this.beanInfo.getPrimaryKeyClass() + ")primaryKey)", this.beanInfo.getPrimaryKeyType(), this.findByPrimaryKeyMethod.getParameterTypes()[0]) + ");\n" + "instance.remove();\n" + "}\n" + "catch(javax.ejb.FinderException e)\n" + "{\n" + "throw new " + (this.context.local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException") + "(\"Object not found\");\n" + "}\n" + "catch(NoSuchEntityException e)\n" + "{\n" + "throw new " + (this.context.local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException") + "(\"No such entity: \" + primaryKey);\n" + "}\n" + "}\n");
  }

  /**
   * Delegates with the wrapper's current local flag.
   */
  public MethodGenerator generateMethod(Method method)
    throws CompilationException
  {
    return createMethodWrapper(method, this.context.local);
  }

  /**
   * Chooses and runs the generator for one home-interface method, or returns null when no extra
   * code is needed. create methods need a matching public ejbCreate on the bean class.
   * findByPrimaryKey is covered by the wrappers built in the constructor. Other find methods get a
   * finder generator, and every remaining method gets a home-method generator.
   */
  public MethodGenerator createMethodWrapper(Method method, boolean local) throws CompilationException
  {
    final Object factoryName = null;

    Class rootInterface = method.getDeclaringClass();

    // The root interface is chosen from context.local, not from the local parameter.
    if (this.context.local)
    {
      if (ejbLocalHomeClass != null) rootInterface = ejbLocalHomeClass; else {
        rootInterface = loadClass("javax.ejb.EJBLocalHome");
        ejbLocalHomeClass = rootInterface;
      }

    }
    else if (ejbHomeClass != null) rootInterface = ejbHomeClass; else {
      rootInterface = loadClass("javax.ejb.EJBHome");
      ejbHomeClass = rootInterface;
    }

    // Methods declared by EJBHome or EJBLocalHome themselves are implemented by the generated
    // superclass, so nothing is generated for them.
    if (rootInterface == method.getDeclaringClass())
    {
      return null;
    }

    MethodGenerator gen;
    if (method.getName().startsWith("create"))
    {
      Method ejbCreateMethod;
      try
      {
        final String methodName = toEjbMethodName(method.getName());
        // For example, create(String) must be matched by ejbCreate(String) with identical
        // parameter types.
        ejbCreateMethod = this.context.descriptor.getBeanClass().getMethod(methodName, method.getParameterTypes());
      }
      catch (NoSuchMethodException ex)
      {
        // Builds a readable signature for the error, such as "ejbCreate(int, String)".
        final ByteString buf = new ByteString(100);
        buf.append(new StringBuilder().append(toEjbMethodName(method.getName())).append("(").toString());
        final Class[] params = method.getParameterTypes();
        for (int i = 0; i < params.length; ++i)
        {
          if (i > 0) buf.append(", ");
          buf.append(TypeHelper.toSourceName(params[i], 0));
        }

        buf.append(")");

        throw new CompilationException(new StringBuilder().append(buf).append(" method not found in bean-class ").append(this.context.descriptor.getEjbClassName()).toString());
      }

      gen = new HomeCreateMethod(this.context.stateSaver, this, method, ejbCreateMethod, local);
    }
    else if (method.getName().equals("findByPrimaryKey"))
    {
      // A second findByPrimaryKey is accepted only when the bean has both local and remote
      // interfaces and the method belongs to the home interface. additionalMethodWrapper already
      // generates it.
      if (!method.equals(this.findByPrimaryKeyMethod))
      {
        if ((this.context.descriptor.getRemoteClass() == null) || (this.context.descriptor.getLocalInterface() == null) || (!method.getDeclaringClass().isAssignableFrom(this.context.descriptor.getHomeInterface())))
        {
          throw new CompilationException(new StringBuilder().append("Invalid additional findByPrimaryKey method in ").append(this.beanInfo.getHomeName()).append(": ").append(method).toString());
        }

        return null;
      }

      // Null here because primaryMethodWrapper is generated separately in generateClass.
      gen = null;
    }
    else {
      Class rc;
      if (method.getName().startsWith("find"))
      {
        rc = method.getReturnType();

        // Finders must return Collection, Enumeration or, for single-entity finders, the remote or
        // local component interface.
        if ((rc != (collectionClass != null ? collectionClass : (collectionClass = loadClass("java.util.Collection")))) && (rc != (enumerationClass != null ? enumerationClass : (enumerationClass = loadClass("java.util.Enumeration")))) && (rc != this.context.descriptor.getRemoteOrLocalInterface(local)))
        {
          throw new CompilationException(new StringBuilder().append(method.getName()).append("() in ").append(this.context.descriptor.getLocalOrHomeName(local)).append(" must return either a Collection, Enumeration or ").append(this.context.descriptor.getPrimaryKeyType()).toString());
        }

        try
        {
          // A declared finder with CMP gets container-generated SQL. Otherwise, including when
          // findBestFinder returns null, the call is delegated to the bean's ejbFind method.
          FinderDescriptor finder = this.context.descriptor.findBestFinder(method);

          if ((finder != null) && (this.context.descriptor.isContainerManaged()))
          {
            // Marks the descriptor as consumed by a generated method.
            finder.setUsed(true);

            gen = new FinderMethodGenerator(this.context.stateSaver, this, (EntityBeanDescriptor)this.context.getDeploymentDescriptor(), method, finder, local);
          }
          else
          {
            gen = new BeanFinderMethodGenerator(this, method, toEjbMethodName(method.getName()), local);
          }
        }
        catch (BeanMethodNotFoundException e)
        {
          // A bean-managed bean has no fallback, so a missing ejbFind method is a compile error.
          if (!this.context.descriptor.isContainerManaged()) {
            throw new CompilationException(new StringBuilder().append("Bean implementation of ").append(method).append(" in bean ").append(this.context.descriptor.getEjbName()).append(" (").append(toEjbMethodName(method.getName())).append("(...) is the expected bean-method name) not found").toString());
          }

          String query = "";
          boolean autoSearch = true;

          try
          {
            // Looks for a public static String constant named after the method, for example
            // findByCity_query, on the remote home or else the local home.
            Class c = this.context.getDeploymentDescriptor().getHomeInterface();
            if (c == null) c = this.context.getDeploymentDescriptor().getLocalHomeInterface();

            Field field = c.getField(new StringBuilder().append(method.getName()).append("_query").toString());

            if ((field != null) && (Modifier.isPublic(field.getModifiers())) && (Modifier.isStatic(field.getModifiers())) && (field.getType() == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")))))
            {
              query = (String)field.get(null);

              if (query == null) query = "";

              // A "full:" prefix turns off autoSearch and is stripped, so "full:X" becomes the
              // query "X".
              if (query.startsWith("full:"))
              {
                autoSearch = false;
                query = query.substring("full:".length());
              }

            }

          }
          catch (NoSuchFieldException ignore)
          {
          }
          catch (IllegalAccessException ignore)
          {
          }

          // Without a query, a one-argument findByX method is mapped to a field named X of the
          // same type. CMP fields are searched first, then primary-key subfields, and names match
          // case-insensitively. For example, findByName(String) with a String CMP field "name"
          // yields "$name = $1".
          if ((query.equals("")) && (autoSearch) && (method.getParameterTypes().length == 1) && (method.getName().startsWith("findBy")))
          {
            String name = method.getName().substring("findBy".length());

            if (this.context.descriptor.isContainerManaged()) {
              Iterator i = this.context.descriptor.getCmpFields().iterator();
              while (i.hasNext()) {
                CmpField cf = (CmpField)i.next();

                if ((cf.getName().equalsIgnoreCase(name)) && (cf.getFieldType() == method.getParameterTypes()[0])) {
                  query = new StringBuilder().append("$").append(cf.getName()).append(" = $1").toString();
                  break;
                }
              }
            }

            if ((query.equals("")) && (this.context.descriptor.getPrimaryKey() != null) && (this.context.descriptor.getPrimaryKey().getSubFields() != null))
            {
              Iterator i = this.context.descriptor.getPrimaryKey().getSubFields().iterator();
              while (i.hasNext()) {
                CmpField cf = (CmpField)i.next();

                if ((cf.getName().equalsIgnoreCase(name)) && (cf.getFieldType() == method.getParameterTypes()[0])) {
                  query = new StringBuilder().append("$").append(cf.getName()).append(" = $1").toString();
                  break;
                }
              }
            }
          }
          // The synthesized finder is added to the descriptor so it is kept with the declared
          // ones.
          FinderDescriptor finder = new FinderDescriptor(this.beanInfo.getEjbName(), method, query, autoSearch);

          finder.setUsed(true);

          this.context.descriptor.addFinder(finder);

          gen = new FinderMethodGenerator(this.context.stateSaver, this, (EntityBeanDescriptor)this.context.getDeploymentDescriptor(), method, finder, local);
        }
      }
      else gen = new HomeMethodGenerator(this, method, method.getName(), local);
    }

    // Each chosen generator writes its code immediately. A null result writes nothing.
    if (gen != null) gen.generate();

    return gen;
  }

  /**
   * Validates the bean class and resolves the primary-key finders before any code is written. Any
   * rule violation is reported as a CompilationException.
   */
  public BeanDescriptor(EntityBeanWrapper context)
    throws CompilationException
  {
    // The home interface passed up is the local home or the remote home, according to
    // context.local.
    super(context, "EntityHomeWrapper", context.local ? context.descriptor.getLocalHomeInterface() : context.descriptor.getHomeInterface());
    this.context = context;
    this.beanInfo = context.descriptor;

    // Records this generated class name on the descriptor.
    this.beanInfo.setWrapper(getClassName());
    try
    {
      Constructor c = this.beanInfo.getBeanClass().getConstructor(TypeHelper.NO_CLASSES);

      int mod = c.getModifiers();

      if (!Modifier.isPublic(mod)) throw new CompilationException(new StringBuilder().append("EJB class '").append(this.beanInfo.getEjbClassName()).append("' must have a public no-arg constructor").toString());

      if ((Modifier.isFinal(mod)) && (this.beanInfo.isContainerManaged())) throw new CompilationException(new StringBuilder().append("EJB class '").append(this.beanInfo.getEjbClassName()).append("' cannot mark it's no-arg constructor as final").toString());

      Class[] c_ex = c.getExceptionTypes();

      // Any exception declared by the no-arg constructor is rejected, reported by the first one
      if ((c_ex != null) && (c_ex.length > 0))
      {
        remoteExceptionClass = loadClass("java.rmi.RemoteException");
        createExceptionClass = loadClass("javax.ejb.CreateException");
        throw new CompilationException(new StringBuilder().append("EJB class '").append(this.beanInfo.getEjbClassName()).append("' cannot throw exception '").append(c_ex[0].getName()).append("' in it's no-arg constructor").toString());
      }

    }
    catch (NoSuchMethodException e)
    {
      throw new CompilationException(new StringBuilder().append("EJB class '").append(this.beanInfo.getEjbClassName()).append("' must contain a public no-arg constructor").toString());
    }

    try
    {
      // getPrimaryKeyFinder reports a missing or unusable finder as InstantiationException, which
      // is rethrown as a compile error.
      this.findByPrimaryKeyMethod = this.beanInfo.getPrimaryKeyFinder(context.local);

      if ((this.beanInfo.getLocalInterface() != null) && (this.beanInfo.getRemoteClass() != null))
      {
        this.additionalFindByPrimaryKeyMethod = this.beanInfo.getPrimaryKeyFinder(false);
      }
    }
    catch (InstantiationException e)
    {
      throw new CompilationException(e.getMessage());
    }

    this.primaryMethodWrapper = new PrimaryKeyFinderMethod(this, this.findByPrimaryKeyMethod, context.local);

    // The shared context flag is switched to remote while the remote finder wrapper is built. It
    // is assigned true in finally, so an exception cannot leave it false.
    if (this.additionalFindByPrimaryKeyMethod != null)
    {
      try
      {
        context.local = false;
        this.additionalMethodWrapper = new PrimaryKeyFinderMethod(this, this.additionalFindByPrimaryKeyMethod, false);
      }
      finally
      {
        context.local = true;
      }
    }
  }

  /**
   * Writes the whole home class. The key-finder wrappers are generated first, then the other home
   * methods through collectMethods. Next come the class header, the fixed helper methods,
   * appendParts, the fields and the constructor. The class is registered only after its closing
   * brace is written.
   */
  public void generateClass() throws CompilationException
  {
    this.primaryMethodWrapper.generate();
    this.generators.add(this.primaryMethodWrapper);

    if (this.additionalMethodWrapper != null)
    {
      this.additionalMethodWrapper.generate();
      this.generators.add(this.additionalMethodWrapper);
    }

    collectMethods();
    if (this.context.localWrapper != null) this.context.localWrapper.collectMethods();

    // The class extends LocalEntityEJBHome or EntityEJBHome and implements the target home
    // interface.
    this.code.write(new StringBuilder().append("import com.dorbevel.server.ejb.*;\nimport com.dorbevel.server.*;\nimport java.util.*;\nimport java.sql.*;\nimport javax.ejb.*;\nimport java.rmi.*;\nimport javax.transaction.*;\n\npublic class ").append(this.className).append(" extends com.dorbevel.server.ejb.").append(this.context.local ? "Local" : "").append("EntityEJBHome implements ").append(this.targetClass.getName()).append("\n").append("{\n").toString());

    EntitySqlBuilder sql_builder = this.context.stateSaver == null ? null : this.context.stateSaver.table;

    generateRemove();
    generateFindExistingEntity();
    generateEquals();
    generateCreateInstance();
    generateResetState();
    generateHashCode();
    generateGetEJBObject();
    generateGetLazyInstance();

    appendParts();

    // Each value in fieldNameMap becomes a static FieldPersistenceManager field. The generated
    // init() below assigns it by looking up its key.
    if (this.context.fieldNameMap != null)
    {
      Iterator i = this.context.fieldNameMap.values().iterator();
      while (i.hasNext()) {
        this.code.write(new StringBuilder().append("static FieldPersistenceManager ").append(i.next()).append(";\n").toString());
      }
    }
    // Only cache names requested before this point become fields, so nextFinderCacheName must be
    // called during method collection.
    if (this.finderCacheNames != null)
    {
      for (int i = 0; i < this.finderCacheNames.size(); ++i)
      {
        this.code.write(new StringBuilder().append("java.util.Map ").append(this.finderCacheNames.get(i)).append(" = new HashMap();\n").toString());
      }

      this.code.write("\n");
    }

    this.code.write(new StringBuilder().append("public ").append(getClassName()).append("() throws java.rmi.RemoteException\n").append("{\n").toString());

    this.code.write("}\n\n");

    if (this.context.fieldNameMap != null)
    {
      this.code.write("\nprotected void init()\n{\n");

      Iterator i = this.context.fieldNameMap.entrySet().iterator();

      while (i.hasNext())
      {
        Map.Entry e = (Map.Entry)i.next();

        this.code.write(new StringBuilder().append(e.getValue()).append(" = getFieldPersistenceManager(\"").append(e.getKey()).append("\");\n").toString());
      }

      this.code.write("}\n");
    }

    // With a local wrapper present, the generated __getRemoteHome creates it on first call and
    // reuses it afterwards.
    if (this.context.localWrapper != null)
    {
      this.code.write(new StringBuilder().append("\n").append(this.context.localWrapper.getClassName()).append(" __remoteHome;\n").append("\n").append("public EJBHome __getRemoteHome()\n").append("{\n").append("if(__remoteHome == null)\n").append("\t__remoteHome = new ").append(this.context.localWrapper.getClassName()).append("(this);\n").append("\n").append("return __remoteHome;\n").append("}\n").append("\n").toString());
    }

    this.code.write("}\n");

    this.context.registry.register(this);
  }

  /**
   * Writes getEJBObject. It casts the key to the primary-key class, converts it to the finder's
   * parameter type and delegates to findByPrimaryKey.
   */
  public void generateGetEJBObject()
  {
    this.code.write(new StringBuilder().append("public EJBObject getEJBObject(Object key) throws EJBException, FinderException, RemoteException\n{\nreturn (EJBObject)findByPrimaryKey(").append(TypeHelper.buildConversionExpression(new StringBuilder().append("((").append(this.beanInfo.getPrimaryKeyClass()).append(")key)").toString(), this.beanInfo.getPrimaryKeyType(), this.findByPrimaryKeyMethod.getParameterTypes()[0])).append(");\n").append("}\n").append("\n").toString());
  }

  /**
   * Capitalises the first letter and prefixes "ejb", so "create" becomes "ejbCreate" and
   * "findByName" becomes "ejbFindByName". An empty name makes charAt(0) throw
   * StringIndexOutOfBoundsException.
   */
  public static String toEjbMethodName(String methodName)
  {
    return new StringBuilder().append("ejb").append(Character.toUpperCase(methodName.charAt(0))).append(methodName.substring(1)).toString();
  }

  /**
   * Returns a fresh field name such as "__finderCache7", with the number taken from
   * AbstractClassGenerator.nextId, and remembers it for generateClass.
   */
  public String nextFinderCacheName()
  {
    if (this.finderCacheNames == null) this.finderCacheNames = new ArrayList();

    String s = new StringBuilder().append("__finderCache").append(AbstractClassGenerator.nextId()).toString();
    this.finderCacheNames.add(s);
    return s;
  }

  /**
   * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so callers need no
   * throws clause.
   */
  private static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * Writes createInstance, which returns a new bean instance. When the flags are set, the call is
   * wrapped in try with catches that rethrow RemoteException or CreateException as EJBException.
   */
  public void generateCreateInstance()
    throws CompilationException
  {
    if ((!this.throwsRemoteException) && (!this.throwsRemoteException))
    {
      this.code.write(new StringBuilder().append("public EntityBean createInstance()\n{\nreturn new ").append(this.context.getBeanClassName()).append("();\n").append("}\n").append("\n").toString());
    }
    else
    {
      this.code.write(new StringBuilder().append("public EntityBean createInstance()\n{\ntry\n{\nreturn new ").append(this.context.getBeanClassName()).append("();\n").append("}\n").toString());

      if (this.throwsRemoteException)
      {
        this.code.write("catch(java.rmi.RemoteException e)\n{\nthrow new javax.ejb.EJBException(e);\n}\n");
      }

      if (this.throwsCreateException)
      {
        this.code.write("catch(javax.ejb.CreateException e)\n{\nthrow new javax.ejb.EJBException(e);\n}\n");
      }

      this.code.write("}\n\n");
    }
  }

  /**
   * Writes resetState, which casts the pooled bean to its class and restores the default field
   * values written by the wrapper.
   */
  public void generateResetState()
  {
    this.code.write(new StringBuilder().append("public void resetState(EntityBean bean)\n{\n").append(this.context.getBeanClassName()).append(" object = (").append(this.context.getBeanClassName()).append(")bean;\n").toString());

    this.context.writeDefaultFields(this.code, "object");

    this.code.write("}\n\n");
  }
}
