/*
 * Represents one container-managed persistent field of an entity bean and turns it into database
 * mapping metadata and SQL text. A field is built either from a <cmp-field> element or by name,
 * and readMappingXml then records its explicit mapping: column name, SQL type, sub-fields, an
 * entity reference, a collection mapping or a pluggable persistence manager. initialize(lookup,
 * parentType, type) must run next; it sets the Java type and settles the numeric persistenceType,
 * recursing into sub-fields and the peer field. The SQL builders (appendColumnDefinitions,
 * appendWhereParams, appendComparison, countColumns) then branch on that code. Where a persistence
 * manager is set, its column map takes precedence over the type code.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.FieldPersistenceManager;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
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
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ordered by name alone through compareTo, so a TreeSet of sub-fields holds one field per name and
 * iterates alphabetically; equals and hashCode also take the owner into account.
 */
public class CmpField extends AbstractDescribable implements XmlWritable,Cloneable,Comparable {
	/**
	 * Read once, when the class loads, from the "ejb.fieldname.debug" system property (default
	 * false); when set, persistence-name resolution prints its progress to standard output.
	 */
	public static final boolean fieldNameDebug=SystemProperties.getBooleanProperty("ejb.fieldname.debug",false);

	/**
	 * Enclosing field for a sub-field or a peer field, null for a top-level field; getPath,
	 * getEntity and getPersistenceName walk this chain upward.
	 */
	private CmpField parent;
	/**
	 * Java type of the field, assigned by initialize; it stays null before that, and setPeerField,
	 * setProperties and the closing checks of initialize treat null as "not yet initialized".
	 */
	private Class fieldType;

	// -1 none, 0 unresolved, 1 single column, 2 properties, 3 fields, 4 entity reference,
	// 5 list, 6 map, 7 set, 8 collection, 10 peer collection
	private byte persistenceType;
	/**
	 * Written only by setPersistenceType, together with persistenceType; the direct assignments to
	 * persistenceType elsewhere in this class leave it unchanged.
	 */
	private byte initialPersistenceType;
	/**
	 * Column name; when null, getPersistenceName derives it and caches the result here.
	 */
	private String persistenceName;
	/**
	 * Explicit SQL type from the descriptor; when non-null it replaces the type derived by
	 * getTypeDeclaration, and it also carries the "[NONE]" and "[PEER]" markers.
	 */
	private String persistenceTypeName;

	/**
	 * Collection or map mapping used by persistence types 5 to 8; set by readMappingXml,
	 * initialize or resolveCollectionMapping.
	 */
	private AbstractRelationshipMapping mapping;
	/**
	 * For an entity reference (type 4), the field that describes the referenced entity's primary
	 * key; its columns stand in for this field's columns.
	 */
	private CmpField peerField;
	/**
	 * Sub-fields of a properties (2) or fields (3) mapping; because it is a TreeSet keyed by name,
	 * columns and generated SQL follow alphabetical field order.
	 */
	private SortedSet subFields;

	private Field reflectField;
	private PropertyDescriptor propertyDescriptor;

	/**
	 * Location of the referenced bean; resolveEntityRef uses it to find the target and overwrites
	 * it with the resolved location.
	 */
	private String ejbReferenceHome;
	private EntityDescriptor owner;
	private DependentDescriptor relationGroup;

	private EjbRelationshipRole relationshipRole;
	private FieldPersistenceManager persistenceManager;

	/**
	 * Class objects for library types, loaded lazily: each use site loads the class through
	 * loadClass on first need and reuses it afterwards.
	 */
	private static Class ejbLocalObjectClass;
	private static Class booleanClass;
	private static Class fieldPersistenceManagerClass;
	private static Class classClass;
	private static Class setClass;
	private static Class collectionClass;
	private static Class ejbObjectClass;
	private static Class hashtableClass;
	private static Class mapClass;
	private static Class listClass;
	private static Class vectorClass;
	private static Class propertiesClass;
	private static Class byteArrayClass;
	private static Class charArrayClass;

	/**
	 * Appends SQL conditions comparing this field's columns with the other field's columns, or
	 * with "?" parameters when field is null. The first flag says whether nothing has been
	 * appended yet, which suppresses the leading connector, and the updated flag is returned so
	 * that calls can be chained.
	 */
	public boolean appendComparison(StringBuffer sb,CmpField field,boolean first,String compareOp,String sourceAlias,String peerAlias,boolean andChain) throws CompilationException {
		// When the other side is a peer collection, the roles swap: that field builds the
		// comparison with this field as its operand and with the two aliases exchanged, so the
		// subselect is written from the peer-collection side.
		if (field!=null && field.persistenceType==10) {
			return field.appendComparison(sb, this, first, compareOp, peerAlias, sourceAlias, andChain);
		} else {
			// Columns are qualified by the given alias, or by the owner's name when no alias is
			// given.
			String alias = sourceAlias == null ? this.owner.getName4() : sourceAlias;
			// An entity reference holds no columns of its own, so the comparison is made on the
			// referenced key field.
			if (getPersistenceType()==4) {
				return getPeerField().appendComparison(sb,field,first,compareOp,sourceAlias,peerAlias,andChain);
			} else {
				// The other side is unwrapped in the same way, so that key columns are compared
				// with key columns.
				if ( field!=null && field.getPersistenceType()==4 ) {
					field=field.getPeerField();
				}

				// A manager-mapped field compares each of its columns with a parameter and ignores
				// the other field. Example: columns A and B, alias "t", op "=", first true,
				// andChain true gives "t.A = ? and t.B = ?" and returns false. When there are no
				// columns, first is returned unchanged.
				if (persistenceManager != null) {
					Map columns = persistenceManager.getColumns();
					Iterator it = columns == null ? null : columns.keySet().iterator();

					while (it != null && it.hasNext()) {
						String columnName = it.next().toString();

						if(!first)
							if(andChain)
								sb.append(" and ");
							else
								sb.append(" or ");

						sb.append(alias + "." + columnName);
						sb.append(' ');
						sb.append(compareOp);
						sb.append(' ');
						sb.append("?");
						first = false;
					}

					return first;
				}
				else {
					switch(persistenceType) {
						case -1:
							break;

						case 4 :
							return getPeerField().appendComparison(sb,field,first,compareOp,sourceAlias,peerAlias,andChain);

						// Peer collection: the operand is a subselect of peer keys. When the other
						// role is many, the keys come from the relationship's own mapping table;
						// otherwise they come from the peer entity's table, matched against this
						// entity's primary key. This case and case 1 join with " and " whatever
						// andChain says.
						case 10:
							{
								if (!first) sb.append(" and ");
								EntityDescriptor2 peer = (EntityDescriptor2) getPeerRole ().getRoleSource().getTarget();

								if (getPeerRole().getOtherRole().isMany()) {
									AbstractRelationshipMapping mapping = getPeerRole().getCmrField().getTarget().getMapping(true);
									sb.append("(select distinct peerTable."+mapping.getPrimaryKeyField().getPrimaryKeyField().getPersistenceName()+" from "+mapping.getName4()+" peerTable where ");
									mapping.getValueField().appendComparison(sb,getEntity().getPrimaryKey(),true," = ","peerTable",sourceAlias!=null?sourceAlias:getEntity().getName4(),true);
								} else {
									sb.append("(select distinct peerTable."+peer.getPrimaryKey().getPrimaryKeyField().getPersistenceName()+" from "+peer.getName4()+" peerTable where ");
									getPeerRole().getCmrField().getTarget().getPeerField().appendComparison(sb,getEntity().getPrimaryKey(),true," = ","peerTable",sourceAlias!=null?sourceAlias:getEntity().getName4(),true);
								}

								sb.append(")");
							}
							// The subselect forms the left-hand side and the other field, or "?",
							// forms the right-hand side.
							appendComparisonOperand(sb,compareOp,field,peerAlias);
							return false;

						case 1:
							// A single column gives one condition, such as "alias.COL = ?", and
							// returns false because text was appended.
							if (!first) sb.append(" and ");
							sb.append(alias+"."+getPersistenceName());
							appendComparisonOperand(sb, compareOp, field, peerAlias);
							return false;

						// Composite values are compared sub-field by sub-field; each sub-field is
						// matched by name with the corresponding sub-field on the other side.
						case 2:
						case 3:
							if (field!=null && field.getPersistenceType()==4)
								field=field.getPeerField();
							for (Iterator it=getSubFields().iterator();it.hasNext();) {
								CmpField subField=(CmpField)it.next();
								if (field != null) {
									// The other side is followed along its peer chain to the last
									// field, which is the one that holds the sub-fields to match.
									while (field.getPersistenceType()==4 || field.getPeerField()!=null)
										field=field.getPeerField();

									CmpField peerSubField = field.findSubField(subField.getName3());
									// Falls back to the decapitalized name, so that, for example,
									// "Street" on this side can match "street" on the other side.
									if (peerSubField == null)
										peerSubField = field.findSubField(StringUtils.decapitalize(subField.getName3()));
									// With no match the SQL cannot be built; the error message
									// lists the other side's sub-field names, or says that it has
									// none.
									if (peerSubField == null) {
										StringBuffer msg=new StringBuffer();
										msg.append("No match found for property field '");
										msg.append(subField.getName3());
										msg.append("' in field '");
										msg.append(getName3());
										msg.append("' in comparation to field '");
										msg.append(field.getName3());
										msg.append("'");

										if (field.getSubFields()==null || field.getSubFields().isEmpty()) {
											msg.append(", the other side has no property fields");
										} else {
											msg.append(", other side fields are: ");
											boolean firstSub=true;
											for (Iterator i=field.getSubFields().iterator();i.hasNext();) {
												if (!firstSub) msg.append(", ");
												firstSub=false;
												msg.append(((CmpField)i.next()).getName3());
											}
										}
										throw new CompilationException(msg.toString());
									}
									first = subField.appendComparison(sb,peerSubField,first, compareOp,sourceAlias,peerAlias,andChain);
								} else {
									// Without another field, each sub-field is compared with a
									// parameter; the return value is ignored here and first is
									// forced to false after each sub-field.
									subField.appendComparison(sb,field,first,compareOp,sourceAlias,peerAlias,andChain);
									first=false;
								}
							}
							break;
						// Collection-mapped fields live in separate tables, so they have no column
						// to compare.
						case 5:
						case 6:
						case 7:
						case 8:
							throw new CompilationException("Cannot compare to OR-mapped field");

						// Reached for an unresolved field (0) and for any code not handled above.
						default:
							throw new CompilationException("Illegal comparation type for field "+getName3()+" ("+persistenceType+", "+this+", "+getFieldType()+")");
					}
				}
			}
		}
		// Reached for type -1, which appends nothing and returns first unchanged, and for types 2
		// and 3 after their sub-fields.
		return first;
	}

