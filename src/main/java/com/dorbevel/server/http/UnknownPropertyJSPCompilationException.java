/*
 * A subtype of JSPCompilationException that adds no state or behavior; both constructors pass
 * their arguments unchanged to the parent.
 */
package com.dorbevel.server.http;

import com.dorbevel.JspPageCompiler;

public class UnknownPropertyJSPCompilationException
  extends JSPCompilationException
{
  public UnknownPropertyJSPCompilationException(String message, JspPageCompiler compiler, int jspLine)
  {
    super(message, compiler, jspLine);
  }
  public UnknownPropertyJSPCompilationException()
  {
    super();
  }
}
