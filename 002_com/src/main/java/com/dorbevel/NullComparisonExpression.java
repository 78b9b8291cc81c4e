/*
 * Represents an "is null" or "is not null" test on a path and renders it as SQL. Construction and
 * transform register the operand path as used when its field is unmapped and single-valued.
 * transform also hands mapped multi-valued relationship fields to CollectionExistsExpression, or
 * folds them to a literal. matches picks the join the test belongs to, and negate flips the test
 * in place.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.PathVariableExpression;
import com.dorbevel.util.CharString;

public class NullComparisonExpression
    extends SplayNode
    implements Negatable {
  private boolean negated;

  public boolean matches(JoinNode join1, JoinNode join2) {
    return matches(join1, join2, false);
  }

  public boolean matches(JoinNode join1, JoinNode join2, boolean existsRoot) {
    if (left instanceof PathVariableExpression) {
      PathVariableExpression path = (PathVariableExpression) left;
      JoinNode targetJoin = path.getServerContext();
      // Multi-valued relationship operand: use the parent join
      if (!negated && !existsRoot
          && path.getSiteResource().getPeerRole() != null
          && path.getSiteResource().getPeerRole().isMultiValued()) {
        targetJoin = targetJoin.parent;
      }
      // With an exists root either join suffices. Otherwise each non-null join must be reachable
      // from the chosen join. Non-path operands and a null join give false.
      if (targetJoin != null) {
        if(existsRoot)
          return targetJoin.reachesThroughJoins(join1) ||
              (join2 != null && targetJoin.reachesThroughJoins(join2));
        else
          return targetJoin.reachesThroughJoins(join1) &&
              (join2 == null || targetJoin.reachesThroughJoins(join2));
      }
    }
    return false;
  }

  public void appendTo(EjbQueryParser compiler, StringBuffer buf, boolean needsParenthesis)
      throws CompilationException {
    if (needsParenthesis)
      buf.append("(");

    if (left instanceof PathVariableExpression) {
      JoinNode joinNode = ( (PathVariableExpression) left).getServerContext();

      // For a path whose join is present, has a member and is not of type 3, the owner's primary
      // key column is first required to be non-null, giving for example "a.ID is not null and
      // <operand> is null".
      if (joinNode != null && joinNode.joinType != 3 &&
          joinNode.member != null) {
        buf.append(joinNode.alias);
        buf.append(".");
        buf.append( ( (PathVariableExpression) left).getSiteResource().
                   getOwner().getPrimaryKey().getColumn().getPersistenceName())
            .append(" is not null");
        buf.append(" and ");
      }
    }

    left.appendTo(compiler, buf, false);

    buf.append(" is ");
    if (negated) {
      buf.append("not ");
    }
    buf.append("null");
    if (needsParenthesis)
      buf.append(")");
  }

  public NullComparisonExpression(CharString text, SplayNode left, boolean negated) {
    super(text, -1);
    this.left = left;
    this.negated = negated;
    registerOperand();
  }

  public SplayNode transform(EjbQueryParser compiler) {
    // The operand is transformed first and then registered again, since transform may return a
    // different node.
    left = left.transform(compiler);
    registerOperand();
    if (left instanceof PathVariableExpression) {
      CmpField field = ( (PathVariableExpression) left).getSiteResource();
      // A mapped multi-valued relationship is a collection test. It is rebuilt as a
      // CollectionExistsExpression with the same text and negation and then transformed, which may
      // itself fold to a literal.
      if (field != null
          && field.getMapping(false) != null
          && field.getPeerRole().isMultiValued()) {
        return new CollectionExistsExpression(getText(), left,
                                              negated).transform(compiler);
      }
      else {
        // For join type 3, a multi-valued relationship folds to FALSE, or to TRUE when negated,
        // the same result CollectionExistsExpression.transform gives.
        if ( ( (PathVariableExpression) left).getServerContext() != null &&
            ( (PathVariableExpression) left).getServerContext().joinType ==
            3 &&
            ( (PathVariableExpression) left).getSiteResource() != null &&
            ( (PathVariableExpression) left).getSiteResource() != null
            && ( (PathVariableExpression) left).getSiteResource().getPeerRole() != null
            && ( (PathVariableExpression) left).getSiteResource().getPeerRole().
            isMultiValued()) {
          return negated ? BooleanLiteral.TRUE : BooleanLiteral.FALSE;
        }
      }
    }

    return this;
  }

  public void negate() {
    negated = !negated;
  }

  protected void registerOperand() {
    // self() is used for the type check, but markPathUsed receives the original left node. Only
    // paths whose field has no mapping and no multi-valued peer role are marked.
    if (left.self() instanceof PathVariableExpression) {
      PathVariableExpression path = (PathVariableExpression)left.self();
      if(path.getSiteResource() != null && path.getSiteResource().getMapping(false) == null
            && (path.getSiteResource().getPeerRole() == null ||
          !path.getSiteResource().getPeerRole().isMultiValued())) {
        JoinNode.markPathUsed(left);
      }
    }
  }

  public int getType() {
    return 3;
  }

}
