/*
 * ServletConfig whose servlet name is a ByteString fixed at construction, with the context and
 * init parameters answered by ServletConfigBase.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

class NamedServletConfig extends ServletConfigBase implements ServletConfig {

  ByteString servletName;

  /**
   * Converts the stored name to a String on every call.
   */
  public String getServletName() {
    return servletName.toString();
  }

  public NamedServletConfig(ServletContext servletContext, Properties initParameters, ByteString servletName) {
    super(servletContext, initParameters);

    this.servletName = servletName;
  }
}
