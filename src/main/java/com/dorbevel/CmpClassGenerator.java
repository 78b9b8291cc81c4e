/*
 * Generates the Java source of a subclass of a CMP entity bean class or a dependent class. The
 * subclass implements the abstract persistence accessors as real fields with getters and setters,
 * relationship maintenance, dirty-flag tracking, a deepCopy for dependents, and SQL update code.
 * The 3-argument constructor introspects the target class into properties, which field generation
 * matches by name against each cmpField. assignFieldTypes resolves field types and implements
 * abstract create and ejbSelect methods. compile then writes the class body into the inherited
 * buffer. cmpFields must be set, through the 5-argument constructor or setCmpFields, before
 * compile, generateMembers or writeClearDirty run; sqlGenerator must be set before
 * writeUpdateStatement.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.util.ByteString;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

/**
 * Source text goes into the inherited buffer, and the generated class is named by the inherited
 * getClassName and extends targetClass directly.
 */
public class CmpClassGenerator extends ClassMethodBinder
{

  /**
   * Supplies the table, the field list, the column counts, the primary key field and the bind code
   * used by writeUpdateStatement; no constructor here assigns it.
   */
  public ClassGenerationContext sqlGenerator;

  /**
   * Receives the bodies of abstract create methods implemented by implementAbstractMethods;
   * initFields creates it, so every constructor path allocates it.
   */
  ByteString methodBuffer;

  /**
   * Holds ContainerManagedField elements, even when filled from getCmpFieldNames; every loop over
   * it casts each element and follows the set's iteration order.
   */
  protected Set               cmpFields;

  /**
   * Bean properties of the target class from the Introspector, matched by exact name against cmp
   * field names to find the abstract getter and setter.
   */
  private PropertyDescriptor[] properties;

  private EntityMetaData      beanDescriptor;

  private ContainerManagedField primaryKeyField;

  /**
   * Used to look up generated dependents and containers and to reach the application context for
   * type resolution and field copy code.
   */
  EjbJarCompiler compilerContext;

