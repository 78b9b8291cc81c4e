/*
 * Generates Java source for a subclass of a bean class that supplies the bodies of its abstract
 * container-managed fields: field declarations, getters, setters that keep both sides of a
 * relationship in step, dirty tracking and the SQL update code. generateClass drives the output:
 * writeFields declares each field into the inherited code buffer and builds the accessors in a
 * separate buffer that is appended after all declarations, then __setDirty, __clearDirty and the
 * collected methods follow. writeField needs every CmpField to have a type, which
 * resolveFieldTypes sets from the bean's accessors. The collection and EJB interface Class objects
 * are loaded lazily into static caches and compared by identity with field types.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Set;

/**
 * Several methods check whether this instance is an EntityBeanSourceGenerator to choose between
 * entity output and dependent-class output, such as deepCopy and __getContext, which only
 * dependents get.
 */
public class CmpBeanGenerator extends AbstractClassGenerator {
    /**
     * Resolves dependent classes and entity wrappers; it stays null when the two-argument
     * constructor is used.
     */
    EjbDeployer compilerContext;

    /**
     * Must be assigned before writeStoreSql runs, since that method reads its table, fields and
     * primary key without a null check.
     */
    public EntitySqlBuilder tableInfo;

    /**
     * Collects the generated create<Name> method bodies from writeAbstractMethods; 200 is only the
     * initial capacity.
     */
    ByteString methodBodies;

    private CmpField primaryKeyField;

    /**
     * Filled by the Introspector in the protected constructor and matched by property name against
     * cmp-field names; it stays null after the two-argument constructor, so writeField and
     * resolveFieldTypes need one of the other constructors.
     */
    private PropertyDescriptor[] beanProperties;

    private EntityDescriptor definition;

    /**
     * Holds CmpField elements; iterated in the same order by writeFields, writeClearDirty and
     * writeCopyFields.
     */
    protected Set cmpFields;

    /**
     * This and the following Class caches start null and are filled on first use by the inline
     * "cache != null ? cache : (cache = loadClass(...))" expressions.
     */
    private static Class collectionClass;
    
	private static Class setClass;
	
	private static Class mapClass;
	
	private static Class listClass;
	
	private static Class ejbObjectClass;
	
	private static Class ejbLocalObjectClass;
	
	private static Class objectClass;

    /**
     * Declarations go to this.code while getters and setters go to out, so the caller must append
     * out only after every field has been declared; strict turns a missing accessor into a
     * CompilationException instead of silently skipping the field.
     */
    public void writeField(CmpField field, ByteString out, boolean strict) throws CompilationException {
        if (field.getFieldType() == null) {
            throw new NullPointerException("fieldtype was null");
        }
        String typeString;
        // A field in a relation group is typed as the generated dependent class rather than as its
        // Java field type.
        DependentDescriptor rg = field.getRelationGroup();
        if (rg != null) {
            String depClass = field.getRelationGroup().getDependentClass();
            // The lookup result is dereferenced directly, so a relation group must name a
            // dependent class that the deployer knows.
            DependentMapping rgc = this.compilerContext.findDependentClass(depClass);
            typeString = rgc.getName();
        } else {
            Class type = field.getFieldType();
            typeString = TypeHelper.toSourceName(type, 0);
        }

        // Mapped Collection and Set fields get a companion TransactionScoped field next to the
        // real one, used by the generated getter.
        if ((field.getMapping(false) != null) && ((field
                .getFieldType() == (collectionClass != null ? collectionClass
                : (collectionClass = loadClass("java.util.Collection")))) || (
                field.getFieldType() == (setClass != null ? setClass
                : (setClass = loadClass("java.util.Set"))))) && usesTransactionScope()) {
            // A Collection field yields TransactionScopedCollection and a Set field yields
            // TransactionScopedSet; for example a Set field "items" emits
            // "com.dorbevel.server.ejb.TransactionScopedSet __txscoped__items;".
            String cast = field.getFieldType() == (collectionClass != null ? collectionClass
                    : (collectionClass = loadClass("java.util.Collection")))
                    ? "Collection" : "Set";
            this.code.append("com.dorbevel.server.ejb.TransactionScoped" + cast + " __txscoped__" + field
                    .getName() + ";\n");
        }

        this.code.append(typeString + " " + field.getName() + ";\n");

        PropertyDescriptor correspondingBeanProperty = null;

        // Linear search by name; the first descriptor whose name equals the field name wins.
        for (int i = 0; i < this.beanProperties.length; i++) {
            if (this.beanProperties[i].getName().equals(field.getName())) {
                correspondingBeanProperty = this.beanProperties[i];

                break;
            }
        }

        // A peer-many field may lack accessors and still reaches the else branch, so its
        // relationship setter is generated with a null property.
        if ((correspondingBeanProperty == null) && !field.isPeerMany()) {
            if (strict) {
                throw new CompilationException("Abstract accessors for the cmp-field '" + field
                        .getName() + "' in class " + this.targetClass.getName()
                        + " not found (if this is a CMP 1.0 bean then "
                        + "consider setting <cmp-version> to 1.x or using the 1.1 DTD)");
            }
        } else {
            if ((correspondingBeanProperty != null)
                    && (correspondingBeanProperty.getReadMethod() != null)) {
                writeGetter(out, field, correspondingBeanProperty);
            }

            // Fields with a related role get __core__set<name>, which maintains the inverse side;
            // the public setter is then written from inside writeCoreSetter.
            if ((field.getPeerRole() != null) && (field.getPeerRole().getRelatedRole() != null)) {
                writeCoreSetter(out, field, correspondingBeanProperty, rg, typeString);
            } else {
                // Without a related role and without a bean setter there is nothing left to
                // generate for this field.
                if ((correspondingBeanProperty == null) || (correspondingBeanProperty
                        .getWriteMethod() == null)) {
                    return;
                }

                writePublicSetter(out, field, correspondingBeanProperty, rg, typeString);
            }

        }

    }

