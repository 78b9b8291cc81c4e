/*
 * Models a dependent object read from a deployment descriptor element: its class, its
 * container-managed fields split into key and non-key lists, and its queries. The Node constructor
 * reads the descriptor element and _fy writes it back. _yub then reads the deployment mapping into
 * the same fields, and _ytb writes that mapping out, wrapping the key fields into one composite
 * field built by _ww. Field lookups by name go through _oh, which searches the non-key list before
 * the key list. getProperties introspects the dependent class lazily, and isMappedMethod uses the
 * result to tell which accessors belong to mapped fields.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._cr;
import com.dorbevel._ix;
import com.dorbevel._na;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Dependent extends AbstractDescribable implements _na, _cr
{
  private EJBPackage ejbPackage;
  private String className;
  /**
   * Key fields, either moved out of fields by the Node constructor or added by mapPrimaryKey; may
   * hold a synthetic entry whose _av() value starts with '['.
   */
  private List primaryKeyFields;
  /**
   * Non-key container-managed fields; a field named by a pk-field element is removed from here, so
   * it sits in only one of the two lists.
   */
  private List fields;

  private String tableName;
  private String dataSourceName;
  private boolean cmpUsed;

  /**
   * Created on the first addQuery call, so it stays null for a dependent with no queries.
   */
  private List queries;

  /**
   * Cache filled by getProperties; while it is non-null, the class is not introspected again.
   */
  protected PropertyDescriptor[] properties;
  /**
   * Dependent class loaded by getProperties through the loader from _qcb(), kept so a later
   * introspection reuses it.
   */
  private Class type;

  public Dependent(EJBPackage ejbPackage, String className)
  {
    primaryKeyFields = new ArrayList();
    fields = new ArrayList();
    this.ejbPackage = ejbPackage;
    this.className = className;
  }

  public Dependent(EJBPackage ejbPackage, Node n) throws InstantiationException
  {
    primaryKeyFields = new ArrayList();
    fields = new ArrayList();
    this.ejbPackage = ejbPackage;
    // Key names are only collected during the walk and resolved afterwards, so a pk-field element
    // may come before the cmp-field it names.
    List pkFieldNames = null;

    NodeList nl = n.getChildNodes();
    if (nl != null)
    {
      for (int i=0; i<nl.getLength(); i++)
      {
        Node child = nl.item(i);
        String nodeName = child.getNodeName();

        if (nodeName.equals ("description"))
          _by (XMLUtils.getStringValue (child));
        else if (nodeName.equals ("dependent-class"))
          setClassName (XMLUtils.getStringValue (child));
        else if (nodeName.equals ("dependent-name"))
          _ba (XMLUtils.getStringValue (child));
        else if (nodeName.equals ("cmp-field"))
          addField (new ContainerManagedField (null, null, child));
        else if (nodeName.equals ("pk-field"))
        {
          String pkField = XMLUtils.getStringValue(child);
          if (pkFieldNames == null)
            pkFieldNames = new ArrayList();

          pkFieldNames.add (pkField);
        }
        else if (nodeName.equals ("query"))
          addQuery (new _ix (child));
      }
    }

    // Each key name is looked up among the fields parsed above; the loop condition also skips the
    // pass when no pk-field element appeared.
    for (int i=0; pkFieldNames != null && i<pkFieldNames.size(); i++)
    {
      ContainerManagedField pkField =
        _oh((String)pkFieldNames.get(i), this);

      // The primary key field moves from the cmp fields to the key fields
      if (fields != null && pkField != null)
        for (int kk=0; kk<fields.size(); kk++)
          if (fields.get(kk) == pkField)
          {
            fields.remove (kk);
            break;
          }

      // A name with no matching cmp-field aborts construction; example: a pk-field 'id' with only
      // cmp-fields 'name' and 'age' throws here.
      if (pkField == null)
        throw new InvalidEJBAssemblyException(
          "primkey-field '"+pkFieldNames.get(i)+"' has no matching cmp-field",
          "10.8.1");

      primaryKeyFields.add (pkField);
    }

    // Class and name are checked only after all children are read, since the elements may come in
    // any order.
    if (className == null)
      throw new InstantiationException("dependent tag with missing dependent-class subtag");

    if (_av() == null)
      throw new InstantiationException("dependent tag with missing dependent-name subtag");
  }

  public String getClassName()
  {
    return className;
  }

  public void _fy(PrintWriter out, String indent)
    throws IOException
  {
    out.println (indent + "<dependent>");

    if (_bu () != null)
      out.println (indent+ "\t<description>" +
        XMLUtils._fz (_bu ()) + "</description>");

    out.println (indent + "\t<dependent-class>" +
      XMLUtils._fz (className) + "</dependent-class>");

    out.println (indent + "\t<dependent-name>" +
      XMLUtils._fz (_av ()) + "</dependent-name>");

    // Key fields are written as full field elements, except when the only key is a synthetic one
    // whose _av() value starts with '[', as created by mapPrimaryKey.
    if (primaryKeyFields != null)
    {
      if (primaryKeyFields.size() != 1 ||
          !((ContainerManagedField)primaryKeyFields.get(0))._av().startsWith("["))
        XMLUtils._lo (primaryKeyFields, out, indent + "\t");
    }

    if (fields != null)
      XMLUtils._lo (fields, out, indent + "\t");

    // The pk-field elements are what the Node constructor uses to tell key fields from the other
    // cmp-fields; bracketed synthetic keys are left out.
    if (primaryKeyFields != null)
      for (int i=0; i<primaryKeyFields.size(); i++)
      {
        ContainerManagedField pkField =
          (ContainerManagedField)primaryKeyFields.get(i);

        if (pkField._av().startsWith("["))
          continue;

        out.println (indent + "\t<pk-field>" +
          XMLUtils._fz (pkField._av ()) + "</pk-field>");
      }

    out.println (indent + "</dependent>");
  }

  public void setClassName (String className)
  {
    this.className = className;
  }

  public void addField (ContainerManagedField field)
  {
    fields.add (field);
  }

  // ----------------------------------------------------------------------
  // Collection methods

  public Set getFieldSet()
  {
    // Returns a fresh HashSet of the non-key fields only, so changing it does not alter this
    // dependent.
    return new HashSet (fields != null ? fields : Collections.EMPTY_LIST);
  }

  public ClassLoader _tv()
  {
    return null;
  }

  /**
   * Linear search on the value of _av(), first in the non-key list and then in the key list;
   * returns null when neither matches, which callers either skip or treat as an assembly error.
   */
  public ContainerManagedField _oh (String name, _cr forBean)
  {
    ContainerManagedField field;

    for (Iterator it=fields.iterator(); it.hasNext();)
      if ((field = (ContainerManagedField)it.next())._av().equals(name))
        return field;

    if (primaryKeyFields != null)
      for (Iterator it=primaryKeyFields.iterator(); it.hasNext();)
        if ((field = (ContainerManagedField)it.next())._av().equals(name))
          return field;

    return null;
  }

  public String _ms()
  {
    return null;
  }

  public String toString()
  {
    return "dependent "+_av()+" ("+getClassName()+")";
  }

  // ----------------------------------------------------------------------
  // Mapping methods

  public void _yub (Node n)
    throws InstantiationException
  {
    dataSourceName = XMLUtils._gc (n, "data-source");
    tableName = XMLUtils._gc (n, "table");

    NodeList nl = n.getChildNodes();
    for (int i=0; nl != null && i<nl.getLength(); i++)
    {
      Node child = nl.item(i);
      String nodeName = child.getNodeName();

      if (XMLUtils._dob(nodeName))
        continue;

      // primkey-mapping goes to mapPrimaryKey with this dependent's own package; a
      // cmp-field-mapping naming no known field is ignored, as is any other tag.
      if (nodeName.equals ("primkey-mapping"))
        mapPrimaryKey (child, _lq());
      else if (nodeName.equals ("cmp-field-mapping"))
      {
        String fieldName = XMLUtils._gc (child, "name");
        if (fieldName != null)
        {
          ContainerManagedField field = _oh (fieldName, this);

          if (field != null)
            field._yub (child, _lq());
        }
      }
    }
  }

  public void _ytb (PrintWriter out, String indent)
    throws IOException
  {
    out.print (indent + "<dependent-deployment");

    out.print (" name=\"" + XMLUtils._fz(_av())+"\"");

    out.println (">");

    // The key is always written inside primkey-mapping as the composite field from _ww, even when
    // primaryKeyFields is empty; the loop below covers only the non-key fields.
    out.println (indent + "\t<primkey-mapping>");
    _ww()._ytb (out, indent + "\t\t");
    out.println (indent + "\t</primkey-mapping>");

    if (fields != null)
      for (Iterator it=fields.iterator(); it.hasNext();)
        ((ContainerManagedField)it.next())._ytb (out, indent + "\t");

    out.println (indent + "</dependent-deployment>");
  }

  public void mapPrimaryKey (Node node, EJBPackage forPackage)
    throws InstantiationException
  {
    NodeList nl = node.getChildNodes();
    if (nl != null)
      for (int i=0; i<nl.getLength(); i++)
      {
        Node child = nl.item(i);
        String nodeName = child.getNodeName();

        if (XMLUtils._dob(nodeName))
          continue;

        if (!nodeName.equals ("cmp-field-mapping"))
          continue;

        // Get field name
        String fieldName = XMLUtils._gc (child, "name");
        ContainerManagedField field = null;

        if (fieldName != null)
        {
          // A bracketed name maps the whole key as one synthetic '[primary-key]' field, created
          // only when no key field exists yet; otherwise the element is ignored.
          if (fieldName.startsWith("["))
          {
            if (primaryKeyFields.isEmpty())
            {
              field = new ContainerManagedField(null, this, "[primary-key]");

              // The synthetic field is mapped against this dependent's own package, not against
              // forPackage as named fields are.
              field._yub (child, ejbPackage);
              primaryKeyFields.add(field);
            }
          }
          else if ((field = _oh (fieldName, this)) != null)
            field._yub (child, forPackage);
        }
      }
  }

  public EJBPackage _lq()
  {
    return ejbPackage;
  }

  public void setCmpUsed (boolean cmpUsed)
  {
    this.cmpUsed = cmpUsed;
  }

  public boolean isCmpUsed()
  {
    return cmpUsed;
  }

  public void addQuery (_ix q)
  {
    if (queries == null)
      queries = new ArrayList();

    queries.add (q);
  }

  public ContainerManagedField _ww()
  {
    // A new composite field is built on every call and not stored, so changes made to it are not
    // kept by this dependent.
    ContainerManagedField pkField =
      new ContainerManagedField(null, this, "[composite-primary-key]");

    // TreeSet sorts the key fields by their natural ordering and keeps only one of any that
    // compare equal, so the composite lists each key once in a fixed order.
    pkField._dc (new TreeSet (primaryKeyFields));

    return pkField;
  }

  public PropertyDescriptor[] getProperties()
    throws IntrospectionException
  {
    if (properties == null)
    {
      try
      {
        // Passing true initializes the class; a ClassNotFoundException is rethrown as
        // IntrospectionException so callers deal with a single exception type.
        if (type == null)
          type = Class.forName (className, true, ejbPackage._qcb());
      }
      catch (ClassNotFoundException e)
      {
        throw new IntrospectionException ("dependent class " + className + " not found");
      }

      BeanInfo beanInfo = Introspector.getBeanInfo (type);

      properties = beanInfo.getPropertyDescriptors();
    }

    return properties;
  }

  public boolean isMappedMethod (Method m)
    throws IntrospectionException
  {
    boolean mapped = false;
    // A method counts as mapped when it is the getter or setter of a bean property whose name
    // matches a field found by _oh; example: getPrice() gives property 'price', so it is mapped
    // only if a field named 'price' exists.
    PropertyDescriptor[] props = getProperties();

    for (int i=0; i<props.length; i++)
    {
      PropertyDescriptor prop = props[i];

      if (prop.getReadMethod() != null &&
          prop.getReadMethod().equals (m) &&
          _oh (prop.getName(), this) != null)
      {
        mapped = true;
        break;
      }
      else if (prop.getWriteMethod() != null &&
          prop.getWriteMethod().equals (m) &&
          _oh (prop.getName(), this) != null)
      {
        mapped = true;
        break;
      }
    }

    return mapped;
  }

  public DatabaseSchema _gob ()
  {
    return null;
  }
}
