/*
 * Holds one side of an EJB container-managed relationship: its multiplicity, the bean it refers
 * to, an optional CMR field and a cascade-delete flag. It is filled either by the name constructor
 * and setters or by parsing an ejb-relationship-role DOM element, and writeXml emits that element
 * back. The owning EjbRelation is kept so that getOtherRole can find the opposite side.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EjbRelationshipRole
	extends AbstractDescribable
	implements XmlWritable
{
	/**
	 * True for multiplicity Many; stays false (One) by default and with the name constructor.
	 */
	private boolean						many;
	private EjbRelation					relationship;
	private RelationshipRoleSource		roleSource;
	private CmrField					cmrField;

	/**
	 * Set only by the presence of a cascade-delete child element, whose content is never read.
	 */
	private boolean						cascadeDelete;

	public CmrField getCmrField()
	{
		return cmrField;
	}

	public void setCmrField(CmrField field)
	{
		cmrField = field;
	}

	/**
	 * Gives "relationship <source>:<field>", or just "relationship <source>" when no CMR field is
	 * set.
	 */
	public String toString()
	{
		return "relationship " + getRoleSource()
			+ (getCmrField() == null ? "" : (":" + getCmrField()));
	}

	public EjbRelationshipRole(EjbRelation relationship, String name)
	{
		this.relationship = relationship;
		setClassName(name);
		// Without parsed XML a placeholder role source is created, so this constructor never
		// leaves roleSource null.
		this.roleSource = new RelationshipRoleSource("Role source");
	}

	public EjbRelationshipRole(EjbRelation relationship, Node n)
		throws InstantiationException
	{
		this.relationship = relationship;

		// Children may come in any order, and a repeated tag overwrites what the earlier one set.
		NodeList childs = n.getChildNodes();
		if (childs != null)
			for (int i = 0; i < childs.getLength(); i++)
			{
				Node	c = childs.item(i);
				String	name = c.getNodeName();
				// Names that XMLUtils.isIgnorable accepts are skipped before any tag matching.
				if (XMLUtils.isIgnorable(name))
					continue;
				// Any subtag not matched below aborts the parse instead of being skipped.
				if (name.equals("description"))
					setDescription(XMLUtils.getStringValue(c));
				else if (name.equals("ejb-relationship-role-name"))
					setClassName(XMLUtils.getStringValue(c));
				else if (name.equals("multiplicity"))
				{
					String mult2 = XMLUtils.getStringValue(c);
					// Matching ignores case, so "many" and "MANY" both set many; any other text,
					// including empty, throws.
					if (mult2.equalsIgnoreCase("Many"))
						many = true;
					else if (mult2.equalsIgnoreCase("One"))
						many = false;
					else
						throw new InvalidEJBAssemblyException("Illegal multiplicity value: " + mult2 + " (Must be 'One' or 'Many')", "22.5");
				}
				else if (name.equals("relationship-role-source"))
					this.roleSource = new RelationshipRoleSource(c);
				else if (name.equals("cmr-field"))
					assignCmrField(new CmrField(c));
				else if (name.equals("cascade-delete"))
					cascadeDelete = true;
				else
					throw new InvalidEJBAssemblyException("Unknown ejb-relationship-role subtag: " + name, "22.5");
			}
		// Only a missing relationship-role-source child leaves roleSource null here, because this
		// constructor sets no default.
		if (roleSource == null)
			throw new InvalidEJBAssemblyException("ejb-relationship-role with missing relationship-role-source subtag", "22.5");
	}

	public void setMany(boolean many)
	{
		this.many = many;
	}

	public void assignCmrField(CmrField field)
	{
		this.cmrField = field;
	}

	public boolean isCascadeDelete()
	{
		return cascadeDelete;
	}

	public EjbRelation getRelationship()
	{
		return relationship;
	}

	public RelationshipRoleSource getRoleSource()
	{
		return roleSource;
	}

	public boolean isMany()
	{
		return many;
	}

	public EjbRelationshipRole getOtherRole()
	{
		// Returns the first role unless that is this one, else the second; for a relation (A, B),
		// A gets B and B gets A.
		if (relationship.getFirstRole() != this)
			return relationship.getFirstRole();
		return relationship.getSecondRole();
	}

	public void writeXml(PrintWriter						out,
						 String								indent)
		throws IOException
	{
		out.println(indent + "<ejb-relationship-role>");

		if (getDescription() != null)
			out.println(indent + "\t<description>" + XMLUtils.escape(getDescription()) + "</description>");

		if (getName() != null)
			out.println(indent + "\t<ejb-relationship-role-name>" + XMLUtils.escape(getName()) + "</ejb-relationship-role-name>");

		// Multiplicity is always written, as One when many is false, while description, name, role
		// source and CMR field appear only when non-null.
		out.println(indent + "\t<multiplicity>" + (many ? "Many" : "One") + "</multiplicity>");

		if (cascadeDelete)
			out.println(indent + "\t<cascade-delete />");

		if (roleSource != null)
			roleSource.writeXml(out, indent + "\t");

		if (cmrField != null)
			cmrField.writeXml(out, indent + "\t");

		out.println(indent + "</ejb-relationship-role>");
	}
}
