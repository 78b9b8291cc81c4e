/*
 * Message selector grammar on top of ExpressionParser. It installs one fixed operator table and
 * rewrites token lists so that multi-word operators become single tokens. The words are compared
 * case-insensitively, so 'NOT IN' and 'not in' merge alike. filterTokens produces 'not in', 'not
 * like', 'not between', 'is null' and 'is not null', and rewriteBetween joins a BETWEEN's
 * lower-bound tokens into one token and drops its AND.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.List;

/**
 * Parser for message selectors
 *
 */

public class SelectorGrammar extends ExpressionParser
{
  /**
   * Two-word spellings such as 'not between' and 'is not null' can only match because filterTokens
   * merges them into single tokens. true and false map to 1 and 0, and 1 is the value
   * MessageSelector treats as a match.
   */
  private final static OperatorSpec[] operators2 = {
    new OrOperator ("or"),
    new AndOperator ("and"),
    new NotOperator ("not"),
    new BetweenExpressionRule ("between", "not between"),
    new NullTestRule ("is null", "is not null"),
    new InOperatorParser ("in", "not in"),
    new LikeOperatorParser ("like", "not like"),

    new EqualsOperator ("="),
    new GreaterThanOperator (">"),
    new GreaterOrEqualOperator (">="),
    new NumericOperator1 ("<"),
    new NumericOperator2 ("<="),
    new NotEqualOperator ("<>"),
    new NumericOperator4 ("+"),
    new NumericOperator5 ("-"),
    new NumericOperator7 ("*"),
    new NumericOperator6 ("/"),
    new NumericOperator3 ("^"),
    new DelimitedOperator ("(", ")"),

    new ParameterReference ("true", true, 1),
    new ParameterReference ("false", true, 0),

    new ConstantParser (),
    new UnaryMinusParser (),
    new StringLiteralParser (),
    new IdentifierParser (),
  };

  /**
   * Example: [x, between, 1, +, 2, and, 5] with index 1 and the 'and' found at 5. Tokens 2..4
   * become one token '1 + 2', and after the 'and' is removed the list is [x, between, '1 + 2', 5].
   */
  protected void rewriteBetween (List list, CharString element, int index)
      throws CompilationException
  {
    int endIndex = this.indexOfToken (new CharString ("and"), list, index + 1, true);

    if (endIndex > index + 2) {
      int start = ((CharString) list.get (index+1)).offset;
      int end   = ((CharString) list.get (endIndex-1)).getEndOffset ();

      // The new token covers the source text from the first bound token to the end of the last,
      // including the text between them.
      CharString token = new CharString (element.data, start, end - start);

      list.set (index + 1, token);

      // Each removal shifts the next token into index+2, so the same slot is removed
      // endIndex-index-2 times.
      for (int i=index+2; i<endIndex; i++)
        list.remove (index+2);
    }

    // An 'and' straight after 'between' means the lower bound is missing. When the bound is a
    // single token, nothing is merged and only the 'and' is removed.
    if (endIndex == index + 1) {
      throw new CompilationException ("Expected numeric expression to follow 'between'");
    }

    // remove the 'and'
    list.remove(index+2);
  }

  protected List filterTokens (List source)
      throws CompilationException
  {
    for (int i=0; i<source.size(); i++) {
      CharString element = (CharString) source.get (i);

      if (element.equalsIgnoreCase ("between")) {
        this.rewriteBetween (source, element, i);
      }
      else if (element.equalsIgnoreCase ("not")) {
        // Size checks let a trailing 'not' or 'is' stay as it is.
        if (source.size() > i+1) {
          CharString next = (CharString) source.get (i+1);

          if (next.equalsIgnoreCase ("in")) {
            source.remove(i+1);
            source.set (i, new CharString ("not in"));
          }
          else if (next.equalsIgnoreCase ("between")) {
            source.remove (i+1);
            source.set (i, new CharString ("not between"));

            // element is still the original 'not' token; the merged bound is cut from its data
            // array. The bound begins at i+1, as for plain between.
            this.rewriteBetween (source, element, i);
          }
          else if (next.equalsIgnoreCase ("like")) {
            source.remove(i+1);
            source.set (i, new CharString ("not like"));
          }
        }
      }
      else if (element.equalsIgnoreCase ("is")) {
        if (source.size() > i+1) {
          if (((CharString) source.get (i+1)).equalsIgnoreCase ("null")) {
            source.remove(i+1);
            source.set(i, new CharString ("is null"));
          }
          else if (source.size() > i+2 && ((CharString) source.get (i+1)).equalsIgnoreCase ("not") && ((CharString) source.get (i+2)).equalsIgnoreCase ("null")) {
            source.remove (i+2);
            source.remove (i+1);
            source.set(i, new CharString ("is not null"));
          }
        }
      }
    }

    return source;
  }

  public boolean isFunction (CharString string)
  {
    // null, is, between and escape, in any case, count as function words; every other token does
    // not.
    if (string.equalsIgnoreCase ("null") ||
        string.equalsIgnoreCase ("is") ||
        string.equalsIgnoreCase ("between") ||
        string.equalsIgnoreCase ("escape"))

      return true;

    return false;
  }


  public SelectorGrammar()
  {
    // Every instance installs the same shared static operator table.
    this.setOperators (operators2);
  }
}
