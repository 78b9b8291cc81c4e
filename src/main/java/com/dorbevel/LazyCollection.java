/*
 * Field mapping for a map-valued field, with mapping type 6 fixed by both constructors. It adds a
 * key field and a key type to what FieldMapping provides. On its first call, initialize creates a
 * key field named "key" and defaults the key type to java.lang.Object. It then runs the superclass
 * initialization and resolves the key mapping against the key class, loaded through the owner's
 * class loader. writeXml writes a map-mapping element with primary-key, map-key and value
 * sections.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class LazyCollection extends FieldMapping 
{
  // Instance Members -------------------------------------------------------
  
  protected String mapKeyType;
  
  /**
   * Created in initialize, so writeXml and getKeyField need initialize to have run first.
   */
  protected ContainerManagedField keyField2;
  
  // Public Methods ---------------------------------------------------------
  
  public ContainerManagedField getKeyField()
  {
    return keyField2;
  }
  
  public void writeXml(PrintWriter pWriter, String pIndent)
  throws IOException
  {
    pWriter.println(pIndent+"<map-mapping table=\""+
      XMLUtils.escapeXml(getBeanName())+"\">");
      
    pWriter.println(pIndent+"\t<primkey-mapping>");
    keyField.writeMappingXml(pWriter, pIndent+"\t\t");
    pWriter.println(pIndent+"\t</primkey-mapping>");
    
    pWriter.println(pIndent+"\t<map-key-mapping type=\""+XMLUtils.escapeXml(mapKeyType)+"\">");
    keyField2.writeMappingXml(pWriter, pIndent+"\t\t");
    pWriter.println(pIndent+"\t</map-key-mapping>");
          
    pWriter.print(pIndent+"\t<value-mapping type=\""+
      XMLUtils.escapeXml(valueTypeName)+"\"");

    // For mapping types 6 and 7 the attribute is written only when the value is not immutable; for
    // other types only when it is. Example: a mutable type-6 value gets immutable="false", and an
    // immutable one gets no attribute.
    if (getMappingType()==6 || 
        getMappingType()==7)
    {
      if (!isImmutable())
      {
        pWriter.print(" immutable=\"false\"");
      }
    }
    else
    {
      if (isImmutable()) pWriter.print(" immutable=\"true\"");
    }
    pWriter.println(">");

    valueField.writeMappingXml(pWriter, pIndent+"\t\t");
    pWriter.println(pIndent+"\t</value-mapping>");

    pWriter.println(pIndent+"</map-mapping>");
  }

  public String getDescription()
  {
    return relationEnd.getClassName();
  }
  
  public void setMapKeyType (String mapKeyType)
  {
    this.mapKeyType = mapKeyType;
  }
  
  public void initialize (ContainerManagedField pOwnerField,
      BeanRegistry pRegistry,
      DatabaseSchema pSchema,
      Class pBeanClass)
    throws InstantiationException
  {
    // Only the first initialize creates the key field; later calls keep the existing field and key
    // type and only resolve the mapping again.
    if (keyField2 == null)
    {
      keyField2 = new ContainerManagedField (null,
        ownerField.getOwner(), "key");
      if (mapKeyType == null)
      {
        // default value java.lang.Object;
        mapKeyType = "java.lang.Object";
      }
    }  
    // The superclass runs after the key field exists but before the key mapping is resolved.
    super.initialize (pOwnerField, pRegistry, pSchema, pBeanClass);

    try
    {
      // Loading with initialize set to true runs the key class's static initializers, using the
      // owning bean's class loader.
      keyField2.resolveMapping (pRegistry, null, Class.forName (mapKeyType, true,
          ownerField.getOwner().getClassLoader()));
    }
    catch (ClassNotFoundException e)
    {
      throw new InstantiationException ("Bean-type '"+valueTypeName+"' used in or-mapping not found");
    }
  }      
  
  // Initializers -------------------------------------------------------------
  
  public LazyCollection(ContainerManagedField pOwnerField)
  {
    super(pOwnerField, 6);
  }
  
  public LazyCollection(Node pNode, ContainerManagedField pOwnerField,
    EJBPackage pEjbPackage)
  throws InstantiationException
  {
    super(pNode, pOwnerField, 6, pEjbPackage);
  }
}
