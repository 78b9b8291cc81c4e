/*
 * Represents a binary comparison in the query tree and renders it as SQL. The constructor maps the
 * operator code to an opcode and marks both operands as correlated. visitChildren checks operand
 * types before descending into them. For operators 3 and 4 (written as = and <>), a field operand
 * on the left needs a field operand of matching type on the right; the other operators need
 * numeric operands on both sides. appendTo either lets the left field render the whole comparison,
 * swapping operands when needed, or renders each side around the operator symbol.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class ComparisonExpression extends QueryNode{
  /**
   * The parens flag only adds an outer pair of parentheses around everything written below.
   */
  public void appendTo(EjbQlParser parser,StringBuffer target,boolean parens) throws com.dorbevel.compiler.CompilationException {
    if(parens) target.append('(');
    // Both sides are field-valued (type 4). Each one is either a query input parameter or a path
    // to a field.
    if(left.getType()==4 && right.getType()==4){
      // When both sides are input parameters, their indexes are registered left first and then
      // right, so that they line up with the two '?' placeholders written below.
      if(left.unwrap() instanceof ContainerManagedFieldRef && right.unwrap() instanceof ContainerManagedFieldRef){
        parser.addParameterIndex(((ContainerManagedFieldRef)left).getIndex());
        parser.addParameterIndex(((ContainerManagedFieldRef)right).getIndex());
        // Only one placeholder is written per side, so the left parameter's field must map to
        // exactly one column.
        if(((ContainerManagedFieldRef)left).getField().getColumnCount()!=1)
          throw new CompilationException("Cannot compare complex query input parameters to each other: '"+getText()+"'");
        target.append("? ");
        // Any operator other than 3 is written as <> here.
        if(operator==3)
          target.append(" = ");
        else
          target.append(" <> ");
        target.append(" ?");
      }else{
        // A parameter on either side is registered before the fields are rendered.
        if(left.unwrap() instanceof ContainerManagedFieldRef)
          parser.addParameterIndex(((ContainerManagedFieldRef)left.unwrap()).getIndex());
        if(right.unwrap() instanceof ContainerManagedFieldRef)
          parser.addParameterIndex(((ContainerManagedFieldRef)right.unwrap()).getIndex());
        //comparison of fields
        ContainerManagedField leftlign=((FieldOperand)left.unwrap()).getField();
        ContainerManagedField rightlign=((FieldOperand)right.unwrap()).getField();
        // A left path with neither a parent nor a root descriptor is treated as having no field.
        // The operands then swap, so the right field drives rendering and rightlign becomes null.
        // For example, if the left is such a bare path and the right is x.y, appendComparison runs
        // on y's field with no second field.
        if(leftlign!=null && (((FieldOperand)left).getPath().parent==null) && (((FieldOperand)left).getPath().rootDescriptor==null))
          leftlign=null;
        if(leftlign==null){
          leftlign=rightlign;
          QueryNode node=left;
          left=right;
          right=node;
          rightlign=null;
        }
        // These are read after the possible swap, so they refer to the operands' current
        // positions.
        JoinNode rightpath=((FieldOperand)right).getPath();
        String basealias=((FieldOperand)left).getPath().alias;
        String rightbasealias=null;
        if(rightlign!=null){
          // The right side follows the same rule as the left: a bare path drops its field, and
          // otherwise its alias is passed as the second alias.
          if((rightpath.parent==null) && (rightpath.rootDescriptor==null))
            rightlign=null;
          else
            rightbasealias=rightpath.alias;
        }

        leftlign.appendComparison(
          target,
          rightlign,
          true,
          operator==3 ? "=" : "<>",
          basealias,
          rightbasealias,
          true
        );
      }
    }else{
      // When the schema has no boolean type, a boolean literal is written as 1 or 0. For example,
      // TRUE compared with x becomes "1 = " followed by x.
      if(left.getType()==3 && !parser.getSchema().isSupportsBooleanType() &&
          left instanceof BooleanLiteral)
        target.append(((BooleanLiteral) left).getValue() ? "1" : "0");
      else
        left.appendTo(parser, target, true);
      target.append(operatorSymbol(operator));
      if(right.getType()==3 && !parser.getSchema().isSupportsBooleanType() &&
          right instanceof BooleanLiteral)
        target.append(((BooleanLiteral) right).getValue() ? "1" : "0");
      else
        right.appendTo(parser, target, true);
    }
    if(parens) target.append(')');
  }

  public int getType(){
    return 3;
  }

  /**
   * Maps operator codes 1 to 6 to <, <=, =, <>, >= and >, each padded with spaces. Any other code
   * throws InternalError.
   */
  public static String operatorSymbol(int operator){
    switch(operator){
      case 2:
        return " <= ";
      case 1:
        return " < ";
      case 5:
        return " >= ";
      case 6:
        return " > ";
      case 3:
        return " = ";
      case 4:
        return " <> ";
      default:
        throw new InternalError("Unsupported type: "+operator);
    }
  }

  /**
   * Gives the opcode passed to the superclass for each of the six operator codes. Because it
   * throws on an unknown code, the constructor fails before any field is set.
   */
  public static int toOpcode(int type){
    switch(type){
      case 2:
        return 24;
      case 1:
        return 23;
      case 5:
        return 22;
      case 6:
        return 21;
      case 3:
        return 20;
      case 4:
        return 25;
      default:
        throw new InternalError("Unsupported type: "+type);
    }
  }

  private int operator;

  public ComparisonExpression(CharString txt,QueryNode left,QueryNode right,int operator){
    super(txt,toOpcode(operator));
    this.left=left;
    this.right=right;
    this.operator=operator;
    JoinNode.markCorrelated(left);
    JoinNode.markCorrelated(right);
  }

  public void visitChildren(EjbQlParser parser)
  throws EJBQueryParseException
  {
    // A non-field left side under = or <> is not checked here; only its children are visited
    // below.
    if(operator==3 || operator==4){
      if(left.getType()==4){
        if(right.getType()==4){
          FieldOperand lo=(FieldOperand)left;
          FieldOperand ro=(FieldOperand)right;
          // Without a field, the type used is the remote type of the path's root descriptor.
          Class ltype=lo.getField()!=null?lo.getField().getType():lo.getPath().rootDescriptor.getRemoteType(true);
          Class rtype=ro.getField()!=null?ro.getField().getType():ro.getPath().rootDescriptor.getRemoteType(true);
          // Different types are accepted only when both operands have fields and both fields name
          // the same EJB reference home.
          if(!ltype.equals(rtype) &&
            (lo.getField()==null || ro.getField()==null ||
              lo.getField().getEjbReferenceHome()==null ||
              !lo.getField().getEjbReferenceHome().equals(ro.getField().getEjbReferenceHome()))
            )
            throw new EJBQueryParseException
            (
              "Cannot compare a "+
              ReflectionCodeUtils.typeName(ltype,0)+
              " to a "+
              ReflectionCodeUtils.typeName(rtype,0),
              getText()
            );
        }else
          throw new EJBQueryParseException("Cannot compare an object to a "+typeName(right.getType()),getText());
      }

    }else{
      // For a field operand, the error message also names the Java type of the field.
      if(left.getType()!=1){
        String msg="Numeric type expected for arithmetic comparation, not a "+typeName(left.getType())+
        " expression";
        if(left.getType()==4){
          FieldOperand lo=(FieldOperand)left;
          Class ltype=lo.getField()!=null?lo.getField().getType():lo.getPath().rootDescriptor.getRemoteType(true);
          msg+=" ("+ReflectionCodeUtils.typeName(ltype,0)+")";
        }
        throw new EJBQueryParseException(msg,left.getText());
      }
      if(right.getType()!=1){
        String msg="Numeric type expected for arithmetic comparation, not a "+typeName(right.getType())+
        " expression";
        if(right.getType()==4){
          FieldOperand ro=(FieldOperand)right;
          Class rtype=ro.getField()!=null?ro.getField().getType():ro.getPath().rootDescriptor.getRemoteType(true);
          msg+=" ("+ReflectionCodeUtils.typeName(rtype,0)+")";
        }
        throw new EJBQueryParseException(msg,right.getText());
      }
    }
    // Children are visited only after this node's own type checks pass.
    left.visitChildren(parser);
    right.visitChildren(parser);
  }

  /**
   * True when either operand matches the pair of joins.
   */
  public boolean matches(JoinNode alias1,JoinNode alias2){
    return (left.matches(alias1,alias2) || right.matches(alias1,alias2));
  }
}
