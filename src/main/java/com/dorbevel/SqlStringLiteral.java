/*
 * Represents a string literal in a parsed query and writes it as a single-quoted SQL literal.
 */
package com.dorbevel;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.util.CharString;

public class SqlStringLiteral
  extends QueryNode
{
  private CharString value;
  
  public void appendTo(EjbQlParser parser, StringBuffer buffer, boolean approximate)
    throws CompilationException
  {
    buffer.append('\'');
    
    // Embedded quotes are doubled per SQL rules, so the value it's is written as 'it''s'. Values
    // without a quote are appended as they are.
    if (this.value.indexOf('\'') >= 0) {
      buffer.append(StringUtils.replaceChar(this.value.toString(), '\'', "''"));
    } else {
      buffer.append(this.value);
    }
    buffer.append('\'');
  }
  
  public int getType()
  {
    return 2;
  }
  
  public SqlStringLiteral(CharString text, CharString value)
  {
    super(text, -1);
    
    this.value = value;
  }
}
