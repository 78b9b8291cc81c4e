/*
 * Describes one container-managed field of an entity bean or dependent and turns its mapping into
 * database-facing output. A field is built from a cmp-field element or programmatically, enriched
 * by a cmp-field-mapping element through _yub, and then resolved by _aa against its Java type. _aa
 * settles the byte persistenceType that most later methods switch on: -1 none, 0 unset, 1 single
 * column, 2 bean properties, 3 public fields, 4 entity reference, 5 to 8 list, map, set and
 * collection OR mappings, and 10 peer. Composite fields keep child fields in propertyFields and
 * reference fields keep ejbReferenceField, so column definitions (_rtd), column lists (_yhc),
 * comparisons (_yfb) and column counts (_rld) recurse down that tree. _aa must run before these
 * generators, because only it turns a leftover 0 into 1; _ytb and _fy write the configuration back
 * out as XML.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._cr;
import com.dorbevel._cv;
import com.dorbevel._hu;
import com.dorbevel._ie;
import com.dorbevel._ip;
import com.dorbevel._kv;
import com.dorbevel._ky;
import com.dorbevel._mm;
import com.dorbevel._na;
import com.dorbevel._pl;
import com.dorbevel._ww;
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
 * Equality and hashing use the name plus the owner, while compareTo uses the name alone. The
 * TreeSets of child fields therefore hold one field per name, iterated in String.compareTo order,
 * and that order fixes the column order of composite fields.
 */
