/*
 * Generates the Java source of an entity bean's EJB object wrapper, a class that extends
 * EntityEJBObject and implements the bean's remote or local interface. The constructor resolves
 * the table name, data source, schema and CMP fields, and parses the bean's class bytes for later
 * bytecode checks. generateClass must run afterwards: it builds the SQL builder and home writer,
 * then appends the generated members (loadState, saveState, reActivate, primary key access and
 * others) to the inherited code buffer. The static writeFieldLoad and writeResultSetGetter helpers
 * emit the statements that read one field from a ResultSet, recursing into subfields and entity
 * references.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.util.ByteString;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the per-entity state used while generating the wrapper: the descriptor, parsed bean class,
 * CMP field snapshot, the bean-subclass generator that owns the SQL builder, and the helper
 * writers. Generated text goes into the inherited code buffer, and the write* methods append to it
 * in the order generateClass calls them.
 */
public class EntityBeanWrapper extends RemoteInterfaceDescriptor
{
    /**
     * Lazily filled caches of library classes, compared by identity against field types. Each is
     * set by loadClass the first time its comparison runs, so unused types are never loaded.
     */
    private static Class collectionClass;
    private static Class setClass;
    private static Class ejbLocalObjectClass;
    private static Class ejbObjectClass;
    private static Class entityContextClass;
    private static Class resultSetClass;
    private static Class vectorClass;
    private static Class hashtableClass;
    private static Class propertiesClass;
    private static Class stringClass;
    private static Class dateClass;
    private static Class internetAddressClass;
    private static Class sqlDateClass;
    private static Class timestampClass;
    private static Class sqlTimeClass;
    private static Class bigDecimalClass;
    private static Class urlClass;
    private static Class blobClass;
    private static Class clobClass;
    private static Class localeClass;
    private static Class bigIntegerClass;
    private static Class integerClass;
    private static Class characterClass;
    private static Class shortWrapperClass;
    private static Class longClass;
    private static Class floatClass;
    private static Class doubleClass;
    private static Class byteClass;
    private static Class booleanClass;
    private static Class byteArrayClass;
    private static Class charArrayClass;

    /**
     * Bean method name kept as a ByteString, the form used to compare names against methods in a
     * parsed class file.
     */
    static final ByteString postCreateName = new ByteString("ejbPostCreate");
    /**
     * Looked up by the mapped data source name in the constructor, and only for container-managed
     * beans. generateClass refuses to continue when it is still null.
     */
    public DatabaseSchema schema;
    public BeanDescriptor homeWriter;
    /**
     * Generator of the concrete bean subclass. It is created only for container-managed beans, so
     * any code reading it or its sqlBuilder must run under an isContainerManaged check. When it is
     * present, its generated name replaces the EJB class name in getBeanClassName.
     */
    public EntityBeanSourceGenerator stateSaver;
    public EntityDescriptor2 descriptor;
    /**
     * Set by generateClass when the bean has a public, non-abstract, non-static, no-argument
     * isModified returning boolean. The generated saveState then calls ejbStore only when
     * isModified reports true.
     */
    public boolean hasIsModified;
    public com.dorbevel.RemoteEntityGenerator remoteWrapper;
    public com.dorbevel.HomeInterfaceGenerator localWrapper;
    /**
     * Maps a persistence manager's field path to the static field name used for it in the home
     * class. It is created on first use by getPersistenceManagerFieldName.
     */
    protected Map fieldNameMap;
    /**
     * True once any CMP field has a mapping. writeSaveState reads it to decide whether a save with
     * no updatable columns can skip the database, and whether tx-scoped collections need cleanup.
     */
    public boolean hasEntityRefs;
    /**
     * Copied from the exclusive write access flag. When true, the generated loadState obtains its
     * own connection and releases it in a finally block instead of keeping it in this.connection
     * for saveState.
     */
    public boolean ownsConnection;
    /**
     * Fields whose peer role and the peer's own role are both not skipped and that have a peer
     * field. It stays null when there are none, and then __updateOneToOneCore is not generated.
     */
    public List oneToOneFields;
    /**
     * False when the descriptor had no table and one was derived in the constructor. It is passed
     * to generateUniqueName when the SQL builder is created.
     */
    public boolean hasExplicitSchema;
    public ClassFileCodec classReader;
    /**
     * Parsed bean class. It stays null when the class resource is missing or unreadable, and
     * findMethodBytecode then answers null for every method.
     */
    public ClassFile classFileData;
    /**
     * Array snapshot of the CMP fields, taken after validation. It is null for bean-managed
     * entities, which is why clearFieldHandlers and writeSaveState test it first.
     */
    public CmpField[] entityFields;
    /**
     * For container-managed CMP 2 beans the dirty bit mask lives in the bean as object.__dirty.
     * Otherwise the generated wrapper declares its own int dirty field, and every generated dirty
     * access follows this flag.
     */
    public boolean usesBeanDirtyField;
    /**
     * Set near the end of generateClass, after the unused finder and query warnings and before the
     * extra field handlers run.
     */
    public boolean generated;
    /**
     * Handlers queued through addExtraFieldHandler. They are processed at the very end of
     * generateClass, and each generates only if its prepare call returns true.
     */
    public List extraFieldHandlers;

    /**
     * The descriptor's interface is read for the super call before the null check below runs. For
     * container-managed beans the order matters: the table name and data source are settled before
     * validation, and validation runs before the CMP fields are copied into entityFields.
     */
    public EntityBeanWrapper(EjbDeployer container, EntityDescriptor2 descriptor, boolean local)
            throws CompilationException
    {
        super(container, "EntityBeanWrapper", descriptor.getRemoteOrLocalInterface(local), local);
        if (descriptor == null)
            throw new NullPointerException("descriptor was null");
        this.descriptor = descriptor;
        // Dirty tracking moves into the bean only when both conditions hold; a CMP 1 bean keeps
        // its mask in the wrapper.
        this.usesBeanDirtyField = descriptor.isContainerManaged() && descriptor.isCmp2();
        if (descriptor.isContainerManaged())
        {
            // With no table configured, one is derived: from the abstract schema name, optionally
            // prefixed by the application name and an underscore (application "shop", schema
            // "Order" gives "shop_Order"), or else from the descriptor's location.
            if (descriptor.getTable(false) == null)
            {
                this.hasExplicitSchema = false;
                if (descriptor.getAbstractSchemaName() != null)
                {
                    if (container.application.getDeployment().isNamePrefixed())
                    {
                        descriptor.setTableName(container.application.getApplication().getName() + "_"
                                + descriptor.getAbstractSchemaName());
                    }
                    else
                    {
                        descriptor.setTableName(descriptor.getAbstractSchemaName());
                    }
                }
                else
                {
                    descriptor.setTableName(descriptor.getLocation());
                }
            }
            else
                this.hasExplicitSchema = true;
            try
            {
                // The configured data source name is first mapped through the application, and the
                // schema is then found under the mapped name. Lookup failures surface as a
                // CompilationException that carries the original message.
                descriptor.setDataSource(container.application.getApplication().mapName(descriptor.getDataSource()));
                this.schema = container.application.getApplication().findBean(descriptor.getDataSource());
            }
            catch (InstantiationException e)
            {
                throw new CompilationException(e.getMessage());
            }
            // The descriptor receives the schema found above, which is null if the lookup found
            // nothing.
            descriptor.setSchema(getSchema());
        }
        this.ownsConnection = descriptor.isExclusiveWriteAccess();
        try
        {
            if (descriptor.isContainerManaged())
            {
                // Validation runs before the CMP fields are read, and its InstantiationException
                // is turned into a CompilationException.
                descriptor.validate(container.application);
                this.entityFields = (CmpField[]) descriptor.getCmpFields()
                        .toArray(new CmpField[descriptor.getCmpFields().size()]);
            }
        }
        catch (InstantiationException e)
        {
            throw new CompilationException(e.getMessage());
        }
        // The bean class file is located through the descriptor's class loader by turning the
        // class name into a resource path, so "com.x.Account" becomes "com/x/Account.class".
        URL url = descriptor.getDescriptor().getClassLoader()
                .getResource(descriptor.getEjbClassName().replace('.', '/') + ".class");
        if (url != null)
        {
            try
            {
                byte[] data = IOUtils.readBytes(url);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                this.classReader = new ClassFileCodec();
                // The parsed class feeds findMethodBytecode, isSimpleGetter and isSimpleValue. If
                // reading or parsing fails, classFileData stays null and those checks answer null
                // or false.
                this.classFileData = this.classReader.readClass(descriptor.getEjbClassName(), in, null, 3, false);

            }
            catch (IOException e)
            {
                // bean class bytes unreadable; bytecode inspection is skipped
            }
            catch (ClassFormatError e)
            {
            }
        }
        this.application = container.application;
        if (descriptor.isContainerManaged())
        {
            // The bean-subclass generator exists only for container-managed beans and is
            // registered with the container as another class to emit.
            this.stateSaver = new EntityBeanSourceGenerator(this);
            container.addClassFile(this.stateSaver);
        }
    }

    // ireturn .. return
    public static boolean isReturnOpcode(int opcode)
    {
        // isSimpleGetter uses this to test the byte that follows a GETFIELD instruction. Only the
        // six consecutive values 172 through 177 count; every other value returns false.
        switch (opcode)
        {
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
            return true;
        }
        return false;
    }

    /**
     * Finds the data source container for this entity and registers the builder's table with it. A
     * failed lookup becomes a CompilationException whose message is prefixed with the DataSource
     * error text.
     */
    public void attachDataSource(EntitySqlBuilder builder) throws CompilationException
    {
        try
        {
            DataSourceConnectionContainer container = descriptor.getDataSourceContainer(this.container.application);
            this.container.addTable(builder, container);
        }
        catch (InstantiationException x)
        {
            throw new CompilationException("Error finding a suitable DataSource" + ": " + x.getMessage());
        }
    }

