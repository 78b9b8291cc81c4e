/*
 * Parses the in and not-in operators into a NameMatchPredicate. The left tokens must parse to a
 * string expression, and the first right token must be a parenthesized group of comma-separated
 * string literals. Parsing goes through createExpression; the two-operand build path always
 * throws.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InOperatorParser
  implements OperatorFactory
{
  private CharString keyword;
  private CharString notKeyword;

  public boolean matches(CharString op)
  {
    boolean result = false;

    // Matching ignores case. The negated form is optional and is not checked when notKeyword is
    // null.
    if ((this.keyword.equalsIgnoreCase(op)) || ((this.notKeyword != null) && (this.notKeyword.equalsIgnoreCase(op))))
    {
      result = true;
    }
    return result;
  }

  public Marker4 createExpression(ExpressionParser parser, CharString op, List leftTokens, List rightTokens)
    throws CompilationException
  {
    boolean not = op.equalsIgnoreCase(this.notKeyword);
    Marker4 left = parser.parse(leftTokens);
    if (!(left instanceof NameResolver))
    {
      throw new CompilationException("Expected a string expression for the left side of 'in'");
    }

    if (rightTokens.isEmpty())
    {
      throw new CompilationException("Expected '(' to follow 'in'");
    }
    CharString next = (CharString)rightTokens.get(0);
    if (!next.startsWith("("))
    {
      throw new CompilationException("Expected '(' to follow 'in'");
    }

    // Strips the first and last characters of the group token, so "('a', 'b')" becomes "'a', 'b'",
    // which is then tokenized again.
    List rightSide = parser.tokenize(next.substring(1, next.length() - 1));

    Iterator iterator = rightSide.iterator();

    List stringExpressions = new ArrayList();

    if (!iterator.hasNext())
    {
      throw new CompilationException("Expected string literal to follow '(' in 'in'");
    }

    // Alternates literal and separator: each literal must be quoted, a comma continues, and a ')'
    // or the end of the tokens stops. For example, 'a' , 'b' yields two literals.
    while (iterator.hasNext())
    {
      next = (CharString)iterator.next();
      if ((!next.startsWith("'")) || (!next.endsWith("'")))
      {
        throw new CompilationException(new StringBuffer().append("Expected string literal to follow in 'in' expression, not: '").append(next).append('\'').toString());
      }

      stringExpressions.add(StringLiteralParser.parseStringLiteral(next));

      if (!iterator.hasNext()) {
        break;
      }
      next = (CharString)iterator.next();

      if (next.contentEquals(","))
        continue;
      if (!next.contentEquals(")"))
      {
        throw new CompilationException("Expected ',' or ')' to follow in 'in' expression");
      }

      break;
    }

    // The array copy requires each parsed literal to be a NameResolver.
    NameResolver[] array = 
      (NameResolver[])stringExpressions.toArray(new NameResolver[stringExpressions.size()]);

    return new NameMatchPredicate((NameResolver)left, array, not);
  }

  /**
   * Always throws, because this operator needs the raw token lists that createExpression receives,
   * not prebuilt operands.
   */
  public Marker4 build(ExpressionParser parser, CharString op, Marker4 r1, Marker4 r2) throws CompilationException
  {
    throw new InternalError("Should not be called, complex");
  }

  public InOperatorParser(String op, String notOp) {
    this.keyword = new CharString(op);
    this.notKeyword = (notOp == null ? null : new CharString(notOp));
  }
}
