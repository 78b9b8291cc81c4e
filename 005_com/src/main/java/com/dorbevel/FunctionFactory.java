/*
 * Selector operator matched by exact string equality with its configured token; apply ignores the
 * parser and token and builds a NumericStoreNode, casting left and right so that other operand
 * types throw ClassCastException.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class FunctionFactory implements SelectorOperator {
  private String name;

  public boolean matchesToken(CharString item)
  {
    return item.equalsString(this.name);
  }

  public Expression apply(ExpressionParser parser, CharString item, Expression left, Expression right) throws CompilationException {
    return new NumericStoreNode((DoubleValueSetter)left, (DoubleValueProvider) right);
  }


  public FunctionFactory(String name)
  {
    this.name = name;
  }
}
