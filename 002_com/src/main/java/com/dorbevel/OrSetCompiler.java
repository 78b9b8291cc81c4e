/*
 * Generates the source of an ORSet subclass that keeps a relationship set in its own table keyed
 * by the owner's primary key. generate() writes the class in order: imports, header, a finder that
 * loads the set, a persist method that writes changes, and shared helpers. prepare() must run
 * first, because fieldMapping is read by writeBody, writeFinder and generatePersistMethod.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

public class OrSetCompiler
  extends CmrFieldGenerator
{
  /**
   * The collection mapping of orField, set by prepare.
   */
  CollectionMapping fieldMapping;

  public OrSetCompiler(CmrFieldGenerator cmrFieldGenerator)
  {
    super(cmrFieldGenerator);
  }

  public OrSetCompiler()
  {
  }

  protected void writeBody()
    throws CompilationException
  {
    // A table that is not shared registers the primary-key query with the entity.
    if (!this.fieldMapping.usesSharedTable())
    {
      this.entity.addQuery(getPrimaryKeyQuery());
    }
  }

  public void generate()
    throws CompilationException
  {
    try
    {
      writeImports();
      writeClassHeader("ORSet");
      writeFinder();
      generatePersistMethod();
      writeDeleteEntries();
      writeAddRemoveHooks();
      writeUtilityMethods();

      this.buffer.append7("}\n");
    }
    catch (IllegalArgumentException e)
    {
      // Argument errors from any step become a compilation error naming the set mapping.
      throw new CompilationException(new StringBuffer().append("Error in set-mapping '").append(this.orField.getName3()).append("': ").append(e.getMessage()).toString());
    }
  }

  public void writeFinder()
    throws CompilationException
  {
    // The emitted finder selects rows for this primary key, reads each value field into value and
    // adds it to found.
    writeGetObjectsStart();

    this.buffer.append7(new StringBuffer().append("PreparedStatement statement = connection.getCustomStatement(\"").append(getCustomQuery().getSelectSql(false, true)).append("\");\n").append("\n").toString());

    // The key type is the primary key field's type when one exists, otherwise the declared primary
    // key class.
    Class primaryKeyClass = this.entity.descriptor.hasPrimaryKeyField() ? this.entity.descriptor.getPrimaryKeyField().getFieldType() :
      this.entity.descriptor.getPrimaryKeyClass();

    // The stored primary key is cast to that type and converted to the mapping's key field type
    // before binding.
    String primaryKeyVariable = TypeHelper.buildConversionExpression(new StringBuffer().append("((").append(primaryKeyClass.getName()).append(")this.primaryKey)").toString(), primaryKeyClass, this.fieldMapping.getPrimaryKeyField().getFieldType());

    getPrimaryKeyQuery().writeParameterBinding(this.buffer, false, "statement", this.fieldMapping.getPrimaryKeyField().getFieldType(), new NameIdRegistry(), primaryKeyVariable, this.fieldMapping.getPrimaryKeyField(), "context", true);

    this.buffer.append7("ResultSet set = statement.executeQuery();\n");
    this.buffer.append7("while(set.next())\n{\n");

    this.buffer.append7(new StringBuffer().append(this.beanClassName).append(" value = null;\n").toString());

    EntityBeanWrapper.writeValueFromResultSet("value", this.buffer, false, "set", this.fieldMapping.getValueField(), new NameIdRegistry(), this.entity, "context", this);

    // initializeObject is emitted only when an existing field is set and the relationship role has
    // a named CMR field.
    if ((this.existingField != null) && (this.fieldMapping.relationshipRole != null) && (this.fieldMapping.relationshipRole.getCmrField() != null) && (this.fieldMapping.relationshipRole.getCmrField().getName3() != null))
    {
      this.buffer.append7("initializeObject(value);\n");
    }

    this.buffer.append7("found.add(value);\n");

    writeFinderEnd();
  }

  public void generatePersistMethod()
    throws CompilationException
  {
    this.buffer.append7("public void persist(DataSourceConnection connection) throws java.sql.SQLException\n{\n");

    // The persist body is emitted only for a non-primary-key field; otherwise persist is empty.
    if (!isPrimaryKeyField())
    {
      this.buffer.append7("try\n{\nif(this.objects != null)\n{\n");

      writePrimaryKeyDecl();

      this.buffer.append7(new StringBuffer().append("PreparedStatement deleteStatement = connection.getCustomStatement(\"").append(getPrimaryKeyQuery().getDeleteSql(false, true)).append("\");\n").toString());

      this.buffer.append7(new StringBuffer().append("PreparedStatement insertStatement = connection.getCustomStatement(\"").append(getCustomQuery().getInsertSql(false, true)).append("\");\n").toString());

      // The emitted loop skips entries that are not ChangedValue; a null newValue means a removal,
      // so the old value is used for the delete.
      this.buffer.append7(new StringBuffer().append("int length = objects.length;\nfor(int i = 0; i < objects.length; i++)\n{\nif(!(objects[i] instanceof ChangedValue))\ncontinue;\n\nChangedValue change = (ChangedValue)objects[i];\n").append(this.beanClassName).append(" value = (").append(this.beanClassName).append(")change.newValue;\n").append("\n").append("if(value == null)\n").append("{\n").append("value = (").append(this.beanClassName).append(")change.oldValue;\n").toString());

      // Each emitted statement gets its own registry, shared by all of its bindings.
      NameIdRegistry ids = new NameIdRegistry();
      // Binding follows the key query's column order, choosing the owner key or the value for each
      // column, so parameter positions match the delete SQL.
      for (Object obj : getPrimaryKeyQuery().getFields().getColumnFields())
      {
        if (obj == this.fieldMapping.getPrimaryKeyField())
        {
          getPrimaryKeyQuery().writeParameterBinding(this.buffer, false, "deleteStatement", this.fieldMapping.getPrimaryKeyField().getFieldType(), ids, "__thePrimaryKey", this.fieldMapping.getPrimaryKeyField(), "context", true);
        }
        else
        {
          getPrimaryKeyQuery().writeParameterBinding(this.buffer, false, "deleteStatement", this.fieldMapping.getValueField().getFieldType(), ids, "value", this.fieldMapping.getValueField(), "context", true);
        }

      }

      // A change with a null oldValue is an addition and becomes an insert; a change with both
      // values set emits neither.
      this.buffer.append7("deleteStatement.executeUpdate();\n}\nelse if(change.oldValue == null)\n{\n");

      NameIdRegistry nids = new NameIdRegistry();

      getCustomQuery().writeParameterBinding(this.buffer, false, "insertStatement", this.fieldMapping.getValueField().getFieldType(), nids, "value", this.fieldMapping.getValueField(), "context", true);

      getCustomQuery().writeParameterBinding(this.buffer, false, "insertStatement", this.fieldMapping.getPrimaryKeyField().getFieldType(), nids, "__thePrimaryKey", this.fieldMapping.getPrimaryKeyField(), "context", true);

      // If the insert fails, the emitted code looks the row up and rethrows only when the row is
      // absent, so an existing row is accepted.
      this.buffer.append7(new StringBuffer().append("try\n{\ninsertStatement.executeUpdate();\n}\ncatch(SQLException e)\n{\nPreparedStatement checkForInstanceStatement = connection.getCustomStatement(\"").append(getPrimaryKeyQuery().getSelectSql(false, true)).append("\");\n").toString());

      NameIdRegistry cids = new NameIdRegistry();

      for (Object obj : getPrimaryKeyQuery().getFields().getColumnFields())
      {
        if (obj == this.fieldMapping.getPrimaryKeyField())
        {
          getPrimaryKeyQuery().writeParameterBinding(this.buffer, false, "checkForInstanceStatement", this.fieldMapping.getPrimaryKeyField().getFieldType(), cids, "__thePrimaryKey", this.fieldMapping.getPrimaryKeyField(), "context", true);
        }
        else
        {
          getPrimaryKeyQuery().writeParameterBinding(this.buffer, false, "checkForInstanceStatement", this.fieldMapping.getValueField().getFieldType(), cids, "value", this.fieldMapping.getValueField(), "context", true);
        }

      }

      // After the insert the change record is replaced by the plain value.
      this.buffer.append7("ResultSet checkSet = checkForInstanceStatement.executeQuery();\nboolean existed = checkSet.next();\ncheckSet.close();\nif(!existed) throw e;\n}\nobjects[i] = value;\n");

      // The finally block clears removed entries and resets used even when persisting fails.
      this.buffer.append7(new StringBuffer().append("}\n}\n}\n}\n").append(getBaseClassSuffix()).append("finally\n").append("{\n").append("clearRemoved();\n").append("used = false;\n").append("}\n").toString());
    }

    this.buffer.append7("}\n\n");
  }

  public boolean prepare()
    throws CompilationException
  {
    // The cast assumes the field's mapping is a CollectionMapping.
    this.fieldMapping = ((CollectionMapping)this.orField.getMapping(true));
    return super.prepareNamed("ORSet");
  }
}
