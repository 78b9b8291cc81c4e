/*
 * Generates the Java source for one entity bean's EJB object wrapper class, along with the pieces
 * its home, local and remote wrappers and its CMP object wrapper depend on. The constructor
 * resolves the table name, data source, schema and CMP fields, parses the bean's class file for
 * bytecode checks, and for container persistence creates and registers the object wrapper.
 * compile() then builds the SQL generation context, writes the wrapper's fields and constructor
 * and the generated methods (loadState, saveState, reActivate, getPrimaryKey and others) into the
 * inherited buffer, and compiles the home and remote wrappers. The static generateFieldLoad and
 * appendResultGetter turn each CMP field into code that reads it from a ResultSet, recursing into
 * property and key fields. Relation field handlers run either in initFieldHandlers or, when queued
 * through addFieldHandler, at the very end of compile().
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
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
 * Holds the compile-time state for one entity bean, in either its local or its remote flavour. The
 * flavour is chosen by the constructor's local flag, which controls whether the generated code
 * calls the "Local" variants of connection, call and exception helpers.
 */
public class EntityBeanWrapperGenerator extends BeanRemoteWrapper
{
    /**
     * Kept as a ByteString, the type getMethodCode compares class-file method names against.
     */
    static final ByteString postCreateMethodName = new ByteString("ejbPostCreate");
    /**
     * Database schema of the bean's data source, fetched in the constructor. It stays null for
     * beans without container persistence. compile() throws a NullPointerException if it is still
     * null when container persistence is on.
     */
    public DatabaseSchema schema;

    /**
     * Created in compile() before any load code is generated, because generateFieldLoad emits
     * references to this wrapper's class name and generateLoadState passes its compilation field
     * along.
     */
    public EntityHomeWrapper homeWrapper;
    /**
     * Exists only for container-persisted beans. When it is null, getObjectClassName falls back to
     * the bean's own class name and compile() skips the object wrapper steps.
     */
    public EntityBeanSourceWriter objectWrapper;
    public EntityBeanDescriptor descriptor;

    /**
     * Set by compile() when the bean class has a public, non-abstract, non-static isModified()
     * returning boolean. The generated saveState then calls ejbStore only when isModified()
     * returns true.
     */
    public boolean hasIsModifiedMethod;

    /**
     * Used by compile() only when non-null. In that case the generated wrapper gets a lazily
     * created __remoteWrapper, and localWrapper is compiled together with it, so both must be set
     * together.
     */
    public LocalObjectGenerator remoteWrapper;
    public HomeInterfaceGenerator localWrapper;

    /**
     * Maps a field path to the name of a generated persistence-manager field. It is created on
     * first use by getPersistenceManagerField.
     */
    protected Map persistenceFieldNames;

    /**
     * Becomes true in compile() as soon as any CMP field has an object-relational mapping. It
     * affects the onlyPrimitives test and the transaction-scoped collection cleanup in saveState.
     */
    public boolean hasRelationFields;
    /**
     * Copied from the descriptor's exclusive-write-access flag. When true, the generated loadState
     * takes a connection per call and releases it in a finally block. When false, the wrapper
     * keeps a connection field that loadState fills and saveState reuses.
     */
    public boolean keepsConnection;
    /**
     * Fields whose relationship role and opposite role are both single-valued and have a relation.
     * The list stays null when no field qualifies, and then __updateOneToOneCore is not generated.
     */
    public List oneToOneFields;

    /**
     * True when the descriptor already had a table name on entry to the constructor, and false
     * when the name was derived there. The value is passed to container.resolveTable.
     */
    public boolean hasPrimaryKeyName;

    /**
     * Reader used once in the constructor to parse the bean class bytes into classFile.
     */
    public ClassFileCodec classFileReader;
    /**
     * Parsed bean class. It stays null when the class resource is missing or reading it fails;
     * getMethodCode then returns null, so both bytecode checks answer false.
     */
    public ClassFile classFile;

    /**
     * Array snapshot of the CMP fields, taken in the constructor after
     * descriptor.initializeFields. Both saveState generation and clearFieldHandlers iterate over
     * it.
     */
    public ContainerManagedField[] containerFields;

    /**
     * True only for CMP2 container persistence. Generated code then keeps dirty bits in
     * object.__dirty instead of in the wrapper's own int dirty field.
     */
    public boolean usesObjectDirtyFlag;
    
    /**
     * Set near the end of compile(), before the deferred field handlers run, so that those
     * handlers observe a finished wrapper.
     */
    public boolean generated;

    /**
     * Field handlers queued by addFieldHandler. compile() runs them in insertion order at its very
     * end, calling prepare() and then writeTail() only when prepare() returns true.
     */
    public List deferredFieldHandlers;

    // Lazily resolved class references
    static Class ejbLocalObjectArrayClass;
    /**
     * Each of these caches holds what classForName returned. For a "[L...;" name with array false,
     * that is the element class, not the array. For example, ejbObjectArrayClass ends up as
     * javax.ejb.EJBObject and stringArrayClass as java.lang.String. Each cache is filled on its
     * first use.
     */
    static Class ejbObjectArrayClass;
    static Class entityContextArrayClass;
    static Class resultSetArrayClass;
    static Class vectorArrayClass;
    static Class hashtableArrayClass;
    static Class propertiesArrayClass;
    static Class stringArrayClass;
    static Class dateArrayClass;
    static Class internetAddressArrayClass;
    static Class sqlDateArrayClass;
    static Class timestampArrayClass;
    static Class timeArrayClass;
    static Class bigDecimalArrayClass;
    static Class urlArrayClass;
    static Class blobArrayClass;
    static Class clobArrayClass;
    static Class localeArrayClass;
    static Class bigIntegerArrayClass;
    static Class integerArrayClass;
    static Class characterArrayClass;
    static Class shortArrayClass;
    static Class longArrayClass;
    static Class floatArrayClass;
    static Class doubleArrayClass;
    static Class byteArrayClass;
    static Class booleanArrayClass;
    /**
     * The two primitive caches are resolved with array true, so they hold byte[] and char[]
     * themselves.
     */
    static Class primitiveByteArrayClass;
    static Class primitiveCharArrayClass;
    static Class collectionArrayClass;
    static Class setArrayClass;

    /**
     * Returns true when the method's bytecode is at most one byte long. It returns false when
     * there is no parsed class file, no method with that name and descriptor, or no Code
     * attribute.
     */
    public boolean hasEmptyBody(ByteString nameAsByteString, ByteString bcDescriptor)
    {
        ByteString s = getMethodCode(nameAsByteString, bcDescriptor);
        if (s != null && s.length <= 1)
            return true;

        return false;
    }

    /**
     * Accepts exactly the six values 172 through 177 inclusive. The parameter is an int so that
     * callers can pass a code byte directly.
     */
    public static boolean isReturnOpcode(int s)
    {
        switch(s)
        {
        case 172:
        case 173:
        case 174:
        case 175:
        case 176:
        case 177:
            return true;

        default:
            return false;
        }
    }

    /**
     * True when the code is at most one byte, or when its first byte equals 180 and the byte at
     * position 3 is accepted by isReturnOpcode. As in hasEmptyBody, a missing class file or method
     * gives false.
     */
    public boolean isTrivialAccessor(ByteString nameAsByteString, ByteString bcDescriptor)
    {
        ByteString s = getMethodCode(nameAsByteString, bcDescriptor);
        if (s != null &&
            (
                (s.length <= 1) ||
                (
                 s.data[s.offset + 0] == 180 &&
                 isReturnOpcode(s.data[s.offset + 3])
                )
            )
        )
            return true;

        return false;
    }

    /**
     * Scans the parsed methods linearly and returns the code of the first one whose name and
     * descriptor both match. It returns null when classFile is null, when nothing matches, or when
     * the match has no Code attribute.
     */
    public ByteString getMethodCode(ByteString nameAsByteString, ByteString bcDescriptor)
    {
        if (classFile != null)
        {
            // The loop bound comes from methodCount, not from the array length, so only the first
            // methodCount entries are considered.
            for(int methods = 0; methods < classFile.methodCount; methods++)
            {
                MethodInfo mi = classFile.methods[methods];
                if (mi.name.equals(nameAsByteString) && mi.descriptor.equals(bcDescriptor))
                {
                    CodeAttribute ca = mi.getCodeAttribute();
                    return ca == null ? null : ca.getCode();
                }
            }
        }
        return null;
    }

    /**
     * Builds the bean's data source container from the descriptor and the application context, and
     * registers it with the shared container under the given generation context. A lookup failure
     * surfaces as a CompilationException carrying the original message.
     */
    public void compileStatements(ClassGenerationContext context) throws CompilationException
    {
        try
        {
            DataSourceConnectionContainer newContainer = descriptor.createDataSourceContainer(container.applicationContext);
            container.addTable(context, newContainer);
        }
        catch(InstantiationException ie)
        {
            throw new CompilationException("Error finding a suitable DataSource: " + ie.getMessage());
        }
    }

    public ExposableBeanDescriptor getBeanDescriptor()
    {
        return descriptor;
    }

    public EntityBeanDescriptor getEntityDescriptor()
    {
        return descriptor;
    }

    /**
     * Does nothing unless the bean uses container persistence. For each CMP field with a mapping,
     * it reuses the handler already stored on the mapping, or creates one the first time. It then
     * initializes the handler with the field and this generator, and writes its tail when
     * prepare() succeeds. Handlers remain on the mapping until clearFieldHandlers removes them.
     */
    public void initFieldHandlers() throws CompilationException
    {
        if (descriptor.isContainerPersistence())
        {
            for(Iterator i = descriptor.getCmpFieldNames().iterator(); i.hasNext(); )
            {
                ContainerManagedField field = (ContainerManagedField)i.next();
                // getOrMapping(false) serves as the existence test: fields without a mapping are
                // skipped. Later calls use true to fetch the same mapping.
                if ((field.getOrMapping(false)) == null)
                    continue;

                if (field.getOrMapping(true).relationEnd == null)
                {
                    field.getOrMapping(true).relationEnd = createFieldHandler(field, null);
                }

                field.getOrMapping(true).relationEnd.initialize
                    (field, this);

                if (field.getOrMapping(true).relationEnd.prepare())
                    field.getOrMapping(true).relationEnd.writeTail();
            }
        }
    }

