/*
 * Describes one entity bean for the EJB container and turns that description into a working home
 * object. The ejb-jar entity element is read by the Node constructor, and parseAttributes and
 * parseDeploymentAttribute read the deployment settings: table, data source, isolation, cache
 * timeouts, locking and clustering. loadBeanClass checks the bean class and loads the primary key
 * class, and validate then uses both to resolve the primary key and initialize each cmp-field.
 * createEjbHome builds the runtime home from these settings, and writeXml and writeReferencesXml
 * write both descriptor parts back out. Most methods share the primaryKey, cmpFields and
 * propertyDescriptors state.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.optimistic.OptimisticEntityEJBHome;
import com.dorbevel.xml.XMLUtils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EntityDescriptor2 extends EjbDescriptor implements EntityDescriptor,NamedDataSource {
  // attributes...
  private boolean active = true;
  /**
   * Set from persistence-type ("Container", any case) or setContainerManaged; when false, validate
   * does nothing and no cmp-fields or primkey-field are allowed.
   */
  private boolean containerManaged;
  /**
   * isAutoPrimaryKey compares this by reference, so setPrimaryKeyClass stores the
   * "java.lang.Object" literal itself for that value.
   */
  private String primaryKeyClassName;
  /**
   * Loaded from primaryKeyClassName in loadBeanClass; for an auto key, resolvePrimaryKey
   * overwrites it with Long.
   */
  private Class primaryKeyType;
  private boolean reentrant;
  /**
   * Lazily created as a UniqueArrayList; resolvePrimaryKey removes the key field or the key's
   * sub-fields, so after resolution it holds only the non-key fields.
   */
  private Set cmpFields;
  /**
   * Resolved key field, set by readPrimKeyMapping or resolvePrimaryKey; for persistence types 2
   * and 3, findCmpField searches its sub-fields instead of its own name.
   */
  private CmpField primaryKey;
  private List finders;
  String primKeyField;
  protected String abstractSchemaName;
  /**
   * Starts from the EJB 2.0 flag of the parent descriptor and can be overridden by a cmp-version
   * element; it selects accessor-based (true) or public-field (false) type lookup.
   */
  protected boolean cmp2;
  protected List  queries;
  /**
   * Cached introspection result of the bean class; isPropertyMethod and getCmpFieldType replace
   * entries in this shared array, so later callers see the rebuilt descriptors.
   */
  protected PropertyDescriptor[] propertyDescriptors;
  
  // deployment attributes
  private String table;
  private String dataSource;
  /**
   * -7 marks an unset level: writeReferencesXml omits the attribute in that case, and the
   * "none"/"default" attribute values leave it as it is.
   */
  private int isolation = -7;
  /**
   * Defaults to true and is only written out, and only forwarded to an EntityEJBHome, when false.
   */
  private boolean exclusiveWriteAccess = true;
  private long validityTimeout;
  /**
   * Seconds by default 60; "never" is stored as -1, and only values other than 60 are pushed to
   * the home or written to XML.
   */
  protected int instanceCacheTimeout = 60;
  protected int poolCacheTimeout = 60;
  protected boolean optimistic;
  /**
   * 1 for "default", 2 for "asynchronous-cache", as mapped by setClusteringSchema and
   * clusteringSchemaName.
   */
  protected int clusteringSchema = 1;
  /**
   * Makes validate run at most once per descriptor.
   */
  protected boolean initialized;
  protected boolean eagerStorage;
  /**
   * Only set through setSchema; getSchema throws while it is null.
   */
  protected DatabaseSchema schema;


  /**
   * These class caches are filled on first use through loadClass and reused afterwards.
   */
  private static Class objectClass;
  private static Class longClass;
  private static Class entityBeanClass;
  private static Class setClass;
  private static Class collectionClass;
  /**
   * Finds the findByPrimaryKey method of the home (local=false) or local home (local=true). The
   * first public method with that name and one parameter wins, where the parameter must be Object
   * or wrapper-equivalent to the key type, so int and Integer both match. The method must return
   * exactly the local interface or the remote class. Any mismatch raises an assembly error.
   */
  public Method getPrimaryKeyFinder(boolean local)
      throws InstantiationException{
    Method method=null;
    Class homeClass=(local)?getLocalHomeInterface():getHomeInterface();
    if(homeClass==null){
      throw new NullPointerException((local?"local ":"")+"homeclass was null");
    }
    Method[] methods=homeClass.getMethods();
    for(int t=0;t<methods.length;t++){
      if(methods[t].getName().equals("findByPrimaryKey") && methods[t].getParameterTypes().length==1) {
        if(TypeHelper.isWrapperEquivalent(methods[t].getParameterTypes()[0],getPrimaryKeyType())
        || methods[t].getParameterTypes()[0]==(objectClass!=null?objectClass:(objectClass=loadClass("java.lang.Object")))
        ) {
          method=methods[t];
          break;
        }
      }
    }
    if(method==null) {
      throw new InvalidEJBAssemblyException("No method matching 'public "+getHomeNameFor(local)+" findByPrimaryKey("+getPrimaryKeyClass()+")' found in "+getHomeNameFor(local),"9.5.2");
    }
    if(!method.getReturnType().equals((local)?getLocalInterface():getRemoteClass())){
      throw new InvalidEJBAssemblyException("Invalid return-type for "+method+", "+getRemoteName()+" expected","9.5.2");
    }
    return method;
  }

  /**
   * The finder's ejb-name is rewritten to this bean's name when it differs. The finder is then
   * paired with the best-scoring query, so queries must already be added when finders arrive; the
   * Node constructor adds them before parseAttributes reads finder-method tags.
   */
  public void addFinder(FinderDescriptor f){
    if(f.getMethod()!=null && f.getMethod().getEjbName()!=null
    && !f.getMethod().getEjbName().equals(getName3())) {
      f.getMethod().setEjbName(getName3());
    }
    if(finders==null) {
      finders=new ArrayList();
    }
    if(f.getMethod()!=null) {
      f.setQueryDescriptor(findBestQuery(f.getMethod()));
    }
    finders.add(f);
  }

  public boolean isContainerManaged(){
    return containerManaged;
  }
  /**
   * Returns the table name, deriving and caching a default when none was configured.
   */
  public String getName4(){
    return getTable(true);
  }
  public void setName3(String s){
    table=s;
  }
  /**
   * The literal is assigned in the first branch rather than s so that the == test in
   * isAutoPrimaryKey sees the same reference; an equal string read from XML would otherwise fail
   * it.
   */
  public void setPrimaryKeyClass(String s){
    if(s.equals("java.lang.Object")) {
      primaryKeyClassName="java.lang.Object";
    } else {
      primaryKeyClassName=s;
    }
    firePropertyChanged("primaryKeyClass",null,primaryKeyClassName);
  }
  public String getPrimaryKeyClass(){
    return primaryKeyClassName;
  }
  /**
   * With defaultValue true and no table set, derives one from the abstract schema name, or else
   * from the bean name, with '.' and '/' turned into '_'. For example, "shop.Order" becomes
   * "shop_Order". The result is stored in table, so writeReferencesXml will afterwards write it as
   * an explicit table attribute.
   */
  public String getTable(boolean defaultValue){
    if(table==null && defaultValue){
      table=(getAbstractSchemaName()!=null)?getAbstractSchemaName():getName3();
      if(table.indexOf('.')>=0) {
        table=table.replace('.','_');
      }
      if(table.indexOf('/')>=0) {
        table=table.replace('/','_');
      }
    }
    return table;
  }
  public boolean isReentrant(){
    return reentrant;
  }
  public long getValidityTimeout(){
    return validityTimeout;
  }
  /**
   * The int argument is widened into the long field.
   */
  public void setValidityTimeout(int t){
    validityTimeout=t;
  }

  public Set getCmpFields(){
    if(cmpFields==null){
      cmpFields=new UniqueArrayList();
    }
    return cmpFields;
  }


  /**
   * Works only for container-managed beans and only on its first call. It needs loadBeanClass to
   * have run, since it reads getBeanClass and getPrimaryKeyType. The data-source name is mapped
   * through the lookup before use.
   */
  public void validate(DeploymentLookup dl)
    throws InstantiationException{
    if(isContainerManaged()==false || initialized) {
      return;
    } else {
      initialized=true;
    }
    setDataSource(dl.mapName(getDataSource()));
    DatabaseSchema schema=dl.findBean(getDataSource());

    // Key resolution must come first: it removes the key fields from cmpFields, so the loop below
    // does not initialize them a second time.
    resolvePrimaryKey(dl,schema);

    Iterator it=cmpFields.iterator();
    while(it.hasNext()){
      CmpField field=(CmpField)it.next();
      try{
        Class type=null;
        // 2.x beans take the type from their abstract accessors; 1.x beans need a public field
        // with the attribute name, and the NoSuchFieldException from getField becomes an assembly
        // error.
        if(cmp2) {
          type=getCmpFieldType(field.getAttributeName(),field);
        } else {
          type=getBeanClass().getField(field.getAttributeName()).getType();
        }
        field.initialize(dl,getBeanClass(),type);
      }catch(NoSuchFieldException e){
        throw new InvalidEJBAssemblyException("cmp-field '"+field.getAttributeName()+"' not found in class "+getEjbClassName(),"10.3.1");
      }
    }
    // A declared primkey-field must name a cmp-field whose type matches prim-key-class up to
    // primitive/wrapper pairs, such as long against java.lang.Long.
    if(getPrimKeyField()!=null && getPrimaryKeyClass()!=null) {
      CmpField f=findCmpField(getPrimKeyField(),this);
      if(f==null){
        throw new InvalidEJBAssemblyException("No cmp-field found matching the specified primkey-field '"+getPrimKeyField()+"'","22.5");
      }
      if(!TypeHelper.isWrapperEquivalent(getPrimaryKeyType(),f.getFieldType())){
        throw new InvalidEJBAssemblyException("Specified prim-key-class, '"+getPrimaryKeyType().getName()+"', did not match the type of the specified primkey-field, '"+f.getFieldType().getName()+"'","22.5");
      }
    }
  }
  public boolean isAutoPrimaryKey(){
    // Compares by reference; this is true only when setPrimaryKeyClass stored the
    // "java.lang.Object" literal.
    if(primaryKeyClassName=="java.lang.Object"){
      return true;
    }
    return false;
  }
  public void setCmpFields(Set set){
    cmpFields=set;
  }
  public int getIsolation(){
    return isolation;
  }
  public void setIsolation(int isolation){
    this.isolation=isolation;
  }

  public boolean hasCmpField(String name){
    return cmpFields!=null && findCmpField(name,this)!=null;
  }
  /**
   * The primary key is searched first. For persistence types 2 or 3 only its sub-fields are
   * matched by name; for other non-zero types the key's own attribute name is matched. After that,
   * cmpFields is scanned, and null is returned when nothing matches or no fields exist. The bean
   * argument is not read.
   */
  public CmpField findCmpField(String name,EntityDescriptor bean){
    if(primaryKey!=null && primaryKey.getPersistenceType()!=0){
      if(primaryKey.getPersistenceType()==3 || primaryKey.getPersistenceType()==2){
        Iterator it=primaryKey.getSubFields().iterator();
        while(it.hasNext()){
          CmpField f=(CmpField)it.next();
          if(f.getAttributeName().equals(name)){
            return f;
          }
        }
      }
      else if(primaryKey.getAttributeName().equals(name)){
        return primaryKey;
      }
    }
    if(cmpFields==null){
      return null;
    }
    Iterator it=cmpFields.iterator();
    while(it.hasNext()){
      CmpField f=(CmpField)it.next();
      if(f.getAttributeName().equals(name)){
        return f;
      }
    }
    return null;
  }
  public String getPrimKeyField(){
    return primKeyField;
  }
  public void setPrimKeyField(String s){
    primKeyField=s;
    firePropertyChanged("primaryKeyField",null,primKeyField);
  }
  public void setExclusiveWriteAccess(boolean b){
    exclusiveWriteAccess=b;
  }
  /**
   * The wrapper class is loaded and initialized through the given loader. The "locking" setting
   * chooses between an optimistic and a standard entity home, and both get the same run-as role,
   * transaction retry setting and metadata. Settings still at their defaults are not pushed;
   * maxInstances is only applied above 2.
   */
  public AbstractEJBHome createEjbHome(EjbModule application,ClassLoader loader)
    throws InstantiationException{
    try{
      Class cl=Class.forName(getWrapper(),true,loader);
      if(isOptimistic()){
        OptimisticEntityEJBHome home=(OptimisticEntityEJBHome)cl.newInstance();
        if(maxInstances>2) {
          home.setMaxInstances(maxInstances);
        }
        if(isContainerManaged()) {
          home.dataSourceContainer=getDataSourceContainer(application);
        }
        if(getSecurityIdentity()!=null && getSecurityIdentity().getRoleName()!=null){
          // The role named in security-identity must exist in the jar descriptor, or deployment
          // fails.
          SecurityRole role=descriptor.findSecurityRole(getSecurityIdentity().getRoleName());
          if(role==null){
            throw new InvalidEJBAssemblyException("No role named '"+getSecurityIdentity().getRoleName()+"' as specified in security-identity found in "+descriptor,"22.5");
          }
          home.setRunAsPrincipal(new RolePrincipal(role));
        }
        home.initialize(application,getDescriptor().getContext(),getSecurityRoleMap());
        home.setTransactionManager(application.getApplication().getTransactionSettings().getMaxTxRetries());
        home.setMetaData(new DorbevelEJBMetaData(home,getRemoteClass(),getHomeInterface(),getPrimaryKeyType(),false,false,0,0));

        return home;
      }
      else {
        // Only the standard home receives exclusive write access, the clustering schema, the
        // location and the two cache timeouts.
        EntityEJBHome home=(EntityEJBHome)cl.newInstance();
        if(maxInstances>2) {
          home.setMaxInstances(maxInstances);
        }
        if(!isExclusiveWriteAccess()) {
          home.setExclusiveWriteAccess(false);
        }
        if(isContainerManaged()) {
          home.dataSourceContainer=getDataSourceContainer(application);
        }
        if(getSecurityIdentity()!=null && getSecurityIdentity().getRoleName()!=null){
          SecurityRole role=descriptor.findSecurityRole(getSecurityIdentity().getRoleName());
          if(role==null){
            throw new InvalidEJBAssemblyException("No role named '"+getSecurityIdentity().getRoleName()+"' as specified in security-identity found in "+descriptor,"22.5");
          }
          home.setRunAsPrincipal(new RolePrincipal(role));
        }
        home.initialize(application,getDescriptor().getContext(),getSecurityRoleMap(),getClusteringSchema());
        home.setTransactionManager(application.getApplication().getTransactionSettings().getMaxTxRetries());
        home.setMetaData(new DorbevelEJBMetaData(home,getRemoteClass(),getHomeInterface(),getPrimaryKeyType(),false,false,0,0));
        home.setLocation(getLocation());
    
        if(instanceCacheTimeout!=60){
          home.setInstanceCacheTimeout(instanceCacheTimeout);
        }
        if(poolCacheTimeout!=60){
          home.setPoolCacheTimeout(poolCacheTimeout);
        }
        return home;
      }
    }
    catch(NoClassDefFoundError e){
      descriptor.getApplication().getApplication().logError("Error creating home instance for "+getName3(),e);
      throw new InstantiationException("Error creating home instance, unable to load stub classes ("+e.getMessage()+")");
    }
    catch(InstantiationException e){
      throw e;
    }
    catch(Throwable e){
      application.getApplication().logError("Internal server error",e);
      throw new InstantiationException("Internal server error: "+e.getClass().getName()+" ("+e.getMessage()+")");
    }
  }


  public boolean isOptimistic(){
    return optimistic;
  }


  /**
   * Returns the shared immutable empty list when no query was added, so callers must not add to
   * the result.
   */
  public List getQueries(){
    if(queries==null){
      return Collections.EMPTY_LIST;
    }
    return queries;
  }
  public String getDataSource(){
    return dataSource;
  }
  public CmpField getPrimaryKey(){
    return getPrimaryKey(true);
  }
  public void setDataSource(String dataSource){
    this.dataSource=dataSource;
  }
  /**
   * Runs only while the key is unresolved (null or without a field type). With a primkey-field,
   * the matching cmp-field becomes the key. The loop does not stop, so the last match is kept.
   * Without a primkey-field, a new type-3 key is created unless readPrimKeyMapping already
   * supplied one of that type. An InternalError follows if no type results.
   */
  public CmpField resolvePrimaryKey(DeploymentLookup dl,DatabaseSchema schema)
    throws InstantiationException{
    if(primaryKey==null || primaryKey.getFieldType()==null){
      if(getPrimKeyField()!=null){
        Iterator it=cmpFields.iterator();
        while(it.hasNext()){
          CmpField field=(CmpField)it.next();
          if(field.getAttributeName().equals(getPrimKeyField())){
            primaryKey=field;
          }
        }
        if(primaryKey==null){
          throw new InvalidEJBAssemblyException("The specified primkey-field '"+getPrimKeyField()+"' was not found among the cmp-fields for the bean "+getName3(),"10.8.1");
        }
      }
      else if(primaryKey==null || primaryKey.getPersistenceType()!=3){
        primaryKey=new CmpField(null,this,"");
        primaryKey.setPersistenceType(3);
      }
      try{
        // The single-field key gets its type the same way validate types ordinary fields, and is
        // then removed from cmpFields so validate skips it.
        if(getPrimKeyField()!=null){
          if(primaryKey==null){
            throw new NullPointerException("primaryKey was null");
          }
          if(getBeanClass()==null){
            throw new NullPointerException("Missing ejb-class for entity "+getName3());
          }
          Class c=null;
          if(cmp2){
            c=getCmpFieldType(getPrimKeyField(),primaryKey);
          }
          else {
            Field field=getBeanClass().getField(getPrimKeyField());
            if(field==null){
              throw new InvalidEJBAssemblyException("Class '"+getBeanClass().getName()+"' does not contain a field named '"+getPrimKeyField()+"'","10.3.1");
            }
            else {
              c=field.getType();
            }
          }
          primaryKey.initialize(dl,null,c);
          cmpFields.remove(primaryKey);
        }
        else if(isAutoPrimaryKey()){
          primaryKey.setClassName("<<auto id>>");
          primaryKey.setPersistenceName("autoid");
          primaryKey.setPersistenceType(1);
          primaryKey.initialize(dl,null,(longClass!=null?longClass:(longClass=loadClass("java.lang.Long"))));
          // just so getPrimaryKeyType works
          primaryKeyType=(longClass!=null?longClass:(longClass=loadClass("java.lang.Long")));
        }
        else {
          // The key is typed as the prim-key-class, which is expected to build the sub-fields that
          // are then dropped from cmpFields.
          primaryKey.initialize(dl,null,getPrimaryKeyType());
          // remove the fields so they wont be initialized twice, this needs to be
          // done here to get primary key fields in this list as well
          cmpFields.removeAll(primaryKey.getSubFields());
        }
      }catch(NoSuchFieldException e){
        throw new InvalidEJBAssemblyException("cmp-field '"+getPrimKeyField()+"' not found in class "+getEjbClassName(),"10.3.1");
      }
    }
    if(primaryKey.getFieldType()==null){
      throw new InternalError("Primary key type was null");
    }

    return getPrimaryKey();
  }


  /**
   * With throwIfNoKey set, an unresolved key raises InternalError; otherwise null is returned.
   */
  public CmpField getPrimaryKey(boolean throwIfNoKey){
    if(primaryKey==null){
      if(throwIfNoKey){
        throw new InternalError("Primary key wasnt initialized");
      }
      return null;
    }
    return primaryKey;
  }

  public String getAbstractSchemaName(){
    return abstractSchemaName;
  }

  public void setAbstractSchemaName(String s){
    abstractSchemaName=s;
  }

  /**
   * For an auto key this is the source name of the resolved field type, which is Long after
   * resolvePrimaryKey; otherwise it is the declared prim-key-class name.
   */
  public String getPrimaryKeyTypeName(){
    if(isAutoPrimaryKey()){
      return TypeHelper.toSourceName(getPrimaryKey().getFieldType(),0);
    }
    return getPrimaryKeyClass();
  }
  public boolean isEagerStorage(){
    return eagerStorage;
  }
  /**
   * Each query is scored against md and the highest strictly positive score wins. Ties keep the
   * earlier query, and null is returned when no query scores above zero. Null entries and queries
   * without a method are skipped.
   */
  public QueryDescriptor findBestQuery(MethodDescriptor md){
    QueryDescriptor d=null;
    int score=0;
    if(queries!=null){
      for(int t=0;t<queries.size();t++){
        QueryDescriptor qd=(QueryDescriptor)queries.get(t);
        if(qd==null || qd.getMethod()==null) {
          continue;
        }
        int ts=qd.getMethod().scoreAgainst(md);
        if(ts>score){
          score=ts;
          d=qd;
        }
      }
    }
    return d;
  }
  /**
   * Same selection as the MethodDescriptor variant, scoring reflective Method objects against this
   * bean's name.
   */
  public QueryDescriptor findBestQuery(Method m){
    QueryDescriptor d=null;
    int score=0;

    if(queries!=null){
      for(int t=0;t<queries.size();t++){
        QueryDescriptor qd=(QueryDescriptor)queries.get(t);
        if(qd.getMethod()==null) {
          continue;
        }
        int ts=qd.getMethod().scoreForMethod(getName3(),m,0);
        if(ts>score){
          score=ts;
          d=qd;
        }
      }
    }
    return d;

  }


  /**
   * Wraps a checked ClassNotFoundException in NoClassDefFoundError so the lazy class caches can be
   * filled inside expressions.
   */
  private static Class loadClass(String cn){
    try{
      return Class.forName(cn);
    }catch(ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  /**
   * Introspects the bean class once; the cached array is later edited in place by isPropertyMethod
   * and getCmpFieldType.
   */
  public PropertyDescriptor[] getPropertyDescriptors3()throws IntrospectionException {
    if(propertyDescriptors==null) {
      propertyDescriptors=(Introspector.getBeanInfo(getBeanClass()).getPropertyDescriptors());
    }
    return propertyDescriptors;
  }
  public void addQuery(QueryDescriptor d){
    if(queries==null) {
      queries=new ArrayList();
    }
    queries.add(d);
  }


  /**
   * True only for container-managed beans that also use 2.x CMP, whatever cmp2 holds for
   * bean-managed ones.
   */
  public boolean isCmp2(){
    return isContainerManaged() && cmp2;
  }

  public void removeCmpField(CmpField f){
    if(cmpFields==null) {
      return;
    }
    cmpFields.remove(f);
    firePropertyChanged("containerManagedFields",f,null);
  }
  /**
   * After the superclass loads the bean class, this checks that it implements EntityBean, is
   * public and is not final. Abstract is allowed only for container-managed 2.x beans. The
   * prim-key-class is then loaded and initialized through the jar's class loader, and loading
   * failures are reported as InstantiationException.
   */
  public void loadBeanClass(DeploymentLookup dl)
      throws InstantiationException{
        super.loadBeanClass(dl);
        if(!(entityBeanClass!=null?entityBeanClass:(entityBeanClass=loadClass("javax.ejb.EntityBean"))).isAssignableFrom(getBeanClass())){
          throw new InvalidEJBAssemblyException(getBeanClass().getName()+" does not implement javax.ejb.EntityBean","10.6.2");
        }
        if(Modifier.isFinal(getBeanClass().getModifiers())){
          throw new InvalidEJBAssemblyException("Bean class "+getEjbClassName()+" must not be declared final","10.6.2");
        }
        if(Modifier.isAbstract(getBeanClass().getModifiers())){
          if(isContainerManaged() && cmp2){
            // OK
          }
          else {
            throw new InvalidEJBAssemblyException("Bean class "+getEjbClassName()+" must not be declared abstract ("+(isContainerManaged()?"it is not an EJB 2.0 bean":"it is not a CMP bean")+")","10.6.2");
          }
        }
        if(!Modifier.isPublic(getBeanClass().getModifiers())){
          throw new InvalidEJBAssemblyException("Bean class "+getEjbClassName()+" must be declared public","10.6.2");
        }
        try{
          if(primaryKeyClassName==null){
            throw new InvalidEJBAssemblyException("<prim-key-class> not specified in <entity> tag for bean "+getName3(),"22.2");
          }
          primaryKeyType=Class.forName(primaryKeyClassName,true,descriptor.getClassLoader());
        }catch(ClassNotFoundException e){
          throw new InstantiationException("Class '"+primaryKeyClassName+"' not found");
        }catch(Throwable t){
          throw new InstantiationException("Error loading class '"+primaryKeyClassName+"': "+t);
        }
      }



  public int getInstanceCacheTimeout(){
    return instanceCacheTimeout;
  }
  public int getPoolCacheTimeout(){
    return poolCacheTimeout;
  }

  public void setInstanceCacheTimeout(int val){
    instanceCacheTimeout=val;
  }
  public void setPoolCacheTimeout(int val){
    poolCacheTimeout=val;
  }
  public Class getPrimaryKeyType(){
    return primaryKeyType;
  }
  public boolean isExclusiveWriteAccess(){
    return exclusiveWriteAccess;
  }

  /**
   * Throws instead of returning null, so setSchema must be called first.
   */
  public DatabaseSchema getSchema(){
    if(schema!=null) {
      return schema;
    }
    throw new NullPointerException("schema was null");

  }
  public int getClusteringSchema(){
    return clusteringSchema;
  }
  /**
   * Accepts only "default" (1) and "asynchronous-cache" (2); clusteringSchemaName performs the
   * reverse mapping.
   */
  public void setClusteringSchema(String s) throws InstantiationException {
    if(s.equals("default")){
      clusteringSchema=1;
    }
    else if(s.equals("asynchronous-cache")){
      clusteringSchema=2;
    }
    else {
      throw new InstantiationException("Unknown clustering-schema value: "+s);
    }
  }
  public void setClusteringSchema(int i){
    clusteringSchema=i;
  }
  public void setSchema(DatabaseSchema db){
    schema=db;
  }
  public void setClassName(String s){
    super.setClassName(s);
  }
  /**
   * Decides whether m reads or writes a property that has a cmp-field. The first pass requires the
   * exact read or write Method, and the second accepts any method with the same signature. A third
   * pass matches by name alone.
   */
  public boolean isPropertyMethod(Method m)throws IntrospectionException {
    boolean t=false;
    PropertyDescriptor[] pd=getPropertyDescriptors3();
    for(int zi=0;zi<pd.length;zi++){
      PropertyDescriptor d=pd[zi];
      if (d.getReadMethod()!=null && d.getReadMethod().equals(m) && hasCmpField(d.getName())){
        t=true;break;
      }
      if (d.getWriteMethod()!=null && d.getWriteMethod().equals(m) && hasCmpField(d.getName())){
        t=true;break;
      }
    }
    if(!t){
      // Lets try similarity mode
      for(int zi=0;zi<pd.length;zi++){
        PropertyDescriptor d=pd[zi];
        if (d.getReadMethod()!=null && TypeHelper.haveSameSignature(d.getReadMethod(),m) && hasCmpField(d.getName())){
          t=true;break;
        }
        if (d.getWriteMethod()!=null && TypeHelper.haveSameSignature(d.getWriteMethod(),m) && hasCmpField(d.getName())){
          t=true;break;
        }
      }
    }
    // Fall back to matching concrete accessors by name
    if(!t && (m.getName().startsWith("get") || m.getName().startsWith("set"))){
      for(int zi=0;zi<pd.length;zi++){
        PropertyDescriptor d=pd[zi];
        if(("get"+Character.toUpperCase(d.getName().charAt(0))+d.getName().substring(1))
        .equals(m.getName()) && d.getReadMethod()!=null 
        && !Modifier.isAbstract(d.getReadMethod().getModifiers())) {
          // We have a working concrete getter, lets assume the setter is
          // concrete as well
          Method setterMethod=null;
          try {
            // The setter is looked up with the getter's return type as its parameter; if the
            // lookup fails, the rebuilt descriptor has no write method.
            setterMethod=m.getDeclaringClass().getMethod("set"+Character.toUpperCase(d.getName().charAt(0))+d.getName().substring(1),new Class[]{m.getReturnType()});
          } catch (Throwable t2) {
          }
          pd[zi]=new PropertyDescriptor(d.getName(),m,setterMethod);
          return true;
        }
        else if(("set"+Character.toUpperCase(d.getName().charAt(0))+d.getName().substring(1))
          .equals(m.getName()) && d.getReadMethod()!=null 
          && !Modifier.isAbstract(d.getReadMethod().getModifiers())) {
            // We have a working concrete getter, lets assume the setter is
            // concrete as well
            Method getterMethod=null;
            try {
              // The paired getter must take no arguments; a failed lookup leaves the read method
              // null.
              getterMethod=m.getDeclaringClass().getMethod("get"+Character.toUpperCase(d.getName().charAt(0))+d.getName().substring(1),new Class[]{});
            } catch (Throwable t2) {
            }
            pd[zi]=new PropertyDescriptor(d.getName(),getterMethod,m);
            return true;
          }
      }
    }
    return t;
  }
  /**
   * Same scoring rule as findBestQuery(Method), applied to finders: the highest positive score
   * wins, and null and method-less entries are skipped.
   */
  public FinderDescriptor findBestFinder(Method m){
    FinderDescriptor d=null;
    int score=0;

    if(finders!=null){
      for(int t=0;t<finders.size();t++){
        FinderDescriptor qd=(FinderDescriptor)finders.get(t);
        if(qd==null || qd.getMethod()==null) {
          continue;
        }
        int ts=qd.getMethod().scoreForMethod(getName3(),m,0);
        if(ts>score){
          score=ts;
          d=qd;
        }
      }
    }
    return d;
  }
  /**
   * The data-source name is mapped through the application and stored back. The container is
   * created with the isolation field as it stands, including the unset -7 value.
   */
  public DataSourceConnectionContainer getDataSourceContainer(EjbModule a)throws InstantiationException{
    setDataSource(a.getApplication().mapName(getDataSource()));
    return a.getApplication().createDataSourceContainer(getDataSource(),isolation);
  }
  /**
   * Produces the attribute names parseDeploymentAttribute accepts; any unlisted value comes back
   * as "none".
   */
  public static String isolationName(int i){
    switch(i){
      case Connection.TRANSACTION_NONE: return "none";
      case Connection.TRANSACTION_READ_COMMITTED: return "committed";
      case Connection.TRANSACTION_READ_UNCOMMITTED: return "uncommitted";
      case Connection.TRANSACTION_REPEATABLE_READ: return "repeatable_read";
      case Connection.TRANSACTION_SERIALIZABLE: return "serializable";
      default: return "none";
    }
  }

  /**
   * Finds the Java type of a cmp- or cmr-field. For 2.x beans the property's setter parameter type
   * is preferred, and otherwise the getter's return type is used. When no property matches, the
   * relationship role decides the type. An error lists every introspected property name, for
   * example "found properties were: id, name".
   */
  public Class getCmpFieldType(String cmpField,CmpField field)
        throws InstantiationException{
    Class cl=null;
    try{
      getPropertyDescriptors3();
      
      PropertyDescriptor[] pd=getPropertyDescriptors3();
      Method m=null;
      String methodPropertyName=null;
      Method mSetter=null;
      if(cmp2){
        for(int t=0;t<pd.length;t++) {
          if(pd[t].getName().equals(cmpField)) {
            if(pd[t].getWriteMethod()!=null){
              cl=pd[t].getWriteMethod().getParameterTypes()[0];
              break;
            }
            else if(pd[t].getReadMethod()!=null){
              // A concrete "is" getter is re-paired with get<Name> and set<Name> when they exist.
              // Without get<Name>, the first one-argument set<Name> is taken. The rebuilt
              // descriptor then supplies the type, which is the setter parameter type if no getter
              // was found.
              if(!Modifier.isAbstract(pd[t].getReadMethod().getModifiers()) && pd[t].getReadMethod().getName().startsWith("is")){
                m=null;mSetter=null;
                methodPropertyName=Character.toUpperCase(pd[t].getName().charAt(0))+pd[t].getName().substring(1);
                try{
                  m=beanClass.getMethod("get"+methodPropertyName,new Class[]{});
                }catch(Throwable t3){}
                
                try{
                  String setter="set"+methodPropertyName;
                  if(m==null){
                    Method[] methods=beanClass.getMethods();
                    for(int u=0;u<methods.length;u++){
                      if(methods[u].getName().equals(setter)
                      && methods[u].getParameterTypes().length==1){
                        mSetter=methods[u];break;
                      }
                    }
                  }
                  else {
                    mSetter=beanClass.getMethod(setter,new Class[]{m.getReturnType()});
                  }
                }catch(Throwable t2){}
                
                if(m!=null || mSetter!=null){
                  pd[t]=new PropertyDescriptor(pd[t].getName(),m,mSetter);
                }
              }
              cl=pd[t].getReadMethod()!=null?
                pd[t].getReadMethod().getReturnType():
                pd[t].getWriteMethod().getParameterTypes()[0];
              break;
            }
          }
        }
      }
      if(cl==null){
        // When the relationship role reports a many peer, the field is collection-valued: it is
        // typed Set when the peer field's declared type is "java.util.Set", and Collection
        // otherwise.
        if(field.getRelationshipRole()!=null && field.getRelationshipRole().getField().isPeerMany()){
                    
          if(field.getPeerRole().isMany()){
            if(field.getPeerRole().isMany()){
              // CMR with one or multiple value, but its a collection
              // (i.e. Set or Collection)
              if("java.util.Set".equals(field.getPeerRole().getField().getFieldType())){
                cl=(setClass!=null?setClass:(setClass=loadClass("java.util.Set")));
              }
              else {
                cl=(collectionClass!=null?collectionClass:(collectionClass=loadClass("java.util.Collection")));
              }
            }
            else {
              cl=(setClass!=null?setClass:(setClass=loadClass("java.util.Set")));
            }
          }
          else {
            // SINGLE valued CMR field
            EntityDescriptor2 ed=(EntityDescriptor2)field.getPeerRole().getField().getRelationship().getOwner();
            Class targetClass=null;
      
            if(ed.getLocalInterface()!=null){
              targetClass=ed.getLocalInterface();
            }
            else {
              targetClass=ed.getRemoteClass();
            }
            if(targetClass==null){
              throw new NullPointerException("type was null");
            }
            else {
              return targetClass;
            }
          }
        }
        else {
          StringBuffer b=new StringBuffer();
          for(int zi=0;zi<pd.length;zi++){
            if(zi>0){
              b.append(", ");
            }
            b.append(pd[zi].getName());
          }
          // The message says "cmr" when the field has a peer role and "cmp" otherwise.
          throw new InvalidEJBAssemblyException("No abstract getter/setter found for cm"+(field.getPeerRole()!=null?"r":"p")+"-field "+cmpField+" in entity "+getName3()+", found properties were: "+b.toString(),"10.3.1");
        }
      }
      if(cl==null) {
        throw new NullPointerException("type was null");
      }
      return cl;
    }catch(IntrospectionException e){
      throw new InvalidEJBAssemblyException("Error introspecting bean-class "+getEjbClassName()+": "+e.getMessage(),"10.3.1");
    }
  }
  /**
   * Any value other than 2, including the default 1, maps to "default".
   */
  public static String clusteringSchemaName(int a){
    switch(a){
      case 2: return "asynchronous-cache";
      default:
        return "default";
    }
  }

  /**
   * Writes the ejb-jar entity element after the common elements from the superclass. cmp-version
   * and abstract-schema-name are written only for EJB 2.0 descriptors. Optional elements are
   * skipped while their source is null.
   */
  public void writeXml(PrintWriter out,String indent)
    throws IOException{
    out.println(indent+"<entity>");

    super.writeXml(out,indent);
    out.println(indent+"\t<persistence-type>"+(containerManaged?"Container":"Bean")+"</persistence-type>");
    if(primaryKeyClassName!=null){
      out.println(indent+"\t<prim-key-class>"+XMLUtils.encode(primaryKeyClassName)+"</prim-key-class>");
    }
    out.println(indent+"\t<reentrant>"+(reentrant?"True":"False")+"</reentrant>");
    if(getDescriptor().isEjb20()){
      out.println(indent+"\t<cmp-version>"+(cmp2?"2.x":"1.x")+"</cmp-version>");
      if(abstractSchemaName!=null){
        out.println(indent+"\t<abstract-schema-name>"+XMLUtils.encode(abstractSchemaName)+"</abstract-schema-name>");
      }
    }
    if(cmpFields!=null){
      XMLUtils.writeElements(cmpFields,out,indent+"\t");
    }
    if(primKeyField!=null){
      out.println(indent+"\t<primkey-field>"+XMLUtils.encode(primKeyField)+"</primkey-field>");
    }
    XMLUtils.writeElements(getVirtualHosts(),out,indent+"\t");
    if(ejbReferences!=null){
      // Collections.sort reorders the reference list in place, so it keeps the sorted order after
      // this call.
      Collections.sort(ejbReferences);
      XMLUtils.writeElements(getExtensions(),out,indent+"\t");
    }
    XMLUtils.writeElements(getSecurityRoleRefs(),out,indent+"\t");
    if(securityIdentity!=null){
      securityIdentity.writeXml(out,indent+"\t");
    }
    XMLUtils.writeElements(getRealms(),out,indent+"\t");
    if(queries!=null){
      XMLUtils.writeElements(queries,out,indent+"\t");
    }
    XMLUtils.writeElements(getResourceEnvReferences(),out,indent+"\t");

    out.println(indent+"</entity>");
  }

  /**
   * Writes the deployment element, adding each attribute only when it differs from its default so
   * that parseDeploymentAttribute reads back the same settings. After resolvePrimaryKey, key
   * fields appear only under primkey-mapping because they were removed from cmpFields.
   */
  public void writeReferencesXml(PrintWriter out,String indent) throws IOException{
    out.print(indent+"<entity-deployment"+super.getDeploymentAttributes().toString());

    if(table!=null){
      out.print(" table=\""+XMLUtils.encode(getName4())+"\"");
    }
    if(isolation!=-7){
      out.print(" isolation=\""+isolationName(isolation)+"\"");
    }
    if(dataSource!=null){
      out.print(" data-source=\""+XMLUtils.encode(getDataSource())+"\"");
    }
    if(exclusiveWriteAccess!=true){
      out.print(" exclusive-write-access=\""+exclusiveWriteAccess+"\"");
    }
    if(instanceCacheTimeout!=60){
      // Any value up to zero is written as "never", so 0 and -1 both come back as -1 when parsed.
      out.print(" instance-cache-timeout=\""+(instanceCacheTimeout<=0?"never":String.valueOf(instanceCacheTimeout))+"\"");
    }
    if(poolCacheTimeout!=60){
      out.print(" pool-cache-timeout=\""+(poolCacheTimeout<=0?"never":String.valueOf(poolCacheTimeout))+"\"");
    }
    if(validityTimeout>0){
      out.print(" validity-timeout=\""+validityTimeout+"\"");
    }
    if(optimistic){
      out.print(" locking=\"optimistic\"");
    }
    if(eagerStorage){
      out.print(" transaction-write-mode=\"eager\"");
    }
    
    if(clusteringSchema!=1){
      out.print(" clustering-schema=\""+clusteringSchemaName(clusteringSchema)+"\"");
    }
    out.println(">");
    if(primaryKey!=null){
      out.println(indent+"\t<primkey-mapping>");
      primaryKey.writeMapping(out,indent+"\t\t");
      out.println(indent+"\t</primkey-mapping>");
    }
    if(cmpFields!=null){
      Iterator it=cmpFields.iterator();
      while(it.hasNext()){
        CmpField f=(CmpField)it.next();
        f.writeMapping(out,indent+"\t");
      }
    }
    if(finders!=null){
      Iterator it=finders.iterator();
      while(it.hasNext()){
        FinderDescriptor fd=(FinderDescriptor)it.next();
        fd.writeXml(out,indent+"\t");
      }
    }

    super.writeReferencesXml(out,indent);


    out.println(indent+"</entity-deployment>");
  }
  /**
   * Reads the children of entity-deployment: finder-method, primkey-mapping and cmp-field-mapping.
   * A cmp-field-mapping whose name matches no known field is silently skipped. Any other tag the
   * superclass does not accept causes an InstantiationException.
   */
  public void parseAttributes(Node n)
    throws InstantiationException {
    super.parseAttributes(n);

    NodeList children=n.getChildNodes();
    for(int t=0;children!=null && t<children.getLength();t++){
      Node m=children.item(t);
      String nodeName=m.getNodeName();
      if(XMLUtils.isIgnorable(nodeName)){
      }
      else if(nodeName.equals("finder-method")) {
        addFinder(new FinderDescriptor(m));
      }
      else if(nodeName.equals("primkey-mapping")){
        readPrimKeyMapping(m,getDescriptor());
      }
      else if(nodeName.equals("cmp-field-mapping")){
        String name=XMLUtils.getAttribute(m,"name");
        if(name!=null){
          CmpField f=findCmpField(name,this);
          if(f!=null) {
            f.readMappingXml(m,getDescriptor());
          }
        }
      }
      else if(!super.parseMapping(m)){
        throw new InstantiationException("Unknown entity-deployment tag: "+nodeName);
      }
    }
  }
  public ClassLoader getClassLoader(){
    return descriptor.getClassLoader();
  }
  /**
   * Turning container management off clears primkey-field and all cmp-fields, which the Node
   * constructor also forbids for bean-managed beans.
   */
  public void setContainerManaged(boolean b){
    if(!b){
      setPrimKeyField(null);
      setCmpFields(null);
    }
    containerManaged=b;
    firePropertyChanged("containerManagedPersistence",null,b?Boolean.TRUE:Boolean.FALSE);
  }
  public EntityDescriptor2(EjbJarDescriptor p){
    super(p);
    // Without a parent descriptor, 2.x CMP is assumed.
    cmp2=p==null?true:p.isEjb20();
  }
  /**
   * Parses the children of an ejb-jar entity element. Both primkey-class and prim-key-class set
   * the key class. A NullPointerException raised while handling one child is swallowed, so that
   * child is ignored and parsing continues.
   */
  public EntityDescriptor2(EjbJarDescriptor p,Node n)
    throws InstantiationException{
    super(p);
    cmp2=p.isEjb20();
    NodeList children=n.getChildNodes();
    for(int t=0;t<children.getLength();t++){
      Node m=children.item(t);
      String nodeName=m.getNodeName();

      if(XMLUtils.isIgnorable(nodeName)){
        continue;
      }
      try{
        String value=XMLUtils.getStringValue(m);
        if(nodeName.equals("persistence-type")){
          containerManaged="Container".equalsIgnoreCase(value);
        }
        else if(nodeName.equals("primkey-class")){
          setPrimaryKeyClass(value);
        }
        else if(nodeName.equals("prim-key-class")){
          setPrimaryKeyClass(value);
        }
        else if(nodeName.equals("reentrant")) {
          setReentrant("True".equalsIgnoreCase(value));
        }
        else if(nodeName.equals("cmp-field")){
          addCmpField(new CmpField(null,this,m));
        }
        else if(nodeName.equals("primkey-field")) {
          primKeyField=XMLUtils.getStringValue(m);
        }
        else if(nodeName.equals("cmp-version")){
          value=XMLUtils.getStringValue(m);
          if(value.equalsIgnoreCase("1.x")){
            cmp2=false;
          }
          else if(value.equalsIgnoreCase("2.x")){
            cmp2=true;
          }
          else {
            throw new InvalidEJBAssemblyException("Unsupported cmp-version: "+value+", supported versions in this container is '1.x' and '2.x'","22.5");
          }
        }
        else if(nodeName.equals("abstract-schema-name")){
          abstractSchemaName=XMLUtils.getStringValue(m);
        }
        else if(nodeName.equals("query")){
          addQuery(new QueryDescriptor(m));
        }
        else if(!parseElement(m)){
          throw new InvalidEJBAssemblyException("Unknown entity subtag: "+nodeName,"22.5");
        }
      }catch(NullPointerException e){
        // ignore
      }
    }
    // These checks run after all children are read, since the tags can appear in any order.
    if(getCmpFields().isEmpty()==false && !isContainerManaged()){
      throw new InvalidEJBAssemblyException("Invalid entity bean definition, beans with bean-managed persistence cannot contain cmp-field tags","22.2");
    }
    if(getPrimKeyField()!=null && !isContainerManaged()){
      throw new InvalidEJBAssemblyException("Invalid entity bean definition, beans with bean-managed persistence cannot contain a primkey-field tags","22.2");
    }
    if(getName3()==null){
      throw new InvalidEJBAssemblyException("entity tag with missing ejb-name subtag","22.5");
    }
    if(isContainerManaged() && isCmp2() && getAbstractSchemaName()==null){
      throw new InvalidEJBAssemblyException("abstract-schema-name not specified for entity '"+getName3()+"', it must be specified for EJB 2.0 style CMP beans","10.6.14");
    }

  }
  public void setReentrant(boolean b){
    reentrant=b;
  }
  /**
   * Copies only the deployment settings listed below; table and transaction-write-mode are not
   * copied.
   */
  public void copySettings(EntityDescriptor2 descriptor2){
    dataSource=descriptor2.dataSource;
    isolation=descriptor2.isolation;
    exclusiveWriteAccess=descriptor2.exclusiveWriteAccess;
    validityTimeout=descriptor2.validityTimeout;
    instanceCacheTimeout=descriptor2.instanceCacheTimeout;
    poolCacheTimeout=descriptor2.poolCacheTimeout;
    optimistic=descriptor2.optimistic;
    clusteringSchema=descriptor2.clusteringSchema;
  }
  public void addCmpField(CmpField f){
    if(cmpFields==null) {
      cmpFields=new UniqueArrayList();
    }
    cmpFields.add(f);
    firePropertyChanged("containerManagedFields",null,f);
  }
  /**
   * A reason from the superclass wins. Otherwise the primary key class file entry is checked, with
   * "a.b.Key" looked up as "a/b/Key.class", and a message is returned when its time is later than
   * s; null means no change was found.
   */
  public String describeTimeout(long s){
    String d=super.describeTimeout(s);
    if(d!=null){
      return d;
    }
    if(descriptor.getEntryTime(getPrimaryKeyClass().replace('.','/').concat(".class"))>s){
      return "Class '"+getPrimaryKeyClass()+"' had been updated";
    }
    return null;
  }
  /**
   * Each cmp-field-mapping child sets primaryKey, so the last one wins. With a primkey-field, the
   * named field is used, even when the lookup returns null. Otherwise a fresh field reads the
   * mapping and is kept only if its persistence type is 3; resolvePrimaryKey later reuses such a
   * key instead of creating one.
   */
  public void readPrimKeyMapping(Node n,EjbJarDescriptor d)
    throws InstantiationException{
    NodeList children=n.getChildNodes();
    if(children==null){
      return;
    }
    for(int t=0;t<children.getLength();t++){
      Node m=children.item(t);
      String nodeName=m.getNodeName();
      if(XMLUtils.isIgnorable(nodeName)) {
        continue;
      }
      else if(nodeName.equals("cmp-field-mapping")){
        String name=XMLUtils.getAttribute(m,"name");
        CmpField f=null;
        if(name!=null  && getPrimKeyField()!=null){
          f=findCmpField(name,this);
          if(f!=null){
            f.readMappingXml(m,d);
          }
          primaryKey=f;
        }

        if(f==null){
          f=new CmpField(null,this,"");
          primaryKey=f;
          f.readMappingXml(m,d);
          if(f.getPersistenceType()!=3){
            primaryKey=null;
          }
        }
      }
    }
  }
  /**
   * For an auto key this needs resolvePrimaryKey to have run; before that, getPrimaryKey raises
   * InternalError.
   */
  public Class getPrimaryKeyJavaType(){
    if(isAutoPrimaryKey()){
      return getPrimaryKey().getFieldType();
    }
    else {
      return getPrimaryKeyType();
    }
  }
  /**
   * Returns the shared immutable empty list when no finders exist.
   */
  public List getFinders(){
    if(finders==null) {
      return Collections.EMPTY_LIST;
    }
    return finders;
  }
  /**
   * Handles one entity-deployment attribute and hands unknown names to the superclass. Isolation
   * and "never" are matched case-insensitively, while transaction-write-mode accepts only
   * lowercase "eager" or "lazy". Invalid numbers or values raise InstantiationException.
   */
  protected void parseDeploymentAttribute(String name,String value)
        throws InstantiationException{
    if(name.equals("data-source")){
      dataSource=value;
    }
    else if(name.equals("table")) {
      table=value;
    }
    else if(name.equals("locking")) {
      optimistic="optimistic".equalsIgnoreCase(value);
    }
    else if(name.equals("clustering-schema")) {
      setClusteringSchema(value);
    }
    else if(name.equals("isolation")){
      if(value.equalsIgnoreCase("none") || value.equalsIgnoreCase("default")){
        // leave the isolation level unchanged
      }
      else if(value.equalsIgnoreCase("serializable")){
        isolation=Connection.TRANSACTION_SERIALIZABLE;
      }
      else if(value.equalsIgnoreCase("uncommitted")){
        isolation=Connection.TRANSACTION_READ_UNCOMMITTED;
      }
      else if(value.equalsIgnoreCase("committed")){
        isolation=Connection.TRANSACTION_READ_COMMITTED;
      }
      else if(value.equalsIgnoreCase("repeatable_read")){
        isolation=Connection.TRANSACTION_REPEATABLE_READ;
      }
      else {
        throw new InstantiationException("Invalid isolation attribute value specified, valid values are: serializable, committed, uncommitted, repeatable_read: '"+value+"'");
      }
    }
    else if(name.equals("validity-timeout")){
      validityTimeout=XMLUtils.parseLong("validity-timeout",value);
    }
    else if(name.equals("exclusive-write-access")){
      exclusiveWriteAccess=XMLUtils.parseBoolean("exclusive-write-access",value);
    }
    else if(name.equals("instance-cache-timeout")){
      if(value.equalsIgnoreCase("never")){
        instanceCacheTimeout=-1;
      }
      else {
        try {
          instanceCacheTimeout=Integer.parseInt(value);
        }catch(NumberFormatException yue){
          throw new InstantiationException("Illegal instance-cache-timeout value: '"+value+"', must be numeric or 'never'");
        }
      }
    }
    else if(name.equals("pool-cache-timeout")){
      if(value.equalsIgnoreCase("never")){
        poolCacheTimeout=-1;
      }
      else {
        try {
          poolCacheTimeout=Integer.parseInt(value);
        }catch(NumberFormatException yue){
          throw new InstantiationException("Illegal pool-cache-timeout value: '"+value+"', must be numeric or 'never'");
        }
      }
    }
    else if(name.equals("transaction-write-mode")){
      if(value.equals("eager")){
        eagerStorage=true;
      }
      else if(value.equals("lazy")){
        eagerStorage=false;
      }
      else {
        throw new InstantiationException("Illegal 'storage-mode' attribute value, legal values are 'eager' and 'lazy'");
      }
    }
    else {
      super.parseDeploymentAttribute(name,value);
    }
  }
}