    /**
     * Emits the package-private __core__set<name> method that changes a relationship field and
     * updates the other side; writePublicSetter calls it for fields that have a related role.
     */
    protected void writeCoreSetter(ByteString out, CmpField field,
            PropertyDescriptor correspondingBeanProperty, DependentDescriptor rg, String typeString)
            throws CompilationException {
        // A mapped field of type Map, Collection, Set or List whose peer role is many is treated
        // as a collection relationship and is updated by replacing the collection's contents.
        boolean relationship = (field.getMapping(false) != null) && ((field
                .getFieldType() == (mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map")))) || (
                field.getFieldType() == (collectionClass != null ? collectionClass
                        : (collectionClass = loadClass("java.util.Collection")))) || (
                field.getFieldType() == (setClass != null ? setClass
                        : (setClass = loadClass("java.util.Set")))) || (
                field.getFieldType() == (listClass != null ? listClass
                        : (listClass = loadClass("java.util.List"))))) && (field
                .getPeerRole() != null) && field.getPeerRole().isMany();

        // Single-valued on this side but many on the peer side: setting it must move this bean
        // between the inverse collections of the old and new targets.
        boolean manyToOne = (!relationship) && (field.getPeerRole() != null) && (!field.getPeerRole().isMany())
                && (field.getPeerRole().getPeerRole().isMany());

        // Single-valued on both sides with a related role: the old and new partners get their
        // back-references updated.
        boolean oneToOne = (field.getPeerRole() != null) && (!field.getPeerRole().isMany())
                && (!field.getPeerRole().getPeerRole().isMany()) && (field
                .getPeerRole().getRelatedRole() != null);

        // The generated reference comparison skips all work when the same object is assigned
        // again.
        out.append("\nvoid __core__set" + field.getName() + "(" + field.getFieldType()
                .getName() + " value)\n" + "{\n" + "if(this." + field
                .getName() + " != value)\n" + "{\n");
        if (oneToOne) {
            // Before the new value is stored, the old partner's inverse reference is cleared by
            // passing null for the related role name.
            out.append("if(this." + field
                    .getName() + " != null) ((com.dorbevel.server.ejb.EntityEJBObject)this."
                    + field.getName() + ").__updateOneToOne(\"" + field
                    .getPeerRole().getRelatedRole().getName() + "\", null);\n");
        } else if (manyToOne) {
            // The target entity's wrapper supplies the class name used for the casts in the
            // emitted code.
            EntityBeanWrapper wrapper = (EntityBeanWrapper) this.compilerContext
                    .findWrapper(field.getPeerRole().getTargetRole().getName());

            // The handler for the inverse cmp field on the target entity is built on demand below
            // if it does not exist yet.
            CmrFieldGenerator mapping = field.getPeerRole().getRelatedRole().getCmpField()
                    .getMapping(true).descriptor;

            if (mapping == null) {
                EntityBeanDescriptor refEntity = (EntityBeanDescriptor) field
                        .getPeerRole().getTargetRole().getCmpField();

                EntityBeanWrapper wrappy = (EntityBeanWrapper) this.compilerContext
                        .findWrapper(refEntity.getName());

                // The slave mapping is optional, but if present its descriptor must already exist,
                // otherwise generation stops here.
                AbstractRelationshipMapping slaveMapping = field
                        .getRelationshipRole().getRelatedRole().getCmpField().getMapping(false);

                CmrFieldGenerator slaveCompilation = slaveMapping == null ? null : slaveMapping.descriptor;

                if ((slaveMapping != null) && (slaveCompilation == null)) {
                    throw new NullPointerException("slaveCompilation was null");
                }
                // The new handler is stored on the inverse field's mapping, so later fields
                // referring to the same inverse reuse it instead of building another one.
                mapping = wrappy.createFieldHandler(field.getPeerRole().getRelatedRole().getCmpField(),
                        slaveCompilation);

                field.getPeerRole().getRelatedRole().getCmpField().getMapping(true).descriptor = mapping;
                mapping.setOwners(field.getPeerRole().getRelatedRole().getCmpField(), wrappy);
                // prepare runs before orField is read, because the emitted code names
                // mapping.orField as the inverse collection field.
                mapping.prepare();
                if (mapping == null) {
                    throw new NullPointerException("mapping was null");
                }
                if (mapping.orField == null) {
                    throw new NullPointerException("mapping.orField was null");
                }
            }

            // The emitted code pins the old and new targets with __allocateCoreInstance, enlists
            // them in the current transaction, removes this bean's EJB object (the Local variant
            // when the descriptor has a local interface) from the old target's inverse collection
            // and adds it to the new one's, creating that collection on demand and marking it
            // dirty; without a transaction each side is saved at once, and nested finally blocks
            // release the new then the old instance.
            out.append("com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n"
                    + wrapper.getName() + " oldValue = (" + wrapper.getName()
                    + ")this." + field.getName() + ";\n" + "boolean oldInCall = oldValue == null ? false : oldValue.__allocateCoreInstance(state, 90000l, true);\n"
                    + "try\n" + "{\n" + "if(oldValue != null) oldValue = (" + wrapper
                    .getName() + ")oldValue.__getCoreInstance();\n"
                    + "if(oldValue != null && state.transaction != null)\n" + "{\n"
                    + "state.transaction.registerBeanUnchecked(oldValue);\n"
                    + "oldValue.transaction = state.transaction;\n" + "}\n" + "\n"
                    + wrapper.getName() + " entity = (" + wrapper
                    .getName() + ")value;\n"
                    + "boolean inCall = entity == null ? false : entity.__allocateCoreInstance(state, 90000l, true);\n"
                    + "if(entity != null) entity = (" + wrapper
                    .getName() + ")entity.__getCoreInstance();\n"
                    + "try\n" + "{\n" + "if(entity != null && state.transaction != null)\n"
                    + "{\n" + "state.transaction.registerBeanUnchecked(entity);\n"
                    + "entity.transaction = state.transaction;\n" + "}\n" + "\n"
                    + "if(oldValue != null)\n" + "{\n" + wrapper.stateSaver
                    .getName() + " oldPersistenceManager = (" + wrapper.stateSaver
                    .getName() + ")oldValue.getEntityBean();\n"
                    + "if(oldPersistenceManager." + mapping.orField
                    .getName() + " == null)\n"
                    + "\toldPersistenceManager." + mapping.orField
                    .getName() + " = new " + mapping
                    .getName() + "(oldValue.context);\n" + "com.dorbevel.server.ejb.EJBUtils.removeAll(oldPersistenceManager." + mapping.orField
                    .getName() + ", this.__context.getEJB" + (((
                            EntityBeanSourceGenerator) this).compilation.descriptor.getLocalInterface() != null ? "Local"
                    : "") + "Object());\n" + "oldPersistenceManager.__setDirty(oldPersistenceManager." + mapping.orField
                    .getName() + ");\n"
                    + "if(state.transaction == null) oldValue.saveStateLocal(null);\n" + "}\n"
                    + "if(entity != null)\n" + "{\n" + wrapper
                    .stateSaver.getName() + " newPersistenceManager = (" + wrapper.stateSaver
                    .getName() + ")entity.getEntityBean();\n"
                    + "if(newPersistenceManager." + mapping.orField
                    .getName() + " == null)\n"
                    + "\tnewPersistenceManager." + mapping.orField
                    .getName() + " = new " + mapping.getName() + "(entity.context);\n"
                    + "newPersistenceManager." + mapping.orField.getName() + ".add(this.__context.getEJB"
                    + (((EntityBeanSourceGenerator) this)
                    .compilation.descriptor.getLocalInterface() != null ? "Local"
                            : "") + "Object());\n"
                    + "newPersistenceManager.__setDirty(newPersistenceManager." + mapping.orField
                    .getName() + ");\n"
                    + "if(state.transaction == null) entity.saveStateLocal(null);\n" + "}\n"
                    + "}\n" + "finally\n" + "{\n" + "if(entity != null)\n"
                    + "\tentity.endCallLocal(inCall);\n" + "}\n" + "}\n"
                    + "finally\n" + "{\n" + "if(oldValue != null)\n"
                    + "\toldValue.endCallLocal(oldInCall);\n" + "}\n" + "\n");
        }

        // A collection relationship keeps its own collection object, created on demand with the
        // mapping's class, and only its contents are replaced.
        if (relationship) {
            out.append("if(this."
                    + field.getName() + " == null) this." + field
                    .getName() + " = new " + field.getMapping(true).descriptor
                            .getName() + "(this.__context);\n");
            // The value is copied first so that, if it is backed by this field's own collection,
            // clear() does not empty it before addAll reads it.
            out.append("java.util.ArrayList __values = new java.util.ArrayList(value);\n");
            out.append("this." + field.getName() + ".clear();\n");
            out.append("this." + field.getName() + ".addAll(__values);\n");
        } else {
            out.append("this." + field
                    .getName() + " = ");

            // Relation-group fields need a cast because the value parameter has the plain field
            // type while the field has the generated dependent type.
            if (rg != null) {
                out.append("(" + typeString + ")");
            }

            out.append("value;\n");
        }

        // After assignment the new partner's back-reference is pointed at this bean's wrapper; a
        // null value skips the update.
        if (oneToOne) {
            out.append(
                    "if(value != null)\n((com.dorbevel.server.ejb.EntityEJBObject)value).__updateOneToOne(\""
                            + field.getPeerRole()
                                    .getRelatedRole().getName() + "\", this.__context.wrapper);\n");

            out.append("this." + field
                    .getName() + " = ");

            if (rg != null) {
                out.append("(" + typeString + ")");
            }

            out.append("value;\n");
        }

        // Closes both the reference-comparison block and the method.
        out.append("}\n}\n");

        // The public setter, when the bean declares one, is emitted right after the core setter
        // and delegates to it.
        if ((correspondingBeanProperty != null)
                && (correspondingBeanProperty.getWriteMethod() != null)) {
            writePublicSetter(out, field, correspondingBeanProperty, rg, typeString);
        }
    }

    /**
     * Emits the public setter that overrides the bean's write method; the parameter type comes
     * from that method, not from the field type.
     */
    protected void writePublicSetter(ByteString out, CmpField field,
            PropertyDescriptor correspondingBeanProperty, DependentDescriptor rg, String typeString)
            throws CompilationException {
        out.append("\npublic void "
                + correspondingBeanProperty.getWriteMethod().getName() + "("
                + TypeHelper.toSourceName(correspondingBeanProperty.getWriteMethod()
                        .getParameterTypes()[0], 0) + " value)\n" + "{\n");

        // Mapped fields refuse null, since their collection implementations are never replaced by
        // null.
        if (field.getMapping(false) != null) {
            out.append("if(value == null) com.dorbevel.server.ejb.EJBUtils.throwNullORCollectionSet();\n");
        }

        // 0x400 is the abstract modifier bit, so a concrete bean setter is still invoked through
        // super before the field is updated.
        if ((correspondingBeanProperty.getWriteMethod().getModifiers() & 0x400) == 0) {
            out.append("super." + correspondingBeanProperty
                    .getWriteMethod().getName() + "(value);\n");
        }
        // Entity references are checked with confirmAlive before they are stored.
        if ((ejbObjectClass != null ? ejbObjectClass
                : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).isAssignableFrom(field
                .getFieldType()) || (ejbLocalObjectClass != null ? ejbLocalObjectClass
                : (ejbLocalObjectClass = loadClass("javax.ejb.EJBLocalObject"))).isAssignableFrom(field
                .getFieldType())) {
            out.append("com.dorbevel.server.ejb.EJBUtils.confirmAlive(value);\n");
        }

        // Relationship fields go through __core__set so both sides change together; plain fields
        // are assigned directly and mark the bean dirty.
        if ((field.getPeerRole() != null) && (field.getPeerRole().getRelatedRole() != null)) {
            out.append("__core__set" + field.getName() + "(value);\n");
        } else {
            out.append("this." + field
                    .getName() + " = ");

            if (rg != null) {
                out.append("(" + typeString + ")");
            }

            out.append("value;\n");
            // A primitive value is not an object reference, so the bean itself is passed as the
            // referer; for example an int field emits "this.__setDirty(this);".
            out.append("this.__setDirty(" + (
                    field.getFieldType()
                            .isPrimitive() ? "this" : "value") + ");\n");
        }

        out.append("}\n");
    }

    public MethodGenerator generateMethod(Method method) {
        return null;
    }

    /**
     * Introspects the bean class through the delegating constructor, then takes the primary key
     * and cmp fields from the descriptor; a null schema aborts construction.
     */
    public CmpBeanGenerator(String classname, EjbDeployer compilerContext,
            EntityDescriptor def, Class targetClass, DatabaseSchema schema)
            throws CompilationException {
        this(classname, targetClass, compilerContext);

        if (schema == null) {
            throw new NullPointerException("schema was null");
        }
        this.definition = def;
        this.primaryKeyField = def.getPrimaryKey();
        this.cmpFields = def.getCmpFields();
    }

    /**
     * Sets each cmp field's Java type from the matching bean accessor, after first generating the
     * abstract create and ejbSelect methods.
     */
    public void resolveFieldTypes() throws CompilationException {
        // Only CMP 2.x entities and non-entity descriptors take part; CMP 1.x entities keep their
        // field types unchanged.
        if ((!(this.definition instanceof EntityBeanDescriptor))
                || (((EntityBeanDescriptor) this.definition).isCmp2())) {
            writeAbstractMethods();
            Iterator fIterator = this.cmpFields.iterator();
            while (fIterator.hasNext()) {
                CmpField field = (CmpField) fIterator.next();
                boolean first = true;

                try {
                    // The loop does not stop at the first match; a later matching descriptor would
                    // initialize the field again.
                    for (int i = 0; i < this.beanProperties.length; i++) {
                        if (!this.beanProperties[i].getName().equals(field.getName())) {
                            continue;
                        }
                        // The getter's return type is preferred; a property that has only a setter
                        // uses its single parameter type instead.
                        if (this.beanProperties[i].getReadMethod() != null) {
                            field.initialize(this.compilerContext.application,
                                    this.targetClass, this.beanProperties[i].getReadMethod()
                                    .getReturnType());

                            first = false;
                        } else {
                            // A descriptor with neither read nor write method does not count as an
                            // accessor.
                            if (this.beanProperties[i].getWriteMethod() == null) {
                                continue;
                            }
                            field.initialize(this.compilerContext.application,
                                    this.targetClass, this.beanProperties[i].getWriteMethod()
                                    .getParameterTypes()[0]);

                            first = false;
                        }

                    }

                    // Without any accessor the field is accepted only when its related role is
                    // peer-many; its type then comes from the owning entity's declared cmp-field
                    // type and type mappings.
                    if (first) {

                        if ((field.getRelationshipRole() == null) || (field
                                .getRelationshipRole().getRelatedRole() == null)
                                || (!field.getRelationshipRole().getRelatedRole()
                                .isPeerMany())) {
                            throw new CompilationException("No abstract setter/getter found for cmp-field " + field
                                    .getName() + " in dependent class " + this.targetClass
                                    .getName());
                        }
                        // The owner is cast to an entity descriptor, so this fallback applies only
                        // to fields owned by entities.
                        EntityBeanDescriptor rel = (EntityBeanDescriptor) field
                                .getOwner();
                        Class fc = rel.getCmpFieldType(field.getName(), field);

                        field.initialize(this.compilerContext.application,
                                rel.getTypeMappings(), fc);
                    }
                } catch (InstantiationException e) {
                    // Only the message of the instantiation failure is kept in the
                    // CompilationException.
                    throw new CompilationException(e.getMessage());
                }
            }
        }
    }

    /**
     * Builds a generator without deployer context or introspection; methods that read
     * beanProperties or compilerContext cannot be used with it.
     */
    public CmpBeanGenerator(String classname, Class targetClass) {
        super(classname, targetClass);

        this.methodBodies = new ByteString(200);
    }

    protected CmpBeanGenerator(String classname, Class targetClass, EjbDeployer compilerContext)
            throws CompilationException {
        super(classname, targetClass);

        this.methodBodies = new ByteString(200);
        this.compilerContext = compilerContext;
        try {
            // Introspection of the bean class yields the property descriptors that the cmp fields
            // are matched against; a failure is reported with the class name.
            BeanInfo bi = Introspector.getBeanInfo(targetClass);
            this.beanProperties = bi.getPropertyDescriptors();
        } catch (IntrospectionException e) {
            throw new CompilationException("Introspection error on class " + targetClass
                    .getName() + ": " + e.getMessage());
        }
    }

    /**
     * Appends code that writes the bean's state with a SQL update; with prepareDirtyStatements the
     * update names only the columns whose dirty bit is set in the generated local "dirty".
     */
    public void writeStoreSql(ByteString out, boolean prepareDirtyStatements)
            throws CompilationException {
        // Without any direct fields no statement is built and no executeUpdate is emitted.
        boolean haveFields = this.tableInfo.countFields(false) > 0;

        if (prepareDirtyStatements) {
            // The mask covers all 32 bits, so the whole block is skipped only when nothing is
            // dirty.
            out.append("if((dirty & 0xffffffff) != 0)\n{\nint currentStatementPosition = 1;\n");
            if (haveFields) {
                out.append(
                        "StringBuffer buffer = new StringBuffer();\nbuffer.append(\"update " + this.tableInfo
                        .getTable().getName() + " set \");\n" + "boolean first = true;\n");
            }

            // Each field in tableInfo order owns one bit: with fields a, b and c the tests use 1,
            // 2 and 4.
            int current = 1;
            Iterator fIter = this.tableInfo.getFields().iterator();
            while (fIter.hasNext()) {
                CmpField field = (CmpField) fIter.next();

                // Fields without columns emit nothing but still advance the bit at the end of the
                // loop, keeping bit positions aligned with field order.
                if (field.getColumnCount() > 0) {
                    StringBuffer where = new StringBuffer();
                    NameIdRegistry namereg = new NameIdRegistry();

                    // Mode 2 produces the "column = ?" assignments for this field, joined with
                    // commas at run time.
                    field.appendWhereParams(where, namereg, 2, false, null);

                    out.append("if((dirty & " + current + ") != 0)\n" + "{\n" + "if(!first)\n" + "\tbuffer.append(\", \");\n" + "buffer.append(\"" + where
                            .toString() + "\");\n" + "first = false;\n" + "}\n");
                }

                current = shiftDirtyBit(current);
            }

            if (haveFields) {
                StringBuffer where = new StringBuffer();

                where.append(" where ");
                // Mode 3 produces the primary key condition that ends the update statement.
                this.tableInfo.getPrimaryKey().appendWhereParams(where,
                        new NameIdRegistry(), 3, false, null);

                // The primary key must map to at least one column, otherwise the update could not
                // select the row.
                if (this.tableInfo.getPrimaryKey().getColumnCount() < 1) {
                    throw new CompilationException("No direct database fields for primary key for " + this.tableInfo
                            .getPrimaryKey().getOwnerRef());
                }

                out.append("buffer.append(\"" + where.toString() + "\");\n");

                // If no dirty field added a column, "first" is still true and the statement stays
                // null.
                out.append(
                        "PreparedStatement statement = first ? null : connection.getCustomStatement(buffer.toString());\n\n");
            }

            // The primary key values are read from the object for a primary key field, converted
            // from this.primaryKey for an automatic key, or taken from this.__ fields otherwise.
            if ((this.definition instanceof EntityBeanDescriptor)) {
                if (((EntityBeanDescriptor) this.definition).getPrimKeyField() != null) {
                    this.tableInfo.generateSetStatements(this.compilerContext.application, out, false,
                            "statement", "object.", "object.", "context", haveFields, true, "dirty", "currentStatementPosition");
                } else if (((EntityBeanDescriptor) this.definition).isAutoPrimaryKey()) {
                    // The automatic key is held as an Object in this.primaryKey and is converted
                    // to the primary key field's type.
                    this.tableInfo.generateSetStatements(this.compilerContext.application, out, false,
                            "statement", "object.", TypeHelper.buildConversionExpression("this.primaryKey", (objectClass != null ? objectClass
                                    : (objectClass = loadClass("java.lang.Object"))),
                            ((EntityBeanDescriptor) this.definition).getPrimaryKey()
                                    .getFieldType()), "context", haveFields, true, "dirty", "currentStatementPosition");
                } else {
                    this.tableInfo.generateSetStatements(this.compilerContext.application, out, false,
                            "statement", "object.", "this.__", "context", haveFields, true, "dirty", "currentStatementPosition");
                }
            }
        } else {
            // Without dirty tracking, one fixed update statement from tableInfo sets every column.
            out.append("PreparedStatement statement = connection.getCustomStatement(\"" + this.tableInfo
                    .getUpdateSql(true, true) + "\");\n" + "\n");

            if ((this.definition instanceof EntityBeanDescriptor)) {
                if (((EntityBeanDescriptor) this.definition).getPrimKeyField() != null) {
                    this.tableInfo.generateSetStatements(this.compilerContext.getApplication(), out, false,
                            "statement", "object.", "object.", "context", haveFields, true, null, null);
                } else {
                    this.tableInfo.generateSetStatements(this.compilerContext.getApplication(), out, false,
                            "statement", "object.", "this.__", "context", haveFields, true, null, null);
                }
            }
        }

        if (haveFields) {
            // With dirty tracking, the generated update runs only once currentStatementPosition has
            // moved past 1. Without it, the full update always runs.
            out.append(prepareDirtyStatements
                    ? "if(currentStatementPosition != 1) statement.executeUpdate();\n"
                    : "statement.executeUpdate();\n");
        }

        // Closes the "dirty != 0" block opened at the start.
        if (prepareDirtyStatements) {
            out.append("}\n");
        }
    }

    // Moves to the next dirty bit; the highest bit is reused once reached.
    public static int shiftDirtyBit(int current) {
        // -2147483648 is the top bit, reached by the 32nd field; for example 0x40000000 doubles to
        // it, and every later field shares that same bit.
        if (current == -2147483648) {
            return current;
        }

        return current * 2;
    }

    /**
     * The order matters: fields and accessors come first, then __setDirty and __clearDirty, then
     * collectMethods, and finally the closing brace of the class.
     */
    public void generateClass() throws CompilationException {
        this.code.append("import java.sql.*;\n");
        this.code.append("import javax.ejb.*;\n");
        this.code.append("import javax.sql.*;\n");
        this.code.append("import com.dorbevel.server.ejb.*;\n");
        this.code.append("\n");
        // __parent links a dependent object to its owner so dirtiness can propagate upward.
        this.code.append("public class " + getName() + " extends "
                + this.targetClass.getName() + "\n" + "{\n" + "ContainerManagedObject __parent;\n" + "int __dirty;\n");

        writeFields();
        // The generated __setDirty acts only on the clean-to-dirty transition: it sets all 32 bits
        // and notifies the parent once; later calls return at once.
        this.code.append("\npublic void __setDirty(Object referer)\n" + "{\n" + "if(this.__dirty != 0) return;\n" + "this.__dirty = 0xffffffff;\n" + "if(__parent != null) __parent.__setDirty(this);\n" + "}\n");
        
        writeClearDirty(this.code);
        collectMethods();
        this.code.append("}");
    }

    public void setCmpFields(Set cmpFields) {
        this.cmpFields = cmpFields;
    }

    /**
     * A missing class becomes NoClassDefFoundError, an Error, so the lazy cache expressions need
     * no checked-exception handling.
     */
    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected String getBeanClassName() {
        return this.targetClass.getName();
    }

    /**
     * Emits a public getter overriding the bean's read method; the return type is the field's own
     * type.
     */
    protected void writeGetter(ByteString out, CmpField field,
            PropertyDescriptor correspondingBeanProperty) {
        out.append("\npublic " + TypeHelper
                .toSourceName(field.getFieldType(), 0) + " "
                + correspondingBeanProperty.getReadMethod().getName() + "()\n" + "{\n");

        boolean returnField = true;

        // Mapped collection-type fields are created on demand with the mapping's class and the
        // current context before being returned.
        if ((field.getMapping(false) != null) && ((field
                .getFieldType() == (mapClass != null ? mapClass : (mapClass = loadClass("java.util.Map")))) || (
                field.getFieldType() == (collectionClass != null ? collectionClass
                        : (collectionClass = loadClass("java.util.Collection")))) || (
                field.getFieldType() == (setClass != null ? setClass
                        : (setClass = loadClass("java.util.Set")))) || (
                field.getFieldType() == (listClass != null ? listClass
                        : (listClass = loadClass("java.util.List")))))) {
            out.append("if(this."
                    + field.getName() + " == null) this." + field
                    .getName() + " = new " + field.getMapping(
                            true).descriptor.getName() + "(this.__getContext());\n");

            // For Collection and Set, the first getter call wraps the collection together with the
            // wrapper's transaction, and that cached wrapper is returned instead of the raw field.
            if (((field.getFieldType() == (collectionClass != null ? collectionClass
                    : (collectionClass = loadClass("java.util.Collection")))) || (
                    field.getFieldType() == (setClass != null ? setClass
                            : (setClass = loadClass("java.util.Set"))))) && usesTransactionScope()) {
                out.append("if(this.__txscoped__"
                        + field.getName() + " == null) this.__txscoped__" + field
                        .getName() + " = new com.dorbevel.server.ejb.TransactionScoped" + ((
                                field.getFieldType() == (collectionClass != null ? collectionClass
                                        : (collectionClass = loadClass("java.util.Collection"))))
                                        ? "Collection" : "Set") + "(this." + field.getName() + ", this.__context.wrapper.transaction);\n");

                out.append("return this.__txscoped__"
                        + field.getName() + ";\n");

                returnField = false;
            }
        } else if ((ejbObjectClass != null ? ejbObjectClass
                : (ejbObjectClass = loadClass("javax.ejb.EJBObject"))).isAssignableFrom(field
                .getFieldType()) || (ejbLocalObjectClass != null ? ejbLocalObjectClass
                : (ejbLocalObjectClass = loadClass("javax.ejb.EJBLocalObject"))).isAssignableFrom(field
                .getFieldType())) {
            // A reference to a removed entity is reset to null before it is returned.
            out.append("if(this." + field
                    .getName() + " != null && ((com.dorbevel.server.ejb.EntityEJBObject)this." + field
                    .getName() + ").__isRemoved(null)) this."
                    + field.getName() + " = null;\n");
        }

        if (returnField) {
            out.append("return this." + field.getName() + ";\n");
        }

        out.append("}\n");
    }

    /**
     * Appends, for each cmp field, one assignment into a local named clone, as used by the
     * generated deepCopy.
     */
    public void writeCopyFields(ByteString out, EjbDeployer compilerContext, boolean createRef) {
        for (Iterator i = this.cmpFields.iterator(); i.hasNext();)
            writeCopyField(out, (CmpField) i.next(), this.compilerContext, createRef);
    }

    /**
     * Declares the primary key and cmp fields into this.code and appends their accessors after
     * them; CMP 1.x entity generators write nothing.
     */
    public void writeFields() throws CompilationException {
        if (((this instanceof EntityBeanSourceGenerator)) && (!((EntityBeanSourceGenerator) this)
                .compilation.descriptor.isCmp2())) {
            return;
        }
        ByteString initInstanceCode = new ByteString(1000);

        if ((this instanceof EntityBeanSourceGenerator)) {
            EntityBeanDescriptor def = ((EntityBeanSourceGenerator) this).compilation.descriptor;

            // An automatic primary key gets no declared field; a composite key declares each of
            // its sub-fields, a single key field is declared by itself.
            if (!def.isAutoPrimaryKey()) {
                if (def.getPrimKeyField() == null) {
                    for (Iterator fIter = def.getPrimaryKey().getSubFields().iterator(); fIter
                            .hasNext();) {
                        CmpField field = (CmpField) fIter.next();

                        writeField(field, initInstanceCode, true);
                    }
                } else {
                    writeField(def.getPrimaryKey(), initInstanceCode, true);
                }
            }
        }

        for (Iterator i = this.cmpFields.iterator(); i.hasNext();) {
            CmpField field = (CmpField) i.next();

            writeField(field, initInstanceCode, true);
        }

        // Only dependent-class generators emit deepCopy and a __getContext that asks the parent,
        // returning null when no parent is set.
        if (!(this instanceof EntityBeanSourceGenerator)) {
            this.code.append("\npublic " + this.targetClass.getName() + " deepCopy()\n" + "{\n" + getName() + " clone = new " + getName() + "();\n");

            writeCopyFields(this.code, this.compilerContext, false);

            this.code.append("return clone;\n" + "}\n");

            this.code.append("\npublic DorbevelEntityContext __getContext()\n" + "{\n" + "if(this.__parent != null)\n" + "return this.__parent.__getContext();\n" + "\n" + "return null;\n" + "}\n");
        }

        // The accessors collected in initInstanceCode are appended only now, after every
        // declaration.
        this.code.append(initInstanceCode);
    }

    /**
     * Emits __clearDirty, which returns early when already clean, resets the bits and cascades to
     * dependent fields and mapped collections.
     */
    protected void writeClearDirty(ByteString out) {
        out.append(
                "public void __clearDirty()\n" + "{\n" + "if(this.__dirty == 0) return;\n" + "this.__dirty = 0;\n");

        for (Iterator i = this.cmpFields.iterator(); i.hasNext();) {
            CmpField field = (CmpField) i.next();

            // Relation-group fields are dependent objects and clear their own dirty state.
            if (field.getRelationGroup() != null) {
                out.append("" + field
                        .getName() + ".__clearDirty();\n");
            } else {
                // Among the remaining fields only mapped ones need cascading; the cast class
                // follows the field type, and mapped fields of other types are skipped.
                if (field.getMapping(false) == null) {
                    continue;
                }
                if (field.getFieldType() == (setClass != null ? setClass
                        : (setClass = loadClass("java.util.Set")))) {
                    out.append("((ORSet)" + field.getName() + ")" + ".__clearDirty();\n");
                } else if (field.getFieldType() == (mapClass != null ? mapClass
                        : (mapClass = loadClass("java.util.Map")))) {
                    out.append("((ORMap)" + field.getName() + ")" + ".__clearDirty();\n");
                } else if (field.getFieldType() == (collectionClass != null ? collectionClass
                        : (collectionClass = loadClass("java.util.Collection")))) {
                    out.append("((ORCollection)" + field.getName() + ")"
                            + ".__clearDirty();\n");
                } else {
                    if (field.getFieldType() != (listClass != null ? listClass
                            : (listClass = loadClass("java.util.List")))) {
                        continue;
                    }
                    out.append("((ORList)" + field.getName() + ")" + ".__clearDirty();\n");
                }
            }
        }

        out.append("}\n\n");
    }

    public void writeAbstractMethods() throws CompilationException {
        // getMethods returns public methods, including inherited ones, so abstract methods from
        // superclasses and interfaces are checked too.
        Method[] methods = this.targetClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method meth = methods[i];

            if (Modifier.isAbstract(meth.getModifiers())) {
                try {
                    boolean isPropMethod = this.definition
                            .isPropertyMethod(meth);

                    // Abstract property accessors are implemented by writeField and are skipped
                    // here.
                    if (isPropMethod) continue;
                    // An abstract create<Name> method becomes a factory for the dependent class
                    // matched by Name.
                    if (meth.getName().startsWith("create")) {
                        String methodDepName = meth.getName()
                                .substring("create".length());

                        DependentMapping cmpMapping = this.compilerContext
                                .findDependentClass(methodDepName);

                        // When the direct lookup fails, dependents are scanned and the first whose
                        // declared name or simple class name equals Name is used; for a dependent
                        // class "a.b.Address", "createAddress" matches.
                        if (cmpMapping == null) {
                            // Match a dependent by its declared name or by its simple class name.
                            Iterator deps = this.compilerContext
                                    .compilation.getDependents()
                                    .iterator();

                            while (deps.hasNext()) {
                                DependentDescriptor desc = (DependentDescriptor) deps
                                        .next();

                                if (desc.getName().equals(methodDepName)) {
                                    cmpMapping = this.compilerContext
                                            .findDependentClass(desc.getDependentClass());

                                    break;
                                }

                                String depClass = desc
                                        .getDependentClass();

                                String clsName = depClass.substring(depClass
                                        .lastIndexOf('.') + 1);

                                if (!clsName.equals(methodDepName)) {
                                    continue;
                                }
                                cmpMapping = this.compilerContext
                                        .findDependentClass(desc.getDependentClass());

                                break;
                            }

                        }

                        if (Modifier.isFinal(meth.getModifiers())) {
                            throw new CompilationException("create method " + meth + " cannot be assigned final status");
                        }

                        // Factories must take no arguments, since the generated body only
                        // instantiates the dependent and sets its parent.
                        if (meth.getParameterTypes().length > 0) {
                            throw new CompilationException("create method " + meth + " must take zero arguments");
                        }

                        if (cmpMapping == null) {
                            throw new CompilationException("No <dependent> matching the abstract create method " + meth + " found");
                        }

                        // The body goes to methodBodies rather than this.code; the return type is
                        // the dependent's declared class and __parent is set to the creating bean.
                        this.methodBodies.append("\n" + "public " + cmpMapping.mapping
                                .getDependentClass() + " " + meth.getName() + "()\n" + "{\n" + cmpMapping.getName() + " dependent = new " + cmpMapping
                                .getName() + "();\n" + "dependent.__parent = this;\n" + "return dependent;\n" + "}\n");

                    } else if (meth.getName().startsWith("ejbSelect")) {
                        // ejbSelect methods require an entity descriptor; the cast fails for any
                        // other definition.
                        EntityBeanDescriptor def = (EntityBeanDescriptor) this.definition;

                        // An existing finder is preferred; otherwise a matching query is wrapped
                        // in a new finder that is registered on the entity.
                        FinderDescriptor finder = def.findBestFinder(
                                meth);

                        if (finder == null) {
                            QueryDescriptor query = def
                                    .findBestQuery(new MethodDescriptor(
                                            def.getName(), meth, 0));

                            if (query != null) {
                                finder = new FinderDescriptor(def.getName(),
                                        meth, null, true);

                                finder.setQueryDescriptor(query);

                                def.addFinder(finder);
                            }
                        }

                        if (finder == null) {
                            throw new CompilationException("No matching ejb-query found for method '" + meth + "'");
                        }

                        // The finder is marked used, then its generator runs now and is kept in
                        // generators for collectMethods to emit later.
                        finder.setUsed(true);

                        MethodGenerator selector = new FinderMethodCompiler(
                                (EntityBeanSourceGenerator) this, meth, finder);

                        selector.generate();
                        this.generators.add(selector);
                    } else if (!isPropMethod) {
                        throw new CompilationException("Method " + meth + " can not be declared abstract for entity '" + 
                        ((EntityBeanDescriptor) this.definition).getName() + "'");
                    }
                } catch (IntrospectionException e)
				{
		            // Introspection errors from isPropertyMethod are reported with the bean class
		            // name.
		            throw new CompilationException(
		                    "Error introspecting " + this.getBeanClassName()
		                    + ": " + e);
				}
            }
        }
    }

    public void writeCopyField(ByteString out, CmpField field, EjbDeployer compilerContext,
            boolean createRef) {
        // Dependent objects are deep-copied so the clone does not share them; other fields use the
        // deployer's copy code with the clone's context.
        if (field.getRelationGroup() != null) {
            out.append("clone." + field
                    .getName() + " = this." + field.getName() + ".deepCopy();\n");
        } else {
            compilerContext.appendFieldCopy("clone." + field.getName() + " = ", true, out, "this", "__getContext()", field, createRef);
        }
    }

    /**
     * Returns true here; subclasses can override it to turn off the TransactionScoped wrappers in
     * field declarations and getters.
     */
    protected boolean usesTransactionScope() {
        return true;
    }

    public EntityDescriptor getDefinition() {
        return this.definition;
    }
}
