/*
 * Generates Java source for a set-valued collection mapping. prepare must run first: it caches the
 * field's CollectionMapping in setMapping and sets up the generated class under the ORSet name.
 * writeFindByQuery emits a loader that selects rows by the owner's key and adds each loaded value
 * to found. generatePersistMethod emits code that applies each recorded change as a delete or an
 * insert.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

public class SetMappingCompiler
  extends ContainerBeanWriter
{
  CollectionMapping setMapping;
  
  public boolean prepare()
    throws CompilationException
  {
    this.setMapping = ((CollectionMapping)this.field.getOrMapping(true));
    
    return super.prepareWithName("ORSet");
  }
  
  protected void writeBody()
    throws CompilationException
  {
    // For the reverse side of a relationship, no key-query statements are compiled.
    if (!this.setMapping.isReverseSide()) {
      this.ownerBean.compileStatements(getKeyQuery());
    }
  }
  
  public void writeTail()
    throws CompilationException
  {
    try
    {
      writeImports();
      
      writeClassHeader("ORSet");
      writeFindByQuery();
      generatePersistMethod();
      writeDeleteEntries();
      
      writeIsImmutable();
      
      writeNotifyMethods();
      
      this.sourceBuffer.write("}\n");
    }
    catch (IllegalArgumentException e)
    {
      throw new CompilationException(
        "Error in set-mapping '" + 
        this.field.getName() + 
        "': " + 
        e.getMessage());
    }
  }
  
  public void writeFindByQuery()
    throws CompilationException
  {
    writeGetObjects();
    

    this.sourceBuffer.write("PreparedStatement statement = connection.getCustomStatement(\"" + 
      getDataQuery().getSelectStatement(false, true) + 
      "\");\n\n");
    // The owner's key is cast either to the managed field's type or to the primary key class,
    // depending on isPrimaryKeyObject. It is then converted to the type of the set's managed field
    // for binding.
    Class lastFieldClass = this.ownerBean.descriptor.isPrimaryKeyObject() ? 
      this.ownerBean.descriptor.getManagedField().getType() : 
      this.ownerBean.descriptor.getPrimaryKeyClass();
    String primaryKeyTranslated = ReflectionCodeUtils.convertExpression(
      "((" + lastFieldClass.getName() + ")this.primaryKey)", 
      lastFieldClass, 
      this.setMapping.getManagedField().getType());
    getKeyQuery().appendFieldBinding(this.sourceBuffer, false, "statement", 
      this.setMapping.getManagedField().getType(), new NameTable(), 
      primaryKeyTranslated, this.setMapping.getManagedField(), 
      "context", true);
    this.sourceBuffer.write("ResultSet set = statement.executeQuery();\n");
    this.sourceBuffer.write("while(set.next())\n{\n");
    this.sourceBuffer.write(this.instanceType + " value = null;\n");
    
    NameTable names = new NameTable();
    // Emits code that reads the value field from the current row into value, using names to track
    // the variables it generates.
    EntityBeanWrapperGenerator.generateFieldLoad(
      "value", 
      this.sourceBuffer, false, 
      "set", this.setMapping.getValueField(), names, this.ownerBean, 
      "context", this);
    // initializeObject is emitted only when an existing relation is set and the relationship role
    // has a named relationship.
    if ((this.existingRelation != null) && (this.setMapping.relationshipRole != null) && 
      (this.setMapping.relationshipRole.getRelationship() != null) && 
      (this.setMapping.relationshipRole.getRelationship().getName() != null)) {
      this.sourceBuffer.write("initializeObject(value);\n");
    }
    this.sourceBuffer.write("found.add(value);\n");
    
    writeFindEnd();
  }
  
  public void generatePersistMethod()
    throws CompilationException
  {
    this.sourceBuffer.write("public void persist(DataSourceConnection connection) throws java.sql.SQLException\n{\n");
    
    // With a shared key, persist is emitted with an empty body, so the generated set never writes
    // rows itself.
    if (isSharedKey())
    {
      this.sourceBuffer.write("}\n\n");
      return;
    }
    // The generated code only acts when objects is non-null. Each element that is a ChangedValue
    // is treated as one change, and all other elements are skipped.
    this.sourceBuffer.write("try\n{\n" + 
      "if(this.objects != null)\n" + 
      "{\n");
    writePrimaryKeyLookup();
    
    this.sourceBuffer.write("PreparedStatement deleteStatement = connection.getCustomStatement(\"" + 
      getKeyQuery().getDeleteStatement(false, true) + 
      "\");\n");
    
    this.sourceBuffer.write("PreparedStatement insertStatement = connection.getCustomStatement(\"" + 
      getDataQuery().getInsertStatement(false, true) + 
      "\");\n" + 
      "int length = objects.length;\n" + 
      "for(int i = 0; i < objects.length; i++)\n" + 
      "{\n" + 
      "if(!(objects[i] instanceof ChangedValue))\n" + 
      "continue;\n\n" + 
      "ChangedValue change = (ChangedValue)objects[i];\n" + 
      this.instanceType + " value = (" + this.instanceType + ")change.newValue;\n\n" + 
      "if(value == null)\n" + 
      "{\n" + 
      "value = (" + this.instanceType + ")change.oldValue;\n");
    
    NameTable names = new NameTable();
    // Bindings follow the key query's field order, so the owner key or the value is bound
    // depending on which field each position holds.
    for (Object key : getKeyQuery().getFields()) {
      if (key == this.setMapping.getManagedField()) {
        getKeyQuery().appendFieldBinding(this.sourceBuffer, false, "deleteStatement", 
          this.setMapping.getManagedField().getType(), names, 
          "__thePrimaryKey", this.setMapping.getManagedField(), 
          "context", true);
      } else {
        getKeyQuery().appendFieldBinding(this.sourceBuffer, false, "deleteStatement", 
          this.setMapping.getValueField().getType(), names, 
          "value", this.setMapping.getValueField(), "context", 
          true);
      }
    }
    this.sourceBuffer.write("deleteStatement.executeUpdate();\n" + 
      "}\n" + 
      "else if(change.oldValue == null)\n" + 
      "{\n");
    
    // A fresh NameTable is used for each statement so that the generated variable names start
    // over.
    names = new NameTable();
    getDataQuery().appendFieldBinding(this.sourceBuffer, false, "insertStatement", 
      this.setMapping.getValueField().getType(), names, 
      "value", this.setMapping.getValueField(), "context", true);
    getDataQuery().appendFieldBinding(this.sourceBuffer, false, "insertStatement", 
      this.setMapping.getManagedField().getType(), names, 
      "__thePrimaryKey", this.setMapping.getManagedField(), "context", true);
    
    // If the insert fails, the generated code checks whether the row already exists. It rethrows
    // only when the row is absent, so adding an element that is already stored is not an error.
    this.sourceBuffer.write("try\n{\ninsertStatement.executeUpdate();\n}\n" + 
      "catch(SQLException e)\n{\n" + 
      "PreparedStatement checkForInstanceStatement = connection.getCustomStatement(\"" + 
      getKeyQuery().getSelectStatement(false, true) + 
      "\");\n");
    
    names = new NameTable();
    for (Object key : getKeyQuery().getFields()) {
      if (key == this.setMapping.getManagedField()) {
        getKeyQuery().appendFieldBinding(this.sourceBuffer, false, 
          "checkForInstanceStatement", 
          this.setMapping.getManagedField().getType(), 
          names, 
          "__thePrimaryKey", this.setMapping.getManagedField(), 
          "context", true);
      } else {
        getKeyQuery().appendFieldBinding(this.sourceBuffer, false, 
          "checkForInstanceStatement", 
          this.setMapping.getValueField().getType(), 
          names, 
          "value", this.setMapping.getValueField(), 
          "context", true);
      }
    }
    // After an insert, the ChangedValue entry in objects is replaced by the plain value.
    this.sourceBuffer.write("ResultSet checkSet = checkForInstanceStatement.executeQuery();\nboolean existed = checkSet.next();\n" + 
      "checkSet.close();\n" + 
      "if(!existed) throw e;\n" + 
      "}\n" + 
      "objects[i] = value;\n");
    
    // The generated finally block calls clearRemoved and resets used, even when a SQLException
    // escapes.
    this.sourceBuffer.write("}\n}\n}\n}\n" + 
      getPrefix() + 
      "finally\n{\n" + 
      "clearRemoved();\n" + 
      "used = false;\n}\n");
    
    this.sourceBuffer.write("}\n\n");
  }
  
  public SetMappingCompiler(ContainerBeanWriter writer)
  {
    super(writer);
  }
  
  public SetMappingCompiler() {}
}
