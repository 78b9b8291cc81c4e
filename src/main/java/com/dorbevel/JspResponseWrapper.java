/*
 * Response wrapper that sends servlet output into a JspWriter instead of the wrapped response's
 * stream. getOutputStream creates one JspWriterOutputStream on first use and reuses it. getWriter
 * wraps that same stream in a PrintWriter once, using the response's character encoding when it is
 * set and the platform default otherwise.
 */
package com.dorbevel;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.jsp.JspWriter;

  public
 class JspResponseWrapper
 extends HttpServletResponseWrapper
 {
  protected JspWriter jspWriter;

  public PrintWriter writer;

  protected JspWriterOutputStream outputStream;

  public ServletOutputStream getOutputStream()
 {
  if (outputStream==null) outputStream = new JspWriterOutputStream(jspWriter);

  return outputStream;
 }

 public PrintWriter getWriter() throws IOException
 {
   if (writer==null)
   {
     if (getResponse().getCharacterEncoding()!=null)
		 writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getResponse().getCharacterEncoding()));
    else
     writer = new PrintWriter(getOutputStream());
   }
   return writer;
 }



  public JspResponseWrapper(HttpServletResponse resp, JspWriter w)
 {
  super(resp);
  jspWriter = w;
 }

 }
