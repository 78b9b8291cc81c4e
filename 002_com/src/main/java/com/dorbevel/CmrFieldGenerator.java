/*
 * Emits Java source for a helper class behind a collection-valued field of an entity bean, and
 * appends that source to a ByteString buffer that getBuffer exposes. setOwners must run first. A
 * subclass's prepare is expected to go through prepareNamed, which derives the class name, calls
 * setupQueries to build the primary-key and custom EntitySqlBuilder queries, and registers the
 * generator with the container. The write methods then emit imports, class header, finder, insert,
 * delete and add/remove hooks from those queries and from the mapping. When the other side of a
 * relationship is not ready yet, setupQueries defers through deferGeneration and returns false so
 * preparation can be retried; a chained generator, if given, is prepared and generated inside
 * setupQueries.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.ByteString;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Satisfies BufferedSource by handing out the shared code buffer through getBuffer; subclasses
 * supply prepare, generate and writeBody.
 */
public abstract class CmrFieldGenerator implements BufferedSource
{
    /**
     * Assigned in prepareNamed from orField.getMapping(true) and rewritten by setupQueries, so
     * every write method that reads it requires prepareNamed to have run.
     */
    protected AbstractRelationshipMapping mapping;

    /**
     * Writes the notifyAddedObject and notifyRemovedObject hooks of the generated class.
     */
    public void writeAddRemoveHooks () throws CompilationException
    {
        // A non-null relationship role gives the full add/remove hooks; without one, only
        // EJBObject or EJBLocalObject value types get a notifyAddedObject that just calls
        // confirmAlive, and other value types get no hooks.
        if (mapping.relationshipRole != null)        
        {
            // The opening of notifyAddedObject is written here and its closing brace is appended
            // further down, after the role-specific body, so every branch in between emits
            // statements inside this method.
            code.append7("public void notifyAddedObject(Object object)\n" +
                         "{\n" + 
                         "com.dorbevel.server.ejb.EJBUtils.confirmAlive(object);\n");

            //find class name of objects in collection
            if (mapping.relationshipRole.getTarget() != null)
            {
                // instanceof is false for a null lookup result, so the type guard in the generated
                // code is emitted only when the target resolves to an EntityBeanWrapper.
                AbstractClassGenerator target = entity.container.getBean (mapping.relationshipRole.getTarget().getName());

                //check if type exists, might not be an entity bean but for defensive programming we check
                if (target instanceof EntityBeanWrapper)
                    code.append7("if(!(object instanceof " + target.getName5() + ")) throw new IllegalArgumentException(\"Illegal adding to collecion cmr-field, not the specified content type of this field, See the EJB 2.0 specification chapter 10.3.8\");\n");
            }

            // A many-valued peer role takes the many-to-many path, which forwards to
            // EJBUtils.notifyManyToManyAdd with the peer's inverse field taken from the added
            // entity's state saver object.
            if (mapping.relationshipRole.getPeerRole().isMany())
            {
                AbstractRelationshipMapping relationship = null;
                try
                {
                    // resolveRelationship's InstantiationException is turned into a
                    // CompilationException that carries only its message.
                    relationship = AbstractRelationshipMapping.resolveRelationship (this.orField, mapping.relationshipRole);
                }
                catch (InstantiationException ie)
                {
                    throw new CompilationException (ie.getMessage());
                }
                // Used as the cast type for the added object and for reaching its context.object
                // in the generated call.
                String entityLocalName = relationship.descriptor.entity.getName5();

                // Without an inverse field on the peer role, nothing beyond confirmAlive and the
                // type guard is emitted for the many-to-many case.
                if (relationship.relationshipRole.getPeerRole().getInverseField() != null)
                    code.append7("com.dorbevel.server.ejb.EJBUtils.notifyManyToManyAdd((" + entityLocalName + ")object, ((" + relationship.descriptor.entity.stateSaver.getName5() + ")((" + entityLocalName + ")object).context.object)." + relationship.relationshipRole.getPeerRole().getInverseField().getName() + ", (com.dorbevel.server.ejb.AbstractEJBObject)" + "context.getEJBLocalObject());\n");
            }
            else
            {
                // One-to-many side, emitted only when this role has an inverse field. The
                // generated code allocates the added entity's core instance, enlists it in any
                // current transaction and reads its inverse field as the old owner. If an old
                // owner exists, the entity is removed from that owner's collection, which is
                // created first as an instance of this generated class when null. The inverse
                // field is then pointed at this context's EJB object, or its local object when
                // entity.local is true.
                if (getInverseFieldName() != null)
                {
                    // A non-EntityBeanWrapper result would fail this cast; a null result reaches
                    // the explicit "No such EJB" error below.
                    EntityBeanWrapper entity2 = (EntityBeanWrapper) this.entity.container.getBean (mapping.relationshipRole.getTarget().getName());

                    if (entity2 == null)
                        throw new CompilationException ("No such EJB: '" + mapping.relationshipRole.getTarget().getName() + "'");

                    // Each allocated instance is released by endCallLocal in a finally block, so a
                    // failure while relinking still ends the call. Without a transaction,
                    // saveStateLocal(null) persists each change at once; with one, the bean is
                    // registered with it and saving is left to the transaction.
                    code.append7("com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n" +
                                 entity2.getName5() + " entity = (" + entity2.getName5() + ")object;\n" +
                                 "boolean inCall = entity.__allocateCoreInstance(state, 90000l, true);\n" +
                                 "entity = (" + entity2.getName5() + ")entity.__getCoreInstance();\n" +
                                 "try\n" +
                                 "{\n" +
                                 "if(state.transaction != null)\n" +
                                 "{\n" +
                                 "state.transaction.registerBeanUnchecked(entity);\n" +
                                 "entity.transaction = state.transaction;\n" +
                                 "}\n" +
                                 "\n" +
                                 entity2.stateSaver.getName5() + " persistenceManager = (" + entity2.stateSaver.getName5() + ")entity.getEntityBean();\n" +
                                 entity.getName5() + " oldValue = (" + entity.getName5() + ")persistenceManager." + getInverseFieldName() + ";\n" +
                                 "\n" +
                                 "if(oldValue != null)\n" +
                                 "{\n" +
                                 "boolean oldInCall = oldValue.__allocateCoreInstance(state, 90000l, true);\n" +
                                 "oldValue = (" + entity.getName5() + ")oldValue.__getCoreInstance();\n" +
                                 "\n" +
                                 "try\n" +
                                 "{\n" +
                                 "if(state.transaction != null)\n" +
                                 "{\n" +
                                 "state.transaction.registerBeanUnchecked(oldValue);\n" +
                                 "oldValue.transaction = state.transaction;\n" +
                                 "}\n" +
                                 "\n" +
                                 entity.stateSaver.getName5() + " oldPersistenceManager = (" + entity.stateSaver.getName5() + ")oldValue.getEntityBean();\n" +
                                 "if(oldPersistenceManager." + orField.getName() + " == null)\n" +
                                 "\toldPersistenceManager." + orField.getName() + " = new " + getName5() + "(oldValue.context);\n" +
                                 "\n" +
                                 "com.dorbevel.server.ejb.EJBUtils.removeAll(oldPersistenceManager." + orField.getName() + ", entity);\n" +
                                 "oldPersistenceManager.__setDirty(oldPersistenceManager." + orField.getName() + ");\n" +
                                 "if(state.transaction == null) oldValue.saveStateLocal(null);\n" +
                                 "}\n" + "finally\n" + "{\n" + "oldValue.endCallLocal(oldInCall);\n" + "}\n" + "}\n" +
                                 "\n" + "persistenceManager." + getInverseFieldName() + " = (" + entity.getName5() + ")this.context.getEJB" + (entity.local ? "Local" : "") + "Object();\n" + "persistenceManager.__setDirty((" + entity.getName5() + ")this.context.getEJB" + (entity.local ? "Local" : "") + "Object());\n" + "if(state.transaction == null) entity.saveStateLocal(null);\n" +
                                 "}\n" +
                                 "finally\n" +
                                 "{\n" +
                                 "entity.endCallLocal(inCall);\n" +
                                 "}\n");
                }
            }

            // Closes notifyAddedObject. notifyRemovedObject is written as a separate method and
            // only when the matching inverse field exists.
            code.append7("}\n");

            // The relationship is resolved again here, in the same way, because the add branch's
            // local is out of scope.
            if (mapping.relationshipRole.getPeerRole().isMany())
            {
                AbstractRelationshipMapping relationship = null;
                try
                {
                    relationship = AbstractRelationshipMapping.resolveRelationship (this.orField, mapping.relationshipRole);
                }
                catch (InstantiationException ie)
                {
                    throw new CompilationException (ie.getMessage());
                }
                String entityLocalName = relationship.descriptor.entity.getName5();

                if (relationship.relationshipRole.getPeerRole().getInverseField() != null)
                {
                    // Mirrors the add hook, forwarding to notifyManyToManyRemove with the same
                    // peer inverse field and this context's local object.
                    code.append7("public void notifyRemovedObject(Object object)\n" +
                                 "{\n" + 
                                 "com.dorbevel.server.ejb.EJBUtils.notifyManyToManyRemove((" +
                                 entityLocalName +
                                 ")object, ((" +
                                 relationship.descriptor.entity.stateSaver.getName5() +
                                 ")((" +
                                 entityLocalName +
                                 ")object).context.object)." +
                                 relationship.relationshipRole.getPeerRole().getInverseField().getName() +
                                 ", (com.dorbevel.server.ejb.AbstractEJBObject)" + 
                                 "context.getEJBLocalObject());\n" +
                                 "}\n" +
                                 "\n");
                }
            }
            else
            {
                // Since the role is non-null here, this test matches getInverseFieldName() !=
                // null, the condition used by the add branch.
                if (mapping.relationshipRole.getInverseField() != null)
                {
                    EntityBeanWrapper entity2 = (EntityBeanWrapper) this.entity.container.getBean(mapping.relationshipRole.getTarget().getName());

                    if (entity2 == null)
                        throw new CompilationException("No such EJB: '" + mapping.relationshipRole.getTarget().getName() + "'");

                    // The removed entity's inverse field is set to null and marked dirty, inside
                    // the same allocate, enlist, save-without-transaction and endCallLocal pattern
                    // as the add hook.
                    code.append7("public void notifyRemovedObject(Object object)\n" +
                                 "{\n" +
                                 "com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n" +
                                 entity2.getName5() + " entity = (" + entity2.getName5() + ")object;\n" +
                                 "boolean inCall = entity.__allocateCoreInstance(state, 90000l, true);\n" +
                                 "entity = (" + entity2.getName5() + ")entity.__getCoreInstance();\n" +
                                 "try\n" + "{\n" + "if(state.transaction != null)\n" + "{\n" + "state.transaction.registerBeanUnchecked(entity);\n" + "entity.transaction = state.transaction;\n" + "}\n" + "\n" + entity2.stateSaver.getName5() + " persistenceManager = (" + entity2.stateSaver.getName5() + ")entity.getEntityBean();\n" + "persistenceManager." + getInverseFieldName() + " = null;\n" + "persistenceManager.__setDirty(null);\n" + "if(state.transaction == null) entity.saveStateLocal(null);\n" + "}\n" + "finally\n" + "{\n" + "entity.endCallLocal(inCall);\n" + "}\n" +
                                 "}\n" +
                                 "\n");
                }
            }
        }
        else if (javax.ejb.EJBObject.class.isAssignableFrom(mapping.getValueField().getFieldType()) ||
                 javax.ejb.EJBLocalObject.class.isAssignableFrom(mapping.getValueField().getFieldType()))
            code.append7("public void notifyAddedObject(Object object)\n{\ncom.dorbevel.server.ejb.EJBUtils.confirmAlive(object);\n}\n\n");
    }


