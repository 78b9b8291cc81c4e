/*
 * Models one role of an EJB relationship as an ejb-relationship-role deployment element. A role is
 * built either from a name or by parsing a DOM node, and keeps its multiplicity, cascade-delete
 * flag, role source and optional container-managed relation field. _fy prints the same element
 * back out. Each role holds the EJBRelationship it was created with, which getOtherRole uses to
 * find the opposite side.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel._na;
import com.dorbevel.util.AbstractDescribable;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class EJBRelationshipRole
    extends AbstractDescribable
    implements _na
{
  private boolean many;
  private EJBRelationship relationship;
  private RoleSource roleSource;
  private ContainerManagedRelation relation;
  private boolean cascadeDelete;

  public EJBRelationshipRole
      (EJBRelationship relationship, String name)
  {
    this.relationship = relationship;
    _ba (name);
    // The name-based constructor always creates a role source, so this path never leaves
    // roleSource null, unlike the parsing constructor.
    roleSource = new RoleSource ("Role source");
  }

  public EJBRelationshipRole (EJBRelationship relationship, Node node)
      throws InstantiationException
  {
    this.relationship = relationship;

    NodeList nl = node.getChildNodes();
    if (nl != null) {
      for (int i = 0; i < nl.getLength(); i++) {
        Node n = nl.item(i);

        String tag = n.getNodeName();
        // Tags for which XMLUtils._dob returns true are skipped; any other unrecognised tag aborts
        // parsing with "22.5" passed to the exception.
        if (XMLUtils._dob(tag))
          continue;

        if (tag.equals("description"))
          _by (XMLUtils.getStringValue(n));
        else if (tag.equals("ejb-relationship-role-name"))
          _ba (XMLUtils.getStringValue(n));
        else if (tag.equals("multiplicity")) {
          String tmp = XMLUtils.getStringValue(n);
          // Multiplicity is matched case-insensitively, so "many" or "ONE" are accepted; any other
          // value, including an empty one, is rejected.
          if (tmp.equalsIgnoreCase("Many"))
            this.many = true;
          else if (tmp.equalsIgnoreCase("One"))
            this.many = false;
          else
            throw new InvalidEJBAssemblyException
                ("Illegal multiplicity value: " + tmp + " (Must be 'One' or 'Many')", "22.5");
        } else if (tag.equals("relationship-role-source"))
          roleSource = new RoleSource(n);
        else if (tag.equals("cmr-field"))
          setRelation(new ContainerManagedRelation(n));
        else if (tag.equals("cascade-delete"))
          cascadeDelete = true;
        else
          throw new InvalidEJBAssemblyException
              ("Unknown ejb-relationship-role subtag: " + tag, "22.5");
      }
    }

    // roleSource is only assigned when a relationship-role-source child was seen, so an element
    // without one fails here after the loop.
    if (roleSource == null) {
      throw new InvalidEJBAssemblyException
          ("ejb-relationship-role with missing relationship-role-source subtag", "22.5");
    }
  }

  public void setRelation (ContainerManagedRelation relation) {
    this.relation = relation;
  }

  public void _fy (PrintWriter writer, String tab) throws IOException {
    writer.println(tab + "<ejb-relationship-role>");
    if (_bu() != null)
      writer.println (tab + "\t<description>" + XMLUtils._fz(_bu()) + "</description>");
    if (_av() != null)
      writer.println (tab + "\t<ejb-relationship-role-name>" + XMLUtils._fz (_av()) + "</ejb-relationship-role-name>");
    // Multiplicity is always written, as "One" when many is false, so a parsed element that
    // omitted multiplicity is written back with an explicit "One".
    writer.println (tab + "\t<multiplicity>" + (many ? "Many" : "One") + "</multiplicity>");
    if (cascadeDelete)
      writer.println (tab + "\t<cascade-delete />");
    if (roleSource != null)
      roleSource._fy (writer, tab + "\t");
    if (relation != null)
      relation._fy(writer, tab + "\t");
    writer.println(tab + "</ejb-relationship-role>");
  }

  public RoleSource getRoleSource () {
    return roleSource;
  }

  public ContainerManagedRelation getRelation () {
    return relation;
  }

  public EJBRelationship getRelationship () {
    return relationship;
  }

  public String toString () {
    // For example, a role whose source prints as "A" and whose relation prints as "b" yields
    // "relationship A:b"; without a relation the colon part is left out.
    return
        "relationship" + " " + getRoleSource() + (getRelation() == null ? "" : ":" + getRelation());
  }

  public void setMany (boolean many) {
    this.many = many;
  }

  public boolean isCascadeDelete () {
    return cascadeDelete;
  }

  public boolean isMany () {
    return many;
  }

  public EJBRelationshipRole getOtherRole () {
    // If _ix() returns a role other than this one, that role is the answer; otherwise _cyd() is
    // returned.
    if (relationship._ix() != this)
      return relationship._ix();
    else
      return relationship._cyd();
  }

  /**
   * Sets the same field as setRelation, so either method replaces the one relation value.
   */
  public void setCmrRelation(ContainerManagedRelation relation) {
    this.relation = relation;
  }
}