    /**
     * The order of steps is fixed. CMP field setup and the SQL context come first, then the
     * isModified probe, then the home and object wrappers, and then method collection. After that
     * come the class text and the generated methods, IIOP registration, the home and remote
     * wrapper compiles, warnings for unresolved deployment tags, and finally the deferred field
     * handlers.
     */
    public void compile() throws CompilationException
    {
        if (descriptor.isContainerPersistence())
        {
            for(Iterator i = descriptor.getCmpFieldNames().iterator(); i.hasNext(); )
            {
                ContainerManagedField field = (ContainerManagedField)i.next();
                // Column names are made unique before the SQL context below is built, so every
                // statement generated afterwards uses the final names.
                field.makeDatabaseNameUnique(schema);

                if ((field.getOrMapping(false)) != null)
                    hasRelationFields = true;

                // A field counts as one-to-one only when it has a peer role, neither that role nor
                // its opposite is many-valued, and the peer role carries a relation.
                if (field.getPeerRole() != null &&
                    !field.getPeerRole().isMany() &&
                    !field.getPeerRole().getOtherRole().isMany() &&
                    field.getPeerRole().getRelation() != null)
                {
                    if (oneToOneFields == null)
                        oneToOneFields = new ArrayList();

                    oneToOneFields.add(field);
                }
            }

            // resolveTable and resolvePrimaryKey below both depend on the schema, so a missing
            // schema stops compilation here.
            if (schema == null)
                throw new NullPointerException("Schema was null");

            try
            {
                // This context is stored on the object wrapper and shared from then on.
                // compileStatements, generateLoadState, generateSaveState and
                // generateSubSelectLoads all read it through objectWrapper.sqlGenerator, so it
                // must exist before any of them run.
                objectWrapper.sqlGenerator = new ClassGenerationContext
                        (container.resolveTable(descriptor, hasPrimaryKeyName, schema, descriptor.getDataSourceName()),
                         descriptor.resolvePrimaryKey(container.applicationContext, schema),
                         descriptor.getCmpFieldNames(),
                         true,
                         this);


                objectWrapper.sqlGenerator.setContext(container.applicationContext, schema);

                objectWrapper.assignFieldTypes();
            }
            catch(InstantiationException e)
            {
                throw new CompilationException(e.getMessage());
            }


            // Registers the data source container under the freshly built context. It runs only on
            // the container persistence path.
            compileStatements(objectWrapper.sqlGenerator);
        }

        try
        {
            // getMethod finds only public methods, inherited ones included. When none exists, the
            // NoSuchMethodException is swallowed and hasIsModifiedMethod stays false.
            Method m = descriptor.getEjbClass().getMethod("isModified", ReflectionCodeUtils.EMPTY_CLASSES);
            if (Modifier.isPublic(m.getModifiers()) &&
                !Modifier.isAbstract(m.getModifiers()) &&
                !Modifier.isStatic(m.getModifiers()) &&
                m.getReturnType() == Boolean.TYPE)
            {
                hasIsModifiedMethod = true;

                // A qualifying isModified() that declares any checked exception aborts
                // compilation, because the generated saveState calls it without handling
                // exceptions.
                if(m.getExceptionTypes().length != 0)
                    throw new CompilationException("The isModified() method may not declare a throws clause");
            }
        }
        catch(NoSuchMethodException nsme)
        {
        }


        // Must come after the SQL setup above and before generateLoadState, which passes
        // homeWrapper.compilation to generateFieldLoad.
        homeWrapper = new EntityHomeWrapper(this);

        if (objectWrapper != null)
        {
            objectWrapper.setCmpFields(descriptor.getCmpFieldNames());
            objectWrapper.compile();
        }

        // Fails compilation when the descriptor names no primary key class.
        checkPrimaryKeyClass();

        collectMethods();

        if (remoteWrapper != null)
            remoteWrapper.collectMethods();

        // Starts the generated class. It extends EntityEJBObject, implements the target interface,
        // and holds the bean instance in a field named object, typed as the object wrapper class
        // or the bean class.
        buffer.append(
               "import java.sql.*;\n" +
               "import javax.transaction.*;\n" +
               "import com.dorbevel.server.*;\n" +
               "import javax.ejb.*;\n" +
               "import com.dorbevel.server.ejb.*;\n" +
               "\n" +
               "public class " + uniqueName + " extends com.dorbevel.server.ejb.EntityEJBObject implements " + targetClass.getName() + "\n" +
               "{\n" +
               getObjectClassName() + " object;\n"
        );

        // The validityCheck field is emitted only when a positive validity timeout is set;
        // loadState then stamps it on every load.
        if (descriptor.getValidityTimeout() > 0)
            buffer.append("long validityCheck;\n");

        // The wrapper's own dirty bits are needed only when something tracks changes, and only
        // when the bits are not already kept on the object as with CMP2.
        if ((descriptor.isContainerPersistence() || hasIsModifiedMethod) && !usesObjectDirtyFlag)
            buffer.append("int dirty;\n");

        // Matches loadState and saveState. Without kept connections, the connection taken outside
        // a transaction is parked in this field between load and store.
        if (descriptor.isContainerPersistence() && !keepsConnection)
            buffer.append("DataSourceConnection connection;\n");

        // A compound key without a single key field or key object is stored as one __name field
        // per key property. For example, properties id and region give "int __id;" and "String
        // __region;". Every other case stores a single primaryKey field.
        if (descriptor.isContainerPersistence() &&
            descriptor.getPrimaryKeyField() == null &&
            !descriptor.isPrimaryKeyObject())
        {
            for(Iterator i = descriptor.getManagedField().getPropertyFields().iterator();
                i.hasNext(); )
            {
                ContainerManagedField field = (ContainerManagedField)i.next();
                if (descriptor.isPrimaryKeyObject() && field.getName().startsWith("<"))
                    continue;

                buffer.append(ReflectionCodeUtils.typeName(field.getType(), 0) + " __" + field.getName() + ";\n");
            }
        }
        else
            buffer.append((descriptor.isPrimaryKeyObject() ? descriptor.getManagedField().getType().getName() : descriptor.getPrimaryKeyClassName()) + " primaryKey;\n");

        // Points to another live wrapper for the same key. reActivate sets it and delegates
        // through it instead of binding a bean instance here.
        buffer.append(getClassName() + " trail;\n");

        if (descriptor.isIiopAccessable())
            addCorbaReferenceCache(buffer);

        // The remote wrapper object is created on the first __getRemoteObject() call and then
        // reused for the life of this wrapper.
        if (remoteWrapper != null)
        {
            buffer.append(
                remoteWrapper.getClassName() + " __remoteWrapper;\n" +
                "\n" +
                "public javax.ejb.EJBObject __getRemoteObject()\n" +
                "{\n" +
                "if(this.__remoteWrapper == null)\n" +
                "\tthis.__remoteWrapper = new " + remoteWrapper.getClassName() + "(this);\n" +
                "\n" +
                "return __remoteWrapper;\n" +
                "}\n" +
                "\n"
            );
        }

        // The generated constructor always stores the context. Only when init is true does it also
        // register this wrapper on the context and take the bean instance from it.
        buffer.append(
            "\npublic " + uniqueName + "(DorbevelEntityContext context, boolean init)" + "\n" + "{" + "\n" +
            "this.context = context;\n" +
            "if(init)\n" +
            "{\n" +
            "context.wrapper = this;\n" +
            "this.object = (" + getObjectClassName() + ")context.object;\n" +
            "}\n" +
            "}\n"
        );

        appendEntries();

        // Each generator appends one method to the buffer. The order only fixes the method order
        // in the emitted source.
        generateLoadState();
        generateSaveState();
        generateGetTrail();
        generateReActivate();
        generateGetPrimaryKey();
        generateIsIdentical();
        generateIsRecursive();
        generateSetEntityBean();
        generateGetEntityBean();

        // __updateOneToOneCore is emitted only if compile() found at least one one-to-one field.
        if (oneToOneFields != null)
            generateUpdateOneToOne();

        // Registers this generator's class with the container before the IIOP checks and the
        // compiles of the home and remote wrappers below.
        container.addClassFile(this);

        if (descriptor.isIiopAccessable())
        {
            // IIOP access requires a remote interface. When present, the home and remote interface
            // names are registered, together with either this wrapper and its home wrapper or the
            // local and remote wrapper classes.
            if (descriptor.getRemote() == null)
                throw new CompilationException(
                    "Bean '" + descriptor.getName() + "' was marked as iiop-accessable, but it does not define a remote interface");

            container.addIiopHome(descriptor.getHomeName());
            container.addIiopHome(descriptor.getRemoteName());
            if (descriptor.getLocalRemote() == null)
            {
                container.addIiopHome(homeWrapper.getClassName());
                container.addIiopHome(getClassName());
            }
            else
            {
                container.addIiopHome(localWrapper.getClassName());
                container.addIiopHome(remoteWrapper.getClassName());
            }
        }

        // The class body's closing brace is appended only after this call, so anything written to
        // this buffer during the home compile still falls inside the class.
        homeWrapper.compile();

        buffer.append("}\n");

        if (remoteWrapper != null)
        {
            remoteWrapper.compile();
            localWrapper.compile();
        }

        // Every finder-method entry that no compiled method resolved is reported to both the
        // application log and the console. For example: WARNING: Unused <finder-method> tag found
        // in <entity-deployment> 'Account', method name 'findByOwner(java.lang.String)'. A missing
        // method descriptor or name prints as '*', and missing parameters leave off the
        // parentheses.
        List finderMethods = descriptor.getFinderMethods();
        for(int i = 0; i < finderMethods.size(); ++i)
        {
            FinderMethodDescriptor fmd = (FinderMethodDescriptor)finderMethods.get(i);
            if (fmd.isResolved() == false)
            {
                MethodDescriptor mDescr = fmd.getMethodDescriptor();
                StringBuffer warning = new StringBuffer("WARNING: Unused <finder-method> tag found in <entity-deployment> '");
                warning.append(descriptor.getName()).append("', method name '");
                warning.append(mDescr == null ? "*" : (mDescr.getName() == null ? "*" : mDescr.getName()));
                if (mDescr == null || mDescr.getParams() == null) warning.append('\'');
                else
                {
                    warning.append('(');
                    for(int j = 0; j < mDescr.getParams().length; ++j)
                    {
                        if (j > 0) warning.append(", ");
                        warning.append(mDescr.getParams()[j]);
                    }
                    warning.append(")'");
                }
                container.getApplicationContext().getApplication().log(warning.toString());
                container.getApplicationContext().getApplication().logToConsole(warning.toString());
            }
        }

        // Same reporting for query entries, with the message naming <query> and <entity> instead.
        List queries = descriptor.getQueries();
        for(int i = 0; i < queries.size(); ++i)
        {
            QueryDescriptor fmd = (QueryDescriptor)queries.get(i);
            if (fmd.isResolved() == false)
            {
                MethodDescriptor mDescr = fmd.getMethodDescriptor();
                StringBuffer warning = new StringBuffer("WARNING: Unused <query> tag found in <entity> '");
                warning.append(descriptor.getName()).append("', method name '");
                warning.append(mDescr == null ? "*" : (mDescr.getName() == null ? "*" : mDescr.getName()));
                if (mDescr == null || mDescr.getParams() == null) warning.append('\'');
                else
                {
                    warning.append('(');
                    for(int j = 0; j < mDescr.getParams().length; ++j)
                    {
                        if (j > 0) warning.append(", ");
                        warning.append(mDescr.getParams()[j]);
                    }
                    warning.append(")'");
                }
                container.getApplicationContext().getApplication().log(warning.toString());
                container.getApplicationContext().getApplication().logToConsole(warning.toString());
            }
        }
        
        // Set before the deferred handlers run, so they can tell that the wrapper has been fully
        // generated.
        generated = true;

        if (deferredFieldHandlers != null)
        {
            // The list size is re-read on every pass, so handlers added while this loop runs are
            // processed as well.
            for(int i = 0; i < deferredFieldHandlers.size(); i++)
            {
                ContainerBeanWriter writer = (ContainerBeanWriter)deferredFieldHandlers.get(i);
                if (writer.prepare())
                    writer.writeTail();
            }
        }
    }