	public EntityDescriptor getOwner() {
		return owner;
	}

	/**
	 * Joins the names from the top-level field down with ':', so sub-field "street" of field
	 * "address" gives "address:street".
	 */
	public String getPath() {
		if (parent!=null) {
			return parent.getPath()+":"+getName3();
		} else {
			return getName3();
		}
	}

	/**
	 * Reads the <cmp-field-mapping> children of a <fields> or <properties> element into sub-fields
	 * and sets the type to 3 or 2 to match. Each child reuses an existing field of the same name
	 * or creates one, and readMappingXml is then applied to it.
	 */
	public void parseSubFields(Node baseNode, boolean isFields,EjbJarDescriptor descriptor) throws InstantiationException {
		persistenceType = isFields ? (byte) 3 : (byte) 2;
		NodeList nodes=baseNode.getChildNodes();

		if (nodes!=null) {
			for (int i=0;i<nodes.getLength();i++) {
				Node node=nodes.item(i);
				String tag=node.getNodeName();
				if (tag!=null && !XMLUtils.isIgnorable(tag)) {
					if (tag.equals("cmp-field-mapping")) {
						if (subFields==null) subFields=new TreeSet();
						String name=XMLUtils.getAttribute(node, "name");
						CmpField subField = null;
						// For the entity's primary key, sub-fields are the entity's own CMP
						// fields, so key columns and entity columns are the same objects.
						if (this == getEntity().getPrimaryKey(false)) {
							subField = getEntity().findCmpField(name,getEntity());
						}
						if (subField == null) {
							subField=findSubField(name);
						}
						boolean isNew = false;
						if (subField==null) {
							subField=new CmpField(this,owner,name);
							isNew=true;
						}
						subField.readMappingXml(node, descriptor);
						if (subField.getName3()==null) throw new InstantiationException("Missing 'name' attribute in <cmp-field-mapping> tag");
						// A newly created sub-field, or an entity field reused for the key, is added
						// when it is not yet in the set.
						if (isNew || !subFields.contains(subField))
							subFields.add(subField);
					}
				}
			}
		}
	}

	public DependentDescriptor getRelationGroup() {
		return relationGroup;
	}

	/**
	 * Combines the name and the owner, in line with equals, so that equal fields hash alike.
	 */
	public int hashCode() {
		return getName3().hashCode() + (owner==null?0:owner.hashCode());
	}

	/**
	 * Returns the collection mapping, building it on demand when createIfNotFound is true. A field
	 * not already typed as a collection (5 to 8) or unresolved (0) is reset to unresolved, and its
	 * column name and SQL type are cleared first. The mapping is then derived from the
	 * relationship role or from the declaring class, and an InternalError is thrown when no
	 * mapping results.
	 */
	public AbstractRelationshipMapping getMapping(boolean createIfNotFound) {
		AbstractRelationshipMapping mapping=this.mapping;
		if (createIfNotFound && mapping==null) {
			if(persistenceType != 8 &&
				persistenceType != 7 &&
				persistenceType != 6 &&
				persistenceType != 5 &&
				persistenceType != 0
			) {
				persistenceType = 0;
				persistenceName = null;
				persistenceTypeName = null;
			}

			EntityDescriptor2 primaryBeanDescriptor = getEntity();
			// A top-level field looks up its element type on the bean class, and a sub-field looks
			// it up on its parent's type.
			Class primaryBeanClass = (parent==null) ? this.getEntity().getBeanClass() : parent.fieldType;

			resolveCollectionMapping(primaryBeanDescriptor, primaryBeanClass);

			if (this.mapping==null) throw new InternalError("ORMapping was not set for "+this+" ("+fieldType+")");
			mapping=this.mapping;
		}
		return mapping;
	}

	/**
	*	Appends underscores to the persistence name until the schema allows it.
	*/
	public void uniquifyName(DatabaseSchema info) {
		// Acts only when a name is already set: a name "x" that the schema rejects becomes "x_",
		// then "x__", until it is allowed.
		if(persistenceName != null)
			while(!info.isAllowedField(persistenceName))
				setPersistenceName(persistenceName+"_");
	}

	/**
	 * Binds an entity reference to its target bean. The explicit home is tried first; failing
	 * that, the first Entity bean matching the field's Java type, with the local-interface flag
	 * set when the type is an EJBLocalObject. Returns true when a target was bound, otherwise it
	 * turns the field into a single column.
	 */
	public boolean resolveEntityRef(DeploymentLookup lookup) throws InstantiationException {
		BeanDeployment targetBean=null;
		if(ejbReferenceHome!=null) {
			targetBean = lookup.findBean(ejbReferenceHome);
		} else {
			Collection targetBeans = lookup.findBeans(null, this.fieldType.getName(), "Entity", null, (ejbLocalObjectClass==null?(ejbLocalObjectClass=loadClass("javax.ejb.EJBLocalObject")):ejbLocalObjectClass).isAssignableFrom(this.fieldType));
			if (!targetBeans.isEmpty())
				targetBean = (BeanDeployment) targetBeans.iterator().next();
		}
		// An explicit home that matches nothing is cleared and the lookup is retried by type; the
		// retry cannot repeat, because the home is now null.
		if(targetBean==null&&ejbReferenceHome!=null) {
			ejbReferenceHome=null;
			return resolveEntityRef(lookup);
		} else {
			if (targetBean instanceof EntityDescriptor2) {
				EntityDescriptor2 targetEntity=(EntityDescriptor2)targetBean;
				ejbReferenceHome=targetEntity.getLocation();
				// The peer field has this field's name and this field as its parent, so
				// getPersistenceName does not prefix the name twice.
				if (peerField==null)
					peerField=new CmpField(this,owner,getName3());

				// A target with neither a single key field nor an automatic key has a composite
				// key, so the peer maps the key class's public fields (type 3).
				if (targetEntity.getPrimKeyField() == null && !targetEntity.isAutoPrimaryKey()) {
					peerField.setPersistenceType(3);
				}

				targetEntity.setDataSource(lookup.mapName(targetEntity.getDataSource()));
				DatabaseSchema info = lookup.getSchema(targetEntity.getDataSource());

				// The peer takes the target's resolved primary-key type; the data source name is
				// mapped first so the right schema is used.
				peerField.initialize(lookup,null,targetEntity.resolvePrimaryKey(lookup, info).getFieldType());

				if(peerField.fieldType==null) {
					throw new NullPointerException("type was null");
				}
				return true;
			} else {
				// Reached when no target was found, or when the target is not an
				// EntityDescriptor2; the value is then stored as one plain column.
				persistenceType=1;
				peerField=null;
			}
			return false;
		}
	}

