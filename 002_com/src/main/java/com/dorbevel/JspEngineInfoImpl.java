package com.dorbevel;

import javax.servlet.jsp.JspEngineInfo;

/**
 * Reports a fixed JSP specification version.
 */
public class JspEngineInfoImpl extends JspEngineInfo
{
  /**
   * Return the version of the Java Server Pages specification that this JSP
   * engine implements.
   */
  public String getSpecificationVersion()
  {
    // Constant value, not read from any configuration.
    return "1.1";
  }
}
