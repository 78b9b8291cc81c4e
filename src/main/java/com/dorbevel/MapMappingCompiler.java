/*
 * Generates Java source for a persistence helper of a map-valued field, stored in one table keyed
 * by the owner's primary key and the map key. prepare reads the map mapping and the key and value
 * type names. resolveRelation then builds two query contexts over one resolved table: a key query
 * for delete, update and insert, and a data query for loading. writeTail finally emits the class.
 * The generated code keeps entries in an objects array as alternating key and value slots: the
 * loader appends key then value to found, and persist walks the array in steps of two.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class MapMappingCompiler extends ContainerBeanWriter
{
  /**
   * Set by prepare; resolveRelation reads its own local copy of the same mapping.
   */
  private LazyCollection mapping;
  private String keyClassName;

  /**
   * mapFields holds the key and value fields and drives loading; sortedFields holds the managed
   * and key fields and fixes the order those two are bound in persist.
   */
  private Set mapFields;
  private SortedSet sortedFields;

  /**
   * Returns false without reading the mapping when the superclass preparation fails. The null
   * checks stop compilation with a message saying which part of the mapping is null.
   */
  public boolean prepare()throws CompilationException{
    boolean b = super.prepareWithName("ORMap");
    if(b){
      mapping = (LazyCollection)field.getOrMapping(true);
      if(mapping==null) throw new NullPointerException("mapping was null");
      if(mapping.getKeyField()==null)  throw new NullPointerException("mapping key field was null");
      if(mapping.getKeyField().getType()==null) throw new NullPointerException("mapping key field type was null");
      this.field = super.field;
      this.ownerBean = super.ownerBean;
      keyClassName = mapping.getKeyField().getType().getName();
      // instanceType is the value type name used in the generated declarations and casts.
      instanceType = mapping.getValueField().getType().getName();
    }
    return b;
  }

  protected void writeBody()throws CompilationException{
    ownerBean.compileStatements(getKeyQuery());
  }

  /**
   * Must run before writeTail, since the generated load and persist code read their statements
   * from the data and key queries set here.
   */
  public boolean resolveRelation()throws InstantiationException,
                                         CompilationException{
    LazyCollection mapping = (LazyCollection)field.getOrMapping(true);

    Set primaryKeyFields = new HashSet();
    primaryKeyFields.add(mapping.getValueField());

    sortedFields = new TreeSet();
    sortedFields.add(mapping.getManagedField());
    sortedFields.add(mapping.getKeyField());

    // The key query is built on a composite field made of the managed field and the map key field
    // in sortedFields order, with the value field as its other field set. The table comes from
    // resolveTable with the mapping's table flag, the owner's schema and its data source name.
    ContainerManagedField managedField = new ContainerManagedField(null,field.getOwner(),"The Map-key");
    managedField.setCompositePropertyFields(sortedFields);

    setKeyQuery(new ClassGenerationContext(ownerBean.container.resolveTable(
        mapping,
        mapping.isTableSet(),ownerBean.schema,
            ownerBean.descriptor.getDataSourceName()),
                                      managedField,primaryKeyFields,true,ownerBean));

    getKeyQuery().setContext(ownerBean.getCompilerContext(),ownerBean.getSchema());

    // The resolved table name is written back into the mapping so it matches the table the queries
    // use.
    mapping.setTableName(getKeyQuery().getTable().getName());

    mapFields = new HashSet();
    mapFields.add(mapping.getKeyField());
    mapFields.add(mapping.getValueField());
    // The data query shares the key query's table, so the loader reads the rows persist writes.
    setDataQuery(new ClassGenerationContext(getKeyQuery().getTable(),
                                    mapping.getManagedField(),
                                    mapFields,
                                    true,
                                    ownerBean));


    getDataQuery().setContext(ownerBean.getCompilerContext(),ownerBean.getSchema());

    ownerBean.compileStatements(getKeyQuery());
    return true;
  }

  /**
   * The class parts are emitted in this order and closed with a brace; an IllegalArgumentException
   * from any writer becomes a CompilationException naming the field.
   */
  public void writeTail() throws CompilationException{
    try{
      writeImports();
      writeClassHeader("ORMap");
      writeFindByQuery();
      generatePersist();
      writeDeleteEntries();
      writeIsImmutable();
      writeNotifyMethods();
      sourceBuffer.write("}\n");
    }catch(IllegalArgumentException ex){
      throw new CompilationException("Error in map-mapping '"+
                                    field.getName()+
                                    "': "+ex.getMessage());
    }
  }

  public void writeFindByQuery()throws CompilationException{
    writeGetObjects();


    // The generated loader selects through the data query and binds the owner's primary key before
    // executing it.
    sourceBuffer.write("PreparedStatement statement = connection."+
                           "getCustomStatement(\""+getDataQuery().getSelectStatement(false,true)+
                           "\");\n\n");

    generatePrimaryKeyBinding("statement",new NameTable());

    sourceBuffer.write("ResultSet set = statement.executeQuery();\n");
    sourceBuffer.write("while(set.next())\n{\n");

    sourceBuffer.write(mapping.getKeyField().getType().getName()+
                       " key = null;\n");
    sourceBuffer.write(instanceType+" value = null;\n");

    NameTable names = new NameTable();

    // mapFields is a HashSet, so its order is not fixed; each field is matched by identity and
    // loaded into either key or value, so the order does not matter. Any field other than the key
    // field is loaded as the value.
    for(Iterator i = mapFields.iterator();i.hasNext();){
      Object f = i.next();
      if(f == mapping.getKeyField()){
        EntityBeanWrapperGenerator.generateFieldLoad("key",sourceBuffer,false,"set",
                                                     mapping.getKeyField(),names,ownerBean,"context",this);
      }else{
        EntityBeanWrapperGenerator.generateFieldLoad("value",sourceBuffer,false,"set",
                                                     mapping.getValueField(),names,ownerBean,"context",this);
      }
    }

    // initializeObject is emitted only when an existing relation is present and the mapping's
    // relationship role has a named relationship.
    if( existingRelation != null && mapping.relationshipRole != null
     && mapping.relationshipRole.getRelationship() != null
     && mapping.relationshipRole.getRelationship().getName() != null)
    {
      sourceBuffer.write("initializeObject(value);\n");
    }

    // Each row adds key then value, giving the layout persist expects: entry n has its key at slot
    // 2n and its value at slot 2n+1.
    sourceBuffer.write("found.add(key);\nfound.add(value);\n");

    writeFindEnd();
  }

  /**
   * The generated persist only writes entries whose value slot holds a ChangedValue. A null new
   * value deletes the row, a null old value inserts it, and anything else updates it. After an
   * insert or update the slot gets the plain value, so the same change is not written again.
   */
  public void generatePersist()throws CompilationException{
    sourceBuffer.write("public void persist(DataSourceConnection connection) throws java.sql.SQLException\n{\n"+
                       "try\n{\nif(this.objects != null)\n{\n");

    writePrimaryKeyLookup();

    sourceBuffer.write("PreparedStatement deleteStatement = connection."+
                       "getCustomStatement(\""+getKeyQuery().getDeleteStatement(false,true)+
                       "\");\n");

    sourceBuffer.write("PreparedStatement updateStatement = connection."+
                       "getCustomStatement(\""+getKeyQuery().getUpdateStatement(false,true)+
                       "\");\n");

    sourceBuffer.write("PreparedStatement insertStatement = connection."+
                       "getCustomStatement(\""+getKeyQuery().getInsertStatement(false,true)+
                       "\");\n");

    sourceBuffer.write("int length = objects.length;\n"+
                       "for(int i = 0; i < objects.length; i += 2)\n{\n"+
                       "if(!(objects[i + 1] instanceof ChangedValue))\n"+
                       "continue;\n\n"+

                       "ChangedValue change = (ChangedValue)objects[i + 1];\n"+
                       keyClassName+" key = ("+keyClassName+
                       ")objects[i];\n"+
                       instanceType+" value = ("+instanceType+")change.newValue;\n\n"+
                       "if(value == null)\n{\n");

    NameTable updateFields = new NameTable();
    // Managed and key fields are bound in sortedFields order, the same order given to the key
    // query's composite field. The managed field comes from the generated __thePrimaryKey and the
    // key field from the generated key variable.
    for(Iterator i = sortedFields.iterator();i.hasNext();){
      Object f = i.next();
      if(f==mapping.getManagedField())
        getKeyQuery().appendFieldBinding(sourceBuffer,false,"deleteStatement",
                                      mapping.getManagedField().getType(),updateFields,
                                      "__thePrimaryKey",mapping.getManagedField(),
                                      "context",true);
      else
        getKeyQuery().appendFieldBinding(sourceBuffer,false,"deleteStatement",
                                    mapping.getKeyField().getType(),updateFields,"key",
                                    mapping.getKeyField(),"context",true);
    }

    sourceBuffer.write("deleteStatement.executeUpdate();\n}\n"+
                       "else if(change.oldValue == null)\n{\n");


    // Each branch starts with a fresh NameTable instead of reusing the one filled by the delete
    // bindings.
    updateFields = new NameTable();
    // For insert, and for update below, the value is bound before the managed and key fields.
    getKeyQuery().appendFieldBinding(sourceBuffer,false,"insertStatement",mapping.getValueField().getType(),
                                  updateFields,"value",mapping.getValueField(),
                                  "context",true);

    for(Iterator i = sortedFields.iterator();i.hasNext();){
      Object f = i.next();
      if(f==mapping.getManagedField()){
        getKeyQuery().appendFieldBinding(sourceBuffer,false,"insertStatement",
              mapping.getManagedField().getType(),updateFields,
              "__thePrimaryKey",mapping.getManagedField(),"context",true);
      }else{
        getKeyQuery().appendFieldBinding(sourceBuffer,false,"insertStatement",
              mapping.getKeyField().getType(),updateFields,"key",
              mapping.getKeyField(),"context",true);
      }
    }

    sourceBuffer.write("insertStatement.executeUpdate();\n"+
                       "objects[i + 1] = value;\n}\n"+
                       "else\n{\n"
                       );


    updateFields = new NameTable();

    getKeyQuery().appendFieldBinding(sourceBuffer,false,"updateStatement",mapping.getValueField().getType(),
                                      updateFields,"value",mapping.getValueField(),
                                      "context",true);

    for(Iterator i = sortedFields.iterator();i.hasNext();){
      Object f = i.next();
      if(f==mapping.getManagedField()){
        getKeyQuery().appendFieldBinding(sourceBuffer,false,"updateStatement",
              mapping.getManagedField().getType(),updateFields,
              "__thePrimaryKey",mapping.getManagedField(),"context",true);
      }else{
        getKeyQuery().appendFieldBinding(sourceBuffer,false,"updateStatement",
              mapping.getKeyField().getType(),updateFields,"key",
              mapping.getKeyField(),"context",true);
      }
    }

    // The generated finally block shrinks objects by two slots for each deleted entry and keeps
    // the front of the array: with ten slots and deleted 2, the new array keeps the first six.
    sourceBuffer.write("updateStatement.executeUpdate();\n"+
                       "objects[i + 1] = value;\n}\n}\n"+
                       "clearRemoved();\n}\n}\n"+getPrefix()+
                       "finally\n{\nused = false;\n"+
                       "if(deleted > 0)\n{\n"+
                       "Object[] newArray = new Object[objects.length - (deleted * 2)];\n"+
                       "System.arraycopy(this.objects, 0, newArray, 0, newArray.length);\n"+
                       "this.objects = newArray;\ndeleted = 0;\n}\n}\n}\n\n");

  }

  /**
   * Casts the generated this.primaryKey to the owner bean's primary key class and converts it to
   * the managed field's type before binding it to the named statement.
   */
  public void generatePrimaryKeyBinding(String statementName,NameTable names)throws CompilationException{
    Class primaryKeyClass = ((EntityBeanDescriptor)field.getOwner()).getPrimaryKeyClass();
    String keyExpression = ReflectionCodeUtils.convertExpression("((" + primaryKeyClass.getName() +
                                             ")this.primaryKey)",primaryKeyClass,
                                             mapping.getManagedField().getType());

    getKeyQuery().appendFieldBinding(sourceBuffer,false,statementName,mapping.getManagedField().getType(),
                                     names,keyExpression,mapping.getManagedField(),
                                     "context",true);

  }

  /**
   * Passes the parent writer on to the superclass constructor.
   */
  public MapMappingCompiler(ContainerBeanWriter parent){
    super(parent);
  }

  public MapMappingCompiler(){
  }
}