	public void setRelationshipRole(EjbRelationshipRole role) {
		relationshipRole=role;
	}

	public EjbRelationshipRole getRelationshipRole() {
		return relationshipRole;
	}

	/**
	 * Returns the schema's SQL type for a Java type, followed by its null or not-null clause. For
	 * example, an SQL type "INTEGER" with a not-null clause "NOT NULL" gives "INTEGER NOT NULL".
	 * The schema's InstantiationException is rethrown as a CompilationException.
	 */
	public static String getTypeDeclaration(Class type,boolean notNull,DatabaseSchema info) throws CompilationException {
		String declaration=notNull?info.getNotNullClause():info.getNullClause();
		if((booleanClass==null?(booleanClass=loadClass("java.lang.Boolean")):booleanClass)==type || boolean.class==type) declaration=""; // booleans get no null clause

		try {
			return info.getSqlType(type)+(declaration.equals("")?"":" "+declaration);
		} catch (InstantiationException e) {
			throw new CompilationException(e.getMessage());
		}
	}

	/**
	 * Appends this field's column definitions to a table definition. Registry category 3 records
	 * the column names already written across fields, so a column reached through two fields is
	 * defined once. The primary-key clause is added when notNull is set and
	 * includeSimplePrimaryKeys is not.
	 */
	public void appendColumnDefinitions(StringBuffer sb,NameIdRegistry registry,boolean includeSimplePrimaryKeys,DeploymentLookup lookup,DatabaseSchema info,boolean notNull) throws CompilationException {
		if(persistenceManager!=null) {
			Map columns = persistenceManager.getColumns();
			if(columns==null)
				return;
			for(Iterator it=columns.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				String columnName = entry.getKey().toString();
				// The persistence manager's column map gives name to SQL type; a missing or empty
				// type falls back to the field's explicit SQL type or to the type derived from its
				// Java type.
				String typeName = entry.getValue()==null?"":entry.getValue().toString();
				if(typeName.equals(""))
					typeName = persistenceTypeName==null?getTypeDeclaration(fieldType,notNull, info):getPersistenceTypeName();

				if(registry.containsName(columnName, 3))
					continue;

				// The code treats id 1 as the first column in the list, which gets no separating
				// comma; every later column is preceded by ", ".
				if(registry.getOrAddId(columnName, 3) != 1)
					sb.append(", ");

				// Brackets around the column name are used only when the owner's schema asks for
				// them.
				boolean bracketise = getOwner().getSchema().getUseBrackets();
				if(bracketise)
					sb.append('[');

				sb.append(columnName);

				if(bracketise)
					sb.append(']');

				sb.append(' ');
				sb.append(typeName);
				if(notNull && !includeSimplePrimaryKeys)
					sb.append(" "+info.getPrimaryKey());
			}

			return;
		}
		// Entity references define their columns through the peer field, composites through their
		// sub-fields, and collection and peer-collection fields add no columns to this table. An
		// unresolved field (0) reaches the default branch and fails, so initialize must run first.
		switch(persistenceType) {
			case 4 :
				peerField.appendColumnDefinitions(sb,registry,includeSimplePrimaryKeys,lookup,info,notNull);
			break;
			case 2:
			case 3:
				for (Iterator it = subFields.iterator(); it.hasNext();) {
					CmpField subField=(CmpField)it.next();
					subField.appendColumnDefinitions(sb, registry, includeSimplePrimaryKeys, lookup,info,notNull);
				}
				break;
			case -1 :
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
				break;
			case 1 :

				if(registry.containsName(getPersistenceName(), 3))
					break;
				if(registry.getOrAddId(getPersistenceName(), 3) != 1)
					sb.append(", ");
				if(getOwner().getSchema().getUseBrackets())
					sb.append('[');
				sb.append(getPersistenceName());
				if(getOwner().getSchema().getUseBrackets())
					sb.append(']');
				sb.append(' ');
				sb.append(persistenceTypeName==null?getTypeDeclaration(fieldType,notNull,info):getPersistenceTypeName());
				if (notNull && !includeSimplePrimaryKeys)
					sb.append(" " + info.getPrimaryKey());
				break;
			case 9 :
				peerField.appendColumnDefinitions(sb,registry,includeSimplePrimaryKeys,lookup,info,notNull);
				break;

			default:
				throw new CompilationException("Internal error, unset persistence type for "+getName3()+": "+persistenceType);
		}
	}

	public void setPersistenceTypeName(String persistenceTypeName) {
		// An empty type name is stored as null, so column definitions fall back to the derived SQL
		// type instead of writing an empty type.
		if(persistenceTypeName != null && persistenceTypeName.equals(""))
			persistenceTypeName = null;
		this.persistenceTypeName = persistenceTypeName;
	}

	/**
	 * Compares by name only: null names sort before all others, and an object that is not a
	 * CmpField compares as equal.
	 */
	public int compareTo(Object o) {
		if (o instanceof CmpField) {
			CmpField field = (CmpField) o;
			if(getName3() == null) {
				if(field.getName3() == null)
					return 0;
				else
					return -1;
			}
			else
				if(field.getName3() == null)
					return 1;
			return getName3().compareTo(field.getName3());
		} else {
			return 0;
		}
	}

	/**
	 * Two fields are equal when they have the same name and the same owner.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof CmpField)) return false;
		CmpField field=(CmpField)o;
		return field.getName3().equals(getName3()) && owner.equals(field.owner);
	}

	/**
	 * Scans the sub-fields for an exact name match; returns null when there are no sub-fields or
	 * no match.
	 */
	public CmpField findSubField(String name3) {
		if (subFields==null) return null;
		for (Iterator it=subFields.iterator();it.hasNext();) {
			CmpField field=(CmpField)it.next();
			if (field.getName3().equals(name3)) {
				return field;
			}
		}
		return null;
	}

	public CmpField getPeerField() {
		return peerField;
	}

	/**
	 * Once this field has a type, it accepts only a peer that has also been initialized.
	 */
	public void setPeerField(CmpField peerField) {
		if(peerField.fieldType == null && fieldType != null)
			throw new InternalError("Uninitialized");
		this.peerField = peerField;
	}

	/**
	 * Returns the field that holds the first key column: the field itself for single or unresolved
	 * fields, the peer's key field for entity references, and for composites the first sub-field
	 * in name order (null when there are none). Collection and peer-collection fields have none.
	 */
	public CmpField getPrimaryKeyField() throws CompilationException {
		switch(persistenceType) {
			case 4 :
				return peerField.getPrimaryKeyField();

			case 0:
			case 1:
				return this;

			case 2:
			case 3:
				// The loop body returns on its first pass, so only the first sub-field is used.
				for (Iterator it = subFields.iterator();it.hasNext();) {
					return ((CmpField)it.next()).getPrimaryKeyField();
				}
				return null;

			case -1 :
			case 5:
			case 6:
			case 7:
			case 8:
				return null;
			case 10 :
				return null;

			default:
				throw new CompilationException("Unknown persistence-type for field "+getName3()+": "+getPersistenceType());
		}
	}

	public void setName3(String name3) {
		super.setName3(name3);
	}

	public String getName3() {
		return super.getName3();
	}

	public Class getFieldType() {
		return fieldType;
	}

	/**
	 * Returns the opposite role of this field's relationship, or null when the field takes part in
	 * no relationship.
	 */
	public EjbRelationshipRole getPeerRole() {
		if (relationshipRole!=null) {
			return relationshipRole.getOtherRole();
		}
		return null;
	}

