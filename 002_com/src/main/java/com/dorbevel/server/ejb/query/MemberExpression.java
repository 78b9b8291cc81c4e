/*
 * Represents an EJB query "member of" test: the left operand (an entity path or a parameter) must
 * be an element of the collection relationship named on the right. The constructor marks the left
 * path used. validate checks the operand type codes, that the right field belongs to a
 * multi-valued relation, and that element and left types agree. appendTo then writes SQL in one of
 * two forms: a join equality when fetchJoin is set and the right join type is not 1, or else a
 * correlated count subquery compared with zero. negate flips between MEMBER OF and NOT MEMBER OF.
 */
package com.dorbevel.server.ejb.query;

import com.dorbevel.Negatable;
import com.dorbevel.ParameterExpression2;
import com.dorbevel.CmpField;
import com.dorbevel.AbstractRelationshipMapping;
import com.dorbevel.SiteOwner;
import com.dorbevel.JoinNode;
import com.dorbevel.EjbQueryParser;
import com.dorbevel.SplayNode;
import com.dorbevel.EjbDescriptor;
import com.dorbevel.TypeHelper;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class MemberExpression extends SplayNode implements Negatable {
  /**
   * True for the NOT form; appendTo then compares the count with '= 0', and matches moves up to
   * the parent join.
   */
  public boolean negated;
  /**
   * When set, appendTo writes only a key equality against the already joined collection, unless
   * the right join type is 1.
   */
  public boolean fetchJoin = false;

  public boolean matches(JoinNode lhs, JoinNode rhs) {
    return this.matches(lhs, rhs, false);
  }

  /**
   * True if the left operand matches; otherwise the right side's join node must reach lhs, or a
   * non-null rhs, through joins, and a null node gives false.
   */
  public boolean matches(JoinNode lhs, JoinNode rhs, boolean negate) {
    if (left.matches(lhs, rhs, negate))
      return true;

    JoinNode node = ((SiteOwner) right).getServerContext();
    // For a negated test checked without negate, the owning parent join is used instead of the
    // collection's own join.
    if (!negate && negated)
      node = node.parent;

    if (node != null)
      return node.reachesThroughJoins(lhs)
          || (rhs != null && node.reachesThroughJoins(rhs));
    else
      return false;
  }

  public void appendTo(EjbQueryParser query, StringBuffer sql, boolean isSubQuery)
      throws CompilationException {
    SiteOwner rhs = (SiteOwner) right;
    CmpField field = rhs.getSiteResource();
    AbstractRelationshipMapping mapping = field.getMapping(true);
    SiteOwner lhs = (SiteOwner) left;

    lhs.getSiteResource();
    CmpField lfield;
    String lAlias;

    // A parameter has no field or alias; its index is registered with the query in the order it
    // appears in the SQL.
    if (lhs instanceof ParameterExpression2) {
      lfield = null;
      lAlias = null;
      if (query != null)
        query.addOrderIndex(((ParameterExpression2) lhs).getParamIndex());
    } else {
      lfield = ((PathVariableExpression) lhs).getSiteResource();
      lAlias = ((PathVariableExpression) lhs).getServerContext().alias;

      if (lfield == null) // Member of Foo is equivalent to member of
        // foo.primarykey
        lfield = ((PathVariableExpression) lhs).getCmrField().getPrimaryKey();
    }

    // The right side's join is the collection join; its parent alias names the owning row that the
    // subquery correlates with.
    String rAlias = rhs.getServerContext().parent.alias;
    // target is true when the mapping table differs from the name of the relation target's CMR
    // field. It picks either the mapping's value and primary-key fields or the target entity's
    // primary key for the comparisons below.
    boolean target = !mapping.getTable().equals(
        field.getPeerRole().getRelation().getTarget().getCmrField()
            .getName4());

    // Fetch-join form: the collection is already in the FROM clause, so only element key = left
    // field is appended, aliased by the table alias for collection joins.
    if (fetchJoin && rhs.getServerContext().joinType != 1) {
      field = target
          ? mapping.getValueField()
          : field.getPeerRole().getRelation().getTarget()
              .getCmrField().getPrimaryKey();
      String tableAlias = rhs.getServerContext().isCollectionJoin()
          ? rhs.getServerContext().getTableAlias()
          : rhs.getServerContext().alias;

      field
          .appendComparison(sql, lfield, true, "=", tableAlias, lAlias,
              true);
    } else {
      // With no parser, the alias is the field name plus 'SubTable', e.g. field 'items' gives
      // 'itemsSubTable'; otherwise the query hands out a fresh alias.
      String subAlias = query == null
          ? (field.getName() + "SubTable")
          : query.newAlias(field);
      String column;

      if (!target)
        column = field.getPeerRole().getRelation().getTarget().getCmrField()
            .getPrimaryKey().getColumn().getPersistenceName();
      else
        column = mapping.getPrimaryKeyField().getColumn()
            .getPersistenceName();

      // Builds ((select count(sub.col) from <mapping table> sub where <owner key = sub key>
      // <element = left>) > 0); the two appendComparison calls supply the where terms.
      sql.append("((select count(");
      sql.append(subAlias);
      sql.append(".");
      sql.append(column);
      sql.append(") from ");
      sql.append(mapping.getTable());
      sql.append(" ");
      sql.append(subAlias);
      sql.append(" where ");

      // Ties each subquery row to the owning row of the outer query through rAlias.
      field.getCmrField().getPrimaryKey().appendComparison(sql,
          target ? mapping.getPrimaryKeyField()
              : field.getPeerRole().getRelation().getTarget(), true,
          "=", rAlias, subAlias, true);

      (target
          ? mapping.getValueField()
          : field.getPeerRole().getRelation().getTarget().getCmrField()
              .getPrimaryKey()).appendComparison(sql, lfield, false,
          "=", subAlias, lAlias, true);

      sql.append(")");
      // No matching rows means NOT MEMBER OF holds; one or more means MEMBER OF holds.
      if (negated)
        sql.append(" = 0");
      else
        sql.append(" > 0");
      sql.append(")");
    }
  }

  /**
   * Position is -1; every join on the left path is marked used through JoinNode.markPathUsed.
   */
  public MemberExpression(CharString text, SplayNode left,
      SplayNode member, boolean negated) {
    super(text, -1);
    this.left = left;
    this.right = member;
    this.negated = negated;

    JoinNode.markPathUsed(this.left);
  }

  public void setFetchJoin(boolean fetch) {
    fetchJoin = fetch;
  }

  /**
   * Runs the default transform and always keeps this node in place.
   */
  public SplayNode transform(EjbQueryParser queryInfo) {
    super.transform(queryInfo);
    return this;
  }

  public void negate() {
    negated = !negated;
  }

  /**
   * Validates both operands first, then requires type code 4 on both sides. It also requires a
   * right field in a multi-valued relation, and an element type equal to the left type or with the
   * same EJB reference home.
   */
  public void validate(EjbQueryParser query) throws EJBQueryParseException {
    left.validate(query);
    right.validate(query);

    if (left.getType() != 4)
      throw new EJBQueryParseException(
          "Expected an entity in member of expression, not a "
              + typeName(left.getType()), left.getText());

    if (right.getType() != 4)
      throw new EJBQueryParseException(
          "Expected a CMR Collection or Set in member of expression, not a "
              + typeName(right.getType()), right.getText());

    SiteOwner rhs = (SiteOwner) right;
    JoinNode rJoin = rhs.getServerContext();
    CmpField lfield = ((SiteOwner) left).getSiteResource();
    Class leftHand;

    // For a collection path, the left type is the entity's local interface, or its remote class
    // when it has none; otherwise it is the field's own type.
    if ((left instanceof PathVariableExpression)
        && ((PathVariableExpression) left).isCollection()) {
      EjbDescriptor cmr = ((PathVariableExpression) left)
          .getCmrField();

      leftHand = cmr.getLocalInterface() == null
          ? cmr.getRemoteClass()
          : cmr.getLocalInterface();
    } else
      leftHand = lfield.getFieldType();

    CmpField field;

    if (rJoin.member != null) // if x.y.z.something and x.y.z =
      // SOME_COLLECTION
      field = rhs.getServerContext().member;
    else
      field = rhs.getSiteResource();

    if (field.getPeerRole() == null)
      throw new EJBQueryParseException(
          "Right side of member of expression was not part of a relation: '"
              + right.getText() + "' (" + field.getName() + ")",
          right.getText());

    if (!field.getPeerRole().isMultiValued())
      throw new EJBQueryParseException(
          "Right side of member of expression must be a Collection cmr-field: "
              + right.getText(), right.getText());

    // A type mismatch is accepted when the element field has a non-null EJB reference home equal
    // to the left field's.
    if (field.getMapping(true).getValueField().getFieldType() != leftHand) {
      boolean bad = true;
      if (field.getMapping(true).getValueField()
          .getEjbReferenceHome() != null)
        if (field.getMapping(true).getValueField()
            .getEjbReferenceHome()
            .equals(lfield.getEjbReferenceHome()))
          bad = false;

      if (bad)
        throw new EJBQueryParseException("Cannot compare a '"
            + TypeHelper.toSourceName(leftHand, 0) + "' and a '"
            + TypeHelper.toSourceName(
                field.getMapping(true).getValueField().getFieldType(), 0)
            + "'", getText());
    }
  }

  public boolean isFetchJoin() {
    return fetchJoin;
  }

  /**
   * Type code 3, which differs from the code 4 required of its operands.
   */
  public int getType() {
    return 3;
  }
}
