/*
 * Renders a string-length call over one argument. The node as a whole has numeric type 1.
 * visitChildren requires the argument to have string type 2, and balance rebalances the argument
 * before the node itself.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class LengthFunction extends QueryNode
{
	public int getType(){
		return 1;
	}

	public void appendTo(EjbQlParser parser,StringBuffer target,boolean parens)
	throws com.dorbevel.compiler.CompilationException {
		// With no parser or schema, or when the schema's template is the default, the call is
		// written directly. Otherwise the argument is rendered into a buffer and put in place of
		// {1}. For example, with the argument rendered as X, the template LEN({1}) gives LEN(X).
		if(parser==null || parser.getSchema()==null || parser.getSchema().getStringLengthFunction().equals("length({1})"))
			{
				target.append("length(");
				argument.appendTo(parser,target,false);
				target.append(')');
			}else{
				StringBuffer msg1=new StringBuffer();
				argument.appendTo(parser,msg1,false);
				String msg2=StringUtils.replaceString(parser.getSchema().getStringLengthFunction(),"{1}",msg1.toString());
				target.append(msg2);
			}
	}

	private QueryNode argument;

	public LengthFunction(CharString txt,QueryNode a){
		// The opcode is -1, as for the other function and wrapper nodes.
		super(txt,-1);
		argument=a;
		JoinNode.markCorrelated(a);
	}

	public void visitChildren(EjbQlParser parser)
	throws EJBQueryParseException
	{
		if(argument.getType()!=2)
			throw new EJBQueryParseException("Expected string expression, not a "+typeName(argument.getType())+
			" expression: '"+argument.getText()+"'",argument.getText());
		argument.visitChildren(parser);
	}

	public QueryNode balance(EjbQlParser parser)
	throws EJBQueryParseException
	{
		argument=argument.balance(parser);
		return super.balance(parser);
	}

}