	/**
	 * Appends this field's part of an SQL statement according to the where mode: 0 writes column
	 * names (qualified by table when insert is set), 1 writes "?" placeholders, and 2 and 3 write
	 * "COL = ?". Parts are joined by ", ", or by " and " in mode 3. Registry category 4 keeps a
	 * column from appearing twice.
	 */
	public void appendWhereParams(StringBuffer sb,NameIdRegistry registry, int where,boolean insert,String tableName) throws CompilationException {
		switch(persistenceType) {
			case 4 :
				peerField.appendWhereParams(sb,registry, where, insert,tableName);
				break;
			case 2:
			case 3:
				for (Iterator it = subFields.iterator();it.hasNext(); ) {
					CmpField subField=(CmpField)it.next();
					subField.appendWhereParams(sb,registry, where, insert,tableName);
				}
				break;

			case -1 :
			case 5:
			case 6:
			case 7:
			case 8:
				break;
			case 10 : {
				// A peer-collection field contributes a parenthesized subselect, but only when the
				// schema supports select sources. A fresh "<unused>" name is registered just to
				// get an id that decides whether a separator is needed.
				if(getOwner().getSchema().getSupportsSelectSources()) {
					if(registry.getOrAddId("<unused>" + AbstractClassGenerator.nextId(), 4) != 1)
						sb.append(where == 3 ? " and " : ", ");
					sb.append("(");
					appendPeerSelect(sb, tableName, getEntity().getPrimaryKey(), registry, where);
					sb.append(")");
				}
				break;
			}
			case 0:
			case 1:
				if(registry.containsName(getPersistenceName(), 4))
					break;
				if(registry.getOrAddId(getPersistenceName(), 4) != 1)
					sb.append(where == 3 ? " and " : ", ");

				switch(where) {
					case 0 :
						if(insert) {
							if(getOwner().getSchema().getUseBrackets())
								sb.append('[');
							// The qualifier is the given table name, or the owner's name when none
							// is given.
							sb.append((tableName!=null?tableName:getOwner().getName4()));
							if(getOwner().getSchema().getUseBrackets())
								sb.append(']');
							sb.append('.');
						}
						if(getOwner().getSchema().getUseBrackets())
							sb.append('[');
						sb.append(getPersistenceName());
						if(getOwner().getSchema().getUseBrackets())
							sb.append(']');
						break;
					case 1 :
						sb.append("?");
						break;
					case 2 :
					case 3 :
						// In modes 2 and 3 an insert qualifies the column with the owner's name.
						if(insert) {
							sb.append(owner.getName4());
							sb.append('.');
						}
						sb.append(getPersistenceName() + " = ?");
						break;
					default :
						throw new CompilationException("Internal error: invalid append-mode: " + where);
				}
				break;
			default:
				throw new CompilationException("Unknown persistence-type for field "+getName3()+": "+getPersistenceType());
		}
	}

	/**
	 * Walks up to the top-level field and checks that its owner is an EntityDescriptor2;
	 * sub-fields created in this class are given their parent's owner, so the owner returned is
	 * that same entity.
	 */
	public EntityDescriptor2 getEntity() {
		CmpField targetField=this;
		while (targetField.parent!=null) {
			targetField=targetField.parent;
		}
		if (targetField.owner instanceof EntityDescriptor2)
			return (EntityDescriptor2) owner;
		return null;
	}

	/**
	 * Writes the <cmp-field> element of the deployment descriptor; a field with a relationship
	 * role writes nothing here.
	 */
	public void writeXml(PrintWriter out, String indent) {
		if (relationshipRole==null) {
			out.println(indent+"<cmp-field>");
			if (getDescription()!=null) {
				out.println(indent+"\t<description>"+XMLUtils.encode(getDescription())+"</description>");
			}
			if (getName3() != null)
				out.println(indent+"\t<field-name>"+XMLUtils.encode(getName3())+"</field-name>");
			out.println(indent+"</cmp-field>");
		}
	}

	/**
	 * Creates the field's pluggable persistence manager from a <field-persistence-manager>
	 * element. The class is loaded through the descriptor's class loader, and the properties
	 * passed to init start with the field name and any known column name and SQL type, which
	 * <property> children then override. The manager is stored only after init succeeds.
	 */
	public void readPersistenceManager(Node node,EjbJarDescriptor descriptor) throws InstantiationException {
		String managerClassName = XMLUtils.getAttribute(node, "class");
		if(managerClassName == null)
			throw new InstantiationException("No class attribute specified for field-persistence-manager tag");
		try {
			Class managerClass = Class.forName(managerClassName,true,descriptor.getClassLoader());
			Properties properties = new Properties();
			properties.put("name", getName3());
			String oldType = getPersistenceTypeName();
			// getPersistenceName derives and caches a default column name when none was set, so
			// the manager always receives one.
			if(getPersistenceName() != null)
				properties.put("persistenceName",getPersistenceName());
			if(oldType != null)
				properties.put("persistenceType",oldType);
			Node propertyNode=null;
			NodeList nodes=node.getChildNodes();
			if(nodes!=null) {
				for(int i=0;i<nodes.getLength();i++) {
					propertyNode = nodes.item(i);
					if(!XMLUtils.isIgnorable(propertyNode.getNodeName())&&propertyNode.getNodeName().equals("property")) {
						String name = XMLUtils.getAttribute(propertyNode, "name");
						String value = XMLUtils.getAttribute(propertyNode, "value");
						if(name==null)
							throw new InstantiationException("property tag with missing name attribute");
						if(value == null)
							throw new InstantiationException("property tag '"+name+"' is missing a value attribute");
						properties.setProperty(name, value);
					}
				}
			}

			Class supposedManagerClass = (fieldPersistenceManagerClass==null?(fieldPersistenceManagerClass=loadClass("com.dorbevel.server.ejb.FieldPersistenceManager")):fieldPersistenceManagerClass);

			// The class must implement FieldPersistenceManager, otherwise the cast below would
			// fail.
			if(!supposedManagerClass.isAssignableFrom(managerClass))
				throw new InstantiationException("Class '"+managerClassName+"' was not a com.dorbevel.server.ejb.FieldPersistenceManager");
			try {
				FieldPersistenceManager man = (FieldPersistenceManager) managerClass.newInstance();
				man.init(properties);
				persistenceManager = man;
			}
			catch(InstantiationException e) {
				throw new InstantiationException("Error initializing field-persistence-manager for cmp-field '"+getName3()+"': "+e.getMessage());
			}
			catch(IllegalAccessException e) {
				throw new InstantiationException("Unable to instantiate field-persistence-manager '"+managerClassName+"': "+e);
			}
		}
		catch(ClassNotFoundException e) {
			throw new InstantiationException("Unable to find field-persistence-manager class '"+managerClassName+"'");
		}
	}

	/**
	 * Writes this field's <cmp-field-mapping> element, the counterpart of readMappingXml. A
	 * persistence-name attribute is written only for single or unresolved fields. The body is
	 * chosen in this order: persistence manager, entity reference, sub-fields, collection mapping;
	 * a field with none of these is written as an empty element.
	 */
	public void writeMapping(PrintWriter out, String indent) throws IOException {
		out.print(indent+"<cmp-field-mapping");

		if (getName3()!=null && !getName3().equals("")) out.print(" name=\""+XMLUtils.encode(getName3())+"\"");
		if ((this.persistenceType == 1 || this.persistenceType == 0) && getPersistenceName()!=null) out.print(" persistence-name=\""+XMLUtils.encode(getPersistenceName())+"\"");

		if (getPersistenceType()==-1) out.print(" persistence-type=\"[NONE]\"");
		else if (getPersistenceType()==10) out.print(" persistence-type=\"[PEER]\"");
		else if (getPersistenceTypeName()!=null) {
			out.print(" persistence-type=\""+XMLUtils.encode(getPersistenceTypeName())+"\"");
		}
		if(persistenceManager!=null) {
			out.println(">");
			Properties properties = persistenceManager.getProperties();
			out.print(indent+"\t<field-persistence-manager class=\""+persistenceManager.getClass().getName()+"\"");
			if(properties != null) {
				// The manager's properties are cloned so that removing entries does not change the
				// manager itself. The type and column-name entries are copied back onto this field
				// and dropped from the list, and "name" is dropped because it already appears as
				// an attribute.
				properties = (Properties) properties.clone();
				if(properties.get("persistenceType") != null) {
					setPersistenceTypeName(properties.getProperty("persistenceType"));
					properties.remove("persistenceType");
				}
				properties.remove("name");
				if(properties.get("persistenceName")!=null) {
					setPersistenceName(properties.getProperty("persistenceName"));
					properties.remove("persistenceName");
				}
			}
			if(properties==null || properties.isEmpty())
				out.println(" />");
			else {
				out.println(">");
				for(Iterator i = properties.entrySet().iterator();i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					out.println(indent+"\t\t<property name=\""+XMLUtils.encode(entry.getKey().toString())+"\" value=\""+XMLUtils.encode(entry.getValue().toString())+"\" />");
				}
				out.println(indent+"\t</field-persistence-manager>");
			}

			out.println(indent+"</cmp-field-mapping>");
		}
		else if (ejbReferenceHome!=null&&persistenceType!=10) {
			out.println(">");
			out.println(indent+"\t<entity-ref home=\""+XMLUtils.encode(ejbReferenceHome)+"\">");
			peerField.writeMapping(out,indent+"\t\t");
			out.println(indent+"\t</entity-ref>");
			out.println(indent+"</cmp-field-mapping>");
		} else {
			if (subFields!=null) {
				out.println(">");
				// Type 2 writes a <properties> element; any other type with sub-fields writes
				// <fields>.
				out.println(indent+"\t<"+(persistenceType==2?"properties":"fields")+">");
				for (Iterator it=subFields.iterator();it.hasNext();) {
					CmpField subField=(CmpField)it.next();
					subField.writeMapping(out,indent+"\t\t");
				}
				out.println(indent+"\t</"+(persistenceType==2?"properties":"fields")+">");
				out.println(indent+"</cmp-field-mapping>");
			} else {
				if (mapping!=null) {
					out.println(">");
					mapping.writeXml(out,indent+"\t");
					out.println(indent+"</cmp-field-mapping>");
				} else {
					out.println(" />");
				}
			}
		}
	}

