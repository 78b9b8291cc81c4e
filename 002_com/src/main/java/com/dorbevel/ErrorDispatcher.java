/*
 * Answers any forward or include with an HTTP error status instead of content, using the code and
 * optional message given at construction. FORBIDDEN_DIRECTORY is a shared 403 instance for refused
 * directory listings. Both calls cast the response to HttpServletResponse and send the error
 * without a message when none was given.
 */
package com.dorbevel;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

class ErrorDispatcher implements RequestDispatcher {
    private int errorCode = 0;
    private String errorMessage = null;

    public static final RequestDispatcher FORBIDDEN_DIRECTORY
            = new ErrorDispatcher(HttpServletResponse.SC_FORBIDDEN,
                                  "Directory browsing not allowed");

    public ErrorDispatcher(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * include behaves exactly like forward.
     */
    public void include(ServletRequest req, ServletResponse res) throws IOException {
        if (this.errorMessage == null)
            ((HttpServletResponse)res).sendError(this.errorCode);
        else
    	((HttpServletResponse)res).sendError(this.errorCode, this.errorMessage);
    }

    public void forward(ServletRequest req, ServletResponse res) throws IOException {
	if (this.errorMessage == null)
	    ((HttpServletResponse)res).sendError(this.errorCode);
	else
            ((HttpServletResponse)res).sendError(this.errorCode, this.errorMessage);
    }
}
