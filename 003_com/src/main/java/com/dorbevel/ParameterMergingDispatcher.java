/*
 * Runs another RequestDispatcher's include or forward while the request carries extra parameters.
 * Those parameters are parsed from a byte string and merged in front of the request's own
 * parameters, and afterwards the request's parameter state is put back. The state lives in fields
 * of a DorbevelHttpServletRequest: either the request passed in or, for any other request, the one
 * held by the current ApplicationServerThread's sendQueue. parameterMap is swapped, parameterCache
 * is cleared and currentBytes/previousBytes are shifted. mergeParameters builds the merged map
 * from String and String[] values, and the restore runs after a normal return and also, before
 * rethrowing, after any Throwable from the delegate.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ParameterMergingDispatcher implements RequestDispatcher {
  private WebAppContext context;
  private RequestDispatcher delegate;
  /**
   * Encoded parameter bytes, read from data starting at offset for length bytes; while a dispatch
   * runs, this object is also stored in the request's previousBytes.
   */
  private ByteString parameters;

  public void include(ServletRequest request, ServletResponse response)
      throws ServletException, IOException {
    Map restoreMap = null;
    ByteString oldBytes = null;
    Map newMap = null;
    try {
      if (request instanceof DorbevelHttpServletRequest) {
        DorbevelHttpServletRequest req = (DorbevelHttpServletRequest)request;
        // Parsing first makes restoreMap hold the request's real parameters instead of null, so
        // they are both merged in and restored afterwards.
        if (req.parameterMap == null)
          req.parseRequestParameters();

        oldBytes = req.currentBytes;
        req.parameterCache = null;
        // With currentBytes C and previousBytes P, this leaves currentBytes P and previousBytes as
        // these parameters; the include restore below turns this back into C and P. parameterCache
        // is cleared with every swap of parameterMap.
        req.currentBytes = req.previousBytes;
        req.previousBytes = parameters;
        restoreMap = req.parameterMap;
        // Parsed with the request's character encoding through the context's state holder; in each
        // merged value these parsed values come first and the request's own values follow.
        newMap = context.getStateHolder().parseParameters(
            parameters.data, parameters.offset, parameters.offset +
            parameters.length, req.getCharacterEncoding());
        mergeParameters(newMap, restoreMap);
        req.parameterMap = newMap;
      } else {
        HttpServletRequest req = (HttpServletRequest)request;
        // A request that is not the server's own class, such as a wrapper, must still be an
        // HttpServletRequest and must run on an ApplicationServerThread; the fields changed are
        // those of that thread's current server request.
        DorbevelHttpServletRequest eReq = ((ApplicationServerThread)Thread.
                                           currentThread()).sendQueue.
            currentRequest;
        oldBytes = eReq.currentBytes;
        restoreMap = eReq.parameterMap;
        newMap = context.getStateHolder().parseParameters(
            parameters.data, parameters.offset, parameters.offset +
            parameters.length, req.getCharacterEncoding());
        eReq.parameterCache = null;
        eReq.currentBytes = eReq.previousBytes;
        eReq.previousBytes = parameters;
        // Here the merge base is the wrapper's getParameterMap result, while restoreMap keeps the
        // underlying server request's map.
        mergeParameters(newMap, req.getParameterMap());
        eReq.parameterMap = newMap;
      }
    } catch (ClassCastException e) {
      // Any ClassCastException in the setup is rethrown with this message, whether it comes from a
      // cast or from mergeParameters meeting a value that is neither String nor String[].
      throw new ClassCastException("Not a HttpServletRequest");
    }
    try {
      // The delegate gets the same request object and sees the merged parameters only through the
      // fields just set.
      delegate.include(request, response);
    } catch (Throwable t) {
      // restore the old state
      try {
        DorbevelHttpServletRequest req;
        if (request instanceof DorbevelHttpServletRequest)
          req = (DorbevelHttpServletRequest)request;
        else
          req = ( (ApplicationServerThread) Thread.
                 currentThread()).sendQueue.
            currentRequest;
        // Undoes the setup exactly before the Throwable is rethrown: previousBytes gets back the
        // value currentBytes took from it, currentBytes gets oldBytes, and the saved map returns.
        req.parameterCache = null;
        req.previousBytes = req.currentBytes;
        req.currentBytes = oldBytes;
        req.parameterMap = restoreMap;
      } catch (ClassCastException e) {
        throw new ClassCastException("Not a HttpServletRequest");
      }
      throw t;
    }
    // restore the old state
    try {
      DorbevelHttpServletRequest req;
      if (request instanceof DorbevelHttpServletRequest)
        req = (DorbevelHttpServletRequest)request;
      else
        req = ( (ApplicationServerThread) Thread.
               currentThread()).sendQueue.
          currentRequest;
      // Same restore as in the failure path, run after a normal return.
      req.parameterCache = null;
      req.previousBytes = req.currentBytes;
      req.currentBytes = oldBytes;
      req.parameterMap = restoreMap;
    } catch (ClassCastException e) {
      throw new ClassCastException("Not a HttpServletRequest");
    }
  }

  public void forward(ServletRequest request, ServletResponse response) throws
      ServletException, IOException {
    Map restoreMap = null;
    ByteString oldBytes = null;
    Map newMap = null;

    try {
      if (request instanceof DorbevelHttpServletRequest) {
        DorbevelHttpServletRequest req = (DorbevelHttpServletRequest)request;
        if (req.parameterMap == null)
          req.parseRequestParameters();

        restoreMap = req.parameterMap;
        oldBytes = req.currentBytes;
        req.parameterCache = null;
        req.currentBytes = req.previousBytes;
        req.previousBytes = parameters;
        newMap = context.getStateHolder().parseParameters(
            parameters.data, parameters.offset, parameters.offset +
            parameters.length, req.getCharacterEncoding());
        mergeParameters(newMap, restoreMap);
        req.parameterMap = newMap;
      } else {
        HttpServletRequest req = (HttpServletRequest) request;
        DorbevelHttpServletRequest eReq = ((ApplicationServerThread)Thread.
                                           currentThread()).sendQueue.
            currentRequest;
        oldBytes = eReq.currentBytes;
        restoreMap = eReq.parameterMap;
        newMap = context.getStateHolder().parseParameters(
            parameters.data, parameters.offset, parameters.offset +
            parameters.length, req.getCharacterEncoding());
        eReq.parameterCache = null;
        eReq.currentBytes = eReq.previousBytes;
        eReq.previousBytes = parameters;
        mergeParameters(newMap, req.getParameterMap());
        eReq.parameterMap = newMap;
      }
    } catch (ClassCastException e) {
      throw new ClassCastException("Not a HttpServletRequest");
    }
    try {
      delegate.forward(request, response);
    } catch (Throwable t) {
      try {
        DorbevelHttpServletRequest req;
        if (request instanceof DorbevelHttpServletRequest)
          req = (DorbevelHttpServletRequest)request;
        else
          req = ((ApplicationServerThread)Thread.currentThread()).sendQueue.
              currentRequest;
        // The forward restore puts the saved current bytes into previousBytes and leaves
        // currentBytes as it was set during setup.
        req.parameterCache = null;
        req.previousBytes = oldBytes;
        req.parameterMap = restoreMap; // restore the old state
      } catch (ClassCastException e) {
        throw new ClassCastException("Not a HttpServletRequest");
      }
      throw t;
    }
    try {
      DorbevelHttpServletRequest req;
      if (request instanceof DorbevelHttpServletRequest)
        req = (DorbevelHttpServletRequest)request;
      else
        req = ( (ApplicationServerThread) Thread.
               currentThread()).sendQueue.
            currentRequest;
      req.parameterCache = null;
      req.previousBytes = oldBytes;
      req.parameterMap = restoreMap; // restore the old state
    } catch (ClassCastException e) {
      throw new ClassCastException("Not a HttpServletRequest");
    }
  }

  /**
   * Adds every entry of base into appending, which must be non-null and mutable; a null or empty
   * base leaves appending unchanged. A key found only in base is copied as is, and for a key
   * present in both maps appending's values come first. Example: appending {a="1"} with base
   * {a="2", b="3"} becomes {a=["1","2"], b="3"}.
   */
  public static void mergeParameters(Map appending, Map base) {
    if ( (base == null) || (base.isEmpty()))
      return;
    for (Iterator i = base.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry baseEntry = (Map.Entry)i.next();
      Object oldval = appending.get(baseEntry.getKey());
      if (oldval == null)
        appending.put(baseEntry.getKey(), baseEntry.getValue());
      else {
        Object newval = baseEntry.getValue();
        if ( (oldval instanceof String) && (newval instanceof String))
          appending.put(baseEntry.getKey(), new String[] {(String)oldval,
                        (String)newval});
        else if ( (oldval instanceof String[]) && (newval instanceof String[])) {
          String[] sOld = (String[])oldval;
          String[] sNew = (String[])newval;
          // Two arrays are concatenated: ["x","y"] followed by ["z"] gives ["x","y","z"].
          String[] sAll = new String[sOld.length + sNew.length];
          System.arraycopy(oldval, 0, sAll, 0, sOld.length);
          System.arraycopy(newval, 0, sAll, sOld.length, sNew.length);
          appending.put(baseEntry.getKey(), sAll);
        } else {
          // Mixed case: the single String goes to the end when appending holds the array, or to
          // the front when appending holds the String. A value of any other type throws
          // ClassCastException.
          if (oldval instanceof String[]) {
            String[] sOld = (String[])oldval;
            String[] sNew = new String[sOld.length + 1];
            System.arraycopy(oldval, 0, sNew, 0, sOld.length);
            sNew[sNew.length-1] = (String)newval;
            appending.put(baseEntry.getKey(),sNew);
          } else {
            // Example: old value "a" with base value ["b","c"] gives ["a","b","c"].
            String[] sNew = (String[])newval;
            String[] sAll = new String[sNew.length + 1];
            sAll[0] = (String)oldval;
            System.arraycopy(newval, 0, sAll, 1, sAll.length - 1);
            appending.put(baseEntry.getKey(),sAll);
          }
        }
      }
    }
  }

  public ParameterMergingDispatcher(WebAppContext context,
                                    RequestDispatcher delegate,
                                    ByteString parameters) {
    this.context = context;
    this.delegate = delegate;
    this.parameters = parameters;
  }
}
