/*
 * Holds a servlet context and a Properties set of init parameters, answering the ServletConfig
 * lookup methods; a null Properties is treated as having no parameters.
 */
package com.dorbevel;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletContext;

public class ServletConfigBase {
  ServletContext servletContext;
  Properties initParameters;

  public ServletContext getServletContext() {
    return servletContext;
  }

  public String getInitParameter(String key) {
    if (initParameters == null)
      return null;
      
    return initParameters.getProperty(key);
  }

  public Enumeration getInitParameterNames() {
    if (initParameters == null)
      return Collections.enumeration(Collections.EMPTY_LIST);

    // Enumerates only the keys held directly in the Properties table; default Properties entries,
    // which getProperty does consult, are not listed.
    return Collections.enumeration(initParameters.keySet());
  }

  public ServletConfigBase(ServletContext servletContext, Properties initParameters) {
    this.servletContext = servletContext;
    this.initParameters = initParameters;
  }
}
