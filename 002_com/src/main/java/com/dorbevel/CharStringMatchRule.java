/*
 * Operator-table rule that recognizes an operator token by comparing it with a fixed pattern,
 * either as a substring or as an exact match. For each operator it creates a FixedValue from the
 * configured kind.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class CharStringMatchRule implements SelectorOperatorTable {
  private String pattern;
  private boolean contains;
  private int kind;

  /**
   * The parser, operator and operands are not used, so the result depends only on kind.
   */
  public Marker2 createExpression(ExpressionParser parser, CharString operator, Marker2 left, Marker2 right) throws CompilationException {
    return new FixedValue(kind);
  }


  public CharStringMatchRule(String pattern, boolean contains, int kind) {
    this.pattern = pattern;
    this.contains = contains;
    this.kind = kind;
  }


  public boolean isOperator(CharString operatorSymbol) {
    if (contains) {
      return operatorSymbol.containsString(pattern);
    } else {
      return operatorSymbol.equalsString(pattern);
    }
  }
}
