/*
 * Subtype of the JSP compilation exception for errors about an unknown property. Each constructor
 * passes its arguments unchanged to the matching parent constructor, so the error is located the
 * same way, by position or by fragment.
 */
package com.dorbevel.server.http.jsp;

import com.dorbevel.ConfigNode;
import com.dorbevel.JspPageCompiler;

public class UnknownPropertyJSPCompilationException
    extends JSPCompilationException
{
  /**
   * No compiler or fragment is set, and the position stays 0.
   */
  public UnknownPropertyJSPCompilationException() {

  }

  public UnknownPropertyJSPCompilationException(String message,
                                                JspPageCompiler compilation,
                                                int position) {
    super(message,compilation,position);
  }

  public UnknownPropertyJSPCompilationException(String message,
                                                JspPageCompiler compilation,
                                                ConfigNode fragment) {
    super(message,compilation,fragment);
  }

  
}