  /**
   * For CMP 2.x beans and non-entity metadata, implements the abstract non-accessor methods first,
   * then gives each cmp field its Java type from its accessor or, for synthetic relations, from
   * the owning descriptor.
   */
  public void assignFieldTypes() throws CompilationException
  {
    // Metadata that is not an EntityBeanDescriptor, such as a dependent's, passes this check and
    // is processed.
    if ((beanDescriptor instanceof EntityBeanDescriptor) && 
        !((EntityBeanDescriptor) beanDescriptor).isCmp2Persistent())
    {
      // field types are only inferred from the abstract accessors of CMP 2.0 beans
      return;
    }

    // Runs before any mapping is resolved, so an abstract method that is neither an EJB method, a
    // create nor an ejbSelect aborts the compilation before field types are touched.
    implementAbstractMethods();
     
    for(Iterator i = cmpFields.iterator(); i.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField) i.next();

      boolean wasFound = false;

      try
      {
        // The getter's return type wins; the setter's first parameter type is used only when there
        // is no getter. Example: a property price with getPrice returning BigDecimal resolves the
        // field as BigDecimal.
        for(int y=0;y<properties.length;y++)
        {
           if(properties[y].getName().equals(field.getName()))
           {
             if(properties[y].getReadMethod() != null)
             {
               field.resolveMapping(compilerContext.applicationContext,
                                targetClass, 
                                properties[y].getReadMethod().getReturnType());

               wasFound = true;
             }
             else if (properties [y].getWriteMethod () != null)
             {

               field.resolveMapping (compilerContext.applicationContext,
                                 targetClass,
                                 properties [y].getWriteMethod ().getParameterTypes () [0]);

               wasFound = true;
             }
           }
        }

        // A field is reported missing only when no property has its name or the matched property
        // has neither accessor.
        if(!wasFound)
        {
          // it is possible that there is no abstract getter/setter pair for peer-many-relations!
          if ((field.getRelationshipRole () != null)
            && (field.getRelationshipRole ().getRelation () != null)
              && (field.getRelationshipRole ().getRelation ().isSynthetic ()))
          {
            // Synthetic relation fields take their type from the owner descriptor's getFieldType
            // and resolve against the owner's ejb class rather than targetClass.
            EntityBeanDescriptor descr = (EntityBeanDescriptor) field.getOwnerDescriptor ();
            field.resolveMapping (compilerContext.applicationContext,
                              descr.getEjbClass (),
                              descr.getFieldType (field.getName (), field));
          }
          else
          {

            throw new CompilationException (
              "No abstract setter/getter found for cmp-field "+
              field.getName ()+" in dependent class "+targetClass.getName ());
          }
        }
      }
      catch(InstantiationException e)
      {
        // Only the message of the InstantiationException is kept in the CompilationException.
        throw new CompilationException(e.getMessage());
      }
    }
  }

  /**
   * Replaces the field set used by generateMembers, writeCloneFields, writeClearDirty and
   * assignFieldTypes.
   */
  public void setCmpFields (java.util.Set cmpFields)
  {
    this.cmpFields = cmpFields;
  }

  /**
   * Writes the class in a fixed order: imports, header, the __parent and __dirty fields, the
   * members, __setDirty, __clearDirty, the methods gathered by collectMethods, and the closing
   * brace.
   */
  public void compile() throws CompilationException
  {
    buffer.append( "import java.sql.*;\n" );
    buffer.append( "import javax.ejb.*;\n" );
    buffer.append( "import javax.sql.*;\n" );
    buffer.append( "import com.dorbevel.server.ejb.*;\n" );
    buffer.append( "\n" );
    buffer.append( "public class "+getClassName ()+" extends "+targetClass.getName ()+"\n{\n" );
    // __parent links a dependent to its owner; dirty marks and context lookups in the generated
    // code walk up this link.
    buffer.append( "ContainerManagedObject __parent;\n" );
    // __dirty is 0 when clean; __setDirty sets all 32 bits and __clearDirty resets it.
    buffer.append( "int __dirty;\n" );

    generateMembers();

    buffer.append( "\n" );
    buffer.append( "public void __setDirty(Object referer)\n" );
    buffer.append( "{\n" );
    // The generated early return stops propagation at the first ancestor that is already dirty. A
    // clean object sets __dirty to -1 and calls its parent once, passing itself as the referer.
    buffer.append( "if(this.__dirty != 0) return;\n" );
    buffer.append( "this.__dirty = 0xffffffff;\n" );
    buffer.append( "if(__parent != null) __parent.__setDirty(this);\n" );
    buffer.append( "}\n" );
    writeClearDirty(buffer);

    collectMethods();

    buffer.append("}");
  }


  /**
   * Dependent fields are copied by calling their own deepCopy and keep null as null; all other
   * fields get the copy expression built by appendFieldCopy, reading from this and the context
   * from __getContext().
   */
  public void writeCloneField(ByteString buffer, ContainerManagedField field, EjbJarCompiler context, boolean transactionScoped)
  {
    if(field.getDependent() != null)
      buffer.append("clone." + field.getName() + " = this." + field.getName() + " == null ? null : this." + field.getName() + ".deepCopy();\n");
    else
      context.appendFieldCopy( "clone."+field.getName ()+" = ", true, buffer, "this", "__getContext()", field, transactionScoped);
  }


  /**
   * Walks cmpFields in set order and passes compilerContext, not the context argument, to
   * writeCloneField for each field.
   */
  public void writeCloneFields(ByteString buffer, EjbJarCompiler context, boolean transactionScoped)
  {
    for(Iterator f = cmpFields.iterator(); f.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)f.next();

      writeCloneField(buffer, field, compilerContext, transactionScoped);
    }
  }


  /**
   * Field declarations go straight into buffer, while accessors collect in fieldBuffer. The result
   * is declarations first, then deepCopy and __getContext for dependents, then all accessors.
   */
  public void generateMembers() throws CompilationException 
  {

    // Entity writers for CMP 1.x beans emit no members here.
    if((this instanceof EntityBeanSourceWriter) && 
      !((EntityBeanSourceWriter)this).wrapperGenerator.descriptor.isCmp2Persistent()) 
      return;

    ByteString fieldBuffer = new ByteString (1000);

    if (this instanceof EntityBeanSourceWriter)
    {
      EntityBeanDescriptor descr = ((EntityBeanSourceWriter) this).wrapperGenerator.descriptor;
      
      // Primary key members come before the cmp fields. A compound key with no single key field
      // emits each property field of the managed field; a single key field emits the managed field
      // itself. A primary key object emits neither.
      if (!descr.isPrimaryKeyObject ())
      {
        if (descr.getPrimaryKeyField () == null)
        {
          for (Iterator propFieldIter = descr.getManagedField ().getPropertyFields ().iterator ();
            propFieldIter.hasNext ();)
          {
            ContainerManagedField propField = (ContainerManagedField) propFieldIter.next ();

            generateField (propField, fieldBuffer, true);
          }
        }
        else
        {
          generateField (descr.getManagedField (), fieldBuffer, true);
        }
      }
    }

    for(Iterator f = cmpFields.iterator(); f.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)f.next();

      generateField(field, fieldBuffer, true);
    }

    // Only dependent classes get deepCopy and __getContext. __getContext follows the __parent
    // chain to its root and yields null for a dependent not attached to any owner.
    if(!(this instanceof EntityBeanSourceWriter))
    {
      buffer.append("\npublic "+targetClass.getName ()+" deepCopy()\n{\n");
      buffer.append(getClassName ()+" clone = new "+getClassName ()+"();\n");
  
      writeCloneFields(buffer, compilerContext, false);

      buffer.append("return clone;\n");
      buffer.append("}\n");
  
      buffer.append("\n");
      buffer.append("public DorbevelEntityContext __getContext()\n{\n");
      buffer.append("if(this.__parent != null)\n");
      buffer.append("return this.__parent.__getContext();\n");
      buffer.append("\n");
      buffer.append("return null;\n");
      buffer.append("}\n");
    }
    

    // Appends the accessors collected during generation, after everything else this method writes.
    buffer.append(fieldBuffer);
  }


