/*
 * Turns text into an Expression tree in two stages. tokenize cuts a CharString into CharString
 * tokens, keeping quoted literals and whole parenthesized groups as single tokens. parse(List)
 * then takes the first operator in the operator array that matches any token, splits the list
 * around that token and recurses on both sides. The operator array is a default built once and
 * shared, unless setOperators gives this instance its own. Subclasses can rewrite tokens in
 * finishTokens and answer isFunction, and indexOfToken searches a token list while stepping over
 * parenthesized runs.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.ArrayList;
import java.util.List;

public class ExpressionParser
{
  private static final String[] truthValues = {"false", "true", "unknown"};

  /**
   * Built on first use and shared by every parser whose operators were never set.
   */
  private static SelectorOperator[] defaultOperators;
  /**
   * Null until getOperators fills it with the default or setOperators assigns it.
   */
  private SelectorOperator[] operators;

  private static SelectorOperator[] createDefaultOperators()
  {
    if (defaultOperators == null)
    {
      // Order is precedence. parse tries each entry against all tokens before moving on to the
      // next entry, so earlier entries split an expression first and sit nearer the root of the
      // tree. The constant, number, literal and name matchers at the end only see token lists in
      // which no earlier entry matched.
      defaultOperators = new SelectorOperator[]{new AndParser("OR"),
                                                new OrParser("AND"),
                                                new NotParser("NOT"),
                                                new EqualsParser("=="),
                                                new NumericAddParser(">"),
                                                new GreaterOrEqualOperator(">="),
                                                new NumericSubtractParser("<"),
                                                new LessOrEqualOperator("<="),
                                                new NotEqualsParser("<>"),
                                                new FunctionFactory("="),
                                                new NumericMultiplyParser("^"),
                                                new NumericOperatorParser("+"),
                                                new NumericOperator("-"),
                                                new BinaryOperator2("/"),
                                                new MultiplyOperator("*"),
                                                new DelimitedExpression("(", ")"),
                                                new ConstantMatcher("true", true, 1),
                                                new ConstantMatcher("false", true, 0),
                                                new NumberToken(),
                                                new QuotedLiteralParser(),
                                                new VariableParser()};
    }

    return defaultOperators;
  }

  public Expression parse(CharString data) throws CompilationException
  {
    return parse(tokenize(data));
  }

  protected SelectorOperator[] getOperators()
  {
    if (operators == null)
    {
      operators = createDefaultOperators();
    }
    return operators;
  }

  /**
   * Affects this instance only, and the array order acts as precedence. Passing null makes
   * getOperators fall back to the shared default.
   */
  protected void setOperators(SelectorOperator[] selectors)
  {
    operators = selectors;
  }

  public Expression parse(List args) throws CompilationException
  {
    // An empty list gives a VoidExpression, which is what an operator receives for a side with no
    // tokens.
    if (args.size() == 0)
    {
      return new VoidExpression();
    }

    SelectorOperator[] operatorList = getOperators();

    // Operators form the outer loop and tokens the inner one, so the leftmost token of the
    // earliest matching operator wins. With a single operator, 1 - 2 - 3 splits at the first '-'
    // into [1] and [2, -, 3].
    for (int i = 0; i < operatorList.length; i++)
    {
      for (int j = 0; j < args.size(); j++)
      {
        if (operatorList[i].matchesToken((CharString)args.get(j)))
        {
          // before and after are subList views of args, not copies, so args must not be
          // structurally changed while they are in use.
          List before = args.subList(0, j);
          List after = args.subList(j + 1, args.size());

          //operators that work on the raw token lists may decline by returning null

          if (operatorList[i] instanceof ComplexOperatorParser)
          {
            // When this returns null, control falls through to the ordinary path below with the
            // same token and split.
            Expression result =
                ((ComplexOperatorParser)operatorList[i]).parse(this, (CharString)args.get(j),
                before, after);

            if (result != null)
            {
              return result;
            }
          }

          // Both sides are parsed fully before apply, and a CompilationException from either side
          // ends the whole parse.
          return operatorList[i]
              .apply(this, (CharString)args.get(j), parse(before), parse(after));
        }
      }
    }

    // Reached only when no operator matches any token in the list.
    throw new CompilationException("Unparsable block of code: " + args);
  }

  /**
   * Returns tokens as slices of data in source order. Whitespace separates tokens and is never
   * part of one, except inside a literal or a parenthesized group.
   */
  public List tokenize(CharString data) throws CompilationException
  {
    // offset and length must describe a range inside the backing array before any character is
    // read.
    if (data.offset < 0 || data.offset + data.length > data.data.length || data.length < 0)
    {
      throw new InternalError("Corrupt string: " + data.offset + ", " + data.length + ", "
          + new String(data.data));
    }

    List list = new ArrayList();

    int start = 0;
    int end = data.getLength();
    // firstChar is only reassigned while start < end, so input that is empty or all whitespace
    // reaches start == end and returns an empty list.
    char firstChar = ' ';

    //each pass skips whitespace and reads one token
    while (true)
    {
      if (start < end && ((firstChar = data.charAt(start)) == ' ' || firstChar == '\n'
        || firstChar == '\t' || firstChar == '\r'))
      {
        start++;
        continue;
      }

      if (start == end)
      {
        return finishTokens(list);
      }

      int current = start;
      // Double-quoted literal: it runs to the next '"' with no escape character, and the token
      // keeps both quotes.
      if (firstChar == '"')
      {
        current++;

        while (true)
        {
          if (current == end)
          {
            throw new CompilationException("Unterminated literal");
          }

          if (data.charAt(current) == '"')
          {
            break;
          }

          current++;
        }

        current++;

        list.add(data.slice(start, current));
        start = current;
      }
      else if (firstChar == '\'')
      {
        // Single-quoted literal: a doubled quote stays inside it, so 'it''s' is one token, and a
        // lone quote ends it.
        while (true)
        {
          current++;

          if (current == end)
          {
            throw new CompilationException("Unterminated literal");
          }

          if (data.charAt(current) == '\'')
          {
            if (current < end - 1 && data.charAt(current + 1) == '\'')
            {
              current++;
              continue;
            }
            current++;
            break;

          }
        }

        list.add(data.slice(start, current));
        start = current;

      }
      else if (firstChar == '(')
      {
        // level counts nesting, so "(a*(b+c))" becomes one token with its parentheses; the inside
        // is not tokenized here.
        int level = 1;

        while (true)
        {
          current++;

          if (current == end)
          {
            throw new CompilationException("Unterminated subcontext, missing ')'");
          }

          if (data.charAt(current) == '(')
          {
            level++;
            continue;
          }

          if (data.charAt(current) == ')')
          {
            if (level-- == 1)
            {
              current++;

              break;
            }
          }
        }

        list.add(data.slice(start, current));
        start = current;
      }
      else if (Character.isJavaIdentifierPart(firstChar) || data.charAt(current) == '.')
      {
        // Reads letters, digits, '_', '$' and '.' as one token, so "a.b1" and "3.25" stay whole,
        // and "2.5E-3" stays whole through the exponent check below.
        while (true)
        {
          current++;

          if (current == end)
          {
            break;
          }

          char thisChar = data.charAt(current);

          if (Character.isJavaIdentifierPart(thisChar) || thisChar == '.')
          {
            continue;
          }

          if (thisChar == '-')
          {
            if (data.charAt(current - 1) == 'E' || data.charAt(current - 1) == 'e')
            {
              //an exponent sign only continues the token if digits with at most one decimal point
              //precede the E, so "size-1" splits at the '-'
              boolean ok = current - 1 > start;
              boolean decimalFound = false;

              for (int i = start; i < current - 1; i++)
              {
                if (Character.isDigit(data.charAt(i)))
                {
                  continue;
                }
                else if (data.charAt(i) == '.')
                {
                  if (!decimalFound)
                  {
                    decimalFound = true;
                  }
                  else
                  {
                    ok = false;
                    break;
                  }
                }
                else
                {
                  ok = false;
                  break;
                }
              }

              if (ok)
              {
                continue;
              }
            }
          }

          // Any other character ends the token and is read on the next pass.
          break;
        }

        list.add(data.slice(start, current));
        start = current;

      }
      else if (firstChar == '<')
      {
        // "<=" and "<>" are tried before a lone "<"; start has already moved past the characters
        // taken.
        current++;

        start = current;
        if (current < end && data.charAt(current) == '=')
        {
          current++;
          start = current;
          list.add(data.slice(current - 2, current));
        }
        else if (current < end && data.charAt(current) == '>')
        {
          current++;
          start = current;
          list.add(data.slice(current - 2, current));
        }
        else
        {
          list.add(data.slice(current - 1, current));
        }
      }
      else if (firstChar == '!')
      {
        // Produces "!=" when '=' follows, otherwise a lone "!".
        current++;

        start = current;
        if (current < end && data.charAt(current) == '=')
        {
          current++;
          start = current;
          list.add(data.slice(current - 2, current));
        }
        else
        {
          list.add(data.slice(current - 1, current));
        }
      }
      else if (firstChar == '>')
      {
        // Produces ">=" when '=' follows, otherwise a lone ">".
        current++;

        start = current;
        if (current < end && data.charAt(current) == '=')
        {
          current++;
          start = current;
          list.add(data.slice(current - 2, current));
        }
        else
        {
          list.add(data.slice(current - 1, current));
        }
      }
      else if (firstChar == '=')
      {
        // Produces "==" when '=' follows, otherwise a lone "=".
        current++;

        start = current;
        if (current < end && data.charAt(current) == '=')
        {
          current++;
          start = current;
          list.add(data.slice(current - 2, current));
        }
        else
        {
          list.add(data.slice(current - 1, current));
        }
      }

      else if (firstChar == '+')
      {
        // A sign at the very start, or right after one of the listed operators, is joined to the
        // name or number that follows it, so "3*+2" gives 3, *, +2.
        CharString lastToken = list.size() == 0 ? new CharString("*") : (CharString)list.get(list
            .size() - 1);

        if (lastToken.equalsString("^") || lastToken.equalsString("*") || lastToken.equalsString("-")
          || lastToken.equalsString("/") || lastToken.equalsString("+") || lastToken.equalsString("=")
          || lastToken.equalsString(">=") || lastToken.equalsString("<>")
          || lastToken.equalsString("<=") || lastToken.equalsString("<")
          || lastToken.equalsString(">"))
        {
          while (true)
          {
            current++;

            if (current == end
              || !(Character.isJavaIdentifierPart(data.charAt(current)) || data.charAt(current) == '.'))
            {
              break;
            }
          }

          list.add(data.slice(start, current));
          start = current;
        }
        else
        {
          current++;

          start = current;
          list.add(data.slice(current - 1, current));
        }
      }
      else if (firstChar == '*')
      {
        // '*', '/' and '^' are always one-character tokens.
        current++;

        start = current;
        list.add(data.slice(current - 1, current));
      }
      else if (firstChar == '/')
      {
        current++;

        start = current;
        list.add(data.slice(current - 1, current));
      }
      else if (firstChar == '^')
      {
        current++;

        start = current;
        list.add(data.slice(current - 1, current));
      }
      else if (firstChar == '-')
      {
        // Follows the same rule as '+': "2^-1" gives 2, ^, -1, while "a-1" gives a, -, 1 because
        // "a" is not one of the listed operators.
        CharString lastToken = list.size() == 0 ? new CharString("*") : (CharString)list.get(list
            .size() - 1);

        if (lastToken.equalsString("^") || lastToken.equalsString("*") || lastToken.equalsString("-")
          || lastToken.equalsString("/") || lastToken.equalsString("+") || lastToken.equalsString("=")
          || lastToken.equalsString(">=") || lastToken.equalsString("<>")
          || lastToken.equalsString("<=") || lastToken.equalsString("<")
          || lastToken.equalsString(">"))
        {
          // Stops at the first character that cannot belong to a name, so "- 2" with a space stays
          // a lone "-".
          while (true)
          {
            current++;

            if (current == end || (!(Character.isJavaIdentifierPart(data.charAt(current)) || data
                .charAt(current) == '.')))
            {
              break;
            }
          }

          list.add(data.slice(start, current));
          start = current;
        }
        else
        {
          current++;

          start = current;
          list.add(data.slice(current - 1, current));
        }
      }
      else
      {
        // Any other character, such as ',' or a stray ')', becomes a one-character token.
        current++;

        start = current;
        list.add(data.slice(current - 1, current));
      }
    }
  }

  /**
   * Returns the list unchanged. tokenize passes its result through here, so an overriding method
   * can rewrite the tokens before they are parsed.
   */
  protected List finishTokens(List tokens) throws CompilationException
  {
    return tokens;
  }

  /**
   * Returns the index of the first token at or after offset that equals token, ignoring case, and
   * skips everything from a "(" token to its matching ")". With no match it returns -1, or throws
   * when fail is set. An unmatched "(" always throws, because the inner search runs with fail set
   * to true.
   */
  public int indexOfToken(CharString token, List tokens, int offset, boolean fail)
      throws CompilationException
  {
    for (; offset < tokens.size(); offset++)
    {
      CharString current = (CharString)tokens.get(offset);

      if (current.equalsIgnoreCase(token))
      {
        return offset;
      }

      if (current.equalsIgnoreCase("("))
      {
        //the loop increment then steps past the closing parenthesis
        offset = indexOfToken(new CharString(")"), tokens, offset + 1, true);
      }
    }

    if (fail)
    {
      throw new CompilationException("Expected '" + token + "'");
    }

    return -1;
  }

  /**
   * Always false here, so no name counts as a function unless this is overridden.
   */
  public boolean isFunction(CharString name)
  {
    return false;
  }
}
