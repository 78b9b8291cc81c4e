/*
 * Generates Java source for a list-valued collection mapping. prepare must run first: it caches
 * the field's CollectionMapping in listMapping and sets up the generated class under the ORList
 * name. writeBody then compiles the data query's statements on the owner bean. writeTail emits the
 * imports, class header, finder, a persist method, and the notify and delete helpers into
 * sourceBuffer.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;

public class ListMappingCompiler
  extends ContainerBeanWriter
{
  protected CollectionMapping listMapping;
  
  public boolean prepare()
    throws CompilationException
  {
    // The cast assumes the field's mapping is a CollectionMapping; any other mapping type fails
    // here with a ClassCastException.
    this.listMapping = ((CollectionMapping)this.field.getOrMapping(true));
    
    return super.prepareWithName("ORList");
  }
  
  protected void writeBody()
    throws CompilationException
  {
    this.ownerBean.compileStatements(getDataQuery());
  }
  
  public void writeTail()
    throws CompilationException
  {
    try
    {
      writeImports();
      
      writeClassHeader("ORList");
      
      writeFindByQuery();
      
      generatePersistMethod();
      writeIsImmutable();
      
      writeNotifyMethods();
      
      writeDeleteEntries();
      
      this.sourceBuffer.write("}\n");
    }
    catch (IllegalArgumentException e)
    {
      // Argument errors from any emitted part are rethrown as a CompilationException that names
      // the field, so callers only need to handle one exception type.
      throw new CompilationException(
        "Error in list-mapping '" + 
        this.field.getName() + 
        "': " + 
        e.getMessage());
    }
  }
  
  public void generatePersistMethod()
    throws CompilationException
  {
    this.sourceBuffer.write("public void persist(DataSourceConnection connection) throws java.sql.SQLException\n{\ntry\n{\n");
    // The emitted statement binding below refers to __thePrimaryKey, so the lookup code must be
    // written before it.
    writePrimaryKeyLookup();
    

    // When the whole list was replaced (objects is set), the generated code deletes every row for
    // the owner key and then reinserts all current elements.
    this.sourceBuffer.write("PreparedStatement statement;\n\nif(this.objects != null)\n{\n");
    this.sourceBuffer
      .write("statement = connection.getCustomStatement(\"" + 
      getDataQuery().getDeleteStatement(false, true) + 
      "\");\n");
    getDataQuery().appendFieldBinding(this.sourceBuffer, false, "statement", 
      this.listMapping.getManagedField().getType(), new NameTable(), 
      "__thePrimaryKey", this.listMapping.getManagedField(), "context", 
      true);
    this.sourceBuffer.write("statement.executeUpdate();\n");
    this.sourceBuffer.write("Object[] objects = (Object[])this.objects;\n");
    
    writeInsertAll();
    this.sourceBuffer.write("}\n");
    
    // Otherwise only the elements in added are inserted and existing rows stay untouched. If both
    // arrays are null, persist writes nothing.
    this.sourceBuffer.write("\nelse if(this.added != null)\n{\n");
    
    this.sourceBuffer.write("Object[] objects = (Object[])this.added;\n");
    writeInsertAll();
    
    // The generated finally block clears added and used even when a SQLException escapes, so
    // pending additions are not inserted again by a later persist.
    this.sourceBuffer.write("}\n}\n" + 
      getPrefix() + 
      "finally\n{\n" + 
      "added = null;\n" + 
      "used = false;\n" + 
      "}\n" + 
      "}\n\n");
  }
  
  public void writeEmptyHook()
  {
    // Emitted code that appends any pending added elements to found and then clears added.
    this.sourceBuffer.write("if(this.added != null)\n{\nfound.addAll(java.util.Arrays.asList(this.added));\nadded = null;\n}\n");
  }
  
  public ListMappingCompiler(ContainerBeanWriter writer)
  {
    super(writer);
  }
  
  public ListMappingCompiler() {}
}
