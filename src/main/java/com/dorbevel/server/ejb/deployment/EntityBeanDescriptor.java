/*
 * Holds the deployment description of one entity bean. The constructor reads the standard entity
 * element, parseDeployment and setDeploymentAttribute read the server-specific entity-deployment
 * element, and writeXml and writeXml2 write both of them back out. loadEjbClass first checks the
 * bean class and loads the primary key class. initializeFields then resolves the primary key
 * through resolvePrimaryKey and maps each remaining cmp field to a Java type through getFieldType.
 * createHome turns the parsed settings into a configured optimistic or standard home. The key and
 * the cmp field set are shared state: resolving the key takes its fields out of the set, and
 * findRelatedField searches both.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.EjbApplicationModule;
import com.dorbevel.EntityMetaData;
import com.dorbevel.FinderMethodDescriptor;
import com.dorbevel.NamedSource;
import com.dorbevel.QueryDescriptor;
import com.dorbevel.ReflectionCodeUtils;
import com.dorbevel.RoleUser;
import com.dorbevel.BeanRegistry;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.optimistic.OptimisticEntityEJBHome;
import com.dorbevel.UniqueArrayList;
import com.dorbevel.xml.XMLUtils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Entity-specific descriptor built on ExposableBeanDescriptor; it also serves as the
 * EntityMetaData that cmp fields and finder lookups are resolved against.
 */
