/*
 * Models an abs call on a single operand within the query expression tree. validate rejects an
 * operand whose type is not 1 (numeric) and then validates it. splay replaces the operand with its
 * splayed form before the base class runs. appendTo writes the call either through the parser
 * format's abs template or as a literal abs(...).
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.query.EJBQueryParseException;
import com.dorbevel.util.CharString;

public class AbsFunction extends SplayNode {

  public void appendTo(EjbQueryParser format, StringBuffer string_buffer, boolean flag)
          throws CompilationException {
    // A custom template such as "ABS_VAL({1})" with operand x yields "ABS_VAL(x)". A null parser,
    // a null format or the default template takes the literal branch instead.
    if (format != null && format.getFormat() != null && !format.getFormat().getAbsFormat().equals("abs({1})"))
    {
      StringBuffer childOperand = new StringBuffer();
      operand.appendTo(format, childOperand, false);

      string_buffer.append(StringUtils.replaceString(format.getFormat().getAbsFormat(), "{1}", childOperand.toString()));
    }
    else
    {
      string_buffer.append("abs(");
      operand.appendTo(format, string_buffer, false);
      string_buffer.append(")");
    }
  }

  public AbsFunction(CharString charstring, SplayNode node)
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
