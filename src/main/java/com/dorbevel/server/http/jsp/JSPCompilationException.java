/*
 * Checked exception for JSP page compilation errors. It carries the compiler and the place where
 * the error lies, given either as a numeric position or as a config fragment.
 */
package com.dorbevel.server.http.jsp;

import com.dorbevel.ConfigNode;
import com.dorbevel.JspPageCompiler;

public class JSPCompilationException
    extends Exception
{
  private JspPageCompiler compilation;
  private int position;
  private ConfigNode fragment;

  public JSPCompilationException(String message, JspPageCompiler compilation,
                                 int position) {
    super(message);
    this.compilation = compilation;
    this.position = position;
  }

  public JSPCompilationException(String message, JspPageCompiler compilation,
                                 ConfigNode fragment) {
    super(message);
    this.compilation = compilation;
    this.fragment = fragment;
    // -1 marks that the error is located by the fragment and not by a position.
    position = -1;
  }

  /**
   * Leaves every field unset, so the position here is 0 rather than -1.
   */
  public JSPCompilationException() {
  }
}
