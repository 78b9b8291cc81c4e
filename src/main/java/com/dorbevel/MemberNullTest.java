/*
 * Tests whether a collection-valued cmr field is empty, and can be negated. visitChildren requires
 * a field operand whose peer role exists and is many-valued. appendTo picks the column from
 * whichever bean holds the mapping. For join type 1 it writes a correlated subquery, using exists
 * when the schema supports it and a count otherwise. Any other join type becomes a plain null test
 * on the path alias.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.server.ejb.query.PathVariableExpression;
import com.dorbevel.util.CharString;

public class MemberNullTest extends QueryNode implements Negatable{
	public void appendTo(EjbQlParser parser,StringBuffer target,boolean parens) throws com.dorbevel.compiler.CompilationException{
		FieldOperand operand=(FieldOperand)left;
		ContainerManagedField field=operand.getField();
		// The mapping's bean name decides both which column is used and which field the subquery
		// correlates against below.
		FieldMapping fieldMapping=field.getOrMapping(true);
		String column;

		if(fieldMapping.getBeanName().equals(((EntityBeanDescriptor)field.getPeerRole().getRoleSource().getResolvedRoleSource()).getBeanName()))
			/*
			 When the mapping is on the owner's bean, the column is taken from the reverse role instead
			 */
			column=
			field.getPeerRole().getRelation().getResolvedField().getEntityBeanDescriptor().
			getManagedField().
			getFirstColumnField().
			getDatabaseName();
		else
			column=
			fieldMapping.getManagedField().
			getFirstColumnField().
			getDatabaseName();
		// Join type 1 needs a subquery over the mapping bean, correlated to the parent path's
		// alias.
		if(operand.getPath().joinType==1){
			// Without a parser, a fixed prefix plus the field name serves as the subquery alias.
			String sa=
			parser==null?
			("isEmptyTable"+field.getName6())
			:parser.generateAlias(field);
			String oa=operand.getPath().parent.alias;
			// The exists form is used only when there is a parser and its schema supports exists;
			// otherwise a count comparison is written.
			boolean exists=parser!=null && parser.getSchema().isSupportsExists();
			if(exists){
				if(parens) target.append("(");
				// The non-negated test asks for emptiness, so it is written as "not exists", and
				// the negated test as "exists".
				if(!negated)
					target.append("not ");
				target.append("exists(select "+sa+"."+column);
			}else
				target.append("((select count("+sa+"."+column+")");
			target.append(" from "+fieldMapping.getBeanName()+" "+sa+" where ");
			// The correlation condition equates the outer alias oa with the subquery alias sa. The
			// inner field is chosen by the same owner check as the column above.
			field.getEntityBeanDescriptor().
			getManagedField().
			appendComparison(
				target,
				(field.getOrMapping(true).getBeanName().equals(field.getPeerRole().getRoleSource().getResolvedRoleSource().getBeanName()))?(field.getPeerRole().getRelation().getResolvedField()):fieldMapping.getManagedField(),
				true,
				"=",
				oa,
				sa,
				true
				);
			if(exists){
				target.append(")");
				if(parens) target.append(")");
			}else{
				// The count form ignores parens and always wraps itself. Non-negated, it gives
				// ((select count(sa.c) from B sa where ...) = 0); negated, it ends in > 0.
				target.append(")");
				if(negated)target.append(" > 0");
				else target.append(" = 0");
				target.append(")");
			}
			}else{
			// Other join types render as alias.column is null, or is not null when negated.
			target.append(operand.getPath().alias+'.'+column+" is "+(negated?"not ":"")+"null");
			}
	}
	
	public int getType(){
		return 3;
	}

	private boolean negated;

	/**
	 * Toggles negation, so negating twice restores the original test.
	 */
	public void negate(){
		negated=!negated;
	}

	public MemberNullTest(CharString txt,QueryNode left,boolean negated){
		super(txt,-1);
		this.left=left;
		this.negated=negated;
	}

	public void visitChildren(EjbQlParser parser)
	throws EJBQueryParseException
	{
		if(left.getType()!=4)
			throw new EJBQueryParseException("Expected cmr-field expression, not a "+typeName(left.getType())+
			" expression: '"+left.getText()+"'",left.getText());
		left.visitChildren(parser);
		ContainerManagedField field=((FieldOperand)left).getField();
		// A field without a peer role is a cmp field, which is rejected here.
		if(field.getPeerRole()==null)
			throw new EJBQueryParseException("Expected cmr-field expression, not a cmp-field expression: '"+left.getText()+"'",left.getText());
		if(!field.getPeerRole().isMany())
			throw new EJBQueryParseException("Expected collection-valued cmr-field expression, not a single-valued cmr-field: '"+left.getText()+"'",left.getText());
	}

	public boolean matches(JoinNode alias1,JoinNode alias2){
		return matches(alias1,alias2,false);
	}
	public boolean matches(JoinNode alias1,JoinNode alias2,boolean force){
		if(left instanceof PathVariableExpression){
			/*
			 when negated, we need the whole thing, not only the parent part before the last dot
			 */
			JoinNode node=((PathVariableExpression)left).getPath();
			// Without force or negation, the parent path is checked, so a.b.c is tested from a.b.
			// With force, either alias reaching the path is enough; without force, every alias
			// given must be reached.
			if(!negated && !force) node=node.parent;
			if(node!=null){
				if(force){
					return ((node.reachesUpTo(alias1) || (alias2!=null && node.reachesUpTo(alias2))));
				}else{
					return (node.reachesUpTo(alias1) && (alias2==null || node.reachesUpTo(alias2)));
				}
			}
		}
		return false;
	}

	public QueryNode rewrite(EjbQlParser parser){
		if(left instanceof PathVariableExpression){
			JoinNode node=((PathVariableExpression)left).getPath();
			// Non-negated, the result becomes TRUE; negated, it becomes FALSE.
			if(node.joinType==3) /* the result is fixed for this join type */
				return negated?BooleanLiteral.FALSE:BooleanLiteral.TRUE;
		}
		return this;
	}
}
