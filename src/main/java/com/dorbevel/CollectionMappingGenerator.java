/*
 * Generates the Java source of an ORCollection class for one collection-mapping field, writing
 * text into the inherited sourceBuffer. prepare must run first, because it fills
 * primaryKeyMapping, which writeBody and writePersist read. writeTail then emits the class header
 * and its methods in a fixed order, once per generator. writePersist builds a persist method that
 * turns the recorded element changes into SQL deletes and inserts.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

import java.util.Iterator;

public class CollectionMappingGenerator
  extends ContainerBeanWriter
{
  /**
   * Holds the field's mapping, cast from field.getOrMapping(true); it is null until prepare runs.
   */
  protected CollectionMapping primaryKeyMapping;

  /**
   * Set by writeTail, so a second call fails instead of writing the class twice.
   */
  private boolean compiled;

  public boolean prepare()
    throws CompilationException
  {
    primaryKeyMapping = ((CollectionMapping) field.getOrMapping(true));

    return super.prepareWithName("ORCollection");
  }

  protected void writeBody()
    throws CompilationException
  {
    if (primaryKeyMapping.isReverseSide())
      return;

    ownerBean.compileStatements(getDataQuery());
  }

  public void writeEmptyHook()
  {
    sourceBuffer.write("if(this.added != null)\n{\nfound.addAll(java.util.Arrays.asList(this.added));\nadded = null;\n}\n");
  }

  public void writeTail()
    throws CompilationException
  {
    if (compiled) {
      throw new InternalError("Already compiled");
    }

    // The flag is raised before any writing, so even an attempt that failed blocks a retry.
    compiled = true;
    try
    {
      writeImports();
      writeClassHeader("ORCollection");
      writeFindByQuery();
      writePersist();
      writeDeleteEntries();
      writeIsImmutable();
      writeNotifyMethods();

      sourceBuffer.write("}\n");
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException from any writer step is reported as a compilation error that
      // names the field.
      throw new CompilationException("Error in collection-mapping '" + field.getName() + "': " + e.getMessage());
    }
  }

  public void writePersist()
    throws CompilationException
  {
    sourceBuffer.write("public void persist(DataSourceConnection connection) throws java.sql.SQLException\n{\n");
    // With a shared key, the generated persist method has an empty body.
    if (!isSharedKey()) {
      sourceBuffer
        .write("try\n{\nif(this.objects != null)\n{\n");
      writePrimaryKeyLookup();

      sourceBuffer
        .write("PreparedStatement deleteStatement = connection.getCustomStatement(\"" + 
        getKeyQuery()
        .getDeleteStatement(false, true) + "\");\n");
      sourceBuffer
        .write("PreparedStatement insertStatement = connection.getCustomStatement(\"" + 
        getDataQuery()
        .getInsertStatement(false, true) + "\");\n");

      // The generated loop handles only ChangedValue entries. A null newValue means removal, so
      // oldValue is deleted; a null oldValue means addition, so the value is inserted. A change
      // with both values set matches neither branch and issues no statement.
      sourceBuffer
        .write("int length = objects.length;\nfor(int i = 0; i < objects.length; i++)\n{\nif(!(objects[i] instanceof ChangedValue))\ncontinue;\n\nChangedValue change = (ChangedValue)objects[i];\n" + 
        instanceType + " value = (" + instanceType + ")change.newValue;\n\nif(value == null)\n{\n" + 
        "value = (" + instanceType + ")change.oldValue;\n");
      // bind the delete parameters: the owner's primary key or the element value
      NameTable names = new NameTable();
      Iterator i = this.getKeyQuery().getFields().iterator();
      while ( i.hasNext()  ) {
        Object cu = i.next();
        if (cu == primaryKeyMapping.getManagedField())
          this.getKeyQuery().appendFieldBinding(sourceBuffer, false, "deleteStatement", 
            primaryKeyMapping.getManagedField().getType(), names, 
            "__thePrimaryKey", primaryKeyMapping.getManagedField(), "context", true);
          else
            this.getKeyQuery().appendFieldBinding(sourceBuffer, false, "deleteStatement", 
              primaryKeyMapping.getValueField().getType(), names, 
              "value", primaryKeyMapping.getValueField(), "context", true);
      }

      // The delete removes every matching row, so the generated loop re-inserts the surplus. A
      // deleteResult of 3 gives two passes, two rows are re-inserted, and one copy of the element
      // is gone. Each handled slot is then replaced by the plain value.
      sourceBuffer
        .write("int deleteResult = deleteStatement.executeUpdate();\n\nif(deleteResult > 1)\n{\n" + 
        "while(--deleteResult > 0)\n{\n");

      names = new NameTable();

      // Both insert blocks bind the element value before the owner's primary key.
      getDataQuery().appendFieldBinding(sourceBuffer, false, "insertStatement", 
        primaryKeyMapping.getValueField().getType(), names, 
        "value", primaryKeyMapping.getValueField(), "context", true);
      getDataQuery().appendFieldBinding(sourceBuffer, false, "insertStatement", 
        primaryKeyMapping.getManagedField().getType(), names, 
        "__thePrimaryKey", primaryKeyMapping.getManagedField(), "context", true);

      sourceBuffer.write("insertStatement.executeUpdate();\n" + 
        "objects[i] = value;\n" + 
        "}\n" + 
        "}\n" + 
        "}\n" + 
        "else if(change.oldValue == null)\n" + 
        "{\n");

      names = new NameTable();
      getDataQuery().appendFieldBinding(sourceBuffer, false, "insertStatement", 
        primaryKeyMapping.getValueField().getType(), names, 
        "value", primaryKeyMapping.getValueField(), "context", true);
      getDataQuery().appendFieldBinding(sourceBuffer, false, "insertStatement", 
        primaryKeyMapping.getManagedField().getType(), names, 
        "__thePrimaryKey", primaryKeyMapping.getManagedField(), "context", true);

      // clearRemoved runs after the change loop. When objects is null but added holds elements,
      // all of them are inserted by writeInsertAll instead.
      sourceBuffer.write("insertStatement.executeUpdate();\n" + 
        "objects[i] = value;\n" + 
        "}\n" + 
        "}\n" + 
        "clearRemoved();\n" + 
        "}\n" + 
        "else if(this.added != null)\n" + 
        "{\n" + 
        "Object[] objects = (Object[])this.added;\n");

      writePrimaryKeyLookup();
      writeInsertAll();
      // The generated finally block resets used and added whether persist succeeded or threw.
      sourceBuffer
        .write("}\n" + 
        "}\n" + 
        getPrefix() + 
        "finally\n" + 
        "{\n" + 
        "used = false;\n" + 
        "added = null;\n" + 
        "}\n");
    }

    sourceBuffer.write("}\n\n");
  }

  public CollectionMappingGenerator() {
  }

  public CollectionMappingGenerator(ContainerBeanWriter superWriter) {
    super(superWriter);
  }
}