    /**
     * Order matters here. Field preparation and the SQL builder come first, then the isModified
     * probe, the home writer, the bean subclass and method collection. After that the wrapper
     * source is appended, the home and remote/local wrappers generate, unused finder and query
     * warnings are issued, and the queued extra handlers run last.
     */
    public void generateClass() throws CompilationException
    {
        if (this.descriptor.isContainerManaged())
        {
            // Each CMP field gets a name made unique against the schema. Fields with a mapping
            // mark the entity as having references, and qualifying relationship fields are
            // collected for the one-to-one update method.
            for (Iterator it = this.descriptor.getCmpFields().iterator(); it.hasNext();)
            {
                CmpField field = (CmpField) it.next();
                field.uniquifyName(this.schema);
                if (field.getMapping(false) != null)
                    this.hasEntityRefs = true;
                // A field counts as one-to-one only when its peer role exists, neither that role
                // nor the role it points back to is skipped, and a peer field exists.
                if (field.getPeerRole() != null && !field.getPeerRole().isSkipped()
                        && !field.getPeerRole().getPeerRole().isSkipped() && field.getPeerRole().getPeerField() != null)
                {
                    if (this.oneToOneFields == null)
                        this.oneToOneFields = new ArrayList();
                    this.oneToOneFields.add(field);
                }
            }
            if (this.schema == null)
                throw new NullPointerException("Schema was null");
            try
            {
                // The builder receives a table name made unique for this descriptor, schema and
                // data source, along with the primary key and the CMP fields. Field types are
                // resolved only after the builder has its contexts set.
                this.stateSaver.sqlBuilder = new EntitySqlBuilder(
                        this.container.generateUniqueName(this.descriptor, this.hasExplicitSchema, this.schema,
                                this.descriptor.getDataSource()),
                        this.descriptor.getPrimaryKey(this.container.application, this.schema),
                        this.descriptor.getCmpFields(), true, this);
                this.stateSaver.sqlBuilder.setContexts(this.container.application, this.schema);
                this.stateSaver.resolveFieldTypes();
            }
            catch (InstantiationException x)
            {
                throw new CompilationException(x.getMessage());
            }

            // The table is attached only after the builder exists, because attachDataSource
            // registers that builder with the data source container.
            attachDataSource(this.stateSaver.sqlBuilder);
        }

        try
        {
            // The isModified method is probed by reflection. NoSuchMethodException means the bean
            // has none, and hasIsModified stays false.
            Method method = this.descriptor.getBeanClass().getMethod("isModified", TypeHelper.NO_CLASSES);
            if ((Modifier.isPublic(method.getModifiers())) && (!Modifier.isAbstract(method.getModifiers()))
                    && (!Modifier.isStatic(method.getModifiers())) && (method.getReturnType() == Boolean.TYPE))
            {
                this.hasIsModified = true;
                // A qualifying isModified that declares any exception type aborts generation.
                if (method.getExceptionTypes().length != 0)
                    throw new CompilationException("The isModified() method may not declare a throws clause");
            }
        }
        catch (NoSuchMethodException e)
        {
        }

        // The home writer must exist before the write* methods below, since they embed its
        // generated name and writeLoadState passes its context to writeFieldLoad.
        this.homeWriter = new BeanDescriptor(this);

        if (this.stateSaver != null)
        {
            this.stateSaver.setCmpFields(this.descriptor.getCmpFields());
            this.stateSaver.generate();
        }
        // A missing primary key type stops generation before any methods are collected.
        checkPrimaryKeyClass();
        collectMethods();
        if (this.remoteWrapper != null)
        {
            this.remoteWrapper.collectMethods();
        }

        this.code.append(
                "import java.sql.*;\nimport javax.transaction.*;\nimport com.dorbevel.server.*;\nimport javax.ejb.*;\nimport com.dorbevel.server.ejb.*;\n\n");

        this.code.append("public class " + this.className + " extends com.dorbevel.server.ejb.EntityEJBObject implements "
                + this.targetClass.getName() + "\n{\n");

        // The generated field "object" is typed as the bean subclass for container-managed beans,
        // and as the EJB class otherwise.
        this.code.append(getBeanClassName() + " object;\n");

        // The validityCheck field is declared only when a positive validity timeout exists,
        // matching the assignment that writeLoadState emits under the same condition.
        if (this.descriptor.getValidityTimeout() > 0L)
            this.code.append("long validityCheck;\n");
        // The wrapper declares its own dirty mask only when the bean does not carry __dirty
        // itself.
        if ((this.descriptor.isContainerManaged()) && (!this.usesBeanDirtyField))
            this.code.append("int dirty;\n");
        // Without exclusive access, the connection opened by loadState outside a transaction is
        // kept in this field so that saveState can reuse it.
        if ((this.descriptor.isContainerManaged()) && (!this.ownsConnection))
            this.code.append("DataSourceConnection connection;\n");
        // A compound key with no single key field stores each subfield in its own "__" field. For
        // example, a subfield id of type int becomes "int __id;". Any other case declares one
        // primaryKey field instead.
        if ((this.descriptor.isContainerManaged()) && (this.descriptor.getPrimKeyField() == null)
                && (!this.descriptor.isAutoPrimaryKey()))
        {
            for (Iterator it = this.descriptor.getPrimaryKey().getSubFields().iterator(); it.hasNext();)
            {
                CmpField subfield = (CmpField) it.next();
                if ((!this.descriptor.isAutoPrimaryKey()) || (!subfield.getName().startsWith("<")))
                {
                    this.code.append(TypeHelper.toSourceName(subfield.getFieldType(), 0) + " __" + subfield.getName()
                            + ";\n");
                }

            }

        }
        else
        {
            String str = this.descriptor.isAutoPrimaryKey() ? this.descriptor.getPrimaryKey().getFieldType().getName()
                    : this.descriptor.getPrimaryKeyClass();
            this.code.append(str + " primaryKey;\n");
        }
        // The trail field is typed as this generated class. reActivate sets it to another live
        // instance with the same primary key, and __getTrail returns it.
        this.code.append(getName() + " trail;\n");

        // The remote wrapper object is created on the first __getRemoteObject call and then reused
        // for later calls.
        if (this.remoteWrapper != null)
        {
            this.code.append(this.remoteWrapper.getName() + " __remoteWrapper;\n\n");
            this.code.append("public javax.ejb.EJBObject __getRemoteObject()\n");
            this.code.append("{\n");
            this.code.append("if(this.__remoteWrapper == null)\n");
            this.code.append("\tthis.__remoteWrapper = new " + this.remoteWrapper.getName() + "(this);\n\n");
            this.code.append("return __remoteWrapper;\n");
            this.code.append("}\n\n");
        }

        // The init flag controls wiring: when it is true, the context points back at this wrapper
        // and the bean object is taken from the context. When it is false, only the context is
        // stored.
        this.code.append("\npublic " + this.className + "(DorbevelEntityContext context, boolean init)\n{\n");
        this.code.append("this.context = context;\n");
        this.code.append("if(init)\n{\ncontext.wrapper = this;\nthis.object = (" + getBeanClassName() + ")context.object;\n}\n}\n");

        appendParts();

        // Each writer appends one generated method, so this order is the order of the members in
        // the emitted class.
        writeLoadState();
        writeSaveState();
        writeGetTrail();
        writeReActivate();
        writeGetPrimaryKey();
        writeIsIdentical();
        writeIsRecursive();
        writeSetEntityBean();
        writeGetEntityBean();

        if (this.oneToOneFields != null)
        {
            writeUpdateOneToOne();
        }
        // This wrapper is registered as a class file before the home writer generates.
        this.container.addClassFile(this);

        // The generated class's closing brace is appended only after the home writer has
        // generated.
        this.homeWriter.generateClass();
        this.code.append("}\n");
        if (this.remoteWrapper != null)
        {
            this.remoteWrapper.generateClass();
            this.localWrapper.generateClass();
        }

        // Every finder never marked as used produces a warning naming the entity and method. A
        // missing method or name shows as "*", and parameters are listed when known, so find with
        // String and int reads "method name 'find(String, int)'". Each warning is recorded by the
        // application and also printed to its console.
        List finders = this.descriptor.getFinders();
        int i = 0;
        while (i < finders.size())
        {
            FinderDescriptor finder = (FinderDescriptor) finders.get(i);
            if (!finder.isUsed())
            {
                MethodDescriptor method = finder.getMethod();
                StringBuffer buffer = new StringBuffer(
                        "WARNING: Unused <finder-method> tag found in <entity-deployment> '" + this.descriptor.getName()
                                + "', method name '" + (method == null ? "*"
                                        : method.getName() == null ? "*" : method.getName()));
                if ((method != null) && (method.getMethodParams() != null))
                {
                    buffer.append("(");
                    for (int v = 0; v < method.getMethodParams().length; v++)
                    {
                        if (v > 0)
                            buffer.append(", ");
                        buffer.append(method.getMethodParams()[v]);
                    }
                    buffer.append(")'");
                }
                else
                {
                    buffer.append('\'');
                }
                this.container.getApplication().getApplication().addWarning(buffer.toString());
                this.container.getApplication().getApplication().getConsole().getWriter().println(buffer.toString());
            }
            i += 1;

        }
        // Unused query descriptors are reported exactly like unused finders, through the same
        // warning list and console.
        List queries = this.descriptor.getQueries();
        for (i = 0; i < queries.size(); i += 1)
        {
            QueryDescriptor query = (QueryDescriptor) queries.get(i);
            if (!query.isUsed())
            {
                MethodDescriptor method = query.getMethod();
                StringBuffer buffer = new StringBuffer(
                        "WARNING: Unused <query> tag found in <entity> '" + this.descriptor.getName()
                                + "', method name '" + (method == null ? "*"
                                        : method.getName() == null ? "*" : method.getName()));
                if ((method != null) && (method.getMethodParams() != null))
                {
                    buffer.append("(");
                    for (int v = 0; v < method.getMethodParams().length; v++)
                    {
                        if (v > 0)
                            buffer.append(", ");
                        buffer.append(method.getMethodParams()[v]);
                    }
                    buffer.append(")'");
                }
                else
                {
                    buffer.append('\'');
                }
                this.container.getApplication().getApplication().addWarning(buffer.toString());
                this.container.getApplication().getApplication().getConsole().getWriter().println(buffer.toString());
            }
        }

        this.generated = true;

        // Extra handlers run only now, after generated is set; each one generates only when
        // prepare returns true.
        if (this.extraFieldHandlers != null)
        {
            for (i = 0; i < this.extraFieldHandlers.size(); i += 1)
            {
                CmrFieldGenerator handler = (CmrFieldGenerator) this.extraFieldHandlers.get(i);
                if (handler.prepare())
                    handler.generate();
            }
        }
    }

