/*
 * Turns expression text into a tree of Marker4 nodes in two passes. tokenize cuts the text into
 * CharString tokens and keeps quoted literals and parenthesized groups whole. parse then takes the
 * first entry of a fixed precedence table that matches a token, parses the tokens on each side
 * recursively and lets that entry build the node. The default table is kept in a static field, so
 * every parser that has not been given its own table through setOperators shares it. filterTokens
 * and isFunction are hooks; here they pass tokens through unchanged and report no functions.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.ArrayList;
import java.util.List;

/**
 * tokenize splits text into tokens, then parse splits the token list recursively at the first
 * operator found, building an Marker4 tree.
 */
public class ExpressionParser
{
  private static final String[] truthValues = {
      "false", "true", "unknown"
  };

  /**
   * Filled on the first call to createOperators and then reused by every instance.
   */
  private static OperatorSpec[] cachedOperators;

  private static final OperatorSpec[] createOperators()
  {
    // Builds the table only while the static field is still empty; later calls return the same
    // array.
    if (cachedOperators == null)
    {
      // Order sets precedence. parse splits at the first entry that matches any token, so earlier
      // entries become the root and bind loosest: "a OR b AND c" splits at OR first. Literal and
      // identifier parsers come last so operators win.
      cachedOperators = new OperatorSpec[] {
        new OrOperator("OR")
        , new AndOperator("AND")
        , new NotOperator("NOT")
        , new EqualsOperator("==")
        , new GreaterThanOperator(">")
        , new GreaterOrEqualOperator(">=")
        , new NumericOperator1("<")
        , new NumericOperator2("<=")
        , new NotEqualOperator("<>")
        , new ArrayIndexOperator("=")
        , new NumericOperator4("+")
        , new NumericOperator5("-")
        , new NumericOperator7("*")
        , new NumericOperator6("/")
        , new NumericOperator3("^")
        , new DelimitedOperator("(", ")")
        , new ParameterReference("true", true, 1)
        , new ParameterReference("false", true, 0)
        , new ConstantParser()
        , new StringLiteralParser()
        , new IdentifierParser()
      };
    }
    return cachedOperators;
  }

  /**
   * Per-instance table; it stays null until getOperators or setOperators fills it.
   */
  private OperatorSpec[] operators;

  public Marker4 parse(CharString input)
      throws CompilationException
  {
    // An empty or all-blank text gives no tokens and so parses to a VoidValue.
    return parse(tokenize(input));
  }

  protected OperatorSpec[] getOperators() {
    if (operators == null)
    {
      // Falls back to the shared default table the first time this parser needs one.
      operators = createOperators();
    }
    return operators;
  }

  protected void setOperators(OperatorSpec[] operators) {
    // Replaces the table for this parser only; order in the new array sets precedence just as it
    // does in the default table.
    this.operators = operators;
  }

  public Marker4 parse(List inputTokens)
      throws CompilationException
  {
    if (inputTokens.size() == 0)
    {
      // An empty side becomes VoidValue, which is how a prefix operator such as NOT receives its
      // missing left operand.
      return new VoidValue();
    }
    else
    {
      OperatorSpec[] operators = getOperators();
      // The outer loop is precedence and the inner loop is position: "NOT a AND b" splits at AND
      // first, giving (NOT a) AND b.
      for (int i = 0; i < operators.length; i++)
      {
        // Within one operator the leftmost match wins, but "-" and "/" group to the left, so
        // their rightmost match that follows no other "-" or "/" wins: "a - b - c" parses as
        // (a - b) - c, and "a - -(b)" as a - (-(b)).
        boolean toLeft = operators[i] instanceof NumericOperator5 || operators[i] instanceof NumericOperator6;
        for (int k = 0; k < inputTokens.size(); k++)
        {
          // For a left-grouping operator over four tokens, k = 0 to 3 visits j = 3, 2, 1, 0.
          int j = toLeft ? inputTokens.size() - 1 - k : k;
          if (operators[i].matches((CharString) inputTokens.get(j)) &&
              !(toLeft && j > 0 && operators[i].matches((CharString) inputTokens.get(j - 1))))
          {
            // subList returns views of the input list, not copies, so both sides share its storage
            // during recursion.
            List leftTokens = inputTokens.subList(0, j);
            List rightTokens = inputTokens.subList(j + 1, inputTokens.size());
            // An OperatorFactory sees the raw token lists first and may build the node itself; a
            // null result falls back to build with both sides parsed.
            if (operators[i] instanceof OperatorFactory)
            {
              Marker4 result = ((OperatorFactory) operators[i]).
                  createExpression(this, (CharString) inputTokens.get(j), leftTokens, rightTokens);

              if (result != null)
              {
                return result;
              }
            }
            // Both sides are parsed before build is called, so each operator works on finished
            // subtrees and an empty side arrives as VoidValue.
            return operators[i].build(this, (CharString) inputTokens.get(j), parse(leftTokens),
                                      parse(rightTokens));
          }
        }
      }
      // Reached only when no table entry matches any token in the list.
      throw new CompilationException("Unparsable block of code: " + inputTokens);
    }
  }

