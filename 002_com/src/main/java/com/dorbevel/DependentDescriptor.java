/*
 * Describes a dependent type of an entity bean, built from a dependent element of the deployment
 * XML and later enriched with table, data source and per-field mappings from a
 * dependent-deployment element. Fields live in two lists: primary-key fields and the remaining cmp
 * fields, and findCmpField searches both. The descriptor can write itself back as both XML forms,
 * and lazily introspects the dependent class through the owner's class loader to tell which
 * methods are cmp property accessors.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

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

/**
 * Describes a Local Dependent of an Entity Bean.<br>. The same way an EntityDescriptor describes entity bean types, this descriptor
 * describes dependent types.
 */
public class DependentDescriptor extends AbstractDescribable implements XmlWritable, EntityDescriptor
{
	// the owning descriptor

	private EjbJarDescriptor owner;
	private String dependentClass;

	// primary key fields and cmp fields

	private List pkFields = new ArrayList ();
	private List cmpFields = new ArrayList ();
	private String table;
	private String dataSource;
	private boolean readOnly;
	private List queries;

	protected PropertyDescriptor[] propertyDescriptors;
	private Class beanClass;


	public ClassLoader getClassLoader ()
	{
		return null;
	}


	public DependentDescriptor (EjbJarDescriptor owner, String dependentClass)
	{
		this.owner = owner;
		this.dependentClass = dependentClass;
	}


	/**
	 * Reads child elements in document order; pk-field names are only collected here and resolved
	 * after the loop, so a pk-field may appear before the cmp-field it names.
	 */
	public DependentDescriptor (EjbJarDescriptor owner, Node element) throws InstantiationException
	{
		this.owner = owner;

		String tag;
		Node node;
		String stringValue;

		// we use temporary collection for composite primary key fields
		// CmpFields not part of the composite primary key will be
		// integred in the <em>cmpFields</em> as usual
		List pkFieldNames = null;

		NodeList list = element.getChildNodes ();

		// A null child list leaves the descriptor empty, so the missing-class check below then
		// throws.
		if (list != null)
			for (int i = 0; i < list.getLength (); i++)
			{
				node = list.item (i);
				tag = node.getNodeName ();

				if (tag.equals ("description"))
					setDescription (XMLUtils.getStringValue (node));
				else if (tag.equals ("dependent-class"))
					setDependentClass (XMLUtils.getStringValue (node));
				else if (tag.equals ("dependent-name"))
					setClassName (XMLUtils.getStringValue (node));
				else if (tag.equals ("cmp-field"))
					addCmpField (new CmpField (null, null, node));
				else if (tag.equals ("pk-field"))
				{
					stringValue = XMLUtils.getStringValue (node);
					if (pkFieldNames == null)
						pkFieldNames = new ArrayList ();
					pkFieldNames.add (stringValue);
				} else if (tag.equals ("query"))
					addQuery (new QueryDescriptor (node));
			}

		// now find fields from temporary list of primary key field names
		// (check also if they appear also as a cmp-field) and
		// build up composite primary key
		for (int i = 0; (pkFieldNames != null) && (i < pkFieldNames.size ()); i++)
		{
			// check if they appear also as a cmp-field
			CmpField cmpField = findCmpField ((String) pkFieldNames.get (i), this);
			// A matched cmp-field is moved from cmpFields into pkFields so each field is held in
			// exactly one list; for cmp-fields id and name with pk-field id this leaves cmpFields
			// [name] and pkFields [id].
			if (cmpFields != null)
				for (int j = 0; j < cmpFields.size (); j++)
				{
					if (cmpFields.get (j) == cmpField)
					{
						cmpFields.remove (j);
						break;
					}
				}

			// The lookup runs before the removal above, so a pk-field naming no cmp-field fails
			// here instead of being added as null.
			if (cmpField == null)
				throw new InvalidEJBAssemblyException ("primkey-field '" + pkFieldNames.get (i) + "' has no matching cmp-field", "10.8.1");
			else
				pkFields.add (cmpField);
		}

		// Required names are only checked after all children are read, so subtag order does not
		// matter.
		if (dependentClass == null)
			throw new InstantiationException ("dependent tag with missing dependent-class subtag");

		if (getClassName () == null)
			throw new InstantiationException ("dependent tag with missing dependent-name subtag");
	}


