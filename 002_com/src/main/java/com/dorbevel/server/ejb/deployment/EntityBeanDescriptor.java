/*
 * Holds the deployment settings of one entity bean and checks them against the loaded bean class.
 * The constructor reads the standard entity element, and _yub, _qwc and _mhd read the
 * server-specific entity-deployment element. _fy and _ytb write both elements back out. _kj loads
 * and validates the bean and primary key classes. _pud then runs once for container-managed beans:
 * it resolves the primary key through _ww(ac, schema) and gives every remaining cmp-field a type,
 * either from JavaBeans introspection (CMP 2.x) or from a public field (CMP 1.x). Finders and
 * queries are kept in lists and matched to reflected methods by the highest descriptor score, and
 * _qsc builds either a plain or an optimistic home from these settings.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._an;
import com.dorbevel._anb;
import com.dorbevel._cr;
import com.dorbevel._dz;
import com.dorbevel._ix;
import com.dorbevel._iy;
import com.dorbevel._ky;
import com.dorbevel._mm;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.optimistic.OptimisticEntityEJBHome;
import com.dorbevel.util.ArraySet;
import com.dorbevel.xml.XMLUtils;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EntityBeanDescriptor extends ExposableBeanDescriptor
    implements _cr, _dz
{
  private boolean explicitCompositePrimaryKey = true;
  private boolean containerPersistence;
  private String primaryKeyClassName;
  private Class primaryKeyClass;
  private boolean reentrant;

  private Set containerManagedFields;
  private ContainerManagedField primaryKey;

  private List finderMethods;

  /**
   * Name from the primkey-field tag; when it is non-null, _ww(ac, schema) and _pud treat the key
   * as one named cmp-field instead of an automatic or compound key.
   */
  String primaryKeyField;

  protected String abstractSchemaName;
  protected boolean isCMP2_0; //otherwise, CMP 1.x
  protected List queries;

  //cached bean properties
  protected PropertyDescriptor[] properties;

  private String tableName;
  private String dataSourceName;
  /**
   * -7 is the value _ytb treats as unset, so no isolation attribute is written; _qwc leaves it in
   * place for "none" or "default".
   */
  private int isolationLevel = -7;
  private boolean exclusiveWriteAccess = true;
  /**
   * _ytb writes this only when it is positive.
   */
  private long validityTimeout;
  /**
   * 60 is the default that _ytb and _qsc skip; _qwc stores -1 for "never", and _ytb prints any
   * value <= 0 as "never".
   */
  protected int instanceCacheTimeout = 60;
  protected int poolCacheTimeout = 60;
  protected boolean optimisticLocking;
  /**
   * _vd(String) stores 1 for "default" and 2 for "asynchronous-cache", and _qad maps these back.
   */
  protected int clusteringSchema = 1;

  /**
   * Guard that makes _pud do its work only once per descriptor.
   */
  protected boolean fieldsInitialized;

  protected boolean eagerTransactionStorage;

  /**
   * Set only through _xe; _gob throws while it is still null.
   */
  protected DatabaseSchema schema;

  public EntityBeanDescriptor(EJBPackage jar)
  {
   super(jar);

   // With no package the descriptor starts as CMP 2.x; otherwise the package's _pic() flag gives
   // the starting version, which a cmp-version tag may later override.
   this.isCMP2_0 = jar == null ? true : jar._pic();
  }

  /**
   * Reads each child of the entity node in document order and dispatches on its tag name; tags
   * that neither this class nor _rdc handles raise InvalidEJBAssemblyException. The cross-checks
   * on persistence type, key field and schema name run after the loop, so they do not depend on
   * tag order.
   */
  public EntityBeanDescriptor(EJBPackage jar, Node xml)
    throws InstantiationException
  {
   super(jar);
   
   isCMP2_0 = jar._pic();

    NodeList nl = xml.getChildNodes();

    for (int i=0;i<nl.getLength();i++)
    {
      Node n = nl.item(i);
      String name = n.getNodeName();

      if (XMLUtils._dob(name)) continue;

      try
      {
        String value = XMLUtils.getStringValue(n);

               // Any value other than "Container" (case-insensitive) leaves the bean bean-managed;
               // both key-class tag spellings below are accepted.
               if (name.equals("persistence-type") )        containerPersistence        = "Container".equalsIgnoreCase(value);
          else if (name.equals("primkey-class") )           _jk                 (value);
          else if (name.equals("prim-key-class") )          _jk                 (value);
          else if (name.equals("reentrant") )               _jn              ("True".equalsIgnoreCase(value));
          else if (name.equals("cmp-field") )               _oi                    (new ContainerManagedField(null, this, n));
          else if (name.equals("primkey-field") )           primaryKeyField             = XMLUtils.getStringValue(n);
          else if (name.equals("cmp-version") )
          {
            String cmpVersion                           = XMLUtils.getStringValue(n);
                   // Only "1.x" and "2.x" are accepted, in any case; any other value aborts
                   // parsing.
                   if (cmpVersion.equalsIgnoreCase("1.x") )
                   {
                     isCMP2_0                           = false;
                   } else if (cmpVersion.equalsIgnoreCase("2.x") )
                   {
                     isCMP2_0                           = true;
                   } else
                   {
                     throw new InvalidEJBAssemblyException( "Unsupported cmp-version: " + cmpVersion + ", supported versions in this container is '1.x' and '2.x'",
                                                            "22.5");
                   }
          } else if (name.equals("abstract-schema-name") )  abstractSchemaName                  = XMLUtils.getStringValue(n);
          else if (name.equals("query") )                   _mid                         (new _ix (n));
          else if (_rdc(n)) ;
          else
          {
            throw new InvalidEJBAssemblyException( "Unknown entity subtag: " + name, "22.5");
          }
        
      } catch (NullPointerException e)
      {
      }
    }
    
    // _yec creates an empty set on demand, so a bean with no cmp-field tags passes this check
    // whatever its persistence type.
    if (!_yec().isEmpty() && !_jg() )
    {
      throw new InvalidEJBAssemblyException( "Invalid entity bean definition, beans with bean-managed persistence cannot contain cmp-field tags", "22.2");
    }

    if (_jc() != null && !_jg()  )
    {
      throw new InvalidEJBAssemblyException( "Invalid entity bean definition, beans with bean-managed persistence cannot contain a primkey-field tags", "22.2");      
    }

    if (_av() == null )
    {
      throw new InvalidEJBAssemblyException( "entity tag with missing ejb-name subtag", "22.5");
    }
    
    //EJB 2.0 only
    if (_jg() && _xc() && _je() == null )
    {
     throw new InvalidEJBAssemblyException("abstract-schema-name not specified for entity '" + _av() + "', it must be specified for EJB 2.0 style CMP beans", "10.6.14");
    }

  }
  
  public void _mid(_ix query)
  {
    // The list is created on first use and keeps duplicates; its order decides ties in the _aac
    // methods, where the earliest query with the top score wins.
    if (queries == null) queries = new ArrayList();
    
    queries.add(query); 
  }
  
  public void _ba(String className)
  {
    super._ba(className);    
  }

  public boolean _jg() { return containerPersistence; }

  public void _oi(ContainerManagedField field)
  {
    // The set is created lazily, so a bean with no cmp-field tags leaves it null until _yec or
    // this method runs.
    if (containerManagedFields == null) containerManagedFields  = new ArraySet();
    containerManagedFields.add(field);

    _do("containerManagedFields", null, field);
  }

  public void _oj(ContainerManagedField field)
  {
    if (containerManagedFields == null) return;
    containerManagedFields.remove(field);

    _do("containerManagedFields", field, null);
  }

  /**
   * For "java.lang.Object" the string literal is stored instead of the argument, so that _yac's
   * reference comparison recognises it; a null name throws NullPointerException at equals.
   */
  public void _jk(String primaryKeyClassName)
  {
    if (primaryKeyClassName.equals("java.lang.Object"))
    {
      this.primaryKeyClassName = "java.lang.Object";
    } else
    {
      this.primaryKeyClassName = primaryKeyClassName;
    }

    _do("primaryKeyClass", null, this.primaryKeyClassName);
  }

  public boolean _yac()
  {
    // Identity test on purpose: it matches the literal stored by _jk. A true result sends _ww(ac,
    // schema) down the automatic-key path.
    if (primaryKeyClassName == "java.lang.Object") //not equals
    {
      return true;
    } else
    {
     //explicit key class used
     return false;
    }
  }

  public void _jn(boolean reentrant) {this.reentrant = reentrant; }

  public String _jd() { return primaryKeyClassName; }

  public String _ms()
  {
    return _ms(true);
  }

  /**
   * Derives the table name on first use when init is true: the abstract schema name, or _av() when
   * there is none, with dots and slashes turned into underscores. For example, "shop.Order/v"
   * becomes "shop_Order_v". With init false the method returns null if no name has been set or
   * derived yet.
   */
  public String _ms(boolean init)
  {
    if (tableName == null && init)
    {
      tableName = _je() != null ? _je() : _av();
      if (tableName.indexOf('.') >= 0) tableName = tableName.replace('.','_');
      if (tableName.indexOf('/') >= 0) tableName = tableName.replace('/','_');
    }

    return tableName;
  }

  public String _uz() { return dataSourceName; }
  public void _mj(String dataSourceName) { this.dataSourceName = dataSourceName; }

  /**
   * After the superclass checks, requires the bean class to implement EntityBean, to be public and
   * not final, and to be abstract only for a container-managed CMP 2.x bean. It then loads the
   * primary key class.
   */
  public void _kj(_mm ac)
    throws InstantiationException
  {
   super._kj(ac);

   if (!javax.ejb.EntityBean.class.isAssignableFrom(_ji()))
   {
     throw new InvalidEJBAssemblyException( _ji().getName() + " does not implement javax.ejb.EntityBean", "10.6.2");
   }

   if (Modifier.isFinal(_ji().getModifiers()))
   {
     throw new InvalidEJBAssemblyException( "Bean class " + _ppc() + " must not be declared final", "10.6.2");
   }

   if (Modifier.isAbstract(_ji().getModifiers())
       && (!_jg() || !isCMP2_0 ) )
   {
     throw new InvalidEJBAssemblyException( "Bean class " + _ppc() + " must not be declared abstract (" + (!_jg() ? "it is not a CMP bean" : "it is not an EJB 2.0 bean") + ")" , "10.6.2");
   }

   if (!Modifier.isPublic(_ji().getModifiers()))
   {
     throw new InvalidEJBAssemblyException( "Bean class " + _ppc() + " must be declared public", "10.6.2");
   }

   try
   {
    if (primaryKeyClassName == null )
    {
     throw new InvalidEJBAssemblyException("<prim-key-class> not specified in <entity> tag for bean " + _av(), "22.2");
    }

    // Loaded through the package's class loader with initialize set to true, so static
    // initializers of the key class run here.
    primaryKeyClass = Class.forName(primaryKeyClassName, true, jar._qcb());

   } catch (ClassNotFoundException e)
   {
     throw new InstantiationException("Class '" + primaryKeyClassName + "' not found");
   } catch (Throwable e)
   {
     throw new InstantiationException("Error loading class '" + primaryKeyClassName + "': " + e);
   }
  }

  /**
   * Resolves the primary key in one of three ways. A named primkey-field is taken from the
   * cmp-fields. An Object key class gets an automatic Long key. Any other key class becomes a
   * compound key whose sub-fields come from that class. Once primaryKey._au() is non-null, the
   * earlier result is returned unchanged, so repeated calls redo no work.
   */
  public ContainerManagedField _ww(_mm ac, DatabaseSchema schema)
    throws InstantiationException
  {
    if ((primaryKey != null && primaryKey._au() != null)  )
    {
      return _ww();
    }

    if (_jc() != null )
    {
      // The scan does not stop at the first hit, so when names repeat the last matching cmp-field
      // becomes the key.
      Iterator i = containerManagedFields.iterator();
      while (i.hasNext())
      {
        ContainerManagedField cmf = (ContainerManagedField)i.next();
        
        if (cmf._av().equals(_jc())) primaryKey = cmf;
      }

      if (primaryKey == null)
      {
        throw new InvalidEJBAssemblyException("The specified primkey-field '" + _jc() + "' was not found among the cmp-fields for the bean " + _av(), "10.8.1");
      }

    } else
    {
        // A key that already has _mt() equal to 3, such as one _mhd built from a primkey-mapping,
        // is kept with its mapping; otherwise a blank field with that mode is created.
        if (primaryKey == null || (primaryKey != null && primaryKey._mt() != 3)  )
        {
          primaryKey = new ContainerManagedField(null, this, "");
          primaryKey._mu(3);
        }
    }

    try
    {
      if (_jc() != null)
      {
        if (primaryKey == null) throw new NullPointerException("primaryKey was null");

        if (_ji() == null)
        {
          throw new NullPointerException("Missing ejb-class for entity " + _av());
        }

        Class type = null;

        if (isCMP2_0)
        {
          type =  _pzd(_jc(), primaryKey);
        } else
        {
          // Class.getField sees only public fields, including inherited ones, and throws
          // NoSuchFieldException when none matches; the catch below turns that into an assembly
          // error.
          Field f =  _ji().getField (_jc());

          if (f == null)
          {
            throw new InvalidEJBAssemblyException("Class '" + _ji().getName() + "' does not contain a field named '" + _jc() + "'", "10.3.1");
          }

          type = f.getType();
        }

         primaryKey._aa(ac, null, type);
         // Taking the key out of the cmp set keeps _pud and _ytb from handling it twice; _oh still
         // reaches it through primaryKey.
         containerManagedFields.remove( primaryKey);

       } else if (_yac() )
       {
         //create an automatic index
         primaryKey._ba("<<auto id>>");
         // Automatic key: the field gets a fixed display name and the "autoid" mapping, and is
         // typed Long.
         primaryKey._mx("autoid");
         primaryKey._mu(1);

         primaryKey._aa(ac, null, Long.class);
         // primaryKeyClass is replaced by Long, so _ycc, the home metadata and _ozd see Long
         // rather than Object from here on.
         primaryKeyClass = Long.class;
       } else
       {
         // Compound key: the key field takes its type from the key class, and the sub-fields it
         // reports through _ws() are removed from the cmp set so they are not mapped twice.
         primaryKey._aa(ac, null, _ycc());
         containerManagedFields.removeAll( primaryKey._ws());
       }

    }catch (NoSuchFieldException e)
    {
      throw new InvalidEJBAssemblyException("cmp-field '" + _jc() + "' not found in class " + _ppc(), "10.3.1");
    }

    if (primaryKey._au() == null) throw new InternalError("Primary key type was null");

    return _ww();
  }
  
  public PropertyDescriptor[] _hfb()
    throws IntrospectionException
  {
    // The introspection result is cached, and _pzd and _bjd write adjusted descriptors back into
    // this same array, so later callers see those changes.
    if (properties == null) properties = Introspector.getBeanInfo(_ji() ).getPropertyDescriptors();
   return properties;
  }
  
  public boolean _ptd(String identifier)
  {
    // Returns true only while the cmp set exists, even when the name would match the primary key
    // inside _oh.
    if (containerManagedFields != null &&
        _oh(identifier, this) != null) return true;
  
    return false;
  }

  /**
   * Only container-managed beans are processed, and only on the first call; the flag is set before
   * any work, so later calls return at once. The steps run in a fixed order: resolve the data
   * source name, resolve the primary key (which may remove key fields from the set), then type
   * each remaining cmp-field.
   */
  public void _pud(_mm ac)
    throws InstantiationException
  {
    if (!_jg() ||
        fieldsInitialized) return;
        
    fieldsInitialized = true;
    
    _mj(ac._pnb(_uz()));
    _ww(ac, ac._gob(_uz()));

    Iterator i = containerManagedFields.iterator();
    while (i.hasNext())
    {
      ContainerManagedField f = (ContainerManagedField)i.next();

      try
      {
        // CMP 2.x types come from bean properties through _pzd; CMP 1.x types come from public
        // fields of the bean class.
        Class type = isCMP2_0 ? _pzd(f._av(), f) : (_ji().getField(f._av() ).getType());

        f._aa (ac, _ji() , type);  
      } catch (NoSuchFieldException e)
      {
        throw new InvalidEJBAssemblyException("cmp-field '" + f._av() + "' not found in class " + _ppc(), "10.3.1");
      }
    }

    // With an explicit primkey-field, the key field's type must be compatible, by _ky._urc, with
    // the declared prim-key-class.
    if (_jc() != null &&
        (_jd() != null)  )
    {
      // The key field is no longer in the cmp set by now, so _oh finds it through primaryKey.
      ContainerManagedField cmf = _oh(_jc(), this);

      if (cmf == null )
      {
        throw new InvalidEJBAssemblyException( "No cmp-field found matching the specified primkey-field '" + _jc() + "'", "22.5");
      }

      if (!_ky._urc(_ycc() , cmf._au()) )
      {
        throw new InvalidEJBAssemblyException( "Specified prim-key-class, '" + _ycc() .getName() + "', did not match the type of the specified primkey-field, '" + cmf._au() .getName() + "'", "22.5");
      }
    }
  }

  public Set _yec()
  {
    // Never returns null; an empty set is created and kept on demand.
    if (containerManagedFields == null) containerManagedFields  = new ArraySet();
    return containerManagedFields;
  }

  /**
   * Looks up a field by name. The key comes first: when its _mt() is 3 or 2 its sub-fields are
   * searched, when it is any other non-zero value the key itself is compared, and when it is 0 it
   * is skipped. The cmp set comes next, and the first name match is returned.
   */
  public ContainerManagedField _oh(String name, _cr ed)
  {
    if (primaryKey != null && primaryKey._mt() != 0  )
    {
      if (primaryKey._mt()  == 3 ||
          primaryKey._mt()  == 2  )
      {
        Iterator i = primaryKey._ws().iterator();
        while (i.hasNext())
        {
          ContainerManagedField f = (ContainerManagedField)i.next();
          if ( f._av().equals(name)) return f;
        }
      } else
      {
        if (primaryKey._av().equals(name)) return primaryKey;
      }
    }
  
    if (containerManagedFields == null) return null;
    
    Iterator i = containerManagedFields.iterator();
    while (i.hasNext())
    {
      ContainerManagedField f = (ContainerManagedField)i.next();
      if (f._av().equals(name)) return f;
    }
    
    return null;
  }

  public Class _ycc() { return primaryKeyClass; }

  public ContainerManagedField _ww()
  {
    return _ww(true);
  }

  /**
   * When boom is true, an unresolved key throws InternalError; when it is false, the method
   * returns null so callers can test for it.
   */
  public ContainerManagedField _ww(boolean boom)
  {
    if (primaryKey == null)
    {
      if (boom) throw new InternalError("Primary key wasnt initialized");
      else return null;
    }
    
    return primaryKey;
  }

  /**
   * creates a new EJBHome for this entity
  */
  public AbstractEJBHome _qsc(_an access, ClassLoader loader)
    throws InstantiationException
  {
    // The home class is named by _jfd(), loaded through the given loader and created with its
    // no-arg constructor; optimistic locking chooses which of the two home types is expected.
    try
    {
      Class homeClass = Class.forName(_jfd(), true, loader );
      if (!_ibc() )
      {
        EntityEJBHome ejbHome = (EntityEJBHome)homeClass.newInstance();

        // maxInstances is passed on only when it is above 2.
        if (maxInstances > 2) ejbHome._ve(maxInstances);
        if (!_uy() ) ejbHome._vc(false);
        if (_jg() )  ejbHome.dataSourceContainer = _pwd(access);
        // A run-as role must exist in the package. A user looked up from _qed() takes precedence;
        // otherwise the role itself is wrapped in _anb.
        if (_ond() != null &&
            _ond()._jsc() != null)
        {
          SecurityRole role = jar.  _dqc(_ond()._jsc());

          if (role == null )
          {
            throw new InvalidEJBAssemblyException("No role named '" + _ond()._jsc() + "' as specified in security-identity found in " + jar, "22.5");
          }

          if (_qed() != null)
          {
            ejbHome._qfd(access._bj()._drb().getUser(_qed() ));  
          } else
          {
            ejbHome._qfd(new _anb(role));
          }
        }

        ejbHome._lu(access, _lq()._mv(), _qgd(), _ux());

        ejbHome.setTransactionManager(  access._bj()._bk()._hhc() );
        // The metadata takes the key class from _ycc(), which is Long only if an automatic key was
        // resolved before this call.
        ejbHome.setMetaData(new DorbevelEJBMetaData ( ejbHome, _ow (), _ov (), _ycc(), false, false, 0, 0) );
        ejbHome._evc(_iz());
        
        // Cache timeouts are passed on only when they differ from the default of 60.
        if (instanceCacheTimeout != 60) ejbHome._vg(instanceCacheTimeout);
        if (poolCacheTimeout != 60) ejbHome._vh(poolCacheTimeout);
        
        return ejbHome;
      } else
      {
        // The optimistic branch sets no exclusive-write flag, _evc value or cache timeouts, and
        // calls _lu without the clustering schema.
        OptimisticEntityEJBHome ejbHome = (OptimisticEntityEJBHome)homeClass.newInstance();

        if (maxInstances > 2) ejbHome._ve(maxInstances);

        if (_jg() ) ejbHome._sfb = _pwd(access);

        if (_ond() != null &&
            _ond()._jsc() != null)
        {
          SecurityRole role = jar.  _dqc(_ond()._jsc());

          if (role == null )
          {
            throw new InvalidEJBAssemblyException("No role named '" + _ond()._jsc() + "' as specified in security-identity found in " + jar, "22.5");
          }

          if (_qed() != null)
          {
            ejbHome._qfd(access._bj()._drb().getUser(_qed() ));
          } else
          {
            ejbHome._qfd(new _anb(role));
          }
        }

        ejbHome._lu(access, _lq()._mv(), _qgd() );

        ejbHome.setTransactionManager(          access._bj()._bk()._hhc() );
        ejbHome.setMetaData(new DorbevelEJBMetaData ( ejbHome, _ow (), _ov (), _ycc(), false, false, 0, 0) );

        return ejbHome;
      }
    } catch (NoClassDefFoundError e)
    {
      jar._ap()._bj()._im("Error creating home instance for " + _av(), e);

      throw new InstantiationException ("Error creating home instance, unable to load stub classes (" + e.getMessage() + ")");
    } catch (InstantiationException e)
    {
      throw e;
    } catch (Throwable _t)
    {
      access._bj()._im("Internal server error", _t);

      throw new InstantiationException ("Internal server error: " + _t.getClass() .getName() + " (" + _t.getMessage() + ")");
    }
  }

  public boolean _jf() { return reentrant; }

  /**
   * Writes the standard entity element. cmp-version and abstract-schema-name appear only when the
   * package's _pic() holds.
   */
  public void _fy(PrintWriter writer, String ident)
    throws IOException
  {
    writer.println(ident + "<entity>");
    super._fy (writer, ident);
    writer.println(ident + "\t<persistence-type>" + (containerPersistence ? "Container" : "Bean") + "</persistence-type>");
    if (primaryKeyClassName != null) writer.println(ident + "\t<prim-key-class>" + XMLUtils._fz(primaryKeyClassName) + "</prim-key-class>");    
    writer.println(ident + "\t<reentrant>" + (reentrant ? "True" : "False") + "</reentrant>");
    if (_lq()._pic() )
    {
      writer.println(ident + "\t<cmp-version>" + (isCMP2_0 ? "2.x" : "1.x") + "</cmp-version>");
      if (abstractSchemaName != null) writer.println(ident + "\t<abstract-schema-name>" + XMLUtils._fz(abstractSchemaName) + "</abstract-schema-name>");
    }
    if (containerManagedFields != null) XMLUtils._lo( containerManagedFields, writer, ident + "\t");
    if (primaryKeyField != null) writer.println(ident + "\t<primkey-field>" + XMLUtils._fz(primaryKeyField) + "</primkey-field>");
    XMLUtils._lo( _pg(), writer, ident + "\t");
    if (ejbReferences != null )
    {
      // Sorts ejbReferences in place, so writing changes the order of the list itself.
      Collections.sort(ejbReferences); 
      XMLUtils._lo( _nh(), writer, ident + "\t");
    }
    XMLUtils._lo( _bwb(), writer, ident + "\t");
    if (securityIdentity != null)  securityIdentity._fy(writer, ident + "\t");
    XMLUtils._lo( _mh(), writer, ident + "\t");
    if (queries != null ) XMLUtils._lo(queries, writer, ident + "\t");
    XMLUtils._lo( _kzc()  , writer, ident  + "\t");
    writer.println (ident + "</entity>");
  }

  /**
   * Writes entity-deployment with every attribute left out while it still holds its default, so
   * reading the output back with _qwc gives the same settings. Child elements follow: the primary
   * key mapping, then each cmp-field and finder method, then the superclass entries.
   */
  public void _ytb(PrintWriter writer, String ident)
    throws IOException
  {
    writer.print(ident + "<entity-deployment" + super._qhd().toString());

    // Written only when a table name is already stored; _ms() here returns it without deriving a
    // new one.
    if (tableName != null) writer.print(" table=\"" + XMLUtils._fz(this._ms()) + "\"");
    if (isolationLevel != -7) writer.print(" isolation=\"" + _pyd(isolationLevel) + "\"");
    if (dataSourceName != null) writer.print(" data-source=\"" + XMLUtils._fz(_uz()) + "\"");
    if (!exclusiveWriteAccess) writer.print(" exclusive-write-access=\"" + exclusiveWriteAccess + "\"");

    // For example, -1 prints as "never", 120 prints as "120", and 60 is omitted.
    if (instanceCacheTimeout != 60) writer.print(" instance-cache-timeout=\"" + (instanceCacheTimeout <= 0 ? "never" : String.valueOf(instanceCacheTimeout)) + "\"");
    if (poolCacheTimeout != 60) writer.print(" pool-cache-timeout=\"" + (poolCacheTimeout <= 0 ? "never" : String.valueOf(poolCacheTimeout)) + "\"");
    if (validityTimeout > 0) writer.print(" validity-timeout=\"" + validityTimeout + "\"");

    if (optimisticLocking) writer.print(" locking=\"optimistic\"");
    if (eagerTransactionStorage) writer.print( " transaction-write-mode=\"eager\"");

    if (clusteringSchema != 1) writer.print(" clustering-schema=\"" + _qad(clusteringSchema) + "\"");

    writer.println(">");

    if (primaryKey != null)
    {
      writer.println(ident + "\t<primkey-mapping>");
      primaryKey._ytb(writer, ident  + "\t\t");
      writer.println(ident + "\t</primkey-mapping>");
    }

    if (containerManagedFields != null)
    {
      Iterator i = containerManagedFields.iterator();
      while (i.hasNext())
      {
        ContainerManagedField mf = (ContainerManagedField)i.next();
        mf._ytb (writer, ident  + "\t");
      }
    }

    if (finderMethods != null)
    {
      Iterator i = finderMethods.iterator();
      while (i.hasNext())
      {
        _iy fm  = (_iy)i.next();
        fm._ytb (writer, ident + "\t");
      }
    }

    super._ytb (writer, ident);

    writer.println (ident + "</entity-deployment>");
  }

  /**
   * Reads the cmp-field-mapping children of a primkey-mapping element. With a primkey-field set,
   * an existing field of the mapped name takes the mapping and becomes primaryKey, even when the
   * lookup gave null. Otherwise a blank field is created, takes the mapping, and stays the key
   * only if its _mt() is then 3.
   */
  public void _mhd(Node entityDeployment, EJBPackage ejbPackage)
    throws InstantiationException
  {
    NodeList nl = entityDeployment.getChildNodes();

    if (nl != null )
     for (int i=0;i<nl.getLength();i++)
      {
        Node n = nl.item(i);
        String name = n.getNodeName();

        if (XMLUtils._dob(name)) continue;
        if (name.equals("cmp-field-mapping") )
        {
          String fieldName = XMLUtils._gc (n, "name");
          ContainerManagedField mf = null;

          if (fieldName != null && _jc() != null)
          {
            mf = this._oh (fieldName, this);
            if (mf != null) mf._yub(n, ejbPackage);

            primaryKey = mf;
          }

          if (mf == null)
          {
            mf = new ContainerManagedField(null, this, "");
            primaryKey = mf;

            mf._yub(n, ejbPackage);

            if (mf._mt() != 3)
            {
              primaryKey = null;
            }
          }
        }
    }
  }

  /**
   * Applies one entity-deployment attribute; names not handled here go to the superclass.
   */
  protected void _qwc(String name, String value)
    throws InstantiationException
  {
    if (name.equals("data-source"))
    {
      dataSourceName = value;
    } else if (name.equals("table"))
    {
      tableName = value;
    } else if (name.equals("locking"))
    {
      optimisticLocking = ("optimistic".equalsIgnoreCase(value) );
    } else if (name.equals("clustering-schema"))
    {
      _vd (value);
    } else if (name.equals("isolation"))
    {
      // "none" and "default" leave isolationLevel unchanged; the other accepted words are matched
      // without regard to case and mapped to the JDBC Connection constants.
      if (value.equalsIgnoreCase("none") || value.equalsIgnoreCase("default"))
      {
        //do nothing, use default (Connection interface defaults)
      } else
      {
        if (value.equalsIgnoreCase("serializable")) isolationLevel = java.sql.Connection.TRANSACTION_SERIALIZABLE;
        else if (value.equalsIgnoreCase("uncommitted")) isolationLevel = java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
        else if (value.equalsIgnoreCase("committed")) isolationLevel = java.sql.Connection.TRANSACTION_READ_COMMITTED;
        else if (value.equalsIgnoreCase("repeatable_read")) isolationLevel = java.sql.Connection.TRANSACTION_REPEATABLE_READ;

        else throw new InstantiationException("Invalid isolation attribute value specified, valid values are: serializable, committed, uncommitted, repeatable_read: '" + value + "'");
      }
    } else if (name.equals("validity-timeout"))
    {
      validityTimeout = XMLUtils._jpb("validity-timeout", value);
    } else if (name.equals("exclusive-write-access"))
    {
      // The boolean and long parsing rules live in XMLUtils.
      exclusiveWriteAccess = XMLUtils._jnb("exclusive-write-access", value);
    } else if (name.equals("instance-cache-timeout"))
    {
      if (value.equalsIgnoreCase("never"))
      {
        // "never" is stored as -1, which _ytb prints back as "never".
        instanceCacheTimeout = -1;
      } else
      {
        try {instanceCacheTimeout = Integer.parseInt(value);} catch (NumberFormatException e) {throw new InstantiationException("Illegal instance-cache-timeout value: '" + value + "', must be numeric or 'never'");}
      }
    } else if (name.equals("pool-cache-timeout"))
    {
      if (value.equalsIgnoreCase("never"))
      {
        poolCacheTimeout = -1;
      } else
      {
        try {poolCacheTimeout = Integer.parseInt(value);} catch (NumberFormatException e) {throw new InstantiationException("Illegal pool-cache-timeout value: '" + value + "', must be numeric or 'never'");}
      }
    } else if (name.equals("transaction-write-mode"))
    {
      // Unlike the isolation words, "eager" and "lazy" must match exactly in case.
      if (value.equals("eager"))
      {
        eagerTransactionStorage = true;
      } else if (value.equals("lazy"))
      {
        eagerTransactionStorage = false;
      } else
      {
        throw new InstantiationException("Illegal 'storage-mode' attribute value, legal values are 'eager' and 'lazy'");               
      }        
    } else
    {
      super._qwc (name, value);
    }
  }

  /**
   * Calls the superclass first, then handles the child elements: finder methods are added, a
   * primkey-mapping goes to _mhd, and cmp-field mappings are applied to existing fields. Anything
   * that neither this class nor _rec handles is rejected.
   */
  public void _yub(Node entityDeployment)
    throws InstantiationException
  {
    super._yub (entityDeployment);

    NodeList nl = entityDeployment.getChildNodes();

    for (int i=0;nl != null && i<nl.getLength();i++)
    {
      Node n = nl.item(i);
      String name = n.getNodeName();
      
      if (XMLUtils._dob(name)) continue;
      
      
      
      if (name.equals("finder-method"))
      {
        _pdd(new _iy (n));
      } else if (name.equals("primkey-mapping"))
      {
        _mhd(n, _lq());
     } else if (name.equals("cmp-field-mapping"))
     {
        String fieldName = XMLUtils._gc (n, "name");

        if (fieldName != null)
        {
          // A cmp-field-mapping whose name matches no known field is ignored without an error.
          ContainerManagedField mf = this._oh (fieldName, this);

          if (mf != null) mf._yub(n, _lq());
        }
     } else if (super._rec (n)) ;
     else
     {
       throw new InstantiationException("Unknown entity-deployment tag: " + name);
     }
   }
  }

  /**
   * Makes the finder's method descriptor refer to this bean when it names another one, then links
   * the finder to its best matching query before adding it to the list.
   */
  public void _pdd(_iy finder)
  {
    if (finder._cfb() != null &&
        finder._cfb()._ar() != null &&
        !finder._cfb()._ar().equals(_av()) )
    {
      finder._cfb()._qid(_av());
    }

    if (finderMethods == null) finderMethods = new ArrayList();
    
    if (finder._cfb() != null) finder._abc(_aac(finder._cfb()));

    finderMethods.add(finder);
  }

  public List _pvd()
  {
    if (finderMethods == null) return Collections.EMPTY_LIST;

    return finderMethods;
  }

  /**
   * Returns the finder whose descriptor scores highest for the method. Because the comparison is
   * strictly greater, ties go to the earliest finder, and a score of 0 never matches. For example,
   * scores 2, 5, 5 select the second finder, and scores that are all 0 return null.
   */
  public _iy _pcd(Method method)
  {
    if (finderMethods == null) return null;

    _iy bestMatch = null;
    //pick the finder whose method descriptor scores highest against the method
    int highest = 0;
    for (int i=0;i<finderMethods.size();i++)
    {
      _iy finder = (_iy)finderMethods.get(i);

      if (finder == null || finder._cfb() == null) continue;
      int score = finder._cfb()._kpb(_av(), method, 0);

      if (score > highest)
      {
        highest = score;
        bestMatch = finder;
      }
    }

    return bestMatch;
  }

  /**
   * Same scoring as _pcd, but against a MethodDescriptor; entries that are null or have no
   * descriptor are skipped.
   */
  public _ix _aac(MethodDescriptor method)
  {
    if (queries == null) return null;

    _ix bestMatch = null;
    //pick the query whose method descriptor scores highest against the descriptor
    int highest = 0;

    for (int i=0;i<queries.size();i++)
    {
      _ix query = (_ix)queries.get(i);

      if (query == null || query._cfb() == null) continue;
      int score = query._cfb()._kpb ( method);
      if (score > highest)
      {
        highest = score;
        bestMatch = query;
      }
    }

    return bestMatch;
  }

  public String _jc() { return primaryKeyField; }

  /**
   * Stores the resolved data source name before asking for a connection container with the current
   * isolation level, which may still be -7.
   */
  public DataSourceConnectionContainer _pwd(_an access)
      throws InstantiationException
  {
    _mj(access._bj()._pnb(_uz()));

    return access._bj()._pwd(_uz(), isolationLevel);
  }

  public boolean _uy() { return exclusiveWriteAccess; }

  public void _jh(String primaryKeyField)
  {
    this.primaryKeyField = primaryKeyField;
    _do("primaryKeyField", null, this.primaryKeyField);
  }

  /**
   * Switching to bean-managed persistence clears the primkey-field and sets the cmp set to null
   * before the flag changes; _yec later recreates an empty set when asked.
   */
  public void _jm(boolean containerPersistence)
  {
    if (!containerPersistence)
    {
      //this a BMP entity -- remove any container managed settings
      _jh(null);
      _pxd(null);
    }

    this.containerPersistence = containerPersistence;

    _do("containerManagedPersistence", null, containerPersistence ? Boolean.TRUE : Boolean.FALSE);
  }

  public void _pxd(Set containerManagedFields)
  {
    this.containerManagedFields = containerManagedFields;
  }

  /**
   * Looks for a one-argument findByPrimaryKey whose parameter is compatible with the key class, or
   * is Object, on the local or remote home, and takes the first one getMethods returns. Its return
   * type must then equal the local or remote interface exactly.
   */
  public Method _ozd (boolean local)
    throws InstantiationException
  {
   Method findByPrimaryKey = null;

   Class<?> homeClass = local ? _iac() : _ov();

   if (homeClass == null) throw new NullPointerException((local ? "local " : "") + "homeclass was null");

   Method[] homeMethods = homeClass.getMethods();

   for (int i=0;i<homeMethods.length;i++)
   {
     if (homeMethods[i].getName().equals("findByPrimaryKey")
         && homeMethods[i].getParameterTypes().length == 1 &&
        (_ky._urc(homeMethods[i].getParameterTypes()[0], _ycc())
            || homeMethods[i].getParameterTypes()[0] == Object.class
         ))
     {
       findByPrimaryKey = homeMethods[i];

       break;
     }
   }

   if (findByPrimaryKey == null )
   {
     throw new InvalidEJBAssemblyException( "No method matching 'public " + _gy (local) + " findByPrimaryKey(" + _jd() + ")' found in " + _gy (local), "9.5.2");
   }

   if (!findByPrimaryKey.getReturnType().equals(local ? _xu() : _ow() ))
   {
     throw new InvalidEJBAssemblyException( "Invalid return-type for " + findByPrimaryKey + ", " + _gx() + " expected", "9.5.2");
   }

   return findByPrimaryKey;
  }

  public void _mz(String tableName) {this.tableName = tableName; }

  public ClassLoader _tv()
  {
    return jar._qcb ();
  }

  /**
   * Inverse of the isolation handling in _qwc; -7 and any value that is not one of the four
   * constants give "none".
   */
  public static String _pyd(int level)
  {
    switch (level)
    {
      case java.sql.Connection.TRANSACTION_SERIALIZABLE: return "serializable";
      case java.sql.Connection.TRANSACTION_READ_COMMITTED: return "committed";
      case java.sql.Connection.TRANSACTION_READ_UNCOMMITTED: return "uncommitted";
      case java.sql.Connection.TRANSACTION_REPEATABLE_READ: return "repeatable_read";

      default:                                      return "none";
    }
  }

  public long _vl()
  {
    return validityTimeout;
  }

  /**
   * Finds the Java type of a cmp or relationship field. For CMP 2.x, a property with the given
   * name supplies its setter's parameter type, or else its abstract getter's return type. A
   * concrete getter is used only after any is-style pair has been rebuilt. When no property
   * matches, or for CMP 1.x, the relationship data in cmf gives a collection type or the related
   * bean's interface, and anything else is an assembly error.
   */
  public Class<?> _pzd(String name, ContainerManagedField cmf)
    throws InstantiationException
  {
      try
      {    
        _hfb();
          
        PropertyDescriptor[] descriptors = _hfb();
                
        Method getter = null;
        Method setter = null;
        
        if (isCMP2_0)
        {
          for (int i=0;i<descriptors.length;i++)
          {
              if (descriptors[i].getName().equals(name) )
              {
                if (descriptors[i].getWriteMethod() != null )
                {
                  return descriptors[i].getWriteMethod().getParameterTypes()[0];
                } else if (descriptors[i].getReadMethod() != null)
                {
                  if (Modifier.isAbstract(descriptors[i].getReadMethod().getModifiers()) )
                  {
                    return descriptors[i].getReadMethod().getReturnType();
                  } else
                  {
                          //fix boolean getter when the return type is not known:
                          if (descriptors[i].getReadMethod().getName().startsWith("is") )
                          {
                              getter = null;
                              setter = null;
                              String methodPostFixName = Character.toUpperCase(descriptors[i].getName().charAt(0)) + descriptors[i].getName().substring(1);

                              try {getter = ejbClass.getMethod("get" + methodPostFixName);} catch (Throwable t) {}                

                              try {
                              String setterName = "set" + methodPostFixName;
                              if (getter == null)
                              {
                                Method[] methods = ejbClass.getMethods();
                                for (int l=0;l<methods.length;l++)
                                {
                                  if (methods[l].getName().equals(setterName)
                                      && methods[l].getParameterTypes().length == 1)
                                  {
                                    setter = methods[l];
                                    break;
                                  }
                                }
                              } else
                              {
                                setter = ejbClass.getMethod(setterName, new Class[] { getter.getReturnType() });
                              }

                              } catch (Throwable t) {} //ignore
                              
                              if (getter != null || setter != null)
                              {
                                descriptors[i] = new PropertyDescriptor(descriptors[i].getName(), getter, setter);
                              }
                          }
                          
                          Method getMethod = descriptors[i].getReadMethod();
                          if (getMethod != null) 
                          {
                              return getMethod.  getReturnType();
                          } else
                          {
                              return descriptors[i].getWriteMethod().  getParameterTypes()[0];
                          }
                      }
                    }
                }                            
              }
        }
          
          if (cmf._fsd () != null && cmf._fsd()._yab()._mqd())
          {
                  if (cmf._xvb()._wn ())
                  {
                      if (cmf._xvb()._wn() )
                      {                          
                          // A collection-valued relationship is typed Set only when its declared
                          // type is exactly "java.util.Set", and Collection otherwise.
                          if ("java.util.Set".equals(cmf._xvb().   _yab().  _au ()))
                          {
                              return Set.class;
                          } else
                          {
                              return java.util.Collection.class;
                          }
                      } else
                      {
                          return Set.class;
                      }
                  } else
                  {
                      // A single-valued relationship takes the related entity's local interface
                      // when it has one, and its remote interface otherwise.
                      ExposableBeanDescriptor extractType = (EntityBeanDescriptor)   cmf._xvb()._yab()._xzb()
                              ._xd();
                      Class<?> type;
                      if (extractType._xu() != null)
                      {
                          type = extractType._xu();
                      } else
                      {
                          type = extractType._ow();
                      }
                      
                        if (type == null) throw new NullPointerException("type was null");
                      
                        return type;
                  }
          } else
          {          
             // The error lists every introspected property name, separated by commas, to help find
             // a misspelled field.
             StringBuffer availableProperties = new StringBuffer();
            for (int i=0;i<descriptors.length;i++)
            {
              if(i>0) availableProperties.append (", "); 
              availableProperties.append (descriptors[i].getName()); 
            }
            
            throw new InvalidEJBAssemblyException("No abstract getter/setter found for cm" + (cmf._xvb()!=null ?  "r" : "p" ) + "-field " + name + " in entity " + _av() + ", found properties were: " + availableProperties.toString(), "10.3.1");
         }
      } catch (java.beans.IntrospectionException e) { throw new InvalidEJBAssemblyException("Error introspecting bean-class " + _ppc() + ": " + e.getMessage(), "10.3.1");}
  }

  public boolean _xc() { if (_jg () && isCMP2_0) return true; else return false;  }

  public String _je() { return abstractSchemaName; }

  public _ix _aac(Method method)
  {
    if (queries == null) return null;

    _ix bestMatch = null;
    //pick the query whose method descriptor scores highest against the method
    int highest = 0;
    for (int i=0;i<queries.size();i++)
    {
      _ix query = (_ix)queries.get(i);

      if (query._cfb() == null) continue;
      int score = query._cfb()._kpb(_av(), method, 0);

      if (score > highest)
      {
        highest = score;
        bestMatch = query;
      }
    }

    return bestMatch;
  }

  public int _ux() { return clusteringSchema; }

  /**
   * Exact, case-sensitive match: "default" becomes 1, "asynchronous-cache" becomes 2, and any
   * other value throws.
   */
  public void _vd(String value )
    throws InstantiationException
  {
    if (value.equals("default"))
    {
      clusteringSchema = 1;
    }else if (value.equals("asynchronous-cache"))
    {
      clusteringSchema = 2;
    } else
    {
      throw new InstantiationException("Unknown clustering-schema value: " + value);
    }
  }

  public void _vd(int i) { clusteringSchema = i; }

  /**
   * 2 maps back to "asynchronous-cache", and every other value to "default".
   */
  public static String _qad(int _clusteringSchema)
  {
   switch (_clusteringSchema)
   {
     case 2: return "asynchronous-cache";
   }

   return "default";
  }

  public boolean _ibc() { return optimisticLocking; }
  public int _vj() { return instanceCacheTimeout; }
  public int _vk() { return poolCacheTimeout; }

  public void _jl(String schemaName) { abstractSchemaName = schemaName; }

  public int _va() { return isolationLevel; }
  public void _vb(int isolationLevel) { this.isolationLevel = isolationLevel; }
  public void _vc(boolean exclusiveWriteAccess) { this.exclusiveWriteAccess = exclusiveWriteAccess; }
  public void _vf(int validityTimeout) { this.validityTimeout = validityTimeout;
 }
  public void _vg(int timeout) { instanceCacheTimeout = timeout; }
  public void _vh(int timeout) { poolCacheTimeout = timeout; }

  /**
   * Copies only the runtime settings listed below from another descriptor; the table name, write
   * mode, key and fields stay as they are.
   */
  public void _mi(EntityBeanDescriptor bd)
  {
    dataSourceName       = bd.dataSourceName;
    isolationLevel       = bd.isolationLevel;
    exclusiveWriteAccess = bd.exclusiveWriteAccess;
    validityTimeout      = bd.validityTimeout;
    instanceCacheTimeout = bd.instanceCacheTimeout;
    poolCacheTimeout     = bd.poolCacheTimeout;
    optimisticLocking    = bd.optimisticLocking;
    clusteringSchema     = bd.clusteringSchema;
  }

  /**
   * The superclass's reason takes precedence. Otherwise the key class name becomes a resource
   * path, for example "a.b.Key" becomes "a/b/Key.class", and the value _ifd returns for it is
   * compared with jtsTime.
   */
  public String _pwb(long jtsTime)
  {
    String reason = super._pwb (jtsTime);

    if (reason != null) return reason;

    if (jar._ifd(_jd().replace('.', '/').concat(".class")) > jtsTime) return "Class '" + _jd() + "' had been updated";

    return null;
  }

  /**
   * For an automatic key the name comes from the resolved key field's type through _ky._mn;
   * otherwise it is the declared key class name.
   */
  public String _qbd()
  {
    return _yac() ? _ky._mn(_ww()._au(), 0) : _jd();
  }

  public Class<?> _qcd()
  {
    return _yac() ? _ww() ._au() : _ycc();
  }

  /**
   * Decides whether a method is an accessor of a cmp property, in three passes. First, exact
   * equality with a getter or setter of a property _ptd accepts. Second, a _ky._qpc match on those
   * same properties. Third, for a get/set name, any property with a concrete getter whose derived
   * accessor name matches.
   */
  public boolean _bjd(Method getterOrSetter)
    throws IntrospectionException
  {
      boolean match = false;

      PropertyDescriptor[] properties = _hfb();

      for (int i=0;i<properties.length;i++)
      {
        PropertyDescriptor p = properties[i];

        if (!_ptd (p.getName()))
        {
          continue;
        }

        if (p.getReadMethod() != null
            && p.getReadMethod().equals(getterOrSetter) )
        {
          match = true;
          break;
        }

        if (p.getWriteMethod() != null
            && p.getWriteMethod().equals(getterOrSetter) )
        {
          match = true;
          break;
        }
      }

      if (!match)
      for (int i=0;i<properties.length;i++)
      {
        PropertyDescriptor p = properties[i];

        if (!_ptd (p.getName()))
        {
          continue;
        }

        if (p.getReadMethod() != null
            && _ky._qpc(p.getReadMethod(), getterOrSetter) )
        {
          match = true;
          break;
        }

        if (p.getWriteMethod() != null
            && _ky._qpc(p.getWriteMethod(), getterOrSetter) )
        {
          match = true;
          break;
        }
      }

      if (match) return true;

      // On a match in this pass, the cached descriptor is rebuilt pairing the method with its
      // counterpart from the declaring class, so _hfb returns the new pair afterwards. For
      // example, getPrice() is paired with setPrice taking its return type.
      if (!match && (getterOrSetter.getName().startsWith("get") ||
                     getterOrSetter.getName().startsWith("set")) )
      {
        for (int i=0;i<properties.length;i++)
        {
          PropertyDescriptor p = properties[i];

          if (("get" +  Character.toUpperCase(
                  p.getName().charAt(0)) +
               p.getName().substring(1)).equals(getterOrSetter.getName() ) &&
              p.getReadMethod() != null &&
              !Modifier.isAbstract(p.getReadMethod() .getModifiers()))
          {
            Method setter = null;
            try {setter = getterOrSetter.getDeclaringClass().getMethod("set" +  Character.toUpperCase(
                  p.getName().charAt(0)) +
               p.getName().substring(1), new Class [] {getterOrSetter.getReturnType()});} catch (Throwable t) {}

            properties[i] =  new PropertyDescriptor(p.getName(), getterOrSetter, setter);

            return true;
          } else if (("set" +  Character.toUpperCase(
                  p.getName().charAt(0)) +
               p.getName().substring(1)).equals(getterOrSetter.getName() ) &&
              p.getReadMethod() != null &&
              !Modifier.isAbstract(p.getReadMethod() .getModifiers()))
          {
            Method getter = null;
            try {getter = getterOrSetter.getDeclaringClass().getMethod("get" +    Character.toUpperCase(
                  p.getName().charAt(0)) +
               p.getName().substring(1), new Class [0]);} catch (Throwable t) {}

            properties[i] =  new PropertyDescriptor(p.getName(), getter, getterOrSetter);

            return true;
          }
        }
      }

      return match;
  }

  public boolean _qnc()
  {
      return eagerTransactionStorage;
  }
  
  public DatabaseSchema _gob()
  {
    if (schema == null) throw new NullPointerException("schema was null");

    return schema;
  }

  public void _xe(DatabaseSchema schema)
  {
    this.schema = schema;
  }

  /**
   * Returns an immutable empty list when no queries were added, so callers need not check for
   * null.
   */
  public List _qdd()
  {
    return queries == null ? Collections.EMPTY_LIST : queries;
  }
}
