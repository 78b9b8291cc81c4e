/*
 * Represents a test of whether a collection-valued relationship path is empty, and renders it as
 * SQL. validate checks the operand, transform may fold the test into a boolean literal, matches
 * decides which joins the test belongs to, and appendTo writes either a null check on the joined
 * alias or a correlated subquery. When not negated the test is true for an empty collection;
 * negate flips it in place.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.server.ejb.query.PathVariableExpression;
import com.dorbevel.util.CharString;

public class CollectionExistsExpression
	extends SplayNode
	implements Negatable
{
  private boolean negated;

  public boolean matches(JoinNode join1, JoinNode join2) {
    return matches(join1, join2, false);
  }

  public boolean matches(JoinNode join1, JoinNode join2, boolean existsRoot) {
    if (left instanceof PathVariableExpression) {
      PathVariableExpression path = (PathVariableExpression) left;
      JoinNode collectionJoin = path.getServerContext();
      // Use the parent join unless negated or at an exists root
      if (!negated && !existsRoot) {
        collectionJoin = collectionJoin.parent;
      }

      // At an exists root, reaching either join is enough. Otherwise every given join must be
      // reachable, and a null join2 leaves only join1 to check. A non-path operand or a missing
      // parent join gives false.
      if (collectionJoin != null) {
        if(existsRoot)
          return collectionJoin.reachesThroughJoins(join1) ||
              (join2 != null && collectionJoin.reachesThroughJoins(join2));
        else
          return collectionJoin.reachesThroughJoins(join1) &&
              (join2 == null || collectionJoin.reachesThroughJoins(join2));
      }
    }
    return false;
  }

  public void appendTo(EjbQueryParser compiler,StringBuffer buf,boolean needsParenthesis)
    throws CompilationException
  {
    SiteOwner path = (SiteOwner) left;
    CmpField owner = path.getSiteResource();
    RelationshipMapping mapping = owner.getMapping(true);
    // afterDot is the column that is counted or null-checked. When the mapping table is the owning
    // side's own entity table, the other side's primary key column is used; otherwise the
    // mapping's primary key field column is used.
    String afterDot;
    if (mapping.getTableName().equals(owner.getPeerRole().getRole()
        .getEntityDescriptor().getTableName()))
      afterDot = owner.getPeerRole().getOtherRole().getEntityDescriptor()
          .getEntity().getPrimaryKey().getColumn().getPersistenceName();
    else
      afterDot = mapping.getPrimaryKeyField().getColumn().getPersistenceName();

    // For a join type other than 1 the collection is already joined, so emptiness reduces to a
    // null check on its column; join type 1 builds a correlated subquery instead.
    if (path.getServerContext().joinType != 1) {
      buf.append(path.getServerContext().alias);
      buf.append('.');
      buf.append(afterDot).append(" is ").append(negated ? "not " : "").append(
          "null");
    } else {
      String alias;
      // Without a compiler there is no alias generator, so the alias is built from the field name.
      if (compiler == null)
        alias = "isEmptyTable" + owner.getName();
      else
        alias = compiler.newAlias(owner);

      String parentAlias = path.getServerContext().parent.alias;
      boolean useExists = compiler != null && compiler.getOptions().useExists();

      if (useExists) {
        if (needsParenthesis)
          buf.append("(");
        // The unnegated form tests for an empty collection, hence "not exists". The count form
        // below gives for example ((select count(a.ID) from T a where ...) = 0).
        if (!negated)
          buf.append("not ");
        buf.append("exists(select ").append(alias).append(".").append(afterDot);
      } else {
        buf.append("((select count(").append(alias).append(".").append(afterDot).append(")");
      }
      buf.append(" from ").append(mapping.getTableName()).append(" ").append(
          alias).append(" where ");

      // The where clause ties the subquery alias to the outer parent alias by primary key
      // equality, choosing the same side as afterDot.
      owner
          .getEntity()
          .getPrimaryKey()
          .appendComparison(
          buf,
          owner.getMapping(true).getTableName().equals(
          owner
          .getPeerRole()
          .getRole()
          .getEntityDescriptor()
          .getTableName()) ? owner
          .getPeerRole().getOtherRole()
          .getEntityDescriptor() : mapping
          .getPrimaryKeyField(), true, "=", parentAlias, alias, true);
      if (useExists) {
        buf.append(")");
        if (needsParenthesis)
          buf.append(")");
      } else {
        // Closes the "(select". Negation turns "= 0" into "> 0". The outer parentheses are always
        // written here, while the exists form wraps only when needsParenthesis is set.
        buf.append(")");
        if (negated)
          buf.append(" > 0");
        else
          buf.append(" = 0");
        buf.append(")");
      }
    }
  }

  public CollectionExistsExpression(CharString text, SplayNode left, boolean negated) {
    super(text, -1);
    this.left = left;
    this.negated = negated;
  }

  public SplayNode transform(EjbQueryParser compiler) {
    // Join type 3 lets the test be decided without SQL: an unnegated test folds to FALSE and a
    // negated one folds to TRUE.
    if(this.left instanceof PathVariableExpression && ((PathVariableExpression)this.left).getServerContext().joinType == 3)
      return negated ? BooleanLiteral.TRUE : BooleanLiteral.FALSE;
    return this;
  }

  public void negate() {
    negated = !negated;
  }
  
  public void validate(EjbQueryParser compiler) throws EJBQueryParseException {
    // The operand must report type 4 before it is validated itself. Its field must then have a
    // peer role that is multi-valued, which rejects cmp fields and single-valued relations.
    if(left.getType() != 4)
      throw new EJBQueryParseException("Expected cmr-field expression, not a " + typeName(left.getType()) + " expression: '" + left.getText() + "'",left.getText());
    left.validate(compiler);
    CmpField field = ((SiteOwner)left).getSiteResource();
    if(field.getPeerRole() == null)
      throw new EJBQueryParseException("Expected cmr-field expression, not a cmp-field expression: '" + left.getText() + "'",left.getText());
    if(!field.getPeerRole().isMultiValued())
      throw new EJBQueryParseException("Expected collection-valued cmr-field expression, not a single-valued cmr-field: '" + left.getText() + "'",left.getText());
  }

  /**
   * Type 3 is what LogicalExpression.validate demands of boolean operands.
   */
  public int getType() {
    return 3;
  }
}
