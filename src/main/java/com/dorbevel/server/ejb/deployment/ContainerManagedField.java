/*
 * Models one container-managed persistent field of an entity bean or dependent object and works
 * out how it is stored. The options are one column, nested bean properties or public fields, a
 * reference to another entity's primary key, a list, map, set or collection mapping, or an alias
 * for the peer side of a relationship. Fields form a tree through parent, propertyFields and
 * ejbReferenceField, and most methods recurse down that tree. Mapping XML is read first with
 * readMappingXml, then resolveMapping fixes the persistence type and builds the children. Only
 * after that do the SQL builders (column definitions, where operands, comparisons, peer
 * subqueries) and writeMappingXml give complete results. Database names are derived lazily and
 * cached on first use.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.BeanRegistry;
import com.dorbevel.ClassMethodBinder;
import com.dorbevel.CollectionMapping;
import com.dorbevel.EntityMetaData;
import com.dorbevel.FieldMapping;
import com.dorbevel.LazyCollection;
import com.dorbevel.NameTable;
import com.dorbevel.ReflectionCodeUtils;
import com.dorbevel.StringUtils;
import com.dorbevel.SystemProperties;
import com.dorbevel.XmlWritable;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.FieldPersistenceManager;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Sorted sets of children use compareTo, which orders by name alone, while equals also compares
 * the owner; two children with the same name in one set therefore count as one entry.
 */