public class ContainerManagedField
        extends AbstractDescribable
        implements _na, Cloneable, Comparable {
    /**
     * Read once through _kv._dib with the key "ejb.fieldname.debug" and a default of false; when
     * true, _mq and _yub print to standard output how column names were chosen.
     */
    public static final boolean _teb = _kv._dib("ejb.fieldname.debug",
            false);

    /**
     * Enclosing composite or referencing field, null for a top-level field. _mq builds column
     * names from it, _sad builds a colon path from it, and _ybb climbs it to the root.
     */
    private ContainerManagedField parent;
    /**
     * Java type set by _aa and null until then; _rpd and the "Uninitialized" checks treat a null
     * type as a field that was never resolved.
     */
    private Class type;
    /**
     * Mapping code, 0 by default. It is set by _mu, by the mapping elements read in _yub, by _rsd,
     * _rrd, _dvd and _dc, and by the inference in _aa. _rtd throws on a leftover 0, so _aa has to
     * run first.
     */
    private byte persistenceType;
    private byte explicitPersistenceType;
    /**
     * Column name, null until it is set by _mx or computed and cached by _mq. _aa and _mr clear it
     * when they change the mapping kind, which lets _mq derive it again.
     */
    private String databaseName;
    /**
     * Explicit column type, or the "[NONE]" or "[PEER]" marker stored by _mu. While it is null,
     * _rtd derives the type through _gpb.
     */
    private String databaseType;
    /**
     * OR mapping object used by the collection and map codes 5 to 8; _mr(true) guarantees that one
     * exists.
     */
    private _cv orMapping;

    /**
     * Field that holds the referenced bean's key for a reference (4, and 9 in _rtd). _rod creates
     * it with this field's name and this field as parent, or _rrd reads it from XML.
     */
    private ContainerManagedField ejbReferenceField;

    /**
     * Child fields for bean-properties (2) and public-fields (3) mappings, kept sorted by name
     * through compareTo.
     */
    private SortedSet propertyFields;
    /**
     * Reflection handles recorded while resolving children: the Field comes from _aa on
     * public-field children, the PropertyDescriptor from _mw on bean-property children.
     */
    private Field fieldDescriptor;
    private PropertyDescriptor propertyDescriptor;
    /**
     * Home name of the referenced entity bean. _rod looks it up first and replaces it with the
     * resolved bean's _iz().
     */
    private String ejbReferenceHome;

    /**
     * Descriptor that owns the field; child and reference fields built here receive the same
     * owner. The first constructor rejects null, and equals, _mq and the SQL builders read it.
     */
    private _cr owner;
    /**
     * Dependent descriptor found by the field's class name in _aa. When present, it sends the
     * field to bean-property mapping, and _mw keeps only the properties it declares.
     */
    private Dependent dependent;
    /**
     * Role set through _jnd; null for a plain CMP field. _fy writes a cmp-field element only when
     * it is null.
     */
    private EJBRelationshipRole relationshipRole;
    /**
     * Set by _rqd. When present, _rtd, _rld, _yfb and _ytb use its columns and properties instead
     * of the persistenceType switch.
     */
    private FieldPersistenceManager persistenceManager;

    /**
     * Builds a field programmatically. A null name is stored as the empty string, so later _av()
     * calls never return null for fields made here.
     */
    public ContainerManagedField(ContainerManagedField parent,
                                 _cr owner, String name) {
        this.parent = parent;
        this.owner = owner;
        if (name == null)
            _ba("");
        else
            _ba(name);

        // The owner check runs after the assignments, so a null owner still ends construction with
        // a NullPointerException; the XML constructor below does not make this check.
        if (owner == null)
            throw new NullPointerException("owner was null");
    }

    /**
     * Reads a cmp-field element whose only accepted children are field-name and description. Any
     * other child not filtered out by XMLUtils._dob aborts with an InvalidEJBAssemblyException
     * citing section 22.5.
     */
    public ContainerManagedField(ContainerManagedField parent,
                                 _cr owner, Node node) throws InstantiationException {
        this.parent = parent;
        this.owner = owner;
        NodeList list = node.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            String nodeName = n.getNodeName();
            // Children for which XMLUtils._dob(nodeName) is true are skipped without inspection;
            // every other child's text is read with getStringValue before its name is checked.
            if (!XMLUtils._dob(nodeName)) {
                String value = XMLUtils.getStringValue(n);
                if (nodeName.equals("field-name")) {
                    _ba(value);
                } else if (nodeName.equals("description")) {
                    _by(value);
                } else
                    throw new InvalidEJBAssemblyException
                            ("Illegal cmp-field subtag: " + nodeName,
                                    "22.5");
            }
        }

        // A missing field-name child leaves the name null, and an empty one leaves it "". Both are
        // rejected, because _mq, equals and compareTo all depend on a usable name.
        if (_av() == null)
            throw new InvalidEJBAssemblyException
                    ("cmp-field tag with missing field-name subtag",
                            "22.5");

        if (_av().length() == 0)
            throw new InvalidEJBAssemblyException
                    ("cmp-field tag with empty field-name subtag",
                            "22.5");
    }

    public void _ba(String s) {
        super._ba(s);
    }

    /**
     * Appends underscores to a preset column name until schema._xb accepts it; for example, a
     * rejected "user" is tried again as "user_". A null name is left for _mq to derive later.
     */
    public void _rmd(DatabaseSchema schema) {
        if (databaseName != null) {
            while (!schema._xb(databaseName))
                _mx(databaseName + "_");
        }
    }

    /**
     * Resolves the field against its Java type. It settles persistenceType: explicit XML choices
     * are largely kept, an unset 0 is inferred from the type, and whatever is still unset becomes
     * 1. It then builds or checks the OR mapping, resolves references and children recursively,
     * and validates constructors and relationship collection types. holder is the class whose
     * static hint fields (<name>_type, <name>_keyType, <name>_valueType) are consulted. When
     * registry is null, an EJB interface type is not turned into a reference.
     */
    public void _aa(_mm registry, Class holder,
                       Class type)
            throws InstantiationException {
        this.type = type;
        if (type == null)
            throw new NullPointerException("type was null");

        // bean is null when the root field's owner is not an EntityBeanDescriptor, and the
        // dependent lookup below is then skipped.
        EntityBeanDescriptor bean = _ybb();

        // A dependent that is already set is kept. Otherwise the bean's dependents are searched by
        // this field's class name, and a hit later sends the field to bean-property mapping
        // through _mu(2).
        if (dependent == null && bean != null)
            dependent = bean._lq()._hvc(type.getName());

        // When the peer role is _wn (the state the final check of this method reports as
        // multiplicity 'Many'), _mr(true) creates a collection OR mapping up front unless one
        // already exists. This leaves the code at 5, 7 or 8.
        if (relationshipRole != null &&
                relationshipRole._xvb()._wn())
            _mr(true);

        if (persistenceType == 10) {
            // A peer (10) field owns no column, so its name and type are cleared. It drops back to
            // 0 when there is no peer role, when the peer role is _wn, or when this role is _wn
            // and the mapping from _xvb()._yab()._xzb()._mr(true) has the same _ms() as this bean.
            databaseType = null;
            databaseName = null;

            // A peer relationship without a proper
            // mapping
            if (_xvb() == null ||
                    _xvb()._wn() ||
                    (_fsd()._wn() &&
                            _xvb()._yab()._xzb()._mr(true)._ms().equals
                                    (_ybb()._ms())))
                persistenceType = 0;
        } else if (relationshipRole != null &&
                relationshipRole._xvb()._wn() &&
                persistenceType != 8 &&
                persistenceType != 7) {
            // A field whose peer role is _wn must end up collection-mapped. Unless set (7) or
            // collection (8) was already chosen, the code is reset to 0 with name and type
            // cleared, so that the inference below picks the mapping.
            persistenceType = 0;
            databaseType = null;
            databaseName = null;
        }

        if (persistenceType == 0 && databaseType == null) {
            // When the role's _yab()._mqd() holds and the peer bean has a _jc(), the field becomes
            // a peer (10). This happens always when this role is not _wn or the peer role is _wn.
            // Otherwise it happens only when the peer side already has an OR mapping whose _ms()
            // differs from the owner's.
            if (relationshipRole != null &&
                    relationshipRole._yab()._mqd() &&
                    ((EntityBeanDescriptor) _xvb()._xyb()._xzb())
                            ._jc() != null) {
                if (relationshipRole._wn() &&
                        !relationshipRole._xvb()._wn()) {
                    // Don't assume peer; see if he do anything special
                    _cv mapping = relationshipRole.
                            _xvb()._yab()._xzb()._mr(false);
                    if ((mapping != null && !_xd()._ms().equals
                            (mapping._ms()))) {
                        _mu(10);
                    }
                } else {
                    this._mu(10);
                }
            }

            // Inference from the Java type, tried in this order: a known dependent, an EJB remote
            // or local interface, Hashtable or Map, Collection/Set/List/Vector, Properties, then
            // arrays. Types matching none stay 0 and become a single column below, as do Map
            // fields without usable hints and collections whose element type _sbd cannot find.
            if (persistenceType != 10) {
                if (dependent != null)
                    _mu(2);
                else if (EJBObject.class.isAssignableFrom(this.type) ||
                        EJBLocalObject.class.isAssignableFrom(this.type)) {
                    // Reference resolution needs the registry. Without one, the field stays 0 and
                    // ends up a plain column.
                    if (registry != null)
                        persistenceType = 4;
                } else if (Hashtable.class == this.type ||
                        Map.class.equals(this.type)) {
                    if (holder != null) {
                        // Test if we have some weird half-way
                        // mapping
                        try {
                            // A Map needs two public static Class fields on the holder; field
                            // "prices", for example, needs prices_keyType and prices_valueType. If
                            // either is missing, unreadable, not static or not a Class, the
                            // exception is swallowed and the field stays 0.
                            Field keyType = holder.getField
                                    (_av() + "_keyType");
                            Field valueType = holder.getField
                                    (_av() + "_valueType");

                            if (Class.class == keyType.getType() &&
                                    Class.class == valueType.getType() &&
                                    Modifier.isStatic(keyType.getModifiers()) &&
                                    Modifier.isStatic(valueType.getModifiers())) {
                                // get(null) reads the static values; their class names become the
                                // key and value types of a new map mapping.
                                Class keyKlass = (Class) keyType.get(null);
                                Class valueKlass = (Class) valueType.get(null);
                                _ip mapping = new _ip
                                        (this);
                                mapping._jec(keyKlass.getName());
                                mapping._mnd
                                        (valueKlass.getName());
                                orMapping = mapping;
                                persistenceType = 6;
                            }
                        } catch (NoSuchFieldException | IllegalAccessException ignored) {
                            // No type found, or couldn't fetch - fail.
                        }
                    }
                } else if (Collection.class == this.type ||
                        Set.class == this.type ||
                        List.class == this.type ||
                        Vector.class == this.type) {
                    // _sbd takes the element type from the relationship role or from a <name>_type
                    // hint on the holder, and sets 5, 7 or 8 to match the Java type.
                    _sbd(bean, holder);
                } else if (Properties.class == this.type) {
                    // Properties always maps String keys to String values, so no hint fields are
                    // needed.
                    _ip
                            mapping = new _ip(this);
                    mapping._jec("java.lang.String");
                    mapping._mnd("java.lang.String");
                    orMapping = mapping;
                    persistenceType = 6;
                } else if (this.type.isArray()) {
                    // byte[] and char[] fall through to a single column. Other arrays become list
                    // mappings whose element class is the one returned by _ky._uwc(type, -1).
                    if (byte[].class != this.type &&
                            char[].class != this.type) {
                        Class componentType = _ky._uwc
                                (this.type, -1);
                        _cv mapping = new _hu
                                (this, 5);
                        mapping._mnd
                                (componentType.getName());
                        orMapping = mapping;
                        persistenceType = 5;
                    }
                }
            }
        }

        // Anything still unset becomes a plain column; the rest of _aa never sets 0 again.
        if (persistenceType == 0)
            persistenceType = 1;

        // Call sub-fields too...
        if (
                persistenceType == 5 ||
                        persistenceType == 6 ||
                        persistenceType == 8 ||
                        persistenceType == 7) {
            // The OR mapping receives the peer role (null for plain collections), and the Java
            // type is then checked against the mapping kind. A mismatch throws an
            // InstantiationException naming the offending type.
            orMapping._bkb = _xvb();

            // Check the type-hint
            if (persistenceType == 5) {
                // List-mapping accepts Collection, List, Vector and any array, but not Set; _sbd
                // gives Set fields set-mapping (7) instead.
                if (Collection.class != this.type &&
                        List.class != this.type &&
                        Vector.class != this.type &&
                        !this.type.isArray()) {
                    throw new InstantiationException("<list-mapping> " +
                            "can only be used on the types " +
                            "java.util.List, java.util.Collection, " +
                            "java.util.Vector and TheType[] (not " +
                            type.getName() + ")");
                }
            } else if (persistenceType == 6) {
                if (Map.class != this.type &&
                        Hashtable.class != this.type &&
                        Properties.class != this.type) {
                    throw new InstantiationException("<map-mapping> " +
                            "can only be used on the types " +
                            "java.util.Map, java.util.Hashtable, " +
                            "java.util.Properties (not " +
                            type.getName() + ")");
                }
            } else if (persistenceType == 7) {
                if (Set.class != this.type &&
                        Collection.class != this.type) {
                    throw new InstantiationException("<set-mapping> " +
                            "can only be used on the type " +
                            "java.util.Set or java.util.Collection (not " +
                            type.getName() + ")");
                }
            } else if (persistenceType == 8) {
                // A collection-mapping declared on a Set is turned into a set-mapping (7); any
                // type other than Collection or Set throws.
                if (Collection.class != this.type) {
                    if (Set.class != this.type) {
                        throw new InstantiationException("<collection-mapping> " +
                                "can only be used on the type " +
                                "java.util.Collection (not " +
                                type.getName() + ")");
                    } else {
                        persistenceType = 7;
                    }
                }
            }

            // Completes the mapping with the owner's _ww(), the registry and the owner's schema
            // from _xd()._gob().
            orMapping._aa(owner._ww(),
                    registry, _xd()._gob(),
                    null);
        }

        // References, bean properties and public fields resolve their children next. Each child's
        // _aa call runs the same steps recursively.
        if (persistenceType == 4) {
            _rod(registry);
        } else if (persistenceType == 2) {
            _mw(registry);
        } else if (persistenceType == 3) {
            // Public-fields mapping rebuilds propertyFields from the public non-static fields of
            // the type. XML children whose names match such a field are reused through _nzd and
            // keep their settings; the others are dropped.
            Field[] fields = type.getFields();
            SortedSet propertyFields = new TreeSet();
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];

                if (!Modifier.isStatic(field.getModifiers()) &&
                        (Modifier.isPublic(field.getModifiers()))) {
                    ContainerManagedField sub = null;

                    // When this field is the bean's _ww() (the composite primary key, per the
                    // message below), every key field must already be a CMP or CMR field of the
                    // bean, found through _oh. A miss throws and lists the bean's fields from
                    // _yec().
                    if (_ybb()._ww() == this) {
                        sub = _ybb()._oh
                                (field.getName(), _ybb());
                        if (sub == null) {
                            StringBuffer buf = new StringBuffer();
                            buf.append("'" + field.getName() +
                                    "' is a public non-static field in class '" +
                                    field.getDeclaringClass().getName() +
                                    "' in the composite primary key of entity '" +
                                    _ybb()._av() + "', but it was " +
                                    "not one of it's CMP or CMR fields. ");
                            // first stays true only when _yec() yields nothing, which selects the
                            // wording that the entity has no CMP or CMR fields.
                            boolean first = true;
                            Iterator i2 = _ybb()._yec().iterator();
                            while (i2.hasNext()) {
                                if (first)
                                    buf.append("The CMP and CMR fields " +
                                            "in the entity are: ");
                                else
                                    buf.append(", ");
                                first = false;

                                buf.append(((ContainerManagedField) i2.next()).
                                        _av());
                            }

                            if (first)
                                buf.append("The entity has no CMP or CMR " +
                                        "fields");

                            throw new InvalidEJBAssemblyException
                                    (buf.toString(), "14.1.9.2");
                        }
                    } else {
                        // Outside the key case, a same-named child read earlier from XML is
                        // reused, and only unknown names get a new child with this field as
                        // parent.
                        sub = _nzd(field.
                                getName());
                        if (sub == null) {
                            sub = new ContainerManagedField
                                    (this, owner, field.getName());
                        }
                    }

                    if (sub != null) {
                        // Each child is resolved with this field's type as its holder and then
                        // records the reflected Field through _rud.
                        sub._aa(registry, _au(),
                                field.getType());
                        sub._rud(field);
                        propertyFields.add(sub);
                    }
                }
            }

            // The set is assigned only after every child resolved, so an exception thrown midway
            // leaves the previous set in place.
            this.propertyFields = propertyFields;
        }

        // Check for public no-arg constructor in the relevant types
        if (persistenceType == 3 ||
                persistenceType == 2) {
            // Properties and fields mappings need a constructor of the type for the parameter
            // types _ky._do. A miss is reported as a missing no-arg constructor.
            try {
                _au().getConstructor(_ky._do);
            } catch (NoSuchMethodException e) {
                throw new InstantiationException("cmp-field of type '" +
                        _au().getName() +
                        "' does not have a no-arg constructor which " +
                        "is needed for properties/fields based mapping");
            }
        }

        // Check for correct collection role type
        if (relationshipRole != null &&
                relationshipRole._xvb()._wn()) {
            // A role whose peer is _wn may only sit on a Collection or Set field. The message
            // shows the type through _ky._mn(type, 0) and names the relationship by its _bu(), or
            // "unnamed".
            if (this.type != Collection.class &&
                    this.type != Set.class)
                throw new InstantiationException("The type for a role who's " +
                        "peer is set to multiplicity 'Many' must be either " +
                        "a 'java.util.Collection' or a 'java.util.Set', not a '" +
                        _ky._mn(this.type, 0) +
                        "' in ejb-relationship '" +
                        (relationshipRole._cvd()._bu() != null ?
                                relationshipRole._cvd()._bu() : "unnamed") + "'" +
                        ", consider altering the relationship peer to a " +
                        "multiplicity of 'One' if that's what was intended");
        }

        // Consistency checks: a reference field must have been resolved by _rod, and the first
        // child in name order must have a type.
        if (ejbReferenceField != null &&
                ejbReferenceField.type == null)
            throw new InternalError("ejb reference field was not initialized");

        if (propertyFields != null && !propertyFields.isEmpty() &&
                ((ContainerManagedField) propertyFields.iterator().next()).type == null)
            throw new InternalError(
                    "unset: " + propertyFields + " in " + this + " (" +
                            persistenceType + ")");
    }

    /**
     * A home set here is tried first by _rod. If it names no bean, _rod clears it and searches by
     * type.
     */
    public void _rnd(String s) {
        ejbReferenceHome = s;
    }

    /**
     * Finds the entity bean a reference points to: by ejbReferenceHome through registry._phb when
     * a home is set, otherwise as the first Entity bean from registry._pgb that matches the
     * field's interface name, passing whether that interface is local. On success it records the
     * bean's home and resolves ejbReferenceField to the type of the bean's _ww field, then returns
     * true. Otherwise the field falls back to a plain column (1) and false is returned.
     */
    public boolean _rod
            (_mm registry)
            throws InstantiationException {
        BeanDescriptor bean;

        if (ejbReferenceHome != null)
            bean = registry._phb(ejbReferenceHome);
        else {
            String refType = type.getName();
            Collection beans = registry._pgb
                    (null, refType,
                            "Entity", null,
                            EJBLocalObject.class.isAssignableFrom(type));
            if (!(beans.isEmpty())) {
                Iterator i = beans.iterator();
                bean = (BeanDescriptor) i.next();
            } else
                bean = null;
        }

        // A home that finds no bean is cleared and the lookup is retried by type. The retry runs
        // with a null home, so it recurses at most once.
        if (bean == null && ejbReferenceHome != null) {
            ejbReferenceHome = null;
            return _rod(registry);
        }

        if (bean instanceof EntityBeanDescriptor) {
            EntityBeanDescriptor entityBean = (EntityBeanDescriptor) bean;
            ejbReferenceHome = entityBean._iz();

            // The reference field is created on first resolution with this field's name and this
            // field as parent; _mq then names its columns from this field's parent instead of from
            // this field.
            if (ejbReferenceField == null)
                ejbReferenceField =
                        new ContainerManagedField(this, owner, _av());

            // For a bean without a _jc() that is also not _yac(), the reference field is forced to
            // public-fields mapping (3) through _mu, so its own _aa resolves it field by field
            // instead of inferring a single column.
            if (entityBean._jc() == null &&
                    !entityBean._yac())
                ejbReferenceField._mu
                        (3);

            // The referenced bean receives registry._pnb(...) through _mj, and its schema is
            // fetched, before its _ww(registry, refSchema) is asked for the key type.
            entityBean._mj
                    (registry._pnb(entityBean._uz()));
            DatabaseSchema refSchema =
                    registry._gob
                            (entityBean._uz());
            ejbReferenceField._aa
                    (registry, null,
                            entityBean._ww(registry,
                                    refSchema)._au());

            if (ejbReferenceField.type == null) {
                throw new NullPointerException("type was null");
            }
        } else {
            // Fallback
            persistenceType = 1;
            ejbReferenceField = null;
            return false;
        }

        return true;
    }

    /**
     * Optimize; purge property fields that we don't
     * map to anything
     */

    protected void _rpd() {
        // A child has a null type when _aa never ran on it, for example an XML child from _rsd
        // whose name matched no property that has both a getter and a setter in _mw. Removing
        // through the iterator avoids a ConcurrentModificationException.
        for (Iterator i = propertyFields.iterator(); i.hasNext(); ) {
            ContainerManagedField f = (ContainerManagedField) i.next();
            if (f._au() == null)
                i.remove();

        }
    }

    /**
     * Records the code as an explicit choice in both persistenceType and explicitPersistenceType.
     * For -1 and 10 it also stores "[NONE]" or "[PEER]" in databaseType, so _mo() reports the
     * marker; other codes leave databaseType as it was. The inherited _do is then called with the
     * property name.
     */
    public void _mu(int i) {
        persistenceType =
                explicitPersistenceType = (byte) i;

        if (i == -1)
            databaseType = "[NONE]";
        else if (i == 10)
            databaseType = "[PEER]";

        _do("persistenceType", null, null);
    }

    /**
     * Linear search of the children by exact name. Returns null when there are no children or no
     * match.
     */
    public ContainerManagedField _nzd(String name) {
        if (propertyFields == null)
            return null;

        for (Iterator i = propertyFields.iterator(); i.hasNext(); ) {
            ContainerManagedField f = (ContainerManagedField) i.next();
            if (f._av().equals(name))
                return f;
        }

        return null;
    }

    /**
     * Builds a column type from schema._gpb(klass) plus a suffix: _iuc() when needsLength is true
     * (callers pass doPrimaryKeys) and _itc() otherwise. Boolean and boolean never get a suffix,
     * and an empty suffix adds no space, so base T with suffix S gives "T S" and without one gives
     * "T". A schema InstantiationException is rethrown as a CompilationException with the same
     * message.
     */
    public static String _gpb
            (Class klass, boolean needsLength, DatabaseSchema schema)
            throws CompilationException {
        String lengthString = needsLength ?
                schema._iuc() :
                schema._itc();

        if (Boolean.class == klass ||
                boolean.class == klass)
            lengthString = "";

        try {
            return schema._gpb(klass) +
                    (lengthString.equals("") ? "" : " " + lengthString);
        } catch (InstantiationException na) {
            throw new CompilationException(na.getMessage());
        }
    }

    public String _av() {
        return super._av();
    }

    /**
     * Returns the column name, computing and caching it on first use. A top-level field uses its
     * own name; a child combines its parent's column name with its own through _ky._vac. Because
     * the result is cached, an override through _mx has to happen before the first call to take
     * effect here.
     */
    public String _mq() {
        if (databaseName == null) {
            if (_av() == null)
                throw new InternalError("Unnamed field: " + this);

            // Make potentially ambiguous fields less ambiguous
            ContainerManagedField parent = this.parent;
            // The reference field created by _rod carries the same name as its parent, so it skips
            // that parent. A top-level reference "customer", for example, gives its reference
            // field the column "customer" instead of combining the name twice.
            if (parent != null && parent.ejbReferenceField == this)
                parent = parent.parent;

            if (parent != null)
                databaseName =
                        _ky._vac
                                (parent._mq(), _av());
            else
                databaseName = _av();

            if (_teb)
                System.out.println("Verifying '" + databaseName +
                        "' against schema '" + _xd()._gob());

            // Each rejection appends one underscore before _xb checks again, so "user" becomes
            // "user_", then "user__", until the owner schema accepts the name.
            while (!_xd()._gob().
                    _xb(databaseName))
                databaseName += "_";

            if (_teb)
                System.out.println("Result: " + databaseName +
                        ", disallowed fields " +
                        "are: " + _xd()._gob()._izc());
        } else {
            if (_teb)
                System.out.println("Preset name: " + databaseName);
        }

        return databaseName;
    }

    public String _mo() {
        return databaseType;
    }

    public Class _au() {
        return type;
    }

    /**
     * Writes the cmp-field element with its description and field-name passed through
     * XMLUtils._fz. Relationship fields (role set) produce nothing here.
     */
    public void _fy(PrintWriter out, String prefix) {
        if (relationshipRole == null) {
            out.println(prefix + "<cmp-field>");

            if (_bu() != null)
                out.println(prefix + "\t<description>" +
                        XMLUtils._fz(_bu()) +
                        "</description>");

            if (_av() != null)
                out.println(prefix + "\t<field-name>" +
                        XMLUtils._fz(_av()) +
                        "</field-name>");

            out.println(prefix + "</cmp-field>");
        }
    }

    /**
     * Applies a cmp-field-mapping element. Attributes are read first: persistence-name through
     * _mx, persistence-type with the markers handled below, and ejb-reference-home. Child elements
     * then run in document order and may override those values. Only the first list, map,
     * collection or set mapping is kept, and unknown children are ignored.
     */
    public void _yub
            (Node node, EJBPackage ejbPackage)
            throws InstantiationException {
        NodeList list = node.getChildNodes();
        String databaseName =
                XMLUtils._gc(node, "persistence-name");
        if (databaseName != null) {
            if (_teb) System.out.println
                    ("Read databaseName from XML: " + databaseName);

            _mx(databaseName);
        }
        databaseType =
                XMLUtils._gc(node, "persistence-type");

        ejbReferenceHome =
                XMLUtils._gc(node, "ejb-reference-home");

        // The markers are matched without regard to case, but _mu stores the upper-case form. For
        // "[PEER]" the type is cleared first, and _mu then puts the marker back.
        if (databaseType != null &&
                databaseType.equalsIgnoreCase("[NONE]")) {
            _mu(-1);
        } else if (databaseType != null &&
                databaseType.equalsIgnoreCase("[PEER]")) {
            databaseType = null;
            _mu(10);
        }

        for (int i = 0; i < list.getLength(); i++) {
            Node n = list.item(i);
            String nodeName = n.getNodeName();
            if (!XMLUtils._dob(nodeName)) {
                String value = XMLUtils.getStringValue(n);
                // Text in a persistence-type child is stored as given, without the marker
                // translation applied to the attribute.
                if (nodeName.equals("persistence-type"))
                    databaseType = value;
                else if (nodeName.equals("persistence-name"))
                    _mx(value);
                else if (nodeName.equals("ejb-reference-home"))
                    ejbReferenceHome = value;
                else if (nodeName.equals("list-mapping") &&
                        orMapping == null) {
                    // The orMapping == null guard on each mapping branch keeps the first mapping
                    // element and skips later ones, so exactly one mapping kind wins.
                    orMapping = new _hu
                            (n, this, 5,
                                    ejbPackage);
                    persistenceType = 5;
                } else if (nodeName.equals("map-mapping") &&
                        orMapping == null) {
                    orMapping = new _ip
                            (n, this,
                                    ejbPackage);
                    persistenceType = 6;
                } else if (nodeName.equals("collection-mapping") &&
                        orMapping == null) {
                    orMapping = new _hu
                            (n, this, 8,
                                    ejbPackage);
                    persistenceType = 8;
                } else if (nodeName.equals("set-mapping") &&
                        orMapping == null) {
                    orMapping = new _hu
                            (n, this, 7,
                                    ejbPackage);
                    persistenceType = 7;
                } else if (nodeName.equals("properties"))
                    _rsd
                            (n, false, ejbPackage);
                else if (nodeName.equals("fields"))
                    _rsd
                            (n, true, ejbPackage);
                else if (nodeName.equals("entity-ref"))
                    _rrd
                            (n, ejbPackage);
                else if (nodeName.equals("field-persistence-manager"))
                    _rqd
                            (n, ejbPackage);
            }
        }
    }

    /**
     * Loads a FieldPersistenceManager named by the class attribute through ejbPackage._qcb() as
     * the class loader, initializing the class on load. init receives name, persistenceName and
     * persistenceType (when set), plus each <property name value> child; a property with one of
     * those keys replaces the default. A missing attribute, an unknown class, a class that does
     * not implement the interface and instantiation failures all become an InstantiationException.
     */
    public void _rqd(Node mappingElm,
                        EJBPackage ejbPackage)
            throws InstantiationException {
        String className =
                XMLUtils._gc(mappingElm, "class");

        if (className == null)
            throw new InstantiationException
                    ("No class attribute specified for " +
                            "field-persistence-manager tag");

        try {
            Class cls = Class.forName(className, true,
                    ejbPackage._qcb());

            Properties props = new Properties();
            props.put("name", _av());
            String dbType = _mo();

            // _mq() computes and caches the column name at this point if none is set yet. A
            // persistence-name child later in the same element still changes the field, but not
            // the properties already handed to the manager.
            if (_mq() != null)
                props.put("persistenceName", _mq());

            if (dbType != null)
                props.put("persistenceType", dbType);

            NodeList list = mappingElm.getChildNodes();

            if (list != null) {
                for (int i = 0; i < list.getLength(); i++) {
                    Node n = list.item(i);
                    if (!XMLUtils._dob(n.getNodeName()) &&
                            n.getNodeName().equals("property")) {
                        String propName =
                                XMLUtils._gc(n, "name");
                        String propValue =
                                XMLUtils._gc(n, "value");

                        if (propName == null)
                            throw new InstantiationException
                                    ("property tag with missing " +
                                            "name attribute");
                        if (propValue == null)
                            throw new InstantiationException
                                    ("property tag '" + propName +
                                            "' is missing a value " +
                                            "attribute");

                        props.setProperty(propName, propValue);
                    }
                }
            }

            // Instantiate...
            if (FieldPersistenceManager.class.isAssignableFrom(cls)) {
                // cool; we have legit implementation
                try {
                    // Class.newInstance needs an accessible no-arg constructor. Its
                    // InstantiationException is reported against the field name and its
                    // IllegalAccessException against the class name.
                    FieldPersistenceManager manager =
                            (FieldPersistenceManager) cls.newInstance();
                    manager.init(props);
                    persistenceManager = manager;
                } catch (InstantiationException e) {
                    throw new InstantiationException
                            ("Error initializing field-persistence-manager " +
                                    "for cmp-field '" + _av() + "': " +
                                    e.getMessage());
                } catch (IllegalAccessException e) {
                    throw new InstantiationException
                            ("Unable to instantiate field-persistence-manager '" +
                                    className + "': " + e);
                }
            } else
                throw new InstantiationException
                        ("Class '" + className + "' was not a " +
                                "com.dorbevel.server.ejb.FieldPersistenceManager");
        } catch (ClassNotFoundException e) {
            throw new InstantiationException
                    ("Unable to find field-persistence-manager class '" +
                            className + "'");
        }
    }

    /**
     * Marks the field as an entity reference (4) and stores the home attribute, which is null when
     * absent. An optional cmp-field-mapping child is parsed recursively into ejbReferenceField
     * under its name attribute; without one, _rod creates the reference field later.
     */
    public void _rrd(Node entityRefElm,
                        EJBPackage ejbPackage)
            throws InstantiationException {
        persistenceType = 4;
        Node compKey = XMLUtils._jib
                (entityRefElm, "cmp-field-mapping");

        ejbReferenceHome = XMLUtils._gc(entityRefElm, "home");

        if (compKey != null) {
            ContainerManagedField field =
                    new ContainerManagedField
                            (this, owner,
                                    XMLUtils._gc(compKey, "name"));
            field._yub
                    (compKey, ejbPackage);

            if (field._av() == null)
                throw new InstantiationException
                        ("Missing 'name' attribute in " +
                                "<cmp-field-mapping> tag");

            ejbReferenceField = field;
        }
    }

    /**
     * Reads a properties element (fields false, code 2) or a fields element (fields true, code 3);
     * each cmp-field-mapping child configures a child field through _yub. The code is set before
     * any child is parsed, so _ws() and the later _aa see the chosen kind even when no child
     * follows.
     */
    public void _rsd(Node parent, boolean fields,
                        EJBPackage ejbPackage)
            throws InstantiationException {
        this.persistenceType = fields ?
                (byte) 3 :
                (byte) 2;
        NodeList list = parent.getChildNodes();

        if (list != null) {
            for (int i = 0; i < list.getLength(); i++) {
                Node n = list.item(i);

                String name = n.getNodeName();

                if (name != null &&
                        !XMLUtils._dob(name) &&
                        name.equals("cmp-field-mapping")) {

                    if (propertyFields == null)
                        propertyFields = new TreeSet();

                    String propName =
                            XMLUtils._gc(n, "name");
                    ContainerManagedField field = null;

                    // On the bean's _ww(false) field, child names are first matched against the
                    // bean's own fields through _oh, so key mappings configure the bean's fields
                    // directly.
                    if (this == _ybb()._ww(false))
                        field = _ybb()._oh
                                (propName, _ybb());

                    if (field == null)
                        field = _nzd(propName);

                    boolean added = false;
                    if (field == null) {
                        field = new ContainerManagedField
                                (this, owner, propName);
                        added = true;
                    }
                    field._yub
                            (n, ejbPackage);

                    if (field._av() == null)
                        throw new InstantiationException
                                ("Missing 'name' " +
                                        "attribute in " +
                                        "<cmp-field-mapping> tag");

                    // Only newly created children are added. Reused children are already in the
                    // set, and fields taken from the bean through _oh stay out of it until _aa
                    // collects them while scanning the key class.
                    if (added)
                        propertyFields.add(field);
                }
            }
        }
    }

    /**
     * Writes this field's cmp-field-mapping element, the counterpart of _yub. Its body is, in
     * order of priority: a field-persistence-manager, nested children, the OR mapping, or an
     * entity-ref holding the nested reference field, and otherwise an empty element. Peer fields
     * (10) never take the entity-ref form, even when a home is set.
     */
    public void _ytb
            (PrintWriter out, String indent)
            throws IOException {
        out.print(indent + "<cmp-field-mapping");

        // A name stored as "" (a null name given to the constructor) is left out.
        if (_av() != null && !_av().equals(""))
            out.print(" name=\"" + XMLUtils._fz(_av()) + "\"");

        // persistence-name is written only for plain or unset fields, and reading it through _mq
        // may compute and cache the name. The type attribute prefers the [NONE]/[PEER] markers
        // from _mt() over databaseType.
        if ((persistenceType == 1 ||
                persistenceType == 0) &&
                _mq() != null) {
            out.print(" persistence-name=\"" +
                    XMLUtils._fz(_mq()) + "\"");
        }

        if (_mt() == -1) {
            out.print(" persistence-type=\"[NONE]\"");
        } else if (_mt() == 10) {
            out.print(" persistence-type=\"[PEER]\"");
        } else if (_mo() != null) {
            out.print(" persistence-type=\"" +
                    XMLUtils._fz(_mo()) + "\"");
        }

        if (persistenceManager != null) {
            out.println(">");

            Properties props = persistenceManager.getProperties();

            out.print(indent + "\t<field-persistence-manager " +
                    "class=\"" +
                    persistenceManager.getClass().getName() +
                    "\"");

            // Works on a clone, so removing keys leaves the manager's own Properties object as it
            // was. The name, persistenceName and persistenceType keys that _rqd injected are
            // stripped, so only user properties are written. persistenceType and persistenceName
            // are also copied back onto this field through _my and _mx.
            if (props != null) {
                props = (Properties) props.clone();

                if (props.get("persistenceType") != null) {
                    _my(props.getProperty("persistenceType"));
                    props.remove("persistenceType");
                }

                props.remove("name");

                if (props.get("persistenceName") != null) {
                    _mx(props.getProperty("persistenceName"));
                    props.remove("persistenceName");
                }
            }

            if (props == null || props.isEmpty()) {
                out.println(" />");
            } else {
                out.println(">");

                for (Iterator i = props.entrySet().iterator();
                     i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    out.println(indent + "\t\t<property name=\"" +
                            XMLUtils._fz(entry.getKey().toString()) +
                            "\" value=\"" +
                            XMLUtils._fz(entry.getValue().toString()) +
                            "\" />");
                }

                out.println(indent + "\t</field-persistence-manager>");
            }

            out.println(indent + "</cmp-field-mapping>");
        } else if (ejbReferenceHome == null ||
                persistenceType == 10) {
            // Children are wrapped in <properties> for code 2 and in <fields> for any other code,
            // each written recursively with a deeper indent.
            if (propertyFields != null) {
                out.println(">");
                out.println(indent + "\t<" +
                        (persistenceType == 2 ?
                                "properties" : "fields") + ">");

                for (Iterator i = propertyFields.iterator();
                     i.hasNext(); ) {
                    ContainerManagedField field =
                            (ContainerManagedField) i.next();
                    field._ytb
                            (out, indent + "\t\t");
                }

                out.println(indent + "\t</" +
                        (persistenceType == 2 ?
                                "properties" : "fields") + ">");
                out.println(indent + "</cmp-field-mapping>");
            } else if (orMapping != null) {
                out.println(">");
                orMapping._fy
                        (out, indent + "\t");
                out.println(indent + "</cmp-field-mapping>");
            } else
                out.println(" />");
        } else {
            out.println(">");
            out.println(indent + "\t<entity-ref home=\"" +
                    XMLUtils._fz(ejbReferenceHome) + "\">");
            ejbReferenceField._ytb
                    (out, indent + "\t\t");
            out.println(indent + "\t</entity-ref>");
            out.println(indent + "</cmp-field-mapping>");
        }
    }

    /**
     * Shows owner.name: column, using the name while no column name is cached, followed by the
     * reference field or the children in braces. It reads the field directly instead of calling
     * _mq, so printing never caches a name.
     */
    public String toString() {
        return owner + "." + _av() + ": " +
                (databaseName == null ? _av() : databaseName) + " " +
                (ejbReferenceField == null ?
                        (propertyFields == null ? "" : "{" + propertyFields + "}") :
                        ejbReferenceField.toString());
    }

    public String _mp() {
        return ejbReferenceHome;
    }

    /**
     * Appends comma-separated "name type" column definitions to buf. Manager columns come from
     * getColumns(), a plain column (1) uses _mq() with databaseType or a _gpb type, and composites
     * (2, 3) and references (4, 9) recurse. Names are bracketed when the owner schema's _iwc() is
     * true, and dbSchema._ww() follows a column when doPrimaryKeys is set and singlePass is not.
     * OR-mapped, peer and none fields add nothing; any other code, including an unresolved 0,
     * throws.
     */
    public void _rtd
            (StringBuffer buf, _ww parent,
             boolean singlePass, _mm registry,
             DatabaseSchema dbSchema,
             boolean doPrimaryKeys)
            throws CompilationException {
        if (persistenceManager != null) {
            Map m = persistenceManager.getColumns();

            if (m != null) {
                for (Iterator i = m.entrySet().iterator();
                     i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    String name = entry.getKey().toString();

                    // A null or empty type in the manager's map falls back to databaseType, or to
                    // _gpb, where doPrimaryKeys decides the length suffix.
                    String dbType = entry.getValue() == null ? "" :
                            entry.getValue().toString();

                    if (dbType.equals(""))
                        dbType = databaseType == null ?
                                _gpb(type, doPrimaryKeys, dbSchema) : _mo();

                    // A name for which parent._um(name, 3) is true is skipped entirely. Otherwise
                    // ", " is written before it unless parent._jjc(name, 3) returns 1.
                    if (!parent._um(name,
                            3)) {
                        if (parent._jjc
                                (name,
                                        3) != 1)
                            buf.append(", ");

                        boolean escape = _xd()._gob().
                                _iwc();
                        if (escape)
                            buf.append('[');
                        buf.append(name);
                        if (escape)
                            buf.append(']');
                        buf.append(' ');
                        buf.append(dbType);

                        if (doPrimaryKeys &&
                                !singlePass)
                            buf.append(" " + dbSchema._ww());
                    }
                }
            }
        } else {
            switch (persistenceType) {
                case 2:
                case 3:
                    for (Iterator i = propertyFields.iterator();
                         i.hasNext(); ) {
                        ContainerManagedField field =
                                (ContainerManagedField) i.next();
                        field._rtd
                                (buf, parent, singlePass,
                                        registry, dbSchema, doPrimaryKeys);
                    }
                    break;
                case 4:
                    ejbReferenceField._rtd
                            (buf, parent, singlePass,
                                    registry, dbSchema, doPrimaryKeys);
                    break;
                case 1:
                    if (!parent._um(_mq(),
                            3)) {
                        if (parent._jjc
                                (_mq(),
                                        3) != 1)
                            buf.append(", ");

                        boolean escape = _xd()._gob().
                                _iwc();
                        if (escape)
                            buf.append('[');
                        buf.append(_mq());
                        if (escape)
                            buf.append(']');
                        buf.append(' ');
                        buf.append(databaseType == null ?
                                _gpb(type,
                                        doPrimaryKeys, dbSchema) :
                                _mo());

                        if (doPrimaryKeys &&
                                !singlePass)
                            buf.append(" " + dbSchema._ww());
                    }
                    break;
                case 9:
                    ejbReferenceField._rtd
                            (buf, parent, singlePass,
                                    registry, dbSchema, doPrimaryKeys);
                    break;
                case 6:
                case 5:
                case 7:
                case 8:
                case 10:
                case -1:
                    break;
                default:
                    throw new CompilationException("Internal error, " +
                            "unset persistence type for " +
                            _av() + ": " +
                            persistenceType);
            }
        }
    }

    /**
     * With create false this only returns the mapping, which may be null. With create true and no
     * mapping yet, a code outside 0 and 5 to 8 is first reset to 0 with name and type cleared.
     * _sbd then runs with the parent's type, or the bean's _ji() for a top-level field, as holder.
     * Since _sbd sets orMapping only together with 5, 7 or 8, the field is collection-mapped on
     * return or an InternalError is thrown.
     */
    public _cv _mr(boolean create) {
        if (create && orMapping == null) {
            if (persistenceType != 8 &&
                    persistenceType != 7 &&
                    persistenceType != 6 &&
                    persistenceType != 5 &&
                    persistenceType != 0) {
                persistenceType = 0;
                databaseType = null;
                databaseName = null;
            }
            _sbd(_ybb(),
                    parent == null ? _ybb()._ji() :
                            parent.type);
            if (orMapping == null)
                throw new InternalError("ORMapping was not set for " + this +
                        " (" + type + ")");
        }
        return orMapping;
    }

    /**
     * Fields are equal when their names and owners are equal; parent, type and mapping are
     * ignored, so same-named fields at different depths under one owner compare equal.
     */
    public boolean equals(Object o) {
        if (!(o instanceof ContainerManagedField))
            return false;

        ContainerManagedField other = (ContainerManagedField) o;

        if (!other._av().equals(_av()))
            return false;

        if (!owner.equals(other.owner))
            return false;

        return true;
    }

    public int hashCode() {
        return _av().hashCode() +
                (owner == null ? 0 : owner.hashCode());
    }

    public _cr _gm() {
        return owner;
    }

    /**
     * Sets or clears the cached column name; _mq only derives a name while this is null.
     */
    public void _mx(String name) {
        databaseName = name;
    }

    public void _rud(Field f) {
        fieldDescriptor = f;
    }

    public void _rvd(PropertyDescriptor d) {
        propertyDescriptor = d;
    }

    public Field _rwd() {
        return fieldDescriptor;
    }

    public PropertyDescriptor _wv() {
        return propertyDescriptor;
    }

    /**
     * For the properties and fields codes, a missing child set is created empty and stored, so
     * callers can add children. For other codes the result may be null.
     */
    public Set _ws() {
        SortedSet set = propertyFields;
        if (set == null &&
                (persistenceType == 3 ||
                        persistenceType == 2))
            set = propertyFields = new TreeSet();
        return set;
    }

    public ContainerManagedField _wt() {
        return ejbReferenceField;
    }

    /**
     * Once this field has a type, a reference field without one is refused, which keeps the
     * "resolved before use" rule that _aa also checks.
     */
    public void _rxd
            (ContainerManagedField f) {
        if (f.type == null && this.type != null)
            throw new InternalError("Uninitialized");

        ejbReferenceField = f;
    }

    /**
     * Appends this field's columns to buf for one of four phases: 0 writes column names, 1 writes
     * one "?" per column, 2 writes "column = ?" terms joined by ", ", and 3 writes them joined by
     * " and ". Columns for which parent._um(_mq(), 4) is true are skipped; composites and
     * references recurse. For columns a and b, with only a ranked 1 by _jjc, phase 3 gives "a = ?
     * and b = ?".
     */
    public void _yhc
            (StringBuffer buf,
             _ww parent, int phase, boolean useName,
             String altName)
            throws CompilationException {
        switch (persistenceType) {
            case 1:
            case 0:
                if (parent._um(_mq(),
                        4))
                    return;

                if (parent._jjc
                        (_mq(),
                                4) != 1)
                    buf.append(phase == 3 ?
                            " and " : ", ");

                // Phase 0 qualifies with altName or the owner's _ms() and brackets when _iwc() is
                // true; phases 2 and 3 qualify with the owner's _ms() only and never bracket.
                switch (phase) {
                    case 0:
                        if (useName) {
                            if (_xd()._gob().
                                    _iwc())
                                buf.append('[');
                            if (altName != null)
                                buf.append(altName);
                            else
                                // ... or should we use an alias name here?
                                buf.append(owner._ms());
                            if (_xd()._gob().
                                    _iwc())
                                buf.append(']');

                            buf.append('.');
                        }

                        if (_xd()._gob().
                                _iwc())
                            buf.append('[');
                        buf.append(_mq());
                        if (_xd()._gob().
                                _iwc())
                            buf.append(']');

                        break;
                    case 1:
                        buf.append("?");
                        break;
                    case 3:
                    case 2:
                        if (useName)
                            // ... or should we use an alias name here?
                            buf.append(owner._ms() + '.');
                        buf.append(_mq() + " = ?");

                        break;
                    default:
                        throw new CompilationException("Internal error: " +
                                "invalid append-mode: " +
                                phase);
                }

                break;
            case 3:
            case 2:
                for (Iterator i = propertyFields.iterator();
                     i.hasNext(); ) {
                    ContainerManagedField field =
                            (ContainerManagedField) i.next();
                    field._yhc
                            (buf, parent, phase, useName,
                                    altName);
                }

                break;
            // A peer adds a parenthesized subselect from _scd only when the schema's _jac() is
            // true; the separator test uses a "<unused>" name built with _ie._ctd(). The case then
            // falls through to the skip cases, which only break.
            case 10:
                if (_xd()._gob()._jac()) {
                    if (parent._jjc
                            ("<unused>" + _ie._ctd(),
                                    4) != 1)
                        buf.append(phase == 3 ?
                                " and " : ", ");

                    // Construct subselect
                    buf.append("(");
                    _scd
                            (buf, altName,
                                    _ybb()._ww(), parent, phase);
                    buf.append(")");
                }
            case 5:
            case 8:
            case 6:
            case 7:
                // Skip
                break;
            case 4:
                ejbReferenceField._yhc
                        (buf, parent, phase, useName,
                                altName);
                break;
            case -1:
                // Skip
                break;
            // Also reached by 9, which _rtd accepts but this method does not.
            default:
                throw new CompilationException("Unknown persistence-type " +
                        "for field " + _av() + ": " +
                        _mt());
        }
    }


    /**
     * Returns the first single-column field this field maps to: itself for 0 or 1, the first child
     * by name (recursively) for composites, or the reference field's result. Collection, map, peer
     * and none fields have none. The peer subselects use it to name the key column of the other
     * table.
     */
    public ContainerManagedField _xxb()
            throws CompilationException {
        switch (persistenceType) {
            case 1:
            case 0:
                return this;
            case 3:
            case 2:
                Iterator i = propertyFields.iterator();
                if (i.hasNext()) {
                    ContainerManagedField field =
                            (ContainerManagedField) i.next();
                    return field._xxb();
                } else
                    return null;
            case 4:
                return ejbReferenceField._xxb();
            case 5:
            case 8:
            case 6:
            case 7:
            case 10:
                // Skip
                return null;
            case -1:
                // Skip
                return null;
            default:
                throw new CompilationException("Unknown persistence-type " +
                        "for field " + _av() + ": " +
                        _mt());
        }
    }

    public int _mt() {
        return persistenceType;
    }

    /**
     * Counts the columns this field occupies, following the same cases as _rtd: the manager's
     * column count, the children's sum, the reference's count, zero for codes without a column of
     * their own, and one otherwise (including 0 and 9). A fields mapping with one plain child and
     * one child referencing a bean with a single plain key column counts 2.
     */
    public int _rld() {
        if (persistenceManager != null) {
            Map m = persistenceManager.getColumns();
            return m == null ? 0 : m.size();
        }

        switch (persistenceType) {
            case 2:
            case 3:
                int sub = 0;
                for (Iterator i = propertyFields.iterator();
                     i.hasNext(); ) {
                    ContainerManagedField field =
                            (ContainerManagedField) i.next();
                    sub += field._rld();
                }
                return sub;
            case 4:
                return ejbReferenceField._rld();
            case 10:
            case -1:
            case 5:
            case 6:
            case 7:
            case 8:
                // Skip
                return 0;
            default:
                return 1;
        }
    }

    /**
     * Builds a Java source expression through _ky._uzc from the children's names and types in name
     * order; the text before the last dot of the argument is null-checked. For "key.x", the result
     * starts "key == null ? 0 : (". With no children the result is "0", and without a dot the
     * whole argument is checked.
     */
    public String _uzc(String type) {
        if (propertyFields == null || propertyFields.size() == 0)
            return "0";

        String[] names = new String[propertyFields.size()];
        Class[] types = new Class[propertyFields.size()];
        Iterator i = propertyFields.iterator();
        for (int ix = 0; ix < propertyFields.size(); ix++) {
            ContainerManagedField field =
                    (ContainerManagedField) i.next();
            names[ix] = field._av();
            types[ix] = field._au();
        }

        int lastDot = type.lastIndexOf('.');
        String refVar = lastDot < 0 ? type :
                type.substring(0, lastDot);

        return refVar + " == null ? 0 : (" + _ky._uzc
                (type, names, types) + ")";
    }

    /**
     * Passes the same name and type arrays, in name order, together with newVar to _ky._uyc.
     * Unlike _uzc it has no empty case, so propertyFields must be set.
     */
    public String _uyc(String newVar, String type) {
        String[] names = new String[propertyFields.size()];
        Class[] types = new Class[propertyFields.size()];

        Iterator i = propertyFields.iterator();
        for (int ix = 0; ix < propertyFields.size(); ix++) {
            ContainerManagedField field =
                    (ContainerManagedField) i.next();
            names[ix] = field._av();
            types[ix] = field._au();
        }

        return _ky._uyc
                (newVar, type, names, types);
    }

    /**
     * Installs children as a public-fields mapping (3) without the consistency check that _dc
     * performs.
     */
    public void _dvd(SortedSet s) {
        propertyFields = s;
        persistenceType = 3;
    }

    /**
     * Installs children as a bean-properties mapping (2). Once this field has a type, the first
     * child by name must have one as well.
     */
    public void _dc(SortedSet s) {
        propertyFields = s;
        if (!s.isEmpty()) {
            if (((ContainerManagedField) s.iterator().next())._au() == null && this.type != null) {
                throw new InternalError("Uninitialized");
            }
        }
        persistenceType = 2;
    }

    /**
     * An empty string becomes null, so _rtd derives a type through _gpb instead of writing an
     * empty one.
     */
    public void _my(String t) {
        if (t != null && t.equals(""))
            t = null;

        databaseType = t;
    }

    /**
     * Appends " op " and the right-hand side of a comparison: "?" when there is no field,
     * otherwise "table.column" of a plain-column field, using alt or the field owner's _ms() as
     * the table. A reference (4) is first replaced by its reference field, and a fields mapping
     * (3) with exactly one child by that child. Any other shape, such as a bean-properties mapping
     * or several children, throws.
     */
    public void _ryd(StringBuffer buffer, String op,
                        ContainerManagedField field, String alt)
            throws CompilationException {
        buffer.append(' ');
        buffer.append(op);
        buffer.append(' ');

        if (field == null) {
            buffer.append("?");
        } else {
            if (field._mt() == 4)
                field = field._wt();
            if (field._mt() == 3 &&
                    field._ws().size() == 1) {
                field = (ContainerManagedField) field._ws().iterator().next();
            }

            switch (field._mt()) {
                case 1:
                    buffer.append(
                            (alt == null ?
                                    field.owner._ms() :
                                    alt) + "." + field._mq());
                    break;
                default:
                    throw new CompilationException(this +
                            ": Illegal comparation type to " +
                            field._av() + " (" +
                            field._mt() + ") (" +
                            field._ws() + ", " +
                            (field.parent == null ? null : field.parent._au()) + ")");

            }
        }
    }

    /**
     * Appends a column-by-column comparison of this field (on alt, or the owner's _ms()) against
     * rvalue (on altRValue). It returns the updated first flag, which stays true while nothing has
     * been written, so calls can be chained. References are unwrapped on both sides, composites
     * pair each child with the same-named child of rvalue, and plain columns yield "table.column
     * op rhs" joined by " and ". Collection and map fields cannot be compared.
     */
    public boolean _yfb
            (StringBuffer buf,
             ContainerManagedField rvalue,
             boolean first, String op, String alt,
             String altRValue, boolean isPrepared)
            throws CompilationException {
        // Support for comparisations to peer fields
        if (rvalue != null && rvalue.persistenceType == 10) {
            // A peer on the right is handled by swapping the two sides together with their
            // aliases, so the peer branch below always runs on the left.
            return rvalue._yfb(buf, this, first, op,
                    altRValue, alt, isPrepared);
        }

        String tblName = alt == null ? owner._ms() : alt;

        if (_mt() == 4)
            return _wt()._yfb
                    (buf, rvalue, first, op, alt, altRValue,
                            isPrepared);

        if (rvalue != null &&
                rvalue._mt() == 4)
            rvalue = rvalue._wt();

        // Each manager column is compared with a placeholder; isPrepared selects " and " as the
        // joiner, otherwise " or " is used. A null column map writes nothing and returns first
        // unchanged.
        if (persistenceManager != null) {
            Map m = persistenceManager.getColumns();
            for (Iterator i = m == null ? null : m.keySet().iterator();
                 i == null ? false : i.hasNext(); ) {
                String name = i.next().toString();
                if (!first) {
                    if (isPrepared)
                        buf.append(" and ");
                    else
                        buf.append(" or ");
                }
                buf.append(tblName + "." + name);
                buf.append(' ');
                buf.append(op);
                buf.append(' ');
                buf.append("?");
                first = false;
            }
            return first;
        } else {
            switch (persistenceType) {
                case 2:
                case 3:
                    if (rvalue != null &&
                            rvalue._mt() == 4)
                        rvalue = rvalue._wt();

                    for (Iterator i = _ws().iterator();
                         i.hasNext(); ) {
                        ContainerManagedField field =
                                (ContainerManagedField) i.next();
                        if (rvalue != null) {
                            // The right side is unwrapped until it is neither a reference nor
                            // holds a reference field, so a key object behind a chain of
                            // references is reached. Children are matched by name first and then
                            // by the _pl._tyc form of the name.
                            while (rvalue._mt() == 4 ||
                                    rvalue._wt() != null)
                                rvalue = rvalue._wt();

                            ContainerManagedField other =
                                    rvalue._nzd(field._av());
                            if (other == null)
                                other = rvalue._nzd
                                        (_pl._tyc(field._av()));
                            if (other == null) {
                                String msg =
                                        "No match found for property field '" +
                                                field._av() + "' in field '" +
                                                _av() + "' in comparation to field '" +
                                                rvalue._av() + "'";

                                if (rvalue._ws() == null || rvalue._ws().isEmpty())
                                    msg += ", the other side has no property fields";
                                else {
                                    msg += ", other side fields are: ";
                                    boolean first0 = true;
                                    for (Iterator i2 = rvalue._ws().iterator();
                                         i2.hasNext(); ) {
                                        if (!first0)
                                            msg += ", ";
                                        else
                                            first0 = false;
                                        msg += ((ContainerManagedField) i2.next())._av();
                                    }
                                }

                                throw new CompilationException(msg);
                            }

                            first = field._yfb(buf, other, first, op, alt,
                                    altRValue, isPrepared);
                        } else {
                            // Without an rvalue, each child is compared against "?" through _ryd;
                            // the child's returned flag is ignored and first simply becomes false.
                            field._yfb(buf, rvalue, first, op, alt, altRValue,
                                    isPrepared);
                            first = false;
                        }
                    }
                    break;
                case 4:
                    return _wt()._yfb
                            (buf, rvalue, first, op, alt, altRValue,
                                    isPrepared);
                case 1:
                    if (!first)
                        buf.append(" and ");
                    buf.append(tblName + "." + _mq());
                    _ryd
                            (buf, op, rvalue, altRValue);
                    return false;
                // A peer field compares a subselect of the other table's key column. The rows come
                // from the table of the OR mapping from _mr(true) when _xvb()._xvb()._wn() holds,
                // and otherwise from the peer bean's table; the subselect is correlated to this
                // bean's key on alt or the bean's table name.
                case 10:
                    if (!first)
                        buf.append(" and ");

                    EntityBeanDescriptor peerBean = (EntityBeanDescriptor)
                            _xvb()._xyb()._xzb();
                    if (_xvb()._xvb()._wn()) {
                        // Refer to mapping table
                        _cv peerORMapping =
                                _xvb()._yab()._xzb()._mr(true);

                        buf.append("(select distinct peerTable." +
                                peerORMapping._ww()._xxb()._mq() +
                                " from " + peerORMapping._ms() + " peerTable where ");
                        peerORMapping._wx()._yfb
                                (buf, _ybb()._ww(), true, " = ", "peerTable",
                                        alt != null ?
                                                alt : _ybb()._ms(), true);
                        buf.append(")");
                    } else {
                        // Quick-query against bean table
                        buf.append("(select distinct peerTable." +
                                peerBean._ww()._xxb()._mq() +
                                " from " + peerBean._ms() + " peerTable where ");
                        _xvb()._yab()._xzb()._wt()
                                ._yfb
                                (buf, _ybb()._ww(), true, " = ", "peerTable",
                                        alt != null ?
                                                alt : _ybb()._ms(), true);
                        buf.append(")");
                    }
                    _ryd
                            (buf, op, rvalue, altRValue);

                    return false;
                case 5:
                case 8:
                case 7:
                case 6:
                    // Collection and map fields span several rows, so comparing against them is a
                    // compilation error.
                    throw new CompilationException("Cannot compare to " +
                            "OR-mapped field");
                case -1:
                    // Skip

                    break;
                default:
                    throw new CompilationException("Illegal comparation type for " +
                            "field " +
                            _av() + " (" + persistenceType + ", " + this + ", " + _au() + ")");
            }
            return first;
        }
    }

    public _cr _xd() {
        return owner;
    }

    /**
     * Climbs parent links to the root field. When that root's owner is an EntityBeanDescriptor,
     * this field's owner is returned cast to it, otherwise null. Children created in this class
     * receive their parent's owner, so the two owners coincide for them.
     */
    public EntityBeanDescriptor _ybb() {
        ContainerManagedField field = this;
        while (field.parent != null)
            field = field.parent;

        if (field.owner instanceof EntityBeanDescriptor)
            return (EntityBeanDescriptor) owner;
        else
            return null;
    }

    /**
     * Returns relationshipRole._xvb(), which the type check in _aa describes as the peer role, or
     * null for a field without a relationship.
     */
    public EJBRelationshipRole _xvb() {
        if (relationshipRole != null)
            return relationshipRole._xvb();
        else
            return null;
    }

    public Dependent _hvc() {
        return dependent;
    }

    public FieldPersistenceManager _rzd() {
        return persistenceManager;
    }

    /**
     * Colon-separated path of names from the root; child "street" of top-level field "address",
     * for example, gives "address:street".
     */
    public String _sad() {
        if (parent != null)
            return parent._sad() + ":" + _av();
        else
            return _av();
    }

    /**
     * Orders by name, with null names first; any argument that is not a field compares as equal.
     * The child TreeSets rely on this ordering, so two children with the same name cannot coexist
     * in one set.
     */
    public int compareTo(Object o) {
        if (o instanceof ContainerManagedField) {
            ContainerManagedField f =
                    (ContainerManagedField) o;
            if (_av() == null)
                return f._av() == null ? 0 : -1;
            else
                return f._av() == null ? 1 :
                        _av().compareTo(f._av());

        } else
            return 0;
    }

    /**
     * Builds bean-property children by JavaBeans introspection of the type. Each property with
     * both a getter and a setter (so the read-only "class" property is excluded) becomes a child,
     * provided the dependent, if any, declares it through _oh. A same-named XML child is reused,
     * resolved with the property type and given its PropertyDescriptor. Children that never got
     * resolved are purged by _rpd at the end.
     */
    public void _mw
            (_mm registry)
            throws InstantiationException {
        try {
            if (propertyFields == null)
                propertyFields = new TreeSet();

            PropertyDescriptor[] properties =
                    Introspector.getBeanInfo(type).getPropertyDescriptors();
            for (int i = 0; i < properties.length; i++) {
                PropertyDescriptor property = properties[i];

                if (property.getReadMethod() != null &&
                        property.getWriteMethod() != null) {
                    if (dependent == null ||
                            dependent._oh
                                    (property.getName(), dependent) != null) {
                        ContainerManagedField field =
                                _nzd(property.getName());
                        if (field == null) {
                            field = new ContainerManagedField
                                    (this, owner, property.getName());
                            propertyFields.add(field);
                        }

                        field._aa
                                (registry, _au(),
                                        property.getPropertyType());
                        field._rvd
                                (property);
                    }
                }
            }
        } catch (IntrospectionException e) {
            throw new InstantiationException("Error introspecting bean " +
                    "properties: " + e.getMessage());
        }

        // Optimize a bit - purge properties that we can't map
        _rpd();
    }

    public void _jnd
            (EJBRelationshipRole role) {
        relationshipRole = role;
    }

    public EJBRelationshipRole _fsd() {
        return relationshipRole;
    }

    /**
     * True only when the role and its _yab() exist and _yab()._mqd() holds, so plain fields always
     * give false.
     */
    public boolean _mqd() {
        if (relationshipRole != null &&
                relationshipRole._yab() != null &&
                relationshipRole._yab()._mqd())
            return true;
        else
            return false;
    }

    /**
     * Turns a collection-typed field into an OR mapping when an element type can be found. A
     * relationship field takes the element class from the descriptor reached through
     * role._xyb()._xzb(): an entity's _xv(), else its _gx(), or a dependent's _fx(). A plain field
     * reads a public static Class field <name>_type on holder, such as items_type for field items.
     * Set gives code 7, Collection 8, and anything else 5. Without an element type nothing
     * changes, so _aa later leaves the field a single column.
     */
    protected void _sbd
            (EntityBeanDescriptor bean, Class holder) {
        // Determine what kind of collection we are to use
        String elementType = null;

        EJBRelationshipRole role = _xvb();
        // A peer role that is not _wn does not set the element type; the <name>_type hint on the
        // holder is consulted instead.
        if (role != null && !role._wn())
            role = null;

        // If we're doing a relationship mapping, use it...
        if (role != null) {
            _cr descriptor =
                    role._xyb()._xzb();

            if (descriptor instanceof EntityBeanDescriptor) {
                elementType = ((EntityBeanDescriptor)
                        descriptor)._xv() != null ?
                        ((EntityBeanDescriptor)
                                descriptor)._xv() :
                        ((EntityBeanDescriptor)
                                descriptor)._gx();
            } else if (descriptor instanceof Dependent)
                elementType = ((Dependent)
                        descriptor)._fx();
        } else {
            try {
                // Check for the dreaded <blatha>_type approach
                if (holder != null) {
                    Field typeHint =
                            holder.getField(_av() + "_type");

                    if (Class.class == typeHint.getType() &&
                            Modifier.isStatic(typeHint.getModifiers())) {
                        Class currentType = (Class) typeHint.
                                get(null);

                        if (currentType != null)
                            elementType = currentType.getName();
                    }
                }
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
                // No type found, or couldn't fetch - fail.
            }
        }

        if (elementType != null) {
            int mappingType = this.type == Set.class ?
                    7 :
                    this.type == Collection.class ?
                            8 :
                            5;
            orMapping =
                    new _hu(this, mappingType);
            orMapping._mnd
                    (elementType);

            if (role != null) {
                orMapping._bkb = role;

                // When the peer is not _wn, the mapping also receives the descriptor's _ms()
                // through _mz: always for a Set, and for a Collection only when the role's _yab()
                // is not _mqd().
                if (!role._xvb()._wn()) {
                    if (this.type == Set.class) {
                        orMapping._mz
                                (role._xyb()._xzb()._ms());
                    } else if (!role._yab()._mqd() &&
                            this.type == Collection.class)
                        orMapping._mz
                                (role._xyb()._xzb()._ms());
                }
            }

            // Adjust persistence type
            if (this.type == Set.class)
                persistenceType = 7;
            else if (this.type == Collection.class)
                persistenceType = 8;
            else
                persistenceType = 5;
        }
    }

    /**
     * For a peer field only, appends "select distinct peerTable.<key column> as remoteField<n>
     * from <table> peerTable where" followed by a comparison of the relationship key against
     * checkField, with ownTable or this bean's _ms() as the outer alias. Fields with any other
     * code append nothing. The mapping-table and bean-table variants follow the same choice as the
     * peer case in _yfb.
     */
    public void _scd(StringBuffer buf, String ownTable,
                        ContainerManagedField checkField,
                        _ww parents, int phase)
            throws CompilationException {
        if (persistenceType != 10)
            return;

        // Construct subselect
        EntityBeanDescriptor peerBean = (EntityBeanDescriptor)
                _xvb()._xyb()._xzb();
        String paramname = "remoteField" + _ie._ctd();

        if (_xvb()._xvb()._wn()) {
            _cv peerORMapping =
                    _xvb()._yab()._xzb()._mr(true);
            buf.append("select distinct peerTable." +
                    peerORMapping._ww()._xxb()._mq()
                    + " as " + paramname + " from "
                    + peerORMapping._ms() + " peerTable " +
                    "where ");
            peerORMapping._wx()
                    ._yfb(buf, checkField, true, " = ", "peerTable",
                            ownTable != null ?
                                    ownTable : _ybb()._ms(), true);
        } else {
            buf.append("select distinct peerTable." +
                    peerBean._ww()._xxb()._mq()
                    + " as " + paramname + " from "
                    + peerBean._ms() + " peerTable" +
                    " where ");
            _xvb()._yab()._xzb()._wt()
                    ._yfb(buf, checkField, true, " = ", "peerTable",
                            ownTable != null ?
                                    ownTable : _ybb()._ms(), true);
        }
    }
}
