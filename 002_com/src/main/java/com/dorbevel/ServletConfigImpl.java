/*
 * ServletConfig that takes init parameter and context handling from InitParameterHolder and adds
 * the servlet name, kept as a ByteString and converted to String on each call.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

class ServletConfigImpl extends InitParameterHolder implements ServletConfig
{

  ByteString servletName;

  public ServletConfigImpl(ServletContext context, Properties properties, ByteString servletName)
  {
    super(context, properties);
    this.servletName=servletName;
  }

  public String getServletName()
  {
    return servletName.toString();
  }

}