public class ContainerManagedField
        extends AbstractDescribable implements XmlWritable, Cloneable, Comparable
{
  /**
   * Read once when the class loads from the system property ejb.fieldname.debug, defaulting to
   * false; when true, getDatabaseName and readMappingXml print their naming decisions to standard
   * output.
   */
  public static final boolean debugFieldName =
          SystemProperties.getBooleanProperty("ejb.fieldname.debug", false);

  /**
   * Enclosing field when this one is a nested property or field, or the key field of an entity
   * reference; null at the top level. It drives name prefixing in getDatabaseName, getPath and the
   * walk to the top-most field in getEntityBeanDescriptor.
   */
  private ContainerManagedField parent;

  /**
   * Java type of the field, stored by resolveMapping and null until then; removeUnmappedFields,
   * setEjbReferenceField, setPropertyFields and the end of resolveMapping treat null as a child
   * that was never resolved.
   */
  private Class type;

  // -1 none, 0 unresolved, 1 single column, 2 bean properties, 3 public fields,
  // 4 entity reference, 5 list, 6 map, 7 set, 8 collection, 10 peer alias
  private byte persistenceType;

  /**
   * Only setPersistenceType writes this, together with persistenceType; resolveMapping,
   * getOrMapping and the XML readers assign persistenceType directly, so the two can differ.
   */
  private byte explicitPersistenceType;

  /**
   * Column name, or the prefix for nested children; null means getDatabaseName derives and caches
   * it on its first call.
   */
  private String databaseName;
  /**
   * Explicit SQL type for the column. Null means the type is derived from the Java type through
   * the schema; setPersistenceType stores the markers [NONE] and [PEER] here for types -1 and 10.
   */
  private String databaseType;
  /**
   * Collection mapping used by types 5 to 8; created by readMappingXml, by
   * resolveRelationshipMapping, or in resolveMapping for maps, Properties and arrays.
   */
  private FieldMapping orMapping;

  /**
   * Child field of the same name whose type is the referenced entity's primary key type; for type
   * 4 every column, comparison and count is delegated to it.
   */
  private ContainerManagedField ejbReferenceField;
  /**
   * Child fields for types 2 and 3, kept in name order through compareTo.
   */
  private SortedSet propertyFields;
  /**
   * Reflection handles recorded on a child when its parent resolves it as a public field (type 3)
   * or as a bean property (type 2).
   */
  private Field fieldDescriptor;
  private PropertyDescriptor propertyDescriptor;
  /**
   * Home or location of the referenced entity; read from XML, then replaced by the resolved
   * entity's location in resolveEntityReference.
   */
  private String ejbReferenceHome;

  /**
   * Entity or dependent metadata; every child created in this class receives its parent's owner.
   */
  private EntityMetaData owner;
  /**
   * Dependent-object metadata matched by this field's type name; when present, resolveMapping
   * chooses bean-property mapping and resolveProperties keeps only the properties the dependent
   * declares.
   */
  private Dependent dependent;

  /**
   * Role this field plays in a container-managed relationship; its other role, the peer, decides
   * between collection mapping and peer alias.
   */
  private EJBRelationshipRole relationshipRole;

  /**
   * Custom storage handler read from a field-persistence-manager element; when set, its column map
   * replaces the normal rules in appendColumnDefinitions, getColumnCount and appendComparison.
   */
  private FieldPersistenceManager persistenceManager;

  public void setName(String name)
  {
    super.setName(name);
  }


  /**
   * Appends underscores until the schema accepts the name, so a disallowed "order" becomes
   * "order_" if that is allowed, or "order__" after another round. A field whose name has not been
   * derived yet is left alone.
   */
  public void makeDatabaseNameUnique(DatabaseSchema schema)
  {
    if (databaseName != null)
    {
      while (!schema.isFieldAllowed(databaseName))
      {
        setDatabaseName(databaseName + '_');
      }
    }
  }


  /**
   * Fixes the final persistence type in stages: clear relationship-driven types, infer a type from
   * the Java type while still unresolved, fall back to a single column, validate and initialise
   * collection mappings, then resolve children recursively and run sanity checks. parentType is
   * the class declaring the field and is searched for public static Class hint fields; when it is
   * null those hints are not looked up.
   */
  public void resolveMapping(BeanRegistry registry, Class parentType, Class type)
          throws InstantiationException
  {
    // Stored before anything else because getOrMapping(true) and resolveRelationshipMapping below
    // read this.type to pick the collection kind.
    this.type = type;

    if (type == null)
      throw new NullPointerException("type was null");

    EntityBeanDescriptor descriptor = getEntityBeanDescriptor();

    // Looked up by the type's class name in the bean's jar; a dependent that is already known is
    // kept.
    if (dependent == null && descriptor != null)
    {
      dependent = descriptor.getJar().findDependent(type.getName());
    }

    if (relationshipRole != null)
    {
      // A many peer means this side holds a collection, so a mapping is forced into existence;
      // getOrMapping resets a non-collection type to 0 before building it.
      if (relationshipRole.getOtherRole().isMany())
      {
        getOrMapping(true);
      }
    }

    // A peer alias owns no column, so its name and SQL type are dropped. It is demoted to
    // unresolved (0) when there is no peer role, when the peer is many, or when this role is many
    // and the peer relation's collection mapping belongs to this same bean.
    if (persistenceType == 10)
    {
      databaseName = null;
      databaseType = null;
      if (getPeerRole() == null || getPeerRole().isMany() ||
              ((getRelationshipRole()).isMany() && (getPeerRole())
                      .getRelation()
                      .getResolvedField()
                      .getOrMapping(true)
                      .getBeanName()
                      .equals(getEntityBeanDescriptor().getBeanName())))
      {
        persistenceType = 0;
      }
    } else if (relationshipRole != null && relationshipRole.getOtherRole().isMany() &&
            persistenceType != 8 && persistenceType != 7)
    {
      // A field facing a many peer must carry a set or collection mapping; any other type is reset
      // here so the inference below rebuilds it.
      persistenceType = 0;
      databaseType = null;
      databaseName = null;
    }

    if (persistenceType == 0)
    {
      // An explicit SQL type, for example from XML, skips inference, so the field ends up as a
      // single column.
      if (databaseType == null)
      {

        // For a synthetic relation whose peer entity has a single primary key field, the field
        // becomes a peer alias when this role is one or both roles are many; when only this role
        // is many, it becomes an alias only if the peer's mapping is held by another bean.
        if (relationshipRole != null && relationshipRole.getRelation().isSynthetic() &&
                ((EntityBeanDescriptor) getPeerRole().getRoleSource().getResolvedRoleSource()).getPrimaryKeyField() != null)
        {
          if (!relationshipRole.isMany() || relationshipRole.getOtherRole().isMany())
          {
            setPersistenceType(10);
          }
          else
          {
            FieldMapping peerMapping =
                    relationshipRole.getOtherRole().getRelation().getResolvedField().getOrMapping(false);
            if (peerMapping != null && !getOwnerDescriptor().getBeanName().equals(peerMapping.getBeanName()))
            {
              setPersistenceType(10);
            }
          }
        }

        // Inference by Java type: a known dependent gives bean properties (2), EJB interfaces an
        // entity reference (4), maps and Properties a map mapping (6), collection interfaces and
        // Vector a relationship mapping, and arrays other than byte[] and char[] a list (5).
        if (persistenceType != 10)
        {
          if (dependent != null)
          {
            setPersistenceType(2);
          } else if (EJBObject.class.isAssignableFrom(this.type) ||
                  EJBLocalObject.class.isAssignableFrom(this.type))
          {
            // Without a registry the reference cannot be looked up, so the field stays 0 and is
            // stored as one column below.
            if (registry != null)
            {
              persistenceType = 4;
            }
          } else if (Hashtable.class == this.type || Map.class == this.type)
          {
            if (parentType != null)
            {
              // A map needs public static Class fields named after the field in the declaring
              // class: for a field "tags", tags_keyType and tags_valueType, whose values give the
              // key and value type names. If either is missing, not of type Class, not static or
              // unreadable, the field stays unresolved and becomes a single column.
              try
              {
                Field keyTypeField =
                        parentType.getField(getName() + "_keyType");
                Field valueTypeField =
                        parentType.getField(getName() + "_valueType");
                Class keyClass = keyTypeField.getType();
                if (keyClass == Class.class)
                {
                  Class valueClass = valueTypeField.getType();
                  if (valueClass == Class.class)
                  {
                    if (Modifier.isStatic(keyTypeField.getModifiers()) &&
                            Modifier.isStatic(valueTypeField.getModifiers()))
                    {
                      keyClass = (Class) keyTypeField.get(null);
                      valueClass = (Class) valueTypeField.get(null);

                      LazyCollection lc = new LazyCollection(this);
                      lc.setMapKeyType(keyClass.getName());
                      lc.setValueTypeName(valueClass.getName());
                      orMapping = lc;
                      persistenceType = 6;
                    }
                  }
                }
              }
              catch (NoSuchFieldException e)
              {
              }
              catch (IllegalAccessException e)
              {
              }
            }

          } else if (this.type == Collection.class ||
                  this.type == Set.class ||
                  this.type == List.class ||
                  this.type == Vector.class)
          {
            // Collection types rely on a many peer role or a static <name>_type hint; if neither
            // exists the field stays unresolved.
            resolveRelationshipMapping(descriptor, parentType);
          } else if (this.type == Properties.class)
          {
            // Properties always map String keys to String values, so no hint fields are needed.
            LazyCollection lc = new LazyCollection(this);
            lc.setMapKeyType("java.lang.String");
            lc.setValueTypeName("java.lang.String");
            orMapping = lc;
            persistenceType = 6;
          } else if (this.type.isArray())
          {
            // byte[] and char[] are excluded here and end up as a single column; other arrays
            // become a list whose value type is the class ReflectionCodeUtils derives from the
            // array type.
            if (this.type != byte[].class && this.type != char[].class)
            {
              Class arrayValueType =
                      ReflectionCodeUtils.arrayClassOfDimension(this.type, -1);
              CollectionMapping cm = new CollectionMapping(this, 5);
              cm.setValueTypeName(arrayValueType.getName());
              orMapping = cm;
              persistenceType = 5;
            }
          }
        }
      }
    }


    // Every case not settled above, including references without a registry and maps without
    // hints, is stored as one column.
    if (persistenceType == 0)
    {
      persistenceType = 1;
    }

    // Collection mappings receive the peer role, which is null when there is none. The declared
    // Java type must suit the mapping kind read from XML or chosen above; a mismatch raises
    // InstantiationException before the mapping is initialised.
    if (persistenceType == 5 ||
            persistenceType == 6 ||
            persistenceType == 7 ||
            persistenceType == 8)
    {
      orMapping.relationshipRole = getPeerRole();

      if (persistenceType == 5)
      {
        if (this.type != Collection.class &&
                this.type != List.class &&
                this.type != Vector.class &&
                !this.type.isArray())
        {
          throw new InstantiationException("<list-mapping> can only be used on the types java.util.List, java.util.Collection, java.util.Vector and TheType[] (not " +
                  type.getName() + ')');
        }
      } else if (persistenceType == 6)
      {
        if (this.type != Map.class && this.type != Hashtable.class &&
                this.type != Properties.class)
        {
          throw new InstantiationException("<map-mapping> can only be used on the types java.util.Map, java.util.Hashtable, java.util.Properties (not " + type.getName() + ')');
        }
      } else if (persistenceType == 7)
      {
        if (this.type != Set.class && this.type != Collection.class)
        {
          throw new InstantiationException("<set-mapping> can only be used on the type java.util.Set or java.util.Collection (not " + type.getName() + ')');
        }
      } else if (persistenceType == 8)
      {
        // A <collection-mapping> on a java.util.Set is turned into a set mapping (7) instead of
        // being rejected; any other non-Collection type fails.
        if (this.type != Collection.class)
        {
          if (this.type == Set.class)
          {
            persistenceType = 7;
          } else
          {
            throw new InstantiationException("<collection-mapping> can only be used on the type java.util.Collection (not " + type.getName() + ')');
          }
        }
      }

      // Initialised against the owner's managed field and the owner's schema, after the type
      // checks have passed.
      orMapping.initialize(owner.getManagedField(),
              registry,
              getOwnerDescriptor().getDatabaseSchema(),
              null
      );
    }

    // Children are resolved last, so each one sees this field's final type: a reference resolves
    // the target entity's key, bean properties use introspection, and public fields use
    // reflection.
    if (persistenceType == 4)
    {
      resolveEntityReference(registry);
    } else if (persistenceType == 2)
    {
      resolveProperties(registry);
    } else
      if (persistenceType == 3)
      {
        // Only public instance fields count. A new set replaces propertyFields afterwards, so
        // children read from XML that match no public field are dropped, while matched ones are
        // reused with their XML settings.
        Field[] fields = type.getFields();
        SortedSet propertyFields = new TreeSet();
        for (int i = 0; i < fields.length; i++)
        {
          Field field = fields[i];
          if (Modifier.isStatic(field.getModifiers()))
          {
            continue;
          }
          if (Modifier.isPublic(field.getModifiers()))
          {
            ContainerManagedField cmf;
            // When this field is the entity's own managed field, i.e. a composite primary key,
            // each public key field must name one of the entity's CMP or CMR fields, and that
            // existing field object is reused instead of creating a child.
            if (getEntityBeanDescriptor().getManagedField() == this)
            {
              cmf = getEntityBeanDescriptor().findRelatedField(field.getName(), getEntityBeanDescriptor());

              if (cmf == null)
              {
                StringBuffer errorMsg = new StringBuffer();

                errorMsg.append("'" + field.getName() + "' is a public non-static field" +
                        " in class '" + field.getDeclaringClass().getName() + "'" +
                        " in the composite primary key of entity '" + getEntityBeanDescriptor().getName() + "'," +
                        " but it was not one of it's CMP or CMR fields. ");

                boolean error = true;
                // Lists the entity's field names after the first sentence; fields a and b give
                // "The CMP and CMR fields in the entity are: a, b", and an empty list gives the
                // no-fields sentence instead.
                for (Iterator fieldNamesIterator = getEntityBeanDescriptor().getCmpFieldNames().iterator();
                     fieldNamesIterator.hasNext(); )
                {
                  if (error)
                  {
                    errorMsg.append("The CMP and CMR fields in the entity are: ");
                  } else
                  {
                    errorMsg.append(", ");
                  }
                  error = false;
                  errorMsg.append(((ContainerManagedField) fieldNamesIterator.next()).getName());
                }
                if (error)
                {
                  errorMsg.append("The entity has no CMP or CMR fields");
                }
                throw new InvalidEJBAssemblyException(errorMsg.toString(), "14.1.9.2");
              }

            } else
            {
              cmf = findPropertyField(field.getName());
              if (cmf == null)
              {
                // Fields of any other composite reuse a child read from XML with the same name, or
                // get a fresh child.
                cmf = new ContainerManagedField(this, owner, field.getName());
              }
            }
            if (cmf != null)
            {
              // Each child is resolved with this field's type as its declaring class, so hint
              // fields for the child are looked up there.
              cmf.resolveMapping(registry, getType(), field.getType());
              cmf.setFieldDescriptor(field);
              propertyFields.add(cmf);
            }
          }
        }
        this.propertyFields = propertyFields;
      }

    // Both property and field mapping need a public no-arg constructor, since getConstructor finds
    // only public ones; without it the mapping is rejected.
    if (persistenceType == 2 || persistenceType == 3)
    {
      try
      {
        getType().getConstructor(ReflectionCodeUtils.EMPTY_CLASSES);
      }
      catch (NoSuchMethodException e)
      {
        throw new InstantiationException("cmp-field of type '" + getType().getName() + "' does not "
                + "have a no-arg constructor which is needed for properties/fields based mapping");
      }
    }

    // Checked after all other steps: a role whose peer is many must be declared as Collection or
    // Set, so List, Vector or an array fails here even if a list mapping was accepted above. The
    // message names the relationship by its description, or "unnamed".
    if (relationshipRole != null && relationshipRole.getOtherRole().isMany())
    {
      if (type != Collection.class &&
              type != Set.class)
      {
        throw new InstantiationException("The type for a role who's peer is set to multiplicity 'Many' " +
                "must be either a 'java.util.Collection' or a 'java.util.Set', " +
                "not a '" + ReflectionCodeUtils.typeName(type, 0) + "' " +
                "in ejb-relationship '" + ((relationshipRole.getRelationship().getDescription() == null) ? "unnamed" : relationshipRole.getRelationship().getDescription()) + "'" +
                ", consider altering the relationship peer to a multiplicity of 'One' if that's what was intended");
      }
    }


    // Sanity checks that resolution reached the children; for property fields only the first child
    // in name order is checked.
    if (ejbReferenceField != null)
    {
      if (ejbReferenceField.type == null)
      {
        throw new InternalError("ejb reference field was not initialized");
      }
    }

    if (propertyFields != null && !propertyFields.isEmpty())
    {
      if (((ContainerManagedField) propertyFields.iterator().next()).type == null)
      {
        throw new InternalError("unset: " + propertyFields + " in " + this + " (" + persistenceType + ')');
      }
    }
  }

  public void setEjbReferenceHome(String home)
  {
    ejbReferenceHome = home;
  }

  /**
   * Finds the target entity by the explicit home if one is set, otherwise by the first Entity bean
   * whose interface name equals this field's type, local or remote depending on whether the type
   * extends EJBLocalObject. Returns true when an entity was found and its key child resolved,
   * false when the field was demoted to a single column.
   */
  public boolean resolveEntityReference(BeanRegistry registry)
          throws InstantiationException
  {
    Collection entities;

    BeanDescriptor bd = null;


    if (ejbReferenceHome != null)
    {
      bd = registry.findBeanDescriptor(ejbReferenceHome);
    } else
    {
      String interfaceName = type.getName();
      entities = registry.findMatchingBeans(null,
              interfaceName,
              "Entity",
              null,
              EJBLocalObject.class.isAssignableFrom(type)
      );

      if (!entities.isEmpty())
      {
        bd = (BeanDescriptor) entities.iterator().next();
      }
    }

    // An explicit home that finds nothing is cleared and the lookup is retried once by interface;
    // the retry cannot recurse again because the home is then null.
    if (bd == null && ejbReferenceHome != null)
    {
      ejbReferenceHome = null;

      return resolveEntityReference(registry);
    } else if (!(bd instanceof EntityBeanDescriptor))
    {
      persistenceType = 1;
      ejbReferenceField = null;
      return false;
    } else
    {
      EntityBeanDescriptor ed = (EntityBeanDescriptor) bd;
      ejbReferenceHome = ed.getLocation();
      // The key child keeps this field's name; getDatabaseName skips this field when prefixing it,
      // so a top-level reference "customer" gets the column name "customer".
      if (ejbReferenceField == null)
      {
        ejbReferenceField = new ContainerManagedField(this, owner, getName());
      }

      // An entity with neither a single key field nor a primary-key-object key has a composite key
      // class, so the key child is mapped through its public fields.
      if (ed.getPrimaryKeyField() == null && !ed.isPrimaryKeyObject())
      {
        ejbReferenceField.setPersistenceType(3);
      }

      // The data source name is resolved through the registry and written back to the target
      // descriptor before its schema is fetched, so the key type is resolved against the target's
      // own schema.
      ed.setDataSourceName(registry.resolveName(ed.getDataSourceName()));
      DatabaseSchema remoteSchema =
              registry.getDatabaseSchema(ed.getDataSourceName());

      ejbReferenceField.resolveMapping(registry,
              null,
              ed.resolvePrimaryKey(registry, remoteSchema).getType()
      );
      if (ejbReferenceField.type == null)
        throw new NullPointerException("type was null");

      return true;
    }
  }

  /**
   * Drops children whose type is still null after introspection, such as properties named in XML
   * that the bean class lacks. propertyFields must not be null here.
   */
  protected void removeUnmappedFields()
  {
    Iterator iterator = propertyFields.iterator();
    while (iterator.hasNext())
    {
      if (((ContainerManagedField) iterator.next()).getType() == null)
      {
        iterator.remove();
      }
    }
  }

  /**
   * Sets both the current and the explicit type. Types -1 and 10 also store their marker in
   * databaseType; other values leave databaseType unchanged. The change event carries null old and
   * new values, so listeners learn only that a change happened.
   */
  public void setPersistenceType(int persistenceType)
  {
    this.persistenceType = explicitPersistenceType = (byte) persistenceType;

    if (persistenceType == -1)
    {
      databaseType = "[NONE]";
    } else if (persistenceType == 10)
    {
      databaseType = "[PEER]";
    }

    firePropertyChange("persistenceType", null, null);
  }

  /**
   * Linear search of the children by name; null when there are no children or none matches.
   */
  public ContainerManagedField findPropertyField(String name)
  {
    if (propertyFields == null) return null;

    for (Iterator i = propertyFields.iterator(); i.hasNext();)
    {
      ContainerManagedField af = (ContainerManagedField) i.next();
      if (af.getName().equals(name)) return af;
    }
    return null;
  }

  /**
   * Builds the SQL type plus nullability for one column: the schema's not-null keyword for a
   * head-end field, its null keyword otherwise, and none for boolean types. If the schema maps the
   * type to INTEGER and its not-null keyword is NOT NULL, a head-end field gives "INTEGER NOT
   * NULL"; an empty keyword adds no trailing space.
   */
  public static java.lang.String getColumnDefinition(Class columnType,
                                                     boolean headEndField,
                                                     DatabaseSchema schema
  )
          throws CompilationException
  {
    String constraint = headEndField
            ? schema.getNotNullName()
            : schema.getNullName();

    if (Boolean.class == columnType ||
            Boolean.TYPE == columnType)
    {
      constraint = "";
    }

    try
    {
      return schema.getSqlTypeName(columnType)
              + (constraint.equals("") ? "" : " " + constraint);
    }
    catch (InstantiationException e)
    {
      // A type the schema cannot map surfaces as a CompilationException carrying the same message.
      throw new CompilationException(e.getMessage());
    }
  }

  public String getName()
  {
    return super.getName();
  }

  /**
   * Derives the name on first call and caches it; setDatabaseName(null) forces a new derivation. A
   * nested child joins its parent's derived name with its own through
   * ReflectionCodeUtils.concatCapitalized, except that a reference's key child skips the reference
   * and uses the grandparent. Underscores are then appended until the owner's schema accepts the
   * name; an unnamed field raises InternalError.
   */
  public String getDatabaseName()
  {
    if (databaseName == null)
    {
      if (getName() == null)
      {
        throw new InternalError("Unnamed field: " + this);
      }

      ContainerManagedField parent = this.parent;


      if (parent != null && parent.ejbReferenceField == this)
      {
        parent = parent.parent;
      }

      if (parent != null)
      {
        databaseName = ReflectionCodeUtils.concatCapitalized(parent.getDatabaseName(),
                getName()
        );
      } else
      {
        databaseName = getName();
      }
      if (debugFieldName)
      {
        System.out.println("Verifying '" + databaseName + "' against schema '" + getOwnerDescriptor().getDatabaseSchema());
      }
      while (!getOwnerDescriptor().getDatabaseSchema().isFieldAllowed(databaseName))
      {
        databaseName = databaseName + '_';
      }
      if (debugFieldName)
      {
        System.out.println("Result: " + databaseName + ", disallowed fields are: " + getOwnerDescriptor().getDatabaseSchema().getDisallowedFields());
      }
    } else if (debugFieldName)
    {
      System.out.println("Preset name: " + databaseName);
    }
    return databaseName;
  }

  public String getDatabaseType()
  {
    return databaseType;
  }

  public Class getType()
  {
    return type;
  }

  /**
   * Writes the deployment-descriptor <cmp-field> element; relationship fields are omitted, and
   * description and name are escaped and written only when set.
   */
  public void writeXml(PrintWriter w, String indent)
  {
    if (relationshipRole == null)
    {
      w.println(indent + "<cmp-field>");
      if (getDescription() != null)
      {
        w.println(indent + "\t<description>" + XMLUtils.escapeXml(getDescription()) + "</description>");
      }
      if (getName() != null)
      {
        w.println(indent + "\t<field-name>" + XMLUtils.escapeXml(getName()) + "</field-name>");
      }
      w.println(indent + "</cmp-field>");
    }
  }

  /**
   * Reads a <cmp-field-mapping> element: attributes first, then child elements, which override the
   * attributes because they are applied later. A persistence-type attribute of [NONE] or [PEER],
   * in any case, sets type -1 or 10, and setPersistenceType stores the marker back in
   * databaseType. Only the first list, map, collection or set mapping element is kept, since each
   * needs orMapping to be null; unknown elements are ignored.
   */
  public void readMappingXml(Node node, EJBPackage ejbPackage)
          throws InstantiationException
  {
    NodeList l = node.getChildNodes();

    String persistenceManagerAttribute =
            XMLUtils.getAttribute(node, "persistence-name");
    if (persistenceManagerAttribute != null)
    {
      if (debugFieldName)
      {
        System.out.println("Read databaseName from XML: " +
                persistenceManagerAttribute);
      }
      setDatabaseName(persistenceManagerAttribute);
    }

    databaseType =
            XMLUtils.getAttribute(node, "persistence-type");
    ejbReferenceHome = XMLUtils.getAttribute(node, "ejb-reference-home");

    if (databaseType != null && databaseType.equalsIgnoreCase("[NONE]"))
    {
      setPersistenceType(-1);
    } else if (databaseType != null &&
            databaseType.equalsIgnoreCase("[PEER]"))
    {
      this.databaseType = null;
      Object key = null;
      setPersistenceType(10);
    }

    for (int i = 0; i < l.getLength(); ++i)
    {
      Node n = l.item(i);
      String m = n.getNodeName();

      if (XMLUtils.isCommentName(m)) continue;
      String value = XMLUtils.getStringValue(n);

      // Unlike the attribute, the element form is stored as given, without marker handling.
      if (m.equals("persistence-type"))
      {
        databaseType = value;
      } else if (m.equals("persistence-name"))
      {
        setDatabaseName(value);
      } else if (m.equals("ejb-reference-home"))
      {
        ejbReferenceHome = value;
      } else if (m.equals("list-mapping") && orMapping == null)
      {
        orMapping = new CollectionMapping(n, this, 5, ejbPackage);
        persistenceType = 5;
      } else if (m.equals("map-mapping") && orMapping == null)
      {
        orMapping = new LazyCollection(n, this, ejbPackage);
        persistenceType = 6;
      } else if (m.equals("collection-mapping") && orMapping == null)
      {
        orMapping = new CollectionMapping(n, this, 8, ejbPackage);
        persistenceType = 8;
      } else if (m.equals("set-mapping") && orMapping == null)
      {
        orMapping = new CollectionMapping(n, this, 7, ejbPackage);
        persistenceType = 7;
      } else if (m.equals("properties"))
      {
        // properties and fields set the type to 2 or 3, and entity-ref to 4, even after a mapping
        // element has been read.
        readFieldsOrProperties(n, false, ejbPackage);
      } else if (m.equals("fields"))
      {
        readFieldsOrProperties(n, true, ejbPackage);
      } else if (m.equals("entity-ref"))
      {
        readEntityRef(n, ejbPackage);
      } else if (m.equals("field-persistence-manager"))
      {
        readFieldPersistenceManager(n, ejbPackage);
      }
    }
  }


  /**
   * Loads the named class with the package's class loader, gathers settings into Properties,
   * checks that the class implements FieldPersistenceManager, then creates it through its no-arg
   * constructor and calls init. A missing class attribute, an unknown class, a property without
   * name or value, a wrong class or a failed instantiation raises InstantiationException.
   */
  public void readFieldPersistenceManager(Node n, EJBPackage ejbPackage)
          throws InstantiationException
  {
    String managerClassName = XMLUtils.getAttribute(n, "class");

    if (managerClassName == null)
    {
      throw new InstantiationException("No class attribute specified for field-persistence-manager tag");
    }

    Class fieldPersistenceManagerClass;

    try
    {
      fieldPersistenceManagerClass = Class.forName(managerClassName, true, ejbPackage.getClassLoader4());
    }
    catch (ClassNotFoundException e)
    {
      throw new InstantiationException("Unable to find field-persistence-manager class '" + managerClassName + '\'');
    }


    Properties properties = new Properties();
    // Base settings come from this field; getDatabaseName derives and caches a default name here
    // if none was read yet, and a persistence-name element read later still replaces it. Nested
    // <property> elements are applied afterwards and can override name, persistenceName or
    // persistenceType.
    properties.put("name", getName());
    String persistenceType = getDatabaseType();
    if (getDatabaseName() != null)
    {
      properties.put("persistenceName", getDatabaseName());
    }
    if (persistenceType != null)
    {
      properties.put("persistenceType", persistenceType);
    }

    NodeList l = n.getChildNodes();
    if (l != null)
    {
      for (int i = 0; i < l.getLength(); ++i)
      {
        n = l.item(i);
        if (XMLUtils.isCommentName(n.getNodeName())) continue;

        if (n.getNodeName().equals("property"))
        {
          String name = XMLUtils.getAttribute(n, "name");
          String value = XMLUtils.getAttribute(n, "value");

          if (name == null)
          {
            throw new InstantiationException("property tag with missing name attribute");
          }
          if (value == null)
          {
            throw new InstantiationException("property tag '" + name +
                    "' is missing a value attribute");
          }

          properties.setProperty(name, value);
        }
      }
    }

    if (!FieldPersistenceManager.class.isAssignableFrom(fieldPersistenceManagerClass))
    {
      throw new InstantiationException("Class '" + managerClassName + "' was not a com.dorbevel.server.ejb.FieldPersistenceManager");
    }

    try
    {
      FieldPersistenceManager manager = (FieldPersistenceManager) fieldPersistenceManagerClass.newInstance();
      manager.init(properties);
      persistenceManager = manager;
    }
    catch (InstantiationException e)
    {
      throw new InstantiationException("Error initializing field-persistence-manager for cmp-field '" +
              getName() + "': " + e.getMessage());
    }
    catch (IllegalAccessException e)
    {
      throw new InstantiationException("Unable to instantiate field-persistence-manager '" +
              managerClassName + "': " + e);
    }
  }

  /**
   * Marks the field as an entity reference and takes the home attribute. An optional nested
   * <cmp-field-mapping> becomes the key child and is read recursively, so the key's column names
   * and types are preset before resolveEntityReference reuses that child.
   */
  public void readEntityRef(Node node,
                            EJBPackage ejbPackage
  )
          throws InstantiationException
  {
    persistenceType = 4;
    Node cmpFieldMappingNode = XMLUtils.getChildNode(node, "cmp-field-mapping");
    ejbReferenceHome = XMLUtils.getAttribute(node, "home");

    if (cmpFieldMappingNode != null)
    {
      ContainerManagedField cmf =
              new ContainerManagedField(this,
                      owner,
                      XMLUtils.getAttribute(cmpFieldMappingNode, "name")
              );
      cmf.readMappingXml(cmpFieldMappingNode, ejbPackage);
      if (cmf.getName() == null)
      {
        throw new InstantiationException("Missing 'name' attribute in <cmp-field-mapping> tag");
      }

      ejbReferenceField = cmf;
    }
  }

  /**
   * Sets type 2 for <properties> or 3 for <fields> and reads each nested <cmp-field-mapping> into
   * a child, creating the child set on first use.
   */
  public void readFieldsOrProperties(Node n,
                                     boolean fields,
                                     EJBPackage ejbPackage
  )
          throws InstantiationException
  {
    persistenceType = (byte) (2 + (fields ? 1 : 0));

    NodeList l = n.getChildNodes();
    if (l == null) return;

    for (int i = 0; i < l.getLength(); ++i)
    {
      n = l.item(i);
      String name = n.getNodeName();

      if (name == null || XMLUtils.isCommentName(name)) continue;

      if (name.equals("cmp-field-mapping"))
      {
        if (propertyFields == null)
        {
          propertyFields = new TreeSet();
        }

        String cmpFieldName =
                XMLUtils.getAttribute(n, "name");

        ContainerManagedField cmf = null;

        // For the entity's primary key field the key parts are the entity's existing CMP fields,
        // found by name, so their mapping is shared; otherwise an existing child or a new one is
        // used.
        if (this == getEntityBeanDescriptor().getPrimaryKey(false))
        {
          cmf = getEntityBeanDescriptor().findRelatedField(cmpFieldName, getEntityBeanDescriptor());
        }

        if (cmf == null)
        {
          cmf = findPropertyField(cmpFieldName);
        }

        boolean added = false;
        if (cmf == null)
        {
          cmf =
                  new ContainerManagedField(this,
                          owner,
                          cmpFieldName
                  );
          added = true;
        }

        cmf.readMappingXml(n, ejbPackage);
        if (cmf.getName() == null)
        {
          throw new InstantiationException("Missing 'name' attribute in <cmp-field-mapping> tag");
        }

        // A new child, or an entity field reused for the key, is added unless already held.
        if (added || !propertyFields.contains(cmf))
        {
          propertyFields.add(cmf);
        }
      }
    }
  }

  /**
   * Writes the <cmp-field-mapping> element that readMappingXml reads. One body is chosen, in this
   * order: a persistence manager, an entity reference, property or field children, a collection
   * mapping; otherwise the element closes itself.
   */
  public void writeMappingXml(PrintWriter w,
                              String indent
  )
          throws IOException
  {
    w.print(indent + "<cmp-field-mapping");
    if (getName() != null && !getName().equals(""))
    {
      w.print(" name=\"" + XMLUtils.escapeXml(getName()) + '"');
    }

    // persistence-name is written only for single-column fields; getDatabaseName derives and
    // caches the name here if needed.
    if ((persistenceType == 1 || persistenceType == 0)
            && getDatabaseName() != null)
    {
      w.print(" persistence-name=\"" + XMLUtils.escapeXml(getDatabaseName()) + '"');
    }

    if (getPersistenceType() == -1)
    {
      w.print(" persistence-type=\"[NONE]\"");
    } else if (getPersistenceType() == 10)
    {
      w.print(" persistence-type=\"[PEER]\"");
    } else if (getDatabaseType() != null)
    {
      w.print(" persistence-type=\"" + XMLUtils.escapeXml(getDatabaseType()) + '"');
    }


    if (persistenceManager != null)
    {
      w.println(">");

      Properties properties = persistenceManager.getProperties();

      w.print(indent + "\t<field-persistence-manager class=\"" + persistenceManager.getClass().getName() + '"');
      if (properties != null)
      {
        // A copy is edited so the manager's own properties stay intact; persistenceType and
        // persistenceName are moved onto this field and name is dropped, since all three are
        // rebuilt from the field when the XML is read back.
        properties = (Properties) properties.clone();

        if (properties.get("persistenceType") != null)
        {
          setDatabaseType(properties.getProperty("persistenceType"));
          properties.remove("persistenceType");
        }
        properties.remove("name");
        if (properties.get("persistenceName") != null)
        {
          setDatabaseName(properties.getProperty("persistenceName"));
          properties.remove("persistenceName");
        }
      }
      if (properties == null || properties.isEmpty())
      {
        w.println(" />");
        w.println(indent + "</cmp-field-mapping>");
      } else
      {
        w.println(">");

        Map.Entry entry;
        for (Iterator i = properties.entrySet().iterator(); i.hasNext();)
        {
          entry = (Map.Entry) i.next();
          w.println(indent + "\t\t<property name=\"" +
                  XMLUtils.escapeXml(entry.getKey().toString()) + "\" value=\"" + XMLUtils.escapeXml(entry.getValue().toString()) + "\" />");
        }

        w.println(indent + "\t</field-persistence-manager>");

        w.println(indent + "</cmp-field-mapping>");
      }
    } else if (ejbReferenceHome != null && ejbReferenceField != null &&
            persistenceType != 10)
    {
      // An entity-ref body needs both a home and a key child, and peer aliases never get one.
      w.println(">");
      w.println(indent + "\t<entity-ref home=\"" + XMLUtils.escapeXml(ejbReferenceHome) + "\">");

      ejbReferenceField.writeMappingXml(w, indent + "\t\t");

      w.println(indent + "\t</entity-ref>");
      w.println(indent + "</cmp-field-mapping>");
    } else
    {
      if (propertyFields != null)
      {
        w.println(">");
        // Type 2 writes <properties>; any other type with children writes <fields>.
        w.println(indent + "\t<" + (persistenceType == 2 ?
                "properties" : "fields") + '>');

        for (Iterator i = propertyFields.iterator(); i.hasNext();)
        {
          ContainerManagedField cm =
                  (ContainerManagedField) i.next();

          cm.writeMappingXml(w, indent + "\t\t");
        }

        w.println(indent + "\t</" + (persistenceType == 2 ? "properties" : "fields") + '>');

        w.println(indent + "</cmp-field-mapping>");
      } else if (orMapping != null)
      {
        w.println(">");
        orMapping.writeXml(w, indent + '\t');
        w.println(indent + "</cmp-field-mapping>");
      } else
      {
        w.println(" />");
      }
    }
  }

  /**
   * Shows the cached database name, or the field name, without triggering name derivation,
   * followed by the key child or the children in braces.
   */
  public String toString()
  {
    return owner + "." + getName() + ": " +
            (databaseName == null ? getName() : databaseName) + ' ' +
            (ejbReferenceField != null ? ejbReferenceField.toString() :
                    propertyFields == null ? "" : "{" + propertyFields + '}'
            )
            ;
  }


  /**
   * A null name is stored as the empty string. The owner is checked after assignment and must not
   * be null.
   */
  public ContainerManagedField(ContainerManagedField parent,
                               EntityMetaData owner,
                               String fieldName
  )
  {
    this.parent = parent;
    this.owner = owner;

    if (fieldName == null)
    {
      setName("");
    } else
    {
      setName(fieldName);
    }

    if (this.owner == null)
      throw new NullPointerException("owner was null");
  }

  /**
   * Builds a field from a deployment-descriptor <cmp-field> element, which may contain only
   * field-name and description; any other subtag, or a missing or empty name, raises
   * InvalidEJBAssemblyException.
   */
  public ContainerManagedField(ContainerManagedField parent,
                               EntityMetaData ed,
                               Node n
  )
          throws InstantiationException
  {
    this.parent = parent;
    this.owner = ed;

    NodeList l = n.getChildNodes();

    for (int i = 0; i < l.getLength(); ++i)
    {
      n = l.item(i);
      String name = n.getNodeName();
      if (XMLUtils.isCommentName(name)) continue;
      String value = XMLUtils.getStringValue(n);

      if (name.equals("field-name"))
      {
        setName(value);
      } else if (name.equals("description"))
      {
        setDescription(value);
      } else
      {
        throw new InvalidEJBAssemblyException("Illegal cmp-field subtag: " + name,
                "22.5"
        );
      }
    }
    if (getName() == null)
    {
      throw new InvalidEJBAssemblyException("cmp-field tag with missing field-name subtag", "22.5");
    }
    if (getName().length() == 0)
    {
      throw new InvalidEJBAssemblyException("cmp-field tag with empty field-name subtag", "22.5");
    }
  }


  public String getEjbReferenceHome()
  {
    return ejbReferenceHome;
  }

  /**
   * Appends this field's column definitions to a comma-separated list for a table definition.
   * uninternedColumns tracks names already written, so a column shared by two fields appears once;
   * a comma precedes each new column unless internName returns 1, which the code treats as the
   * first column. A head-end field outside class level also gets the schema's primary key keyword.
   */
  public void appendColumnDefinitions(StringBuffer builder,
                                      NameTable uninternedColumns,
                                      boolean classLevel,
                                      BeanRegistry registry,
                                      DatabaseSchema schema,
                                      boolean headEndField
  )
          throws CompilationException
  {
    // With a persistence manager, its column map defines the columns; a null or empty column type
    // falls back to this field's SQL type or the one derived from its Java type.
    if (persistenceManager != null)
    {
      Map columns = persistenceManager.getColumns();
      if (columns != null)
      {
        Map.Entry entry;
        for (Iterator i = columns.entrySet().iterator(); i.hasNext();)
        {
          entry = (Map.Entry) i.next();
          String columnName = entry.getKey().toString();
          String columnType = entry.getValue() == null ?
                  "" : entry.getValue().toString();

          if (columnType.equals(""))
          {
            columnType = databaseType == null ?
                    getColumnDefinition(type,
                            headEndField,
                            schema
                    ) :
                    getDatabaseType()
            ;
          }

          if (uninternedColumns.containsName(columnName,
                  3
          ))
          {
            continue;
          }

          if (uninternedColumns.internName(columnName,
                  3
          ) != 1)
          {
            builder.append(", ");
          }

          boolean bracket = getOwnerDescriptor()
                  .getDatabaseSchema()
                  .isUseBrackets();
          if (bracket)
          {
            builder.append('[');
          }
          builder.append(columnName);
          if (bracket)
          {
            builder.append(']');
          }

          builder.append(' ').append(columnType);
          if (headEndField && !classLevel)
          {
            builder.append(" ").append(schema.getPrimaryKeyName());
          }
        }
      }
      return;
    }
    // Collections, peer aliases and [NONE] fields own no columns, while composites and references
    // recurse to their leaves. An unresolved field (0) reaches default and fails, so
    // resolveMapping must run first.
    switch (persistenceType)
    {
      case 10:
      case 7:
      case 5:
      case 6:
      case 8:
      case -1:
        break;

      case 1:
        // The column is written only the first time its name is seen in this list.
        if (!uninternedColumns.containsName(getDatabaseName(), 3))
        {
          if (uninternedColumns.internName(getDatabaseName(),
                  3
          ) != 1)
          {
            builder.append(", ");
          }

          boolean bracket = getOwnerDescriptor()
                  .getDatabaseSchema()
                  .isUseBrackets();
          if (bracket)
          {
            builder.append('[');
          }
          builder.append(getDatabaseName());
          if (getOwnerDescriptor().getDatabaseSchema().isUseBrackets())
          {
            builder.append(']');
          }

          builder.append(' ').append(databaseType == null ?
                  getColumnDefinition(type,
                          headEndField,
                          schema
                  ) :
                  getDatabaseType()
          );
          if (headEndField && !classLevel)
          {
            builder.append(" ").append(schema.getPrimaryKeyName());
          }
        }
        break;

      case 2:
      case 3:
        for (Iterator i = propertyFields.iterator(); i.hasNext();)
        {
          ContainerManagedField f =
                  (ContainerManagedField) i.next();

          f.appendColumnDefinitions(builder,
                  uninternedColumns,
                  classLevel,
                  registry,
                  schema,
                  headEndField
          );
        }
        break;

      case 4:
        ejbReferenceField.appendColumnDefinitions(builder,
                uninternedColumns,
                classLevel,
                registry,
                schema,
                headEndField
        );
        break;

      case 9:
        ejbReferenceField.appendColumnDefinitions(builder,
                uninternedColumns,
                classLevel,
                registry,
                schema,
                headEndField
        );
        break;

      default:
        throw new CompilationException("Internal error, unset persistence type for " +
                getName() + ": " + persistenceType
        );
    }
  }

  /**
   * Returns the collection mapping, creating it on request. Creation resets a non-collection type
   * to 0 and clears both names, then builds the mapping from the many peer role or a <name>_type
   * hint, using the parent's type or the entity's bean class as the declaring class. If neither
   * gives a value type, InternalError is raised.
   */
  public FieldMapping getOrMapping(boolean autoCreate)
  {
    FieldMapping mapping = this.orMapping;
    if (autoCreate && mapping == null)
    {
      if (persistenceType != 0 &&
              persistenceType != 7 &&
              persistenceType != 6 &&
              persistenceType != 5 &&
              persistenceType != 8
      )
      {
        persistenceType = 0;
        databaseType = null;
        databaseName = null;
      }

      resolveRelationshipMapping(getEntityBeanDescriptor(), parent == null ? getEntityBeanDescriptor().getEjbClass() : parent.type);

      if (this.orMapping == null)
        throw new InternalError("ORMapping was not set for " + this + '\u0020' + '(' + type + ')');

      return this.orMapping;
    }
    return mapping;
  }

  /**
   * Equal when name and owner are equal; hashCode uses the same two parts.
   */
  public boolean equals(Object o)
  {
    if (!(o instanceof ContainerManagedField)) return false;
    ContainerManagedField f = (ContainerManagedField) o;

    return f.getName().equals(getName()) &&
            this.owner.equals(f.owner);
  }

  public int hashCode()
  {
    return getName().hashCode() + (owner == null ? 0 : owner.hashCode());
  }

  public EntityMetaData getOwner()
  {
    return owner;
  }

  public void setDatabaseName(String databaseName)
  {
    this.databaseName = databaseName;
  }

  public void setFieldDescriptor(Field fieldDescriptor)
  {
    this.fieldDescriptor = fieldDescriptor;
  }

  public void setPropertyDescriptor(PropertyDescriptor propertyDescriptor)
  {
    this.propertyDescriptor = propertyDescriptor;
  }

  public Field getFieldDescriptor()
  {
    return fieldDescriptor;
  }

  public PropertyDescriptor getPropertyDescriptor()
  {
    return propertyDescriptor;
  }

  /**
   * Creates and keeps an empty set on demand for types 2 and 3; for other types the result may be
   * null.
   */
  public Set getPropertyFields()
  {
    SortedSet ps = propertyFields;
    if (ps == null && (persistenceType == 2
            || persistenceType == 3
    ))
    {
      ps = propertyFields = new TreeSet();
    }

    return ps;
  }

  public ContainerManagedField getEjbReferenceField()
  {
    return ejbReferenceField;
  }

  /**
   * Refuses an unresolved key child once this field itself is resolved.
   */
  public void setEjbReferenceField(ContainerManagedField field)
  {
    if (field.type == null && this.type != null)
    {
      throw new InternalError("Uninitialized");
    }
    ejbReferenceField = field;
  }

  /**
   * Appends this field's columns for a condition, assignment or select list. Mode 0 writes the
   * column, qualified by tableName or the bean name when asked and bracketed if the schema uses
   * brackets; mode 1 writes "?"; modes 2 and 3 write "column = ?". Items are separated by " and "
   * in mode 3 and ", " otherwise, so children a and b give "a = ? and b = ?" in mode 3.
   * qualifiedColumns skips names already written.
   */
  public void appendWhereOperand(StringBuffer sb,
                                 NameTable qualifiedColumns,
                                 int mode,
                                 boolean withTableName,
                                 String tableName
  )
          throws CompilationException
  {
    switch (persistenceType)
    {
      case 5:
      case 6:
      case 7:
      case 8:
      case -1:
        break;

      case 1:
      case 0:
        if (!qualifiedColumns.containsName(getDatabaseName(),
                4
        ))
        {
          if (qualifiedColumns.internName(getDatabaseName(),
                  4
          ) != 1)
          {
            sb.append(mode == 3 ?
                    " and " : ", ");
          }

          switch (mode)
          {
            case 0:
              if (withTableName)
              {
                if (getOwnerDescriptor()
                        .getDatabaseSchema()
                        .isUseBrackets())
                {
                  sb.append('[');
                }

                if (tableName != null)
                {
                  sb.append(tableName);
                } else
                {
                  sb.append(owner.getBeanName());
                }

                if (getOwnerDescriptor()
                        .getDatabaseSchema()
                        .isUseBrackets())
                {
                  sb.append(']');
                }
                sb.append('.');
              }

              if (getOwnerDescriptor()
                      .getDatabaseSchema()
                      .isUseBrackets())
              {
                sb.append('[');
              }

              sb.append(getDatabaseName());

              if (getOwnerDescriptor()
                      .getDatabaseSchema()
                      .isUseBrackets())
              {
                sb.append(']');
              }

              break;

            case 1:
              sb.append("?");
              break;

            // Modes 2 and 3 qualify with the bean name only, ignoring tableName and brackets.
            case 2:
            case 3:
              if (withTableName)
              {
                sb.append(owner.getBeanName());
                sb.append('.');
              }

              sb.append(getDatabaseName()).append(" = ?");
              break;

            default:
              throw new CompilationException("Internal error: invalid append-mode: " + mode);
          }
        }
        break;

      case 2:
      case 3:
        for (Iterator i = propertyFields.iterator(); i.hasNext();)
        {
          ContainerManagedField f =
                  (ContainerManagedField) i.next();

          f.appendWhereOperand(sb,
                  qualifiedColumns,
                  mode,
                  withTableName,
                  tableName
          );
        }
        break;

      case 4:
        ejbReferenceField.appendWhereOperand(sb,
                qualifiedColumns,
                mode,
                withTableName,
                tableName
        );
        break;

      case 10:
        // A peer alias adds a parenthesised subquery only when the schema supports select sources;
        // a unique dummy name is interned so the separator logic counts it like a column.
        if (getOwnerDescriptor().getDatabaseSchema().isSupportsSelectSources())
        {
          if (qualifiedColumns.internName("<unused>" +
                  ClassMethodBinder.nextSerial(), 4
          ) != 1)
          {
            sb.append(mode == 3 ?
                    " and " : ", ");
          }

          sb.append("(");
          appendPeerSubquery(sb, tableName, getEntityBeanDescriptor().getManagedField(),
                  qualifiedColumns, mode
          );
          sb.append(")");
        }
        break;

      default:
        throw new CompilationException("Unknown persistence-type for field " + getName() + ": " + getPersistenceType());
    }
  }

  /**
   * Returns the first leaf field that owns a column: itself for a single column, the first child
   * in name order for composites, and the key child's first column for a reference. Collections,
   * peer aliases, [NONE] fields and empty composites give null.
   */
  public ContainerManagedField getFirstColumnField()
          throws CompilationException
  {
    switch (persistenceType)
    {
      case 5:
      case 6:
      case 7:
      case 8:
      case -1:
        return null;

      case 10:
        return null;

      case 0:
      case 1:
        return this;

      case 2:
      case 3:
        Iterator i = propertyFields.iterator();
        return i.hasNext() ? ((ContainerManagedField) i.next()).getFirstColumnField() : null;

      case 4:
        return ejbReferenceField.getFirstColumnField();

      default:
        throw new CompilationException("Unknown persistence-type for field " + getName() + ": " + getPersistenceType());
    }
  }

  public int getPersistenceType()
  {
    return persistenceType;
  }

  /**
   * Counts the columns this field occupies: the persistence manager's column count when set, sums
   * over children or the key child, zero for collections, peer aliases and [NONE], and one for
   * anything else. A composite of an int property and a reference whose key has two columns counts
   * 1 + 2 = 3.
   */
  public int getColumnCount()
  {
    if (persistenceManager != null)
    {
      Map columns = persistenceManager.getColumns();
      int count = 0;
      if (columns != null)
      {
        count = columns.size();
      }
      return count;
    }
    switch (persistenceType)
    {
      case -1:
        return 0;

      case 3:
      case 2:
        int cc = 0;
        for (Iterator i = propertyFields.iterator(); i.hasNext();)
        {
          ContainerManagedField cmf =
                  (ContainerManagedField) i.next();

          cc += cmf.getColumnCount();
        }
        return cc;

      case 4:
        return ejbReferenceField.getColumnCount();

      case 5:
      case 6:
      case 7:
      case 8:
        return 0;

      case 10:
        return 0;

      default:
        return 1;
    }
  }

  /**
   * Builds Java source text for a hash value: "0" without children, otherwise a null guard on the
   * expression's owner followed by ReflectionCodeUtils.hashCodeExpression over the child names and
   * types in name order. For "pk.id" the guard tests "pk == null"; an expression without a dot
   * guards itself.
   */
  public String buildNullCheckExpression(String objectExpression)
  {
    if (propertyFields == null || propertyFields.size() == 0)
    {
      return "0";
    } else
    {
      String[] propertyNames = new String[propertyFields.size()];
      Class[] classes = new Class[propertyFields.size()];
      Iterator i = propertyFields.iterator();
      for (int c = 0; c < propertyFields.size(); ++c)
      {
        ContainerManagedField cmf =
                (ContainerManagedField) i.next();
        propertyNames[c] = cmf.getName();
        classes[c] = cmf.getType();
      }

      int dot = objectExpression.lastIndexOf('.');
      String compareString = dot < 0 ? objectExpression :
              objectExpression.substring(0, dot);

      return compareString + " == null ? 0 : (" +
              ReflectionCodeUtils.hashCodeExpression(objectExpression,
                      propertyNames,
                      classes
              )
              + ')';
    }
  }

  /**
   * Builds Java source text comparing two variables property by property through
   * ReflectionCodeUtils.equalityCondition, with the children in name order; the child set must not
   * be null.
   */
  public String buildKeyExpression(String varName1,
                                   String varName2
  )
  {
    String[] propertyNames = new String[propertyFields.size()];
    Class[] classes = new Class[propertyFields.size()];
    Iterator i = propertyFields.iterator();
    for (int c = 0; c < propertyFields.size(); ++c)
    {
      ContainerManagedField cmf =
              (ContainerManagedField) i.next();
      propertyNames[c] = cmf.getName();
      classes[c] = cmf.getType();
    }
    return ReflectionCodeUtils.equalityCondition(varName1,
            varName2,
            propertyNames,
            classes
    );
  }

  /**
   * Installs children for public-field mapping without any checks.
   */
  public void setCompositePropertyFields(SortedSet s)
  {
    propertyFields = s;
    persistenceType = 3;
  }

  /**
   * Installs children for bean-property mapping; an empty set is accepted, and a set whose first
   * child is unresolved is rejected once this field is resolved.
   */
  public void setPropertyFields(SortedSet s)
  {
    propertyFields = s;
    if (!s.isEmpty() &&
            ((ContainerManagedField) s.iterator().next()).getType() == null &&
            type != null)
    {
      throw new InternalError("Uninitialized");
    }
    persistenceType = 2;
  }

  /**
   * An empty string counts as no explicit type, so the column type is derived from the Java type.
   */
  public void setDatabaseType(String type)
  {
    if (type != null && type.equals(""))
    {
      type = null;
    }
    databaseType = type;
  }

  /**
   * Appends " comparison " and the right-hand side: "?" when there is no other field, else the
   * other field's column qualified by otherSideTable or its bean name. A reference is unwrapped to
   * its key child and a single-field composite to that field, one level each; anything that is not
   * then a single column raises CompilationException.
   */
  public void appendComparisonOperand(StringBuffer sb,
                                      String comparison,
                                      ContainerManagedField otherSide,
                                      String otherSideTable
  )
          throws CompilationException
  {
    sb.append(' ').append(comparison).append(' ');
    if (otherSide == null)
    {
      sb.append("?");
    } else
    {
      if (otherSide.getPersistenceType() == 4)
      {
        otherSide = otherSide.getEjbReferenceField();
      }
      if (otherSide.getPersistenceType() == 3 &&
              otherSide.getPropertyFields().size() == 1)
      {
        otherSide =
                (ContainerManagedField) otherSide.getPropertyFields().iterator().next();
      }

      switch (otherSide.getPersistenceType())
      {
        case 1:
          sb.append(otherSideTable == null ? otherSide.owner.getBeanName() : otherSideTable).append('.').append(otherSide.getDatabaseName());
          break;

        default:
          throw new CompilationException(this + ": " + "Illegal comparation type to " + otherSide.getName() + " (" +
                  otherSide.getPersistenceType() + ") " +
                  '(' + otherSide.getPropertyFields() + ", " + (otherSide.parent == null ? null : otherSide.parent.getType()) + ')'
          );
      }
    }
  }

  /**
   * Appends conditions comparing this field with thisSide, or with "?" when thisSide is null, and
   * returns the updated first flag, which stays true until something is written. Composites
   * compare child by child, matching names on the other side; peer aliases become a subquery;
   * collection mappings cannot be compared.
   */
  public boolean appendComparison(StringBuffer sb,
                                  ContainerManagedField thisSide,
                                  boolean first,
                                  String comparison,
                                  String tableName,
                                  String otherSideTable,
                                  boolean boolOp
  )
          throws CompilationException
  {
    // A peer alias on the other side is handled from its side, with the two fields and the two
    // table names swapped.
    if (thisSide != null && thisSide.persistenceType == 10)
    {
      return thisSide
              .appendComparison(sb, this, first, comparison, otherSideTable, tableName, boolOp);
    }
    // Used only for the persistence-manager columns below.
    String tableQualifier = tableName == null ? owner.getBeanName() : tableName;

    if (getPersistenceType() == 4)
    {
      return getEjbReferenceField()
              .appendComparison(sb, thisSide, first, comparison, tableName, otherSideTable, boolOp);
    }

    if (thisSide != null && thisSide.getPersistenceType() == 4)
    {
      thisSide = thisSide.getEjbReferenceField();
    }
    if (persistenceManager != null)
    {
      Map columns = persistenceManager.getColumns();
      Iterator keys;
      if (columns == null)
      {
        keys = null;
      } else
      {
        keys = columns.keySet().iterator();
      }


      while (keys != null && keys.hasNext())
      {
        String column = keys.next().toString();
        // Manager columns are joined by " and " when boolOp is true and " or " otherwise; each one
        // compares to a "?" placeholder.
        if (!first)
        {
          if (boolOp)
          {
            sb.append(" and ");
          } else
          {
            sb.append(" or ");
          }
        }
        sb.append(tableQualifier + '.' + column);
        sb.append(' ');
        sb.append(comparison);
        sb.append(' ');
        sb.append("?");
        first = false;
      }
      return first;
    }
    switch (persistenceType)
    {
      case -1:
        return first;

      // A single column always joins with " and ", whatever boolOp says, and is qualified by
      // tableName or the bean name.
      case 1:
        if (!first)
        {
          sb.append(" and ");
        }
        sb.append(tableName == null ? owner.getBeanName() : tableName).append('.').append(getDatabaseName());
        appendComparisonOperand(sb, comparison, thisSide, otherSideTable);
        return false;

      case 2:
      case 3:
        if (thisSide != null && thisSide.getPersistenceType() == 4)
        {
          thisSide = thisSide.getEjbReferenceField();
        }

        for (Iterator i = getPropertyFields().iterator(); i.hasNext();)
        {
          ContainerManagedField cmf =
                  (ContainerManagedField) i.next();

          if (thisSide != null)
          {
            // Walks down the chain of reference key children to the innermost field before
            // matching names.
            while (thisSide.getPersistenceType() == 4 || thisSide.getEjbReferenceField() != null)
            {
              thisSide = thisSide.getEjbReferenceField();
            }

            ContainerManagedField remoteCmf =
                    thisSide.findPropertyField(cmf.getName());

            // A child is matched by its exact name first, then by its decapitalised name.
            if (remoteCmf == null)
            {
              remoteCmf = thisSide.findPropertyField(StringUtils.decapitalize(cmf.getName()));
            }

            if (remoteCmf == null)
            {
              // The error lists the other side's child names so the mismatch can be located.
              String expl =
                      "No match found for property field '" + cmf.getName() + "' in field '" + getName() +
                              "' in comparation to field '" + thisSide.getName() + '\'';

              if (thisSide.getPropertyFields() == null || thisSide.getPropertyFields().isEmpty())
              {
                expl += ", the other side has no property fields";
              } else
              {
                expl += ", other side fields are: ";
                boolean cont = true;
                for (Iterator j = thisSide.getPropertyFields().iterator(); j.hasNext();)
                {
                  if (!cont)
                  {
                    expl += ", ";
                  }
                  cont = false;
                  expl += ((ContainerManagedField) j.next()).getName();
                }
              }
              throw new CompilationException(expl);
            }

            first =
                    cmf.appendComparison(sb, remoteCmf, first, comparison, tableName, otherSideTable, boolOp);
            continue;
          }

          first = cmf.appendComparison(sb, thisSide, first, comparison, tableName, otherSideTable, boolOp);
        }

        return first;


      case 4:
        return getEjbReferenceField()
                .appendComparison(sb, thisSide, first, comparison, tableName, otherSideTable, boolOp);

      case 5:
      case 6:
      case 7:
      case 8:
        throw new CompilationException("Cannot compare to OR-mapped field");

      // The peer alias is compared through a subquery selecting the peer's first key column: from
      // the relation's mapping table when the peer's other role is many, else from the peer
      // entity's table, joined back to this entity's key through the peer's reference field.
      case 10:
        if (!first)
        {
          sb.append(" and ");
        }

        EntityBeanDescriptor peerEntity = (EntityBeanDescriptor) getPeerRole().getRoleSource().getResolvedRoleSource();

        if (getPeerRole().getOtherRole().isMany())
        {
          FieldMapping orm = getPeerRole().getRelation().getResolvedField().getOrMapping(true);
          sb.append("(select distinct peerTable." + orm.getManagedField().getFirstColumnField().getDatabaseName() + " from " + orm.getBeanName() + " peerTable where ");
          orm.getValueField().appendComparison(sb,
                  getEntityBeanDescriptor().getManagedField(),
                  true,
                  " = ",
                  "peerTable",
                  (tableName != null ? tableName : getEntityBeanDescriptor().getBeanName()),
                  true
          );
          sb.append(")");
        } else
        {
          sb.append("(select distinct peerTable." + peerEntity.getManagedField().getFirstColumnField().getDatabaseName() + " from " + peerEntity.getBeanName() + " peerTable where ");
          getPeerRole().getRelation().getResolvedField().getEjbReferenceField()
                  .appendComparison(sb,
                          getEntityBeanDescriptor().getManagedField(),
                          true,
                          " = ",
                          "peerTable",
                          (tableName != null ? tableName : getEntityBeanDescriptor().getBeanName()),
                          true
                  );
          sb.append(")");
        }
        appendComparisonOperand(sb, comparison, thisSide, otherSideTable);
        return false;

      default:
        throw new CompilationException("Illegal comparation type for field " + getName() + " (" + persistenceType + ", " + this + ", " + getType() + ')');
    }
  }

  public EntityMetaData getOwnerDescriptor()
  {
    return owner;
  }

  /**
   * Walks to the top-most field and returns this field's owner as an entity descriptor when the
   * top-most field's owner is an entity bean, otherwise null.
   */
  public EntityBeanDescriptor getEntityBeanDescriptor()
  {
    ContainerManagedField root = this;
    while (root.parent != null)
    {
      root = root.parent;
    }

    return (root.owner instanceof EntityBeanDescriptor)
            ? (EntityBeanDescriptor) owner
            : null
            ;
  }

  public EJBRelationshipRole getPeerRole()
  {
    return (relationshipRole != null) ? relationshipRole.getOtherRole() : null;
  }

  public Dependent getDependent()
  { return dependent; }

  public FieldPersistenceManager getPersistenceManager()
  { return persistenceManager; }

  /**
   * Colon-separated names from the top-most field down, e.g. "address:street".
   */
  public String getPath()
  {
    return (parent != null)
            ? (parent.getPath() + ':' + getName())
            : getName();
  }

  /**
   * Orders by name with null names first; any object that is not a field compares as equal.
   */
  public int compareTo(Object o)
  {
    if (o instanceof ContainerManagedField)
    {
      if (getName() == null)
      { return (((ContainerManagedField) o).getName() == null) ? 0 : -1; }
      else
      {
        return (((ContainerManagedField) o).getName() != null)
                ? getName().compareTo(((ContainerManagedField) o).getName())
                : 1
                ;
      }
    } else
    { return 0; }
  }

  /**
   * Maps the readable and writable bean properties of this field's type, keeping only those the
   * dependent declares when there is one; read-only ones such as the class property reported by
   * Introspector are skipped. Children read from XML are reused, each child is resolved with this
   * type as its declaring class, and unmatched children are removed at the end.
   */
  public void resolveProperties(BeanRegistry registry)
          throws InstantiationException
  {
    try
    {
      if (propertyFields == null)
      { propertyFields = new TreeSet(); }

      PropertyDescriptor[] descriptors =
              Introspector.getBeanInfo(type).getPropertyDescriptors();

      for (int i = 0; i < descriptors.length; ++i)
      {
        PropertyDescriptor descriptor = descriptors[i];
        if (descriptor.getReadMethod() != null &&
                descriptor.getWriteMethod() != null &&
                (dependent == null ||
                        dependent.findRelatedField(descriptor.getName(), dependent) != null))
        {
          ContainerManagedField cmf = findPropertyField(descriptor.getName());
          if (cmf == null)
          {
            cmf = new ContainerManagedField(this,
                    owner,
                    descriptor.getName()
            );
            propertyFields.add(cmf);
          }
          cmf.resolveMapping(registry, getType(), descriptor.getPropertyType());

          cmf.setPropertyDescriptor(descriptor);
        }
      }
    }
    catch (IntrospectionException e)
    {
      throw new InstantiationException("Error introspecting bean properties: "
              + e.getMessage());
    }
    removeUnmappedFields();
  }


  public void setRelationshipRole(EJBRelationshipRole role)
  {
    this.relationshipRole = role;
  }

  public EJBRelationshipRole getRelationshipRole()
  {
    return relationshipRole;
  }

  /**
   * True only when the role's relation is marked synthetic.
   */
  public boolean isPeerMany()
  {
    return relationshipRole != null && relationshipRole.getRelation() !=
            null && relationshipRole
            .getRelation()
            .isSynthetic();
  }


  /**
   * Builds a list, set or collection mapping when a value type can be found: from a many peer role
   * (the peer entity's local interface name, else its remote name, or a dependent's class name),
   * else from a public static Class field <name>_type on parentType. Set gives 7, Collection 8 and
   * any other type 5, and persistenceType is set to match. Nothing changes when no value type is
   * found.
   */
  protected void resolveRelationshipMapping(EntityBeanDescriptor ed,
                                            Class parentType
  )
  {
    String fullType = null;
    EJBRelationshipRole peerRole = getPeerRole();
    // Only a many peer produces a collection here; a single peer is ignored.
    if (peerRole != null && !peerRole.isMany()) peerRole = null;

    if (peerRole != null)
    {
      EntityMetaData re = peerRole.getRoleSource().getResolvedRoleSource();
      if (re instanceof EntityBeanDescriptor)
      {
        fullType = (((EntityBeanDescriptor) re)
                .getLocalRemoteName() != null)
                ? ((EntityBeanDescriptor) re).getLocalRemoteName()
                : ((EntityBeanDescriptor) re).getRemoteName();

      } else if (re instanceof Dependent)
      {
        fullType = ((Dependent) re).getClassName();
      }
    } else if (parentType != null)
    {
      try
      {
        Field cmpType = parentType
                .getField(getName() + "_type");

        Class type = cmpType.getType();
        // For a List field "items", a public static Class field items_type holding some class
        // makes a list mapping (5) of that class.
        if (type == Class.class &&
                Modifier.isStatic(cmpType.getModifiers()))
        {
          Class valueType = (Class) cmpType.get(null);
          fullType = valueType != null ? valueType.getName() :
                  null;
        }
      }
      catch (NoSuchFieldException e)
      {}
      catch (IllegalAccessException e)
      {}
    }

    if (fullType != null)
    {
      int multiplicity;
      if (this.type == Set.class)
      {
        multiplicity = 7;
      } else if (this.type == Collection.class)
      {
        multiplicity = 8;
      } else
      {
        multiplicity = 5;
      }


      orMapping = new CollectionMapping(this, multiplicity);
      orMapping.setValueTypeName(fullType);

      if (peerRole != null)
      {
        orMapping.relationshipRole = peerRole;

        // When this role is single, the mapping's table is the peer's bean table for a Set, or for
        // a Collection in a non-synthetic relation.
        if (!peerRole.getOtherRole().isMany())
        {
          if (this.type == Set.class
                  ||
                  this.type == Collection.class && !peerRole.getRelation()
                  .isSynthetic()
          )
          {
            orMapping.setTableName(peerRole.getRoleSource().getResolvedRoleSource().getBeanName());
          }
        }
      }

      if (this.type == Set.class)
      {
        persistenceType = 7;
      } else if (this.type == Collection.class)
      {
        persistenceType = 8;
      } else
      {
        persistenceType = 5;
      }
    }
  }

  /**
   * Writes a select of the peer's first key column under a unique remoteField alias, from the
   * relation's mapping table when the peer's other role is many, else from the peer entity's
   * table, followed by a condition linking it to otherSide. Nothing is written unless this field
   * is a peer alias; callers add the parentheses.
   */
  public void appendPeerSubquery(StringBuffer sb, String tableName, ContainerManagedField otherSide, NameTable qualifiedColumns, int mode) throws CompilationException
  {
    if (persistenceType != 10) return;

    EntityBeanDescriptor peerEntity = (EntityBeanDescriptor) getPeerRole().getRoleSource().getResolvedRoleSource();

    String aliasName = "remoteField" + ClassMethodBinder.nextSerial();
    if (getPeerRole().getOtherRole().isMany())
    {
      FieldMapping orm = getPeerRole().getRelation().getResolvedField().getOrMapping(true);
      sb.append("select distinct peerTable." + orm.getManagedField().getFirstColumnField().getDatabaseName() + " as " + aliasName + " from " + orm.getBeanName() + " peerTable where ");
      orm.getValueField().appendComparison(sb,
              otherSide,
              true,
              " = ",
              "peerTable",
              (tableName != null ? tableName : getEntityBeanDescriptor().getBeanName()),
              true
      );
    } else
    {
      sb.append("select distinct peerTable." + peerEntity.getManagedField().getFirstColumnField().getDatabaseName() + " as " + aliasName + " from " + peerEntity.getBeanName() + " peerTable where ");
      getPeerRole().getRelation().getResolvedField().getEjbReferenceField()
              .appendComparison(sb,
                      otherSide,
                      true,
                      " = ",
                      "peerTable",
                      (tableName != null ? tableName : getEntityBeanDescriptor().getBeanName()),
                      true
              );
    }
  }
}
