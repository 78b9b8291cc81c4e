/*
 * Response wrapper that routes everything written to the response into a JSP writer.
 * getOutputStream lazily wraps that writer in a JspWriterStream, and getWriter lazily builds a
 * PrintWriter over that same stream. Both paths therefore end in the one JspWriter, and each
 * object is created at most once per wrapper.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

public class JspResponseWrapper
  extends HttpServletResponseWrapper
{
  /**
   * This is a wrapper written in order to make JspWriters look like
   * OutputStreams
   */
  protected JspWriter      jspWriter;
  protected JspWriterStream servletOutputStream;
  public PrintWriter writer;

  public PrintWriter getWriter()
                 throws IOException
  {
    if (writer == null)
    {
      // The response's character encoding is used when one is set; otherwise the PrintWriter
      // encodes with the platform default.
      if (getResponse().getCharacterEncoding() != null)
      {
        writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getResponse().getCharacterEncoding()));
      }
      else
      {
        writer = new PrintWriter(getOutputStream());
      }
    }
    return writer;
  }

  public JspResponseWrapper ( HttpServletResponse response , JspWriter jspWriter )
  {
    super( response );
    this.jspWriter = jspWriter;
  }

  public ServletOutputStream getOutputStream()
  {
    if( servletOutputStream == null ) {
      servletOutputStream = new JspWriterStream( jspWriter );
    }
    return servletOutputStream;
  }

}
