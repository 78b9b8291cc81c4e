/*
 * Generates the Java source body of an entity bean wrapper's business method by appending text to
 * the inherited code buffer. compile fixes the order: transaction start, optional state load,
 * snapshots of container-managed fields, the invocation, then a dirty check that sets one bit per
 * changed field before state is saved or the connection released. Calls on a wrapper whose object
 * is null are first forwarded along its trail chain, and an expired validity timeout forces a
 * reload. The static Class fields lazily cache types resolved by loadClass, and all instances and
 * the static appendDirtyCheck share them.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.util.ByteString;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EntityMethodGenerator extends BeanMethodCodeGenerator 
{
  protected EntityBeanWrapperGenerator container;
  
  /**
   * When true, the field snapshots and the dirty-check and save block are not emitted; the
   * constructor sets it for abstract no-argument methods and for methods the container reports as
   * trivial accessors.
   */
  protected boolean skipStateCheck;
  
  /** Cached results of loadClass */
  static Class collectionClass; 
  static Class setClass;
  static Class vectorClass; 

  static Class hashtableClass;
  static Class propertiesClass;
  
  static Class illegalArgumentExceptionClass;
  
  
  /**
   * Runs before the call: delegation comes first, and then, only with a positive validity timeout,
   * code that reloads state once validityCheck is older than getCurrentTime(). Each of the four
   * caught load failures removes the instance from the home under the instances lock and releases
   * the context, so the stale instance is not reused.
   */
  protected void writeBeforeCall ()
  {
    this.appendTrailDelegation ();
    if (container.descriptor.getValidityTimeout () > 0)
    {
      code.append (
        "if(this.validityCheck < getCurrentTime() && this.object != null)\n" +
        "{\n" +
        "try\n" +
        "{\n" +
        "loadState(thread.transaction);\n" +
        "}\n" +
        "catch(java.io.IOException e)\n" +
        "{\n" +
        "synchronized(context.home.instances)\n" +
        "{\n" +
        "context.home.removeInstance(this);\n" +
        "}\n" +
        "releaseContext(false);\n" +
        "}\n" +
        "catch(ClassNotFoundException e)\n" +
        "{\n" +
        "synchronized(context.home.instances)\n" +
        "{\n" +
        "context.home.removeInstance(this);\n" +
        "}\n" +
        "releaseContext(false);\n" +
        "}\n" +
        "catch(java.sql.SQLException e)\n" +
        "{\n" +
        "synchronized(context.home.instances)\n" +
        "{\n" +
        "context.home.removeInstance(this);\n" +
        "}\n" +
        "releaseContext(false);\n" +
        "}\n" +
        "catch(javax.ejb.NoSuchEntityException e)\n" +
        "{\n" +
        "synchronized(context.home.instances)\n" +
        "{\n" +
        "context.home.removeInstance(this);\n" +
        "}\n" +
        "releaseContext(false);\n" +
        "}\n" +
        "}\n\n"
      );
    }
  }
  
  /**
   * Order matters: the snapshots from appendFieldLoads must follow appendLoadState so they hold
   * freshly loaded values, and must precede writeInvocation so appendSaveState can compare them
   * with what the call left in object.
   */
  public void compile ()
    throws CompilationException
  {
    writeHeader ();
    writeTransactionStart (true);
    // The generated local shadows this.object; the field copies, dirty tests and save code emitted
    // later read this local.
    code.append (container.getObjectClassName () + " object = this.object;\n");
    appendLoadState ();
    appendFieldLoads ();
    writeInvocation ();
    appendSaveState ();
    writeTransactionEnd (true);
    writeEpilogue ();
  }
      
  /**
   * Emits code for a wrapper whose object is null. reActivate is tried when there is no trail. If
   * a trail exists, the call goes to the last wrapper in the chain with argument0..argumentN-1,
   * returning its result or returning after a void call, so the local body does not run.
   */
  protected void appendTrailDelegation ()
  {
    code.append ("if(object == null)\n{\n");
    code.append ("if(trail == null)\n");
    code.append ("	reActivate();\n\n");

    code.append ("if(trail != null)\n");
    code.append ("{\n");
    code.append ("while(trail.trail != null) trail = trail.trail;\n");
    if (method.getReturnType () != void.class)
      code.append ("return ");
    else
      code.append ("");
    // A remote-interface call on a bean that also has a local-remote setting targets the
    // __REMOTE__-prefixed name; for example, remote setName becomes
    // trail.__REMOTE__setName(argument0).
    code.append ("trail." + 
              ((!localInterface && container.descriptor.getLocalRemote () != null) ? 
               "__REMOTE__" : "") + 
              method.getName () + '(');

    for (int i = 0; i < this.parameterTypes.length; i++)
    {
      if (i > 0)
        code.append (", ");
      code.append ("argument");
      code.append (i);
    }
    code.append (");\n");

    if (method.getReturnType () == void.class)
      code.append ("return;\n");

    code.append ("}\n");
    code.append ("}\n\n");
  }
  
  /**
   * Applies only under container persistence without an isModified method. For each plain field it
   * declares a local _name holding a copy made by appendFieldCopy, which is the baseline for
   * appendSaveState. Fields with an OR mapping are skipped unless array-typed, because their
   * change is detected through the wrapper collection's isUsed instead.
   */
  protected void appendFieldLoads ()
  {
    if (skipStateCheck || !container.getEntityDescriptor().isContainerPersistence ()
        || container.hasIsModifiedMethod)
    {
      return;
    }

    Set set = container.objectWrapper.cmpFields;

    for (Iterator i = set.iterator (); i.hasNext ();)
    {
      ContainerManagedField field = (ContainerManagedField) i.next ();

      if (field.getOrMapping (false) != null && !field.getType ().isArray ())
        continue;

      Class type = field.getType ();

      code.append ("");
      code.append (ReflectionCodeUtils.typeName (type, 0));
      code.append (" _" + field.getName6 () + " = ");

      container.container.appendFieldCopy ("", false, code, "object", "this.context", field, localInterface);
    } 
  }
  
  protected void appendSaveState ()
  {
    // With this set, each CMP field gets its own if statement that ORs that field's bit into the
    // dirty mask.
    boolean useConditionals = true;
    
    if (!skipStateCheck)
    {
      code.append (
        "if(object != null)\n" +
        "{\n");
      
      if (container.getEntityDescriptor().isContainerPersistence ()
          && !container.hasIsModifiedMethod)
      {
        Set set = container.objectWrapper.cmpFields;
        boolean withOperator = true;
        // Bit for the current field: the first field uses 1, and CmpClassGenerator.nextBitMask
        // advances it after each field, so bit ownership follows the iteration order of cmpFields.
        int index = 1;
        
        if (!useConditionals)
        {
          if (container.usesObjectDirtyFlag)
            code.append ("\nobject.__dirty |= ((");
          else
            code.append ("\nthis.dirty |= ((");
        }
          
        for (Iterator i = set.iterator (); i.hasNext ();)
        {
          ContainerManagedField field = (ContainerManagedField) i.next ();

          if (!useConditionals && !withOperator)
            code.append (" || ");
          withOperator = false;

          if (useConditionals)
            code.append ("if(");
          
          if (field.getOrMapping (false) != null
                && !field.getType ().isArray ())
          {
            // An OR-mapped collection is dirty if the field no longer holds the matching wrapper
            // or the wrapper reports isUsed; a Set field x gives (!(object.x instanceof ORSet) ||
            // ((ORSet)object.x).isUsed()).
            if (field.getOrMapping (true) instanceof CollectionMapping)
            {
              CollectionMapping collectionMapping = (CollectionMapping) field
                  .getOrMapping (true);

              // loadClass receives an array descriptor and, with isArray false, returns its
              // component type, so this compares against java.util.Collection; the result is
              // cached in the static field on first use.
              if (field.getType () == (collectionClass != null ? collectionClass
                  : (collectionClass = loadClass ("[Ljava.util.Collection;", false))))
              {
                code.append ("(!(object." + field.getName6 ()
                        + " instanceof ORCollection) || ((ORCollection)object."
                        + field.getName6 () + ").isUsed())");
              } 
              else if (field.getType () == (setClass != null ? setClass
                  : (setClass = loadClass ("[Ljava.util.Set;", false))))
              {
                code.append ("(!(object." + field.getName6 ()
                        + " instanceof ORSet) || ((ORSet)object."
                        + field.getName6 () + ").isUsed())");
              } 
              else
              {
                // Any other collection type gets the ORList test, except Vector, whose wrapper
                // exposes the tracked list through its list field.
                boolean isVector = false;

                isVector = field.getType () == (vectorClass != null ? vectorClass
                        : (vectorClass = loadClass ("[Ljava.util.Vector;", false)));

                if (isVector)
                {
                  code.append ("(!(object." + field.getName6 ()
                          + " instanceof ORVector) || ((ORVector)object."
                          + field.getName6 () + ").list.isUsed())");
                } 
                else
                {
                  code.append ("(!(object." + field.getName6 ()
                          + " instanceof ORList) || ((ORList)object."
                          + field.getName6 () + ").isUsed())");
                }
              }
            }
            else if (field.getOrMapping (true) instanceof LazyCollection)
            {
              if (field.getType () == (hashtableClass != null ? hashtableClass
                      : (hashtableClass = loadClass ("[Ljava.util.Hashtable;", false))))
              {
                code.append ("(!(object." + field.getName6 ()
                        + " instanceof ORHashtable) || ((ORHashtable)object."
                        + field.getName6 () + ").map.isUsed())");
              } 
              else if (field.getType () == (propertiesClass != null ? propertiesClass
                      : (propertiesClass = loadClass ("[Ljava.util.Properties;", false))))
              {
                code.append ("(!(object." + field.getName6 ()
                        + " instanceof ORProperties) || ((ORProperties)object."
                        + field.getName6 () + ").map.isUsed())");
              } 
              else
              {
                code.append ("(!(object." + field.getName6 ()
                        + " instanceof ORMap) || ((ORMap)object."
                        + field.getName6 () + ").isUsed())");
              }
            }
          } 
          else
          {
            // Primitives compare by value. An object field is dirty when exactly one side is null
            // or equals returns false: with _x = "a" and object.x = "b" the test is false || (true
            // && true), so the bit is set.
            if (field.getType ().isPrimitive ())
            {
              code.append ("_" + field.getName6 () + " != object."
                      + field.getName6 ());
            } 
            else
            {
              code.append (
              "((_" + field.getName6 () + 
                " == null) != " +
                "(object." + field.getName6 () + " == null)) " +
                "|| (_" + field.getName6 () + " != null" +
                " && !_" + field.getName6() + 
                ".equals(object." + field.getName6 () + "))");
            }
          } 

          if (useConditionals)
          {
            // The bit goes to object.__dirty when the container uses a per-object flag, and
            // otherwise to the wrapper's own dirty field.
            if (container.usesObjectDirtyFlag)
              code.append (") object.__dirty |= " + index + ";\n");
            else
              code.append (") dirty |= " + index + ";\n");

            index = CmpClassGenerator.nextBitMask (index);
          } 
        } 
        if (withOperator && !useConditionals)
          code.append ("false");

        if (!useConditionals)
        {
          code.append (") ? 0xffffffff : 0);\n");
        }
      } 

      // With eager transaction storage, state is saved after every non-reentrant call, even inside
      // a transaction; otherwise it is saved only when no transaction is active, and null is
      // passed.
      if (container.descriptor.isEagerTransactionStorage ())
      {
        code.append ("if(!isReentrantCall)\nsaveState" +
                (isLocal () ? "Local" : "") + "(thread.transaction);\n");
      } 
      else
      {
        code.append ("if(thread.transaction == null && !isReentrantCall)\nsaveState" + 
                  (isLocal () ? "Local" : "") + "(null);\n");
      } 

      code.append ("}\n");
    } 

    // This block is emitted even when skipStateCheck is set. Under container persistence without
    // exclusive write access, a connection held after a non-transactional, non-reentrant call is
    // released and the field is cleared.
    if (container.getEntityDescriptor().isContainerPersistence ())
    {
      if (!container.descriptor.isExclusiveWriteAccess ())
      {
        boolean useTry = false;
        code.append ("if(connection != null && !isReentrantCall && transaction == null)\n{\n");
        if (useTry)
        {
          code.append ("try\n{\nconnection.commit();\n");
        }

        code.append (
          "connection.release();\n" +
          "this.connection = null;\n");

        if (useTry)
        {
          code.append ("}\n"
                  + "catch(java.sql.SQLException e)\n"
                  + "{\n"
                  + "synchronized(context.home.instances)\n\n"
                  + "{\n"
                  + "context.home.removeInstance(this);\n"
                  + "}\n"
                  + "releaseContext(false);\n"
                  + writeRollbackLog ("e", true) + "}\n");
        }
        
        code.append ("}\n");
      } 
    } 
    else
    {
      // Bean-managed persistence: pending connections are committed. A SQLException is logged and
      // recorded as methodException, as an EJBException for local calls or as the remote exception
      // type otherwise.
      code.append (
        "try\n" +
        "{\n" +
        "thread.commitConnections(true);\n" + 
        "}\n" +
        "catch(java.sql.SQLException e)\n" + 
        "{\n" +
        "context.home.log(\"Database error\", e);\n" +
        "methodException = new " +
        (this.isLocal () ? "javax.ejb.EJBException" :
            "com.dorbevel.server.rmi.OrionRemoteException") +
        "(\"Database error: \" + e, e);\n" + 
        "}\n");
    } 

    code.append ("\n" + "\n");
  }
  
  /**
   * Static form of the collection dirty test in appendSaveState with a caller-supplied prefix:
   * name "o." with a Collection field x gives (!(o.x instanceof ORCollection) ||
   * ((ORCollection)o.x).isUsed()). It has no map branch, so any type other than Collection, Set or
   * Vector gets the ORList test.
   */
  static void appendDirtyCheck (ByteString into, String name, ContainerManagedField field)
  {
    if (field.getType () == (collectionClass != null ? collectionClass
        : (collectionClass = loadClass ("[Ljava.util.Collection;", false))))
    {
      into.append ("(!(" + name + field.getName6 ()
              + " instanceof ORCollection) || ((ORCollection)" + name
              + field.getName6 () + ").isUsed())");
    } else if (field.getType () == (setClass != null ? setClass
        : (setClass = loadClass ("[Ljava.util.Set;", false))))
    {
      into.append ("(!(" + name + field.getName6 ()
              + " instanceof ORSet) || ((ORSet)" + name
              + field.getName6 () + ").isUsed())");
    } else
    {
      boolean isVector = false;

      isVector = field.getType () == (vectorClass != null ? vectorClass
              : (vectorClass = loadClass ("[Ljava.util.Vector;", false)));

      if (isVector)
      {
        into.append ("(!(" + name + field.getName6()
                + " instanceof ORVector) || ((ORVector)" + name
                + field.getName6()
                + ").list.isUsed())");
      } else
      {
        into.append ("(!(" + name + field.getName6()
                + " instanceof ORList) || ((ORList)" + name
                + field.getName6()
                + ").isUsed())");
      }
    }
  }
  
  /**
   * Without exclusive write access, state is reloaded before each call made outside a transaction
   * and not reentrantly, using the block from getRegisterPrefix.
   */
  protected void appendLoadState ()
  {
    if (!container.descriptor.isExclusiveWriteAccess ())
    {
      code.append ("if(thread.transaction == null && !isReentrantCall)\n"
              + "{\n"
              + getRegisterPrefix ()
              + "}\n");
    }
  }

  /**
   * For remote calls on beans with relation fields whose method returns a Collection type, a
   * Replaceable response is swapped for its replacement before the superclass clone handling.
   */
  public void writeCloneResponse ()
  {
    if (container.hasRelationFields && 
           (collectionClass != null 
            ? collectionClass.isAssignableFrom(method.getReturnType())
            : (collectionClass = loadClass ("[Ljava.util.Collection;", false))
                                            .isAssignableFrom(
                                                        method.getReturnType()))
         && !localInterface)
      code.append ("if(response instanceof com.dorbevel.server.rmi.Replaceable) " +
                "response = (" + getReturnTypeName () + ")" +
                "((com.dorbevel.server.rmi.Replaceable)response).getReplacement();\n");
    super.writeCloneResponse ();
  }

  /**
   * Returns an empty string under exclusive write access. Otherwise it returns a block that loads
   * state in the current transaction and maps NoSuchEntityException to the local or RMI
   * no-such-object exception. Any other failure becomes a rollback log entry plus methodException.
   */
  public String getRegisterPrefix ()
  {
    if (container.descriptor.isExclusiveWriteAccess ()) return "";

    return "try\n" + "{\n"
            + "loadState(thread.transaction);"
            + "\n}\n"
            + "catch(javax.ejb.NoSuchEntityException e)\n"
            + "{\n"
            + "throw new " +
            (this.localInterface ? "javax.ejb.NoSuchObjectLocalException" :
              "java.rmi.NoSuchObjectException") +
            "(e.getMessage());\n" + "}\n"
            + "catch(Exception e)\n"
            + "{\n"
            + writeRollbackLog ("e", false)
            + "methodException = new " +
            (this.isLocal () ? "javax.ejb.EJBException" :
              "com.dorbevel.server.rmi.OrionRemoteException") +
            "(\"Error loading state: \" + e, e);\n"
            + "}\n";
  }

  /**
   * After a call made outside a transaction and not reentrantly, the loaded object is dropped from
   * the cache so the next call reloads it; with exclusive write access the instance stays cached.
   */
  protected void writeFinally (ByteString code)
  {
    if (container.descriptor.isExclusiveWriteAccess ())
      return;
    code
            .append ("if(transaction == null && object != null && !isReentrantCall" +
                    ") removeFromCache" +
                    (this.localInterface ? "Local" : "") + "(false, false);\n");
  }

  /**
   * Applies only to abstract implementation methods that match a bean property's setter signature,
   * adding a catch that turns IllegalArgumentException into an EJBException. The catch is skipped
   * when catchList already holds that class or a superclass, since a later catch of a subtype
   * would not compile. The class is then added to catchList so it counts as handled.
   */
  protected void writeCatchExtras (List catchList)
    throws CompilationException
  {
    if (!java.lang.reflect.Modifier.isAbstract (implMethod.getModifiers ()))
      return;
    try
    {
      PropertyDescriptor[] descriptors = container.descriptor.getPropertyDescriptors2 ();

      if (descriptors != null)
      {
        for (int i = 0; i < descriptors.length; i++)
        {
          Method method = descriptors[i].getWriteMethod ();

          if (method != null
              && ReflectionCodeUtils.hasSameSignature (method, this.method)
              )
          {
            boolean found = false;
            for (int j = 0; j < catchList.size (); j++)
            {
              Class clazz = (Class) catchList.get (j);
              if (clazz
                      .isAssignableFrom (illegalArgumentExceptionClass != null ? illegalArgumentExceptionClass
                      : (illegalArgumentExceptionClass = loadClass ("[Ljava.lang.IllegalArgumentException;", false))))
              {
                found = true;
                break;
              }
            }

            if (!found)
            {
              this.code
                      .append("catch(java.lang.IllegalArgumentException e)\n"
                      + "{\n"
                      + "methodException = new javax.ejb.EJBException(e.getMessage(),"
                      + " e);\n" + "}\n");

              catchList
                      .add (illegalArgumentExceptionClass != null ? illegalArgumentExceptionClass
                      : (illegalArgumentExceptionClass = loadClass ("[Ljava.lang.IllegalArgumentException;", false)));
            }
          }
        }
      }
    } catch (java.beans.IntrospectionException e)
    {
      // A failed introspection aborts code generation, with the bean's name in the message.
      throw new CompilationException ("Error introspecting EJB '"
              + container.descriptor.getName6 () + "': " + e);
    }
  }

  /**
   * Suffix for generated catch blocks: a failed call discards the bean object and removes this
   * wrapper from the home's instances while holding their lock.
   */
  public String getCatchSuffix ()
  {
    return 
      "if(this.object != null)\n" +
      "{\n" +
      "synchronized(context.home.instances)\n" +
      "{\n" +
      "this.object = object = null;\n" +
      "context.home.removeInstance(this);\n" +
      "}\n" +
      "}\n";
  }
  
  /**
   * Resolves name with Class.forName; when isArray is false the component type is returned, so
   * "[Ljava.util.Set;" yields java.util.Set. A missing class becomes the unchecked
   * NoClassDefFoundError.
   */
  static Class loadClass(String name, boolean isArray)
  {
    try
    {
      Class clazz = Class.forName(name);
      
      if (!isArray)
        clazz = clazz.getComponentType();
      
      return clazz;
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
    
  }

  public EntityMethodGenerator(EntityBeanWrapperGenerator container, Method method,
      String methodString, boolean isLocal) throws CompilationException
  {
    super(container, container.getBeanDescriptor(), method, false, true,
        methodString, isLocal);
    this.container = container;
    forceOutput = false;
    // Abstract methods skip the state check only when they take no arguments. Concrete methods
    // skip it only if the container reports their name and descriptor as a trivial accessor.
    if (java.lang.reflect.Modifier.isAbstract(implMethod.getModifiers())) {
      if (implMethod.getParameterTypes().length == 0)
        skipStateCheck = true;
      else
        skipStateCheck = false;
    }
    else
      skipStateCheck = container.isTrivialAccessor(
          new ByteString(implMethod.getName()), new ByteString(ReflectionCodeUtils
              .methodDescriptor(implMethod.getParameterTypes(), implMethod
                  .getReturnType())));
  }
}
