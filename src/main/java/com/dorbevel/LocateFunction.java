/*
 * Renders a locate call with a needle, a haystack and an optional start position. The node has
 * numeric type 1. visitChildren requires string operands for needle and haystack and a numeric
 * start, checking and visiting them in that order. The child accessors expose two or three
 * children, depending on whether a start is present. appendTo uses the schema's two- or
 * three-argument template when one is set and differs from the default.
 */
package com.dorbevel;

import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class LocateFunction extends QueryNode{
	public int getType(){
		return 1;
	}

	public void appendTo(EjbQlParser parser,StringBuffer target,boolean parens)
	throws com.dorbevel.compiler.CompilationException
	{

		// Without a start position, the two-argument form is used.
		if(startPosition==null){
			if(parser==null || parser.getSchema()==null || parser.getSchema().getLocateFunction().equals("locate({1}, {2})"))
			{
				target.append("locate(");
				needle.appendTo(parser,target,false);
				target.append(", ");
				haystack.appendTo(parser,target,false);
				target.append(')');
			}else{
				// Each operand is rendered into a new buffer and put in place of its numbered
				// slot. With needle N and haystack H, the template F({2}, {1}) gives F(H, N).
				StringBuffer msg1=new StringBuffer();
				needle.appendTo(parser,msg1,false);
				String msg2=StringUtils.replaceString(parser.getSchema().getLocateFunction(),"{1}",msg1.toString());
				msg1=new StringBuffer();
				haystack.appendTo(parser,msg1,false);
				msg2=StringUtils.replaceString(msg2,"{2}",msg1.toString());
				target.append(msg2);
			}

		}else{
			// With a start position, the three-argument template fills {1}, {2} and {3} from
			// needle, haystack and start, in the same way.
			if(parser==null || parser.getSchema()==null || parser.getSchema().getLocateThreeArgFunction().equals("locate({1}, {2}, {3})")){
				target.append("locate(");
				needle.appendTo(parser,target,false);
				target.append(", ");
				haystack.appendTo(parser,target,false);
				target.append(", ");
				startPosition.appendTo(parser,target,false);
				target.append(')');
			}else{
				StringBuffer msg1=new StringBuffer();
				needle.appendTo(parser,msg1,false);
				String msg2=StringUtils.replaceString(parser.getSchema().getLocateThreeArgFunction(),"{1}",msg1.toString());
				msg1=new StringBuffer();
				haystack.appendTo(parser,msg1,false);
				msg2=StringUtils.replaceString(msg2,"{2}",msg1.toString());
				msg1=new StringBuffer();
				startPosition.appendTo(parser,msg1,false);
				msg2=StringUtils.replaceString(msg2,"{3}",msg1.toString());
				target.append(msg2);
			}
		}

	}

	private QueryNode needle;
	private QueryNode haystack;
	/**
	 * Null when the call has only two arguments; appendTo, visitChildren, balance and childCount
	 * all check for this.
	 */
	private QueryNode startPosition;

	public LocateFunction(CharString txt,QueryNode n,QueryNode h,QueryNode s){
		super(txt,-1);
		needle=n;
		haystack=h;
		startPosition=s;
		JoinNode.markCorrelated(n);
		JoinNode.markCorrelated(s);
		JoinNode.markCorrelated(h);
	}

	public void visitChildren(EjbQlParser parser)
	throws EJBQueryParseException
	{
		// Each operand is type-checked just before it is visited. A bad haystack is therefore
		// reported only after the needle's children have been visited.
		if(needle.getType()!=2)
			throw new EJBQueryParseException("Expected string expression, not a "+typeName(needle.getType())+
			" expression: '"+needle.getText()+"'",needle.getText());
		needle.visitChildren(parser);
		if(haystack.getType()!=2)
			throw new EJBQueryParseException("Expected string expression, not a "+typeName(haystack.getType())+
			" expression: '"+haystack.getText()+"'",haystack.getText());
		haystack.visitChildren(parser);
		if(startPosition!=null){
			if(startPosition.getType()!=1)
				throw new EJBQueryParseException("Expected numeric expression, not a "+typeName(startPosition.getType())+
				" expression: '"+startPosition.getText()+"'",startPosition.getText());
			startPosition.visitChildren(parser);
		}
	}

	public QueryNode balance(EjbQlParser parser)
	throws EJBQueryParseException
	{
		needle=needle.balance(parser);
		haystack=haystack.balance(parser);
		// The children are rebalanced before the superclass balances this node.
		if(startPosition!=null)startPosition=startPosition.balance(parser);
		return super.balance(parser);
	}

	/**
	 * Gives 3 when a start position is present and 2 otherwise.
	 */
	public int childCount(){
		int val=0;
		if(startPosition!=null)val=1;
		return val+2;
	}

	/**
	 * Index 2 gives null when there is no start position, and any index outside 0 to 2 gives null.
	 */
	public QueryNode getChild(int index){
		switch(index){
			case 0:
				return needle;
			case 1:
				return haystack;
			case 2:
				return startPosition;
			default:
				return null;
		}
	}

	/**
	 * Indexes outside 0 to 2 are ignored.
	 */
	public void setChild(int index,QueryNode node){
		switch(index){
			case 0:
				needle=node;
				break;
			case 1:
				haystack=node;
				break;
			case 2:
				startPosition=node;
		}
	}

}
