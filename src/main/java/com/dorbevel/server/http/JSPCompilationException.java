/*
 * Reports a JSP compilation failure together with the JspPageCompiler that was running and a
 * position in the page; IllegalRequestTimeAttributeException passes -1 for the position when no
 * location is known.
 */
package com.dorbevel.server.http;

import com.dorbevel.JspPageCompiler;

public class JSPCompilationException extends Exception
{

  public JspPageCompiler   compilation;
  public int           position;

  public JSPCompilationException(String message, JspPageCompiler compilation, int position)
  {
    super(message);

    this.compilation = compilation;
    this.position  = position;
  }

  /**
   * Leaves the message and compilation null and the position 0.
   */
  public JSPCompilationException()
  {
  }

  public JspPageCompiler getCompilation()
  {
    return compilation;
  }

  public int getPosition()
  {
    return position;
  }

}