    /**
     * Returns null until setupQueries has run. A non-null value also makes setupQueries return at
     * once, so setting one beforehand skips query construction.
     */
    public EntitySqlBuilder getPrimaryKeyQuery () throws CompilationException
    {
        return primaryKeyQuery;
    }

    public void setPrimaryKeyQuery (EntitySqlBuilder newValue)
    {
        this.primaryKeyQuery = newValue;
    }

    /**
     * An auto primary key takes its class from the descriptor's primary key field; otherwise the
     * declared primary key type is used. The emitted __thePrimaryKey holds the context's
     * primaryKey converted by TypeHelper to the mapping's primary key field type. writeInsertAll
     * reads __thePrimaryKey, so this declaration must already be in scope in the method that code
     * goes into.
     */
    protected void writePrimaryKeyDecl ()
    {
	Class primaryKeyClass = null;
	
	if (entity.descriptor.isAutoPrimaryKey ())
	    primaryKeyClass = entity.descriptor.getPrimaryKey ().getFieldType ();
	else
	    primaryKeyClass = entity.descriptor.getPrimaryKeyType ();
	
        String primaryKeyExpr = "((" + primaryKeyClass.getName() + ")primaryKey)";
        primaryKeyExpr = TypeHelper.buildConversionExpression (primaryKeyExpr, primaryKeyClass, this.mapping.getPrimaryKey().getFieldType());
        this.code.append7(this.mapping.getPrimaryKey().getFieldType().getName() + " __thePrimaryKey = " + primaryKeyExpr + ";\n");
    }

