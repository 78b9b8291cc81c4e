/*
 * Serves one static file of a web application for serve, forward and include, first running any
 * filter mappings that match its resource path. runFilters picks the matching entries and calls
 * the first filter with a chain of FilterChainImpl links for the rest. It then returns true so the
 * caller does not serve the file itself. With no match, the file goes to webApp.serveStaticFile
 * when both request and response are the server's own types, and to serveStaticFileSimple
 * otherwise. Chain links are borrowed from, and returned to, a pool held on the request.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Dispatches to a static file, running the matching filters first.
 */

public class FileRequestDispatcher
  implements RequestDispatcher
{
  WebAppContext webApp;
  File file;
  public ByteString resourcePath;
  ByteString contentType;
  CacheFile handler;
  String encoding;

  /**
   * Filters are resolved lazily through webApp.getFilter and fetched again after resetState when
   * source tracking finds the holder out of date.
   */
  private final boolean runFilters (ServletRequest request, ServletResponse response, FilterEntry [] filters, boolean include)
    throws ServletException, IOException
  {
    if (filters == null)
    {
      return false;
    }

    ByteString path = this.resourcePath;

    // A wrapped request falls back to the one on the current thread's sendQueue, so the current
    // thread must be an ApplicationServerThread.
    DorbevelHttpServletRequest req = (request instanceof DorbevelHttpServletRequest)
      ? (DorbevelHttpServletRequest) request
      : ((ApplicationServerThread) Thread.currentThread ()).sendQueue.request;

    Filter filter = null;
    FilterChainImpl fchain = null;
    FilterChainImpl fa = null;
    FilterEntry fe = null;

    for (int p = 0; p < filters.length; p++)
    {
      try 
      {
        fe = filters[p];
	// An entry is skipped when pathBytes is set. It is also skipped unless nameBytes is null,
	// equals the path, or is a prefix of it with enabled false, and valueBytes is null or a
	// suffix. For example, nameBytes "/img/" with enabled false and valueBytes ".png" matches
	// "/img/a.png".
	if (!(
	      ((fe.nameBytes == null) 
	       || 
	       (path.startsWith (fe.nameBytes) && !fe.enabled) 
	       || 
	       path.equals (fe.nameBytes))
	    &&
	      ((fe.valueBytes == null) || path.endsWith (fe.valueBytes))
	    )
	||
	  (fe.pathBytes != null)
	)
	{
	  continue;
	}

	// The first match becomes the filter called directly; the second match starts fchain, and
	// later ones are appended after fa, which stays the tail.
	if (filter == null)
	{
	  filter = fe.filter;
	  if (filter == null)
	  {
	    fe.holder = this.webApp.getFilter (fe.descriptor);
	    filter = (fe.filter = fe.holder.filter);
	  }
	  if (this.webApp.sourceTracking && !fe.holder.isUpToDate ())
	  {
	    this.webApp.resetState ();
	    fe.holder = this.webApp.getFilter (fe.descriptor);
	    filter = (fe.filter = fe.holder.filter);
	  }
	}
	else if (fchain == null)
	{
	  /* chain links are taken from the request's pool when available */
	  if (req.filterChainPoolSize == 0)
	  {
	    fa = (fchain = new FilterChainImpl ());
	  }
	  else
	  {
	    fa = (fchain = req.filterChainPool [--req.filterChainPoolSize]);
	  }

	  if (fe.filter == null)
	  {
	    fe.holder = this.webApp.getFilter (fe.descriptor);
	    fe.filter = fe.holder.filter;
	  }
	  if (this.webApp.sourceTracking && !fe.holder.isUpToDate ())
	  {
	    this.webApp.resetState ();
	    fe.holder = this.webApp.getFilter (fe.descriptor);
	    fe.filter = fe.holder.filter;
	  }
	  fchain.filter = fe.filter;
	}
	else
	{
	  if (req.filterChainPoolSize == 0)
	  {
	    fa.next = new FilterChainImpl ();
	    fa = fa.next;
	  }
	  else
	  {
	    fa.next = req.filterChainPool [--req.filterChainPoolSize];
	    fa = fa.next;
	  }
	  if (fe.filter == null)
	  {
	    fe.holder = this.webApp.getFilter (fe.descriptor);
	    fe.filter = fe.holder.filter;
	  }
	  if (this.webApp.sourceTracking && !fe.holder.isUpToDate ())
	  {
	    this.webApp.resetState ();
	    fe.holder = this.webApp.getFilter (fe.descriptor);
	    fe.filter = fe.holder.filter;
	  }
	  fa.filter = fe.filter;
	}
      } 
      catch (InstantiationException e)
      {
	// An InstantiationException from getFilter surfaces as a ServletException.
	throw new ServletException (e.getMessage ());
      }
    }

    if (filter != null)
    {
      FileRequestDispatcher prev = req.currentDispatcher;
      try
      {
	req.currentDispatcher = this;
	req.dispatchInclude = include;
        if (fa != null)
	{
          // Ends the chain at the tail, because a pooled link keeps whatever next it had when it
          // was last returned.
          fa.next = null;
          filter.doFilter (request, response, fchain);
	}
	else
	{
	  // With a single matching filter no chain is built, and EndFilterChain.INSTANCE follows it.
	  filter.doFilter (request, response, EndFilterChain.INSTANCE);
	}
      }
      finally
      {
        // Restores the previous dispatcher for nested dispatches, then returns the links from
        // fchain to fa to the pool whether or not the filter threw.
        req.currentDispatcher = prev;
        /* hand the used chain links back to the request's pool */
        while (fchain != null)
	{
	  if (req.filterChainPoolSize == 0)
          {
	    if (req.filterChainPool == null)
	    {
	      // The pool starts at two slots and doubles when full; for example, a third link grows it
	      // from 2 to 4.
	      req.filterChainPool = new FilterChainImpl [2];
	    }
            req.filterChainPool [0] = fchain;
	    req.filterChainPoolSize = 1;
	  }
	  else
	  {
            if (req.filterChainPoolSize >= req.filterChainPool.length)
            {
	      FilterChainImpl [] srv = new FilterChainImpl [req.filterChainPool.length * 2];
	      System.arraycopy (req.filterChainPool, 0, srv, 0, req.filterChainPool.length);
	      req.filterChainPool = srv;
	    }
	    req.filterChainPool [req.filterChainPoolSize++] = fchain;
	  }
	  if (fchain == fa)
	  {
	    break;
	  }
	  fchain = fchain.next;
        }
      }
      return true;
    }
    return false;
  }

  public String toString ()
  {
    return "File: "+file;
  }

  public void include (ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    // When no filter ran, the file is served with the include flag set to true.
    FilterEntry [] filters = this.webApp.filterMappings;
    if (filters == null || !runFilters (request, response, filters, true))
    {
      if ((request instanceof DorbevelHttpServletRequest) && (response instanceof DorbevelHttpServletResponse))
      {
        this.webApp.serveStaticFile (request, response, this.file, this.resourcePath, true, this.handler);
      }
      else
      {
	this.webApp.serveStaticFileSimple (request, response, this.file, this.resourcePath, true, this.handler);
      }
    }
  }

  public void serve (ServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // The session is created before any filter or file output.
    if (this.webApp.useSessionCookie)
    {
      ((HttpServletRequest) request).getSession (true);
    }

    FilterEntry [] filters = this.webApp.filterMappings;
    if (filters == null || !runFilters (request, response, filters, false))
    {
      if ((request instanceof DorbevelHttpServletRequest) && (response instanceof DorbevelHttpServletResponse))
      {
        ((DorbevelHttpServletResponse) response).contentTypeBytes = this.contentType;
	((DorbevelHttpServletResponse) response).contentType = this.encoding;
	this.webApp.serveStaticFile (request, response, this.file, this.resourcePath, false, this.handler);
	return;
      }

      if (this.contentType != null)
      {
	response.setContentType (this.contentType.toString ());
      }

      this.webApp.serveStaticFileSimple (request, response, this.file, this.resourcePath, false, this.handler);
    }
  }

  public void forward (ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    HttpServletResponse resp = null;
    try
    {
      resp = (HttpServletResponse) response;
    }
    catch (ClassCastException e)
    {
      throw new ServletException ("This resource only accepts HttpServletResponse instances");
    }

    // Forwarding after the response is committed is refused.
    if (resp.isCommitted ())
    {
      throw new IllegalStateException ("Response has already been committed");
    }
    else
    {
      // Content-Location is the resource path; prefixBytes is prepended only when the header is
      // set on a foreign response.
      if (resp instanceof DorbevelHttpServletResponse)
      {
        ((DorbevelHttpServletResponse) resp).contentLocation = this.resourcePath;
      }
      else if (this.webApp.prefixBytes != null)
      {
	resp.setHeader ("Content-Location", this.webApp.prefixBytes+this.resourcePath.toString ());
      }
      else
      {
	resp.setHeader ("Content-Location", this.resourcePath.toString ());
      }
    }

    serve (request, resp);
  }

  public FileRequestDispatcher (WebAppContext webApp, File file, ByteString resourcePath, ByteString contentType, String encoding, CacheFile handler)
  {
    this.webApp = webApp;
    this.file = file;
    this.resourcePath = resourcePath;
    this.contentType = contentType;
    this.handler = handler;
    this.encoding = encoding;
  }
}
