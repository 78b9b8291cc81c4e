/*
 * Generates Java source for a helper class that manages one container-managed relationship or
 * collection field of an entity bean. initialize supplies the field and the owning bean's
 * generator; a subclass's prepare calls prepareWithName, which names the class, runs
 * resolveRelation to build the key and data query contexts, registers the writer with the
 * container and settles the Java type of the elements. The write methods append generated code to
 * the shared sourceBuffer, using keyQuery and dataQuery for SQL text and parameter binding, while
 * writeBody and writeTail are left to subclasses. A companion writer can be prepared and tailed
 * from resolveRelation, before or after this writer's body depending on which side of the
 * relationship this writer is on.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class ContainerBeanWriter
  implements CompilableSource
{
  /**
   * OR mapping of the field, fetched in prepareWithName; on some relationship paths
   * resolveRelation replaces its key and value fields.
   */
  protected FieldMapping mapping;
  /**
   * Generated source text, allocated by both constructors and handed out by getSourceBytes, so
   * subclasses append to it before the container compiles it.
   */
  protected ByteString sourceBuffer;
  protected EntityBeanWrapperGenerator ownerBean;
  /**
   * Query context keyed on both the managed field and the value field; once it is set,
   * resolveRelation returns true without doing anything.
   */
  private ClassGenerationContext keyQuery;
  /**
   * Query context keyed on the managed field that selects the value field; used by the find,
   * insert and delete writers.
   */
  private ClassGenerationContext dataQuery;
  protected ContainerManagedField field;
  private String className;
  /**
   * Java type name used in casts and declarations of the generated code; replaced by a dependent
   * class name when one is registered for the value type.
   */
  protected String instanceType;
  protected DependentCompiler existingRelation;
  /**
   * Writer prepared and tailed from resolveRelation, before this writer's body on the reverse side
   * and after it otherwise.
   */
  protected ContainerBeanWriter companionWriter;
  /**
   * Set only after resolveRelation succeeds, so a call to prepareWithName that returns false is
   * redone in full later.
   */
  private boolean initialized;
  /**
   * Lazily filled caches of the EJB interface classes, shared by all writers and loaded through
   * loadClass on first use.
   */
  static Class ejbObjectArrayClass;
  static Class ejbLocalObjectArrayClass;

  /**
   * Must run before prepare, because prepareWithName reads both values; a null field is rejected
   * here, but a null owner only fails later.
   */
  public void initialize(ContainerManagedField orField, EntityBeanWrapperGenerator owner)
  {
    if (orField == null) throw new NullPointerException("orField was null");
    this.field = orField;
    this.ownerBean = owner;
  }

  public abstract boolean prepare()
    throws CompilationException;

  protected boolean prepareWithName(String suffix)
    throws CompilationException
  {
    // Repeated calls after a successful one are no-ops, which keeps the writer from registering
    // twice with the container.
    if (this.initialized) return true;

    this.mapping = this.field.getOrMapping(true);

    // The name is built once and kept even when resolveRelation returns false. For remote name
    // com.x.OrderRemote, value type com.x.Item and suffix "Set", it is "OrderRemote_Item_Set"
    // followed by the value from ClassMethodBinder.nextId().
    if (this.className == null) {
      String remoteName = this.ownerBean.descriptor.getRemoteName();

      // Falls back to the local interface name; if both names are null, the substring call below
      // throws a NullPointerException.
      if (remoteName == null) remoteName = this.ownerBean.descriptor.getLocalRemoteName();

      String name = this.field.getOrMapping(true).getValueField().getType().getName();

      // Short name of the value type: the text after the last package separator, or the whole name
      // when there is none.
      String valClass = name.substring(name.lastIndexOf(46) + 1);
      this.className = new StringBuffer().append(remoteName.substring(remoteName.lastIndexOf(46) + 1)).append('_').append(valClass).append('_').append(suffix).append(ClassMethodBinder.nextId()).toString();
    }
    try
    {
      // False means the other end of the relationship is not ready yet; initialized stays false,
      // so a later prepare call repeats the resolution.
      if (!resolveRelation()) return false;
    } catch (InstantiationException e) {
      throw new CompilationException(e.getMessage());
    }
    this.initialized = true;

    this.field = this.field;
    this.ownerBean = this.ownerBean;
    // Registration happens only after resolution succeeds, and the initialized flag keeps it to
    // once per writer.
    this.ownerBean.container.addClassFile(this);

    this.instanceType = this.mapping.getValueField().getType().getName();
    // A dependent compiler registered for the value type takes priority, and its generated class
    // name becomes the element type.
    this.existingRelation = this.ownerBean.container.findDependent(this.instanceType);

    if (this.existingRelation != null) this.instanceType = this.existingRelation.getClassName();
    else if (Modifier.isAbstract(this.mapping.getValueField().getType().getModifiers()))
    {
      // With no dependent registered, an abstract value type is allowed only when it is assignable
      // to EJBObject or EJBLocalObject. Any other abstract type fails compilation.
      Class gfc = ejbObjectArrayClass;
      if (gfc == null)
        ejbObjectArrayClass = gfc = loadClass("[Ljavax.ejb.EJBObject;", false);
      if (!gfc.isAssignableFrom(this.mapping.getValueField().getType())) {
        gfc = ejbLocalObjectArrayClass;
        if (gfc == null)
          ejbLocalObjectArrayClass = gfc = loadClass("[Ljavax.ejb.EJBLocalObject;", false);
        if (!gfc.isAssignableFrom(this.mapping.getValueField().getType()))
        {
          throw new CompilationException(new StringBuffer().append("Dependent OR class ").append(this.mapping.getValueField().getType().getName()).append(" cannot be abstract unless the ejb-jar.xml has a <dependent> tag for it").toString());
        }
      }
    }

    return true;
  }

  /**
   * Generated code uses the short names of these packages, such as ThreadState, PreparedStatement
   * and ArrayList, so these imports must come before the class header.
   */
  protected void writeImports() {
    this.sourceBuffer.appendString("import java.util.*;\n");
    this.sourceBuffer.appendString("import java.sql.*;\n");
    this.sourceBuffer.appendString("import com.dorbevel.server.*;\n");
    this.sourceBuffer.appendString("import com.dorbevel.server.ejb.*;\n");
    this.sourceBuffer.appendString("\n");
  }

  /**
   * Emits notifyAddedObject and notifyRemovedObject for relationship fields, choosing a body from
   * the multiplicity of the opposite role and whether it has a named field. Fields with no
   * relationship get only a liveness check, and only for EJB object element types.
   */
  public void writeNotifyMethods() throws CompilationException {
    if (this.mapping.relationshipRole != null)
    {
      // Every generated notifyAddedObject first confirms that the object is alive; the remaining
      // branches append the rest of its body.
      this.sourceBuffer.appendString("public boolean notifyAddedObject(Object object)\n{\ncom.dorbevel.server.ejb.EJBUtils.confirmAlive(object);\n");

      if (this.mapping.relationshipRole.getRoleSource() != null)
      {
        BeanRemoteWrapper related = this.ownerBean.container.findContainer(this.mapping.relationshipRole.getRoleSource().getName());

        // The type check is emitted only when the role source resolves to an entity bean
        // generator; otherwise any object is accepted.
        if ((related instanceof EntityBeanWrapperGenerator))
          this.sourceBuffer.appendString(new StringBuffer().append("if(!(object instanceof ").append(related.getClassName()).append(")) throw new IllegalArgumentException(\"Illegal adding to collecion cmr-field, not the specified content type of this field, See the EJB 2.0 specification chapter 10.3.8\");\n").toString())
          ;
      }
      // The opposite role is many-valued: a many-to-many add is mirrored onto the opposite field
      // when that field exists; otherwise only true is returned.
      if (this.mapping.relationshipRole.getOtherRole().isMany()) {
        FieldMapping relation;
        try {
          relation = FieldMapping.createRelatedMapping(this.field, this.mapping.relationshipRole);
        } catch (InstantiationException e) {
          throw new CompilationException(e.getMessage());
        }

        String relClass = relation.relationEnd.ownerBean.getClassName();

        if (relation.relationshipRole.getOtherRole().getRelation() != null)
        {
          // The emitted call passes the added bean, the opposite collection read from that bean's
          // persistence object and this context's local EJB object.
          this.sourceBuffer.appendString(new StringBuffer().append("com.dorbevel.server.ejb.EJBUtils.notifyManyToManyAdd((").append(relClass).append(")object, ((").append(relation.relationEnd.ownerBean.objectWrapper.getClassName()).append(")((").append(relClass).append(")object).context.object).").append(relation.relationshipRole.getOtherRole().getRelation().getName()).append(", (com.dorbevel.server.ejb.AbstractEJBObject)context.getEJBLocalObject());\n").append("return true;\n").toString());
        }
        else
        {
          this.sourceBuffer.appendString("return true;\n");
        }
      }
      else if (getOppositeFieldName() != null)
      {
        // Single-valued opposite role with a named field. The generated code locks the target
        // entity, joins it to the current transaction and reads its current owner. It removes the
        // entity from that owner's collection, creating the collection if it is null, then points
        // the opposite field at this bean and saves at once when no transaction is active.
        EntityBeanWrapperGenerator target = (EntityBeanWrapperGenerator)this.ownerBean.container.findContainer(this.mapping.relationshipRole.getRoleSource().getName());

        // The cast above yields null when no container matches the name, so this check reports a
        // missing EJB by name instead of failing later.
        if (target == null) throw new CompilationException(new StringBuffer().append("No such EJB: '").append(this.mapping.relationshipRole.getRoleSource().getName()).append('\'').toString());

        // The generated method returns false for a shared key, taken from isSharedKey at
        // generation time, and true otherwise.
        this.sourceBuffer.appendString(new StringBuffer().append("com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n").append(target.getClassName()).append(" entity = (").append(target.getClassName()).append(")object;\n").append("boolean inCall = entity.__allocateCoreInstance(state, 90000l, true);\n").append("entity = (").append(target.getClassName()).append(")entity.__getCoreInstance();\n").append("try\n").append("{\n").append("if(state.transaction != null)\n").append("{\n").append("state.transaction.registerBeanUnchecked(entity);\n").append("entity.transaction = state.transaction;\n").append("}\n\n").append(target.objectWrapper.getClassName()).append(" persistenceManager = (").append(target.objectWrapper.getClassName()).append(")entity.getEntityBean();\n").append(this.ownerBean.getClassName()).append(" oldValue = (").append(this.ownerBean.getClassName()).append(")persistenceManager.").append(getOppositeFieldName()).append(";\n\n").append("if(oldValue != null)\n").append("{\n").append("boolean oldInCall = oldValue.__allocateCoreInstance(state, 90000l, true);\n").append("oldValue = (").append(this.ownerBean.getClassName()).append(")oldValue.__getCoreInstance();\n\n").append("try\n").append("{\n").append("if(state.transaction != null)\n").append("{\n").append("state.transaction.registerBeanUnchecked(oldValue);\n").append("oldValue.transaction = state.transaction;\n").append("}\n\n").append(this.ownerBean.objectWrapper.getClassName()).append(" oldPersistenceManager = (").append(this.ownerBean.objectWrapper.getClassName()).append(")oldValue.getEntityBean();\n").append("if(oldPersistenceManager.").append(this.field.getName()).append(" == null)\n").append("\t").append("oldPersistenceManager.").append(this.field.getName()).append(" = new ").append(getClassName()).append("(oldValue.context);\n\n").append("com.dorbevel.server.ejb.EJBUtils.removeAll(oldPersistenceManager.").append(this.field.getName()).append(", entity);\n").append("oldPersistenceManager.__setDirty(oldPersistenceManager.").append(this.field.getName()).append(");\n").append("if(state.transaction == null) oldValue.saveStateLocal(null);\n").append("}\n").append("finally\n").append("{\n").append("oldValue.endCallLocal(oldInCall);\n").append("}\n").append("}\n\n").append("persistenceManager.").append(getOppositeFieldName()).append(" = (").append(this.ownerBean.getClassName()).append(")this.context.getEJB").append(this.ownerBean.local ? "Local" : "").append("Object();\n").append("persistenceManager.__setDirty((").append(this.ownerBean.getClassName()).append(")this.context.getEJB").append(this.ownerBean.local ? "Local" : "").append("Object());\n").append("if(state.transaction == null) entity.saveStateLocal(null);\n").append("}\n").append("finally\n").append("{\n").append("entity.endCallLocal(inCall);\n").append("}\n\n").append("return ").append(!isSharedKey()).append("; // C\n").toString());
      }
      else
      {
        // No opposite field exists to keep in sync, so the add is simply accepted.
        this.sourceBuffer.appendString("return true; // D\n");
      }

      this.sourceBuffer.appendString("}\n");

      // A notifyRemovedObject is emitted only for a many-valued opposite role with a named field,
      // or a single-valued one whose own role has a relation. In every other case this method
      // writes none.
      if (this.mapping.relationshipRole.getOtherRole().isMany()) {
        FieldMapping relation;
        try
        {
          relation = FieldMapping.createRelatedMapping(this.field, this.mapping.relationshipRole);
        } catch (InstantiationException e) {
          throw new CompilationException(e.getMessage());
        }
        String relClass = relation.relationEnd.ownerBean.getClassName();
        // When the opposite many-valued role has no named field, no removal method is emitted at
        // all.
        if (relation.relationshipRole.getOtherRole().getRelation() != null)
          this.sourceBuffer.appendString(new StringBuffer().append("public void notifyRemovedObject(Object object)\n{\ncom.dorbevel.server.ejb.EJBUtils.notifyManyToManyRemove((").append(relClass).append(")object, ((").append(relation.relationEnd.ownerBean.objectWrapper.getClassName()).append(")((").append(relClass).append(")object).context.object).").append(relation.relationshipRole.getOtherRole().getRelation().getName()).append(", (com.dorbevel.server.ejb.AbstractEJBObject)context.getEJBLocalObject());\n}\n\n").toString());
      }
      else
      {
        // Single-valued opposite: the generated code locks and enlists the removed entity, nulls
        // its opposite field, marks it dirty and saves immediately outside a transaction.
        if (this.mapping.relationshipRole.getRelation() != null)
        {
          EntityBeanWrapperGenerator target = (EntityBeanWrapperGenerator)this.ownerBean.container.findContainer(this.mapping.relationshipRole.getRoleSource().getName());

          if (target == null) throw new CompilationException(new StringBuffer().append("No such EJB: '").append(this.mapping.relationshipRole.getRoleSource().getName()).append('\'').toString());

          this.sourceBuffer.appendString(new StringBuffer().append("public void notifyRemovedObject(Object object)\n{\ncom.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n").append(target.getClassName()).append(" entity = (").append(target.getClassName()).append(")object;\n").append("boolean inCall = entity.__allocateCoreInstance(state, 90000l, true);\n").append("entity = (").append(target.getClassName()).append(")entity.__getCoreInstance();\n").append("try\n").append("{\n").append("if(state.transaction != null)\n").append("{\n").append("state.transaction.registerBeanUnchecked(entity);\n").append("entity.transaction = state.transaction;\n").append("}\n\n").append(target.objectWrapper.getClassName()).append(" persistenceManager = (").append(target.objectWrapper.getClassName()).append(")entity.getEntityBean();\n").append("persistenceManager.").append(getOppositeFieldName()).append(" = null;\n").append("persistenceManager.__setDirty(null);\n").append("if(state.transaction == null) entity.saveStateLocal(null);\n").append("}\n").append("finally\n").append("{\n").append("entity.endCallLocal(inCall);\n").append("}\n").append("}\n\n").toString());
        }

      }

    }
    else
    {
      // No relationship role: element types assignable to EJBObject or EJBLocalObject get a
      // notifyAddedObject that only checks liveness, and other types get nothing.
      Class gfc = ejbObjectArrayClass;
      if (gfc == null)
        ejbObjectArrayClass = gfc = loadClass("[Ljavax.ejb.EJBObject;", false);
      if (gfc.isAssignableFrom(this.mapping.getValueField().getType())) this.sourceBuffer.appendString("public boolean notifyAddedObject(Object object)\n{\ncom.dorbevel.server.ejb.EJBUtils.confirmAlive(object);\nreturn true; // E\n}\n\n");
      else {
        gfc = ejbLocalObjectArrayClass;
        if (gfc == null)
          ejbLocalObjectArrayClass = gfc = loadClass("[Ljavax.ejb.EJBLocalObject;", false);
        if (gfc.isAssignableFrom(this.mapping.getValueField().getType()))
          this.sourceBuffer.appendString("public boolean notifyAddedObject(Object object)\n{\ncom.dorbevel.server.ejb.EJBUtils.confirmAlive(object);\nreturn true; // E\n}\n\n");
      }
    }
  }

  /**
   * Builds keyQuery and dataQuery and writes the body unless it is reused from elsewhere. It
   * returns false when the other end of the relationship still has to be created or generated;
   * callers are expected to retry.
   */
  public boolean resolveRelation()
    throws InstantiationException, CompilationException
  {
    // Cleared on paths that reuse another bean's table, where this writer must not emit its own
    // body.
    boolean writeBody = true;
    DataSourceKey valueType = null;

    // keyQuery is assigned only at the end of a full resolution, so this makes the method
    // idempotent.
    if (this.keyQuery != null) {
      return true;
    }

    boolean reverse = this.mapping.isReverseSide();

    // At most one side of a relationship can be the reverse side, because the reverse side borrows
    // the table of the other side.
    if ((this.mapping.isReverseSide()) && (this.mapping.relationshipRole.getRelation().getResolvedField().getOrMapping(true).isReverseSide()))
    {
      throw new InternalError(new StringBuffer().append("Both were many to many slaves: ").append(this.mapping.getOwnerField()).append(", ").append(this.mapping.relationshipRole.getRelation().getResolvedField()).toString());
    }

    if (this.mapping.isMultiValued()) {
      // On the reverse side the companion is finished before this writer's body; the non-reverse
      // case does it at the end instead.
      if ((this.companionWriter != null) && (reverse))
      {
        this.companionWriter.prepare();
        this.companionWriter.writeTail();
      }

      // Reverse many-valued side: the table comes from the other end's key query. The mapping's
      // key becomes the opposite bean's reference field, and its value becomes a new reference to
      // the other bean's managed field.
      if (reverse) {
        writeBody = false;
        FieldMapping relation = FieldMapping.createRelatedMapping(this.field, this.mapping.relationshipRole);
        // The other end has no writer yet: one is created for it, and this resolution is abandoned
        // until that writer exists.
        if (relation.relationEnd == null) {
          relation.relationEnd = this.ownerBean.createFieldHandler(relation.getOwnerField(), this);

          return false;
        }

        ContainerBeanWriter other = relation.relationEnd;
        valueType = other.keyQuery.getTable();
        ContainerManagedField mappedField = new ContainerManagedField(null, this.ownerBean.descriptor, relation.getManagedField().getName());

        mappedField.setEjbReferenceField(relation.getManagedField());
        mappedField.setPersistenceType(4);

        EntityBeanDescriptor descriptor = (EntityBeanDescriptor)other.mapping.getOwnerField().getOwnerDescriptor();

        // The new reference field resolves against the other bean's local interface when it has
        // one, otherwise against its remote interface.
        mappedField.resolveMapping(this.ownerBean.context, null, descriptor.getLocalRemote() == null ? descriptor.getRemote() : descriptor.getLocalRemote());

        ContainerManagedField referenceField = relation.getValueField();
        ContainerManagedField referenceField2 = referenceField.getEjbReferenceField();

        // The reference field is resolved on first use, pointing it at this bean's location, and
        // then read again.
        if (referenceField2 == null) {
          referenceField.setEjbReferenceHome(this.ownerBean.descriptor.getLocation());
          referenceField.setPersistenceType(4);
          referenceField.resolveEntityReference(this.ownerBean.container.getApplicationContext());

          referenceField2 = referenceField.getEjbReferenceField();
        }

        this.mapping.setKeyField(referenceField2);

        this.mapping.setValueField(mappedField);
      }
      else {
        FieldMapping relation = FieldMapping.createRelatedMapping(this.field, this.mapping.relationshipRole);
        // The non-reverse many-valued side only has to make sure the other end's writer exists; it
        // keeps its own table and body.
        if (relation.relationEnd == null) {
          relation.relationEnd = this.ownerBean.createFieldHandler(relation.getOwnerField(), this);

          return false;
        }
      }
    }
    else if (this.mapping.relationshipRole != null)
    {
      // Single-valued relationship: the other bean's generator is found through the resolved role
      // source.
      EntityBeanWrapperGenerator other = (EntityBeanWrapperGenerator)this.ownerBean.container.findContainer(((EntityBeanDescriptor)this.mapping.relationshipRole.getRoleSource().getResolvedRoleSource()).getName());

      // The rewrite below runs only when the mapping's bean name equals the other bean's name;
      // otherwise the mapping is used as it stands.
      if (this.mapping.getBeanName().equals(other.descriptor.getBeanName())) {
        // The other bean is not generated yet: this writer is queued on it and resolution stops
        // for now.
        if (!other.generated)
        {
          other.addFieldHandler(this);
          return false;
        }

        ContainerManagedField relatedField = new ContainerManagedField(null, this.ownerBean.descriptor, other.descriptor.getManagedField().getName());

        relatedField.setEjbReferenceField(other.descriptor.getManagedField());
        relatedField.setEjbReferenceHome(other.descriptor.getLocation());
        relatedField.setPersistenceType(4);
        relatedField.resolveMapping(this.ownerBean.context, null, other.descriptor.getLocalRemote() == null ? other.descriptor.getRemote() : other.descriptor.getLocalRemote());

        // When the other bean already has an object wrapper, its table is reused and no body is
        // written here.
        if (other.objectWrapper != null) {
          writeBody = false;
          valueType = other.objectWrapper.sqlGenerator.getTable();
        }

        this.mapping.setValueField(relatedField);

        ContainerManagedField referenceField = this.mapping.relationshipRole.getRelation().getResolvedField().getEjbReferenceField();

        // The relation's resolved field must already carry an EJB reference, because it becomes
        // the mapping's key field.
        if (referenceField == null) throw new NullPointerException(new StringBuffer().append("EJB reference field was null, persistence type: ").append(this.mapping.relationshipRole.getRelation().getResolvedField().getPersistenceType()).toString());

        this.mapping.setKeyField(referenceField);
      }

    }

    // Ordered sets of the managed and value fields, which form the composite key; two fields that
    // compare equal would collapse into one entry.
    SortedSet fields = new TreeSet();
    if (this.mapping.getManagedField() == null) throw new NullPointerException("mapping's primary key was null");

    fields.add(this.mapping.getManagedField());
    fields.add(this.mapping.getValueField());

    // Synthetic field with an empty name whose property fields are the two mapped fields.
    ContainerManagedField keyField = new ContainerManagedField(null, this.field.getOwner(), "");

    keyField.setPropertyFields(fields);
    keyField.setPersistenceType(3);

    // Paths that did not borrow a table get one resolved from the mapping, the schema and the
    // bean's data source.
    if (valueType == null) {
      valueType = this.ownerBean.container.resolveTable(this.mapping, this.mapping.isTableSet(), this.ownerBean.schema, this.ownerBean.descriptor.getDataSourceName());
    }

    this.keyQuery = new ClassGenerationContext(valueType, keyField, new HashSet(), false, this.ownerBean);

    this.keyQuery.setContext(this.ownerBean.getCompilerContext(), this.ownerBean.getSchema());

    SortedSet keyFields = new TreeSet();
    keyFields.add(this.mapping.getValueField());

    this.dataQuery = new ClassGenerationContext(valueType, this.mapping.getManagedField(), keyFields, false, this.ownerBean);

    // The data query's table name is written back so the mapping names the table actually used.
    this.mapping.setTableName(this.dataQuery.getTable().getName());

    this.dataQuery.setContext(this.ownerBean.getCompilerContext(), this.ownerBean.getSchema());

    if (writeBody) writeBody();

    // The non-reverse side finishes its companion only after its own body has been written.
    if ((this.companionWriter != null) && (!reverse))
    {
      this.companionWriter.prepare();
      this.companionWriter.writeTail();
    }

    return true;
  }

  protected abstract void writeBody()
    throws CompilationException;

  public void writeIsImmutable()
  {
    // The mapping's flag is fixed into the generated method as a literal true or false.
    this.sourceBuffer.appendString(new StringBuffer().append("public boolean isImmutable()\n{\nreturn ").append(this.mapping.isImmutable()).append(";\n").append("}\n\n").toString());
  }

  public String getClassName()
  {
    return this.className;
  }

  public ByteString getSourceBytes()
  {
    return this.sourceBuffer;
  }

  public void writeGetObjects() {
    // Opens getObjects, taking the transaction's connection when there is one and a fresh one from
    // the data source otherwise. The try blocks and the result loop stay open for writeFindEnd to
    // close.
    this.sourceBuffer.appendString("public Object[] getObjects()\n{\ntry\n{\nThreadState state = ThreadState.getCurrentState();\nDataSourceConnection connection = state.transaction == null ? context.home.dataSourceContainer.getConnection() : state.transaction.getConnection(context.home.dataSourceContainer);\nList found = new ArrayList();\ntry\n{\n");
  }

  public void writeClassHeader(String type)
  {
    // The generated constructor keeps the entity context and copies its primary key into fields
    // that the rest of the generated code reads.
    this.sourceBuffer.appendString(new StringBuffer().append("public class ").append(this.className).append(" extends ").append(type).append("\n{\n").append("public ").append(getClassName()).append("(DorbevelEntityContext context)\n").append("{\n").append("this.context = context;\n").append("this.primaryKey = context.getPrimaryKey();").append("\n}\n").append("\n").toString());
  }

  public void writeFindEnd()
  {
    // Closes the row loop and the result set; the connection is released only without a
    // transaction, because a transaction keeps its own connection.
    this.sourceBuffer.appendString("}\n\nset.close();\nif(state.transaction == null)\n{\nconnection.release();\n}\n");

    // Subclasses can add code here, after the loop and before the result is returned.
    writeEmptyHook();

    // SQL errors are logged, close the connection with true, mark the transaction for rollback and
    // become EJBExceptions; remote and other exceptions are wrapped as well.
    this.sourceBuffer.appendString(new StringBuffer().append("return (Object[])found.toArray(new Object[found.size()]);\n}\ncatch(SQLException sqle)\n{\ncontext.home.log(\"Database Error\", sqle);\nconnection.close(true);\n").append(BeanMethodCodeGenerator.buildSetRollbackOnly("\"Database error: \" + sqle", "sqle", "ThreadState.getCurrentState().transaction", "context.")).append("throw new javax.ejb.EJBException(\"Database error: \" + sqle.getMessage(), sqle);\n").append("}\n").append("}\n").append("catch(java.rmi.RemoteException re)\n").append("{\n").append("throw new javax.ejb.EJBException(re);\n").append("}\n").append("catch(java.lang.Exception ge)\n").append("{\n").append("throw new javax.ejb.EJBException(ge);\n").append("}\n").append("}\n\n").toString());
  }

  public void writeEmptyHook()
  {
  }

  /**
   * Emits the complete getObjects method: open it, prepare the select, declare the key, bind it,
   * load one instance per row and close with writeFindEnd. These steps must keep this order,
   * because each one uses names declared by the one before.
   */
  public void writeFindByQuery() throws CompilationException {
    writeGetObjects();
    this.sourceBuffer.appendString(new StringBuffer().append("PreparedStatement statement = connection.getCustomStatement(\"").append(this.dataQuery.getSelectStatement(false, true)).append("\");\n\n").toString());

    // Declares __thePrimaryKey, the variable that the next binding reads.
    writePrimaryKeyLookup();

    this.dataQuery.appendFieldBinding(this.sourceBuffer, false, "statement", this.mapping.getManagedField().getType(), new NameTable(), "__thePrimaryKey", this.mapping.getManagedField(), "context", true);

    this.sourceBuffer.appendString("ResultSet set = statement.executeQuery();\n");
    this.sourceBuffer.appendString("while(set.next())\n{\n");
    // Each row starts with a null instance, which generateFieldLoad assigns from the result set
    // before it is added.
    this.sourceBuffer.appendString(new StringBuffer().append(this.instanceType).append(" instance = null;\n").toString());

    NameTable nameTable = new NameTable();
    EntityBeanWrapperGenerator.generateFieldLoad("instance", this.sourceBuffer, false, "set", this.mapping.getValueField(), nameTable, this.ownerBean, "context", this);

    this.sourceBuffer.appendString("found.add(instance);\n");
    writeFindEnd();
  }

  public abstract void writeTail()
    throws CompilationException;

  protected void writePrimaryKeyLookup()
  {
    // Uses the type of the descriptor's managed field when the primary key is an object, otherwise
    // the declared primary key class.
    Class primaryKeyClass = this.ownerBean.descriptor.isPrimaryKeyObject() ? this.ownerBean.descriptor.getManagedField().getType() : this.ownerBean.descriptor.getPrimaryKeyClass();

    String pkLookup = new StringBuffer().append("((").append(primaryKeyClass.getName()).append(")primaryKey)").toString();

    // Converts the cast expression from the bean's key type to the managed field's type, so the
    // declaration below has a matching initializer.
    pkLookup = ReflectionCodeUtils.convertExpression(pkLookup, primaryKeyClass, this.mapping.getManagedField().getType());

    this.sourceBuffer.appendString(new StringBuffer().append(this.mapping.getManagedField().getType().getName()).append(" __thePrimaryKey = ").append(pkLookup).append(";\n").toString());
  }

  public void writeInsertAll()
    throws CompilationException
  {
    // Emits only a statement and a loop, not a method; the surrounding generated code must already
    // declare connection, objects and __thePrimaryKey.
    this.sourceBuffer.appendString(new StringBuffer().append("PreparedStatement insertAllStatement = connection.getCustomStatement(\"").append(this.dataQuery.getInsertStatement(false, true)).append("\");\n").toString());

    // Elements wrapped in ChangedValue are unwrapped to their newValue before the cast to the
    // element type.
    this.sourceBuffer.appendString(new StringBuffer().append("for(int i = 0; i < objects.length; i++)\n").append("{\n").append(this.instanceType).append(" object = objects[i] instanceof ChangedValue ? ((").append(this.instanceType).append(")((ChangedValue)objects[i]).newValue) : (").append(this.instanceType).append(")objects[i];\n").toString());

    NameTable nameTable = new NameTable();

    // Both bindings share one name table, so the value and the key are bound against the same
    // insert statement in this order.
    this.dataQuery.appendFieldBinding(this.sourceBuffer, false, "insertAllStatement", this.mapping.getValueField().getType(), nameTable, "object", this.mapping.getValueField(), "context", true);

    this.dataQuery.appendFieldBinding(this.sourceBuffer, false, "insertAllStatement", this.mapping.getManagedField().getType(), nameTable, "__thePrimaryKey", this.mapping.getManagedField(), "context", true);

    this.sourceBuffer.appendString("insertAllStatement.executeUpdate();\n}\n");
  }

  /**
   * Default prefix is empty; subclasses may return their own.
   */
  protected String getPrefix()
  {
    return "";
  }

  public void writeDeleteEntries()
    throws CompilationException
  {
    // The cast uses the descriptor's key class name, and the conversion starts from its primary
    // key class.
    String pkCast = new StringBuffer().append("((").append(this.ownerBean.descriptor.getKeyClassName()).append(")primaryKey)").toString();

    pkCast = ReflectionCodeUtils.convertExpression(pkCast, this.ownerBean.descriptor.getPrimaryKeyClass(), this.mapping.getManagedField().getType());

    this.sourceBuffer.appendString("public void deleteEntries(DataSourceConnection connection) throws SQLException\n{\n");

    // With a shared key the generated deleteEntries stays empty, so no rows are deleted through
    // this table.
    if (!isSharedKey()) {
      this.sourceBuffer.appendString(new StringBuffer().append("PreparedStatement statement = connection.getCustomStatement(\"").append(this.dataQuery.getDeleteStatement(false, true)).append("\");\n").toString());

      this.keyQuery.appendFieldBinding(this.sourceBuffer, false, "statement", this.mapping.getManagedField().getType(), new NameTable(), pkCast, this.mapping.getManagedField(), "context", true);

      this.sourceBuffer.appendString("statement.executeUpdate();\n");
    }

    this.sourceBuffer.appendString("}\n\n");
  }

  public String getOppositeFieldName()
  {
    // Null when there is no relationship or the opposite role has no named field;
    // writeNotifyMethods uses this to choose its branch.
    if (this.mapping.relationshipRole == null) return null;
    if (this.mapping.relationshipRole.getRelation() == null) return null;

    return this.mapping.relationshipRole.getRelation().getName();
  }

  public ClassGenerationContext getKeyQuery() throws CompilationException
  {
    return this.keyQuery;
  }

  public ClassGenerationContext getDataQuery() throws CompilationException {
    return this.dataQuery;
  }

  public void setKeyQuery(ClassGenerationContext query)
  {
    this.keyQuery = query;
  }

  public void setDataQuery(ClassGenerationContext query) {
    this.dataQuery = query;
  }

  /**
   * True only for a single-valued relationship whose key table is named after the resolved role
   * source bean. It reads keyQuery, so it must not run before resolveRelation has set it.
   */
  public boolean isSharedKey()
  {
    boolean sharedKey = false;
    if ((!this.mapping.isMultiValued()) && 
      (this.mapping.relationshipRole != null) && (this.keyQuery.getTable()
      .getName()
      .equals(this.mapping.relationshipRole.getRoleSource()
      .getResolvedRoleSource()
      .getBeanName())))
    {
      sharedKey = true;
    }

    return sharedKey;
  }

  // Resolves a class by name; for an array descriptor the component type is returned unless singleton is set.
  static Class loadClass(String name, boolean singleton)
  {
    // A missing class becomes a NoClassDefFoundError with the same message, so callers do not
    // handle a checked exception.
    try
    {
      Class clazz = Class.forName(name);

      if (!singleton) {
        clazz = clazz.getComponentType();
      }

      return clazz;
    } catch (ClassNotFoundException cnfe) {
      String message = cnfe.getMessage();

      throw new NoClassDefFoundError(message);
    }
  }

  /**
   * Starting capacity of 2000 for the generated source; both constructors call this.
   */
  private final void allocateBuffer() {
    this.sourceBuffer = new ByteString(2000);
  }

  /**
   * The companion is not prepared here; resolveRelation does that once the relationship is
   * resolved.
   */
  public ContainerBeanWriter(ContainerBeanWriter companion)
  {
    allocateBuffer();
    this.companionWriter = companion;
  }

  public ContainerBeanWriter() {
    allocateBuffer();
  }
}