    /**
     * Delegates to createMethodWrapper with the inherited local flag of this wrapper.
     */
    public MethodGenerator wrapMethod(Method method)
    throws CompilationException
    {
        return createMethodWrapper(method, local);
    }

    /**
     * Resolves EJBLocalObject or EJBObject, depending on local, and compares it with the method's
     * declaring class. Of methods declared there, only a parameterless remove() is wrapped, by an
     * EntityRemoveGenerator. Any other such method yields null. Methods from any other declaring
     * class get an EntityMethodGenerator. Either way, the wrapper is compiled before it is
     * returned.
     */
    public MethodGenerator createMethodWrapper(Method m, boolean local) throws CompilationException
    {
        Class declaringClass = m.getDeclaringClass();

        Class c;
        if (local)
        {
            c = ejbLocalObjectArrayClass;
            if (c == null)
            {
                c = classForName("[Ljavax.ejb.EJBLocalObject;", false);
                ejbLocalObjectArrayClass = c;
            }
        }
        else
        {
            c = ejbObjectArrayClass;
            if (c == null)
            {
                c = classForName("[Ljavax.ejb.EJBObject;", false);
                ejbObjectArrayClass = c;
            }
        }
        if (declaringClass == c)
        {
            if (m.getName().equals("remove") &&
                m.getParameterTypes().length == 0)
            {
                MethodGenerator wrapper = new EntityRemoveGenerator(this, m, local);

                wrapper.compile();

                return wrapper;
            }

            return null;
        }
        else
        {
            MethodGenerator wrapper = new EntityMethodGenerator(this, m, m.getName(), local);

            wrapper.compile();

            return wrapper;
        }
    }

    /**
     * Emits loadState(transaction). For container persistence, it resets the dirty bits, obtains a
     * connection, binds the key into the select statement, throws NoSuchEntityException when no
     * row comes back, assigns each CMP field from the row, and runs any sub-selects. In every case
     * it ends by calling object.ejbLoad().
     */
    public void generateLoadState() throws CompilationException
    {
        if (descriptor.isContainerPersistence())
            buffer.append("// " + objectWrapper.sqlGenerator.getSelectStatement(true) + '\n');

        buffer.append("public void loadState(ApplicationServerTransaction transaction) throws SQLException, ClassNotFoundException, java.io.IOException\n" +
            "{\n");

        // The timeout is appended as a long literal. For example, a timeout of 5000 yields
        // "this.validityCheck = getCurrentTime() + 5000l;".
        if (descriptor.getValidityTimeout() > 0)
            buffer.append("this.validityCheck = getCurrentTime() + " + descriptor.getValidityTimeout() + "l;\n");

        // The dirty bits are cleared before loading, since freshly read state matches the
        // database.
        if (descriptor.isContainerPersistence())
        {
            if (usesObjectDirtyFlag)
                buffer.append("object.__dirty = 0;\n");
            else
                buffer.append("dirty = 0;\n");

            // With kept connections, the connection lives in a local variable and the whole load
            // runs inside a try whose finally block is emitted further down.
            if (keepsConnection)
            {
                buffer.append("DataSourceConnection connection = transaction == null ? context.home.dataSourceContainer.get" +
                    (local ? "Local" : "") + "Connection() : transaction.get" + (local ? "Local" : "") + "Connection(context.home.dataSourceContainer);\n" +
                    "try\n" +
                    "{\n"
                );
            }
            else
            {
                // Without kept connections, a connection taken outside a transaction is also
                // stored in this.connection. The generated saveState reuses it for non-exclusive
                // beans, and the no-row path clears it.
                buffer.append(
                    "DataSourceConnection connection;\n" +
                    "\n" +
                    "if(transaction == null)\n" +
                    "{\n" +
                    "connection = this.connection = context.home.dataSourceContainer.get" + (local ? "Local" : "") + "Connection();\n" +
                    "}\n" +
                    "else\n" +
                    "{\n" +
                    "connection = transaction.get" + (local ? "Local" : "") + "Connection(context.home.dataSourceContainer);\n" +
                    "}\n" +
                    "\n"
                );
            }

            buffer.append("PreparedStatement statement = connection.getCustomStatement(\"" +
                objectWrapper.sqlGenerator.getSelectStatement(true, true) + "\");\n");

            // This name table tracks the statement parameters bound to the key. The result-set
            // columns get a fresh table further down.
            NameTable nt = new NameTable();

            // A compound key binds each generated __name field in turn. Otherwise, this.primaryKey
            // is converted from the key class to the managed field's type and bound as one value.
            if (descriptor.getPrimaryKeyField() == null && !descriptor.isPrimaryKeyObject())
            {
                for(Iterator i = descriptor.getManagedField().getPropertyFields().iterator(); i.hasNext(); )
                {
                    ContainerManagedField field = (ContainerManagedField)i.next();
                    objectWrapper.sqlGenerator.appendFieldBinding(buffer,
                        false,
                        "statement",
                        field.getType(),
                        nt,
                        "__" + field.getName(),
                        field,
                        "context", true);
                }
            }
            else
            {
                objectWrapper.sqlGenerator.appendFieldBinding(buffer,
                    false,
                    "statement",
                    descriptor.getManagedField().getType(),
                    nt,
                    ReflectionCodeUtils.convertExpression("this.primaryKey",
                                                          descriptor.getPrimaryKeyClass(),
                                                          descriptor.getManagedField().getType()),
                    descriptor.getManagedField(),
                    "context", true);
            }

            // When the key matches no row, the generated code closes the set and releases the
            // connection only if no transaction owns it, then reports the key through
            // NoSuchEntityException.
            buffer.append(
                "ResultSet set = statement.executeQuery();\n" +
                "if(!set.next())\n" +
                "{\n" +
                "set.close();\n" +
                "if(transaction == null)\n" +
                "{\n" +
                "connection.release();\n" +
                "}\n" +
                "connection = null;\n"
            );

            if (!descriptor.isExclusiveWriteAccess())
                buffer.append("this.connection = null;\n");

            buffer.append(
                "throw new javax.ejb.NoSuchEntityException(String.valueOf(this.getPrimaryKey()));\n" +
                "}\n" +
                "\n"
            );

            // A new table is started so that column positions for the result set are counted
            // independently of the parameter bindings above.
            nt = new NameTable();

            boolean hasSubSelects = false;

            for(Iterator i = descriptor.getCmpFieldNames().iterator(); i.hasNext(); )
            {
                ContainerManagedField field = (ContainerManagedField)i.next();

                // Fields of persistence type 10 cannot be read from the main row when the schema
                // lacks select-source support. They are skipped here and loaded by separate
                // queries once the set is closed.
                if (field.getPersistenceType() == 10 &&
                    !getSchema().isSupportsSelectSources())
                 {
                     hasSubSelects = true;
                     continue;
                 }

                generateFieldLoad(
                    "this.object." + field.getName(),
                    buffer,
                    false,
                    "set",
                    field,
                    nt,
                    homeWrapper.compilation,
                    "context",
                    null);
            }

            buffer.append("set.close();\n");

            // The sub-select loads bind the key from this.primaryKey and write into this.object
            // fields. They run on the same connection variable, before it is released.
            if (hasSubSelects)
                generateSubSelectLoads(buffer,
                                       descriptor.getCmpFieldNames(),
                                       "this.object.",
                                       "context",
                                       "this.primaryKey",
                                       false);

            // Closes the try opened for kept connections. The connection is released only when no
            // transaction owns it, whether the load succeeded or threw.
            if (keepsConnection)
            {
                buffer.append(
                    "}\n" +
                    "finally\n" +
                    "{\n" +
                    "if(transaction == null && connection != null)\n" +
                    "{\n" +
                    "connection.release();\n" +
                    "}\n" +
                    "connection = null;\n" +
                    "}\n"
                );
            }
        }

        // Calls ejbLoad only after every persisted field is assigned, so the bean sees the loaded
        // state.
        buffer.append(
            "object.ejbLoad();\n" +
            "}\n" +
            "\n"
        );
    }

    /**
     * Convenience overload that reads columns by position, not by label.
     */
    public static void generateFieldLoad(String target,
        ByteString out,
        boolean thisObject,
        String rsName,
        ContainerManagedField field,
        NameTable nt,
        EntityBeanWrapperGenerator compilation,
        String contextVar,
        ContainerBeanWriter writer)
    throws CompilationException
    {
        generateFieldLoad(target, out, thisObject, rsName, field, nt, compilation, contextVar, false, writer);
    }