public class EntityBeanDescriptor extends ExposableBeanDescriptor implements
	EntityMetaData, NamedSource {
    private boolean explicitCompositePrimaryKey;
    private boolean containerPersistence;
    /**
     * The name as given in prim-key-class; loadEjbClass turns it into primaryKeyClass, which
     * resolvePrimaryKey replaces with Long for automatically assigned keys.
     */
    private String primaryKeyClassName;
    private Class primaryKeyClass;
    private boolean reentrant;
    /**
     * Created lazily as a UniqueArrayList. Once resolvePrimaryKey has run, it no longer holds the
     * primkey-field or the property fields of a composite key class.
     */
    private Set containerManagedFields;    
    /**
     * Filled either by parsePrimaryKeyMapping or by resolvePrimaryKey. Its persistence type
     * decides whether findRelatedField searches its property fields or compares its own name.
     */
    private ContainerManagedField primaryKey;
    /**
     * Each entry is linked to its best matching query at the moment it is added, see
     * addFinderMethod.
     */
    private List finderMethods;
    /**
     * Queries must be in place before the finder methods are added, because addFinderMethod looks
     * up the matching query only once. The constructor parses queries from the entity element
     * before parseDeployment adds finders.
     */
    protected List queries;
    /**
     * Name of the cmp field that serves as a single-field key; when null, the key is either
     * automatically assigned or composite, see resolvePrimaryKey.
     */
    String primaryKeyField;
    
    /**
     * Starts from the jar's EJB version and can be overridden by cmp-version. When true, field
     * types come from bean properties (getFieldType); otherwise they come from public fields of
     * the bean class.
     */
    protected boolean isCMP2_0;
    
    protected String abstractSchemaName;
    
    /**
     * Creates the list on first use; duplicates are kept.
     */
    public void addQuery(QueryDescriptor query) {
	        if(queries == null)
	            queries = new ArrayList();
	        queries.add(query);
	    }
    
    
    
    /**
     * Cached result of introspecting the bean class. getFieldType and isEjbMethod may overwrite
     * entries in this array, so later calls see the replaced descriptors.
     */
    protected PropertyDescriptor properties[];
    private String tableName;
    private String dataSourceName;
    /**
     * Defaults to -7 in initDefaults. writeXml2 omits the attribute at that value, and "none" or
     * "default" leave the value unchanged.
     */
    private int isolationLevel;
    /**
     * Defaults to true. When false, createHome disables the cache of a standard (non-optimistic)
     * home.
     */
    private boolean exclusiveWriteAccess;
    /**
     * Written out only when positive.
     */
    private long validityTimeout;
    /**
     * Both timeouts default to 60 and hold -1 when "never" is parsed. createHome passes a value on
     * only when it differs from 60, and writeXml2 prints any value of 0 or below as "never".
     */
    protected int instanceCacheTimeout;
    protected int poolCacheTimeout;
    protected boolean optimisticLocking;
    /**
     * 1 for "default" and 2 for "asynchronous-cache", see setClusteringSchema.
     */
    protected int clusteringSchema;
    
    /**
     * Set at the start of initializeFields, so the method does its work at most once, even if the
     * first attempt throws.
     */
    protected boolean fieldsInitialized;
    
    protected boolean eagerTransactionStorage;
    protected DatabaseSchema schema;
    
    // lazily resolved classes, see classForName
    static Class entityBeanArrayClass;
    static Class longArrayClass;
    static Class objectArrayClass;
    static Class setArrayClass;
    static Class collectionArrayClass;
    
    public void setName(String aName) {	
		super.setName(aName);
	}
    
    public boolean isContainerPersistence() {
		return containerPersistence;
	}
    
    /**
     * Adding fires a change event with a null old value; removing fires one with a null new value.
     */
    public void addContainerManagedField(ContainerManagedField field) {
		if (this.containerManagedFields == null)
		    this.containerManagedFields = new UniqueArrayList();
		this.containerManagedFields.add(field);
		this.firePropertyChange("containerManagedFields", null, field);
	}
    
    public void removeContainerManagedField(ContainerManagedField field) {
		if (this.containerManagedFields == null)
		    return;
		this.containerManagedFields.remove(field);
		this.firePropertyChange("containerManagedFields", field, null);
	}
    
    /**
     * The literal is stored on purpose: isPrimaryKeyObject compares by reference. A
     * "java.lang.Object" string built at runtime would be equal to the literal but not the same
     * object. A null argument fails at the equals call.
     */
    public void setPrimaryKeyClassName(String aPrimaryKeyClassName) {
    	if (aPrimaryKeyClassName.equals("java.lang.Object")) 
    	{ 
    	    this.primaryKeyClassName = "java.lang.Object";
    	}
    	else { 
    	    this.primaryKeyClassName = aPrimaryKeyClassName;
    	}	
    	this.firePropertyChange("primaryKeyClass", null, this.primaryKeyClassName);
        }
    
    /**
     * Reference comparison gives the right answer only because setPrimaryKeyClassName stores the
     * interned literal; assigning primaryKeyClassName any other way would bypass that.
     */
    public boolean isPrimaryKeyObject() {
		boolean result = false;
		if(primaryKeyClassName == "java.lang.Object")
		    result = true;
		return result;
	}
    
    public void setReentrant(boolean b) {
		this.reentrant = b;
	}
    
    public String getPrimaryKeyClassName() {
		return this.primaryKeyClassName;
	}
    
    /**
     * The bean name used here is the table name, derived on demand.
     */
    public String getBeanName() {
		return getTableName(true);
	}
    
    /**
     * When allowClear is false, the stored value is returned as is, even null. Otherwise a missing
     * name is derived from the abstract schema name, or else the bean name, and cached; for
     * example, "shop.Order/v" becomes "shop_Order_v". A name set explicitly is returned without
     * these replacements. Once derived, tableName is non-null, so writeXml2 will also write a
     * table attribute.
     */
    public String getTableName(boolean allowClear) {
		if (this.tableName != null || !allowClear)
		    return this.tableName;
		this.tableName = getAbstractSchemaName() != null ? getAbstractSchemaName()
			: getName6();
		if (this.tableName.indexOf('.') >= 0)
		    this.tableName = this.tableName.replace('.', '_');
		if (this.tableName.indexOf('/') >= 0)
		    this.tableName = this.tableName.replace('/', '_');
		return this.tableName;
	}
    
    public String getDataSourceName() {
		return this.dataSourceName;
	}
    
    public void setDataSourceName(String aDataSourceName) {
		this.dataSourceName = aDataSourceName;
	}
    
    /**
     * The superclass loads the bean class first, and the checks below require it. Then the primary
     * key class is loaded through the jar's class loader and initialized.
     */
    public void loadEjbClass(BeanRegistry registry)
		throws InstantiationException {
    	super.loadEjbClass(registry);
    	// Resolves javax.ejb.EntityBean from its array name once, then reuses the static field.
    	Class cls = entityBeanArrayClass; 
    	if (cls == null)
    	    {
    		entityBeanArrayClass = (cls = classForName(
    			"[Ljavax.ejb.EntityBean;", false));
    	    }
    	if (!cls.isAssignableFrom(getEjbClass()))
    	    throw new InvalidEJBAssemblyException(getEjbClass().getName()
    		    + " does not implement javax.ejb.EntityBean", "10.6.2");
    	if (Modifier.isFinal(getEjbClass().getModifiers()))
    	    throw new InvalidEJBAssemblyException("Bean class "
    		    + getEjbClassName() + " must not be declared final",
    		    "10.6.2");
    	// An abstract bean class is accepted only for CMP beans at version 2.x. For example, an
    	// abstract bean-managed class fails with "it is not a CMP bean", and an abstract CMP 1.x
    	// class fails with "it is not an EJB 2.0 bean".
    	if (Modifier.isAbstract(getEjbClass().getModifiers())
    		&& (!isContainerPersistence() || !isCMP2_0))
    	    throw new InvalidEJBAssemblyException("Bean class "
    		    + getEjbClassName()
    		    + " must not be declared abstract ("
    		    + (isContainerPersistence() ? "it is not an EJB 2.0 bean"
    			    : "it is not a CMP bean") + ")", "10.6.2");
    	if (!Modifier.isPublic(getEjbClass().getModifiers()))
    	    throw new InvalidEJBAssemblyException("Bean class "
    		    + getEjbClassName() + " must be declared public",
    		    "10.6.2");
    	
    	try {
    	    if (this.primaryKeyClassName == null)
    		throw new InvalidEJBAssemblyException(
    			"<prim-key-class> not specified in <entity>"
    				+ " tag for bean " + getName6(), "22.2");
    	    // The primary key class is loaded through the jar's loader, not this class's loader,
    	    // so classes packaged in the bean jar are found.
    	    this.primaryKeyClass = Class.forName(this.primaryKeyClassName, true,
    		    this.jar.getClassLoader4());
    	} catch (ClassNotFoundException e) {
    	    throw new InstantiationException("Class '"
    		    + this.primaryKeyClassName + "' not found");
    	} catch (Throwable t) {
    	    throw new InstantiationException("Error loading class '"
    		    + this.primaryKeyClassName + "': " + t);
    	}
        }
    
    /**
     * Does work only while the key is missing or its type is unresolved, so repeat calls return
     * the cached key. There are three cases. With a primkey-field, the matching cmp field becomes
     * the key and is taken out of the cmp set. With prim-key-class java.lang.Object, an
     * automatically assigned Long key is created. Otherwise, the key class is mapped as a
     * composite and its property fields are taken out of the cmp set. The schema argument is not
     * read.
     */
    public ContainerManagedField resolvePrimaryKey(BeanRegistry registry, DatabaseSchema schema)
	    throws InstantiationException {
	if (this.primaryKey == null || this.primaryKey.getType() == null) {
	    if (this.getPrimaryKeyField() != null) {
	    	
		// The search needs at least one cmp field to have been added, because the set is created
		// lazily. The loop does not stop at a match, so the last field with the name wins.
		Iterator e = this.containerManagedFields.iterator();
		while (e.hasNext()) {
		    ContainerManagedField f = (ContainerManagedField) e.next();
		    if (f.getName6()
			    .equals(this.getPrimaryKeyField()))
			this.primaryKey = f;
		}
		if (this.primaryKey == null) {
		    throw new InvalidEJBAssemblyException(
			    "The specified primkey-field '"
				    + this.getPrimaryKeyField()
				    + "' was not found among the cmp-fields for the bean "
				    + this.getName6(), "10.8.1");
		}
	    } else if (this.primaryKey == null
		    || this.primaryKey.getPersistenceType() != 3) {
		this.primaryKey = new ContainerManagedField(null, this, "");
		this.primaryKey.setPersistenceType(3);
	    }
	    try {
		if (this.getPrimaryKeyField() != null) // PrimkeyField, so not a
						       // composite primary
						       // key...
		{
		    if (primaryKey == null)
			throw new NullPointerException("primaryKey was null");
		    if (this.getEjbClass() == null)
			throw new NullPointerException(
				"Missing ejb-class for entity "
					+ getName6());
		    Class type;
		    // At 2.x, the type comes from the bean's accessor properties; at 1.x, it comes from a
		    // public field. Class.getField reports a missing field by throwing
		    // NoSuchFieldException, which is handled by the catch below.
		    if(isCMP2_0)
			type = getFieldType(this.getPrimaryKeyField(), this.primaryKey);
		    else {
			Field field = this.getEjbClass().getField(
				this.getPrimaryKeyField()); // find a field
			// named like the primkey
			// field
			if (field == null)
			    throw new InvalidEJBAssemblyException("Class '"
				    + this.getEjbClass().getName()
				    + "' does not contain a field named '"
				    + this.getPrimaryKeyField() + '\'', "10.3.1");
			type = field.getType();
		    }
	
		    // The key is mapped without the bean class and then removed from the cmp set, so
		    // initializeFields does not map it a second time.
		    this.primaryKey.resolveMapping(registry, null, type);
		    // the primary key field is kept apart from the other cmp fields
		    this.containerManagedFields.remove(this.primaryKey);
		} else if (this.isPrimaryKeyObject()) { // Automatically assigned,
							// single field

		    this.primaryKey.setName("<<auto id>>");
		    // The automatically assigned key uses the column "autoid" and is mapped as Long;
		    // primaryKeyClass is also set to Long, so getPrimaryKeyClass no longer reports Object.
		    this.primaryKey.setDatabaseName("autoid");
		    this.primaryKey.setPersistenceType(1);
		    this.primaryKey
			    .resolveMapping(
				    registry,
				    null,
				    (longArrayClass == null ? (longArrayClass = classForName(
					    "[Ljava.lang.Long;", false)
					    ): longArrayClass));
		    this.primaryKeyClass = (longArrayClass == null ? (longArrayClass = classForName(
			    "[Ljava.lang.Long;", false)
			    ): longArrayClass);
		} else
		// Composite primary key
		{
		    // The key class itself is mapped; its property fields are then removed from the cmp
		    // set, so they are reached only through findRelatedField's search of the key.
		    this.primaryKey.resolveMapping(registry, null,
			    this.getPrimaryKeyClass());
		    this.containerManagedFields.removeAll(this.primaryKey
			    .getPropertyFields()); // the key class' property
						   // fields are kept apart
						   // from the cmp fields
		}

	    } catch (NoSuchFieldException e) {
		throw new InvalidEJBAssemblyException("cmp-field '"
			+ this.getPrimaryKeyField() + "' not found in class "
			+ this.getEjbClassName(), "10.3.1");
	    }
	}
	// Every branch above must leave a typed key; reaching here without one counts as an internal
	// error rather than a deployment error.
	if (this.primaryKey.getType() == null) {
	    throw new InternalError("Primary key type was null");
	}
	// Returns the same object as primaryKey; getManagedField throws if it is still null.
	return this.getManagedField();
    }
    
    /**
     * Introspection runs once and is cached. Introspector.getBeanInfo(Class) also includes
     * inherited properties, Object's "class" among them.
     */
    public PropertyDescriptor[] getPropertyDescriptors2()
    throws IntrospectionException {

			
		if (this.properties == null) {
		    this.properties = Introspector.getBeanInfo( this.getEjbClass()).getPropertyDescriptors();
		}
		
		return this.properties;
    }
    
    /**
     * Returns false whenever the cmp set is null, even when the name would match a primary key
     * field.
     */
    public boolean hasContainerManagedField(String fieldName) {
		boolean result = false;
		if ((containerManagedFields != null) && (findRelatedField(fieldName, this) != null))
		    result = true;
		return result;
	}

    /**
     * Runs only for container-managed beans, and only once. First it resolves the data source name
     * through the registry, then the primary key, then the type and mapping of each remaining cmp
     * field. Last, a declared primkey-field must pair with prim-key-class according to
     * ReflectionCodeUtils.isPrimitiveWrapperPair.
     */
    public void initializeFields(BeanRegistry registry)
		throws InstantiationException {
		
			
		if (!isContainerPersistence() || fieldsInitialized)
		    return;
		fieldsInitialized = true;
		this.setDataSourceName(registry.resolveName(this
			.getDataSourceName()));
		// This must run before the loop: it removes the key fields from the cmp set, so they are
		// not mapped again with the bean class.
		resolvePrimaryKey(registry, registry.getDatabaseSchema(getDataSourceName()));
		{
		    Iterator e = this.containerManagedFields.iterator();
		    while (e.hasNext()) {
			ContainerManagedField f = (ContainerManagedField) e.next();
			try {
			    Class cls2;
			    if(isCMP2_0)
				cls2 = getFieldType(f.getName6(), f);
			    else 
				cls2 = getEjbClass().getField(
					f.getName6()).getType();
			    // Unlike the primary key, cmp fields are mapped with the bean class passed in.
			    f.resolveMapping(registry, this
				    .getEjbClass(), cls2);

			} catch (NoSuchFieldException e1) {
			    throw new InvalidEJBAssemblyException(
				    "cmp-field '" + f.getName6()
					    + "' not found in class "
					    + this.getEjbClassName(),
				    "10.3.1");
			}

		    }
		}

		if(this.getPrimaryKeyField() != null && this.getPrimaryKeyClassName() != null)
		{
			// findRelatedField searches the primary key first; that is where the primkey-field
			// ended up after being removed from the cmp set.
			ContainerManagedField f = findRelatedField(this.getPrimaryKeyField(), this);
			if(f == null)
				throw new InvalidEJBAssemblyException(
					"No cmp-field found matching the specified primkey-field '"
				    + this.getPrimaryKeyField() + '\'', "22.5");
			if(ReflectionCodeUtils.isPrimitiveWrapperPair(getPrimaryKeyClass(), f.getType()) == false)
				throw new InvalidEJBAssemblyException(
    				"Specified prim-key-class, '"
    			    + getPrimaryKeyClass().getName() + "', did not match the type of the specified primkey-field, '"
    			    + f.getType().getName() + '\'', "22.5");
		}
	
    }
    
    /**
     * Returns the live set, creating it if needed, so callers that add to it change this
     * descriptor; the constructor relies on it never being null.
     */
    public Set getCmpFieldNames() {
		if (this.containerManagedFields == null)
		    this.containerManagedFields = new UniqueArrayList();
		return this.containerManagedFields;
	}
    
    /**
     * The key is searched before the cmp set, and the first field whose name matches is returned.
     * For persistence types 3 and 2, the key's property fields are compared; for other non-zero
     * types, the key's own name is compared. Returns null when nothing matches. The metaData
     * argument is not read.
     */
    public ContainerManagedField findRelatedField(String name,
    	    EntityMetaData metaData) {
    		
    	    // primary key fields are matched as well
    	   if(primaryKey != null && primaryKey.getPersistenceType() != 0) 
    	    {
    		if(primaryKey.getPersistenceType() == 3 || primaryKey.getPersistenceType() == 2)
    		{
    		    Iterator f = primaryKey.getPropertyFields().iterator();
    		    while(f.hasNext())
    		    {
    			ContainerManagedField r = (ContainerManagedField) f.next();
    			if(r.getName6().equals(name))
    			    return r;
    		    }
    		}
    		else // single field primary key
    		{
    		    if(primaryKey.getName6().equals(name))
    		        return primaryKey;
    		}
    	    }
    	   if (this.containerManagedFields == null)
    	    return null;
    	Iterator e = this.containerManagedFields.iterator();
    	while (e.hasNext()) {
    	    ContainerManagedField r = (ContainerManagedField) e.next();
    	    if (r.getName6().equals(name))
    		return r;
    	}
    	return null;
        }
    
    public Class getPrimaryKeyClass() {
		return this.primaryKeyClass;
	}
    
    public ContainerManagedField getManagedField() {
		return this.getPrimaryKey(true);
	}
    
    /**
     * With assertIfNull, an uninitialized key throws InternalError instead of returning null;
     * getManagedField always asks for this.
     */
    public ContainerManagedField getPrimaryKey(boolean assertIfNull) {
        
    	if (this.primaryKey == null) {
    	    if (assertIfNull)
    		throw new InternalError("Primary key wasnt initialized");
		else
		    return null;
	}
	return this.primaryKey;
    }
    
    /**
     * Loads the home wrapper class through the given loader and instantiates it. With optimistic
     * locking, the class must be an OptimisticEntityEJBHome; otherwise it must be an
     * EntityEJBHome, and a wrong type ends up in the Throwable catch as an internal error. Only
     * the standard home receives the clustering schema, the cache switch, the binding path and the
     * timeouts.
     */
    public AbstractEJBHome createHome(EjbApplicationModule module,
		ClassLoader classLoader) throws InstantiationException {
		
			
		try {
		    Class cls = Class.forName(this.getHomeWrapperClassName(),
			    true, classLoader);
	
		    if (this.isOptimisticLocking()) {
		    	OptimisticEntityEJBHome home = ((OptimisticEntityEJBHome) cls.newInstance());
		        // maxInstances comes from the superclass; values of 2 or below leave the home's
		        // own cached size untouched.
		        if (maxInstances > 2)
		            home.setMaxCachedSize(maxInstances);
	           if(this.isContainerPersistence())
	              home.dataSourceContainer = this.createDataSourceContainer(module);
	            // A run-as role must exist in the jar. An explicit run-as user is looked up in the
	            // application's user manager; otherwise a RoleUser built from the role is used.
	            if(this.getSecurityIdentity() != null && getSecurityIdentity().getRoleName() != null)
	            {
	            	SecurityRole role = jar.findSecurityRole(getSecurityIdentity().getRoleName());
	        		if(role == null)
	        		    throw new InvalidEJBAssemblyException("No role named '" + this.getSecurityIdentity().getRoleName() + "' as specified in security-identity found in " + jar, "22.5");
	        		if(this.getRunAsUser() != null)
	        		    home.setRunAsUser(module.getApplication().getUserManager().getUser(this.getRunAsUser()));
	        		else
	        		    home.setRunAsUser(new RoleUser(role));
	            }
	           home.initContainer(module, this.getJar().getDeployment(), this.getSecurityRoleMap());
		
			home.setTransactionManager(module.getApplication().getServer().getTransactionManager());
		
			// Both paths build the metadata from the remote interface, the home interface and the
			// primary key class.
			home.setMetaData( new DorbevelEJBMetaData(home,
				    this.getRemote(), this.getHome(), this
					    .getPrimaryKeyClass(), false, false, 0, 0));
			return home;
		    }
	
		    EntityEJBHome home = ((EntityEJBHome) cls.newInstance());
		    if (maxInstances > 2)
			home.setMaxCachedSize(maxInstances);
		  // Without exclusive write access, the standard home's cache is turned off.
		  if(isExclusiveWriteAccess() == false)
		      home.setCacheEnabled(false);
		if(this.isContainerPersistence())
		   home.dataSourceContainer = this.createDataSourceContainer(module);
		if(this.getSecurityIdentity() != null && getSecurityIdentity().getRoleName() != null)
		{
			SecurityRole role = jar.findSecurityRole(getSecurityIdentity().getRoleName());
			if(role == null)
			    throw new InvalidEJBAssemblyException("No role named '" + this.getSecurityIdentity().getRoleName() + "' as specified in security-identity found in " + jar, "22.5");
			if(this.getRunAsUser() != null)
			    home.setRunAsUser(module.getApplication().getUserManager().getUser(this.getRunAsUser()));
			else
			    home.setRunAsUser(new RoleUser(role));
		}
		home.configure(module, this.getJar().getDeployment(), this.getSecurityRoleMap(), getClusteringSchema());
		home.setTransactionManager(module.getApplication().getServer().getTransactionManager());
		home.setMetaData( new DorbevelEJBMetaData(home,
				    this.getRemote(), this.getHome(), this
					    .getPrimaryKeyClass(), false, false, 0, 0));
		home.setBindingPath(this.getLocation());
		
		// Only values other than the default 60 are pushed, so -1 ("never") is passed on as -1.
		if(instanceCacheTimeout != 60)
		    home.setPassivateInterval(instanceCacheTimeout);
		if(poolCacheTimeout != 60)
		    home.setContextCleanupInterval(poolCacheTimeout);
		return home;
		} catch(NoClassDefFoundError e) {
		    this.jar.getContainer().getApplication().log("Error creating home instance for " + getName6(), e);
		    throw new InstantiationException("Error creating home instance, unable to load stub classes (" + e.getMessage() + ')');
		}
		catch (InstantiationException e) {
		    throw e;
		} catch (Throwable t) {
		    module.getApplication().log("Internal server error", t);
		    throw new InstantiationException("Internal server error: "
			    + t.getClass().getName() + " (" + t.getMessage() + ')');
		}
        }
    
    public boolean isReentrant() {
		return this.reentrant;
	}
    
    /**
     * Writes the standard entity element in a fixed order. cmp-version and abstract-schema-name
     * are written only when the jar is an EJB 2.0 jar, which matches where the constructor accepts
     * them.
     */
    public void writeXml(PrintWriter writer, String tab)
	    throws IOException {
	writer.println(tab + "<entity>");
	super.writeXml(writer, tab);
		
	writer.println(tab + "\t<persistence-type>"
		+ (containerPersistence ? "Container" : "Bean")
		+ "</persistence-type>");
	if (primaryKeyClassName != null)
	    writer.println(tab + "\t<prim-key-class>"
		    + XMLUtils.escapeXml(primaryKeyClassName)
		    + "</prim-key-class>");
	writer.println(tab + "\t<reentrant>" + (reentrant ? "True" : "False")
		+ "</reentrant>");
	if(this.getJar().isEjb2_0())
	{
	    writer.println(tab + "\t<cmp-version>" + (isCMP2_0 ? "2.x" : "1.x") + "</cmp-version>");
	    if(abstractSchemaName != null)
	        writer.println(tab + "\t<abstract-schema-name>" + XMLUtils.escapeXml(abstractSchemaName) + "</abstract-schema-name>");
	}
	if (containerManagedFields != null)
	    XMLUtils.writeElements(containerManagedFields, writer, tab
		    + '\t');
	// primkey-field is written from the field directly, after the cmp fields, even though the key
	// field has been taken out of the cmp set.
	if (primaryKeyField != null)
	    writer.println(tab + "\t<primkey-field>"
		    + XMLUtils.escapeXml(primaryKeyField) + "</primkey-field>");
	XMLUtils.writeElements(getTagLibs(), writer, tab + '\t');
	if (ejbReferences != null) {
	    Collections.sort(ejbReferences);
	    XMLUtils.writeElements(getLocales(), writer, tab + '\t');
	}
	XMLUtils.writeElements(getSecurityRoleReferences(), writer, tab + '\t');
	if(securityIdentity != null)
	    securityIdentity.writeXml(writer, tab + '\t');
	XMLUtils.writeElements(this.getEjbRefs(), writer, tab + '\t');
	if(queries != null)
	    XMLUtils.writeElements(queries, writer, tab + '\t');
	XMLUtils.writeElements(getResourceEnvironmentReferences(), writer, tab + '\t');
	writer.println(tab + "</entity>");
        }
    
    /**
     * Each attribute is written only when it differs from its initDefaults value. For example,
     * instanceCacheTimeout -1 is written as "never", and setDeploymentAttribute reads that back as
     * -1; 0 is also written as "never" but comes back as -1.
     */
    public void writeXml2(PrintWriter writer, String tab)
	    throws IOException {
	writer.print(tab + "<entity-deployment"
		+ super.buildAttributesXml().toString());
	// The attribute appears only when tableName is set, either explicitly or by an earlier call to
	// getBeanName that derived it.
	if (tableName != null)
	    writer.print(" table=\"" + XMLUtils.escapeXml(getBeanName())
		    + '\"');
	if (isolationLevel != -7)
	    writer.print(" isolation=\""
		    + isolationLevelToString(isolationLevel) + '\"');
	if (dataSourceName != null)
	    writer.print(" data-source=\""
		    + XMLUtils.escapeXml(getDataSourceName()) + '\"');
	// Only the non-default value false is written.
	if (exclusiveWriteAccess != true)
	    writer.print(" exclusive-write-access=\"" + exclusiveWriteAccess
		    + '\"');
	if ((instanceCacheTimeout != 60))
	    writer.print(" instance-cache-timeout=\""
		    + ((instanceCacheTimeout <= 0) ? "never"
			    : String.valueOf(instanceCacheTimeout)) + '\"');
	if ((poolCacheTimeout != 60))
	    writer.print(" pool-cache-timeout=\""
		    + ((poolCacheTimeout <= 0) ? "never"
			    : String.valueOf(poolCacheTimeout)) + '\"');
	if(validityTimeout > 0)
	    writer.print(" validity-timeout=\"" + validityTimeout + '\"');
	if(optimisticLocking)
	    writer.print(" locking=\"optimistic\"");
	if(eagerTransactionStorage)
	    writer.print(" transaction-write-mode=\"eager\"");
	if(clusteringSchema != 1)
	    writer.print(" clustering-schema=\"" + EntityBeanDescriptor.clusteringSchemaToString(clusteringSchema) + '\"');
	writer.println(">");
	// The primkey-mapping is written before the cmp-field mappings, then the finders, then the
	// superclass's content. parseDeployment accepts this order.
	if (this.primaryKey != null) {
	    writer.println(tab + "\t<primkey-mapping>");
	    this.primaryKey.writeMappingXml(writer, tab + "\t\t");
	    writer.println(tab + "\t</primkey-mapping>");
	}
	if (this.containerManagedFields != null) {
	    Iterator f = this.containerManagedFields.iterator();
	    while (f.hasNext()) {
		((ContainerManagedField) f.next()).writeMappingXml(writer,
			tab + '\t');
	    }
	}
	if(this.finderMethods != null)
	{
	    Iterator finders = this.finderMethods.iterator();
	    while(finders.hasNext())
		((FinderMethodDescriptor) finders.next()).writeXml(writer, tab + '\t');
	}
	super.writeXml2(writer, tab);
	writer.println(tab + "</entity-deployment>");
        }
    
    /**
     * Reads each cmp-field-mapping child. If both a name and a primkey-field exist, the named
     * field is looked up and given the mapping. If no field is found, a new field reads the
     * mapping and is kept as the key only when its persistence type is 3. When there are several
     * mappings, the last one decides the key.
     */
    public void parsePrimaryKeyMapping(Node element, EJBPackage ejbPackage)
	    throws InstantiationException {
		
			
		NodeList elements = element.getChildNodes();
		if (elements != null) {
		    for (int elementIndex = 0; elementIndex < elements.getLength(); elementIndex++) {
			Node e = elements.item(elementIndex);
			String type = e.getNodeName();
			if (XMLUtils.isCommentName(type))
			    continue;
			else if (type.equals("cmp-field-mapping")) {
			    
			    String name = XMLUtils.getAttribute(e, "name");
	
			    ContainerManagedField field = null;
	
			    if (name != null && getPrimaryKeyField() != null) {
				field = findRelatedField(name, this);
				if (field != null)
				    field.readMappingXml(e, ejbPackage);
	
				// primaryKey takes whatever the lookup returned, including null; the branch below
				// then builds a new key.
				primaryKey = field;
			    }
	
			    if (field == null) {
	
				ContainerManagedField primary = new ContainerManagedField(
					null, this, "");
				this.primaryKey = primary;
				primary.readMappingXml(e, ejbPackage);
	
				// A mapping that does not yield persistence type 3 leaves no key, and
				// resolvePrimaryKey builds one later.
				if (primary.getPersistenceType() != 3)
				    this.primaryKey = null;
			    }
			}
		    }
		}
        }
    
    /**
     * Attributes not named here go to the superclass. Isolation values are compared without regard
     * to case and map to the java.sql.Connection levels; "none" and "default" keep the current
     * level. For locking, any value other than "optimistic" turns optimistic locking off.
     * transaction-write-mode accepts only the exact, lower-case "eager" or "lazy".
     */
    protected void setDeploymentAttribute(String attribute,
		String attributeValue) throws InstantiationException {
	if (attribute.equals("data-source"))
	    this.dataSourceName = attributeValue;
	else if (attribute.equals("table"))
	    tableName = attributeValue; 
	else if (attribute.equals("locking"))
	    this.optimisticLocking = "optimistic".equalsIgnoreCase(attributeValue);
	else if(attribute.equals("clustering-schema"))
	    setClusteringSchema(attributeValue);
	else if(attribute.equals("isolation"))
	{
	    if (attributeValue.equalsIgnoreCase("none") || attributeValue.equalsIgnoreCase("default"))
	    {
	        // the default isolation level is kept
	    }
	        else if (attributeValue.equalsIgnoreCase("serializable"))
	            isolationLevel = java.sql.Connection.TRANSACTION_SERIALIZABLE;
	        else if (attributeValue.equalsIgnoreCase("uncommitted"))
	            isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
	        else if (attributeValue.equalsIgnoreCase("committed"))
	            isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
	        else if (attributeValue.equalsIgnoreCase("repeatable_read"))
	            isolationLevel = java.sql.Connection.TRANSACTION_REPEATABLE_READ;
	        else
	            throw new InstantiationException("Invalid isolation attribute value specified, valid values are: serializable, committed, uncommitted, repeatable_read: '" + attributeValue + '\'');
	}		 
	    
	
	else if(attribute.equals("validity-timeout"))
	    this.validityTimeout = XMLUtils.parseLongValue("validity-timeout", attributeValue);
	else if(attribute.equals("exclusive-write-access"))
	    this.exclusiveWriteAccess = XMLUtils.parseBooleanValue("exclusive-write-access", attributeValue);
	else if(attribute.equals("instance-cache-timeout"))
	{
	    // "never" is stored as -1, matching writeXml2's rule of printing values of 0 or below as
	    // "never"; any other value must parse as an int.
	    if(attributeValue.equalsIgnoreCase("never"))
	        instanceCacheTimeout = -1;
	    else
	    {
	        try {
	            instanceCacheTimeout = Integer.parseInt(attributeValue);
	        } catch(NumberFormatException e) {
	            throw new InstantiationException("Illegal instance-cache-timeout value: '" + attributeValue + "', must be numeric or 'never'");
	        }
	    }
	}
	else if(attribute.equals("pool-cache-timeout"))
	{
	    if(attributeValue.equalsIgnoreCase("never"))
	        poolCacheTimeout = -1;
	    else
	    {
	        try {
	            poolCacheTimeout = Integer.parseInt(attributeValue);
	        } catch(NumberFormatException e) {
	            throw new InstantiationException("Illegal pool-cache-timeout value: '" + attributeValue + "', must be numeric or 'never'");
	        }
	    }
	}
	else if(attribute.equals("transaction-write-mode"))
	{
	    if(attributeValue.equals("eager"))
	        eagerTransactionStorage = true;
	    else if(attributeValue.equals("lazy"))
	        eagerTransactionStorage = false;
	    else
	        throw new InstantiationException("Illegal 'storage-mode' attribute value, legal values are 'eager' and 'lazy'");
	}
	else
	    super.setDeploymentAttribute(attribute, attributeValue);
        }
    
    /**
     * The superclass parses first; then each child element is handled. A cmp-field-mapping that
     * names an unknown field is skipped without error. Tags this class does not know are offered
     * to parseMappingElement, and only when that also refuses them does parsing fail.
     */
    public void parseDeployment(Node en) throws InstantiationException {
		
			
		super.parseDeployment(en);
		NodeList elements = en.getChildNodes();
		if (elements != null) {
		    for (int elementIndex = 0; elementIndex < elements.getLength(); elementIndex++) {
			Node element = elements.item(elementIndex);
			String type = element.getNodeName();
			if (XMLUtils.isCommentName(type))
			    continue;
			else if (type.equals("finder-method"))
			    this.addFinderMethod(new FinderMethodDescriptor(element));
			else if (type.equals("primkey-mapping"))
			    this.parsePrimaryKeyMapping(element, getJar());
			else if (type.equals("cmp-field-mapping")) {
			    String name = XMLUtils.getAttribute(element, "name");
			    if(name != null)
			    {
				ContainerManagedField field = this.findRelatedField(name, this);
				if(field != null)
				    field.readMappingXml(element, getJar());
			    }
			}
			else if (!super.parseMappingElement(element))
			    throw new InstantiationException(
				    "Unknown entity-deployment tag: " + type);
		    }
		}
        }
    
    /**
     * A finder whose bean name differs from this bean's is renamed to this bean. The best matching
     * query is looked up once, here, so queries added later are not linked. A finder without a
     * method descriptor is added without a query.
     */
    public void addFinderMethod(FinderMethodDescriptor desc) {
		if(desc.getMethodDescriptor() != null && desc.getMethodDescriptor().getBeanName() != null && desc.getMethodDescriptor().getBeanName().equals(getName6()) == false)
		    desc.getMethodDescriptor().setBeanName(getName6());
	        if(finderMethods == null)
	            finderMethods = new ArrayList();
	        if(desc.getMethodDescriptor() != null)
	            desc.setQueryDescriptor(this.findQuery(desc.getMethodDescriptor()));
	        finderMethods.add(desc);
	    }
    
    public java.util.List getFinderMethods() {
	if(finderMethods == null)
	    return Collections.EMPTY_LIST;
	return finderMethods;
        }
    
    /**
     * Keeps the entry with the highest positive score; on a tie, the earlier entry stays. For
     * example, scores 0, 3 and 3 return the second entry. When every score is 0, the result is
     * null.
     */
    public FinderMethodDescriptor findFinderMethod(java.lang.reflect.Method method) {
		FinderMethodDescriptor bestHit = null;
	        int bestScore = 0;
	        if(finderMethods != null) {
	            for(int i=0; i < finderMethods.size(); i++)
	            {
	                FinderMethodDescriptor p = (FinderMethodDescriptor) finderMethods.get(i);
	                if(p != null && p.getMethodDescriptor() != null)
	                {
	                    int result = p.getMethodDescriptor().matchScore(getName6(), method, 0);
	                    if(result > bestScore)
	                    {
	                        bestScore = result;
	                        bestHit = p;
	                    }
	                }
	            }
	            return bestHit;
	        }
	        else
	            return bestHit;
	    }

    
    /**
     * Same best-score rule as findFinderMethod, but the score is computed without the bean name
     * and null entries are skipped.
     */
    public QueryDescriptor findQuery(MethodDescriptor method) {
		QueryDescriptor bestHit = null;
	        int bestScore = 0;
	        if(queries != null) {
	            for(int i=0; i < queries.size(); i++)
	            {
	                QueryDescriptor p = (QueryDescriptor) queries.get(i);
	                if(p != null && p.getMethodDescriptor() != null)
	                {
	                    int result = p.getMethodDescriptor().matchScore(method);
	                    if(result > bestScore)
	                    {
	                        bestScore = result;
	                        bestHit = p;
	                    }
	                }
	            }
	            return bestHit;
	        }
	        else
	            return bestHit;
	    }
    
    public String getPrimaryKeyField() {
	return primaryKeyField;
	}
    
    /**
     * Overwrites dataSourceName with the resolved JNDI name, so later reads and writeXml2 see the
     * resolved form. The container is requested with the stored isolation level, which may still
     * be the -7 default.
     */
    public DataSourceConnectionContainer createDataSourceContainer(
    	    com.dorbevel.EjbApplicationModule module)
    	    throws InstantiationException {
    	    	
    	    	
    	this.setDataSourceName(module.getApplication().resolveJndiName(this.getDataSourceName()));
        	
    	return module.getApplication().getDataSourceContainer(this.getDataSourceName(), isolationLevel);
    	        }
    
    public boolean isExclusiveWriteAccess() {
	return exclusiveWriteAccess;
    }

    public void setPrimaryKeyField(String primkeyField) {
	this.primaryKeyField = primkeyField;
	this.firePropertyChange("primaryKeyField", null, this.primaryKeyField);
     }

    /**
     * Switching to bean-managed persistence clears the primkey-field and the cmp set, because the
     * constructor rejects both for such beans.
     */
    public void setContainerPersistence(boolean containerPersistence) {
	if (!containerPersistence) {
	    setPrimaryKeyField(null);
	    setContainerManagedFields(null);
	}
	this.containerPersistence = containerPersistence;
	this.firePropertyChange("containerManagedPersistence", null, containerPersistence?Boolean.TRUE:Boolean.FALSE);
    }
    
    /**
     * Replaces the set directly and fires no change event, unlike addContainerManagedField.
     */
    public void setContainerManagedFields(Set fields) {
    	this.containerManagedFields = fields;
        }
    
    /**
     * Among the home's public methods named findByPrimaryKey with one parameter, the first whose
     * parameter pairs with the key class, or is Object, is chosen. Class.getMethods returns its
     * methods in no fixed order. The return type must equal the remote or local interface exactly;
     * a subtype fails.
     */
    public java.lang.reflect.Method getFindByPrimaryKeyMethod(boolean local)
	    throws InstantiationException {
    	java.lang.reflect.Method result = null;
    	Class hom = local ? getLocalHome() :getHome();
    	if(hom == null)
    	    throw new NullPointerException((local ? "local " : "") + "homeclass was null");
            
    	java.lang.reflect.Method[] methods = hom.getMethods();
    	for (int i = 0; i < methods.length; i++) {
    	    if (methods[i].getName().equals("findByPrimaryKey")
    		    && methods[i].getParameterTypes().length == 1) {
    		if (ReflectionCodeUtils.isPrimitiveWrapperPair(methods[i].getParameterTypes()[0], getPrimaryKeyClass()))
    		{
    		    result = methods[i];
    		    break;
    		}
    		// objectArrayClass resolves to java.lang.Object, so a finder that takes Object is
    		// accepted for any key class.
    		if(methods[i].getParameterTypes()[0] == (objectArrayClass == null ? (objectArrayClass = classForName(
    			"[Ljava.lang.Object;", false)
    			): objectArrayClass)) {
    		    result = methods[i];
    		    break;
    		}
    	    }
    	}
    
    	if (result == null)
    	    throw new InvalidEJBAssemblyException("No method matching 'public "
    		    + (local ? getLocalRemoteName() : getRemoteName())
    		    + " findByPrimaryKey("
    		    + getPrimaryKeyClassName()
    		    + ")' found in " + getHomeName(local), "9.5.2");
    
    	if (!result.getReturnType().equals((local ? getLocalRemote() : getRemote())))
    		throw new InvalidEJBAssemblyException("Invalid return-type for "
    			+ result + ", " + (local ? getLocalRemoteName() : getRemoteName()) + " expected", "9.5.2");
    	return result;
        }
    
    public void setTableName(String name) {
	tableName = name;
    }

    public ClassLoader getClassLoader() {
	return jar.getClassLoader4();
    }

    /**
     * Any value without a name, including the -7 default, maps to "none", which
     * setDeploymentAttribute accepts and ignores.
     */
    public static String isolationLevelToString(int isolationLevel) {
	switch (isolationLevel) {
	case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED:
	    return "uncommitted";
	case java.sql.Connection.TRANSACTION_READ_COMMITTED:
	    return "committed";
	case java.sql.Connection.TRANSACTION_REPEATABLE_READ:
	    return "repeatable_read";
	case java.sql.Connection.TRANSACTION_SERIALIZABLE:
	    return "serializable";
	default:
	    return "none";
	}
    }

    public long getValidityTimeout() {
	return validityTimeout;
    }
    
    /**
     * Finds the property named cmpField among the introspected properties, at 2.x only, and takes
     * its type from the setter's parameter or else from the getter. If nothing is found, a
     * relationship field of a synthetic relation gets its type from the other side of the
     * relation; any other field fails, and the message lists the properties that were found.
     */
    public Class getFieldType(String cmpField, ContainerManagedField field) 
    throws InstantiationException {
		Class cls = null;
	
	
	     
	        
	    
	     
	        try
	        {
	            getPropertyDescriptors2();
	    
		    PropertyDescriptor[] fields = getPropertyDescriptors2();
	        
		    if(isCMP2_0)
		    {
			for(int i=0; i < fields.length; i++)
			{
			    if(fields[i].getName().equals(cmpField))
			    {
				// The setter's parameter type comes first, so a property with both accessors is
				// typed by its setter.
				if(fields[i].getWriteMethod() != null)
				    cls = fields[i].getWriteMethod().getParameterTypes()[0];
				else if(fields[i].getReadMethod() != null)
				{
					// A concrete getter starting with "is" is replaced by getX/setX accessors when
					// those exist. The descriptor in the cached array is overwritten, so later
					// lookups also see the replacement.
					if(Modifier.isAbstract(fields[i].getReadMethod().getModifiers()) == false &&
						fields[i].getReadMethod().getName().startsWith("is"))
					{
					    Method reader = null; 
					    Method writer = null;
					    String suffix = Character.toUpperCase(fields[i].getName().charAt(0)) + fields[i].getName().substring(1); 
					    try {
						// Lookup failures are ignored, so a missing method just leaves reader or
						// writer null.
						reader = ejbClass.getMethod("get" + suffix);
					    } catch(Throwable t) {}
					    try {
						String setter = "set" + suffix;
						// Without a getX method, the setter is matched by name and one parameter
						// of any type; with one, it must take getX's return type.
						if(reader == null) {
						    Method[] methods = ejbClass.getMethods();
						    for(int wc=0; wc < methods.length; wc++)
						    {
							if(methods[wc].getName().equals(setter) &&
							   methods[wc].getParameterTypes().length == 1) {
							    writer = methods[wc];
							    break;
							}
						    }
						}
						else
						    writer = ejbClass.getMethod(setter, reader.getReturnType());		
					    } catch(Throwable t) {}
					    if(reader != null || writer != null)
						fields[i] = new PropertyDescriptor(fields[i].getName(), reader, writer);	
					}
				    
				    
				    // The read method is re-read because the descriptor above may have been
				    // replaced.
				    java.lang.reflect.Method getter = fields[i].getReadMethod();
				    if(getter != null)
					cls = getter.getReturnType();
				    else
					cls = fields[i].getWriteMethod().getParameterTypes()[0];
				}
				break;
			    }
			}
		    }
	    
		    if(cls == null)
		    {
			// Only relationship fields of a synthetic relation may lack accessors; for any other
			// field, the message says "cmr" when the field has a peer role and "cmp" otherwise.
			if(field.getRelationshipRole() == null || field.getRelationshipRole().getRelation().isSynthetic() == false)
			{
			    StringBuffer foundProps = new StringBuffer();
			    for(int i=0; i< fields.length;i++)
			    {
				if(i>0) foundProps.append(", ");
				foundProps.append(fields[i].getName());
			    }
		    
			    throw new InvalidEJBAssemblyException("No abstract getter/setter found for cm" + (field.getPeerRole() != null ? "r" : "p") + "-field " + cmpField + " in entity " + getName6() + ", found properties were: " + foundProps.toString(), "10.3.1");
			}
			else
			{
			    if(field.getPeerRole().isMany() == false)
			    {
				// For a single-valued peer, the type is the related bean's local interface, or its
				// remote interface when it has no local one.
				EntityBeanDescriptor desc = (EntityBeanDescriptor) field.getPeerRole().getRelation().getResolvedField().getOwnerDescriptor();
				cls = desc.getLocalRemote() != null ? desc.getLocalRemote() : desc.getRemote();
			    }
			    else
				if(field.getPeerRole().isMany() == true)
				{
				    // For a many-valued peer, the type is Set when the relation's type is
				    // "java.util.Set"; otherwise it is Collection.
				    if("java.util.Set".equals(field.getPeerRole().getRelation().getType()))
					cls = setArrayClass == null ? (setArrayClass = classForName("[Ljava.util.Set;", false)) : setArrayClass;
				    else
					cls = collectionArrayClass == null ? (collectionArrayClass = classForName("[Ljava.util.Collection;", false)) : collectionArrayClass;
				}
				else
				    cls = setArrayClass == null ? (setArrayClass = classForName("[Ljava.util.Set;", false)) : setArrayClass;
			}
		    }
	        }
	        catch(IntrospectionException e) {
        	throw new InvalidEJBAssemblyException("Error introspecting bean-class " + getEjbClassName() + ": " + e.getMessage(), "10.3.1");
	        }
	    
	     // At 1.x no property is searched, so reaching this point requires the synthetic-relation
	     // branch to have set a type.
	     if(cls == null)
	     		throw new NullPointerException("type was null");;
	     return cls;
	    }
    
    public boolean isCmp2Persistent() { 
	boolean result = false;
	if(isContainerPersistence() && isCMP2_0 == true)
	    result = true;;
	return result; }

    public String getAbstractSchemaName() {
    	return abstractSchemaName;
        }
    
    /**
     * Same best-score rule as the other lookups, but scored with this bean's name against a
     * reflected method; every entry is expected to be non-null.
     */
    public QueryDescriptor findQuery(java.lang.reflect.Method method) {
	QueryDescriptor bestHit = null;
        int bestScore = 0;
        if(queries != null) {
            for(int i=0; i < queries.size(); i++)
            {
                QueryDescriptor p = (QueryDescriptor) queries.get(i);
                if(p.getMethodDescriptor() != null)
                {
                    int result = p.getMethodDescriptor().matchScore(getName6(), method, 0);
                    if(result > bestScore)
                    {
                        bestScore = result;
                        bestHit = p;
                    }
                }
            }
            return bestHit;
        }
        else
            return bestHit;
    }

    
    public int getClusteringSchema() {
		return clusteringSchema;
	}

    /**
     * Matching is exact and case-sensitive: "Default" is rejected.
     */
    public void setClusteringSchema(String attributeValue)
		throws InstantiationException {
	if(attributeValue.equals("default"))
	    clusteringSchema = 1;
	else if(attributeValue.equals("asynchronous-cache"))
	    clusteringSchema = 2;
	else
	    throw new InstantiationException("Unknown clustering-schema value: " + attributeValue);
    }

    public void setClusteringSchema(int mode) {
	this.clusteringSchema = mode ;
        }
    
    /**
     * Every value other than 2, including unknown ones, prints as "default".
     */
    public static String clusteringSchemaToString(int clusteringSchema) {
	switch(clusteringSchema)
	{
	    case 2:
		return "asynchronous-cache";
	    default:
		return "default";
	}
    }
    
    public boolean isOptimisticLocking() {
	return optimisticLocking;
    }

    
    public int getInstanceCacheTimeout() {
	return instanceCacheTimeout;
    }

    
    public int getPoolCacheTimeout() {
	return poolCacheTimeout;
    }

    public void setAbstractSchemaName(String abstractSchemaName) {
		this.abstractSchemaName = abstractSchemaName;
	}

    public int getIsolationLevel() {
		return isolationLevel;
	}

    public void setIsolationLevel(int isolationLevel) {
		this.isolationLevel = isolationLevel;
	}

    public void setExclusiveWriteAccess(boolean exclusiveWriteAccess) {
		this.exclusiveWriteAccess = exclusiveWriteAccess;
	}

    public void setValidityTimeout(int validityTimeout) {
		this.validityTimeout = validityTimeout;
	}

    public void setInstanceCacheTimeout(int instanceCacheTimeout) {
		this.instanceCacheTimeout = instanceCacheTimeout;
	}

    public void setPoolCacheTimeout(int poolCacheTimeout) {
		this.poolCacheTimeout = poolCacheTimeout;
	}
    
    /**
     * Copies the data source, isolation, write-access, timeout, locking and clustering settings;
     * the table name and transaction write mode are not copied.
     */
    public void copyCacheSettings(EntityBeanDescriptor cachedDescriptor) {
		this.dataSourceName = cachedDescriptor.dataSourceName;
		this.isolationLevel = cachedDescriptor.isolationLevel;
		this.exclusiveWriteAccess = cachedDescriptor.exclusiveWriteAccess;
		this.validityTimeout = cachedDescriptor.validityTimeout;
		this.instanceCacheTimeout = cachedDescriptor.instanceCacheTimeout;
		this.poolCacheTimeout = cachedDescriptor.poolCacheTimeout;
		this.optimisticLocking = cachedDescriptor.optimisticLocking;
		this.clusteringSchema = cachedDescriptor.clusteringSchema;
	}
    
    /**
     * If the superclass has nothing to report, the jar entry of the key class is checked; for
     * example, "shop.OrderKey" is checked as "shop/OrderKey.class". A newer entry yields a
     * message, otherwise null. A key class name must be set.
     */
    public String formatCallTimeout(long timeStamp) {
		
			
	String toReturn = super.formatCallTimeout(timeStamp);
	if(toReturn != null)
	    return toReturn;
	
	if(this.jar.getEntryTime(this.getPrimaryKeyClassName().replace('.', '/').concat(".class")) > timeStamp)
	    return "Class '"+this.getPrimaryKeyClassName()+"' was updated";

	
	return null;
     }
    
    /**
     * For an Object key, the name comes from the resolved key field's type, which is Long after
     * resolvePrimaryKey. This therefore needs a resolved key; otherwise getManagedField throws
     * InternalError.
     */
    public String getKeyClassName() {
		if(this.isPrimaryKeyObject())
		{
		    return ReflectionCodeUtils.typeName(this.getManagedField().getType(), 0);
		}
		return this.getPrimaryKeyClassName();
	}
    
    public Class getKeyClass() {
		return isPrimaryKeyObject() ? this.getManagedField().getType() : getPrimaryKeyClass();
	}
    
    /**
     * Runs up to three passes over the introspected properties. The first pass compares accessor
     * methods by equality, and the second by signature; both also require a matching cmp field.
     * The third runs only for get/set names: it matches a concrete getter by name, replaces its
     * cached descriptor, and returns true without checking the cmp field set.
     */
    public boolean isEjbMethod(Method method) throws IntrospectionException {
		boolean result = false;
	    PropertyDescriptor[] fields = getPropertyDescriptors2();
	    for(int i=0; i < fields.length; i++)
	    {
		PropertyDescriptor field = fields[i];
		if(field.getReadMethod() != null && field.getReadMethod().equals(method) && hasContainerManagedField(field.getName()))
		{
		    result = true;
		    break;
		}
		else if(field.getWriteMethod() != null && field.getWriteMethod().equals(method) && hasContainerManagedField(field.getName()))
		{
		    result = true;
		    break;
		}
	    }
	    if(result == false)
	    {
	        for(int i=0; i < fields.length; i++)
	        {
		PropertyDescriptor field = fields[i];
		if(field.getReadMethod() != null && ReflectionCodeUtils.hasSameSignature(field.getReadMethod(),method) && hasContainerManagedField(field.getName()))
		{
		    result = true;
		    break;
		}
		else if(field.getWriteMethod() != null && ReflectionCodeUtils.hasSameSignature(field.getWriteMethod(),method) && hasContainerManagedField(field.getName()))
		{
		    result = true;
		    break;
		}
	    }
	}
	    if(result == false && (method.getName().startsWith("get") || method.getName().startsWith("set")))
	    {
		for(int i=0; i < fields.length; i++)
		{
		    PropertyDescriptor prop = fields[i];
		    // Capitalizes the property name; for example, "price" gives "getPrice" and "setPrice".
		    String fieldName = Character.toUpperCase(prop.getName().charAt(0)) + prop.getName().substring(1); 
		    String getter =  "get" +  fieldName;
		    String setter = "set" + fieldName; 
		    if(getter.equals(method.getName()) && prop.getReadMethod() != null && Modifier.isAbstract(prop.getReadMethod().getModifiers()) == false)
		    {
		    	Method setterMethod = null;
		    	try {
		    	    setterMethod = method.getDeclaringClass().getMethod(setter, method.getReturnType());
		    	} catch(Throwable t) {}
		    	fields[i] = new PropertyDescriptor(prop.getName(), method, setterMethod);
		    	result = true;
		    	break;
		    }
		    else if(setter.equals(method.getName()) && prop.getReadMethod() != null && Modifier.isAbstract(prop.getReadMethod().getModifiers()) == false)
		    {
		    	Method getterMethod = null;
		    	try {
		    	    getterMethod = method.getDeclaringClass().getMethod(getter);
		    	} catch(Throwable t) {}
		    	fields[i] = new PropertyDescriptor(prop.getName(), getterMethod, method);
		    	result = true;
		    	break;
		    }
		}	
	    }
	
	    return result;
     }

    
    public boolean isEagerTransactionStorage() {
		return eagerTransactionStorage;
	}

    
    /**
     * setSchema must be called first; the schema is not derived here.
     */
    public DatabaseSchema getDatabaseSchema() {
		if(this.schema == null)
		    throw new NullPointerException("schema was null");
		return schema;
	}

    public void setSchema(DatabaseSchema schema) {
		this.schema = schema;
	}

    public java.util.List getQueries() {
		return queries == null ? Collections.EMPTY_LIST : queries;
	}
    
    /**
     * Without a jar, the bean is treated as CMP 2.x; otherwise it follows the jar's EJB version.
     */
    public EntityBeanDescriptor(EJBPackage jar) {
		
			
		super(jar);
		initDefaults();
		boolean isCMP2 = true;
		if(jar != null)
		    isCMP2 = jar.isEjb2_0();
		isCMP2_0 = isCMP2;
		
	    }

	    // loads the named class; for an array type name the component type is returned unless asClass is set
	    static Class classForName(String aClassName, boolean asClass) {
		// Class.forName with one argument uses the loader of this class, so only names visible to
		// the server itself resolve here.
		try {
		    Class cls = Class.forName(aClassName);
		    // Array names yield their component class; for a non-array name, getComponentType
		    // returns null.
		    if (!asClass)
			cls = cls.getComponentType();
		    return cls;
		} catch (ClassNotFoundException e) {
		    throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	    }

	    /**
	     * Runs before any parsing, so the values read from descriptors override these defaults.
	     */
	    private final void initDefaults() {
			explicitCompositePrimaryKey =  true;
			isolationLevel =  -7;
			exclusiveWriteAccess =  true;
			instanceCacheTimeout =  60;
			poolCacheTimeout =  60;
			clusteringSchema =  1;
		    }
	    
	    /**
	     * Reads the standard entity element. Both primkey-class and prim-key-class are accepted,
	     * and cmp-version overrides the package's EJB version. After the loop, the combination is
	     * checked: cmp fields and a primkey-field require container persistence, an ejb-name is
	     * required, and 2.x CMP beans need an abstract schema name.
	     */
	    public EntityBeanDescriptor(EJBPackage beanPackage, Node aNode)
			throws InstantiationException {
		super(beanPackage);
		
			
		initDefaults();
		isCMP2_0 = beanPackage.isEjb2_0();
		NodeList elements = aNode.getChildNodes();
		for (int elementIndex = 0; elementIndex < elements.getLength(); elementIndex++) {
		    Node element = elements.item(elementIndex);
		    String type = element.getNodeName();
	        
		    if (XMLUtils.isCommentName(type))
			continue;

		    try {
			String value = XMLUtils.getStringValue(element);
			// Only "Container", in any case, selects container persistence; any other value means
			// bean-managed.
			if (type.equals("persistence-type"))
			    this.containerPersistence = "Container".equalsIgnoreCase(value);
			else if (type.equals("primkey-class"))
			    this.setPrimaryKeyClassName(value);
			else if (type.equals("prim-key-class"))
			    this.setPrimaryKeyClassName(value);
			else if (type.equals("reentrant"))
			    this.setReentrant(("True").equalsIgnoreCase(value));
			else if (type.equals("cmp-field"))
			    this
				    .addContainerManagedField(new ContainerManagedField(
					    null, this, element));
			else if (type.equals("primkey-field"))
			    this.primaryKeyField = XMLUtils.getStringValue(element);
			else if (type.equals("cmp-version"))
			{
			    String version = XMLUtils.getStringValue(element);
			    if(version.equalsIgnoreCase("1.x"))
				isCMP2_0 = false;
			    else if(version.equalsIgnoreCase("2.x"))
				isCMP2_0 = true;
			    else
				throw new InvalidEJBAssemblyException("Unsupported cmp-version: " + version + ", supported versions in this container is '1.x' and '2.x'", "22.5");
			}
			else if (type.equals("abstract-schema-name"))
			    abstractSchemaName = XMLUtils.getStringValue(element);
			else if(type.equals("query"))
			    addQuery(new QueryDescriptor(element));
			else if (!this.parseDescriptorElement(element))
			    throw new InvalidEJBAssemblyException("Unknown entity subtag: "
				    + type, "22.5");

		    } catch (NullPointerException e) {
		    }

		}
		// getCmpFieldNames creates the set if needed, so this check also works when no cmp-field
		// was read.
		if(this.getCmpFieldNames().isEmpty() == false && isContainerPersistence() == false)
		    throw new InvalidEJBAssemblyException("Invalid entity bean definition, beans with bean-managed persistence cannot contain cmp-field tags", "22.2");
		if(this.getPrimaryKeyField() != null && isContainerPersistence() == false)
		    throw new InvalidEJBAssemblyException("Invalid entity bean definition, beans with bean-managed persistence cannot contain a primkey-field tags", "22.2");
		if(getName6() == null)
		    throw new InvalidEJBAssemblyException("entity tag with missing ejb-name subtag", "22.5");
		if(isContainerPersistence() && isCmp2Persistent() && this.getAbstractSchemaName() == null)
		    throw new InvalidEJBAssemblyException("abstract-schema-name not specified for entity '" + getName6() +"', it must be specified for EJB 2.0 style CMP beans", "10.6.14");
	    }
	
	
    
}