// ----------------------------------------------------------------------------
// ContainerManagedField
// ----------------------------------------------------------------------------

  public void generateField(ContainerManagedField field, ByteString fieldBuffer, boolean throwException) throws CompilationException
  {
    // Emits the field declaration into buffer and the accessors into fieldBuffer. A field with no
    // type fails with a NullPointerException before anything is written.
    if(field.getType() == null)
    {
      throw new NullPointerException("fieldtype was null");
    }

    Dependent dep = field.getDependent();

    String name;
    // Dependent fields are declared with the generated dependent class found by findDependent;
    // others use ReflectionCodeUtils.typeName of the field type.
    if(dep != null)
      name = compilerContext.findDependent(field.getDependent().getClassName()).getClassName();
    else
      name = ReflectionCodeUtils.typeName(field.getType(), 0);

    // Example: an OR-mapped field orders of type Set adds the declaration
    // com.dorbevel.server.ejb.TransactionScopedSet __txscoped__orders, which writeGetter fills
    // lazily.
    if( (field.getOrMapping(false) != null) &&
      (field.getType() == Collection.class || field.getType() == Set.class) && isTransactionScoped() )
    {
      buffer.append("com.dorbevel.server.ejb.TransactionScoped"+(field.getType() == Collection.class ? "Collection" : "Set")+" __txscoped__"+field.getName()+";\n");
    }

    buffer.append(name+' '+field.getName()+";\n");

    PropertyDescriptor prop = null;

    // Takes the first property whose name equals the field name.
    for(int i=0;i<properties.length;i++)
    {
      if(properties[i].getName().equals(field.getName()))
      {
        prop = properties[i];
        break;
      }
    }

    // peer-many fields may lack abstract accessors
    if(prop== null && !field.isPeerMany())
    {
      // With throwException false a field lacking accessors is skipped silently, though its
      // declaration has already been written; every call in this class passes true.
      if(throwException)
      {
        throw new CompilationException(
          "Abstract accessors for the cmp-field '"+field.getName()+"' in class "+
          targetClass.getName()+" not found (if this is a CMP 1.0 bean then consider "+
          "setting <cmp-version> to 1.x or using the 1.1 DTD)");

      }
    }
    else
    {
      // the field has an abstract getter
      if(prop != null && prop.getReadMethod() != null)
      {
        writeGetter(fieldBuffer, field, prop);
      }

      // Fields with a peer role and a relation get __core__set, which also emits the public setter
      // when one exists; other fields get only the plain setter, and only when there is a write
      // method.
      if (field.getPeerRole () != null
        && field.getPeerRole ().getRelation () != null)
      {
         writeCoreSetter (fieldBuffer, field, prop, dep, name);
      }
      else if(prop != null && prop.getWriteMethod() != null)
      {
        writeSetter(fieldBuffer, field, prop, dep, name);
      }
    }
  }

  /**
   * Returning false would drop the __txscoped__ shadow fields and make collection getters return
   * the raw collection.
   */
  protected boolean isTransactionScoped()
  {
    return true;
  }

  /**
   * The return type comes from the field type, and the name comes from the abstract read method.
   */
  protected void writeGetter(ByteString buffer, ContainerManagedField field, PropertyDescriptor prop)
  {
    buffer.append("\npublic "+ReflectionCodeUtils.typeName(field.getType(), 0)+' '+prop.getReadMethod().getName()+"()\n{\n");

    boolean returnOriginal = true;
    // for one-to-many or many-to-many relations do a lazy instantiation
    if((field.getOrMapping(false) != null) && 
        ((field.getType() == Map.class) ||
         (field.getType() == Collection.class) ||
         (field.getType() == Set.class) ||
         (field.getType() == List.class))
      )
    {
      // Relation collections are created on first read with the generated relation-end class and
      // the context from __getContext(), so a never-loaded relation costs nothing until used.
      buffer.append( "if(this."+field.getName()+" == null) this."+field.getName()+" = new "+field.getOrMapping(true).relationEnd.getClassName()+"(this.__getContext());\n" );
      // Only Collection and Set are wrapped in a transaction-scoped view; Map and List fall
      // through and return the raw field.
      if( (field.getType() == Collection.class || field.getType() == Set.class) && isTransactionScoped() )
      {
        buffer.append( "if(this.__txscoped__"+field.getName()+" == null) this.__txscoped__"+field.getName()+" = new com.dorbevel.server.ejb.TransactionScoped"+ (field.getType() == Collection.class ? "Collection" : "Set")+"(this."+field.getName()+", this.__context.wrapper.transaction);\n" );
        buffer.append("return this.__txscoped__"+field.getName()+";\n");
        returnOriginal = false;
      }
    }
    else if (EJBObject.class.isAssignableFrom (field.getType ())
          || EJBLocalObject.class.isAssignableFrom (field.getType ()))
    {
      // An EJB reference whose target reports __isRemoved is cleared and read as null.
      buffer.append ("if(this." + field.getName () + " != null && ((com.dorbevel.server.ejb.EntityEJBObject)this." + field.getName () + ").__isRemoved(null)) this." + field.getName () + " = null;\n");
    }

    if (returnOriginal)
    {
      buffer.append( "return this."+field.getName()+";\n" );
    }
    buffer.append( "}\n" );
  }

  /**
   * Emits the package-private __core__set method, which updates this side and the partner side of
   * a relation. When a write method exists it then emits the public setter, which delegates to
   * __core__set.
   */
  protected void writeCoreSetter (ByteString buffer, ContainerManagedField field, PropertyDescriptor prop, Dependent dep, String name) throws CompilationException
  {
    // True for OR-mapped Map, Collection, Set or List fields whose peer role is many.
    boolean isCollection =
       (field.getOrMapping (false) != null) &&
       ((field.getType () == Map.class) ||
        (field.getType () == Collection.class) ||
        (field.getType () == Set.class) ||
        (field.getType () == List.class))
       && field.getPeerRole () != null
       && field.getPeerRole ().isMany ();

    // Single-valued peer role whose other role is many; never true together with isCollection.
    boolean isOneToMany =
      !isCollection
        && field.getPeerRole () != null
        && !field.getPeerRole ().isMany ()
        && field.getPeerRole ().getOtherRole ().isMany ();

    // Both roles single-valued and a relation present.
    boolean isOneToOne =
      field.getPeerRole () != null
        && !field.getPeerRole ().isMany ()
        && !field.getPeerRole ().getOtherRole ().isMany ()
        && field.getPeerRole ().getRelation () != null;

    buffer.append("\nvoid __core__set"+field.getName()+"("+field.getType().getName()+" value)\n{\n");
    // Assigning the same reference again leaves the generated method body with nothing to do.
    buffer.append("if(this."+field.getName()+" != value)\n{\n");

    // The previous one-to-one partner is told through __updateOneToOne with null to drop its side
    // first.
    if (isOneToOne)
    {
      buffer.append(
        "if(this."+field.getName()+" != null) " +
          "((com.dorbevel.server.ejb.EntityEJBObject)this."+field.getName()+").__updateOneToOne(\""+field.getPeerRole().getRelation().getName()+"\", null);\n"
        );
    }
    else if (isOneToMany)
    {
      EntityBeanWrapperGenerator otherWrapper = (EntityBeanWrapperGenerator) compilerContext.findContainer (field.getPeerRole ().getRoleSource ().getName());
      ContainerBeanWriter slave = field.getPeerRole ().getRelation ().getResolvedField ().getOrMapping (true).relationEnd;
      // When the partner's relation end is not yet built, it is created through the partner
      // wrapper's createFieldHandler, stored back into the mapping, then initialized and prepared.
      // This gives its class name and field to the generated code below.
      if(slave == null)
      {
        EntityBeanDescriptor slaveDesc = (EntityBeanDescriptor) field.getPeerRole ().getRoleSource ().getResolvedRoleSource ();
        EntityBeanWrapperGenerator slaveWrapper = (EntityBeanWrapperGenerator) compilerContext.findContainer(slaveDesc.getName ());

        FieldMapping ownerSlaveMapping = field.getRelationshipRole ().getRelation ().getResolvedField ().getOrMapping (false);
        ContainerBeanWriter ownerSlave = ownerSlaveMapping == null ? null : ownerSlaveMapping.relationEnd;
        // A mapping that exists on the owner side but has no relation end stops generation here.
        if(ownerSlaveMapping != null && ownerSlave == null) throw new NullPointerException("slaveCompilation was null");

        slave = field.getPeerRole ().getRelation ().getResolvedField ().getOrMapping (true).relationEnd = slaveWrapper.createFieldHandler(
          field.getPeerRole ().getRelation ().getResolvedField (),
          ownerSlave);

        slave.initialize(field.getPeerRole ().getRelation ().getResolvedField (), slaveWrapper);
        slave.prepare ();

        if(slave == null) throw new NullPointerException ("mapping was null");
        if(slave.field == null) throw new NullPointerException ("mapping.orField was null");
      }

      // The generated code reserves the core instances of the old and the new partner and ties
      // them to the current transaction. It removes this bean's EJB object from the old partner's
      // collection, adds it to the new one's, and marks both dirty. Without a transaction, each
      // partner is saved at once. Releases run in nested finally blocks in reverse order. The
      // local or remote EJB object is chosen by whether getLocalRemote is non-null.
      buffer.append (
        "com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n"+
        otherWrapper.getClassName()+" oldValue = ("+otherWrapper.getClassName()+")this."+field.getName()+";\n"+
        "boolean oldInCall = oldValue == null ? false : oldValue.__allocateCoreInstance(state, 90000l, true);\n"+
        "try\n"+
        "{\n" +
        "if(oldValue != null) oldValue = ("+otherWrapper.getClassName()+")oldValue.__getCoreInstance();\n"+
        "if(oldValue != null && state.transaction != null)\n"+
        "{\n"+
        "state.transaction.registerBeanUnchecked(oldValue);\n"+
        "oldValue.transaction = state.transaction;\n" +
        "}\n" + 
        "\n" +
        otherWrapper.getClassName()+" entity = ("+otherWrapper.getClassName()+")value;\n"+
        "boolean inCall = entity == null ? false : entity.__allocateCoreInstance(state, 90000l, true);\n"+
        "if(entity != null) entity = ("+otherWrapper.getClassName()+")entity.__getCoreInstance();\n"+
        "try\n" +
        "{\n"+ 
        "if(entity != null && state.transaction != null)\n"+
        "{\n"+
        "state.transaction.registerBeanUnchecked(entity);\n"+
        "entity.transaction = state.transaction;\n"+
        "}\n"+
        "\n"+
        "if(oldValue != null)\n"+
        "{\n"+
        otherWrapper.objectWrapper.getClassName()+" oldPersistenceManager = ("+otherWrapper.objectWrapper.getClassName()+")oldValue.getEntityBean();\n"+
        "if(oldPersistenceManager."+slave.field.getName()+" == null)\n"+
        "\toldPersistenceManager."+slave.field.getName()+" = new "+
        slave.getClassName ()+"(oldValue.context);\n"+
        "com.dorbevel.server.ejb.EJBUtils.removeAll(oldPersistenceManager."+slave.field.getName()+", this.__context.getEJB"+
       (((EntityBeanSourceWriter) this).wrapperGenerator.descriptor.getLocalRemote () != null ? "Local" : "")+"Object());"+
        "\n"+
        "oldPersistenceManager.__setDirty(oldPersistenceManager."+slave.field.getName()+");\n"+
        "if(state.transaction == null) oldValue.saveStateLocal(null);\n" +
        "}\n" + 
        "if(entity != null)\n"+
        "{\n"+
        otherWrapper.objectWrapper.getClassName()+" newPersistenceManager = ("+otherWrapper.objectWrapper.getClassName()+")entity.getEntityBean();\n"+
        "if(newPersistenceManager."+slave.field.getName()+" == null)\n"+
        "\tnewPersistenceManager."+slave.field.getName()+" = new "+
        slave.getClassName ()+"(entity.context);\n"+
        "newPersistenceManager."+slave.field.getName()+".add"+
        "(this.__context.getEJB"+ 
        (((EntityBeanSourceWriter) this).wrapperGenerator.descriptor.getLocalRemote () != null ? "Local" : "")+"Object()"+
        ");\n"+
        "newPersistenceManager.__setDirty(newPersistenceManager."+slave.field.getName()+");\n"+
        "if(state.transaction == null) entity.saveStateLocal(null);\n" +
        "}\n" +
        "}\n"+
        "finally\n"+
        "{\n"+
        "if(entity != null)\n"+
        "\tentity.endCallLocal(inCall);\n"+
        "}\n" +
        "}\n"+
        "finally\n"+
        "{\n"+
        "if(oldValue != null)\n"+
        "\toldValue.endCallLocal(oldInCall);\n"+
        "}\n" + 
        "\n"
      );
    }

    // The incoming values are copied into an ArrayList before clear, so passing the field's own
    // collection as value still works. Without the copy, clear would empty value before addAll
    // read it.
    if(isCollection)
    {
      buffer.append("if(this."+field.getName()+" == null) this."+field.getName()+" = new "+field.getOrMapping(true).relationEnd.getClassName()+"(this.__context);\n");
      buffer.append( "java.util.ArrayList __values = new java.util.ArrayList(value);\n" );
      buffer.append( "this."+field.getName()+".clear();\n" );
      buffer.append( "this."+field.getName()+".addAll(__values);\n" );
    }
    else
    {
      buffer.append( "this."+field.getName()+" = " );
      if(dep != null)
        buffer.append( "("+name+')' );
      buffer.append( "value;\n" );
    }

    // After assignment, the new partner is told through __updateOneToOne with
    // this.__context.wrapper, and the field is then assigned a second time.
    if(isOneToOne)
    {
      buffer.append(
        "if(value != null)\n"+
        "((com.dorbevel.server.ejb.EntityEJBObject)value).__updateOneToOne(\""+field.getPeerRole().getRelation().getName()+"\", this.__context.wrapper);\n"+
        "this."+field.getName()+" = "
        );

      if(dep != null)
        buffer.append( "("+name+")" );

      buffer.append("value;\n");
    }

    buffer.append("}\n");
    buffer.append("}\n");

    // The public setter is emitted after the core setter and calls it.
    if( (prop != null) && (prop.getWriteMethod() != null))
    {
      writeSetter(buffer, field, prop, dep, name);
    }

  }


  /**
   * Emits the public setter with the parameter type taken from the abstract write method.
   */
  protected void writeSetter(ByteString buffer, ContainerManagedField field, PropertyDescriptor prop, Dependent dep, String name) throws CompilationException
  {
    buffer.append("\npublic void "+prop.getWriteMethod().getName()+'('+ReflectionCodeUtils.typeName(prop.getWriteMethod().getParameterTypes()[0], 0)+" value)\n{\n");

    if((field.getOrMapping(false) != null))
    {
      // OR-mapped fields reject null through EJBUtils.throwNullORCollectionSet.
      buffer.append("if(value == null) com.dorbevel.server.ejb.EJBUtils.throwNullORCollectionSet();\n");
    }

    // A concrete setter in the bean class is still called through super before the generated logic
    // runs.
    if( (prop.getWriteMethod().getModifiers() & Modifier.ABSTRACT) == 0)
      buffer.append( "super."+prop.getWriteMethod().getName()+"(value);\n" );
    // References to EJB objects are checked with confirmAlive before they are stored.
    if(EJBObject.class.isAssignableFrom(field.getType()) || EJBLocalObject.class.isAssignableFrom(field.getType()))
      buffer.append("com.dorbevel.server.ejb.EJBUtils.confirmAlive(value);\n");


    if (field.getPeerRole () != null
      && field.getPeerRole ().getRelation () != null)
    {
      buffer.append ("__core__set" + field.getName () + "(value);\n");
    }
    else
    {
      //
      // update my value
      //

      buffer.append( "this."+field.getName()+" = " );
      if(dep != null)
        buffer.append( "("+name+')' );
      buffer.append( "value;\n" );
      // The referer is this for primitive fields and the new value otherwise; the generated
      // __setDirty does not read it.
      buffer.append( "this.__setDirty("+(field.getType().isPrimitive() ? "this" : "value")+");\n" );
    }

    buffer.append( "}\n" );

  }

  /**
   * Emits __clearDirty, which returns at once when already clean so a shared subtree is not
   * visited twice. It clears dependents and casts OR-mapped fields to the OR class matching their
   * declared type. Other field types have no flags to reset.
   */
  protected void writeClearDirty(ByteString buffer)
  {
    buffer.append("public void __clearDirty()\n");
    buffer.append("{\n");
    buffer.append("if(this.__dirty == 0) return;\n");
    buffer.append("this.__dirty = 0;\n");

    for(Iterator it = cmpFields.iterator(); it.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)it.next();

      if(field.getDependent() != null)
        buffer.append("if("+field.getName()+" != null) "+field.getName()+".__clearDirty();\n");
      else if(field.getOrMapping(false) != null)
      {
        if(field.getType() == Set.class) buffer.append("if("+field.getName()+" != null) ((ORSet)"+field.getName()+").__clearDirty();\n");
        else if(field.getType() == Map.class) buffer.append("if("+field.getName()+" != null) ((ORMap)"+field.getName()+").__clearDirty();\n");
        else if(field.getType() == Collection.class) buffer.append("if("+field.getName()+" != null) ((ORCollection)"+field.getName()+").__clearDirty();\n");
        else if(field.getType() == List.class) buffer.append("if("+field.getName()+" != null) ((ORList)"+field.getName()+").__clearDirty();\n");
      }
    }

    buffer.append("}\n\n");
  }

  /**
   * Returns null for every method, so no method generator is created here.
   */
  public MethodGenerator wrapMethod(Method method)
  {
    // no method generator is created for these methods
    return null;
  }

  /**
   * getMethods returns public methods, inherited ones included. Abstract ones that the descriptor
   * does not classify as EJB methods must be createX dependent factories or ejbSelectX queries;
   * any other abstract method aborts compilation.
   */
  public void implementAbstractMethods() throws CompilationException
  {
    Method[] methods = targetClass.getMethods();

    for(int i=0;i<methods.length;i++)
    {
      Method method = methods[i];

      if(Modifier.isAbstract(method.getModifiers()))
      {
        try
        {
          boolean isEjb = beanDescriptor.isEjbMethod(method);

          if(!isEjb)
          {
            if(method.getName().startsWith("create"))
            {
              // Example: createAddress gives rt Address. When no dependent is found by that name,
              // a dependent named Address or one whose class com.x.Address has the simple name
              // Address is matched, whichever the loop meets first.
              String rt = method.getName().substring("create".length());

              DependentCompiler writer = compilerContext.findDependent(rt);

              if(writer == null)
              {
                // We have no direct name search, but maybe this is an abbreviated
                // name of an existing java class
                // -> iterate through all classes of the ejb-jar and try to match
                // using the suffix of the java classname

                for(Iterator it = compilerContext.ejbPackage.getDependents().iterator(); it.hasNext(); )
                {
                  Dependent dep = (Dependent)it.next();
                  if(dep.getName().equals(rt))
                  {
                    writer = compilerContext.findDependent(dep.getClassName());
                    break;
                  }
                  else
                    if( dep.getClassName().substring(dep.getClassName().lastIndexOf('.') +1).equals(rt) )
                    {
                      writer = compilerContext.findDependent(dep.getClassName());
                      break;
                    }
                }
              }

              // The final and zero-argument checks run before the lookup result is examined, so
              // they report first.
              if(Modifier.isFinal(method.getModifiers()))
                throw new CompilationException("create method " + method + " cannot be assigned final status");

              if(method.getParameterTypes().length > 0)
                throw new CompilationException("create method " + method + " must take zero arguments");

              // The factory sets __parent on the new dependent so its dirty marks and context
              // lookups reach this object.
              if(writer != null)
                methodBuffer.append("\npublic "+writer.dependent.getClassName()+' '+method.getName()+"()\n{\n" +
                           writer.getClassName()+" dependent = new "+writer.getClassName()+"();\n"+
                           "dependent.__parent = this;\n" +
                           "return dependent;\n"+
                           "}\n");
              else
                throw new CompilationException("No <dependent> matching the abstract create method "+method+" found");
            }
            else if(method.getName().startsWith ("ejbSelect"))
            {
              // This local shadows the field with an EntityBeanDescriptor cast, so ejbSelect
              // methods are accepted only on entity descriptors.
              EntityBeanDescriptor beanDescriptor = (EntityBeanDescriptor) this.beanDescriptor;

              // fall back to a query declared for this method
              FinderMethodDescriptor finder = beanDescriptor.findFinderMethod(method);

              if (finder == null)
              {
                // A query declared for the method is wrapped in a new FinderMethodDescriptor and
                // registered on the descriptor, so later lookups find it as a finder.
                QueryDescriptor query = beanDescriptor.findQuery(new MethodDescriptor(beanDescriptor.getName(), method, 0));
                if (query != null)
                {
                  finder = new FinderMethodDescriptor(beanDescriptor.getName(),
                                                      method,
                                                      null,
                                                      true);

                  finder.setQueryDescriptor(query);

                  beanDescriptor.addFinderMethod(finder);
                }
              }

              if(finder == null)
                throw new CompilationException ("No matching ejb-query found for method '"+method+'\'');
              else
                finder.setResolved(true);


              // The select method is compiled immediately and added to entries alongside the other
              // generated methods.
              MethodGenerator compiler = new SelectMethodCompiler((EntityBeanSourceWriter) this, method, finder);

              compiler.compile();

              entries.add(compiler);
            }
            else if(isEjb)
            {
            }
            else
            {
              throw new CompilationException("Method " + method + " can not be declared abstract for entity '" + ((EntityBeanDescriptor) beanDescriptor).getName() + '\'');
            }
          }
        }
        catch(IntrospectionException e)
        {
          // Introspection failures from isEjbMethod become CompilationExceptions naming the bean
          // class.
          throw new CompilationException("Error introspecting "+getBeanClassName ()+": "+e);
        }
      }
    }
  }

  protected String getBeanClassName ()
  {
    return targetClass.getName();
  }

  /**
   * In wrapper mode the emitted code builds the update text at run time from the dirty bits,
   * listing only changed columns. Otherwise it uses the fixed statement from getUpdateStatement.
   * An update runs only when at least one direct column exists.
   */
  public void writeUpdateStatement(ByteString buffer, boolean wrapperMode) throws CompilationException
  {
    boolean hasUpdate = false;

    if(sqlGenerator.countDirectColumns(false) > 0) hasUpdate = true;

    if(wrapperMode)
      buffer.append("if((dirty & 0xffffffff) != 0)\n{\nint currentStatementPosition = 1;\n");


    if(hasUpdate)
    {
      if(wrapperMode)
      {
        buffer.append("StringBuffer buffer = new StringBuffer();\n"+
                  "buffer.append(\"update "+sqlGenerator.getTable().getName()+" set \");\n"+
                  "boolean first = true;\n");
      }
    }

    if(wrapperMode)
    {
      // The mask advances for every field, even those with no columns, so bit n always belongs to
      // the nth field of getFields. Example: the third field is tested against mask 4.
      int mask = 1;

      for(Iterator it = sqlGenerator.getFields().iterator(); it.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField)it.next();

        if(field.getColumnCount() > 0)
        {
          StringBuffer buffer2 = new StringBuffer();
          // buffer2 holds the text appendWhereOperand produces for the field; the generated code
          // appends it after a comma once the first column is in.
          field.appendWhereOperand(buffer2, new NameTable(), 2, false, null);

          buffer.append(
            "if((dirty & "+mask+") != 0)\n" +
            "{\n"+
            "if(!first)\n" +
            "\tbuffer.append(\", \");\n" +
            "buffer.append(\"" +
            buffer2 +
            "\");\n" +
            "first = false;\n" +
            "}\n"
            );
        }
        mask = nextBitMask(mask);
      }

      if(hasUpdate)
      {
        StringBuffer where = new StringBuffer();
        where.append(" where ");
        sqlGenerator.getPrimaryKeyField().appendWhereOperand(where, new NameTable(), 3, false, null);

        // The key must have at least one direct column, since the where clause is built from them.
        if(sqlGenerator.getPrimaryKeyField().getColumnCount () < 1)
          throw new CompilationException ("No direct database fields for primary key for "+sqlGenerator.getPrimaryKeyField().getOwner());

        buffer.append("buffer.append(\""+where.toString()+"\");\n");
        // When no dirty column was added, first stays true and statement is null.
        buffer.append("PreparedStatement statement = first ? null : connection.getCustomStatement(buffer.toString());\n\n");
      }

      // The key value comes from object. for a single key field, from this.primaryKey converted to
      // the managed field type for a key object, or from this.__ fields otherwise.
      if(beanDescriptor instanceof EntityBeanDescriptor)
      {
        if(((EntityBeanDescriptor) beanDescriptor).getPrimaryKeyField() != null)
        {
          sqlGenerator.generateFieldCode (compilerContext.applicationContext, buffer, false, "statement", "object.", "object.", "context", hasUpdate, true, "dirty", "currentStatementPosition");
        }
        else if(((EntityBeanDescriptor) beanDescriptor).isPrimaryKeyObject())
        {
          sqlGenerator.generateFieldCode( compilerContext.applicationContext, buffer, false, "statement", "object.",
            ReflectionCodeUtils.convertExpression ("this.primaryKey", Object.class, ((EntityBeanDescriptor) beanDescriptor).getManagedField ().getType ()),
            "context", hasUpdate, true, "dirty", "currentStatementPosition");
        }
        else
        {
          sqlGenerator.generateFieldCode(compilerContext.applicationContext, buffer, false, "statement", "object.", "this.__", "context", hasUpdate, true, "dirty", "currentStatementPosition");
        }
      }
    }
    else
    {
      // Non-wrapper mode always prepares and binds the full update statement.
      buffer.append("PreparedStatement statement = connection.getCustomStatement(\""+sqlGenerator.getUpdateStatement(true, true)+"\");\n\n");

      if(beanDescriptor instanceof EntityBeanDescriptor)
      {
        if(((EntityBeanDescriptor) beanDescriptor).getPrimaryKeyField() != null)
        {
          sqlGenerator.generateFieldCode(compilerContext.getApplicationContext(), buffer, false, "statement", "object.", "object.", "context", hasUpdate, true, null, null);
        }
        else
        {
          sqlGenerator.generateFieldCode(compilerContext.getApplicationContext(), buffer, false, "statement", "object.", "this.__", "context", hasUpdate, true, null, null);
        }
      }
    }

    // In wrapper mode, the generated update runs only when the bindings moved
    // currentStatementPosition past its start value of 1.
    if(hasUpdate)
      buffer.append(wrapperMode ? "if(currentStatementPosition != 1) statement.executeUpdate();\n" : "statement.executeUpdate();\n");

    // Closes the block that runs only when some dirty bit is set.
    if(wrapperMode)
      buffer.append("}\n");
  }

  /**
   * Doubles the mask and saturates at the top bit. Example: 0x40000000 becomes 0x80000000, and
   * 0x80000000 stays 0x80000000, so fields past the 32nd share that bit.
   */
  public static int nextBitMask(int i)
  {
    if(i == 0x80000000) return i;
    return i * 2;
  }




  public EntityMetaData getBeanDescriptor()
  {
    return beanDescriptor;
  }


  /**
   * Allocates methodBuffer; every constructor reaches this call.
   */
  private final void initFields()
   {
  methodBuffer = new ByteString(200);
   }

  /**
   * Builds through the 3-argument constructor, then fails on a null schema. The schema itself is
   * not stored, and the primary key field and cmp fields are taken from the descriptor.
   */
  public CmpClassGenerator(String inputName, EjbJarCompiler context, EntityMetaData beanDescriptor, Class beanClass, DatabaseSchema schema) throws CompilationException
  {
    this (inputName, beanClass, context);

    if(schema == null) throw new NullPointerException("schema was null");

    this.beanDescriptor = beanDescriptor;

    this.primaryKeyField = beanDescriptor.getManagedField ();

    this.cmpFields = beanDescriptor.getCmpFieldNames();
  }


  /**
   * Initializes only methodBuffer; properties, compilerContext, beanDescriptor and cmpFields stay
   * null, so methods reading them need one of the other constructors.
   */
  public CmpClassGenerator(String inputName, Class beanClass)
  {
    super(inputName, beanClass);
  initFields();
  }

  /**
   * Loads the bean properties once, and every later accessor lookup uses them; an
   * IntrospectionException becomes a CompilationException naming the class.
   */
  protected CmpClassGenerator(String inputBaseName, Class sourceClass, EjbJarCompiler context) throws CompilationException
  {
     super(inputBaseName, sourceClass);
     initFields();

     this.compilerContext = context;

     try
     {
       BeanInfo info = Introspector.getBeanInfo(sourceClass);

       properties = info.getPropertyDescriptors();
     }
     catch(IntrospectionException e)
     {
       throw new CompilationException("Introspection error on class "+sourceClass.getName ()+": "+e.getMessage());
     }
  }

}