    /**
     * Returns the bean subclass name when a state saver exists (container-managed beans), and the
     * EJB class name otherwise.
     */
    public String getBeanClassName()
    {
        if (this.stateSaver != null)
            return this.stateSaver.getName();
        return this.descriptor.getEjbClassName();
    }

    /**
     * For a compound key, the generated method throws through EJBUtils if every "__" subfield
     * still equals its type's default literal. Otherwise it builds a new key object and copies
     * each subfield into it. For a single or auto key, it throws when primaryKey is null and
     * returns it otherwise.
     */
    public void writeGetPrimaryKey()
    {
        this.code.append("\npublic Object getPrimaryKey()\n{\n");
        if ((this.descriptor.isContainerManaged()) && (this.descriptor.getPrimKeyField() == null)
                && (!this.descriptor.isAutoPrimaryKey()))
        {
            boolean first = true;
            Iterator it = this.descriptor.getPrimaryKey().getSubFields().iterator();

            // The key assignments are collected here so they can be emitted after the guard
            // condition, which is being built in the same loop.
            ByteString orig = new ByteString(100);

            // The subfields are joined with "&&", so a key with subfields a and b yields "if(__a
            // == <default> && __b == <default>)".
            this.code.append("if(");
            while (it.hasNext())
            {
                CmpField subfield = (CmpField) it.next();
                if (!first)
                    this.code.append(" && ");
                this.code.append(
                        "__" + subfield.getName() + " == " + TypeHelper.defaultValueLiteral(subfield.getFieldType()));
                orig.append("key." + subfield.getName() + " = __" + subfield.getName() + ";\n");
                first = false;
            }
            this.code.append(")" + " com.dorbevel.server.ejb.EJBUtils.throwGetPrimaryKeyInEJBCreateException();\n"
                    + this.descriptor.getPrimaryKeyClass() + " key = new " + this.descriptor.getPrimaryKeyClass()
                    + "();\n");
            this.code.append(orig);
            this.code.append("return key;\n");
        }
        else
        {
            this.code.append(
                    "if(this.primaryKey == null) com.dorbevel.server.ejb.EJBUtils.throwGetPrimaryKeyInEJBCreateException();\nreturn this.primaryKey;\n");
        }
        this.code.append("}\n\n");
    }

    public void writeSetEntityBean()
    {
        // The generated setter checks before clearing. Setting null while a bean is attached, from
        // a thread state other than currentCaller, throws InternalError with a stack trace, unless
        // the system property ejb.assert is exactly "false".
        this.code.append("public void setEntityBean(EntityBean bean)\n" + "{\n"
                + "if(bean == null && this.object != null && ThreadState.getCurrentState() != currentCaller)\n"
                + "{\n"
                + "if(!\"false\".equals(System.getProperty(\"ejb.assert\"))) throw new InternalError(\"Werent current caller, server stacktrace (to disable this message, use -Dejb.assert=false at startup): \" + com.dorbevel.server.ejb.EJBUtils.toString(new Throwable(\"Werent current caller\")));\n"
                + "}\n\nthis.object = (" + getBeanClassName() + ")bean;\n" + "}\n" + "\n");
    }

    public void writeGetEntityBean()
    {
        this.code.append("public EntityBean getEntityBean()\n{\nreturn this.object;\n}\n\n");
    }

    /**
     * Generates a dispatch on the field name. The matching branch casts and assigns the value,
     * marks the field dirty, and saves immediately when there is no transaction. Any unmatched
     * name throws EJBException.
     */
    public void writeUpdateOneToOne()
    {
        this.code
                .append("public void __updateOneToOneCore(String name, Object value, com.dorbevel.server.ThreadState state)\n{\n");
        boolean first = true;
        for (Iterator it = this.oneToOneFields.iterator(); it.hasNext();)
        {
            CmpField field = (CmpField) it.next();
            // Each branch after the first is prefixed with "else", so the emitted tests form one
            // if/else chain that ends in the exception branch.
            if (!first)
            {
                this.code.append("else ");
            }
            this.code.append("if(name.equals(\"" + field.getName() + "\"))\n" + "{\n"
                    + this.stateSaver.getName() + " instance = (" + this.stateSaver.getName()
                    + ")context.object;\n" + "if(instance." + field.getName() + " != value)\n" + "{\n");
            // When a peer field exists, the old value is captured before the overwrite so that its
            // peer can be told to drop the back reference.
            if (field.getPeerRole().getPeerField() != null)
                this.code.append("Object oldValue = instance." + field.getName() + ";\n");
            this.code.append("instance." + field.getName() + " = (" + TypeHelper.toSourceName(field.getFieldType(), 0)
                    + ")value;\n" + "instance.__setDirty(instance." + field.getName() + ");\n"
                    + "if(state.transaction == null) this.saveStateLocal(null);\n");
            if (field.getPeerRole().getPeerField() != null)
            {
                // The old peer is sent __updateOneToOne with the peer field's name and null, and
                // the new value is then assigned to the field once more.
                this.code.append("if(oldValue != null) ((com.dorbevel.server.ejb.EntityEJBObject)oldValue).__updateOneToOne(\""
                        + field.getPeerRole().getPeerField().getName() + "\", null);\n" + "instance."
                        + field.getName() + " = (" + TypeHelper.toSourceName(field.getFieldType(), 0) + ")value;\n");
            }
            this.code.append("}\n" + "}\n");
            first = false;
        }
        this.code.append("else throw new javax.ejb.EJBException(\"Unknown field: \" + name);\n}\n");
    }

    /**
     * Handlers are created lazily for each mapped CMP field, owned by the field and this wrapper,
     * and generate only when prepare returns true. An existing handler is reused rather than
     * replaced.
     */
    public void initFieldHandlers() throws CompilationException
    {
        if (this.descriptor.isContainerManaged())
        {
            for (Iterator it = this.descriptor.getCmpFields().iterator(); it.hasNext();)
            {
                CmpField field = (CmpField) it.next();
                if (field.getMapping(false) != null)
                {
                    if (field.getMapping(true).descriptor == null)
                        field.getMapping(true).descriptor = createFieldHandler(field, null);
                    field.getMapping(true).descriptor.setOwners(field, this);
                    if (field.getMapping(true).descriptor.prepare())
                    {
                        field.getMapping(true).descriptor.generate();
                    }
                }
            }
        }
    }

    /**
     * Only mapped fields are touched. Clearing the cached handlers makes the next
     * initFieldHandlers call create fresh ones. Bean-managed entities have no entityFields and
     * nothing happens.
     */
    public void clearFieldHandlers()
    {
        if (this.entityFields != null)
        {
            for (int i = 0; i < this.entityFields.length; i++)
            {
                CmpField field = this.entityFields[i];
                if (field.getMapping(false) != null)
                {
                    field.getMapping(true).descriptor = null;
                }
            }
        }
    }