  public List tokenize(CharString input)
      throws CompilationException
  {
    // Checks that the CharString window lies inside its backing array before any character is
    // read; a broken window is an InternalError, not a compile error.
    if (input.offset < 0 || input.offset + input.length > input.data.length || input.length < 0)
    {
      throw new InternalError("Corrupt string: " + input.offset + ", " + input.length + ", " + new String(input.data));
    }
    else
    {
      List result = new ArrayList();
      int current = 0;
      int marker;
      char ch = ' ';
      int len = input.length();
      // Skips leading spaces, tabs and line breaks, leaving ch on the first visible character;
      // all-blank input never enters the token loop.
      for (; current < len && ((ch = input.charAt(current)) == ' ' || ch == '\n' || ch ==
                               '\t' || ch == '\r'); current++)
      {
        ;
      }
      // Each pass reads one token starting at current, with ch already holding its first
      // character.
      while (current != len)
      {
        marker = current;
        // A double-quoted literal runs to the next double quote with no escape, so "ab"c gives the
        // token "ab" followed by c.
        if (ch == '"')
        {
          do
          {
            marker++;

            if (marker == len)
            {
              throw new CompilationException("Unterminated literal");
            }
          }
          while (input.charAt(marker) != '"');
          // The pre-increment takes the closing quote into the token.
          result.add(input.substring(current, ++marker));
          current = marker;
        }
        else if (ch == '\'')
        {
          // Single-quoted literals may hold doubled quotes, so 'it''s' stays one token of seven
          // characters.
          while (true)
          {
            marker++;
            if (marker == len)
            {
              throw new CompilationException("Unterminated literal");
            }
            if (input.charAt(marker) == '\'')
            {
              // a doubled quote stands for one quote inside the literal
              if (marker < len - 1 && input.charAt(marker + 1) == '\'')
              {
                marker++;
                continue;
              }
              break;
            }
          }
          result.add(input.substring(current, ++marker));
          current = marker;
        }
        else if (ch == '(')
        {
          // Counts nesting depth, so "(a (b)) c" yields "(a (b))" as one token; quotes inside are
          // not tracked, so any ')' counts toward closing.
          char clo = ')';
          char cnt = '(';
          int count = 1;
          do
          {
            marker++;
            if (marker == len)
            {
              throw new CompilationException("Unterminated subcontext, missing ')'");
            }
            if (input.charAt(marker) == cnt)
            {
              count++;
            }
            else if (input.charAt(marker) == clo)
            {
              count--;
            }
          }
          while (count != 0);
          // The group token keeps both of its parentheses.
          result.add(input.substring(current, ++marker));
          current = marker;
        }
        else if (Character.isJavaIdentifierPart(ch) || input.charAt(marker) == '.')
        {
          // Identifiers, keywords and numbers: a run of Java identifier characters and dots, so
          // "a.b1" and "3.25" are single tokens.
          do
          {
            ++marker;
            if (marker != len)
            {
              char marked = input.charAt(marker);


              // Dots stay in the run, so member paths and decimals are not split.
              if (Character.isJavaIdentifierPart(marked) || marked == '.')
              {
                continue;
              }

              // a '-' after 'E' or 'e' continues a number's exponent
              if (marked == '-' && (input.charAt(marker - 1) == 'E' || input.charAt(marker - 1) == 'e'))
              {
                // Only digits with at most one '.' before the 'E' let the '-' join. "1.5E-3" stays
                // one token, while "1.2.3E-4" and "size-1" split at the '-'.
                boolean isNumeric = marker - 1 > current;
                boolean hasDot = false;
                // isNumeric starts false when nothing precedes the 'E', so a token beginning "E-"
                // splits at the '-'.
                for (int k = current; k < marker - 1; k++)
                {
                  if (!Character.isDigit(input.charAt(k)))
                  {
                    if (input.charAt(k) == '.')
                    {
                      if (hasDot == true)
                      {
                        isNumeric = false;
                        break;
                      }
                      else
                        hasDot = true;
                    }
                    else
                    {
                      isNumeric = false;
                      break;
                    }
                  }
                }
                if (isNumeric == true)
                {
                  continue;
                }
              }
            }
            // Any other character ends the token without being consumed, so it starts the next
            // one.
            break;
          }
          while (true);
          result.add(input.substring(current, marker));
          current = marker;
        }
        else
        {
          // The two-character operators "<=", "<>", ">=", "!=" and "==" are taken whole when their
          // second character follows; otherwise the single character becomes the token.
          if (ch == '<')
          {
            marker++;
            current = marker;
            if (marker >= len || input.charAt(marker) != '=')
            {
              if (marker < len && input.charAt(marker) == '>')
              {
                marker++;
                current = marker;
                // Takes both characters of "<>" as one token.
                result.add(input.substring(marker - 2, marker));
              }
              else
              {
                result.add(input.substring(marker - 1, marker));
              }
            }
            else
            {
              marker++;
              current = marker;
              result.add(input.substring(marker - 2, marker));
            }
          }
          else if (ch == '!')
          {
            marker++;
            current = marker;
            if (marker >= len || input.charAt(marker) != '=')
            {
              result.add(input.substring(marker - 1, marker));
            }
            else
            {
              marker++;
              current = marker;
              result.add(input.substring(marker - 2, marker));
            }
          }
          else if (ch == '>')
          {
            marker++;
            current = marker;
            if (marker >= len || input.charAt(marker) != '=')
            {
              result.add(input.substring(marker - 1, marker));
            }
            else
            {
              marker++;
              current = marker;
              result.add(input.substring(marker - 2, marker));
            }
          }
          else if (ch == '=')
          {
            marker++;
            current = marker;
            if (marker >= len || input.charAt(marker) != '=')
            {
              result.add(input.substring(marker - 1, marker));
            }
            else
            {
              marker++;
              current = marker;
              result.add(input.substring(marker - 2, marker));
            }
          }
          else if (ch == '+')
          {
            // At the start of the text the sign is treated as if it followed "*", so "-5 + x"
            // keeps "-5" as one token.
            CharString prevToken;
            if (result.size() == 0)
              prevToken = new CharString("*");
            else
            {
              prevToken = (CharString) result.get(result.size() - 1);
            }
            // after an operator the sign belongs to the following operand
            if (prevToken.contentEquals("^") || prevToken.contentEquals("*")
                || prevToken.contentEquals("-") || prevToken.contentEquals("/")
                || prevToken.contentEquals("+") || prevToken.contentEquals("=") ||
                (prevToken.contentEquals(">=") ) ||
  (prevToken.contentEquals("<>") ) ||
  (prevToken.contentEquals("<=") )||prevToken.contentEquals("<")
                ||prevToken.contentEquals(">"))
            {
              // Consumes identifier characters and dots after the sign, so "2*-3.5" gives "2",
              // "*", "-3.5"; before "(" the sign stays alone as "-".
              do
              {
                marker++;
                if (marker == len || !Character.isJavaIdentifierPart(input.charAt(marker)) && input.charAt(marker) !=
                    '.')
                {
                  break;
                }
              }
              while (true);
              result.add(input.substring(current, marker));
              current = marker;
            }
            else
            {
              // After an operand the sign is a binary operator token of its own.
              marker++;
              current = marker;
              result.add(input.substring(marker - 1, marker));
            }
          }
          else if (ch == '*')
          {
            marker++;
            current = marker;
            result.add(input.substring(marker - 1, marker));
          }
          else if (ch == '/')
          {
            marker++;
            current = marker;
            result.add(input.substring(marker - 1, marker));
          }
          else if (ch == '^')
          {
            marker++;
            current = marker;
            result.add(input.substring(marker - 1, marker));
          }
          else if (ch == '-')
          {
            // Mirrors the '+' case, so "a * -b" yields "a", "*", "-b", while "a - b" yields three
            // tokens.
            CharString prevToken;
            if (result.size() == 0)
            {
              prevToken = new CharString("*");
            }
            else
            {
              prevToken = (CharString) result.get(result.size() - 1);
            }
            // after an operator the sign belongs to the following operand
            if (prevToken.contentEquals("^") || prevToken.contentEquals("*")
                || prevToken.contentEquals("-") || prevToken.contentEquals("/")
                || prevToken.contentEquals("+") || prevToken.contentEquals("=") ||
                (prevToken.contentEquals(">=") ) ||
  (prevToken.contentEquals("<>") ) ||
  (prevToken.contentEquals("<=") )||prevToken.contentEquals("<")
                ||prevToken.contentEquals(">"))
            {
              do
              {
                marker++;
                if (marker == len || !Character.isJavaIdentifierPart(input.charAt(marker)) && input.charAt(marker) !=
                    '.')
                {
                  break;
                }
              }
              while (true);
              result.add(input.substring(current, marker));
              current = marker;
            }
            else
            {
              marker++;
              current = marker;
              result.add(input.substring(marker - 1, marker));
            }
          }
          else
          {
            // Any other character, such as ')' or ',', becomes a one-character token.
            marker++;
            current = marker;
            result.add(input.substring(marker - 1, marker));
          }
        }
        // Skips blanks after the token and loads ch with the first character of the next one.
        for (; current != len && ((ch = input.charAt(current)) ==
                                  ' ' || ch == '\n' || ch == '\t' || ch == '\r'); current++)
        {
          ;
        }
      }
      return filterTokens(result);
    }
  }