    /**
     * Emits code that assigns one field's value from the result set named rsName to target. Which
     * form is emitted depends on the field's persistence manager or persistence type. Property,
     * key and reference fields recurse, sharing nt so that column positions keep counting across
     * the nested fields. thisObject and contextVar select where the generated code finds the home.
     */
    public static void generateFieldLoad(String target,
        ByteString out,
        boolean thisObject,
        String rsName,
        ContainerManagedField field,
        NameTable nt,
        EntityBeanWrapperGenerator compilation,
        String contextVar,
        boolean useColumnLabel,
        ContainerBeanWriter writer)
    throws CompilationException
    {
        Class type = field.getType();

        Class c = entityContextArrayClass;
        if (c == null)
        {
            c = classForName("[Ljavax.ejb.EntityContext;", false);
            entityContextArrayClass = c;
        }
        // c is the EntityContext class itself, so fields of that type emit nothing and are left
        // for the container to fill.
        if (type == c) return;

        // A custom persistence manager is read through a static field of the home wrapper class,
        // named by getPersistenceManagerField. The manager's declared column names are then
        // interned into nt, so they are counted in the same table as the other columns.
        if (field.getPersistenceManager() != null)
        {
            Class t = field.getType();
            DependentCompiler pClass =
                compilation.container.findDependent(t.getName());
            String typeName = (pClass == null ? ReflectionCodeUtils.typeName(t, 0) : pClass.getClassName());
            String fieldName = compilation.getPersistenceManagerField(field.getPath());
            if (t.isPrimitive())
            {
                // Use the persistence manager's primitive getter when it returns a matching type
                boolean usePrimitive = false;
                try
                {
                    Class pmClass = field.getPersistenceManager().getClass();
                    Class c2 = resultSetArrayClass;
                    if (c2 == null)
                    {
                        c2 = classForName("[Ljava.sql.ResultSet;", false);
                        resultSetArrayClass = c2;
                    }
                    // For a primitive field, the manager's getPrimitive(ResultSet) is used only
                    // when its return type is assignable to the field type. With primitives, that
                    // means exactly the same type. A missing method leaves usePrimitive false.
                    usePrimitive = t.isAssignableFrom(pmClass.getMethod("getPrimitive", new Class[] { c2 }).getReturnType());
                }
                catch(NoSuchMethodException nsme)
                {
                }

                if( usePrimitive )
                {
                    out.append(

                        target + " = (" + typeName + ')' +
                        compilation.homeWrapper.getClassName() + '.' + fieldName + ".getPrimitive(" + rsName + ");\n");
                }
                else
                if (t == boolean.class)
                {
                    out.append(
                        target + " = ((Boolean)" +
                        compilation.homeWrapper.getClassName() + '.' + fieldName + ".get(" + rsName + ")).booleanValue();\n");
                }
                else if (t == byte.class)
                {
                    out.append(
                        target + " = ((Byte)" +
                        compilation.homeWrapper.getClassName() + '.' + fieldName + ".get(" + rsName + ")).byteValue();\n");
                }
                else if (t == short.class)
                {
                    out.append(
                        target + " = ((Short)" +
                        compilation.homeWrapper.getClassName() + '.' + fieldName + ".get(" + rsName + ")).shortValue();\n");
                }
                else if (t == char.class)
                {
                    out.append(
                        target + " = ((Character)" +
                        compilation.homeWrapper.getClassName() + '.' + fieldName + ".get(" + rsName + ")).charValue();\n");
                }
                else if (t == int.class)
                {
                    out.append(
                        target + " = ((Integer)" +
                        compilation.homeWrapper.getClassName() + '.' + fieldName + ".get(" + rsName + ")).intValue();\n");
                }
                else if (t == float.class)
                {
                    out.append(
                        target + " = ((Float)" +
                        compilation.homeWrapper.getClassName() + '.' + fieldName + ".get(" + rsName + ")).floatValue();\n");
                }
                else if (t == long.class)
                {
                    out.append(
                        target + " = ((Long)" +
                        compilation.homeWrapper.getClassName() + '.' + fieldName + ".get(" + rsName + ")).longValue();\n");
                }
                else if (t == double.class)
                {
                    out.append(
                        target + " = ((Double)" +
                        compilation.homeWrapper.getClassName() + '.' + fieldName + ".get(" + rsName + ")).doubleValue();\n");
                }
                else
                    throw new InternalError("Unsupported type: " + t);
            }
            else
            {
                // A reference-typed field is cast to the dependent class name when one exists, and
                // to the field's own type otherwise.
                out.append(
                    target + " = (" + typeName + ')' +
                    compilation.homeWrapper.getClassName() + '.' + fieldName + ".get(" + rsName + ");\n");
            }

            Iterator names = (field.getPersistenceManager().getColumns() == null ? null : field.getPersistenceManager().getColumns().keySet().iterator());
            while (names != null && names.hasNext())
            {
                nt.internName((String)names.next(), 1);
            }

            return;
        }

        try
        {
            // Persistence types -1 and 9 emit no code at all.
            switch(field.getPersistenceType())
            {
                case -1:
                case 9:
                    return;

                // A direct column is read by a typed getter. The argument is either the position
                // nt assigns to the column name, or, with useColumnLabel, the quoted column name
                // itself, such as set.getInt("AGE").
                case 1:
                    out.append(target);
                    out.append(" = ");

                    int index = nt.internName(field.getDatabaseName(), 1);
                        appendResultGetter(out,
                            thisObject,
                            rsName,
                            field,
                            (useColumnLabel ? '\"' + field.getDatabaseName() + '\"' : String.valueOf(index)),
                            field.getType());

                    out.append(";\n");
                    return;

                // Builds a new instance of the field's type, or its dependent class, and fills
                // each property through its setter. Each property is loaded into its own uniquely
                // numbered temporary variable, inside a block so that those names stay local.
                case 2:
                    Iterator i = field.getPropertyFields().iterator();

                    Class t = field.getType();
                    DependentCompiler pClass =
                        compilation.container.findDependent(t.getName());
                    String typeName = (pClass == null ? t.getName() : pClass.getClassName());

                    out.append(
                        "{\n" +
                        target + " = new " + typeName + "();\n"
                    );

                    while(i.hasNext())
                    {
                        ContainerManagedField property = (ContainerManagedField)i.next();

                        boolean propertyWritten = false;
                        // The property named after the writer's relation is not read from the row.
                        // It receives this context's EJB object, cast to the property type.
                        if (writer != null && writer.mapping.relationshipRole != null &&
                            writer.mapping.relationshipRole.getRelation() != null &&
                            property.getName().equals(writer.mapping.relationshipRole.getRelation().getName()))
                        {
                            out.append(
                                target + '.' + property.getPropertyDescriptor().getWriteMethod().getName() +
                                "((" + property.getType().getName() + ')' + contextVar + ".getEJBObject());\n"
                            );
                            propertyWritten = true;
                        }
                        if (!propertyWritten)
                        {
                            String propertyVar = "__propertyTemp" + ClassMethodBinder.nextSerial();

                            out.append(
                                property.getType().getName() + ' ' + propertyVar + ";\n"
                            );

                            generateFieldLoad(propertyVar,
                                out,
                                thisObject,
                                rsName,
                                property,
                                nt,
                                compilation,
                                contextVar,
                                null);

                            out.append(
                                target + '.' + property.getPropertyDescriptor().getWriteMethod().getName() +
                                '(' + propertyVar + ");\n"
                            );
                        }
                    }

                    out.append("}\n\n");

                    return;

                // Same shape as the case above, but each property value is assigned straight to
                // the public field instead of through a setter.
                case 3:
                    i = field.getPropertyFields().iterator();

                    pClass =
                        compilation.container.findDependent(field.getType().getName());
                    typeName = (pClass == null ? field.getType().getName() : pClass.getClassName());

                    out.append(
                        "{\n" +
                        target + " = new " + typeName + "();\n");

                    while(i.hasNext())
                    {
                        String propertyVar = "__fieldTemp" + ClassMethodBinder.nextSerial();

                        ContainerManagedField property = (ContainerManagedField)i.next();

                        out.append(
                            property.getType().getName() + ' ' + propertyVar + ";\n"
                        );

                        generateFieldLoad(propertyVar,
                            out,
                            thisObject,
                            rsName,
                            property,
                            nt,
                            compilation,
                            contextVar,
                            null);

                        out.append(
                            target + '.' + property.getFieldDescriptor().getName() + " = " + propertyVar + ";\n"
                        );
                    }

                    out.append("}\n\n");

                    return;

                // Loads a reference to another entity. The entity's key is read into a temporary
                // variable, and a lazy instance is obtained from that entity's home when the key
                // is set; otherwise the target becomes null.
                case 4:
                case 10:
        BeanDescriptor aExpensiveLookup =
            compilation.container.getApplicationContext().findBeanDescriptor(field.getEjbReferenceHome());
        // When the named home does not lead to an entity bean, the reference is cleared and
        // resolved again. If that also fails, the field is generated again without the reference
        // and the switch is left.
        if (!(aExpensiveLookup instanceof EntityBeanDescriptor))
        {
            // Not an entity bean: clear the reference and try to resolve it again
            field.setEjbReferenceHome(null);
            if (field.resolveEntityReference(compilation.container.getApplicationContext()) == false)
            {
                // Unresolvable: load the field again without the reference
                generateFieldLoad(target, out, thisObject, rsName, field, nt, compilation, contextVar, useColumnLabel, writer);
                break;
            }
            aExpensiveLookup = compilation.context.findBeanDescriptor(field.getEjbReferenceHome());
        }
        EntityBeanDescriptor ebd = (EntityBeanDescriptor)aExpensiveLookup;

        // The field's type must be exactly the local or the remote interface of the referenced
        // entity. Any other type fails compilation, naming the field and the entity.
        if (field.getType() != ebd.getLocalRemote() &&
            field.getType() != ebd.getRemote())
            throw new CompilationException(
                field.getName() + " cannot be an EJB reference to entity '" +
                ebd.getName() +
                "', it's type must be either a local or remote interface of that entity, not: '" +
                field.getType().getName() + '\'');

        boolean localRef = false;
        if (field.getType() == ebd.getLocalRemote()) localRef = true;

                    ebd.getFindByPrimaryKeyMethod(localRef);

                    // When the referenced entity has no single key field, the load is wrapped in a
                    // try whose NullPointerException handler, emitted further down, sets the
                    // target to null.
                    if (ebd.getPrimaryKeyField() == null)
                    {
                        out.append("try\n{\n");
                    }

                    // The key variable is declared with its type's default literal and then filled
                    // by recursively loading the reference's key field.
                    Class primaryKeyClass = ebd.getManagedField().getType();
                    String primaryKeyVar = "primaryKey" + ClassMethodBinder.nextSerial();

                    out.append(
                        primaryKeyClass.getName() + ' ' + primaryKeyVar + " = " + ReflectionCodeUtils.defaultValueLiteral(primaryKeyClass) + ";\n"
                    );

                    ContainerManagedField primaryKeyField = field.getEjbReferenceField();

                    generateFieldLoad(primaryKeyVar,
                        out,
                        thisObject,
                        rsName,
                        primaryKeyField,
                        nt,
                        compilation,
                        contextVar,
                        null);

                    // A missing key is detected through wasNull() for a primitive key when the
                    // application descriptor is not signed. In every other case the key is
                    // compared with its type's default literal.
                    if (primaryKeyClass.isPrimitive() && !compilation.getCompilerContext().getAppDescriptor().isSigned())
                    {
                        out.append("if(!" + rsName + ".wasNull()");
                    }
                    else
                    {
                        out.append("if(" + primaryKeyVar + " != " + ReflectionCodeUtils.defaultValueLiteral(primaryKeyClass));
                    }

                    // When the key field is a composite of type 3, its first property is tested as
                    // well and joined with &&, using the same wasNull or default-literal rule.
                    if (primaryKeyField.getPersistenceType() == 3 &&
                        !primaryKeyField.getPropertyFields().isEmpty())
                    {
                        primaryKeyField =
                            (ContainerManagedField)primaryKeyField.getPropertyFields().iterator().next();

                        if (primaryKeyField.getType().isPrimitive() && !compilation.getCompilerContext().getAppDescriptor().isSigned())
                        {
                            out.append(
                                " && !" + rsName + ".wasNull()"
                            );
                        }
                        else
                        {
                            out.append(
                                " && " + primaryKeyVar + '.' + primaryKeyField.getName() +
                                " != " + ReflectionCodeUtils.defaultValueLiteral(primaryKeyField.getType())
                            );
                        }
                    }

                    out.append(
                        ")\n"+
                        "{\n" +
                        target
                    );

                    out.append(
                        " = (" + ReflectionCodeUtils.typeName(field.getType(), 0) + ')'
                    );

                    Class localObjectClass = ejbLocalObjectArrayClass;
                    if (localObjectClass == null)
                    {
                        localObjectClass = classForName("[Ljavax.ejb.EJBLocalObject;", false);
                        ejbLocalObjectArrayClass = localObjectClass;
                    }

                    // The home is reached through this, this.context.home or contextVar.home,
                    // depending on thisObject and contextVar. The boolean argument is true when
                    // the field type is a subtype of EJBLocalObject. The key is converted to the
                    // referenced entity's key class before getLazyInstance.
                    out.append(
                            "((com.dorbevel.server.ejb.EntityContainer)" +
                            (thisObject ? "this." : contextVar == null ? "this.context.home." : contextVar + ".home.") +
                            "getHome(\"" + field.getEjbReferenceHome() + "\", " +
                            localObjectClass.isAssignableFrom(field.getType()) + "))" +
                        ".getLazyInstance(" + ReflectionCodeUtils.convertExpression(primaryKeyVar, primaryKeyClass, ebd.getPrimaryKeyClass()) + ");\n"
                    );

                    out.append(
                        "}\n" +
                        "else\n" +
                        "{\n" +
                        target + " = null;\n" +
                        "}\n"
                    );

                    if (ebd.getPrimaryKeyField() == null)
                    {
                        out.append(
                            "}\n" +
                            "catch(NullPointerException t)\n"
                        );

                        out.append(
                            "{\n" +
                            target + " = null;\n" +
                            "}\n" +
                            "\n"
                        );
                    }

                    return;

                // Array fields are filled from a temporary ORList built over the mapping, copied
                // into a new array of the element type with the list's size.
                case 5:
                {
                    if (field.getType().isArray())
                    {
                        out.append(
                            "{\n" +
                            "ORList __theList = new " + field.getOrMapping(true).getDescription() + "(context);\n" +
                            target + " = (" + ReflectionCodeUtils.typeName(field.getType(), 0) + ")__theList.toArray(new " +
                            ReflectionCodeUtils.typeName(field.getType(), -1) + "[__theList.size()]);\n" +
                            "}\n" +
                            "\n"
                        );
                    }
                    else
                    {
                        Class c2 = field.getType();
                        Class c3 = vectorArrayClass;
                        if (c3 == null) { c3 = classForName("[Ljava.util.Vector;", false); vectorArrayClass = c3; }
                        // A field typed exactly as Vector gets the mapping wrapped in an ORVector.
                        // Any other type is assigned the mapping instance directly.
                        if (c2 == c3)
                        {
                            out.append(
                                target + " = new ORVector(new " + field.getOrMapping(true).getDescription() + '(' + contextVar + "));\n"
                            );
                        }
                        else
                        {
                            out.append(
                                target + " = new " + field.getOrMapping(true).getDescription() + '(' + contextVar + ");\n"
                            );
                        }
                    }

                    return;
                }

                case 6:
                {
                    Class c2 = field.getType();
                    Class c3 = hashtableArrayClass;
                    if (c3 == null) { c3 = classForName("[Ljava.util.Hashtable;", false); hashtableArrayClass = c3; }
                    // Hashtable and Properties fields get the mapping wrapped in ORHashtable and
                    // ORProperties respectively. Other map-like types get the mapping directly.
                    if (c2 == c3)
                    {
                        out.append(
                            target + " = new ORHashtable(new " + field.getOrMapping(true).getDescription() + '(' + contextVar + "));\n"
                        );
                    }
                    else
                    {
                        c2 = field.getType();
                        c3 = propertiesArrayClass;
                        if (c3 == null) { c3 = classForName("[Ljava.util.Properties;", false); propertiesArrayClass = c3; }
                        if (c2 == c3)
                        {
                            out.append(
                                target + " = new ORProperties(new " + field.getOrMapping(true).getDescription() + '(' + contextVar + "));\n"
                            );
                        }
                        else
                        {
                            out.append(
                                target + " = new " + field.getOrMapping(true).getDescription() + '(' + contextVar + ");\n"
                            );
                        }
                    }

                    return;
                }

                case 7:
                {
                    out.append(
                        target + " = new " + field.getOrMapping(true).getDescription() + '(' + contextVar + ");\n"
                    );
                    return;
                }


                case 8:
                {
                    out.append(
                        target + " = new " + field.getOrMapping(true).getDescription() + '(' + contextVar + ");\n"
                    );
                    return;
                }

                default:
                    throw new CompilationException("Unknown persistence mode: " + field.getPersistenceType());
            }
        }
        catch(InstantiationException ie)
        {
            throw new CompilationException(ie.getMessage());
        }
    }