	// Getters

	public String getDependentClass ()
	{
		return dependentClass;
	}


	public EjbJarDescriptor getOwner ()
	{
		return owner;
	}


	public String toString ()
	{
		return "dependent " + getClassName () + " (" + getDependentClass () + ")";
	}


	// Setters

	public void setDependentClass (String className)
	{
		this.dependentClass = className;
	}


	public void setReadOnly (boolean readOnly)
	{
		this.readOnly = readOnly;
	}


	public String getName ()
	{
		return null;
	}


	public void addCmpField (CmpField field)
	{
		cmpFields.add (field);
	}


	/**
	 * Builds a fresh synthetic field on each call, whose properties are the primary-key fields
	 * ordered by the TreeSet's natural ordering of CmpField.
	 */
	public CmpField getCompositePrimaryKey ()
	{
		CmpField field = new CmpField (null, this, "[composite-primary-key]");

		field.setProperties (new TreeSet (pkFields));

		return field;
	}


	public boolean isReadOnly ()
	{
		return readOnly;
	}


	/**
	 * A mapping name starting with "[" means the single synthetic primary key; it is created only
	 * while no primary-key fields exist. Any other name is applied to the matching existing field,
	 * and unknown names are skipped.
	 */
	public void parsePrimaryKeyMapping (Node element, EjbJarDescriptor descriptor) throws InstantiationException
	{
		NodeList list = element.getChildNodes ();

		if (list != null)
			for (int i = 0; i < list.getLength (); i++)
			{
				String tag;
				Node node = list.item (i);

				if (!XMLUtils.isIgnorableTag (tag = node.getNodeName ()))
					if (tag.equals ("cmp-field-mapping"))
					{
						String name = XMLUtils.getAttribute (node, "name");

						if (name != null)
						{
							if (name.startsWith ("["))
							{
								if (pkFields.isEmpty ())
								{
									CmpField pkField = new CmpField (null, this, "[primary-key]");

									// The synthetic key reads its mapping against the owner,
									// whereas named fields use the descriptor argument.
									pkField.readMappingXml (node, owner);
									pkFields.add (pkField);
								}
							} else
							{
								CmpField field = findCmpField (name, this);

								if (field != null)
									field.readMappingXml (node, descriptor);
							}
						}
					}
			}
	}


	public DatabaseSchema getSchema ()
	{
		return null;
	}


	/**
	 * Loads the dependent class with initialization on first use and caches both the class and its
	 * property descriptors; a missing class surfaces as IntrospectionException.
	 */
	public PropertyDescriptor[] getBeanPropertyDescriptors () throws IntrospectionException
	{
		if (propertyDescriptors == null)
		{
			try
			{
				if (beanClass == null)
					beanClass = Class.forName (dependentClass, true, owner.getClassLoader ());
			}
			catch (ClassNotFoundException e)
			{
				throw new IntrospectionException ("dependent class " + dependentClass + " not found");
			}
			propertyDescriptors = Introspector.getBeanInfo (beanClass).getPropertyDescriptors ();
		}

		return propertyDescriptors;
	}


	/**
	 * True only when the method is the getter or setter of a bean property whose name also matches
	 * a cmp-field or pk-field of this dependent.
	 */
	public boolean isPropertyMethod (Method method) throws IntrospectionException
	{
		PropertyDescriptor[] properties = getBeanPropertyDescriptors ();

		for (int i = 0; i < properties.length; i++)
		{
			PropertyDescriptor desc = properties[i];

			// return true if that is the name of a property.
			if (desc.getReadMethod () != null && desc.getReadMethod ().equals (method) && findCmpField (desc.getName (), this) != null)
				return true;
			else if (desc.getWriteMethod () != null && desc.getWriteMethod ().equals (method) && findCmpField (desc.getName (), this) != null)
				return true;
		}

		// otherwise return false.
		return false;
	}


	/**
	 * Returns a new set each time, so callers cannot change the field list through it.
	 */
	public Set getCmpFields ()
	{
		return new HashSet (cmpFields == null ? Collections.EMPTY_LIST : cmpFields);
	}


