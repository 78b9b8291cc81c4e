/*
 * Holds the shared state for mapping a container-managed field of an owning entity onto its own
 * table of primary-key and value columns, and leaves the role name and XML output to subclasses.
 * One constructor takes the field directly. The other also reads a mapping node, taking a table
 * name and nested key, map-key and value mappings through readCmpFieldMapping. prepareMapping must
 * then run to fill in default key and value fields and to load the value type through the owner's
 * class loader. getTableName derives a name from the owner, or borrows the other side's name when
 * usesSharedTable says that side owns the table.
 */
package com.dorbevel;

import com.dorbevel.xml.XMLUtils;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract
class AbstractRelationshipMapping
implements EntityDescriptor, XmlWritable, NamedDataSource
{
    public CmrFieldGenerator          descriptor;
    /**
     * When null, isReflexive, hasMappedRole and so usesSharedTable all return false, and the table
     * name is always derived locally.
     */
    public EjbRelationshipRole relationshipRole;

    
    private int                      mappingType;
    protected CmpField               ownerField;
    protected String                 tableName;

    /**
     * Set only when the XML constructor finds an explicit table name; names given later through
     * setTableName or derived by getTableName leave it unchanged.
     */
    protected boolean tableMapped;

    protected CmpField               primaryKeyField;
    protected CmpField               valueField;
    protected String                 valueTypeName;
    private boolean                  immutable;

   
    public boolean isImmutable()
    {
        return this.immutable;
    }

    public ClassLoader getClassLoader()
    {
        // Delegates to the owning descriptor, which both constructors make available by rejecting
        // a null field.
        return this.ownerField.getOwnerRef().getClassLoader();
    }

    

    public void setImmutable(boolean immutable)
    {
        this.immutable = immutable;
    }


    public abstract String getRoleName();

    public void setValueTypeName(String valueTypeName)
    {
        this.valueTypeName = valueTypeName;
    }

    public void setPrimaryKeyField(CmpField primaryKeyField)
    {
        if (primaryKeyField == null)
            throw new NullPointerException("field was null");
        this.primaryKeyField = primaryKeyField;
    }

    public boolean isTableMapped()
    {
        return this.tableMapped;
    }
    
    /**
     * Checks that the role has a role source and a cmr-field, throwing an InstantiationException
     * that names the relationship's description if either is missing. It then returns the mapping
     * held by the cmr-field's source entity, fetched with getMapping(false).
     */
    public static AbstractRelationshipMapping resolveRelationship(CmpField field,
                                                                  EjbRelationshipRole thisSide
                                                                 ) throws InstantiationException
    {
        if (thisSide.getRoleSource() == null)
            throw new InstantiationException("role-source must be defined for both roles in a many to many " +
                                             "ejb-relation, not defined in ejb-relation '"
                                             + thisSide.getRelationship().getDescription() + "'");

        if (thisSide.getCmrField() == null)
            throw new InstantiationException("No cmr-field defined for relationship-role in ejb-relation '"
                                             + thisSide.getRelationship().getDescription() + "', "
                                             + "must be defined for both roles in a "
                                             + "many to many relation");

        return thisSide.getCmrField().getSourceEntity().getMapping(false);
    }
    
    
 
    /**
     * Only the owner and type are set here, so the table, key and value fields stay null until
     * setters or prepareMapping fill them.
     */
    protected
    AbstractRelationshipMapping(CmpField field, int mappingType)
    {
        if (field == null)
            throw new NullPointerException("orField was null");
        
        this.ownerField = field;
        this.mappingType = mappingType;

        // mapping types 6 and 7 are immutable by default
        setImmutable(mappingType == 6 ||
                     mappingType == 7);

    }



    /**
     * An explicit table name marks the mapping as table-mapped, and then each child element is
     * dispatched by name. No immutability default is applied here: without a value-mapping child,
     * immutable stays false even for types 6 and 7.
     */
    protected
    AbstractRelationshipMapping(Node mappingXml, CmpField field, int mappingType,
                                EjbJarDescriptor parent) throws InstantiationException
    {
        if (field == null)
            throw new NullPointerException("orField was null");
        
        this.ownerField = field;
        this.mappingType = mappingType;
        this.tableName = XMLUtils._mj(mappingXml, "table");
        if (tableName != null)
            this.tableMapped = true;
        
        NodeList nl = mappingXml.getChildNodes();
        if (nl != null)
        {
            for (int i = 0; i < nl.getLength(); i++)
            {
                Node child = nl.item(i);
                String nodeName = child.getNodeName();
                if (XMLUtils._tsb(nodeName))
                    continue;
                if (nodeName.equals("primkey-mapping") || nodeName.equals("primary-key-mapping"))
                {
                    primaryKeyField = readCmpFieldMapping(child, field.getOwnerRef(), parent);
                }
                else if ((nodeName.equals("map-key-mapping") ||
                         nodeName.equals("map-key-mapping")) && this instanceof MapMappingDescriptor)
                {
                    MapMappingDescriptor map = (MapMappingDescriptor) this;
                    map.setKeyTypeName(XMLUtils._mj(child, "type"));
                    map.keyMapping = readCmpFieldMapping(child, field.getOwnerRef(), parent);
                }
                else if (nodeName.equals("value-mapping") || nodeName.equals("map-value-mapping"))
                {
                    valueTypeName = XMLUtils._mj(child, "type");
                    valueField = readCmpFieldMapping(child, field.getOwnerRef(), parent);
                    // Opposite defaults apply: for types 6 and 7 any value but "false", including
                    // a missing one, means immutable; for all other types only "true" does.
                    if ((mappingType == 6) || (mappingType == 7))
                        setImmutable(!("false".equalsIgnoreCase(XMLUtils._mj(child, "immutable"))));
                    else
                        setImmutable("true".equalsIgnoreCase(XMLUtils._mj(child, "immutable")));
                }
            }
        }
    }



    /**
     * A shared table always takes the other side's name, and that name is cached into tableName.
     * Otherwise an unset name becomes the owner's table name plus "_" plus the field name, so
     * owner table ORDERS and field items give ORDERS_items.
     */
    public String getTableName()
    {
        
        if (usesSharedTable())
        {
            AbstractRelationshipMapping otherMapping;

            try
            {
                otherMapping = resolveRelationship(ownerField, relationshipRole);
            }
            catch (InstantiationException e)
            {
                // The checked failure from resolveRelationship is rethrown unchecked, so a
                // misconfigured role shows up here as an InternalError.
                throw new InternalError(e.getMessage());
            }
            
            tableName = otherMapping.getTableName();
            
            return tableName;
        }

        if (tableName == null)
        {
            String className = ownerField.getOwnerRef().getTableName();
            if (className == null)
            {
                // With no owner table name, the entity bean name is used; an owner that is not an
                // EntityBeanDescriptor is cast to DependentDescriptor for its class name.
                if (ownerField.getOwnerRef() instanceof EntityBeanDescriptor)
                    className = ((EntityBeanDescriptor) ownerField.getOwnerRef()).getName();
                else
                    className = ((DependentDescriptor) ownerField.getOwnerRef()).dependentClass();
            }
            
            tableName = className + "_" + ownerField.getName();
        }
        
        return tableName;
    }



    /**
     * The call is ignored for shared tables, because getTableName would replace the name with the
     * other side's anyway.
     */
    public void setTableName(String tableName)
    {
        if (usesSharedTable())
            return;
        this.tableName = tableName;
    }


    /**
     * Returns null when there is no cmp-field-mapping child, which leaves the caller's field
     * unset. A child without a name throws. Otherwise a new CmpField owned by ref reads its own
     * mapping details against parent.
     */
    public static
    CmpField readCmpFieldMapping(Node parentNode,
                                 EntityDescriptor ref,
                                 EjbJarDescriptor parent
                                 ) throws InstantiationException
    {
        parentNode.getChildNodes();
        
        Node mappingNode = XMLUtils._fpc(parentNode, "cmp-field-mapping");
        if (mappingNode == null)
            return null; 

        CmpField field = new CmpField(null, ref, XMLUtils._mj(mappingNode, "name"));

        if (field.getName() == null)
            throw new InstantiationException ("<cmp-field-mapping> node with missing 'name' attribute");

        field.readMappingXml(mappingNode, parent);

        return field;
    }



    public int getMappingType()
    {
        return mappingType;
    }



    public CmpField getOwnerField()
    {
        return ownerField;
    }


    public CmpField getPrimaryKeyField()
    {
        return primaryKeyField;
    }


    public DatabaseSchema getBeanDescriptor()
    {
        return ownerField.getOwner().getSchema();
    }


    public CmpField getValueField()
    {
        return valueField;
    }


    public void setValueField(CmpField field)
    {
        valueField = field;
    }


    /**
     * Only single-valued roles can count as reflexive: this returns true when the role source's
     * entity has the same table name that this mapping resolves to. The call may resolve and cache
     * a shared name as a side effect.
     */
    public boolean isReflexive()
    {
        if (relationshipRole != null && !relationshipRole.isMany())
            return relationshipRole.getRoleSource().getSourceEntity().getTableName().equals(this.getTableName());
        
        return false;
    }


    public boolean matchesMethod(Method method) throws IntrospectionException
    {
        return false;
    }


    /**
     * Each call builds a new set holding whichever of the key and value fields are set. The set is
     * empty for a programmatic mapping before prepareMapping runs.
     */
    public Set getMappedFields()
    {
        Set fields = new HashSet();
        if (primaryKeyField != null)
            fields.add(primaryKeyField);
        if (valueField != null)
            fields.add(valueField);
        return fields;
    }


    /**
     * True only when there is a role and the opposite role is many-valued; usesSharedTable checks
     * this first.
     */
    public boolean hasMappedRole()
    {
        return this.relationshipRole != null && this.relationshipRole.getOtherRole().isMany();
    }


    /**
     * A missing key field adopts the bean's primary key outright, while a parsed one is
     * initialized with that key's type. A missing value field becomes a new field named "value",
     * and an unset value type defaults to java.lang.Object. The value class is then loaded through
     * the owner's class loader, and a missing class becomes an InstantiationException.
     */
    public void prepareMapping(CmpField primaryKey,
                               DeploymentLookup lookup,
                               DatabaseSchema schema,
                               Class primaryKeyClass
                               )
    throws InstantiationException
    {
        if (schema == null)
            throw new NullPointerException("schema was null");

        if (primaryKeyField == null)
        {
            primaryKeyField = primaryKey;
        }
        else
        {
            primaryKeyField.initialize(lookup, null, primaryKey.getFieldType());
        }

        
        if (valueField == null)
            valueField = new CmpField(null, ownerField.getOwnerRef(), "value");

        if (valueTypeName == null)
            valueTypeName = "java.lang.Object";

        try
        {
            valueField.initialize(lookup, null, Class.forName(valueTypeName, 
                                                              true, 
                                                              ownerField.getOwnerRef().getClassLoader()));
        }
        catch (ClassNotFoundException e)
        {
            throw new InstantiationException("Bean-type '" + valueTypeName + "' used in "
                                             + "or-mapping not found");
        }
    }


    public abstract void writeXml(PrintWriter out, String prefix) throws IOException;


    /**
     * Returns false without a mapped role. It returns true if this role's cmr-field is missing or
     * reports isPeerMany. If both cmr-fields exist and neither is peer-many, only the
     * relationship's first role shares. Otherwise it returns false.
     */
    public
    boolean usesSharedTable()
    {
        if (hasMappedRole())
        {
            if (relationshipRole.getCmrField() != null &&
                !relationshipRole.getCmrField().isPeerMany())
            {
                if (relationshipRole.getOtherRole().getCmrField() != null &&
                    !relationshipRole.getOtherRole().getCmrField().isPeerMany())
                {
                    if (relationshipRole == relationshipRole.getRelationship().getFirstRole())
                        return true;
                    return false;
                }
                return false;
            }
            return true;
        }
        return false;
    }
       
        
    /**
     * When the lookup is made on behalf of this mapping itself, its own key and value fields are
     * matched by name first. Any other descriptor, or a miss, falls through to the owner's lookup.
     */
    public
    CmpField findCmpField(String cmpFieldName,
                          EntityDescriptor descriptorImpl)
    {
        if (descriptorImpl == this)
        {
            if (primaryKeyField != null &&
                cmpFieldName.equals(primaryKeyField.getName()))
            {
                return primaryKeyField;
            }
            if (valueField != null &&
                cmpFieldName.equals(valueField.getName()))
            {
                return valueField;
            }
        }
        
        return ownerField.getOwnerRef().findCmpField(cmpFieldName,
                                                     descriptorImpl);
    }
    
}
