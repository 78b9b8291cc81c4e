/*
 * Serves one static file for a web application through the RequestDispatcher contract, running it
 * through the context's filters first when any match. forward checks the response, records the
 * resource path as Content-Location, then calls dispatch. dispatch and include both call
 * invokeFilters and fall back to the context's native or generic file-serving method when no
 * filter matched. invokeFilters builds a filter chain for the resource path from the context's
 * FilterHolder array, borrowing chain entries from a pool kept on the server's request object and
 * returning them afterwards. While the filters run, the request's currentDispatcher points at this
 * dispatcher and is restored when they finish.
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

/**
 * Holds what is needed to serve one file: the file, its path, its content type and encoding, and
 * the SegmentFileFilter settings passed on unchanged to the context's serve methods.
 */
class FileRequestDispatcher implements RequestDispatcher
{
  WebAppContext context;
  
  File file;
  ByteString contentType;
  SegmentFileFilter settings;
  String encoding;

  /**
   * Used both for matching filter prefix and suffix patterns and as the Content-Location value
   * that forward sets.
   */
  public ByteString resourcePath;

  public FileRequestDispatcher (WebAppContext context,
                                File file,
                                ByteString resourcePath,
                                ByteString contentType,
                                String encoding, 
                                SegmentFileFilter settings)
  {
    super ();
    this.context = context;
    this.file = file;
    this.resourcePath = resourcePath;
    this.contentType = contentType;
    this.settings = settings;
    this.encoding = encoding;
  }

  public String toString ()
  {
    return "File: " + file;
  }

  public void  include (javax.servlet.ServletRequest req,
                        javax.servlet.ServletResponse res)
    throws ServletException, java.io.IOException
  {
    // When any filter matches, the filters take over and the file is not served here. The true
    // flag marks this as an include for both invokeFilters and the serve methods, and unlike
    // dispatch the content type and encoding are left alone.
    FilterHolder[] filters = context.filterHolders;
    
    if (filters == null ||
        !invokeFilters (req, res, filters, true))
    {
      // The native path is taken only when both request and response are the server's own classes,
      // so a server request paired with a wrapped response goes the generic way.
      if (req instanceof DorbevelHttpServletRequest &&
          res instanceof DorbevelHttpServletResponse)
      {
        context.serveFileNative ( req, res, file, resourcePath, true, settings );
      }
      else
      {
        context.serveFileGeneric ( req, res, file, resourcePath, true, settings );
      }
    }
  }

  public void  dispatch (javax.servlet.ServletRequest req,
                         javax.servlet.http.HttpServletResponse res)
    throws javax.servlet.ServletException, java.io.IOException
  {
    // The request is cast to HttpServletRequest only when createSessionOnDispatch is set, so in
    // that case a non-HTTP request fails with ClassCastException.
    if (context.createSessionOnDispatch == true)
    {
      // create a session if not present
      ( ( HttpServletRequest ) req ).getSession (true);
    }

    FilterHolder[] filters = context.filterHolders;
    
    if (filters == null ||
        !invokeFilters (req, res, filters, false))
    {
      // Content type and encoding are written straight into the server response's fields, even
      // when this dispatcher holds null for them.
      if (req instanceof DorbevelHttpServletRequest &&
          res instanceof DorbevelHttpServletResponse)
      {
        ( (DorbevelHttpServletResponse) res ).contentType = contentType;
        ( (DorbevelHttpServletResponse) res ).characterEncoding = encoding;
        
        // the server's own request and response classes
        context.serveFileNative ( req, res, file, resourcePath, false, settings );
      }
      else
      {
        // A null content type leaves whatever type the generic response already had.
        if (contentType != null)
          res.setContentType ( contentType.toString () );
        // any other request and response classes
        context.serveFileGeneric ( req, res, file, resourcePath, false, settings );
      }
    }
  }