    /**
     * The checked ClassNotFoundException is rethrown as an unchecked error, so the static class
     * caches can be filled inside expressions.
     */
    private static Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException x)
        {
            throw new NoClassDefFoundError(x.getMessage());
        }
    }

    /**
     * A collection mapping gets a generator chosen by the field's persistence type: 7 gives
     * OrSetCompiler, 8 gives CollectionMappingCompiler, and any other value gives
     * ListMappingCompiler. A map mapping gets MapMappingCompiler. Any other mapping kind raises
     * InternalError.
     */
    public CmrFieldGenerator createFieldHandler(CmpField field, CmrFieldGenerator parent) throws CompilationException
    {
        if ((field.getMapping(true) instanceof CollectionMapping))
        {
            CmrFieldGenerator ret;
            if (field.getPersistenceType() == 7)
                ret = new OrSetCompiler(parent);
            else if (field.getPersistenceType() == 8)
                ret = new CollectionMappingCompiler(parent);
            else
                ret = new ListMappingCompiler(parent);
            return ret;
        }
        if (field.getMapping(true) instanceof MapMappingDescriptor)
            return new MapMappingCompiler(parent);
        throw new InternalError("Unsupported OR type: " + field.getMapping(true).getClass());
    }

    /**
     * Generation fails when the descriptor yields no primary key type.
     */
    public void checkPrimaryKeyClass() throws CompilationException
    {
        Class pkField = this.descriptor.getPrimaryKeyType();
        this.descriptor.getBeanClass();
        if (pkField == null)
            throw new CompilationException("PrimaryKey class not found/specified");
    }

    /**
     * Each field of persistence type 10 gets its own braced block. The block prepares a statement
     * from the field's peer select, binds this entity's key, and runs the query. If a row comes
     * back the field is loaded from it; otherwise it is set to null, and the result set is then
     * closed.
     */
    public void writeSubSelects(ByteString code, Set fields, String selfVar, String contextVar, String primaryVar,
            boolean instanceField) throws CompilationException
    {
        for (Iterator it = fields.iterator(); it.hasNext();)
        {
            CmpField field = (CmpField) it.next();
            if (field.getPersistenceType() == 10)
            {
                StringBuffer buffer = new StringBuffer();
                field.appendPeerSelect(buffer, null, null, new NameIdRegistry(), 3);
                // The ids from nextId keep statement and result variable names distinct when
                // several of these blocks land in the same generated method.
                String statementName = "subSelectStatement" + AbstractClassGenerator.nextId();
                String resultSetName = "subSelectResultSet" + AbstractClassGenerator.nextId();
                code.append("{\n" + "java.sql.PreparedStatement " + statementName + " = connection.getCustomStatement(\""
                        + TypeHelper.escapeBackslashes(buffer.toString()) + "\");\n" + "\n");

                if ((this.descriptor.getPrimKeyField() != null) || (this.descriptor.isAutoPrimaryKey()))
                {

                    // A single or auto key is bound once, after converting primaryVar from the
                    // declared key type to the key column type.
                    this.stateSaver.sqlBuilder.emitFieldSetter(code, instanceField, statementName,
                            this.descriptor.getPrimaryKey().getFieldType(), new NameIdRegistry(),
                            TypeHelper.buildConversionExpression(primaryVar, this.descriptor.getPrimaryKeyType(),
                                    this.descriptor.getPrimaryKey().getFieldType()),
                            this.descriptor.getPrimaryKey(), contextVar, true);
                }
                else
                {
                    // A compound key binds one parameter per subfield, read from selfVar plus the
                    // subfield name. All subfields share one registry.
                    Iterator sub = this.descriptor.getPrimaryKey().getSubFields().iterator();
                    NameIdRegistry ids = new NameIdRegistry();
                    while (sub.hasNext())
                    {
                        CmpField subField = (CmpField) sub.next();
                        this.stateSaver.sqlBuilder.emitFieldSetter(code, instanceField, statementName,
                                subField.getFieldType(), ids, selfVar + subField.getName(), subField, contextVar, true);
                    }
                }

                code.append("java.sql.ResultSet " + resultSetName + " = " + statementName + ".executeQuery();\n" + "\n"
                        + "if(" + resultSetName + ".next())\n" + "{\n");

                // load the field as a plain entity reference from the sub-select result
                field.setPersistenceType(4);
                writeFieldLoad(selfVar + field.getName(), code, instanceField, resultSetName, field,
                        new NameIdRegistry(), this, contextVar, null);
                // The field's type is restored after the load, so later passes still treat it as a
                // sub-select field.
                field.setPersistenceType(10);

                code.append("}\n" + "else " + selfVar + field.getName() + " = null;\n" + "\n" + resultSetName
                        + ".close();\n" + "}\n" + "\n");
            }
        }
    }

    /**
     * Appends one expression that reads a column of the given type. databaseName is whatever
     * column reference the caller passes: an index, or a quoted name. Most branches leave a call
     * open, and the shared tail closes it, so int with column "3" and result set "set" gives
     * "set.getInt(3)". Branches that build their full expression set done so the tail is skipped.
     */
    public static void writeResultSetGetter(ByteString code, boolean self, String resultSet, CmpField field,
            String databaseName, Class type)
    {
        boolean done = false;

        if (type == Integer.TYPE)
        {
            code.append(resultSet + ".getInt(");
        }
        else if (type == Character.TYPE)
        {
            code.append("com.dorbevel.server.ejb.EJBUtils.getChar(" + resultSet + ", " + databaseName + ")");
            done = true;
        }
        else if (type == Short.TYPE)
        {
            code.append(resultSet + ".getShort(");
        }
        else if (type == Long.TYPE)
        {
            code.append(resultSet + ".getLong(");
        }
        else if (type == Float.TYPE)
        {
            code.append(resultSet + ".getFloat(");
        }
        else if (type == Double.TYPE)
        {
            code.append(resultSet + ".getDouble(");
        }
        else if (type == Byte.TYPE)
        {
            code.append(resultSet + ".getByte(");
        }
        else if (type == Boolean.TYPE)
        {
            code.append(resultSet + ".getBoolean(");
        }
        else if (type == (stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String"))))
        {
            code.append(resultSet + ".getString(");
        }
        else if (type == (dateClass != null ? dateClass : (dateClass = loadClass("java.util.Date"))))
        {
            code.append("com.dorbevel.util.ObjectUtils.toDate(" + resultSet + ".getTimestamp(" + databaseName + "))");
            done = true;
        }
        else if (type == (internetAddressClass != null ? internetAddressClass
                : (internetAddressClass = loadClass("javax.mail.internet.InternetAddress"))))
        {
            code.append("com.dorbevel.util.ObjectUtils.toInternetAddress(" + resultSet + ".getString(" + databaseName + "))");
            done = true;
        }
        else if (type == (sqlDateClass != null ? sqlDateClass : (sqlDateClass = loadClass("java.sql.Date"))))
            code.append(resultSet + ".getDate(");
        else if (type == (timestampClass != null ? timestampClass : (timestampClass = loadClass("java.sql.Timestamp"))))
            code.append(resultSet + ".getTimestamp(");
        else if (type == (sqlTimeClass != null ? sqlTimeClass : (sqlTimeClass = loadClass("java.sql.Time"))))
            code.append(resultSet + ".getTime(");
        else if (type == (bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = loadClass("java.math.BigDecimal"))))
            code.append(resultSet + ".getBigDecimal(");
        else if (type == (urlClass != null ? urlClass : (urlClass = loadClass("java.net.URL"))) && (EntitySqlBuilder.supportsUrlParameter()))
        {
            code.append("com.dorbevel.server.ejb.EJBUtils.getURL(" + resultSet + ", " + databaseName + ")");
            done = true;
        }
        else if (type == (blobClass != null ? blobClass : (blobClass = loadClass("java.sql.Blob"))))
        {
            code.append(resultSet + ".getBlob(");
        }
        else if (type == (clobClass != null ? clobClass : (clobClass = loadClass("java.sql.Clob"))))
        {
            code.append(resultSet + ".getClob(");
        }
        else if (type == (localeClass != null ? localeClass : (localeClass = loadClass("java.util.Locale"))))
        {
            code.append("com.dorbevel.util.ObjectUtils.toLocale(" + resultSet + ".getString(" + databaseName + "))");
            done = true;
        }
        else if (type == (bigIntegerClass != null ? bigIntegerClass : (bigIntegerClass = loadClass("java.math.BigInteger"))))
        {
            code.append("com.dorbevel.util.ObjectUtils.toBigInteger(" + resultSet + ".getString(" + databaseName + "))");
            done = true;
        }
        else if (type == (integerClass != null ? integerClass : (integerClass = loadClass("java.lang.Integer"))))
        {
            code.append("EJBUtils.getInteger(" + resultSet + ", ");
        }
        else if (type == (characterClass != null ? characterClass : (characterClass = loadClass("java.lang.Character"))))
        {
            code.append("EJBUtils.getCharacter(" + resultSet + ", ");
        }
        else if (type == (shortWrapperClass != null ? shortWrapperClass : (shortWrapperClass = loadClass("java.lang.Short"))))
        {
            code.append("EJBUtils.getShort(" + resultSet + ", ");
        }
        else if (type == (longClass != null ? longClass : (longClass = loadClass("java.lang.Long"))))
        {
            code.append("EJBUtils.getLong(" + resultSet + ", ");
        }
        else if (type == (floatClass != null ? floatClass : (floatClass = loadClass("java.lang.Float"))))
        {
            code.append("EJBUtils.getFloat(" + resultSet + ", ");
        }
        else if (type == (doubleClass != null ? doubleClass : (doubleClass = loadClass("java.lang.Double"))))
        {
            code.append("EJBUtils.getDouble(" + resultSet + ", ");
        }
        else if (type == (byteClass != null ? byteClass : (byteClass = loadClass("java.lang.Byte"))))
        {
            code.append("EJBUtils.getByte(" + resultSet + ", ");
        }
        else if (type == (booleanClass != null ? booleanClass : (booleanClass = loadClass("java.lang.Boolean"))))
        {
            code.append("EJBUtils.getBoolean(" + resultSet + ", ");
        }
        else if (type == (byteArrayClass != null ? byteArrayClass : (byteArrayClass = loadClass("[B"))))
        {
            code.append(
                    "EJBUtils.getContent(" + resultSet + ".getBinaryStream(" + databaseName + "))");
            done = true;
        }
        else if (type == (charArrayClass != null ? charArrayClass : (charArrayClass = loadClass("[C"))))
        {
            code.append(
                    "EJBUtils.getContent(" + resultSet + ".getCharacterStream(" + databaseName + "))");
            done = true;
        }
        else
        {
            // Any other type is read as a binary stream and deserialized. The first argument is
            // the wrapper itself when self is true, and this.context.home otherwise.
            String sourceName = TypeHelper.toSourceName(type, 0);
            code.append("(" + sourceName + ")com.dorbevel.server.ejb.EntityEJBObject.deSerialize("
                    + (self ? "this" : "this.context.home") + ", " + resultSet + ".getBinaryStream(" + databaseName
                    + "))");
            done = true;
        }

        if (!done)
            code.append(databaseName + ")");
    }

    public static void writeFieldLoad(String target, ByteString code, boolean self, String resultSet, CmpField field,
            NameIdRegistry ids, EntityBeanWrapper wrapper, String contextVar, CmrFieldGenerator parent)
            throws CompilationException
    {
        writeFieldLoad(target, code, self, resultSet, field, ids, wrapper, contextVar, false, parent);
    }

    /**
     * Emits statements that assign target from resultSet. An EntityContext field emits nothing. A
     * field with a persistence manager delegates to the manager's static field in the home class.
     * Every other field is handled by its persistence type. The ids registry assigns the column
     * references, so callers share one registry across every field read from the same result.
     */
    public static void writeFieldLoad(String target, ByteString code, boolean self, String resultSet, CmpField field,
            NameIdRegistry ids, EntityBeanWrapper wrapper, String contextVar, boolean rawName, CmrFieldGenerator parent)
            throws CompilationException
    {
        try
        {
            if (field.getFieldType() == (entityContextClass != null ? entityContextClass : (entityContextClass = loadClass("javax.ejb.EntityContext"))))
                return;

            Class type;

            if (field.getPersistenceManager() != null)
            {
                type = field.getFieldType();

                // A dependent class generated for the type is preferred over the type's own name
                // when casting.
                AbstractClassGenerator gen = wrapper.container.findDependentClass(type.getName());
                String sourceName = gen == null ? TypeHelper.toSourceName(type, 0) : gen.getName();

                String fm = wrapper.getPersistenceManagerFieldName(field.getPath());

                if (type.isPrimitive())
                {
                    boolean getPrimitive = false;
                    try
                    {
                        // A primitive field uses getPrimitive(ResultSet) when the manager has one
                        // and its return type is assignable to the field type. Otherwise the boxed
                        // get result is cast and unboxed; for int that gives "x =
                        // ((Integer)Home._FIELD_PERSISTENCEMANAGER0.get(set)).intValue();".
                        getPrimitive = type.isAssignableFrom(field.getPersistenceManager().getClass()
                                .getMethod("getPrimitive",
                                        new Class[] { (resultSetClass != null ? resultSetClass
                                                : (resultSetClass = loadClass("java.sql.ResultSet"))) })
                                .getReturnType());
                    }
                    catch (NoSuchMethodException x)
                    {
                    }

                    if (getPrimitive)
                    {
                        code.append(target + " = (" + sourceName + ")" + wrapper.homeWriter.getName() + "." + fm
                                + ".getPrimitive(" + resultSet + ");\n");
                    }
                    else
                    {
                        if (type == Boolean.TYPE)
                        {
                            code.append(target + " = ((Boolean)" + wrapper.homeWriter.getName() + "." + fm + ".get(" + resultSet
                                    + ")).booleanValue();\n");
                        }
                        else if (type == Byte.TYPE)
                        {
                            code.append(target + " = ((Byte)" + wrapper.homeWriter.getName() + "." + fm + ".get(" + resultSet
                                    + ")).byteValue();\n");
                        }
                        else if (type == Short.TYPE)
                        {
                            code.append(target + " = ((Short)" + wrapper.homeWriter.getName() + "." + fm + ".get(" + resultSet
                                    + ")).shortValue();\n");
                        }
                        else if (type == Character.TYPE)
                        {
                            code.append(target + " = ((Character)" + wrapper.homeWriter.getName() + "." + fm + ".get(" + resultSet
                                    + ")).charValue();\n");
                        }
                        else if (type == Integer.TYPE)
                        {
                            code.append(target + " = ((Integer)" + wrapper.homeWriter.getName() + "." + fm + ".get(" + resultSet
                                    + ")).intValue();\n");
                        }
                        else if (type == Float.TYPE)
                        {
                            code.append(target + " = ((Float)" + wrapper.homeWriter.getName() + "." + fm + ".get(" + resultSet
                                    + ")).floatValue();\n");
                        }
                        else if (type == Long.TYPE)
                        {
                            code.append(target + " = ((Long)" + wrapper.homeWriter.getName() + "." + fm + ".get(" + resultSet
                                    + ")).longValue();\n");
                        }
                        else if (type == Double.TYPE)
                        {
                            code.append(target + " = ((Double)" + wrapper.homeWriter.getName() + "." + fm + ".get(" + resultSet
                                    + ")).doubleValue();\n");
                        }
                        else
                        {
                            throw new InternalError("Unsupported type: " + type);
                        }
                    }

                }
                else
                {
                    code.append(target + " = (" + sourceName + ")" + wrapper.homeWriter.getName() + "." + fm + ".get("
                            + resultSet + ");\n");
                }

                // The manager's column names are registered as well. Columns it reads itself still
                // take up ids, so fields loaded later get references that follow them.
                Iterator it = field.getPersistenceManager().getColumns() == null ? null
                        : field.getPersistenceManager().getColumns().keySet().iterator();
                while ((it != null) && (it.hasNext()))
                {
                    ids.getOrAddId((String) it.next(), 1);
                }

                return;
            }

            switch (field.getPersistenceType())
            {
            // Builds a new instance and fills each subfield through its property write method,
            // loading each one into a uniquely named temporary first. A subfield that matches the
            // parent mapping's peer field is set from the context's EJB object instead of being
            // read from the result set.
            case 2:
                Iterator it = field.getSubFields().iterator();
                type = field.getFieldType();

                String typeName = type.getName();
                AbstractClassGenerator gen = wrapper.container.findDependentClass(typeName);
                String sourceName = gen == null ? typeName : gen.getName();

                code.append("{\n");
                code.append(new StringBuilder().append(target).append(" = new ").append(sourceName).append("();\n").toString());
                while (it.hasNext())
                {
                    CmpField subfield = (CmpField) it.next();

                    boolean specialCaseDone = false;
                    if ((parent != null) && (parent.mapping.relationshipRole != null)
                            && (parent.mapping.relationshipRole.getPeerField() != null)
                            && (subfield.getName().equals(parent.mapping.relationshipRole.getPeerField().getName())))
                    {
                        code.append(new StringBuilder().append(target).append(".")
                                .append(subfield.getPropertyDescriptor().getWriteMethod().getName()).append("((")
                                .append(subfield.getFieldType().getName()).append(")").append(contextVar).append(".getEJBObject()")
                                .append(");\n").toString());

                        specialCaseDone = true;
                    }

                    if (!specialCaseDone)
                    {
                        String uniqueName = "__propertyTemp" + AbstractClassGenerator.nextId();

                        code.append(new StringBuilder().append(subfield.getFieldType().getName()).append(" ").append(uniqueName)
                                .append(";\n").toString());
                        writeFieldLoad(uniqueName, code, self, resultSet, subfield, ids, wrapper, contextVar, null);

                        code.append(new StringBuilder().append(target).append(".")
                                .append(subfield.getPropertyDescriptor().getWriteMethod().getName()).append("(").append(uniqueName)
                                .append(");\n").toString());
                    }
                }

                code.append("}\n\n");
                break;
            // Like the previous case, but each loaded subfield is assigned directly to the
            // instance field named by its reflected field, not through a setter.
            case 3:
                it = field.getSubFields().iterator();

                AbstractClassGenerator gen1 = wrapper.container.findDependentClass(field.getFieldType().getName());
                String sourceName1 = gen1 == null ? field.getFieldType().getName() : gen1.getName();

                code.append("{\n");
                code.append(new StringBuilder().append(target).append(" = new ").append(sourceName1).append("();\n").toString());
                while (it.hasNext())
                {
                    String uniqueName = "__fieldTemp" + AbstractClassGenerator.nextId();
                    CmpField subfield = (CmpField) it.next();
                    code.append(new StringBuilder().append(subfield.getFieldType().getName()).append(" ").append(uniqueName).append(";\n")
                            .toString());
                    writeFieldLoad(uniqueName, code, self, resultSet, subfield, ids, wrapper, contextVar, null);
                    code.append(new StringBuilder().append(target).append(".").append(subfield.getReflectField().getName()).append(" = ")
                            .append(uniqueName).append(";\n").toString());
                }
                code.append("}\n\n");
                break;
            // Persistence types 9 and -1 emit nothing, so target keeps whatever value it already
            // had.
            case 9:
            case -1:
                break;
            // A plain column takes the id from the registry. With rawName, the quoted persistence
            // name is passed instead, so a column NAME is read as "NAME" rather than by its
            // number.
            case 1:
                code.append(target + " = ");
                int i = ids.getOrAddId(field.getPersistenceName(), 1);

                writeResultSetGetter(code, self, resultSet, field, rawName ? '"' + field.getPersistenceName() + '"' : String.valueOf(i),
                        field.getFieldType());
                code.append(";\n");
                break;
            // The mapping's role name is used as the class to instantiate with the context. An
            // array field copies that list into an array of the element type, and a Vector field
            // wraps it in ORVector.
            case 5:
                if (field.getFieldType().isArray())
                {
                    code.append("{\nORList __theList = new " + field.getMapping(true).getRoleName() + "(context);\n"
                            + target + " = (" + TypeHelper.toSourceName(field.getFieldType(), 0)
                            + ")__theList.toArray(new " + TypeHelper.toSourceName(field.getFieldType(), -1)
                            + "[__theList.size()]);\n" + "}\n" + "\n");
                }
                else
                {
                    if (field
                            .getFieldType() == (vectorClass != null ? vectorClass : (vectorClass = loadClass("java.util.Vector"))))
                    {
                        code.append(target + " = new ORVector(new " + field.getMapping(true).getRoleName() + "(" + contextVar
                                + "));\n");
                    }
                    else
                    {
                        code.append(target + " = new " + field.getMapping(true).getRoleName() + "(" + contextVar + ");\n");
                    }
                }
                break;
            // Hashtable and Properties fields wrap the generated mapping in ORHashtable or
            // ORProperties; any other map type is assigned the mapping instance directly.
            case 6:
                if (field.getFieldType() == (hashtableClass != null ? hashtableClass : (hashtableClass = loadClass("java.util.Hashtable"))))
                {
                    code.append(target + " = new ORHashtable(new " + field.getMapping(true).getRoleName() + "(" + contextVar
                            + "));\n");
                }
                else if (field.getFieldType() == (propertiesClass != null ? propertiesClass : (propertiesClass = loadClass("java.util.Properties"))))
                {
                    code.append(target + " = new ORProperties(new " + field.getMapping(true).getRoleName() + "("
                            + contextVar + "));\n");
                }
                else
                {
                    code.append(target + " = new " + field.getMapping(true).getRoleName() + "(" + contextVar + ");\n");
                }

                break;
            case 7:
                code.append(target + " = new " + field.getMapping(true).getRoleName() + "(" + contextVar + ");\n");
                break;
            case 8:
                code.append(target + " = new " + field.getMapping(true).getRoleName() + "(" + contextVar + ");\n");
                break;
            // Entity reference: the foreign key is loaded into a temporary, a null-like key sets
            // target to null, and any other key is turned into a lazy instance obtained from the
            // referenced home.
            case 4:
            case 10:
                BeanDeployment appdesc = wrapper.container.getApplication().findDescriptor(field.getEjbReferenceHome());

                // When the referenced home is not an entity descriptor, the reference is cleared
                // and resolved again. If resolution fails, the whole load is re-emitted for the
                // field as it stands now, and this case ends.
                if (!(appdesc instanceof EntityDescriptor2))
                {
                    field.setEjbReferenceHome(null);
                    if (!field.resolveEntityRef(wrapper.container.getApplication()))
                    {
                        writeFieldLoad(target, code, self, resultSet, field, ids, wrapper, contextVar, rawName, parent);
                        return;
                    }
                    appdesc = wrapper.application.findDescriptor(field.getEjbReferenceHome());
                }

                EntityDescriptor2 entity = (EntityDescriptor2) appdesc;
                // The field type must be exactly the referenced entity's local or remote
                // interface; anything else aborts generation with a message naming both.
                if ((field.getFieldType() != entity.getLocalInterface())
                        && (field.getFieldType() != entity.getRemoteClass()))
                {
                    throw new CompilationException(field.getName() + " cannot be an EJB reference to " + "entity '"
                            + entity.getName() + "', it's type must be either a local" + " or remote interface"
                            + " of that entity, not: '" + field.getFieldType().getName() + "'");
                }
                entity.getPrimaryKeyFinder(field.getFieldType() == entity.getLocalInterface());
                // When the referenced entity has no single key field, the load is wrapped in a try
                // block, and a NullPointerException in the generated code leaves target null.
                if (entity.getPrimKeyField() == null)
                    code.append("try\n{\n");
                Class primColumn = entity.getPrimaryKey().getFieldType();
                String uniquePrimKey = "primaryKey" + AbstractClassGenerator.nextId();
                code.append(primColumn.getName() + " " + uniquePrimKey + " = " + TypeHelper.defaultValueLiteral(primColumn)
                        + ";\n");

                CmpField foreign = field.getKeyField();

                writeFieldLoad(uniquePrimKey, code, self, resultSet, foreign, ids, wrapper, contextVar, null);

                // Non-primitive keys, and primitive keys when the deployment reports wasNull
                // support, are compared with their default literal. Primitive keys without that
                // support are tested with wasNull on the result set.
                if ((!primColumn.isPrimitive()) || (wrapper.getContainer().getDeployment().supportsWasNull()))
                {
                    code.append("if(" + uniquePrimKey + " != " + TypeHelper.defaultValueLiteral(primColumn));
                }
                else
                {
                    code.append("if(!" + resultSet + ".wasNull()");
                }
                // For a foreign key of persistence type 3, only the first subfield adds a second
                // test to the condition, using the same choice between wasNull and the default
                // literal.
                if (foreign.getPersistenceType() == 3)
                    if (!foreign.getSubFields().isEmpty())
                    {
                        Iterator subfield = foreign.getSubFields().iterator();
                        if (subfield.hasNext())
                        {
                            CmpField subfield2 = (CmpField) subfield.next();
                            if ((subfield2.getFieldType().isPrimitive())
                                    && (!wrapper.getContainer().getDeployment().supportsWasNull()))
                            {
                                code.append(" && !" + resultSet + ".wasNull()");
                            }
                            else
                            {
                                code.append(" && " + uniquePrimKey + "." + subfield2.getName() + " != "
                                        + TypeHelper.defaultValueLiteral(subfield2.getFieldType()));
                            }
                        }

                    }
                code.append(")\n{\n");
                code.append(target);
                code.append(" = (" + TypeHelper.toSourceName(field.getFieldType(), 0) + ")");
                code.append("((com.dorbevel.server.ejb.EntityContainer)");
                // The home is reached through the wrapper itself when self is true, through
                // contextVar's home when a context name is given, and through this.context.home
                // when it is null.
                code.append(self ? "this." : contextVar == null ? "this.context.home." : contextVar + ".home.");
                // The boolean literal passed to getHome records whether the field type is an
                // EJBLocalObject, that is, whether the local home is wanted.
                code.append("getHome(\"" + field.getEjbReferenceHome() + "\", "
                        + (ejbLocalObjectClass != null ? ejbLocalObjectClass
                                : (ejbLocalObjectClass = loadClass("javax.ejb.EJBLocalObject")))
                                .isAssignableFrom(field.getFieldType())
                        + "))");

                // The loaded key is converted from the column type to the entity's primary key
                // type before being passed to getLazyInstance.
                code.append(".getLazyInstance("
                        + TypeHelper.buildConversionExpression(uniquePrimKey, primColumn, entity.getPrimaryKeyType()) + ")");
                code.append(";\n");
                code.append("}\n" + "else\n" + "{\n" + target + " = null;\n" + "}\n");
                if (entity.getPrimKeyField() == null)
                {
                    code.append("}\n" + "catch(NullPointerException t)\n");
                    code.append("{\n" + target + " = null;\n" + "}\n" + "\n");
                }
                break;
            default:
                throw new CompilationException("Unknown persistence mode: " + field.getPersistenceType());
            }
        }
        catch (InstantiationException x)
        {
            throw new CompilationException(x.getMessage());
        }
    }

    /**
     * The generated reActivate loops until either a trail or a bean is set. Under the instances
     * lock it looks up an instance by primary key: another instance becomes the trail, and
     * otherwise this one registers itself. With a trail it starts a call, rechecks the trail
     * against the map under the lock, ends the call, and retries if the check fails. Local
     * variants add "Local" to call names and omit RemoteException. The call timeout is embedded as
     * a long literal, so 30000 becomes "30000l".
     */
    public void writeReActivate()
    {
        this.code.append("protected void reActivate()"
                + (this.local ? "" : " throws java.rmi.RemoteException") + "\n" + "{\n" + "\n"
                + "ThreadState state = ThreadState.getCurrentState();\n"
                + "ContextContainer previousContainer = state.contextContainer;\n" + "try\n" + "{\n"
                + "state.contextContainer = this.context.home;\n"
                + "while(this.trail == null && this.object == null)\n" + "{\n"
                + "synchronized(context.home.instances)\n" + "{\n" + getName() + " instance = ("
                + getName() + ")context.home.instances.get(this.getPrimaryKey());\n"
                + "if(instance != null && instance != this)\n" + "{\n" + "this.trail = instance;\n" + "}\n"
                + "else\n" + "{\n" + "this.trail = null;\n" + "context.home.addInstance(this);\n" + "}\n"
                + "}\n" + "if(this.trail != null)\n" + "{\n"
                + "boolean recursiveCall = this.trail.startCall" + (this.local ? "Local" : "") + "(state, "
                + this.descriptor.getCallTimeout() + "l, true);\n"
                + "synchronized(context.home.instances)\n" + "{\n"
                + "if(this.trail != context.home.instances.get(this.trail))\n" + "{\n"
                + "this.trail.endCall" + (this.local ? "Local" : "") + "(recursiveCall);\n"
                + "this.trail = null;\n" + "continue;\n" + "}\n" + "else this.trail.endCall"
                + (this.local ? "Local" : "") + "(recursiveCall);\n" + "}\n" + "}\n" + "else\n" + "{\n");
        // With exclusive write access, the bean is bound and then located through
        // findExistingEntity, and a FinderException becomes NoSuchEntityException for the primary
        // key.
        if (this.descriptor.isExclusiveWriteAccess())
            this.code.append("try\n{\n");
        this.code.append(
                "DorbevelEntityContext context = ((" + this.homeWriter.getName() + ")this.context.home).get"
                        + (this.local ? "Local" : "") + "ContextInstance(state);\n" + "context.wrapper = this;\n"
                        + "this.object = (" + getBeanClassName() + ")context.object;\n" + "this.context = context;\n");
        if (this.descriptor.isExclusiveWriteAccess())
        {
            this.code.append("((" + this.homeWriter.getName()
                    + ")context.home).findExistingEntity(this, ThreadState.getCurrentState().transaction);\n"
                    + "}\n" + "catch(javax.ejb.FinderException e)\n" + "{\n"
                    + "throw new javax.ejb.NoSuchEntityException(String.valueOf(this.getPrimaryKey()));\n" + "}\n");
        }
        else
        {
            // Without exclusive access, the primary key is copied in and ejbActivate runs. Any
            // failure clears the bean, unregisters this instance, logs, and rethrows as a user
            // exception.
            this.code.append("try\n{\n");
            writeActivate(this.code, "this");
            this.code.append("}\n" + "catch(Throwable t)\n{\n" + "this.object = null;\n" + "context.home.removeInstance(this);\n" + "context.home.log(t);\n"
                    + "throw com.dorbevel.server.ejb.EJBUtils.get" + (this.local ? "Local" : "")
                    + "UserException(t, false);\n" + "}\n");
        }
        // The finally block always restores the thread's previous context container, even when
        // activation throws.
        this.code.append("}\n}\n}\n" + "finally\n" + "{\n" + "state.contextContainer = previousContainer;\n" + "}\n"
                + "\n" + "}\n" + "\n");
    }

    public void writeIsIdentical()
    {
        // The local variant also accepts an EJBObject: an argument that is an EJBLocalObject is
        // delegated to the local overload, and anything else is not identical.
        if (this.local)
            this.code.append(
                    "public boolean isIdentical(EJBObject other)\n" + "{\n"
                            + "return other instanceof EJBLocalObject ? isIdentical((EJBLocalObject)other) : false;\n" + "}\n"
                            + "\n");
        if (this.local)
            this.code.append("public boolean isIdentical(EJBLocalObject other)\n");
        else
            this.code.append("public boolean isIdentical(EJBObject other) throws java.rmi.RemoteException\n");
        // Identity requires the same generated class and a home that reports the other object's
        // primary key equal for this wrapper.
        this.code.append(
                "{\n" + "return this.getClass() == other.getClass() && " + "context.home.equals(other.getPrimaryKey(), this);\n"
                        + "}\n" + "\n");
    }

    public void writeIsRecursive()
    {
        // The generated method returns the descriptor's reentrant flag, fixed as a literal when
        // the source is generated.
        this.code.append("public boolean isRecursive()\n" + "{\n" + "return " + this.descriptor.isReentrant() + ";\n"
                + "}\n" + "\n");
    }

    public void writeGetTrail()
    {
        this.code.append(
                "\npublic com.dorbevel.server.ejb.EntityEJBObject __getTrail()\n" + "{\nreturn this.trail;\n}\n");
    }

    /**
     * For container-managed beans, the generated loadState resets the dirty mask, gets a
     * connection, binds the key, and runs the select. A missing row releases the connection and
     * throws NoSuchEntityException. The loop then loads every field and closes the result set.
     * ejbLoad is called in every case.
     */
    public void writeLoadState() throws CompilationException
    {
        if (this.descriptor.isContainerManaged())
            this.code.append("// " + this.stateSaver.sqlBuilder.getSelectSql(true) + "\n");
        this.code.append(
                "public void loadState(ApplicationServerTransaction transaction) throws SQLException, ClassNotFoundException, java.io.IOException\n"
                        + "{\n");
        // The validity deadline is set to the current time plus the timeout, so with a timeout of
        // 5000 it reads "getCurrentTime() + 5000l".
        if (this.descriptor.getValidityTimeout() > 0L)
            this.code.append("this.validityCheck = getCurrentTime() + " + this.descriptor.getValidityTimeout() + "l;\n");
        if (this.descriptor.isContainerManaged())
        {
            if (this.usesBeanDirtyField)
                this.code.append("object.__dirty = 0;\n");
            else
                this.code.append("dirty = 0;\n");

            // An owned connection is held only in a local and released in the finally block below.
            // Otherwise, with no transaction, it is also stored in this.connection for saveState.
            if (this.ownsConnection)
            {
                this.code.append("DataSourceConnection connection = transaction == null ? context.home.dataSourceContainer.get"
                        + (this.local ? "Local" : "") + "Connection() : transaction.get" + (this.local ? "Local" : "")
                        + "Connection(context.home.dataSourceContainer);\n");
                this.code.append("try\n{\n");
            }
            else
            {
                this.code.append("DataSourceConnection connection;\n" + "\n" + "if(transaction == null)\n" + "{\n"
                        + "connection = this.connection = context.home.dataSourceContainer.get"
                        + (this.local ? "Local" : "") + "Connection();\n" + "}\n" + "else\n" + "{\n"
                        + "connection = transaction.get" + (this.local ? "Local" : "")
                        + "Connection(context.home.dataSourceContainer);\n" + "}\n" + "\n");
            }

            this.code.append("PreparedStatement statement = connection.getCustomStatement(\""
                    + this.stateSaver.sqlBuilder.getSelectSql(true, true) + "\");\n");

            NameIdRegistry ids = new NameIdRegistry();

            // A single or auto key is bound once with type conversion, and a compound key binds
            // each "__" subfield in turn, sharing one registry.
            if ((this.descriptor.getPrimKeyField() != null) || (this.descriptor.isAutoPrimaryKey()))
            {
                this.stateSaver.sqlBuilder.emitFieldSetter(this.code, false, "statement",
                        this.descriptor.getPrimaryKey().getFieldType(), ids,
                        TypeHelper.buildConversionExpression("this.primaryKey", this.descriptor.getPrimaryKeyType(),
                                this.descriptor.getPrimaryKey().getFieldType()),
                        this.descriptor.getPrimaryKey(), "context", true);
            }
            else
            {
                Iterator it = this.descriptor.getPrimaryKey().getSubFields().iterator();
                while (it.hasNext())
                {
                    CmpField subfield = (CmpField) it.next();
                    this.stateSaver.sqlBuilder.emitFieldSetter(this.code, false, "statement", subfield.getFieldType(),
                            ids, "__" + subfield.getName(), subfield, "context", true);
                }
            }
            this.code.append("ResultSet set = statement.executeQuery();\n" + "if(!set.next())\n" + "{\n"
                    + "set.close();\n" + "if(transaction == null)\n" + "{\n");
            // When no row is found without a transaction, the connection is released.
            // this.connection is also cleared unless access is exclusive.
            if (!this.ownsConnection)
            {
                this.code.append("connection.release();\n"
                        + "}\n" + "connection = null;\n"
                        + (this.descriptor.isExclusiveWriteAccess() ? "" : "this.connection = null;\n"));
            }
            else
            {
                this.code.append("connection.release();\n" + "}\n" + "connection = null;\n");
            }
            this.code.append("throw new javax.ejb.NoSuchEntityException(String.valueOf(this.getPrimaryKey()));\n"
                    + "}\n\n");

            // The result columns get a fresh registry, because their numbering is independent of
            // the statement parameters bound above.
            NameIdRegistry ids2 = new NameIdRegistry();

            boolean subselects = false;

            for (Iterator it = this.descriptor.getCmpFields().iterator(); it.hasNext();)
            {
                CmpField field = (CmpField) it.next();
                // Type 10 fields are left out of the main load when the schema cannot select
                // sources, and are read afterwards by writeSubSelects.
                if ((field.getPersistenceType() == 10) && (!getSchema().supportsSelectSources()))
                {
                    // loaded afterwards through separate sub-selects
                    subselects = true;
                }
                else
                {
                    writeFieldLoad("this.object." + field.getName(), this.code, false, "set", field, ids2,
                            this.homeWriter.context, "context", null);
                }
            }

            this.code.append("set.close();\n");
            // Sub-selects run only after the main result set is closed and use the same connection
            // variable.
            if (subselects)
                writeSubSelects(this.code, this.descriptor.getCmpFields(), "this.object.", "context",
                        "this.primaryKey", false);

            if (this.ownsConnection)
            {
                this.code.append("}\n"
                        + "finally\n"
                        + "{\n"
                        + "if(transaction == null && connection != null)\n"
                        + "{\n"
                        + "connection.release();\n"
                        + "}\n"
                        + "connection = null;\n"
                        + "}\n");
            }
        }
        this.code.append("object.ejbLoad();\n");
        this.code.append("}\n\n");
    }

    /**
     * Generated saveState returns at once with no bean and calls ejbStore, only when isModified is
     * true if the bean has one. For container-managed beans it then returns when the dirty mask is
     * zero, writes the update statements, and releases a non-transactional connection. On
     * SQLException it unregisters the instance, releases the context, marks rollback, logs, closes
     * the connection and throws EJBException. stateChanged runs at the end.
     */
    public void writeSaveState() throws CompilationException
    {
        boolean checkForMod = true;

        boolean pob = false;
        if (this.descriptor.isContainerManaged())
        {
            boolean hasDirtyField = false;
            // pob is true when the builder counts no updatable fields and the entity has no
            // references; in that case no connection or statements are generated.
            if (this.stateSaver.sqlBuilder.countFields(hasDirtyField) == 0)
                pob = !this.hasEntityRefs;
        }

        if ((this.descriptor.isContainerManaged())
                && (this.stateSaver.sqlBuilder.countFields(false) > 0))
        {
            this.code.append("// " + this.stateSaver.sqlBuilder.getUpdateSql(true) + "\n");
        }

        this.code.append("public void saveState(ApplicationServerTransaction transaction) throws java.rmi.RemoteException\n" + "{\n"
                + "if(object == null) return;\n");

        // Local CMP 2 entities with references reset each tx-scoped Collection or Set field, first
        // turning on its hardChecks flag.
        if ((this.entityFields != null) && (this.hasEntityRefs) && (this.local) && (this.descriptor.isCmp2()))
        {
            for (int i = 0; i < this.entityFields.length; i++)
            {
                CmpField field = this.entityFields[i];
                if ((field.getMapping(false) != null) && ((field.getFieldType() == (collectionClass != null ? collectionClass : (collectionClass = loadClass("java.util.Collection")))) || (field
                        .getFieldType() == (setClass != null ? setClass : (setClass = loadClass("java.util.Set"))))))
                {
                    this.code.append("if(this.object.__txscoped__" + field.getName() + " != null)\n"
                            + "{\n" + "this.object.__txscoped__" + field.getName() + ".hardChecks = true;\n"
                            + "this.object.__txscoped__" + field.getName() + " = null;\n" + "}\n" + "\n");
                }
            }
        }

        if (this.hasIsModified)
        {
            // When isModified reports a change, every bit of the dirty mask is set (0xffffffff),
            // so all columns are written.
            this.code.append("if(object.isModified())\n" + "{\n" + "object.ejbStore();\n");
            if (this.usesBeanDirtyField)
                this.code.append("object.__dirty = 0xffffffff;\n");
            else
                this.code.append("this.dirty = 0xffffffff;\n");
            this.code.append("}\n\n");
        }
        else
        {
            this.code.append("object.ejbStore();\n\n");
        }
        if (this.descriptor.isContainerManaged())
        {
            if (this.usesBeanDirtyField)
                this.code.append("if(object.__dirty == 0)\n");
            else
                this.code.append("if(this.dirty == 0)\n");
            this.code.append("\treturn;\n\n");
        }

        // Only without isModified is the mask copied into a local "dirty" and the stored mask
        // reset before the statements are written.
        if ((!this.hasIsModified) && (this.descriptor.isContainerManaged()))
        {
            if (this.usesBeanDirtyField)
                this.code.append("\nint dirty = object.__dirty;\nobject.__dirty = 0;\n");
            else
                this.code
                        .append("\nint dirty = this.dirty;\nthis.dirty = 0;\n");
        }
        if ((this.descriptor.isContainerManaged()) && (!pob))
        {
            // Exclusive access gets a fresh connection when there is no transaction. Otherwise the
            // connection left in this.connection by loadState is reused.
            if (this.descriptor.isExclusiveWriteAccess())
            {
                this.code.append("DataSourceConnection connection = transaction == null ? context.home.dataSourceContainer.get"
                        + (this.local ? "Local" : "") + "Connection() : transaction.get" + (this.local ? "Local" : "")
                        + "Connection(context.home.dataSourceContainer);\n");
            }
            else
            {
                this.code.append("DataSourceConnection connection = transaction == null ? this.connection : transaction.get"
                        + (this.local ? "Local" : "") + "Connection(context.home.dataSourceContainer);\n");
            }
            this.code.append("try\n" + "{\n");
            // The state saver writes the update statements into this same buffer, inside the try
            // block emitted just above.
            this.stateSaver.writeStatements(this.code, checkForMod);
            this.code.append("if(transaction == null)\n" + "{\n" + ""
                    + "connection.release();\n" + "connection = null;\n");
            if (!this.descriptor.isExclusiveWriteAccess())
                this.code.append("this.connection = null;\n");

            this.code.append("}\n");

            // On a database error the instance is removed from the home's instances under their
            // lock. The transaction is marked rollback-only with the error text, and the
            // connection is closed with true and dropped.
            this.code.append("}\n"
                    + "catch(SQLException e)\n"
                    + "{\n"
                    + "synchronized(context.home.instances)\n"
                    + "{\n"
                    + "context.home.removeInstance(this);\n" + "}\n" + "releaseContext(false);\n"
                    + RollbackOnlyHelper.rollbackOnlyCode("\"Database error: \" + e", "e", "transaction") + "context.home.log(e);\n" + "connection.close(true);\n" + "connection = null;\n");

            if (!this.descriptor.isExclusiveWriteAccess())
                this.code.append("this.connection = null;\n");

            this.code.append("throw new EJBException(\"Error saving state: \" + e.getMessage());\n" + "}\n");
        }
        this.code.append("stateChanged(transaction);\n" + "\n" + "}\n");
    }

    public EjbModule getContainer()
    {
        return this.application;
    }

    public EntityDescriptor2 getAppDescriptor()
    {
        return this.descriptor;
    }

    public EjbDescriptor getEjbDescriptor()
    {
        return this.descriptor;
    }

    public DatabaseSchema getSchema()
    {
        return this.schema;
    }

    /**
     * The list is created on first use, and handlers run in the order they were added.
     */
    public void addExtraFieldHandler(CmrFieldGenerator handler)
    {
        if (this.extraFieldHandlers == null)
            this.extraFieldHandlers = new ArrayList();
        this.extraFieldHandlers.add(handler);
    }

    /**
     * Emits one assignment per CMP field that sets it to its type's default literal; with
     * contextVar "ctx" and field count this reads "ctx.count = <default literal>;".
     */
    public void writeDefaultFields(ByteString code, String contextVar)
    {
        for (Iterator it = this.descriptor.getCmpFields().iterator(); it.hasNext();)
        {
            CmpField field = (CmpField) it.next();
            code.append(contextVar + "." + field.getName() + " = " + TypeHelper.defaultValueLiteral(field.getFieldType())
                    + ";\n");
        }
    }

    /**
     * True when the method's code is at most one byte long, or when its first byte is 180
     * (GETFIELD) and its fourth byte is a return opcode. False when there is no parsed class, no
     * such method, or the method has no code.
     */
    public boolean isSimpleGetter(ByteString name, ByteString descriptor)
    {
        ByteString code = findMethodBytecode(name, descriptor);
        if ((code != null) && ((code.length <= 1) || ((code.data[code.offset] == 180)
                && (isReturnOpcode(code.data[(code.offset + 3)]))))) // GETFIELD and RETURN
        {
            return true;
        }
        return false;
    }

    /**
     * True only when the method's code is at most one byte long; a missing method or missing code
     * gives false.
     */
    public boolean isSimpleValue(ByteString name, ByteString descriptor)
    {
        ByteString code = findMethodBytecode(name, descriptor);
        if ((code != null) && (code.length <= 1))
        {
            return true;
        }
        return false;
    }

    /**
     * Searches the parsed methods in order by exact name and descriptor and returns the first
     * match's code bytes. It returns null when no class was parsed, no method matches, or the
     * match has no code.
     */
    public ByteString findMethodBytecode(ByteString name, ByteString descriptor)
    {
        if (this.classFileData != null)
        {
            for (int i = 0; i < this.classFileData.methodCount; i++)
            {
                MethodInfo mi = this.classFileData.methods[i];
                if ((mi.name.equals(name)) && (mi.descriptor.equals(descriptor)))
                {
                    SerializedNode code = mi.getCode();
                    if (code == null)
                        return null;
                    return code.getName();
                }
            }
        }

        return null;
    }

    public MethodGenerator generateMethod(java.lang.reflect.Method method)
            throws CompilationException
    {
        // Uses the wrapper's own local flag for the interface kind.
        return generateMethod(method, this.local);
    }

    /**
     * A method declared directly on EJBObject or EJBLocalObject gets a generator only when it is
     * the no-argument remove; every other such method returns null. Any other method gets a
     * CmpMethodCompiler. Each generator has already run generate when it is returned.
     */
    public MethodGenerator generateMethod(java.lang.reflect.Method method, boolean local)
            throws CompilationException
    {
        MethodGenerator ms = null;

        Class decl = method.getDeclaringClass();
        Class ejbObject = local ? ejbLocalObjectClass != null ? ejbLocalObjectClass
                : (ejbLocalObjectClass = loadClass("javax.ejb.EJBLocalObject"))
                : ejbObjectClass != null ? ejbObjectClass : (ejbObjectClass = loadClass("javax.ejb.EJBObject"));

        if (decl == ejbObject)
        {
            if ((method.getName().equals("remove")) && (method.getParameterTypes().length == 0))
            {
                ms = new EjbRemoveMethodWriter(this, method, local);
                ms.generate();
                return ms;
            }

            return null;
        }
        ms = new CmpMethodCompiler(this, method, method.getName(), local);
        ms.generate();
        return ms;
    }

    /**
     * Names are assigned in first-seen order and reused for repeated paths. The first path gets
     * "_FIELD_PERSISTENCEMANAGER0", a second distinct path gets "...1", and asking for the first
     * path again returns "...0".
     */
    public String getPersistenceManagerFieldName(String name)
    {
        if (this.fieldNameMap == null)
        {
            this.fieldNameMap = new HashMap();
        }
        String fieldName = (String) this.fieldNameMap.get(name);
        if (fieldName == null)
        {
            fieldName = new StringBuilder().append("_FIELD_PERSISTENCEMANAGER").append(this.fieldNameMap.size()).toString();
            this.fieldNameMap.put(name, fieldName);
        }
        return fieldName;
    }

    /**
     * Before ejbActivate, the primary key is copied into the bean. A single key field receives
     * contextVar.primaryKey converted to the column type, and a compound key copies each "__"
     * subfield. Auto keys and bean-managed entities copy nothing.
     */
    public void writeActivate(ByteString code, String contextVar)
    {
        Iterator it;
        if (this.descriptor.isContainerManaged())
        {
            if (this.descriptor.getPrimKeyField() != null)
            {
                code.append("");
                code.append(contextVar);
                code.append(".object.");
                code.append(this.descriptor.getPrimKeyField());
                code.append(" = ");

                code.append(TypeHelper.buildConversionExpression(contextVar + ".primaryKey",
                        this.descriptor.getPrimaryKeyType(), this.descriptor.getPrimaryKey().getFieldType()));

                code.append(";\n");
            }
            else if (!this.descriptor.isAutoPrimaryKey())
            {
                for (it = this.descriptor.getPrimaryKey().getSubFields().iterator(); it.hasNext();)
                {
                    CmpField field = (CmpField) it.next();
                    code.append("");
                    code.append(contextVar);
                    code.append(".object.");
                    code.append(field.getName());
                    code.append(" = ");
                    code.append(contextVar);
                    code.append(".__");
                    code.append(field.getName());
                    code.append(";\n");
                }
            }
        }
        code.append(contextVar);
        code.append(".object.ejbActivate();\n");
    }
}