    /**
     * Must run before prepareNamed, which reads orField and entity. A null owner is rejected with
     * an NPE; a null entity is not checked here.
     */
    public void setOwners (CmpField owner, EntityBeanWrapper entity)
    {
        if (owner == null)
            throw new NullPointerException("orField was null");

        this.orField = owner;
        this.entity = entity;
    }

    /**
     * Closes the while loop and the inner try opened by writeFinder and writeGetObjectsStart. The
     * connection is released only without a transaction, because with one it came from the
     * transaction. writeFinderTail is spliced in before the return. SQLException logs, closes the
     * connection with true, emits rollback-only code and rethrows as EJBException. RemoteException
     * is caught before the wider Exception clause so that it is wrapped directly.
     */
    public void writeFinderEnd()
    {
        this.code.append7
		("}\n" +
		 "\n" +
		 "set.close();\n" +
		 "if(state.transaction == null)\n" +
		 "{\n" +
		 "connection.release();\n" +
		 "}\n");
	
	writeFinderTail ();

	this.code.append7
		("return (Object[])found.toArray(new Object[found.size()]);\n" +
		 "}\n" +
		 "catch(SQLException sqle)\n" +
		 "{\n" +
		 "context.home.log(\"Database Error\", sqle);\n" +
		 "connection.close(true);\n" +
		 EjbMethodGenerator.rollbackOnlyCode("\"Database error: \" + sqle", "sqle",  "ThreadState.getCurrentState().transaction", "context.") +
		 "throw new javax.ejb.EJBException(\"Database error: \" + sqle.getMessage(), sqle);\n" + 
		 "}\n" +
		 "}\n" +
		 "catch(java.rmi.RemoteException re)\n" +
		 "{\n" +
		 "throw new javax.ejb.EJBException(re);\n" +
		 "}\n" +
		 "catch(java.lang.Exception ge)\n" +
		 "{\n" +
		 "throw new javax.ejb.EJBException(ge);\n" +
		 "}\n" +
		 "}\n" +
		 "\n");

    }