	/**
	 * Reads a <cmp-field-mapping> element. Attributes are read first and child elements
	 * afterwards, so a child element overrides the attribute of the same name. Only the attribute
	 * form of persistence-type is checked for the "[NONE]" (type -1) and "[PEER]" (type 10)
	 * markers.
	 */
	public void readMappingXml(Node node, EjbJarDescriptor descriptor) throws InstantiationException {
		NodeList nodes=node.getChildNodes();
		String persistenceName = XMLUtils.getAttribute(node, "persistence-name");
		if(persistenceName != null) {
			if(fieldNameDebug)
				System.out.println("Read databaseName from XML: " + persistenceName);
			setPersistenceName(persistenceName);
		}
		this.persistenceTypeName = XMLUtils.getAttribute(node, "persistence-type");
		ejbReferenceHome=XMLUtils.getAttribute(node, "ejb-reference-home");

		if (this.persistenceTypeName!=null && this.persistenceTypeName.equalsIgnoreCase("[NONE]"))
			setPersistenceType(-1);
		else if (this.persistenceTypeName!=null && this.persistenceTypeName.equalsIgnoreCase("[PEER]")) {
			this.persistenceTypeName=null;
			setPersistenceType(10);
		}

		for (int i=0;i<nodes.getLength();i++) {
			node=nodes.item(i);
			String tag=node.getNodeName();
			if (!XMLUtils.isIgnorable(tag)) {
				String value=XMLUtils.getStringValue(node);
				if (tag.equals("persistence-type")) {
					this.persistenceTypeName = value;
				} else if (tag.equals("persistence-name"))
					setPersistenceName(value);
				else if (tag.equals("ejb-reference-home"))
					ejbReferenceHome=value;
				else if (tag.equals("list-mapping") && this.mapping==null) {
					mapping = new CollectionMapping(node,this,5,descriptor);
					persistenceType=5;
				} else if (tag.equals("map-mapping") && this.mapping==null) {
					mapping=new MapMappingDescriptor(node,this,descriptor);
					persistenceType=6;
				} else if (tag.equals("collection-mapping") && this.mapping==null) {
					mapping = new CollectionMapping(node,this,8,descriptor);
					persistenceType=8;
				} else if (tag.equals("set-mapping") && this.mapping==null) {
					mapping = new CollectionMapping(node,this,7,descriptor);
					persistenceType=7;
				} else if (tag.equals("properties")) {
					parseSubFields(node, false, descriptor);
				} else if (tag.equals("fields")) {
					parseSubFields(node, true, descriptor);
				} else if (tag.equals("entity-ref")) {
					readEntityRef(node, descriptor);
				} else if (tag.equals("field-persistence-manager")) {
					readPersistenceManager(node, descriptor);
				}
			}
		}
	}

	public FieldPersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	/**
	 * Builds a Java source condition comparing the sub-fields of two objects; the names and types
	 * are listed in sub-field order. Needs a non-null sub-field set.
	 */
	public String buildFinderExpression(String instance, String object) {
		String[] fields = new String[subFields.size()];
		Class[] types = new Class[subFields.size()];

		Iterator it = subFields.iterator();

		for(int i=0; i < subFields.size(); i++) {
			CmpField next = (CmpField) it.next();
			fields[i] = next.getName3();
			types[i] = next.getFieldType();
		}

		return TypeHelper.buildEqualsCondition(instance, object, fields, types);
	}

	/**
	 * True only when this field's relationship role has a CMR field and that field reports a many
	 * peer.
	 */
	public boolean isPeerMany(){
		if(this.relationshipRole!=null && this.relationshipRole.getCmrField()!=null &&
			this.relationshipRole.getCmrField().isPeerMany())
			return true;
		return false;
	}

	public String toString() {
		// Reads persistenceName directly rather than through getPersistenceName, which builds its
		// "Unnamed field" error message from toString and derives a name as a side effect.
		return owner+"."+getName3()+": " +(this.persistenceName == null ? getName3() : this.persistenceName)+" "+(peerField==null?(subFields==null?"":"{"+subFields+"}"):peerField.toString());
	}

	/**
	 * A null name is stored as "", and a null owner is rejected.
	 */
	public CmpField(CmpField parent, EntityDescriptor owner,String name) {
		this.parent=parent;
		this.owner=owner;
		if(name == null)
			setName3("");
		else
			setName3(name);
		if(this.owner==null) {
			throw new NullPointerException("owner was null");
		}
	}

	/**
	 * Builds a field from a <cmp-field> element. Only field-name and description children are
	 * accepted; any other tag, or a missing or empty name, raises InvalidEJBAssemblyException. The
	 * type is set later by initialize.
	 */
	public CmpField(CmpField parent, EntityDescriptor owner,Node node) throws InstantiationException {
		this.parent=parent;
		this.owner=owner;
		NodeList nodes=node.getChildNodes();
		for (int i=0;i<nodes.getLength();i++) {
			node=nodes.item(i);
			String tag=node.getNodeName();
			if (!XMLUtils.isIgnorable(tag)) {
				String value=XMLUtils.getStringValue(node);
				if (tag.equals("field-name"))
					setName3(value);
				else if (tag.equals("description"))
					setDescription(value);
				else throw new InvalidEJBAssemblyException("Illegal cmp-field subtag: "+tag,"22.5");
			}
		}
		if (getName3()==null)
			throw new InvalidEJBAssemblyException("cmp-field tag with missing field-name subtag", "22.5");
		if (getName3().length()==0)
			throw new InvalidEJBAssemblyException("cmp-field tag with empty field-name subtag", "22.5");

	}

	public void setReflectField(Field reflectField) {
		this.reflectField=reflectField;
	}

	public Field getReflectField() {
		return reflectField;
	}

