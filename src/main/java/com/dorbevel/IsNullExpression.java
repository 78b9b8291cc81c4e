/*
 * A query tree node for "operand is [not] null" over the single operand left. registerPath marks
 * the operand correlated when it is a path to an unmapped field. rewrite rewrites the operand,
 * registers it again, and may replace this node with a MemberNullTest or a boolean literal.
 * matches decides from join paths whether the test belongs to a given target join, and appendTo
 * renders the SQL using the flag that negate flips.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.PathVariableExpression;
import com.dorbevel.util.CharString;

public class IsNullExpression extends QueryNode implements Negatable {
    public IsNullExpression(CharString text, QueryNode left, boolean negated) {
        super(text, -1);

        this.left = left;
        this.negated = negated;
        registerPath();
    }

    public int getType() {
        return 3;
    }

    protected void registerPath() {
        // Only an operand that unwraps to a PathVariableExpression is considered. It is marked
        // correlated when getOrMapping(false) returns no mapping and its owner is absent or not a
        // FieldMapping.
        QueryNode ln = left.unwrap();
        if(ln instanceof PathVariableExpression) {
            PathVariableExpression pve = (PathVariableExpression)left.unwrap();

            if(   pve.getField() != null
               && pve.getField().getOrMapping(false) == null
               && (   pve.getField().getOwner() == null
                   || !(pve.getField().getOwner() instanceof FieldMapping)))
            {
                JoinNode.markCorrelated(left);
            }
        }
    }

    public void negate() {
        this.negated = !negated;
    }

    public boolean matches(JoinNode target, JoinNode distinct) {
        return matches(target, distinct, false);
    }

    public boolean matches(
        JoinNode target, JoinNode distinct, boolean negated)
    {
        // Unlike registerPath, left is tested here without unwrap. The caller's negated argument
        // is separate from this node's flag, and substituting the parent path needs both to be
        // false.
        if(left instanceof PathVariableExpression) {
            JoinNode path = ((PathVariableExpression)left).getPath();
            if(   !this.negated && !negated
               && ((PathVariableExpression)left).getField().getOwner() != null
               && ((PathVariableExpression)left).getField()
                    .getOwner() instanceof FieldMapping)
            {
                // a plain null test on a collection member is matched on the parent path
                path = path.parent;
            }

            if(path != null) {
                boolean matches;

                // A negated match needs the path to reach target or distinct. A plain match needs
                // it to reach target, and distinct as well when one is given. A non-path operand
                // or a null path never matches.
                if(negated) {
                    matches = false;
                    if(   path.reachesUpTo(target)
                       || (distinct != null && path.reachesUpTo(distinct)))
                    {
                        matches = true;
                    }
                } else {
                    matches = false;
                    if(    path.reachesUpTo(target)
                       && (distinct == null || path.reachesUpTo(distinct)))
                    {
                        matches = true;
                    }
                }

                return matches;
            }
        }

        return false;
    }

    public QueryNode rewrite(EjbQlParser parser) {
        // The operand is rewritten and stored before the checks, and registerPath runs again
        // because the rewritten operand may differ from the original.
        left = left.rewrite(parser);
        registerPath();

        if(left instanceof PathVariableExpression) {
            // a joined collection member is rewritten as a member null test
            if(    ((PathVariableExpression)left).getField() != null
                && ((PathVariableExpression)left).getField().getOrMapping(false)
                    != null
                && ((PathVariableExpression)left).getField()
                    .getOwner() instanceof FieldMapping)
            {
                // A mapped field owned by a FieldMapping becomes a MemberNullTest with the same
                // text and flag, and that test is rewritten in turn.
                return new MemberNullTest(getText(), left, negated)
                    .rewrite(parser);
            }

            // a collection member on a path of join type 3 reduces to a constant
            if(    ((PathVariableExpression)left).getPath().joinType
                    == 3
                && ((PathVariableExpression)left).getField() != null
                && ((PathVariableExpression)left).getField().getOwner() != null
                && ((PathVariableExpression)left).getField().getOwner() != null
                && ((PathVariableExpression)left).getField()
                    .getOwner() instanceof FieldMapping)
            {
                // For a path of join type 3 whose field is owned by a FieldMapping, the whole test
                // becomes TRUE, or FALSE when negated.
                return negated
                    ? com.dorbevel.BooleanLiteral.FALSE
                    : com.dorbevel.BooleanLiteral.TRUE;
            }
        }

        return this;
    }

    public void appendTo(
        EjbQlParser parser, StringBuffer sb, boolean mustWrap)
        throws CompilationException
    {
        if(mustWrap)
            sb.append("(");

        // unless the join type is 3, also require the mapped column to be non-null
        if(left instanceof PathVariableExpression) {
            JoinNode pve = ((PathVariableExpression)left).getPath();
            if(   pve != null && pve.joinType != 3
               && pve.field != null)
            {
                // For example, alias t and database column c produce "t.c is not null and " ahead
                // of the operand's own null test.
                sb.append(pve.alias+"."+((PathVariableExpression)left).getField()
                    .getFirstColumnField()
                    .getDatabaseName()+" is not null");
                sb.append(" and ");
            }
        }

        left.appendTo(parser, sb, false);
        sb.append(" is ");
        if(negated)
            sb.append("not ");
        sb.append("null");
        
        if(mustWrap)
            sb.append(")");
    }

    private boolean negated;
}
