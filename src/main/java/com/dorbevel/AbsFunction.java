/*
 * Renders an abs() call on an operand into query text, either as plain abs(...) or through the
 * schema's abs template. visitChildren rejects any operand whose type is not 1 before visiting it.
 * balance replaces the operand with its balanced form, then defers to the superclass.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

/**
 * Numeric result whose operand must also be numeric.
 */
public class AbsFunction extends QueryNode
{
	public int getType(){
		return 1;
	}

	public void appendTo(EjbQlParser parser,StringBuffer target,boolean parens)
	throws com.dorbevel.compiler.CompilationException
	{

		// With the default template, or no schema, abs() is written directly. Any other template
		// has {1} replaced by the rendered operand.
		if(parser==null || parser.getSchema()==null ||
		parser
        .getSchema()
        .getAbsFunction().equals("abs({1})")
        )
		{
			target.append("abs(");
			operand.appendTo(parser,target,false);
			target.append(')');
		}else{
			StringBuffer msg1=new StringBuffer();
			// The operand is rendered into its own buffer so its text can fill the {1}
			// placeholder, e.g. template "fabs({1})" with operand "x.a" gives "fabs(x.a)".
			operand.appendTo(parser,msg1,false);
			String msg2=StringUtils.replaceString(parser.getSchema().getAbsFunction(),"{1}",msg1.toString());
			target.append(msg2);
		}
	}

	private QueryNode operand;

  public AbsFunction(CharString txt,QueryNode o){
		super(txt,-1);
		operand=o;
	}

	public void visitChildren(EjbQlParser parser)
	throws EJBQueryParseException
	{
		// The operand's type is checked before its subtree is visited, so the error quotes the
		// operand's own text.
		if(operand.getType()!=1)
			throw new EJBQueryParseException("Expected numeric expression, not a "+typeName(operand.getType())+
			" expression: '"+operand.getText()+"'",operand.getText());
		operand.visitChildren(parser);
	}

	public QueryNode balance(EjbQlParser parser)
	throws EJBQueryParseException
	{
		// The balanced operand is stored back because balance may return a different node.
		operand=operand.balance(parser);
		return super.balance(parser);
	}
}