	/**
	 * Gives a collection-typed field its element type and mapping. The element type comes from the
	 * peer role when that role is many (the target's local interface name, else its remote name,
	 * or the dependent class); otherwise it comes from a static Class field on the declaring
	 * class. A Set field becomes type 7, a Collection field type 8, and any other type 5.
	 */
	protected void resolveCollectionMapping(EntityDescriptor2 primaryBeanDescriptor,Class primaryBeanClass) {

			String valueTypeName = null;

			EjbRelationshipRole role = this.getPeerRole();

			// A single-valued peer role gives no element type, so the role is dropped.
			if(role != null) {
				if(!role.isMany())
					role = null;
			}

			if(role != null) {
				EntityDescriptor target = role.getRoleSource().getTarget();
				if(target instanceof EntityDescriptor2)
					valueTypeName = ((EntityDescriptor2) target).getLocalName() != null? ((EntityDescriptor2) target).getLocalName() : ((EntityDescriptor2) target).getRemoteName();
				else
					if(target instanceof DependentDescriptor)
						valueTypeName = ((DependentDescriptor) target).getDependentClass();
			}
			else

			if(primaryBeanClass != null) {
				// the bean class may declare a public static Class field <name>_type naming the element type
				try {
					// Example: a field "items" on a class that declares public static Class
					// items_type = Item.class gets Item's class name as its element type. A
					// missing or inaccessible field is skipped quietly, and then no mapping is
					// created.
					Field field = primaryBeanClass.getField(getName3()+"_type");
					if(field.getType() == (classClass==null?(classClass=loadClass("java.lang.Class")):classClass) && Modifier.isStatic(field.getModifiers())) {
						Class valueType = (Class) field.get(null);
						if(valueType != null){
							valueTypeName = valueType.getName();
						}
					}
				}
				catch(NoSuchFieldException e) {
				}
				catch(IllegalAccessException e) {
				}
			}
			if (valueTypeName != null) {
				mapping = new CollectionMapping(this,this.fieldType == (setClass==null?(setClass=loadClass("java.util.Set")):setClass)?7:(this.fieldType == (collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass)?8:5));
				mapping.setValueTypeName(valueTypeName);
				if(role != null) {
					mapping.relationshipRole = role;

					// When the other role is single-valued, a Set field, or a Collection field
					// whose CMR field is not peer-many, takes the target's name as the mapping's
					// table name.
					if(!role.getOtherRole().isMany()) {
						if(this.fieldType == (setClass==null?(setClass=loadClass("java.util.Set")):setClass) || (!role.getCmrField().isPeerMany() && this.fieldType == (collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass)))
							mapping.setTableName(role.getRoleSource().getTarget().getName4());
					}
				}

				if(this.fieldType == (setClass==null?(setClass=loadClass("java.util.Set")):setClass))
					this.persistenceType = 7;
				else
					if(this.fieldType == (collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass))
						this.persistenceType = 8;
					else
						this.persistenceType = 5;

			}
	}

	/**
	 * Appends a subselect of peer keys for a peer-collection field, using the same two branches as
	 * appendComparison case 10. The selected column gets a unique alias of the form "remoteField"
	 * plus the next id. Any other type appends nothing.
	 */
	public void appendPeerSelect(StringBuffer sb,String sourceAlias,CmpField field,NameIdRegistry registry, int beWhere) throws CompilationException {
		if (persistenceType!=10) return;

		EntityDescriptor2 peer = (EntityDescriptor2) getPeerRole ().getRoleSource().getTarget();
		String remoteField = "remoteField" + AbstractClassGenerator.nextId();

		if (getPeerRole().getOtherRole().isMany()) {
			AbstractRelationshipMapping mapping = getPeerRole().getCmrField().getTarget().getMapping(true);
			sb.append("select distinct peerTable."+mapping.getPrimaryKeyField().getPrimaryKeyField().getPersistenceName()+" as "+remoteField+" from "+mapping.getName4()+" peerTable where ");
			mapping.getValueField().appendComparison(sb,field,true," = ","peerTable",sourceAlias!=null?sourceAlias:getEntity().getName4(),true);
		} else {
			sb.append("select distinct peerTable."+peer.getPrimaryKey().getPrimaryKeyField().getPersistenceName()+" as "+remoteField+" from "+peer.getName4()+" peerTable where ");
			getPeerRole().getCmrField().getTarget().getPeerField().appendComparison(sb,field,true," = ","peerTable",sourceAlias!=null?sourceAlias:getEntity().getName4(),true);
		}
	}

	/**
	 * Sets both the current and the initial type. Types -1 and 10 also store the "[NONE]" or
	 * "[PEER]" marker as the type name, which writeMapping then emits. A property-change event
	 * named "persistenceType" is fired with null values.
	 */
	public void setPersistenceType(int persistenceType) {
		this.persistenceType=(byte)(this.initialPersistenceType=(byte)persistenceType);
		if(persistenceType == -1)
			this.persistenceTypeName = "[NONE]";
		else
			if(persistenceType == 10)
				this.persistenceTypeName = "[PEER]";
		firePropertyChanged("persistenceType",null,null);
	}

	public int getPersistenceType() {
		return persistenceType;
	}

	/**
	 * Builds a properties mapping by JavaBeans introspection of the field type. Every property
	 * with both a getter and a setter becomes a sub-field; an existing sub-field of that name is
	 * reused. When a dependent group is known, a property is kept only if the group has a CMP
	 * field of that name. Each sub-field is initialized with this field's type as its declaring
	 * type.
	 */
	public void loadBeanProperties(DeploymentLookup lookup)  throws InstantiationException {
		try {
			if (subFields==null) subFields=new TreeSet();
			PropertyDescriptor[] propertyDescriptors=Introspector.getBeanInfo(fieldType).getPropertyDescriptors();
			for (int i=0;i<propertyDescriptors.length;i++) {
				PropertyDescriptor property=propertyDescriptors[i];
				if (property.getReadMethod()!=null && property.getWriteMethod()!=null) {
					if ( relationGroup!=null &&  relationGroup.findCmpField(property.getName(), relationGroup)==null ) continue;
					CmpField subField=findSubField(property.getName());
					if (subField==null) {
						subField=new CmpField(this,owner,property.getName());
						subFields.add(subField);
					}
					subField.initialize(lookup,getFieldType(),property.getPropertyType());
					subField.setPropertyDescriptor(property);
				}
			}
		} catch (IntrospectionException e) {
			throw new InstantiationException("Error introspecting bean properties: "+e.getMessage());
		}
		// Sub-fields read from XML that matched no property never received a type, so they are
		// removed here.
		removeUntypedFields();
	}

	public void setEjbReferenceHome(String ejbReferenceHome) {
		this.ejbReferenceHome=ejbReferenceHome;
	}

	/**
	 * Derives the column name on first use and caches it. A sub-field joins its parent's column
	 * name with its own name; a peer field skips its parent and joins with the grandparent
	 * instead, because the peer has the same name as the reference it belongs to. Underscores are
	 * then appended until the schema allows the name.
	 */
	public String getPersistenceName() {
		if (persistenceName==null) {
			if (getName3()==null) throw new InternalError("Unnamed field: "+this);
			CmpField parentField = parent;
			if(parentField != null && parentField.peerField == this)
				parentField = parentField.parent;
			if(parentField != null)
				persistenceName = TypeHelper.joinCapitalized(parentField.getPersistenceName(), getName3());
			else
				persistenceName = getName3();
			if(fieldNameDebug)
				System.out.println("Verifying '"+persistenceName+"' against schema '"+getOwner().getSchema());
			while(!getOwner().getSchema().isAllowedField(persistenceName))
				persistenceName = persistenceName + "_";
			if(fieldNameDebug)
				System.out.println("Result: " + persistenceName + ", disallowed fields are: " + getOwner().getSchema().getDisallowedFields());
		}
		else
			if(fieldNameDebug)
				System.out.println("Preset name: " + persistenceName);
		return persistenceName;
	}

	public String getEjbReferenceHome() {
		return ejbReferenceHome;
	}

	public void setPersistenceName(String persistenceName) {
		this.persistenceName=persistenceName;
	}

	/**
	 * Removes, through the iterator, every sub-field whose type is still null; needs a non-null
	 * sub-field set.
	 */
	protected void removeUntypedFields() {
		for (Iterator it=subFields.iterator();it.hasNext();) {
			if (((CmpField)it.next()).getFieldType()==null) it.remove();
		}
	}

	/**
	 * Creates an empty set on demand for types 2 and 3 only; for any other type it may return
	 * null.
	 */
	public Set getSubFields() {
		SortedSet localSubFields = subFields;
		if(localSubFields == null && (persistenceType == 3 || persistenceType == 2))
			localSubFields = subFields = new TreeSet();
		return localSubFields;
	}

	/**
	 * Replaces the sub-fields and switches to the fields mapping (3), without checking the new
	 * fields.
	 */
	public void setFields(SortedSet subFields) {
		this.subFields=subFields;
		persistenceType=3;
	}