  public void  forward (javax.servlet.ServletRequest req,
                        javax.servlet.ServletResponse res0)
    throws javax.servlet.ServletException, java.io.IOException
  {
    // Only the response must be HTTP here; the request is cast later, by dispatch, and only if a
    // session has to be created.
    HttpServletResponse res;
    try
    {
      res = (HttpServletResponse) res0;
    }
    catch (ClassCastException e)
    {
      throw new ServletException ("This resource only accepts " +
                                  "HttpServletResponse instances");
    }
    
    // Content-Location is a header, so a committed response is rejected before any header is
    // touched.
    if (res.isCommitted ())
      throw new java.lang.IllegalStateException ("Response has already been committed");


    if (res instanceof DorbevelHttpServletResponse)
    {
      ( (DorbevelHttpServletResponse) res ).contentLocation = resourcePath;
    }
    else
    {
      res.setHeader ( "Content-Location", resourcePath.toString () );
    }

    dispatch ( req, res );
  }


  /**
    * Returns true if at least one filter with matching patterns was
    * found.
    */
  private boolean  invokeFilters (ServletRequest serviceReq,
                                  ServletResponse serviceResp,
                                  FilterHolder[] filters,
                                  boolean include)
    throws ServletException, IOException
  {
     // The first matching filter becomes currentFilter and is called directly. Each later match is
     // appended as a FilterChainEntry to a linked list whose head is passed as the FilterChain, so
     // filters run in array order. For the path "/img/a.png" with holders A (prefix "/img"), B
     // (suffix ".png") and C (description set), A is called with a chain whose single entry holds
     // B, and C is skipped.
     FilterChainEntry first = null;
     FilterChainEntry last = null;
     Filter currentFilter = null;
     DorbevelHttpServletRequest req = null;
     
     if (filters != null)
     {
        ByteString resourcePath = this.resourcePath;
   
        // Other request classes don't carry the pool and dispatcher fields, so the server request
        // of the current connection is used instead; this cast assumes the call runs on an
        // ApplicationServerThread.
        if (serviceReq instanceof DorbevelHttpServletRequest)
           req = (DorbevelHttpServletRequest) serviceReq;
        else
           req = ((ApplicationServerThread) Thread.currentThread ()).connection.request;
   
        for (int i = 0; i < filters.length; i++ )
        {
           try
           {
              FilterHolder fc = filters[i];

              // A null prefix or suffix matches any path, and when both are set both must match.
              if (fc.nameBytes != null &&
                  !resourcePath.startsWith (fc.nameBytes))
                // resourcePath doesn't match the prefix pattern
                continue;

              if (fc.classNameBytes != null &&
                  !resourcePath.endsWith (fc.classNameBytes))
                // resourcePath doesn't match the suffix pattern
                continue;

              if (fc.descriptionBytes != null)
                // filters with a description set are skipped
                continue;
              
              // matching filter - add it
              if (currentFilter == null)
              {
                 currentFilter = fc.filterInstance;
                 // Filter instances are created on first match and cached on the holder for later
                 // requests.
                 if (currentFilter == null)
                 {
                    fc.filterConfig = context.getFilterConfig ( fc.descriptor );
                    fc.filterInstance = fc.filterConfig.filterInstance;
                    currentFilter = fc.filterInstance;
                 }
                 // With autoReload on, a stale filter configuration reloads the whole context, and
                 // the holder's config and instance are fetched again from the reloaded context.
                 if (context.autoReload &&
                     !fc.filterConfig.isUpToDate ())
                 {
                    context.reload ();
                    fc.filterConfig = context.getFilterConfig ( fc.descriptor );
                    fc.filterInstance = fc.filterConfig.filterInstance;
                    currentFilter = fc.filterInstance;
                 }
              }
              else
              {
                 if (first == null)
                 {
                    // Entries are popped from the end of the request's pool, or allocated when the
                    // pool is empty.
                    if (req.chainEntryPoolSize == 0)
                       last = first = new FilterChainEntry ();
                    else
                       last = first = req.chainEntryPool[--req.chainEntryPoolSize];

                    if (fc.filterInstance == null)
                    {
                       fc.filterConfig = context.getFilterConfig ( fc.descriptor );
                       fc.filterInstance = fc.filterConfig.filterInstance;
                    }
                    if (context.autoReload &&
                        !fc.filterConfig.isUpToDate ())
                    {
                       context.reload ();
                       fc.filterConfig = context.getFilterConfig ( fc.descriptor );
                       fc.filterInstance = fc.filterConfig.filterInstance;
                    }
                    first.descriptor = fc.filterInstance;
                 }
                 else
                 {
                    if (req.chainEntryPoolSize == 0)
                       last.next = new FilterChainEntry ();
                    else
                       last.next = req.chainEntryPool[--req.chainEntryPoolSize];

                    last = last.next;

                    if (fc.filterInstance == null)
                    {
                       fc.filterConfig = context.getFilterConfig ( fc.descriptor );
                       fc.filterInstance = fc.filterConfig.filterInstance;
                    }
                    if (context.autoReload)
                    {
                       if (!fc.filterConfig.isUpToDate ())
                       {
                          context.reload ();
                          fc.filterConfig = context.getFilterConfig ( fc.descriptor );
                          fc.filterInstance = fc.filterConfig.filterInstance;
                       }
                    }
                    last.descriptor = fc.filterInstance;
                 }
              }
           }
           catch (InstantiationException e)
           {
              // Instantiation failures from getFilterConfig surface as a ServletException carrying
              // only the original message.
              throw new ServletException (e.getMessage ());
           }
        }
     }

     if (currentFilter != null)
     {
        // Saved and restored in finally so that an outer dispatch on the same request sees its own
        // dispatcher again once these filters return, even if one throws.
        FileRequestDispatcher backup = req.currentDispatcher;
        try
        {
           req.currentDispatcher = this;

           req.includeDispatch = include;

           // A pooled entry may still hold a next link from its earlier use, which is why
           // last.next is cleared before the chain runs.
           if (first != null)
           {
              // end of the chain of remaining filters
              last.next = null;
              currentFilter.doFilter (serviceReq, serviceResp, first);
           }
           else
           {
              currentFilter.doFilter (serviceReq, serviceResp,
                                      DefaultFilterChain.instance);
           }
        }
        finally
        {
           req.currentDispatcher = backup;

           // return the chain entries to the request's pool
           if (first != null)
           {
              // Pushes every entry from first through last onto the pool in list order. The pool
              // starts with capacity 2 and doubles when full, so pushing a third entry onto a full
              // pool of length 2 copies it into a new array of length 4. The loop ends when first
              // reaches last.
              for (;;)
              {
                 if (req.chainEntryPoolSize == 0)
                 {
                    if (req.chainEntryPool == null)
                    {
                       req.chainEntryPool = new FilterChainEntry[2];
                    }

                    if (first == null)
                       throw new NullPointerException ();

                    req.chainEntryPool[0] = first;
                    req.chainEntryPoolSize = 1;
                 }
                 else
                 {
                    if (req.chainEntryPoolSize >= req.chainEntryPool.length)
                    {
                       FilterChainEntry[] fc =
                          new FilterChainEntry[req.chainEntryPool.length * 2];
                       System.arraycopy (req.chainEntryPool,
                                         0,
                                         fc,
                                         0,
                                         req.chainEntryPool.length);
                       req.chainEntryPool = fc;
                    }

                    if (first == null)
                       throw new NullPointerException ();

                    req.chainEntryPool[req.chainEntryPoolSize++] = first;
                 }
                 
                 if (first == last)
                    break;
                 
                 first = first.next;
              }
           }
        }

        // True tells the caller the filters handled the request, so the caller does not serve the
        // file itself.
        return true;
     }

     return false;
  }
}
