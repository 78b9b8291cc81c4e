/*
 * Represents a positional query parameter tied to a CMP field. It renders as "?" and registers its
 * index with the parser, and it takes its type from the field's type.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class ParameterExpression2 extends SplayNode implements SiteOwner {

  public CmpField getSiteResource() {
    return attribute;
  }

  public int getType() {
    return classType(attribute.getFieldType());
  }

  public int getParamIndex() {
    return paramIndex;
  }

  private int paramIndex;
  private CmpField attribute;

  public void appendTo(
    EjbQueryParser parser,
    StringBuffer out,
    boolean paranthesize)
    throws CompilationException {
    // Each rendering registers the index, so the order of appendTo calls sets the order in which
    // parameter indices are recorded.
    out.append("?");

    if (parser != null)
      parser.addOrderIndex(paramIndex);
  }

  public JoinNode getServerContext() {
    return new JoinNode(paramIndex, attribute);
  }

  public ParameterExpression2(CharString text, int paramIndex, CmpField attr) {
    super(text, -1);
    this.paramIndex = paramIndex;
    this.attribute = attr;
  }

}