	public void addQuery (QueryDescriptor descriptor)
	{
		if (queries == null)
			queries = new ArrayList ();

		queries.add (descriptor);
	}


	public void writeXml (PrintWriter writer, String indent) throws IOException
	{
		writer.println (indent + "<dependent>");

		if (getDescription () != null)
			writer.println (indent + "\t<description>" + XMLUtils.escape (getDescription ()) + "</description>");

		writer.println (indent + "\t<dependent-class>" + XMLUtils.escape (dependentClass) + "</dependent-class>");

		writer.println (indent + "\t<dependent-name>" + XMLUtils.escape (getClassName ()) + "</dependent-name>");

		// A single primary-key field whose name starts with "[" is the synthetic key from the
		// mapping and is not written as a field definition.
		if (pkFields != null)
		{
			// do not write the faked primary key cmp-field (used for simple non-composite primary
			// key types)
			if (!(pkFields.size () == 1 && ((CmpField) pkFields.get (0)).getName ().startsWith ("[")))
				XMLUtils.writeList (pkFields, writer, indent + '\t');
		}

		if (cmpFields != null)
			XMLUtils.writeList (cmpFields, writer, indent + '\t');

		// Primary-key fields are written twice: once as field definitions above and once here as
		// pk-field references, which is the shape the constructor reads back.
		if (pkFields != null)
			for (int i = 0; i < pkFields.size (); i++)
			{
				CmpField field = (CmpField) pkFields.get (i);

				if (!field.getName ().startsWith ("["))
					writer.println (indent + '\t' + "<pk-field>" + XMLUtils.escape (field.getName ()) + "</pk-field>");
			}

		writer.println (indent + "</dependent>");
	}


	// Deployment Config

	public void writeDeploymentXml (PrintWriter writer, String indent) throws IOException
	{
		writer.print (indent + "<dependent-deployment");

		writer.print (" name=\"" + XMLUtils.escape (getClassName ()) + "\"");

		writer.println (">");

		// write out all 'cmp-field' mappings!

		writer.println (indent + '\t' + "<primkey-mapping>");
		// The composite key is rebuilt from the current primary-key fields, so its mapping
		// reflects them at write time.
		getCompositePrimaryKey ().writeMapping (writer, indent + '\t' + '\t');
		writer.println (indent + '\t' + "</primkey-mapping>");

		if (cmpFields != null)
			for (Iterator i = cmpFields.iterator (); i.hasNext ();)
				((CmpField) i.next ()).writeMapping (writer, indent + '\t');

		writer.println (indent + "</dependent-deployment>");
	}


	/**
	 * Attributes are read first; absent attributes leave table or data source null.
	 */
	public void readDeploymentMapping (Node node) throws InstantiationException
	{
		dataSource = XMLUtils.getAttribute (node, "data-source");
		table = XMLUtils.getAttribute (node, "table");

		NodeList list = node.getChildNodes ();

		for (int i = 0; (list != null) && (i < list.getLength ()); i++)
		{
			String tag;
			Node child = list.item (i);

			if (!XMLUtils.isIgnorableTag (tag = child.getNodeName ()))
				if (tag.equals ("primkey-mapping"))
					parsePrimaryKeyMapping (child, getOwner ());
				else if (tag.equals ("cmp-field-mapping"))
				{
					String name = XMLUtils.getAttribute (child, "name");

					if (name != null)
					{
						CmpField cmpField = findCmpField (name, this);

						if (cmpField != null)
							cmpField.readMappingXml (child, getOwner ());
					}
				}
		}
	}


	// returns either the entity attribute as defined by <cmp-field><name> or the primary field <pk-field>
	public CmpField findCmpField (String fieldName, EntityDescriptor entityDescriptor)
	{
		// Cmp fields are searched before primary-key fields and the first name match wins; no
		// match returns null.
		for (Iterator i = cmpFields.iterator (); i.hasNext ();)
		{
			CmpField field = (CmpField) i.next ();
			if (field.getName ().equals (fieldName))
				return field;
		}

		if (pkFields != null)
			for (Iterator i = pkFields.iterator (); i.hasNext ();)
			{
				CmpField field = (CmpField) i.next ();

				if (field.getName ().equals (fieldName))
					return field;
			}

		return null;
	}

}
