/*
 * Matches tokens that read as numeric literals and turns such a token, when it stands alone, into
 * a NumberConstant. Both methods make the same checks in the same order. A leading 0 tries
 * hexadecimal after "0x" or "0X", and octal when every digit is 0 to 7. Other tokens must start
 * with a digit, '.', '-' or '+' and parse as a double, and a trailing L or l marks a long.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class NumberToken implements SelectorOperator
{
	public boolean matchesToken(CharString value)
  {
    try
    {
      // A leading-zero token that fails the hex or octal test falls through to the double check,
      // so "09" and "0.5" still match as decimals.
      if(value.charAt(0)=='0')
      {
        if (value.length > 1 && (value.charAt(1) == 'x'
            || value.charAt(1) == 'X'))
        {
          boolean valid = true;
          for(int i=2; i<value.length; i++)
          {
            char c = value.charAt(i);
            if(!(c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F'))
            {
              valid = false;
              break;
            }
          }

          if(valid)
          {
            // parseInt rejects "0x" with no digits and values too big for an int; the catch then
            // looks only for an L suffix, so such tokens do not match.
            Integer.parseInt(value.slice(2, value.getLength()).toString(),16);
            return true;
          }
        } else
        {
          boolean valid = true;
          for (int i = 0; i < value.length; i++)
          {
            if(value.charAt(i)<'0' || value.charAt(i)>'7')
            {
              valid=false;
              break;
            }
          }
          if(valid)
          {
            Integer.parseInt(value.toString(),8);
            return true;
          }
        }
      }

      if(!Character.isDigit(value.charAt(0))
          && value.charAt(0)!='.'
          && value.charAt(0)!='-'
          && value.charAt(0)!='+')
      {
        return false;
      }
      Double.parseDouble(value.toString());
      return true;
    } catch(NumberFormatException e)
    {
      //can be a long too!
      try
      {
        if (value.endsWith("L") || value.endsWith("l"))
        {
          Long.parseLong(value.slice(0, value.getLength() - 1).toString());
          return true;
        }
      } catch(NumberFormatException e2)
      {
        ;
      }
      return false;
    }
  }

  public Expression apply(ExpressionParser parser, CharString op, Expression a, Expression b)
    throws CompilationException
  {
    // The literal must be the only token in its list, and anything on either side gives a
    // CompilationException.
    if(a instanceof VoidExpression && b instanceof VoidExpression)
    {
      if (op.charAt(0) == '0')
      {
        if (op.length > 1 && (op.charAt(1) == 'x'
            || op.charAt(1) == 'X'))
        {
          boolean valid = true;
          for (int i = 2; i < op.length; i++)
          {
            char c = op.charAt(i);
            if (!(c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A'
                && c <= 'F'))
            {
              valid = false;
              break;
            }
          }

          if (valid)
          {
            // For example, "0x1f" gives 31 and "017" gives 15; every result is stored as a double.
            return new NumberConstant(Integer.parseInt(op
                .slice(2, op.getLength()).toString(), 16));
          }
        } else
        {
          boolean valid = true;
          for (int i = 1; i < op.length; i++)
          {
            if (op.charAt(i) < '0' || op.charAt(i) > '7')
            {
              valid = false;
              break;
            }
          }
          if (valid)
          {
            return new NumberConstant(Integer.parseInt(op.toString(),8));
          }
        }
      }

      if(op.endsWith("L") || op.endsWith("l"))
      {
        return new NumberConstant(Long.parseLong(op.slice(0, op.getLength() - 1).toString()));
      } else
      {
        return new NumberConstant(Double.parseDouble(op.toString()));
      }
    }
    throw new CompilationException("No args should be passed to a constant ("+a+", "+b+")");
  }
}