    /**
     * Emits a read expression in one of two shapes. Plain getters are written open, as in
     * "set.getInt(", and completed at the end with varName and ")". Converting helpers are written
     * whole and set wasComplete. For example, an int with varName "3" gives "set.getInt(3)", and a
     * java.util.Date gives a toDate wrapper around set.getTimestamp(3). Types matched by none of
     * the checks are deserialized from the column's binary stream.
     */
    public static void appendResultGetter(ByteString out,
        boolean thisObject,
        String rsName,
        ContainerManagedField field,
        String varName,
        Class fieldType)
    {
        boolean wasComplete = false;
        if (fieldType == int.class)
            out.append(rsName + ".getInt(");
        else if (fieldType == char.class)
        {
            out.append("com.dorbevel.server.ejb.EJBUtils.getChar(" + rsName + ", " + varName + ')');
            wasComplete = true;
        }
        else if (fieldType == short.class)
            out.append(rsName + ".getShort(");
        else if (fieldType == long.class)
            out.append(rsName + ".getLong(");
        else if (fieldType == float.class)
            out.append(rsName + ".getFloat(");
        else if (fieldType == double.class)
            out.append(rsName + ".getDouble(");
        else if (fieldType == byte.class)
            out.append(rsName + ".getByte(");
        else if (fieldType == boolean.class)
            out.append(rsName + ".getBoolean(");
        else
        {
            // Each comparison uses the cached element class, for example String, so the test
            // matches the field type itself.
            Class c = stringArrayClass;
            if (c == null) { c = classForName("[Ljava.lang.String;", false); stringArrayClass = c; }
            if (fieldType == c) out.append(rsName + ".getString(");
            else
            {
                c = dateArrayClass;
                if (c == null) { c = classForName("[Ljava.util.Date;", false); dateArrayClass = c; }
                if (fieldType == c)
                {
                    out.append(
                        "com.norradex.util.ObjectUtils.toDate(" + rsName + ".getTimestamp(" + varName + "))"
                    );
                    wasComplete = true;
                }
                else
                {
                    c = internetAddressArrayClass;
                    if (c == null) { c = classForName("[Ljavax.mail.internet.InternetAddress;", false); internetAddressArrayClass = c; }
                    if (fieldType == c)
                    {
                        out.append(
                            "com.norradex.util.ObjectUtils.toInternetAddress(" + rsName + ".getString(" + varName + "))"
                        );
                        wasComplete = true;
                    }
                    else
                    {
                        c = sqlDateArrayClass;
                        if (c == null) { c = classForName("[Ljava.sql.Date;", false); sqlDateArrayClass = c; }
                        if (fieldType == c)
                            out.append(rsName + ".getDate(");
                        else
                        {
                            c = timestampArrayClass;
                            if (c == null) { c = classForName("[Ljava.sql.Timestamp;", false); timestampArrayClass = c; }
                            if (fieldType == c)
                                out.append(rsName + ".getTimestamp(");
                            else
                            {
                                c = timeArrayClass;
                                if (c == null) { c = classForName("[Ljava.sql.Time;", false); timeArrayClass = c; }
                                if (fieldType == c)
                                    out.append(rsName + ".getTime(");
                                else
                                {
                                    c = bigDecimalArrayClass;
                                    if (c == null) { c = classForName("[Ljava.math.BigDecimal;", false); bigDecimalArrayClass = c; }
                                    if (fieldType == c)
                                        out.append(rsName + ".getBigDecimal(");
                                    else
                                    {
                                        c = urlArrayClass;
                                        if (c == null) { c = classForName("[Ljava.net.URL;", false); urlArrayClass = c; }
                                        // URL fields get the URL helper only when supportsSetUrl()
                                        // allows it. Otherwise the type falls through the
                                        // remaining checks and ends up in the deserializing
                                        // branch.
                                        if (fieldType == c && ClassGenerationContext.supportsSetUrl())
                                        {
                                            out.append(
                                                "com.dorbevel.server.ejb.EJBUtils.getURL(" + rsName + ", " + varName + ')'
                                            );
                                            wasComplete = true;
                                        }
                                        else
                                        {
                                            c = blobArrayClass;
                                            if (c == null) { c = classForName("[Ljava.sql.Blob;", false); blobArrayClass = c; }
                                            if (fieldType == c)
                                                out.append(rsName + ".getBlob(");
                                            else
                                            {
                                                c = clobArrayClass;
                                                if (c == null) { c = classForName("[Ljava.sql.Clob;", false); clobArrayClass = c; }
                                                if (fieldType == c)
                                                    out.append(rsName + ".getClob(");
                                                else
                                                {
                                                    c = localeArrayClass;
                                                    if (c == null) { c = classForName("[Ljava.util.Locale;", false); localeArrayClass = c; }
                                                    if (fieldType == c)
                                                    {
                                                        out.append(
                                                            "com.norradex.util.ObjectUtils.toLocale(" + rsName + ".getString(" + varName + "))"
                                                        );
                                                        wasComplete = true;
                                                    }
                                                    else
                                                    {
                                                        c = bigIntegerArrayClass;
                                                        if (c == null) { c = classForName("[Ljava.math.BigInteger;", false); bigIntegerArrayClass = c; }
                                                        if (fieldType == c)
                                                        {
                                                            out.append(
                                                                "com.norradex.util.ObjectUtils.toBigInteger(" + rsName + ".getString(" + varName + "))"
                                                            );
                                                            wasComplete = true;
                                                        }
                                                        else
                                                        {
                                                            c = integerArrayClass;
                                                            if (c == null) { c = classForName("[Ljava.lang.Integer;", false); integerArrayClass = c; }
                                                            // These helpers are named without a package. The
                                                            // generated file's import of
                                                            // com.dorbevel.server.ejb.* resolves them, and code
                                                            // emitted into a class without that import would not
                                                            // compile.
                                                            if (fieldType == c)
                                                                out.append(
                                                                    "EJBUtils.getInteger(" + rsName + ", "
                                                                );
                                                            else
                                                            {
                                                                c = characterArrayClass;
                                                                if (c == null) { c = classForName("[Ljava.lang.Character;", false); characterArrayClass = c; }
                                                                if (fieldType == c)
                                                                    out.append(
                                                                        "EJBUtils.getCharacter(" + rsName + ", "
                                                                    );
                                                                else
                                                                {
                                                                    c = shortArrayClass;
                                                                    if (c == null) { c = classForName("[Ljava.lang.Short;", false); shortArrayClass = c; }
                                                                    if (fieldType == c)
                                                                        out.append(
                                                                            "EJBUtils.getShort(" + rsName + ", "
                                                                        );
                                                                    else
                                                                    {
                                                                        c = longArrayClass;
                                                                        if (c == null) { c = classForName("[Ljava.lang.Long;", false); longArrayClass = c; }
                                                                        if (fieldType == c)
                                                                                out.append(
                                                                                    "EJBUtils.getLong(" + rsName + ", "
                                                                                );
                                                                        else
                                                                        {
                                                                            c = floatArrayClass;
                                                                            if (c == null) { c = classForName("[Ljava.lang.Float;", false); floatArrayClass = c; }
                                                                            if (fieldType == c)
                                                                                out.append(
                                                                                    "EJBUtils.getFloat(" + rsName + ", "
                                                                                );
                                                                            else
                                                                            {
                                                                                c = doubleArrayClass;
                                                                                if (c == null) { c = classForName("[Ljava.lang.Double;", false); doubleArrayClass = c; }
                                                                                if (fieldType == c)
                                                                                    out.append(
                                                                                        "EJBUtils.getDouble(" + rsName + ", "
                                                                                    );
                                                                                else
                                                                                {
                                                                                    c = byteArrayClass;
                                                                                    if (c == null) { c = classForName("[Ljava.lang.Byte;", false); byteArrayClass = c; }
                                                                                    if (fieldType == c)
                                                                                        out.append(
                                                                                            "EJBUtils.getByte(" + rsName + ", "
                                                                                        );
                                                                                    else
                                                                                    {
                                                                                        c = booleanArrayClass;
                                                                                        if (c == null) { c = classForName("[Ljava.lang.Boolean;", false); booleanArrayClass = c; }
                                                                                        if (fieldType == c)
                                                                                            out.append(
                                                                                                "EJBUtils.getBoolean(" + rsName + ", "
                                                                                            );
                                                                                        else
                                                                                        {
                                                                                           // Resolved with array true, so this is byte[]
                                                                                           // itself. It is read whole from getBinaryStream,
                                                                                           // just as char[] below is read from
                                                                                           // getCharacterStream.
                                                                                           c = primitiveByteArrayClass;
                                                                                           if (c == null) { c = classForName("[B", true); primitiveByteArrayClass = c; }
                                                                                           if (fieldType == c)
                                                                                           {
                                                                                               out.append(
                                                                                                   "EJBUtils.getContent(" + rsName + ".getBinaryStream(" + varName + "))"
                                                                                               );
                                                                                               wasComplete = true;
                                                                                           }
                                                                                           else
                                                                                           {
                                                                                               c = primitiveCharArrayClass;
                                                                                               if (c == null) { c = classForName("[C", true); primitiveCharArrayClass = c; }
                                                                                               if (fieldType == c)
                                                                                               {
                                                                                                   out.append(
                                                                                                       "EJBUtils.getContent(" + rsName + ".getCharacterStream(" + varName + "))"
                                                                                                   );
                                                                                                   wasComplete = true;
                                                                                               }
                                                                                               else
                                                                                               {
                                                                                                   // Any other type is deserialized from the column's
                                                                                                   // binary stream, with this or this.context.home
                                                                                                   // passed as the first argument depending on
                                                                                                   // thisObject, and cast back to the field type.
                                                                                                   out.append(
                                                                                                       '(' + ReflectionCodeUtils.typeName(fieldType, 0) + ")com.dorbevel.server.ejb.EntityEJBObject.deSerialize" +
                                                                                                       '(' + (thisObject ? "this" : "this.context.home") + ", " +
                                                                                                       rsName + ".getBinaryStream(" + varName + "))"
                                                                                                   );
                                                                                                   wasComplete = true;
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
        }

        // Completes the open getter call. For example, "EJBUtils.getLong(set, " becomes
        // "EJBUtils.getLong(set, 4)".
        if (!wasComplete)
        {
            out.append(varName + ')');
        }
    }

    /**
     * Emits saveState(transaction). It calls ejbStore, gated by isModified() when that method
     * exists, marks dirty collection fields, and returns early when nothing is dirty. It then
     * snapshots and clears the dirty bits, and for container persistence runs the update on a
     * connection. An SQLException evicts the instance, marks the transaction for rollback and
     * rethrows it as EJBException. Every path that reaches the end calls stateChanged.
     */
    public void generateSaveState() throws CompilationException
    {
        // onlyPrimitives is true when there are no direct columns and no relation fields; no
        // connection or update code is then emitted.
        boolean onlyPrimitives = false;
        if (descriptor.isContainerPersistence())
        {
            onlyPrimitives =
                objectWrapper.sqlGenerator.countDirectColumns(false) == 0 &&
                !hasRelationFields;
        }

        if (descriptor.isContainerPersistence() &&
            objectWrapper.sqlGenerator.countDirectColumns(false) > 0)
        {
            buffer.append("// " + objectWrapper.sqlGenerator.getUpdateStatement(true) + '\n');
        }

        buffer.append("public void saveState(ApplicationServerTransaction transaction) throws java.rmi.RemoteException\n" +
            "{\n" +
            "if(object == null) return;\n"
        );

        // For CMP2 local wrappers with relation fields, each Collection- or Set-typed relation
        // field's transaction-scoped view gets hardChecks set and is then dropped before storing.
        if (containerFields != null &&
            hasRelationFields &&
            local && descriptor.isCmp2Persistent())
        {
            for(int i = 0; i < containerFields.length; i++)
            {
                ContainerManagedField field = containerFields[i];
                if (field.getOrMapping(false) == null) continue;
                Class collectionClass = collectionArrayClass;
                if (collectionClass == null) { collectionClass = classForName("[Ljava.util.Collection;", false); collectionArrayClass = collectionClass; }
                Class setClass = setArrayClass;
                if (setClass == null) { setClass = classForName("[Ljava.util.Set;", false); setArrayClass = setClass; }
                if (field.getType() != collectionClass &&
                    field.getType() != setClass) continue;

                buffer.append(
                    "if(this.object.__txscoped__" + field.getName() + " != null)\n" +
                    "{\n" +
                    "this.object.__txscoped__" + field.getName() + ".hardChecks = true;\n" +
                    "this.object.__txscoped__" + field.getName() + " = null;\n" +
                    "}\n" +
                    "\n"
                );
            }
        }

        if (hasIsModifiedMethod)
        {
            buffer.append("if(object.isModified())\n" +
                "{\n" +
                "object.ejbStore();\n"
            );

            // Setting the dirty word to 0xffffffff marks all 32 bits, so every field is treated as
            // changed once isModified() reports a change.
            if (usesObjectDirtyFlag)
                buffer.append("object.__dirty = 0xffffffff;\n");
            else if (descriptor.isContainerPersistence())
                buffer.append("this.dirty = 0xffffffff;\n");

            buffer.append("}\n" +
                "\n"
            );
        }
        else
        {
            buffer.append("object.ejbStore();\n" +
                "\n"
            );
        }

        if (descriptor.isContainerPersistence())
        {
            // The mask advances for every field, whether or not it emitted a check, so each
            // field's bit stays tied to its position in getFields().
            int mask = 1;
            for(Iterator i = objectWrapper.sqlGenerator.getFields().iterator(); i.hasNext(); )
            {
                ContainerManagedField field = (ContainerManagedField)i.next();
                if (field.getOrMapping(false) != null &&
                    !field.getType().isArray() &&
                    field.getOrMapping(true) instanceof CollectionMapping)
                {
                    buffer.append("if(");
                    EntityMethodGenerator.appendDirtyCheck(buffer,
                        "object.",
                        field);
                    buffer.append(
                        ") " + (usesObjectDirtyFlag ? "object.__dirty" : "this.dirty") + " |= " + mask + ";\n" );
                }
                mask = CmpClassGenerator.nextBitMask(mask);
            }

            // Nothing dirty means nothing to write, so the generated method returns before
            // touching any connection.
            buffer.append((usesObjectDirtyFlag ? "if(object.__dirty == 0)\n" : "if(this.dirty == 0)\n" ) +
                "\treturn;\n" +
                "\n"
            );
        }

        if (descriptor.isContainerPersistence() ||
            hasIsModifiedMethod)
        {
            // The bits are copied into a local dirty variable and cleared before the update runs,
            // so changes made during the write are not lost in the next store.
            if (usesObjectDirtyFlag)
            { buffer.append("\n" + "int dirty = object.__dirty;\n" + "object.__dirty = 0;\n"); }
            else
            { buffer.append("\n" + "int dirty = this.dirty;\n" + "this.dirty = 0;\n"); }
        }

        if (descriptor.isContainerPersistence() &&
            !onlyPrimitives)
        {
            // Exclusive beans take a fresh connection from the container, or the transaction's
            // connection. Other beans reuse this.connection, kept since loadState, when there is
            // no transaction.
            if (descriptor.isExclusiveWriteAccess())
            {
                buffer.append(
                    "DataSourceConnection connection = transaction == null ? context.home.dataSourceContainer.get" +
                    (local ? "Local" : "") + "Connection() : transaction.get" + (local ? "Local" : "") + "Connection(context.home.dataSourceContainer);\n"
                );
            }
            else
            {
                buffer.append(
                    "DataSourceConnection connection = transaction == null ? this.connection : transaction.get" +
                    (local ? "Local" : "") + "Connection(context.home.dataSourceContainer);\n"
                );
            }

            buffer.append("try\n" +
                "{\n"
            );

            objectWrapper.writeUpdateStatement(buffer, true);

            // After a successful update the connection is released only when no transaction owns
            // it, and the stored connection field is cleared for non-exclusive beans.
            buffer.append(
                "if(transaction == null)\n" +
                "{\n" +
                "connection.release();\n" +
                "connection = null;\n"
            );
            if (!descriptor.isExclusiveWriteAccess())
                buffer.append("this.connection = null;\n");

            buffer.append(
                "}\n"
            );

            // On failure the instance is removed from the home's instance map under its lock, the
            // context is released, the transaction is marked rollback-only, the error is logged,
            // and the connection is closed before an EJBException is thrown.
            buffer.append("}\n" +
                "catch(SQLException e)\n" +
                "{\n" +
                "synchronized(context.home.instances)\n" +
                "{\n" +
                "context.home.removeInstance(this);\n" +
                "}\n" +
                "releaseContext(false);\n" +
                BeanMethodCodeGenerator.buildSetRollbackOnly("\"Database error: \" + e", "e", "transaction") +
                "context.home.log(e);\n" +
                "connection.close(true);\n" +
                "connection = null;\n"
            );

        if (!descriptor.isExclusiveWriteAccess())
            buffer.append("this.connection = null;\n");

        buffer.append("throw new EJBException(\"Error saving state: \" + e.getMessage());\n" +
            "}\n"
        );
        }

        buffer.append(
            "stateChanged(transaction);\n" +
            "\n" +
            "}\n"
        );
    }

    /**
     * For a compound key with per-field storage, it throws the "getPrimaryKey in ejbCreate" error
     * only when every key field still equals its type's default literal; a single non-default
     * field is enough to pass. It then builds a new key object from the __name fields. Otherwise
     * it throws when primaryKey is null and returns it.
     */
    public void generateGetPrimaryKey()
    {
        buffer.append(
            "\n" +
            "public Object getPrimaryKey()\n" +
            "{\n");

        if (descriptor.isContainerPersistence() &&
            descriptor.getPrimaryKeyField() == null &&
            !descriptor.isPrimaryKeyObject())
        {
            boolean first = true;
            Iterator i = descriptor.getManagedField().getPropertyFields().iterator();

            // The key assignments are collected separately, because they must be emitted after the
            // if test and the key construction, while the test is built in the same loop.
            ByteString sb = new ByteString(100);
            buffer.append("if(");

            while(i.hasNext())
            {
                ContainerManagedField field = (ContainerManagedField)i.next();

                if (!first)
                    buffer.append(" && ");

                buffer.append("__" + field.getName() + " == " + ReflectionCodeUtils.defaultValueLiteral(field.getType()));
                sb.append("key." + field.getName() + " = __" + field.getName() + ";\n");

                first = false;
            }

            buffer.append(
                ") com.dorbevel.server.ejb.EJBUtils.throwGetPrimaryKeyInEJBCreateException();\n" +
                descriptor.getPrimaryKeyClassName() + " key = new " + descriptor.getPrimaryKeyClassName() + "();\n"
            );

            buffer.append(sb);
            buffer.append("return key;\n");
        }
        else
        {
            buffer.append(
                "if(this.primaryKey == null) com.dorbevel.server.ejb.EJBUtils.throwGetPrimaryKeyInEJBCreateException();\nreturn this.primaryKey;\n"
            );
        }

        buffer.append(
            "}\n" +
            "\n"
        );
    }

    public void checkPrimaryKeyClass() throws CompilationException
    {
        // Only the null key class is checked. The bean class lookup that follows discards its
        // result.
        Class primaryKey = descriptor.getPrimaryKeyClass();
        descriptor.getEjbClass();

        if (primaryKey == null)
            throw new CompilationException("PrimaryKey class not found/specified");
    }

    public void generateGetTrail()
    {
        buffer.append(
            "\n" +
            "public com.dorbevel.server.ejb.EntityEJBObject __getTrail()\n" +
            "{\n" +
            "return this.trail;\n" +
            "}\n"
        );
    }

    /**
     * Emits reActivate(). Under the home's instance lock, it looks up the wrapper registered for
     * this key: another wrapper becomes the trail, otherwise this one registers itself. A trail is
     * confirmed by starting and ending a call on it, and is dropped, restarting the loop, when it
     * no longer matches the instance map. Without a trail, a context instance is bound and the
     * entity is either re-found (exclusive access) or activated. The thread's context container is
     * restored in a finally block.
     */
    public void generateReActivate()
    {
        buffer.append("protected void reActivate()" + (local ? "" : " throws java.rmi.RemoteException") + "\n" +
            "{\n" +
            "\n" +
            "ThreadState state = ThreadState.getCurrentState();\n" +
            "ContextContainer previousContainer = state.contextContainer;\n" +
            "try\n" +
            "{\n" +
            "state.contextContainer = this.context.home;\n" +
            "while(this.trail == null && this.object == null)\n" +
            "{\n" +
            "synchronized(context.home.instances)\n" +
            "{\n" +
            getClassName() + " instance = (" + getClassName() + ")context.home.instances.get(this.getPrimaryKey());\n" +
            "if(instance != null && instance != this)\n" +
            "{\n" +
            "this.trail = instance;\n" +
            "}\n" +
            "else\n" +
            "{\n" +
            "this.trail = null;\n" +
            "context.home.addInstance(this);\n" +
            "}\n" +
            "}\n" +
            "if(this.trail != null)\n" +
            "{\n" +
            "boolean recursiveCall = this.trail.startCall" + (local ? "Local" : "") + "(state, " + descriptor.getCallTimeout() + "l, true);\n" +
            "synchronized(context.home.instances)\n" +
            "{\n" +
            "if(this.trail != context.home.instances.get(this.trail))\n" +
            "{\n" +
            "this.trail.endCall" + (local ? "Local" : "") + "(recursiveCall);\n" +
            "this.trail = null;\n" +
            "continue;\n" +
            "}\n" +
            "else this.trail.endCall" + (local ? "Local" : "") + "(recursiveCall);\n" +
            "}\n" +
            "}\n" +
            "else\n" +
            "{\n"
        );

        // Only exclusive beans wrap the binding and the lookup in a try, which turns a
        // FinderException into NoSuchEntityException for this key.
        if (descriptor.isExclusiveWriteAccess())
        {
            buffer.append(
                "try\n" +
                "{\n"
            );
        }

        buffer.append("DorbevelEntityContext context = ((" + homeWrapper.getClassName() + ")this.context.home).get" + (local ? "Local" : "") + "ContextInstance(state);\n" +
            "context.wrapper = this;\n" + "this.object = (" + getObjectClassName() + ")context.object;\n" +
            "this.context = context;\n"
        );

        if (descriptor.isExclusiveWriteAccess())
        {
            buffer.append(
                "((" + homeWrapper.getClassName() + ")context.home).findExistingEntity(this, ThreadState.getCurrentState().transaction);\n" +
                "}\n" +
                "catch(javax.ejb.FinderException e)\n" +
                "{\n" +
                "throw new javax.ejb.NoSuchEntityException(String.valueOf(this.getPrimaryKey()));\n" +
                "}\n"
            );
        }
        else
        {
            // Non-exclusive beans activate instead. Any Throwable clears the object, unregisters
            // this wrapper, is logged, and is rethrown through the user-exception helper for the
            // wrapper's flavour.
            buffer.append(
                "try\n" +
                "{\n"
            );

            generateActivate(buffer, "this");

            buffer.append("}\n" +
                "catch(Throwable t)\n" +
                "{\n" +
                "this.object = null;\n" +
                "context.home.removeInstance(this);\n" +
                "context.home.log(t);\n" +
                "throw com.dorbevel.server.ejb.EJBUtils.get" + (local ? "Local" : "") + "UserException(t, false);\n" +
                "}\n"
            );
        }

        buffer.append("}\n" +
            "}\n" +
            "}\n" +
            "finally\n" +
            "{\n" +
            "state.contextContainer = previousContainer;\n" +
            "}\n" +
            "\n" +
            "}\n" +
            "\n"
        );
    }

    /**
     * Local wrappers also get an EJBObject overload that answers false for non-local objects.
     * Identity holds when both objects have the same class and the home reports that the other
     * object's key equals this one.
     */
    public void generateIsIdentical()
    {
        if (local)
        {
            buffer.append(
                "public boolean isIdentical(EJBObject other)\n" +
                "{\n" +
                "return other instanceof EJBLocalObject ? isIdentical((EJBLocalObject)other) : false;\n" +
                "}\n" +
                "\n"
            );
        }

        if (local)
            buffer.append("public boolean isIdentical(EJBLocalObject other)\n" );
        else
            buffer.append("public boolean isIdentical(EJBObject other) throws java.rmi.RemoteException\n" );

        buffer.append("{\n" +
            "return this.getClass() == other.getClass() && context.home.equals(other.getPrimaryKey(), this);\n" +
            "}\n" +
            "\n"
        );
    }

    public void generateIsRecursive()
    {
        // The descriptor's reentrant flag is fixed into the generated code as a true or false
        // literal.
        buffer.append(
            "public boolean isRecursive()\n" +
            "{\n" +
            "return " + descriptor.isReentrant() + ";\n" +
            "}\n" +
            "\n"
        );
    }

    public void generateSetEntityBean()
    {
        // The generated setter fails with an InternalError when a caller other than the current
        // one clears a live bean, unless the ejb.assert system property is exactly "false". In
        // that case the check is skipped and the assignment still happens.
        buffer.append(
            "public void setEntityBean(EntityBean bean)\n" +
            "{\n" +
            "if(bean == null && this.object != null && ThreadState.getCurrentState() != currentCaller)\n" +
            "{\n" +
            "if(!\"false\".equals(System.getProperty(\"ejb.assert\"))) throw new InternalError(\"Werent current caller, server stacktrace (to disable this message, use -Dejb.assert=false at startup): \" + com.dorbevel.server.ejb.EJBUtils.toString(new Throwable(\"Werent current caller\")));\n" +
            "}\n" +
            "\n" +
                "this.object = (" + getObjectClassName() + ")bean;\n" +
            "}\n" +
            "\n"
        );
    }

    public void generateGetEntityBean()
    {
        buffer.append(
            "public EntityBean getEntityBean()\n" +
            "{\n" +
            "return this.object;\n" +
            "}\n" +
            "\n"
        );
    }

    /**
     * Appends one assignment per CMP field, setting targetClass.field to its type's default
     * literal.
     */
    public void generateFieldDefaults(ByteString sb, String targetClass)
    {
        for(Iterator i = descriptor.getCmpFieldNames().iterator(); i.hasNext(); )
        {
            ContainerManagedField field = (ContainerManagedField)i.next();
            sb.append(targetClass + '.' + field.getName() + " = " + ReflectionCodeUtils.defaultValueLiteral(field.getType()) + ";\n");
        }
    }

    public DatabaseSchema getSchema()
    {
        return schema;
    }

    public EjbApplicationModule getCompilerContext()
    {
        return context;
    }

    public String getObjectClassName()
    {
        if (objectWrapper != null)
            return objectWrapper.getClassName();
        else
            return descriptor.getEjbClassName();
    }

    /**
     * Before ejbActivate, the key is copied into the bean instance. A single key field receives
     * the converted primaryKey, a compound key copies each __name field, and a key object copies
     * nothing. Without container persistence only ejbActivate is emitted.
     */
    public void generateActivate(ByteString sb, String target)
    {
        if (descriptor.isContainerPersistence())
        {
            if (descriptor.getPrimaryKeyField() != null)
            {
                sb.append("" + target + ".object." + descriptor.getPrimaryKeyField() + " = " +
                    ReflectionCodeUtils.convertExpression(target + ".primaryKey",
                                                          descriptor.getPrimaryKeyClass(),
                                                          descriptor.getManagedField().getType()) + ";\n");
            }
            else if (!descriptor.isPrimaryKeyObject())
            {
                for(Iterator i = descriptor.getManagedField().getPropertyFields().iterator(); i.hasNext(); )
                {
                    ContainerManagedField field = (ContainerManagedField)i.next();
                    sb.append("" + target + ".object." + field.getName() + " = " + target + ".__" + field.getName() + ";\n");
                }
            }
        }

        sb.append(target + ".object.ejbActivate();\n");
    }

    /**
     * Names are numbered by insertion order and stay stable for a given path. The first new path
     * gets _FIELD_PERSISTENCEMANAGER0 and the second _FIELD_PERSISTENCEMANAGER1, while asking for
     * the first path again returns ...0.
     */
    public String getPersistenceManagerField(String path)
    {
        if (persistenceFieldNames == null)
            persistenceFieldNames = new HashMap();

        String result = (String)persistenceFieldNames.get(path);
        if (result == null)
        {
            result = "_FIELD_PERSISTENCEMANAGER" + persistenceFieldNames.size();
            persistenceFieldNames.put(path, result);
        }
        return result;
    }

    /**
     * A CollectionMapping yields a set, collection or list handler for persistence types 7, 8 and
     * anything else respectively. A LazyCollection yields a map handler. Any other mapping class
     * raises InternalError. The given writer is passed to the new handler's constructor.
     */
    public ContainerBeanWriter createFieldHandler(ContainerManagedField field,
        ContainerBeanWriter writer)
    throws CompilationException
    {
        if (field.getOrMapping(true) instanceof CollectionMapping)
        {
            ContainerBeanWriter relationEnd;
            if (field.getPersistenceType() == 7)
                relationEnd = new SetMappingCompiler(writer);
            else if (field.getPersistenceType() == 8)
                relationEnd = new CollectionMappingGenerator(writer);
            else
                //Default to list
                relationEnd = new ListMappingCompiler(writer);
            return relationEnd;
        }
        else if (field.getOrMapping(true) instanceof LazyCollection)
        {
            return new MapMappingCompiler(writer);
        }

        throw new InternalError("Unsupported OR type: " + field.getOrMapping(true).getClass());
    }

    /**
     * Emits an if/else chain on the field name. A changed value is assigned and marked dirty, and
     * saved at once when no transaction is active. For related fields, the previous value is told
     * to clear its side through __updateOneToOne with the peer relation name, after which the new
     * value is assigned again. An unknown name throws EJBException.
     */
    public void generateUpdateOneToOne()
    {
        buffer.append(
            "public void __updateOneToOneCore(String name, Object value, com.dorbevel.server.ThreadState state)\n" +
            "{\n"
        );
        boolean first = true;
        for(Iterator i = oneToOneFields.iterator(); i.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)i.next();
            if (!first)
                buffer.append(
                    "else "
                );
            first = false;
            buffer.append(
                "if(name.equals(\"" + field.getName() + "\"))\n" +
                "{\n" +
                objectWrapper.getClassName() + " instance = (" + objectWrapper.getClassName() + ")context.object;\n" +
                "if(instance." + field.getName() + " != value)\n" +
                "{\n"
            );
            if (field.getPeerRole().getRelation() != null)
            {
                buffer.append(
                    "Object oldValue = instance." + field.getName() + ";\n"
                );
            }
            buffer.append(
                "instance." + field.getName() + " = (" + ReflectionCodeUtils.typeName(field.getType(), 0) + ")value;\n" +
                "instance.__setDirty(instance." + field.getName() + ");\n" +
                "if(state.transaction == null) this.saveStateLocal(null);\n"
            );
            if (field.getPeerRole().getRelation() != null)
            {
                buffer.append(
                    "if(oldValue != null) ((com.dorbevel.server.ejb.EntityEJBObject)oldValue).__updateOneToOne(\"" + field.getPeerRole().getRelation().getName() + "\", null);\n" +
                    "instance." + field.getName() + " = (" + ReflectionCodeUtils.typeName(field.getType(), 0) + ")value;\n"
                );
            }
            buffer.append(
                "}\n" +
                "}\n"
            );
        }
        buffer.append(
            "else throw new javax.ejb.EJBException(\"Unknown field: \" + name);\n" +
            "}\n"
        );
    }

    /**
     * Handlers queued here run only at the end of compile(), once generated is true.
     */
    public void addFieldHandler(ContainerBeanWriter writer)
    {
        if (deferredFieldHandlers == null)
            deferredFieldHandlers = new ArrayList();
        deferredFieldHandlers.add(writer);
    }

    /**
     * Removes the handler from every mapped CMP field, so the next initFieldHandlers creates fresh
     * ones. Does nothing when containerFields was never filled.
     */
    public void clearFieldHandlers()
    {
        if (containerFields != null)
        {
            for(int i = 0; i < containerFields.length; i++)
            {
                ContainerManagedField field = containerFields[i];
                if (field.getOrMapping(false) != null)
                    field.getOrMapping(true).relationEnd = null;
            }
        }
    }

    /**
     * Generates the loading code for the sub-select fields of the given set.
     */
    public void generateSubSelectLoads(ByteString sb,
        Set counditions,
        String targetField,
        String contextVar,
        String keyValueLiteral,
        boolean useTargetValue)
    throws CompilationException
    {
        for(Iterator i = counditions.iterator(); i.hasNext();)
        {
            ContainerManagedField field = (ContainerManagedField)i.next();

            // Only persistence type 10 fields get a separate query; all other fields in the set
            // are ignored.
            if (field.getPersistenceType() != 10) continue;

            StringBuffer query = new StringBuffer();
            // Builds the peer subquery text with a fresh name table; backslashes are escaped
            // before it is embedded as a Java string literal.
            field.appendPeerSubquery(query,
                          null,
                          null,
                          new NameTable(),
                          3);
            // Serial-numbered names keep several sub-select blocks in one generated method from
            // clashing.
            String statementName = "subSelectStatement" + ClassMethodBinder.nextSerial();
            String rsName = "subSelectResultSet" + ClassMethodBinder.nextSerial();
            sb.append("{\n" +
                "java.sql.PreparedStatement " + statementName + " = connection.getCustomStatement(\"" + ReflectionCodeUtils.escapeBackslashes(query.toString()) + "\");\n" +
                "\n"
            );
            // A single key field or key object is bound from keyValueLiteral, converted to the
            // managed field's type. A compound key binds each targetField-prefixed key property,
            // sharing one name table.
            if (descriptor.getPrimaryKeyField() != null || descriptor.isPrimaryKeyObject())
            {
                objectWrapper.sqlGenerator.appendFieldBinding(sb,
                    useTargetValue,
                    statementName,
                    descriptor.getManagedField().getType(),
                    new NameTable(),
                    ReflectionCodeUtils.convertExpression(keyValueLiteral, descriptor.getPrimaryKeyClass(), descriptor.getManagedField().getType()),
                    descriptor.getManagedField(),
                    contextVar,
                    true);
            }
            else
            {
                Iterator it = descriptor.getManagedField().getPropertyFields().iterator();
                NameTable names = new NameTable();
                while (it.hasNext())
                {
                    ContainerManagedField primaryKey = (ContainerManagedField)it.next();

                    objectWrapper.sqlGenerator.appendFieldBinding(sb,
                        useTargetValue,
                        statementName,
                        primaryKey.getType(),
                        names,
                        targetField + primaryKey.getName(),
                        primaryKey,
                        contextVar,
                        true);
                }
            }
            // Only the first row is used. No row leaves the field null, and the result set is
            // closed in both cases.
            sb.append("java.sql.ResultSet " + rsName + " = " + statementName + ".executeQuery();\n\n" +
                "if(" + rsName + ".next())\n" +
                "{\n"
            );
            // Load the field as a plain reference, then restore its sub-select type
            field.setPersistenceType(4);
            generateFieldLoad(targetField + field.getName(),
                sb,
                useTargetValue,
                rsName,
                field,
                new NameTable(),
                this,
                contextVar,
                null);
            field.setPersistenceType(10);
            sb.append("}\n" +
                "else " + targetField + field.getName() + " = null;\n" +
                "\n" +
                rsName + ".close();\n" +
                "}\n" +
                "\n"
            );
        }
    }

    /**
     * Resolves a JVM array type name. With array false, it returns the element class, so
     * "[Ljava.util.Vector;" gives java.util.Vector. With array true, it returns the array class
     * itself, so "[B" gives byte[]. A ClassNotFoundException becomes a NoClassDefFoundError with
     * the same message.
     */
    static Class classForName(String className, boolean array)
    {
        try
        {
            Class result = Class.forName(className);
            if (!array)
            {
                result = result.getComponentType();
            }
            return result;
        }
        catch(ClassNotFoundException e)
        {
            String msg =  e.getMessage();
            throw new NoClassDefFoundError(msg);
        }
    }

    /**
     * Prepares a generator for one entity bean. For container persistence, it fills in a missing
     * table name, resolves the data source's JNDI name and schema, and snapshots the CMP fields.
     * It then tries to parse the bean class bytes from the bean jar's class loader, and for
     * container persistence creates and registers the object wrapper.
     */
    public EntityBeanWrapperGenerator(EjbJarCompiler compiler, EntityBeanDescriptor descriptor, boolean local) throws CompilationException
    {
        super(compiler, "EntityBeanWrapper", descriptor.getRemoteType(local), local);

        if (descriptor == null)
            throw new NullPointerException("descriptor was null");
        this.descriptor = descriptor;

        usesObjectDirtyFlag = descriptor.isContainerPersistence() && descriptor.isCmp2Persistent();

        if (descriptor.isContainerPersistence())
        {
            // A missing table name is derived from the abstract schema name, prefixed with the
            // application's getName2() and '_' for read-only applications; for example, "shop" and
            // "Order" give "shop_Order". Without an abstract schema name the location is used. In
            // both cases hasPrimaryKeyName becomes false.
            if (descriptor.getTableName(false) == null)
            {
                hasPrimaryKeyName = false;
                if (descriptor.getAbstractSchemaName() != null)
                {
                    if (container.applicationContext.getAppDescriptor().isReadOnly())
                        descriptor.setTableName(container.applicationContext.getApplication().getName2() + '_' + descriptor.getAbstractSchemaName());
                    else
                        descriptor.setTableName(descriptor.getAbstractSchemaName());
                }
                else
                    descriptor.setTableName(descriptor.getLocation());
            }
            else
            {
                hasPrimaryKeyName = true;
            }

            try
            {
                // The data source name is replaced by its resolved JNDI name first, because the
                // schema is then looked up by that resolved name.
                this.descriptor.setDataSourceName(compiler.applicationContext.getApplication().resolveJndiName(this.descriptor.getDataSourceName()));
                this.schema =
                    compiler.applicationContext.getApplication().getDatabaseSchema(this.descriptor.getDataSourceName());
            }
            catch(InstantiationException ie)
            {
                throw new CompilationException(ie.getMessage());
            }

            this.descriptor.setSchema(getSchema());
        }
        keepsConnection = descriptor.isExclusiveWriteAccess();

        try
        {
            if (descriptor.isContainerPersistence())
            {
                descriptor.initializeFields(compiler.applicationContext);

                // initializeFields must run before this copy, so the snapshot holds the
                // initialized fields.
                containerFields = (ContainerManagedField[])descriptor.getCmpFieldNames().toArray(
                    new ContainerManagedField[descriptor.getCmpFieldNames().size()]
                    );
            }
        }
        catch(InstantiationException ie)
        {
            throw new CompilationException(ie.getMessage());
        }


        // The class is located as a resource path built from the bean class name, for example
        // a.b.Bean becomes a/b/Bean.class.
        URL classResource = this.descriptor.getJar().getClassLoader4().getResource(this.descriptor.getEjbClassName().replace('.', '/') + ".class");
        if (classResource != null)
        {
            try
            {
                byte[] bytes = IOUtils.readUrlBytes(classResource);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));

                classFileReader = new ClassFileCodec();
                // A ClassFormatError or IOException while reading is swallowed, leaving classFile
                // unset; the bytecode checks then return false.
                classFile = classFileReader.readClass(descriptor.getEjbClassName(), dis, null, 3, false);
            }
            catch(ClassFormatError cfe)
            {
            }
            catch(IOException ioe)
            {
            }
        }

        context = compiler.applicationContext;

        if (this.descriptor.isContainerPersistence())
        {
            // The object wrapper is registered with the container right away, before compile()
            // runs.
            objectWrapper = new EntityBeanSourceWriter(this);

            container.addClassFile(objectWrapper);
        }
    }
}
