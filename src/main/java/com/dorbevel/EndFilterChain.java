/*
 * Terminal FilterChain reached after the last filter. It serves the static resource of the
 * request's current dispatcher or, when there is none, hands off to the request's current servlet.
 * INSTANCE holds no state of its own; all per-request data comes from the request.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class EndFilterChain implements FilterChain {
    final static EndFilterChain INSTANCE = new EndFilterChain();

    public void doFilter(ServletRequest req, ServletResponse res) throws ServletException,IOException {
        DorbevelHttpServletRequest hreq;

        // A wrapped request carries no dispatcher, so the server request is taken from the current
        // thread, which must be an ApplicationServerThread or the cast fails.
        if (req instanceof DorbevelHttpServletRequest)
            hreq = (DorbevelHttpServletRequest) req;
         else
            hreq = ((ApplicationServerThread) Thread.currentThread()).sendQueue.request;
        final FileRequestDispatcher dispatcher = hreq.currentDispatcher;

        if (dispatcher != null) {
            // With dispatchInclude set, the file is served with the include flag true and the
            // response content type is left as is.
            if (hreq.dispatchInclude)
                if (req instanceof DorbevelHttpServletRequest && res instanceof DorbevelHttpServletResponse)
                    dispatcher.webApp.serveStaticFile(req, res, dispatcher.file, dispatcher.resourcePath, true, dispatcher.handler);
                 else
                    dispatcher.webApp.serveStaticFileSimple(req, res, dispatcher.file, dispatcher.resourcePath, true, dispatcher.handler);
             else {
                // The fields can only be set on the server's own response; a wrapped response
                // throws ClassCastException, and the fallback sets the content type through the
                // servlet API when one is known.
                try {
                    ((DorbevelHttpServletResponse) res).contentTypeBytes = dispatcher.contentType;
                    ((DorbevelHttpServletResponse) res).contentType = dispatcher.encoding;
                } catch (java.lang.ClassCastException cce) {
                    if (dispatcher.contentType != null)
                        res.setContentType(dispatcher.contentType.toString());
                }
                // The full path needs both server types; any wrapped request or response goes
                // through serveStaticFileSimple.
                if (req instanceof DorbevelHttpServletRequest && res instanceof DorbevelHttpServletResponse)
                    dispatcher.webApp.serveStaticFile(req, res, dispatcher.file, dispatcher.resourcePath, false, dispatcher.handler);
                 else
                    dispatcher.webApp.serveStaticFileSimple(req, res, dispatcher.file, dispatcher.resourcePath, false, dispatcher.handler);
            }
            // Returning here keeps the servlet from also running after a static file was served.
            return;
        }

        // Call into final service method
        hreq.currentServlet.service(req, res);
    }
}