    /**
     * The chained generator is prepared and generated inside setupQueries: before the tables are
     * set up when the mapping shares a table, after them otherwise.
     */
    public CmrFieldGenerator (CmrFieldGenerator sub)
    {
        this.chainedGenerator = sub;
    }

    public CmrFieldGenerator()
    {
    }

    /**
     * Every write method appends generated source here, in call order; getBuffer returns this same
     * buffer.
     */
    protected ByteString code = new ByteString(2000);
    protected EntityBeanWrapper entity;

	private EntitySqlBuilder primaryKeyQuery;
	private EntitySqlBuilder customQuery;

    /**
     * The field whose mapping drives this generator; set by setOwners and required non-null.
     */
    protected CmpField orField;

    /**
     * Set once in prepareNamed, only while still null, and returned by getName5 as the generated
     * class and constructor name.
     */
    private String className;
    /**
     * Starts as the value field's type name and is replaced by a dependent mapping's bean class
     * name when the container has one for it.
     */
    protected String beanClassName;
    protected DependentMapping existingField;
    protected CmrFieldGenerator chainedGenerator;

    /**
     * Opens getObjects with two nested try blocks. The connection comes from the data source
     * container when there is no transaction, or from the transaction otherwise, and found
     * collects loaded instances. writeFinderEnd must be called to close all of this.
     */
    public void writeGetObjectsStart()
    {
        this.code.append7(
	"public Object[] getObjects()\n" +
	"{\n" +


	"try\n" +
	"{\n" +
	"ThreadState state = ThreadState.getCurrentState();\n" +
	"DataSourceConnection connection = state.transaction == null ? context.home.dataSourceContainer.getConnection() : state.transaction.getConnection(context.home.dataSourceContainer);\n" +
	"List found = new ArrayList();\n" +
	"try\n" +
	"{\n"
);
	
    }

