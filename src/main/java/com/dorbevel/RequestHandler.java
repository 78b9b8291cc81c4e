/*
 * Contract for objects that service a request using the server's own request and response types,
 * can be reset and accept a logger.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.util.Logger;

import java.io.IOException;

public interface RequestHandler {
    public void service(final DorbevelHttpServletRequest req, final DorbevelHttpServletResponse res) throws IOException;

    public void reset();

    public void setLogger(final Logger l);
}
