package com.dorbevel.server.ejb.deployment;

import com.dorbevel.XmlWritable;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Describes one side of an EJB relationship: its multiplicity, cascade-delete flag, role source
 * and an optional cmr-field descriptor.
 */
public class EJBRelationshipRole
extends AbstractDescribable
implements XmlWritable {

    private EJBRelationship relationship;
    private boolean many;
    private boolean cascadeDelete;
    private RoleSource roleSource;
    private ContainerManagedRelation relation;

/**
 *  Sets an (optional) relation descriptor for this role
 *
 * @param  relation  a cmr descriptor
 */
    public void setRelation(ContainerManagedRelation   relation) {
        this.relation = relation;
    }

/**
 *  Sets an (optional) relation descriptor for this role
 *
 * @param  relation  a cmr descriptor
 */
    public void setContainerManagedRelation(ContainerManagedRelation relation) {
      this.relation = relation;
    }

    public ContainerManagedRelation getRelation() {
      return relation;
    }

/**
 *  Write this roles definition to the xml output stream
 *
 * @param  out              the xml ouput stream
 * @param  indent           the indentation string
 */
    public void writeXml(PrintWriter out, String indent) throws IOException {
        // Elements are written in a fixed order: description, role name, multiplicity,
        // cascade-delete, role source, cmr field. Multiplicity is always written and defaults to
        // One.
        out.println(indent+"<ejb-relationship-role>");
        if(getDescription() != null)
          out.println(indent+"\t<description>" + XMLUtils.escapeXml(getDescription()) + "</description>");
        if(getName() != null)
          out.println(indent+"\t<ejb-relationship-role-name>" + XMLUtils.escapeXml(getName()) + "</ejb-relationship-role-name>");
        out.println(indent+"\t<multiplicity>"+(many?"Many":"One")+"</multiplicity>");
        if(cascadeDelete)
          out.println(indent+"\t<cascade-delete />");
        if(roleSource != null)
          roleSource.writeXml(out,indent+'\t');
        if(relation != null)
          relation.writeXml(out, indent + '\t');
        out.println(indent+"</ejb-relationship-role>");
    }

/**
 *  Returns the roleSource associated with that role
 *
 * @return    the roleSource
 */
    public RoleSource getRoleSource() {
        return roleSource;
    }

/**
 * Returns the EJBRelationship containing this object.
 * @return The relationship this role is part of
 */
  public EJBRelationship getRelationship() {
     return relationship;
  }

    /**
     * Yields e.g. "relationship <source>:<relation>"; the colon part is left out when no relation
     * is set.
     */
    public String toString() {
        return "relationship "+getRoleSource()+
          (getRelation() == null ? "" :
             ":"+getRelation());
    }

/**
 *  Sets the multiplicity property
 *
 * @param  many  True, when this role describe a many multiplicity
 */
    public void setMany(boolean many) {
        this.many=many;
    }

/**
 *  Wheather this relation implies a cascade delete
 *
 * @return    The cascadeDelete value
 */
    public boolean isCascadeDelete() {
        return cascadeDelete;
    }

/**
 *  Gets the many attribute of the EJBRelationshipRole class
 *
 * @return    The many value
 */
    public boolean isMany() {
        return many;
    }

/**
 * Returns the other role within the relationship
 * @return The other role
 */
  public EJBRelationshipRole getOtherRole() {
      // If this role is the first role, the second role is returned. Any other role gets the first
      // role, including a role the relationship does not hold.
      return (relationship.getFirstRole() != this)
                ? relationship.getFirstRole()
                : relationship.getSecondRole();
  }

/**
 *  Create a new role for an existing ejb relationship
 *
 * @param  relationship  the relationship for which this role should be build
 * @param  name     the name of this role
 */
    public EJBRelationshipRole(EJBRelationship relationship, String name) {
        this.relationship=relationship;
        setName(name);
        // A default role source keeps roleSource non-null, which the parsing constructor also
        // requires.
        roleSource = new RoleSource("Role source");
    }

/**
 *  Create an ejbrole descriptor from an xml document element node
 *
 * @param  relationship  the relationship for whom this role should be built
 * @param  node          the node to parse
 * @exception  InstantiationException  Thrown when the xml document does not
 *      fulfill the relationship dtd
 */
    public EJBRelationshipRole(EJBRelationship relationship, Node node) throws
            InstantiationException {
        this.relationship=relationship;

        NodeList list=node.getChildNodes();
        if (list != null) {
            for (int i=0; i < list.getLength(); i++) {
                Node e=list.item(i);
                String tagname=e.getNodeName();
                // Comment nodes are ignored. Any other child must be a known subtag, or the parse
                // fails. A repeated subtag overwrites the earlier value.
                if (!XMLUtils.isCommentName(tagname)) {
                    if (tagname.equals("description"))
                        setDescription(XMLUtils.getStringValue(e));
                    else if (tagname.equals("ejb-relationship-role-name"))
                        setName(XMLUtils.getStringValue(e));
                    else if (tagname.equals("multiplicity")) {
                        String multiplicity=XMLUtils.getStringValue(e);
                        // The match ignores case, so "many" or "ONE" are accepted; anything else
                        // is rejected.
                        if (multiplicity.equalsIgnoreCase("Many"))
                            many=true;
                        else if (multiplicity.equalsIgnoreCase("One"))
                            many=false;
                        else
                            throw new InvalidEJBAssemblyException("Illegal multiplicity value: "+multiplicity+" (Must be 'One' or 'Many')","22.5");
                    } else if (tagname.equals("relationship-role-source"))
                        roleSource = new RoleSource(e);
                    else if (tagname.equals("cmr-field")) {
                        this.setRelation(new ContainerManagedRelation(e));
                    } else if (tagname.equals("cascade-delete"))
                        cascadeDelete = true;
                    else
                        throw new InvalidEJBAssemblyException("Unknown ejb-relationship-role subtag: "+tagname,"22.5");
                }
            }
        }
        // Unlike the name-based constructor, no default source is created here, so a role read
        // from XML must name its source.
        if (roleSource == null)
            throw new InvalidEJBAssemblyException("ejb-relationship-role with missing relationship-role-source subtag","22.5");
    }
}
