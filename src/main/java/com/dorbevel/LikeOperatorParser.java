/*
 * Parses like and not-like into a StringPatternCondition over a string expression and a literal
 * pattern, with an optional escape clause. Only createExpression is usable; build always throws.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.List;

public class LikeOperatorParser
  implements OperatorFactory
{
  protected CharString keyword;
  protected CharString notKeyword;

  public boolean matches(CharString op)
  {
    boolean result = false;

    if ((op.equalsIgnoreCase(this.keyword)) || ((this.notKeyword != null) && (this.notKeyword.equalsIgnoreCase(op))))
    {
      result = true;
    }
    return result;
  }

  public Marker4 createExpression(ExpressionParser parser, CharString op, List leftTokens, List rightTokens)
    throws CompilationException
  {
    boolean negated = false;
    // The not form applies only when a notKeyword was configured and op matches it, ignoring case.
    if ((this.notKeyword != null) && (this.notKeyword.equalsIgnoreCase(op))) {
      negated = true;
    }

    Marker4 leftSide = parser.parse(leftTokens);

    if (rightTokens.isEmpty()) {
      throw new CompilationException("Expected string literal to follow 'like'");
    }

    // Only the first right token is the pattern. The tokens after it are inspected only for an
    // escape clause.
    Marker4 rightSide = parser.parse((CharString)rightTokens.get(0));

    char escape = '\\';
    int currentPos;
    // The optional clause is pattern, escape, 'c'. For example, '50!%' escape '!' sets escape to
    // '!', while a missing definition or a wider one such as 'ab' throws.
    if ((rightTokens.size() >= 2) && (((CharString)rightTokens.get(1)).equalsIgnoreCase("escape")))
    {
      currentPos = 2;
      if (rightTokens.size() == currentPos) {
        throw new CompilationException("expected escape character definition");
      }

      CharString cs = (CharString)rightTokens.get(currentPos);
      // The definition must be exactly three characters: a quote, the escape character and a
      // quote.
      if ((cs.length != 3) || (cs.charAt(0) != '\'') || (cs.charAt(2) != '\'')) {
        throw new CompilationException(new StringBuffer().append("Expected escape character definition, not '").append(cs).append('\'').toString());
      }

      escape = cs.charAt(1);
    }

    // Type checks come after escape parsing, so a bad escape clause is reported first.
    if (!(leftSide instanceof NameResolver)) {
      throw new CompilationException(new StringBuffer().append("Expected string expression for the left side of like expression, not '").append(leftSide).append('\'').toString());
    }

    if (!(rightSide instanceof ConstantString)) {
      throw new CompilationException(new StringBuffer().append("Expected literal string expression for the right side of like expression, not '").append(rightSide).append('\'').toString());
    }

    // The pattern constant is resolved with no variables, and '_' and '%' are passed as the
    // wildcard characters along with the escape character.
    return new StringPatternCondition((NameResolver)leftSide, new CharString(((ConstantString)rightSide).resolveName(null)), '_', '%', escape, negated);
  }

  public Marker4 build(ExpressionParser parser, CharString op, Marker4 r1, Marker4 r2)
    throws CompilationException
  {
    throw new InternalError("Should call the complex version of this parser");
  }

  public LikeOperatorParser(String op, String notOp) {
    this.keyword = new CharString(op);
    this.notKeyword = (notOp == null ? null : new CharString(notOp));
  }
}