	/**
	 * Turns ClassNotFoundException into the unchecked NoClassDefFoundError, so the static class
	 * caches can be filled inside expressions.
	 */
	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		}
		catch(ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	public void setProperties(SortedSet subFields) {
		this.subFields=subFields;
		// Rejects a property set whose first member is uninitialized once this field has a type,
		// then switches to the properties mapping (2).
		if(!subFields.isEmpty()) {
			CmpField firstProperty = (CmpField) subFields.iterator().next();
			if(firstProperty.getFieldType() == null && fieldType != null) {
				throw new InternalError("Uninitialized");
			}
		}
		persistenceType=2;
	}

	/**
	 * Reads an <entity-ref> element: the field becomes an entity reference (4) and records the
	 * home attribute. A nested <cmp-field-mapping> becomes the peer field; without one the peer is
	 * left as it is, and resolveEntityRef creates it later.
	 */
	public void readEntityRef(Node entityRefNode,EjbJarDescriptor descriptor) throws InstantiationException {
		persistenceType=4;
		Node ejbReferenceFieldNode = XMLUtils.getChildNode(entityRefNode, "cmp-field-mapping");
		ejbReferenceHome=XMLUtils.getAttribute(entityRefNode, "home");
		if (ejbReferenceFieldNode!=null) {
			CmpField peerField=new CmpField(this,owner,XMLUtils.getAttribute(ejbReferenceFieldNode, "name"));
			peerField.readMappingXml(ejbReferenceFieldNode,descriptor);
			if (peerField.getName3()==null) throw new InstantiationException("Missing 'name' attribute in <cmp-field-mapping> tag");
			this.peerField=peerField;
		}
	}

	/**
	 * Returns a Java source expression for a composite hash code, or "0" when there are no
	 * sub-fields. The null guard tests what lies before the last dot of the accessor: for
	 * "pk.addr" it gives "pk == null ? 0 : (...)". An accessor without a dot is tested itself.
	 */
	public String getNullSafeExpression(String accessor) {
		String result = "0";

		if(subFields != null && subFields.size() != 0) {
			String[] fields = new String[subFields.size()];
			Class[] types = new Class[subFields.size()];

			Iterator it = subFields.iterator();

			for(int i=0; i < subFields.size(); i++) {
				CmpField next = (CmpField) it.next();
				fields[i] = next.getName3();
				types[i] = next.getFieldType();
			}

			int dotPos = accessor.lastIndexOf('.');
			String check = dotPos < 0 ? accessor : accessor.substring(0, dotPos);
			result = check + " == null ? 0 : ("+TypeHelper.buildHashCodeExpression(accessor, fields, types)+")";
		}

		return result;
	}
	/*
		appends the operator and the right-hand operand of a comparison
	*/
	public void appendComparisonOperand(StringBuffer sb,String compareOp,CmpField field, String sourceAlias) throws CompilationException {
		sb.append(' ');
		sb.append(compareOp);
		sb.append(' ');
		if(field == null) {
			sb.append("?");
		} else {
			if(field.getPersistenceType() == 4)
				field = field.getPeerField();

			if(field.getPersistenceType() == 3 && field.getSubFields().size()==1) {
				field = (CmpField) field.getSubFields().iterator().next();
			}
			switch(field.getPersistenceType()) {
				case 1:
					sb.append((sourceAlias==null?field.owner.getName4():sourceAlias)+"."+field.getPersistenceName());
					break;
				default:
					throw new CompilationException(this+": Illegal comparation type to "+field.getName3()+" ("+field.getPersistenceType()+") ("+field.getSubFields()+", "+(field.parent==null?null:field.parent.getFieldType())+")");
			}
		}
	}

	/**
	*	Resolves the field's type and its persistence mapping.
	*/
	public void initialize(DeploymentLookup lookup,Class parentFieldType,Class type) throws InstantiationException {
		// The type is stored before the null check, so a null argument leaves fieldType null
		// before the exception is thrown.
		this.fieldType = type;

		if(type == null)
			throw new NullPointerException("type was null");

		EntityDescriptor2 entityDescriptor = getEntity();

		// A dependent class with the same name as the type makes the field a properties mapping
		// further down.
		if(relationGroup == null && entityDescriptor != null)
			relationGroup = entityDescriptor.getOwner().findDependent(type.getName());

		// When the other role is many, the collection mapping is built now so that the following
		// checks can rely on it.
		if (relationshipRole != null && relationshipRole.getOtherRole().isMany() ) {
			getMapping(true);
		}

		if(persistenceType == 10) {
			persistenceName=null;
			persistenceTypeName = null;
			// A peer-collection field falls back to unresolved when there is no peer role, when
			// the peer role is many, or when this role is many and the other side's mapping table
			// is this entity's own table.
			if(getPeerRole()==null||getPeerRole().isMany() || (getRelationshipRole().isMany() && getPeerRole().getCmrField().getTarget().getMapping(true).getName4().equals(getEntity().getName4())))
				persistenceType = 0;
		}
		 else
			if(relationshipRole != null && relationshipRole.getOtherRole().isMany() && persistenceType != 8 && persistenceType != 7) {
				persistenceType = 0;
				persistenceTypeName = null;
				persistenceName=null;
		}

		// The type is inferred only when the field is unresolved and has no explicit SQL type; a
		// field with an explicit type ends up as a single column.
		if (persistenceType==0 && persistenceTypeName==null) {
			// A peer-collection field needs a peer-many CMR field and a peer target with a single
			// key field. For the many side of a one-to-many role, it also needs the other side's
			// mapping table to differ from this owner's table.
			if(relationshipRole != null && relationshipRole.getCmrField().isPeerMany() && ((EntityDescriptor2) getPeerRole().getRoleSource().getTarget()).getPrimKeyField() != null) {
				if(relationshipRole.isMany() && !relationshipRole.getOtherRole().isMany()) {
					AbstractRelationshipMapping otherMapping = relationshipRole.getOtherRole().getCmrField().getTarget().getMapping(false);
					if(otherMapping != null && !getOwner().getName4().equals(otherMapping.getName4()))
						setPersistenceType(10);
				} else {
					setPersistenceType(10);
				}
			}
			if(persistenceType != 10) {
				if(relationGroup != null) {
					// A type that is not an EJB interface, or any type when no lookup is
					// available, is stored as a value; otherwise the field becomes an entity
					// reference (4).
					setPersistenceType(2);
				} else if (!(ejbObjectClass==null?(ejbObjectClass=loadClass("javax.ejb.EJBObject")):ejbObjectClass).isAssignableFrom(fieldType)
						&& !(ejbLocalObjectClass==null?(ejbLocalObjectClass=loadClass("javax.ejb.EJBLocalObject")):ejbLocalObjectClass).isAssignableFrom(fieldType)
						|| lookup == null) {
					// A Map or Hashtable field with a declaring type reads its key and value types
					// from static fields; other collection types resolve their element type;
					// everything else is checked for Properties and arrays.
					if((hashtableClass==null?(hashtableClass=loadClass("java.util.Hashtable")):hashtableClass) != fieldType
							&& (mapClass==null?(mapClass=loadClass("java.util.Map")):mapClass) != fieldType || parentFieldType == null) {
						if(fieldType != (collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass)
								&& fieldType != (setClass==null?(setClass=loadClass("java.util.Set")):setClass)
								&& fieldType != (listClass==null?(listClass=loadClass("java.util.List")):listClass)
								&& fieldType != (vectorClass==null?(vectorClass=loadClass("java.util.Vector")):vectorClass)) {
							// Properties become a map from string to string. Arrays become a list
							// of their component type, except byte[] and char[], which stay
							// unresolved and so become single columns, as do all other types.
							if(fieldType == (propertiesClass==null?(propertiesClass=loadClass("java.util.Properties")):propertiesClass)) {
								MapMappingDescriptor mapMapping = new MapMappingDescriptor(this);
								mapMapping.setKeyTypeName("java.lang.String");
								mapMapping.setValueTypeName("java.lang.String");
								mapping = mapMapping;
								persistenceType = 6;
							} else if(fieldType.isArray() && fieldType != (byteArrayClass==null?(byteArrayClass=loadClass("[B")):byteArrayClass)
									&& fieldType != (charArrayClass==null?(charArrayClass=loadClass("[C")):charArrayClass)) {
								Class componentType = TypeHelper.getComponentType(fieldType, -1);
								AbstractRelationshipMapping listMapping = new CollectionMapping(this, 5);
								listMapping.setValueTypeName(componentType.getName());
								mapping = listMapping;
								persistenceType = 5;
							}
						} else {
							// The declaring class is passed on, so the "<name>_type" lookup runs
							// on it.
							resolveCollectionMapping(entityDescriptor, parentFieldType);
						}
					} else {
						// the declaring class may name key and value types in public static Class fields
						try {
							// Example: a field "attrs" needs public static Class fields
							// attrs_keyType and attrs_valueType on its declaring class. If either
							// is missing or inaccessible, the field stays unresolved and becomes a
							// single column.
							Field keyTypeField = parentFieldType.getField(getName3()+"_keyType");
							Field valueTypeField = parentFieldType.getField(getName3()+"_valueType");
							if(keyTypeField.getType() == (classClass==null?(classClass=loadClass("java.lang.Class")):classClass)
									&& valueTypeField.getType() == (classClass==null?(classClass=loadClass("java.lang.Class")):classClass)
									&& Modifier.isStatic(keyTypeField.getModifiers())
									&& Modifier.isStatic(valueTypeField.getModifiers())) {
								Class keyType = (Class) keyTypeField.get(null);
								Class valueType = (Class) valueTypeField.get(null);
								MapMappingDescriptor mapMapping = new MapMappingDescriptor(this);
								mapMapping.setKeyTypeName(keyType.getName());
								mapMapping.setValueTypeName(valueType.getName());
								mapping = mapMapping;
								persistenceType = 6;
							}
						}
						catch(NoSuchFieldException e) {
						}
						catch(IllegalAccessException e) {
						}
					}
				} else {
					persistenceType = 4;
				}
			}
		}
		if(persistenceType == 0) {
			persistenceType = 1;
		}

		// Collection types are checked against the Java type, and the mapping receives the peer
		// role. A collection mapping on a java.util.Set field is changed to a set mapping (7); on
		// a java.util.List field it raises an exception.
		if (persistenceType ==5||persistenceType ==6||persistenceType ==7||persistenceType ==8) {
				this.mapping.relationshipRole=getPeerRole();
				if(persistenceType ==5) {
					if (fieldType != (collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass) &&
						fieldType != (listClass==null?(listClass=loadClass("java.util.List")):listClass) &&
						fieldType != (vectorClass==null?(vectorClass=loadClass("java.util.Vector")):vectorClass)
						&& !fieldType.isArray()
						) {
							throw new InstantiationException("<list-mapping> can only be used on the types java.util.List, java.util.Collection, java.util.Vector and TheType[] (not " + type.getName()+")");
						}
				}
				else

				if(persistenceType ==6) {
					if(fieldType != (mapClass==null?(mapClass=loadClass("java.util.Map")):mapClass)
							&& fieldType != (hashtableClass==null?(hashtableClass=loadClass("java.util.Hashtable")):hashtableClass)
							&& fieldType != (propertiesClass==null?(propertiesClass=loadClass("java.util.Properties")):propertiesClass )
					) {
						throw new InstantiationException("<map-mapping> can only be used on the types java.util.Map, java.util.Hashtable, java.util.Properties (not "+type.getName()+")");
					}
				}
				else

				if(persistenceType == 7) {
					if(fieldType != (setClass==null?(setClass=loadClass("java.util.Set")):setClass)
						&&
						fieldType != (collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass)) {
						throw new InstantiationException("<set-mapping> can only be used on the type java.util.Set or java.util.Collection (not "+type.getName()+")");
					}
				}
				else

				if(persistenceType == 8 && fieldType != (collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass)) {
					// a Set typed field falls back to a set mapping
					if(fieldType != (setClass==null?(setClass=loadClass("java.util.Set")):setClass)) {
						throw new InstantiationException("<collection-mapping> can only be used on the type java.util.Collection (not "+type.getName()+")");
					}
					persistenceType=7;
				}

				// The mapping is prepared against the owner's primary key and schema.
				mapping.prepareMapping(owner.getPrimaryKey(), lookup, getOwner().getSchema(), null);
		}
		if (persistenceType==4) {
			// Resolving the reference may turn the field into a single column (1).
			resolveEntityRef(lookup);
		}
		else if(persistenceType == 2) {
			loadBeanProperties(lookup);
		}
		else if(persistenceType == 3) {
			// A fields mapping takes its sub-fields from the public instance fields of the type.
			// The new set replaces the old one, so XML sub-fields that match no such field are
			// dropped.
			Field[] typeFields=type.getFields();
			TreeSet newSubFields=new TreeSet();

			for(int i=0;i<typeFields.length;i++) {

				Field currentReflectField = typeFields[i];

				if(!Modifier.isStatic(currentReflectField.getModifiers()) && Modifier.isPublic(currentReflectField.getModifiers())) {
					CmpField matchingField;
					// For the entity's primary key, each public field must be one of the entity's
					// CMP or CMR fields; otherwise the error message lists them.
					if (getEntity().getPrimaryKey() == this) {
						matchingField = getEntity().findCmpField(currentReflectField.getName(),getEntity());
						if (matchingField==null) {
							StringBuffer msg=new StringBuffer();
							msg.append("'"+currentReflectField.getName()+"' is a public non-static field in class '"+currentReflectField.getDeclaringClass().getName()+"' in the composite primary key of entity '"+getEntity().getName3()+"', but it was not one of it's CMP or CMR fields. ");
							boolean firstField=true;
							for (Iterator it=getEntity().getCmpFields().iterator();it.hasNext();) {
								if (firstField) msg.append("The CMP and CMR fields in the entity are: ");
								else msg.append(", ");
								firstField=false;
								msg.append(((CmpField)it.next()).getName3());
							}
							if (firstField) msg.append("The entity has no CMP or CMR fields");
							throw new InvalidEJBAssemblyException(msg.toString(), "14.1.9.2");
						}
					} else {
						matchingField = findSubField(currentReflectField.getName());
						if (matchingField==null) {
							matchingField=new CmpField(this,owner,currentReflectField.getName());
						}
					}

					if (matchingField != null) {
						matchingField.initialize(lookup,getFieldType(),currentReflectField.getType());
						matchingField.setReflectField(currentReflectField);
						newSubFields.add(matchingField);
					}
				}
			}
			subFields = newSubFields;
		}

		if ((persistenceType==3||persistenceType==2)) {
			try {
				// Properties and fields mappings need a public no-argument constructor.
				getFieldType().getConstructor(TypeHelper.NO_CLASSES);
			} catch (NoSuchMethodException e) {
				throw new InstantiationException("cmp-field of type '"+getFieldType().getName()+"' does not have a no-arg constructor which is needed for properties/fields based mapping");
			}
		}

		// A role whose peer is many must be typed java.util.Collection or java.util.Set.
		if(relationshipRole != null && relationshipRole.getOtherRole().isMany() && type != (collectionClass==null?(collectionClass=loadClass("java.util.Collection")):collectionClass) && type != (setClass==null?(setClass=loadClass("java.util.Set")):setClass))
			throw new InstantiationException("The type for a role who's peer is set to multiplicity 'Many' must be either a 'java.util.Collection' or a 'java.util.Set', not a '"+TypeHelper.toSourceName(type, 0)+"' in ejb-relationship '"+(relationshipRole.getRelationship().getDescription()==null?"unnamed":relationshipRole.getRelationship().getDescription())+"', consider altering the relationship peer to a multiplicity of 'One' if that's what was intended");

		// sanity checks: referenced and sub fields must have been given a type
		if(peerField != null && peerField.fieldType == null)
			throw new InternalError("ejb reference field was not initialized");

		// Only the first sub-field is checked for a type.
		if(subFields != null && !subFields.isEmpty() && ((CmpField)subFields.iterator().next()).fieldType == null)
			throw new InternalError("unset: " + subFields + " in " + this+" ("+persistenceType+")");
	}

	/**
	 * Counts this field's columns. A persistence manager counts its column map (0 when there is
	 * none). None, collection and peer-collection fields count 0, and an entity reference counts
	 * its peer's columns. Composites add up their sub-fields, so two single-column properties give
	 * 2. Any other type counts 1.
	 */
	public int countColumns() {
		if(persistenceManager != null) {
			Map columns = persistenceManager.getColumns();
			if(columns == null)
				return 0;
			return columns.size();
		}

		switch(persistenceType) {
			case -1 :
				return 0;
			case 5:
			case 6:
			case 7:
			case 8:
				return 0;

			case 4 :
				return peerField.countColumns();

			case 10 :
				return 0;

			case 2:
			case 3:

				int i = 0;
				for (Iterator it = subFields.iterator();it.hasNext(); ) {
					CmpField subField=(CmpField)it.next();
					i += subField.countColumns();
				}
				return i;
		}

		return 1;
	}

	public void setPropertyDescriptor(PropertyDescriptor propertyDescriptor) {
		this.propertyDescriptor=propertyDescriptor;
	}

	public PropertyDescriptor getPropertyDescriptor() {
		return propertyDescriptor;
	}

	public EntityDescriptor getOwnerRef() {
		return owner;
	}

	public String getPersistenceTypeName() {
		return persistenceTypeName;
	}
}
