/*
 * Places a PathVariable in the query tree; its value is either a CmpField or an EntityDescriptor2
 * reached through the parent JoinNode. getSiteResource and getCmrField resolve that value to a
 * field or entity, taking the parent join's member field for entity values. appendTo writes a
 * field as alias.column, or as a scalar subquery built from the join when the join type is 1 and
 * not required. Entity values cannot be written and raise CompilationException. matches, anyMatch
 * and allMatch test reachability between the parent join and given join nodes.
 */
package com.dorbevel.server.ejb.query;

import com.dorbevel.CmpField;
import com.dorbevel.EntityDescriptor2;
import com.dorbevel.SiteOwner;
import com.dorbevel.JoinNode;
import com.dorbevel.EjbQueryParser;
import com.dorbevel.SplayNode;
import com.dorbevel.PathVariable;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class PathVariableExpression extends SplayNode implements SiteOwner {
  /**
   * Never null; the constructor throws NullPointerException otherwise.
   */
  public PathVariable variable;

  /**
   * A field yields the type code of its Java type through classType; an entity value yields 4.
   */
  public int getType() {
    if (variable.getValue() instanceof CmpField) {
      return classType(getSiteResource().getFieldType());
    } else {
      // Indirect reference
      return 4;
    }
  }

  /**
   * True when the variable's join reaches lhs, or a non-null rhs, through joins.
   */
  public boolean matches(JoinNode lhs, JoinNode rhs) {
    return variable.getParent().reachesThroughJoins(lhs)
        || (rhs != null && variable.getParent().reachesThroughJoins(rhs));
  }

  public void appendTo(EjbQueryParser query, StringBuffer sql, boolean isSubQuery)
      throws CompilationException {
    // Marks the owning join selected before any SQL is written.
    variable.getParent().selected = true;

    Object field = variable.getValue();

    if (field instanceof CmpField) {
      CmpField cmpField = (CmpField) field;

      // An optional join of type 1 is written as (select alias.column from <join> where <terms>),
      // leaving out the where part when appendJoin produced no terms.
      if (getServerContext().joinType == 1
          && !getServerContext().required) {
        String internalName = getFieldName();
        StringBuffer aSubQuery = new StringBuffer();
        StringBuffer whereClause = new StringBuffer();

        getServerContext().appendJoin(aSubQuery, whereClause, 3);

        sql.append("(select ");
        sql.append(getServerContext().alias);
        sql.append(".");
        sql.append(internalName);
        sql.append(" from ");
        sql.append(aSubQuery);

        if (whereClause.length() > 0) {
          sql.append(" where ");
          sql.append(whereClause);
        }

        sql.append(")");
      } else {
        sql.append(getServerContext().alias);
        sql.append(".");
        sql.append(getFieldName());
      }
    } else {
      throw new CompilationException("Cannot use '"
          + ((EntityDescriptor2) field).getAbstractSchemaName()
          + "' directly in a query, must use one of it's subfields");
    }
  }

  public boolean isCollection() {
    return variable.getValue() instanceof EntityDescriptor2;
  }

  public JoinNode getServerContext() {
    return variable.getParent();
  }

  public PathVariableExpression(CharString text, PathVariable variable) {
    super(text, -1);

    if (variable == null)
      throw new NullPointerException("variable was null");

    this.variable = variable;
  }

  public String getFieldName() throws CompilationException {
    Object myfield = variable.getValue();

    if (myfield instanceof CmpField) {
      CmpField theField = (CmpField) myfield;

      // For a multi-valued relation field, the column is the primary key of the peer's target
      // entity; any other field uses its own column.
      if (theField.getPeerRole() != null
          && theField.getPeerRole().isMultiValued()) {
        EntityDescriptor2 ed = (EntityDescriptor2) theField
            .getPeerRole().getPeer().getTarget();

        return ed.getPrimaryKey().getColumn().getPersistenceName();
      } else
        return theField.getColumn().getPersistenceName();
    }
    // Entity values have no column and give the literal 'unknown'.
    return "unknown";
  }

  /**
   * Reverse of matches: lhs, or a non-null rhs, must reach the variable's join.
   */
  public boolean anyMatch(JoinNode lhs, JoinNode rhs) {
    return lhs.reachesThroughJoins(variable.getParent())
        || (rhs != null && rhs.reachesThroughJoins(variable.getParent()));
  }

  public boolean allMatch(JoinNode lhs, JoinNode rhs) {
    return matches(lhs, rhs);
  }

  /**
   * An entity value is returned as is; a field gives its CMR entity.
   */
  public EntityDescriptor2 getCmrField() {
    if (variable.getValue() instanceof EntityDescriptor2)
      return (EntityDescriptor2) variable.getValue();
    else
      return getSiteResource().getCmrField();
  }

  /**
   * An entity value maps to the member field of its parent join.
   */
  public CmpField getSiteResource() {
    Object o = variable.getValue();

    if (o instanceof EntityDescriptor2)
      return variable.getParent().member;
    else
      return (CmpField) o;
  }
}
