/*
 * Models a sqrt call on a single operand within the query expression tree. validate accepts only a
 * numeric (type 1) operand and then validates it. splay replaces the operand with its splayed form
 * before the base class runs. appendTo emits either the parser format's sqrt template or a literal
 * sqrt(...).
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class SqrtFunction extends SplayNode {

  public void appendTo(EjbQueryParser format, StringBuffer string_buffer, boolean flag)
          throws CompilationException {
    // A custom template such as "SQRT_OF({1})" with operand x produces "SQRT_OF(x)". The operand
    // is rendered into its own buffer first because it must be substituted into the template
    // rather than appended.
    if (format != null && format.getFormat() != null && !format.getFormat().getSqrtFormat().equals("sqrt({1})"))
    {
      StringBuffer childOperand = new StringBuffer();
      operand.appendTo(format, childOperand, false);

      string_buffer.append(StringUtils.replaceString(format.getFormat().getSqrtFormat(), "{1}", childOperand.toString()));
    }
    else
    {
      string_buffer.append("sqrt(");
      operand.appendTo(format, string_buffer, false);
      string_buffer.append(")");
    }
  }

  public SqrtFunction(CharString charstring, SplayNode node)
  {
    super(charstring, -1);
    operand = node;
  }

  public void validate(EjbQueryParser ejbqueryparser)
      throws EJBQueryParseException
  {
    if (operand.getType() != 1)
      throw new EJBQueryParseException("Expected numeric expression, not a " + SplayNode.typeName(operand.getType()) + " expression: '" + operand.getText() + "'", operand.getText());
    else
    {
      operand.validate(ejbqueryparser);
      return;
    }
  }

  public SplayNode splay(EjbQueryParser ejbqueryparser)
      throws EJBQueryParseException
  {
    operand = operand.splay(ejbqueryparser);
    return super.splay(ejbqueryparser);
  }

  public int getType()
  {
    return 1;
  }

  private SplayNode operand;
}
