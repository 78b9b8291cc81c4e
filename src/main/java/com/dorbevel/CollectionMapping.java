/*
 * Writes the XML mapping element for a collection-valued container-managed field and describes the
 * mapping by the related class name. writeXml picks the element name from the owner field's
 * persistence type: 7 gives set, 5 gives list and anything else gives collection. The owning side
 * names its table and, unless the peer shares that table, writes the key and value sub-mappings.
 * The reverse side writes an empty element with the same name. Both constructors pass their
 * arguments unchanged to FieldMapping.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class CollectionMapping extends FieldMapping
{
  public void writeXml(PrintWriter writer, String prefix)
    throws IOException
  {
    String str;
    if (this.ownerField.getPersistenceType() == 7)
      str = "set";
    else if (this.ownerField.getPersistenceType() == 5)
      str = "list";
    else
      str = "collection";
    writer.print(prefix + '<' + str + "-mapping");
    // Only the owning side carries the table attribute and nested mappings; the reverse side
    // closes the start tag at once.
    if (!isReverseSide())
    {
      writer.println(" table=\"" + XMLUtils.escapeXml(getBeanName()) + "\">");
      if (!isPeerSameTable())
      {
        if (this.keyField != null)
        {
          writer.println(prefix + "\t<primkey-mapping>");
          this.keyField.writeMappingXml(writer, prefix + "\t\t");
          writer.println(prefix + "\t</primkey-mapping>");
        }
        if (this.valueField != null)
        {
          writer.print(prefix + "\t<value-mapping type=\"" + XMLUtils.escapeXml(this.valueTypeName) + '"');
          // The attribute is written only for the non-default value: mapping types 6 and 7 print
          // immutable="false" when the value is mutable, and all other types print
          // immutable="true" when it is immutable.
          if ((getMappingType() == 6) || (getMappingType() == 7))
          {
            if (!(isImmutable()))
              writer.print(" immutable=\"false\"");
          }
          else if (isImmutable())
            writer.print(" immutable=\"true\"");
          writer.println(">");
          this.valueField.writeMappingXml(writer, prefix + "\t\t");
          writer.println(prefix + "\t</value-mapping>");
        }
      }
    }
    else
    {
      writer.println(">");
    }
    // The closing tag reuses str, so it always matches the start tag written above.
    writer.println(prefix + "</" + str + "-mapping>");
  }

  public String getDescription()
  {
    return this.relationEnd.getClassName();
  }

  public CollectionMapping(ContainerManagedField targetField, int mappingType) {
    super(targetField, mappingType);
  }

  public CollectionMapping(Node fieldNode, ContainerManagedField ownerField, int mappingType, EJBPackage pkg)
    throws InstantiationException
  {
    super(fieldNode, ownerField, mappingType, pkg);
  }
}