    protected abstract void writeBody()
	throws CompilationException;
	

    /**
     * The mapping's immutable flag is fixed as a literal at generation time, not evaluated at run
     * time.
     */
    public void writeIsImmutable()
    {
	this.code.append7("public boolean isImmutable()\n{\nreturn " + 
			  mapping.isImmutable() +
			  ";\n}\n" +
			  "\n");
    }
    
    /**
     * Needs className, which prepareNamed sets. The constructor stores the context and caches its
     * primary key for later queries.
     */
    public void writeClassHeader(String container)
    {
	this.code.append7("public class " + this.className + " extends " +
			   container + "\n" + 
			   "{\n" +
			   "public " + this.getName5() + "(DorbevelEntityContext context)\n" +
			   "{\n" +
			   "this.context = context;\n" +
			   "this.primaryKey = context.getPrimaryKey();\n" +
			   "}\n\n");
    }

    public abstract void generate() throws CompilationException;


    /**
     * Must be appended before writeClassHeader, since imports have to precede the class in the
     * generated file.
     */
    protected void writeImports()
    {
	this.code.append7("import java.util.*;\n");
	this.code.append7("import java.sql.*;\n");
	this.code.append7("import com.dorbevel.server.*;\n");
	this.code.append7("import com.dorbevel.server.ejb.*;\n");

	this.code.append7("\n");
    }

    /**
     * Returns null when the mapping has no relationship role or the role has no inverse field.
     */
    public String getInverseFieldName()
    {
        if(this.mapping.relationshipRole == null)
            return null;

        if(this.mapping.relationshipRole.getInverseField() == null)
            return null;

        return this.mapping.relationshipRole.getInverseField().getName();        
    }

    /**
     * Requires customQuery from setupQueries. Emits the select of the custom query bound to
     * __thePrimaryKey, then loads each row's value field into instance through writeFieldLoad and
     * adds it to found. The setter and the loader each get their own NameIdRegistry.
     */
    public void writeFinder()
	throws CompilationException
    {
        writeGetObjectsStart();

	this.code.append7
	    ("PreparedStatement statement = connection.getCustomStatement(\"" +
	     this.customQuery.getSelectSql(false, true) +
	     "\");\n" +
	     "\n");

	writePrimaryKeyDecl ();

	this.customQuery.emitFieldSetter
	    (this.code,
	     false, 
	     "statement",
	     mapping.getPrimaryKey().getFieldType(),
	     new NameIdRegistry(),
	     "__thePrimaryKey",
	     mapping.getPrimaryKey(),
	     "context",
	     true);

        this.code.append7("ResultSet set = statement.executeQuery();\n");
        this.code.append7("while(set.next())\n{\n");

        this.code.append7(this.beanClassName + " instance = null;\n");
	
	NameIdRegistry nameIdRegistry = new NameIdRegistry();

	EntityBeanWrapper.writeFieldLoad
	    ("instance",
             this.code,
	     false,
	     "set",
	     mapping.getValueField(),
	     nameIdRegistry,
	     this.entity,
	     "context",
	     this);

        this.code.append7
	    ("found.add(instance);\n");

        writeFinderEnd();
    }
    


    /**
     * Emits deleteEntries(connection). When isPrimaryKeyField is true the body stays empty.
     * Otherwise it runs the custom query's delete SQL, binding the key through primaryKeyQuery's
     * setter with an inline conversion expression instead of a declared __thePrimaryKey.
     */
    public void writeDeleteEntries() throws CompilationException
    {
	CmpField pk = mapping.getPrimaryKey (); 
	String cast = "((" + entity.descriptor.getPrimaryKeyTypeName () + ")primaryKey)";
	String conversion = TypeHelper.buildConversionExpression
	    (cast,
	     entity.descriptor.getPrimaryKeyType (),
	     pk.getFieldType ());
	

        this.code.append7("public void deleteEntries" +
			  "(DataSourceConnection connection)" + 
			  " throws SQLException\n" +
			  "{\n");

	if (!isPrimaryKeyField ()) 
	{
	    this.code.append7
		("PreparedStatement statement = connection.getCustomStatement(\"" +
		 this.customQuery.getDeleteSql(false, true) +
		 "\");\n");

	    this.primaryKeyQuery.emitFieldSetter
		(this.code,
		 false, 
		 "statement", 
		 pk.getFieldType (), 
		 new NameIdRegistry (),
		 conversion, 
		 pk,
		 "context",
		 true);
	    
	    this.code.append7("statement.executeUpdate();\n");
        }

        this.code.append7("}\n" +
			  "\n");
    }

