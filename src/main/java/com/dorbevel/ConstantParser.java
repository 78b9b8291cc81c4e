/*
 * Recognizes numeric literal tokens and converts them to ConstantNumber nodes. matches and build
 * repeat the same classification in the same order: a leading 0 selects hex (after 0x or 0X) or
 * octal, otherwise a start of digit, '.', '-' or '+' selects a double, and an L or l suffix
 * selects a long. matches tests a token by calling the same parse methods that build uses and
 * catching NumberFormatException, so it keeps no state between calls.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class ConstantParser implements OperatorSpec
{
  public boolean matches( CharString token )
  {
    try
    {
      if (token.charAt(0) == '0') // octal (or hex) number
      {
        boolean isDigit = true;

        if ((token.length > 1) &&
          (token.charAt(1) == 'x' ||
            token.charAt(1) == 'X'))
        {
          // Hex example: 0x1F passes this scan and parses as 31 in base 16, while 0x1G leaves
          // isDigit false and falls through to the decimal check below, where it fails to parse.
          for (int a = 2; a < token.length; a++)
          {
            char c = token.charAt(a);

            if ((c < '0' || c > '9') &&
              (c < 'a' || c > 'f') &&
              (c < 'A' || c > 'F'))
            {
              isDigit = false;
              break;
            }
          }

          if (isDigit)
          {
            // The parsed value is discarded. The call is made only so that a hex part beyond int
            // range, or an empty hex part as in 0x, throws NumberFormatException and the token is
            // rejected in the catch.
            Integer.parseInt(token.substring(2, token.length()).toString(), 16);

            return true;
          }
        }
        else
        {
          // Octal example: 017 passes the scan and parses as 15, while 09 fails it and is accepted
          // by the decimal branch as 9.0.
          for (int a = 0; a < token.length; a++)
          {
            if (token.charAt(a) < '0' ||
              token.charAt(a) > '7')
            {
              isDigit = false;
              break;
            }
          }

          if (isDigit)
          {
            Integer.parseInt(token.toString(), 8);

            return true;
          }
        }
      }

      // Reached for tokens not starting with 0 and for leading-0 tokens that failed their digit
      // scan. A token starting with a letter returns false without any parse.
      if (Character.isDigit(token.charAt(0)) ||
        token.charAt(0) == '.' ||
        token.charAt(0) == '-' ||
        token.charAt(0) == '+')
      {
        // Accepts forms such as 1.5, -3 or 2e10. A long suffix, as in 10L, makes this throw, which
        // sends the token to the long check in the catch.
        Double.parseDouble(token.toString());

        return true;
      }
      else
      {
        return false;
      }
    }
    catch (NumberFormatException e)
    {
      try
      {
        // Drops the one trailing L or l and requires the rest to parse as a long, so 10L and 0L
        // match while 1.5L does not.
        if (token.endsWith("L") ||
          token.endsWith("l"))
        {
          Long.parseLong
            (
              token.substring
                (
                  0,
                  token.length() - 1
                ).toString()
            );

          return true;
        }
        else
        {
          return false;
        }
      }
      catch (NumberFormatException e2)
      {
        return false;
      }
    }
  }

  /** @inheritDoc */
  public Marker4 build
    ( ExpressionParser parser,
      CharString token,
      Marker4 left,
      Marker4 right
    ) throws CompilationException {
    // A constant is a leaf, so both operand slots must hold VoidValue placeholders.
    if (!(left instanceof VoidValue) ||
      !(right instanceof VoidValue))
    {
      throw new CompilationException
        ("No args should be passed to a constant (" + left + ", " + right + ')');
    }

    if (token.charAt(0) == '0') // octal (or hex) number
    {
      boolean isDigit = true;

      if ((token.length > 1) &&
        (token.charAt(1) == 'x' ||
          token.charAt(1) == 'X'))
      {
        for (int a = 2; a < token.length; a++)
        {
          char c = token.charAt(a);

          if ((c < '0' || c > '9') &&
            (c < 'a' || c > 'f') &&
            (c < 'A' || c > 'F'))
          {
            isDigit = false;
            break;
          }
        }

        if (isDigit)
        {
          return new ConstantNumber
            (
              Integer.parseInt
                (
                  token.substring(2, token.length()).toString(),
                  16
                )
            );
        }
      }
      else
      {
        // The scan starts at 1 because index 0 is already known to be 0.
        for (int a = 1; a < token.length; a++)
        {
          if (token.charAt(a) < '0' || token.charAt(a) > '7')
          {
            isDigit = false;
            break;
          }
        }

        if (isDigit)
        {
          return new ConstantNumber
            (
              Integer.parseInt(token.toString(), 8)
            );
        }
      }
    }

    // Reached for tokens without a leading 0 and for leading-0 tokens that failed their scan. For
    // example, 0L becomes the long 0 here, and 09 becomes the double 9.0 below.
    if (token.endsWith("L") || token.endsWith("l"))
    {
      return new ConstantNumber
        (
          Long.parseLong
            (
              token.substring
                (
                  0,
                  token.length() - 1
                ).toString()
            )
        );
    }
    else
    {
      return new ConstantNumber
        (
          Double.parseDouble(token.toString())
        );
    }
  }
}
