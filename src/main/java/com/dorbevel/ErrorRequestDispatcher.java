/*
 * A request dispatcher that never dispatches: both forward and include answer with an HTTP error
 * using a fixed status and optional message. FORBIDDEN is one shared 403 instance used for refused
 * directory listings.
 */
package com.dorbevel;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

class ErrorRequestDispatcher implements RequestDispatcher
{
    private int statusCode;
    private String message;
    
    public static final RequestDispatcher FORBIDDEN = 
        new ErrorRequestDispatcher(HttpServletResponse.SC_FORBIDDEN, 
            "Directory browsing not allowed");

    public void forward(ServletRequest request, ServletResponse response)
        throws IOException
    {
        // With no message, the container's default text for the status is used.
        if(message == null)
            ((HttpServletResponse)response).sendError(statusCode);
        else
            ((HttpServletResponse)response).sendError(statusCode, message);
    }

    /**
     * Behaves exactly like forward; both cast the response, so a non-HTTP response raises
     * ClassCastException.
     */
    public void include(ServletRequest request, ServletResponse response) 
        throws IOException
    {
        if(message == null)
            ((HttpServletResponse)response).sendError(statusCode);
        else
            ((HttpServletResponse)response).sendError(statusCode, message);
    }

    public ErrorRequestDispatcher(int statusCode, String message)
    {
        this.statusCode = statusCode;
        this.message = message;
    }
}
