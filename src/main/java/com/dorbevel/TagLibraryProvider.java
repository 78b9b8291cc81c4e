/*
 * Single-method contract: implementations return a JspPageDirectives and may fail with
 * JSPCompilationException.
 */
package com.dorbevel;

import com.dorbevel.server.http.jsp.JSPCompilationException;

public interface TagLibraryProvider
{
  JspPageDirectives getLibrary() throws JSPCompilationException;
}