    /**
     * Empty hook that writeFinderEnd calls between releasing the connection and returning found;
     * subclasses can override it to emit extra code there.
     */
    public void writeFinderTail()
    {
    }

    public EntitySqlBuilder getCustomQuery () throws CompilationException
    {
	return this.customQuery;
    }

    public void setCustomQuery (EntitySqlBuilder newValue)
    {
	this.customQuery = newValue;
    }

    /**
     * True only for an unmapped role whose primary-key table name equals the target entity's
     * getName4. Reads primaryKeyQuery, so setupQueries must have run first.
     */
    public boolean isPrimaryKeyField ()
    {
	return (!mapping.hasMappedRole () &&
		mapping.relationshipRole != null && 
		(this.primaryKeyQuery.getTable ().getName ().equals
		 (mapping.relationshipRole.getTarget ().getEntity ().getName4 ()))) ;
    }

    public String getName5()
    {
	return className;
    }


    /**
     * The generated loop unwraps ChangedValue elements to their newValue and executes one insert
     * per element. Value field and primary key share one NameIdRegistry so their emitted names do
     * not clash. The surrounding generated method must supply connection, objects and
     * __thePrimaryKey.
     */
    public void writeInsertAll() throws CompilationException
    {
	String insertAllStatement = this.customQuery.getInsertSql(false, true);
	
        this.code.append7("PreparedStatement insertAllStatement = connection.getCustomStatement(\"" + insertAllStatement + "\");\n");

	//set up the insertall statement here
        this.code.append7("for(int i = 0; i < objects.length; i++)\n" +
			  "{\n" +
			  this.beanClassName + " object = objects[i] instanceof ChangedValue ? (("+this.beanClassName+")((ChangedValue)objects[i]).newValue) : ("+this.beanClassName+")objects[i];\n");

	NameIdRegistry nameRegistry = new NameIdRegistry();
	
	this.customQuery.emitFieldSetter
	    (this.code, 
	     false,
	     "insertAllStatement",
	     mapping.getValueField().getFieldType(),
	     nameRegistry,
	     "object",
	     mapping.getValueField(),
	     "context",
	     true);
	
	CmpField pk = mapping.getPrimaryKey ();
	this.customQuery.emitFieldSetter
	    (this.code,
	     false,
	     "insertAllStatement",
	     pk.getFieldType (),
	     nameRegistry,
	     "__thePrimaryKey",
	     pk,
	     "context",
	     true);
	

	this.code.append7("insertAllStatement.executeUpdate();\n}\n");
    }


    /**
     * Default empty suffix, for subclasses to override.
     */
    protected String getBaseClassSuffix ()
    {
	return "";
    }

    public abstract boolean prepare() throws CompilationException;

    /**
     * Repeat calls return true once initialized is set. If setupQueries returns false, initialized
     * stays unset so a later call retries, while className, computed only when null, is kept.
     */
    protected boolean prepareNamed(String suffix)
	throws CompilationException
    {
	if (initialized)
	    return true;

        this.mapping = orField.getMapping(true);

	if(className == null)
	{
	    String tableName;
	    if(entity.descriptor.getRemoteName() == null)
		tableName = entity.descriptor.getLocalName();
	    else
		tableName = entity.descriptor.getRemoteName();
	    // The name uses the part after the last '.' of the remote name, or of the local name when
	    // there is no remote name, then the value type's simple name, the suffix and a running
	    // index. Example: local name com.x.Order, value type com.x.Item, suffix Coll and index 3
	    // give Order_Item_Coll3.
	    int i = tableName.lastIndexOf('.');
	    tableName = tableName.substring(i+1);
	    String valueName = orField.getMapping(true).getValueField().getFieldType().getName();
	    valueName = valueName.substring(valueName.lastIndexOf('.')+1);

	    this.className = tableName + "_" + valueName + "_" + suffix + AbstractClassGenerator.nextNameIndex();
	}

	try
	{
	    if (!setupQueries ())
		return false;
	}
	catch (InstantiationException ie)
	{
	    throw new CompilationException (ie.getMessage ());
	}
	
	initialized = true;
	
        this.orField = orField;
        this.entity = entity;

        // Registration happens only after setupQueries succeeds, so a deferred generator is not
        // registered yet.
        entity.container.register(this);

        beanClassName = mapping.getValueField().getFieldType().getName();
        existingField = this.entity.container.findDependentMapping(beanClassName);
        // An abstract value type is accepted only when a dependent mapping exists for it or it is
        // an EJBObject or EJBLocalObject type.
        if(existingField != null)
        {
            beanClassName = existingField.mapping.getBeanClassName();
        } 
        else if (Modifier.isAbstract(mapping.getValueField().getFieldType().getModifiers()) &&
		!javax.ejb.EJBObject.class.isAssignableFrom(mapping.getValueField().getFieldType()) &&
		!javax.ejb.EJBLocalObject.class.isAssignableFrom(mapping.getValueField().getFieldType()))
		throw new CompilationException("Dependent OR class " + mapping.getValueField().getFieldType().getName() + " cannot be abstract unless the ejb-jar.xml has a <dependent> tag for it");

	return true;
    }
    

