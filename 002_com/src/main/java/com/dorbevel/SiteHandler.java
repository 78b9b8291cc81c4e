/*
 * Type of a site's access log: it takes a Logger and handles each request/response pair, and
 * SiteUpdateTask calls its flushLog on every run.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.util.Logger;

import java.io.IOException;

interface SiteHandler {
    public void setLogger(Logger l);

    public void handleRequest(DorbevelHttpServletRequest ser,
                              DorbevelHttpServletResponse sgr)
            throws IOException;

    public void flushLog();
}