  /**
   * Hook for subclasses; here the list comes back unchanged.
   */
  protected List filterTokens(List input)
      throws CompilationException
  {
    return input;
  }

  // skips over parenthesized groups while searching
  public int indexOfToken(CharString string, List rightTokens, int marker, boolean throwError)
      throws CompilationException
  {
    boolean foundIt = false;
    // Searches from marker onward, ignoring case, and returns the index of the first match outside
    // nested parentheses.
    for (; marker < rightTokens.size(); marker++)
    {
      CharString current = (CharString) rightTokens.get(marker);
      if (current.equalsIgnoreCase(string))
      {
        foundIt = true;
        break;
      }
      if (current.equalsIgnoreCase("("))
      {
        // On a "(" token it jumps to the matching ")" through a recursive search that must
        // succeed; the loop increment then moves past it.
        marker++;
        marker = indexOfToken(new CharString(")"), rightTokens, marker, true);
      }
    }
    if (foundIt == false)
    {
      if (throwError)
      {
        // With throwError set, a missing target fails compilation and names the expected token;
        // otherwise the result is -1.
        throw new CompilationException("Expected '" + string + '\'');
      }
      marker = -1;
    }
    return marker;
  }

  public boolean isFunction(CharString identifier)
  {
    // Reports no identifier as a function.
    return false;
  }
}