    public boolean setupQueries () 
	throws InstantiationException, CompilationException
    {
        // writeBody turns false when the table is borrowed from another generator or a state
        // saver, which then owns the body code.
        boolean writeBody = true;
	DataSourceKey table = null;

	// A primary-key query that is already built means the setup is done; this makes repeat calls
	// no-ops.
	if (primaryKeyQuery != null)
	    return true;

        boolean mapped = mapping.usesSharedTable();


	// A mapped role that shares a table generates the chained generator first, then takes the
	// table and key fields from the relationship's generator. Without a shared table it only
	// checks that the relationship has a generator.
	if (this.mapping.hasMappedRole ()) 
	{
	    if (this.chainedGenerator != null)
        {
		if (mapped)
		{
		    this.chainedGenerator.prepare ();
		    this.chainedGenerator.generate ();
		}

        }
	    
	    if (mapped)
	    {
		
		writeBody = false;

		AbstractRelationshipMapping relationship = 
		    AbstractRelationshipMapping.resolveRelationship (this.orField, 
								 mapping.relationshipRole);
		
		// No generator on the relationship yet: deferGeneration registers this one, its result is
		// stored as the descriptor, and false makes the caller retry later.
		if (relationship.descriptor == null)
		{
		    relationship.descriptor = entity.deferGeneration
			(relationship.getOwnerField(), this);
		    return false;
		}
		
		CmrFieldGenerator relGenerator = relationship.descriptor;
		
		table = relGenerator.primaryKeyQuery.getTable ();
		
		// The new value field is named after the relationship's primary key, sourced from it,
		// given persistence type 4 and initialized against the owning entity's local interface, or
		// its remote class when there is none.
		CmpField secondPK = new CmpField (null, 		   
						  entity.descriptor,       
						  relationship.getPrimaryKey().getName());
		
		secondPK.setSource (relationship.getPrimaryKey ());
		
		secondPK.setPersistenceType (4);
		
		EntityDescriptor2 entityDescriptor = ((EntityDescriptor2)
						      relGenerator.mapping.getOwnerField ().getOwner ());
		
		secondPK.initialize
		    (entity.beanRegistry,
		     null,
		     (entityDescriptor.getLocalInterface () != null) ? 
		     entityDescriptor.getLocalInterface () : 
		     entityDescriptor.getRemoteClass ());
		
		CmpField valueField = relationship.getValueField ();
		 
		// When the relationship's value field has no EJB reference yet, one is resolved against
		// this entity's location. It then becomes this mapping's primary key field.
		CmpField ref = valueField.getEjbReference ();

		if (ref == null)
		{
		    valueField.setEjbReferenceHome (entity.descriptor.getLocation());
		    valueField.setPersistenceType (4);
		    valueField.resolveEntityRef (entity.container.beanRegistry);
		    ref = valueField.getEjbReference ();
		}
		
		this.mapping.setPrimaryKeyField (ref);
		this.mapping.setValueField (secondPK);
		
        }
	    else
	    {
		AbstractRelationshipMapping relationship = 
			AbstractRelationshipMapping.resolveRelationship (this.orField, 
									 mapping.relationshipRole);
		
		if (relationship.descriptor == null)
		{
		    relationship.descriptor = entity.deferGeneration
			(relationship.getOwnerField(), this);
		    return false;
		}
	    }
	}
	else if (this.mapping.relationshipRole != null)
	{
	    // Unmapped role: the setup below runs only when the mapping's getName4 equals the target
	    // descriptor's getName4.
	    EntityBeanWrapper entity2 = (EntityBeanWrapper) this.entity.container.getBean (((EntityDescriptor2) this.mapping.relationshipRole.getTarget ().getEntity ()).getName5());
	    if (this.mapping.getName4().equals (entity2.descriptor.getName4()))
	    {
	    
		// The target must be generated first, because its state saver table may be reused;
		// otherwise this generator is deferred and false is returned.
		if (!entity2.generated)
		{
		    entity2.deferGeneration (this);
		    return false;
		}
		
		    
		CmpField secondPK = new CmpField (null, 		   
						  entity.descriptor,       
						  entity2.descriptor.getPrimaryKey().getName());
		
		secondPK.setSource (entity2.descriptor.getPrimaryKey ());
		
		secondPK.setEjbReferenceHome (entity2.descriptor.getLocation ());
		
		secondPK.setPersistenceType (4);
		
		secondPK.initialize
		    (entity.beanRegistry,
		     null,
		     (entity2.descriptor.getLocalInterface () != null) ? 
		     entity2.descriptor.getLocalInterface () : 
		     entity2.descriptor.getRemoteClass ());
		
		
		// Reusing the state saver's table also hands body generation to that side.
		if (entity2.stateSaver != null)
		{
		    writeBody = false;
		    table = entity2.stateSaver.tableInfo.getTable ();
		}
		
		this.mapping.setValueField (secondPK);
		
		CmpField pkField;
		
 		// The primary key field is the EJB reference of the inverse field's entity; when that is
 		// null, the NPE message reports its persistence type.
 		if ((pkField = this.mapping.relationshipRole.getInverseField ().getEntity ().getEjbReference ()) == null)
		    throw new NullPointerException ("EJB reference field was null, persistence type: " + this.mapping.relationshipRole.getInverseField ().getEntity ().getPersistenceType ());
		
		this.mapping.setPrimaryKeyField (pkField);
    	    }
	}
	
        // The holder field combines the primary key and the value field and gets persistence type
        // 3; it is the field list of primaryKeyQuery.
        TreeSet primaryKeyFields = new TreeSet();

    if (mapping.getPrimaryKey() == null)
        throw new NullPointerException ("mapping's primary key was null");

	primaryKeyFields.add(mapping.getPrimaryKey());

        // The key holder combines the primary key and the value field
        primaryKeyFields.add(mapping.getValueField());

        CmpField primaryKeyHolderField = new CmpField(null,
                                                     this.orField.getOwnerRef(),
                                                     "");
        primaryKeyHolderField.setProperties(primaryKeyFields);
        primaryKeyHolderField.setPersistenceType(3);


        // Falls back to the container's data source key when no other table was taken over.
        if (table == null)
            table = entity.container.getDataSourceKey (mapping, mapping.isTableMapped (), this.entity.schema, this.entity.descriptor.getDataSource ());
	
	this.primaryKeyQuery = new EntitySqlBuilder(table,
						    primaryKeyHolderField,
						    new HashSet (),
						    false,
						    entity);
	this.primaryKeyQuery.setContexts (entity.getContainer(),
					  entity.getEjbContext());


	// Custom query...

	Set sourceF = new TreeSet ();
	
	sourceF.add (mapping.getValueField ());
	
        // The custom query is keyed by the primary key and selects the value field; its table name
        // is copied back into the mapping through setName3.
        this.customQuery = new EntitySqlBuilder(table,
						mapping.getPrimaryKey(),
						sourceF,
						false,
						entity);
	
	this.mapping.setName3 (this.customQuery.getTable ().getName ());

	
	this.customQuery.setContexts (entity.getContainer(),
				      entity.getEjbContext());


        // Body generation runs only after both queries exist, because writeBody may use them.
        if (writeBody)
            this.writeBody();

        // A chained generator for a mapping without a shared table runs last; for a shared table
        // it already ran above.
        if (this.chainedGenerator != null)
	if (!mapped)
        {
                this.chainedGenerator.prepare ();
                this.chainedGenerator.generate ();
            }

	return true;
    }

    /**
     * Set by prepareNamed only after setupQueries succeeds.
     */
    private boolean initialized;

    public ByteString getBuffer ()
    {
        return this.code;
    }
}
