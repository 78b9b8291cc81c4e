/*
 * Base for the object-relational mapping of one container-managed field, holding a key field, a
 * value field and a cached table name. A mapping is built directly or from an XML node whose
 * children set the key, value type and immutability. initialize then fills defaults and resolves
 * the key and value types, so setValueTypeName only takes effect before it. A multi-valued mapping
 * on the reverse side of a relationship takes its table name from the other role's mapping rather
 * than keeping its own.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EJBRelationshipRole;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.xml.XMLUtils;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

  public
 abstract class FieldMapping
  implements EntityMetaData, XmlWritable, NamedSource
 {
  protected ContainerManagedField keyField;
 /**
  * Cached table name: from the XML table attribute, from setTableName, or built lazily by
  * getBeanName.
  */
 protected String tableName;
  public ContainerBeanWriter relationEnd;
  private boolean immutable;
 private int mappingType;
  public EJBRelationshipRole relationshipRole;
  /**
   * True only when the XML constructor found a table attribute; setTableName leaves it unchanged.
   */
  protected boolean tableSet;

 protected String valueTypeName;

  public ContainerManagedField getManagedField()
 {
 return keyField;
  }


  /**
   * Only multi-valued mappings can be the reverse side. If this role's relation is missing or
   * synthetic the mapping is reverse; otherwise, if the other role's relation is missing or
   * synthetic, it is not; when both relations are real, the relationship's first role is the
   * reverse side.
   */
  public boolean isReverseSide()
  {
   boolean ii = false;
     if (isMultiValued())
     {
       if (relationshipRole.getRelation()==null
           || relationshipRole.getRelation().isSynthetic())
         ii=true;
       else if (relationshipRole.getOtherRole().getRelation()==null
                || relationshipRole.getOtherRole().getRelation().isSynthetic())
         ii=false;
       else {
         ii = false;
         if (relationshipRole==relationshipRole.getRelationship().getFirstRole())
	   ii=true;
       }
     }

     return ii;
  }


  /**
   * True only when a relationship role is set and the other role is many; a plain field gives
   * false.
   */
  public boolean isMultiValued()
  {
    boolean many = false;
    if (relationshipRole!=null) {
      EJBRelationshipRole otherRole = relationshipRole.getOtherRole();
		  if(otherRole.isMany())
		  {
			  many = true;
		  }
	  }

   return many;
  }


  public static FieldMapping createRelatedMapping(ContainerManagedField ff,
				    EJBRelationshipRole remoteRole)
       throws InstantiationException
 {
		// Both checks reject a role without a role source or a relation, naming the relationship's
		// description; the mapping then comes from getOrMapping(false) on the relation's resolved
		// field.
		if(remoteRole.getRoleSource() == null)
		{
			throw new InstantiationException("role-source must be defined " + 
				"for both roles in a many to many " + 
				"ejb-relation, not defined in " + 
				"ejb-relation '" + remoteRole.getRelationship().getDescription() + "'");
		}
		if(remoteRole.getRelation() == null)
		{
			throw new InstantiationException("No cmr-field defined for r" + 
				"elationship-role in ejb-relation '" + remoteRole.getRelationship().getDescription() + "', must be defined " + 
				"for both roles in a many to many relation");
		}
		ContainerManagedField relationField = remoteRole.getRelation().getResolvedField();
		return relationField.getOrMapping(false);
 }



  /**
   * Returns the table name. On the reverse side it is fetched from the other side's mapping on
   * every call and cached; otherwise it is built once as owner name, underscore, field name, e.g.
   * owner Order and field items give Order_items.
   */
  public String getBeanName()
  {

   if (isReverseSide())
   {
     FieldMapping result;
     // A failure to build the other side's mapping is turned into an InternalError.
     try {
       result = createRelatedMapping(ownerField, relationshipRole);
     }
     catch (InstantiationException f) { throw new InternalError(f.getMessage()); }

     tableName = result.getBeanName();
     return tableName;
   }
   else
   {

    if (tableName==null)
    {
     String owner = ownerField.getOwner().getBeanName();
     if (owner==null)
     {
       if (ownerField.getOwner() instanceof EntityBeanDescriptor)
         owner = ((EntityBeanDescriptor)ownerField.getOwner()).getName();
       else
         owner = ((Dependent) ownerField.getOwner()).getName();
     }

    tableName = new StringBuffer()
		 .append(owner)
		 .append('_')
		 .append(ownerField.getName())
		 .toString();
    }

    return tableName;
   }
  }

 protected ContainerManagedField ownerField;

  public ClassLoader getClassLoader()
  {
   return ownerField.getOwner().getClassLoader();
  }

 protected ContainerManagedField valueField;

  public ContainerManagedField getValueField()
  {
   return valueField;
  }

  /**
   * The schema must be non-null. A null keyField, as left when the XML had no key mapping, becomes
   * the ownerField argument; a key from XML is instead resolved against that argument's type. The
   * value field and its type class use the stored ownerField, not the argument.
   */
  public void initialize( ContainerManagedField ownerField , BeanRegistry registry, DatabaseSchema schema, Class ocl )
       throws InstantiationException
  {
   if (schema == null) throw new NullPointerException("schema was null");
   if (keyField==null)
   {
    keyField = ownerField;

	 } else {
    keyField.resolveMapping( registry , null , ownerField.getType()) ;
	 }

   if (valueField==null)
     valueField = new ContainerManagedField(null, this.ownerField.getOwner(), "value");

   if (valueTypeName==null) this.valueTypeName = "java.lang.Object";
   try{
    // Loads and initializes the value type with the owner's class loader; a missing class becomes
    // an InstantiationException.
    Class c = Class.forName(valueTypeName, true, this.ownerField.getOwner().getClassLoader());

    valueField.resolveMapping(registry, null, c);
   } catch (ClassNotFoundException f) {
     throw new InstantiationException("Bean-type '"+valueTypeName+"' used in or-mapping not found");
   }

	}

  public boolean isImmutable()
  {
    return immutable;
  }

  public void setImmutable(boolean immutable)
  {
    this.immutable = immutable;
  }

  /**
   * Yields null when the node has no cmp-field-mapping child, leaving the key or value for
   * initialize to default; a child without a name attribute is rejected.
   */
  public static ContainerManagedField parseFieldMapping(Node mappingNode, EntityMetaData owner, EJBPackage pkg)
  	throws InstantiationException
  {

    Node n = XMLUtils.getChildNode(mappingNode, "cmp-field-mapping");
    if (n==null) return null;

    ContainerManagedField paira = new ContainerManagedField(null, owner, XMLUtils.getAttribute(n, "name"));
    if (paira.getName()==null) throw new InstantiationException("<cmp-field-mapping> node with missing 'name' attribute");
    paira.readMappingXml(n, pkg);

    return paira;
  }


  public abstract String getDescription();

  public boolean isTableSet()
  {
  	return tableSet;
  }

  public void setTableName(String s)
  {
    // On the reverse side the call is ignored, because getBeanName derives the name from the other
    // side.
    if (isReverseSide()) return;
    tableName = s;
  }

  public void setValueTypeName(String s)
  {
   this.valueTypeName = s;
  }

  public int getMappingType()
  {
   return mappingType;
  }

  /**
   * Holds the key and value field objects themselves, whichever are set; empty when both are null.
   */
  public Set getCmpFieldNames()
  {
   Set result = new HashSet();
   if (keyField!=null) result.add(keyField);
   if (valueField!=null) result.add(valueField);

   return result;
  }

  public ContainerManagedField findRelatedField(String remoteFieldName, EntityMetaData searcher)
  {

   // Key and value fields match by name only when the searcher is this mapping; other searches,
   // and misses, go to the owner.
   if (searcher==this)
   {
    if (keyField!=null && remoteFieldName.equals(keyField.getName()))
      return keyField;

    if (valueField!=null && remoteFieldName.equals(valueField.getName()))
      return valueField;
   }

   return ownerField.getOwner().findRelatedField(remoteFieldName, searcher);
  }

  public ContainerManagedField getOwnerField()
  {
    return ownerField;
  }

  public void setKeyField(ContainerManagedField f)
  {
    if (f==null) throw new NullPointerException("field was null");
    keyField = f;
  }

  public void setValueField(ContainerManagedField f)
  {
    valueField = f;
  }


  public boolean isEjbMethod(Method m)
   throws IntrospectionException
  {
  	return false;
  }

  public boolean isPeerSameTable()
  {
	// Only a single-valued own role can match: the other role's source bean name is compared with
	// this mapping's table name from getBeanName.
	if(this.relationshipRole != null && !this.relationshipRole.isMany())
	{
		EntityBeanDescriptor other = (EntityBeanDescriptor) this.relationshipRole.getRoleSource().getResolvedRoleSource();
		if(other.getBeanName().equals(this.getBeanName()))
			return true;
		else
			return false;
	}
	else
		return false;
	
  }


  public DatabaseSchema getDatabaseSchema() 
  {
    return ownerField.getOwnerDescriptor().getDatabaseSchema();
  }

  
 protected FieldMapping(ContainerManagedField ff, int orFieldType)
 {
 if (ff==null) throw new NullPointerException("orField was null");
  ownerField = ff;
  this.mappingType = orFieldType;
  boolean isimmutable = false;
  // mapping types 6 and 7 are immutable by default
  if (mappingType == 6
      || mappingType==7)
    isimmutable=true;

  setImmutable(isimmutable);
 }


  /**
   * Unlike the other constructor, immutability stays false here unless a value-mapping child is
   * present.
   */
  protected FieldMapping(Node tt, ContainerManagedField ff, int orFieldType, EJBPackage pkg)
       throws InstantiationException
 {
 if (ff==null) throw new NullPointerException("orField was null");

  ownerField = ff;
  this.mappingType = orFieldType;
   tableName  = XMLUtils.getAttribute(tt, "table");

   if (tableName!=null) tableSet = true;

  NodeList children = tt.getChildNodes();
  if (children!=null)
  {
   for (int i=0;i<children.getLength();i++)
   {
    Node b = children.item(i);
    String nodename = b.getNodeName();
    if (XMLUtils.isCommentName(nodename)) continue;
    if (nodename.equals("primkey-mapping") ||
	 nodename.equals("primary-key-mapping")
	)
    {
     // May be null when the child has no cmp-field-mapping; initialize then falls back to the
     // owner field.
     keyField = parseFieldMapping(b, ff.getOwner(), pkg);
    } else
    if (nodename.equals("map-key-mapping")
	  && this instanceof LazyCollection)
    {
	  ((LazyCollection)this).setMapKeyType( XMLUtils.getAttribute(b, "type") );

     ((LazyCollection)this).keyField2 = FieldMapping.parseFieldMapping(b, ownerField.getOwner(), pkg );
    } else
    if (nodename.equals("value-mapping") ||
	nodename.equals("map-value-mapping"))
    {
	   this.valueTypeName = XMLUtils.getAttribute(b, "type");
	   this.valueField = FieldMapping.parseFieldMapping(b, ff.getOwner(), pkg);
	   // Types 6 and 7 are immutable unless the attribute says false, and other types are mutable
	   // unless it says true, both case-insensitive; a missing attribute thus gives true for 6 and
	   // 7 and false otherwise.
	   if (mappingType == 6
		|| mappingType == 7)
	   {
		  this.setImmutable(!"false".equalsIgnoreCase(XMLUtils.getAttribute(b, "immutable")));
	   } else {
		  this.setImmutable("true".equalsIgnoreCase(XMLUtils.getAttribute(b, "immutable")));
	   }
	}
   }
  }
 }
}
