/*
 * A servlet with no page logic of its own: init keeps the config and casts its servlet context to
 * WebAppContext, and service passes every request to that context's serveJsp.
 */
package com.dorbevel.server.http;

import com.dorbevel.WebAppContext;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Serves .jsp requests by delegating them to the web application context.
 */
public final class JSPServlet implements Servlet
{
	protected ServletConfig servletConfig;
	protected WebAppContext context;

   public final String  getServletInfo() {
        return "Dorbevel JSPServlet";
    }

	public final void destroy ()
	{

    }

    public final void init (ServletConfig config) throws ServletException
    {
    	this.servletConfig = config;
    	// The container's servlet context must be a WebAppContext, or this cast throws
    	// ClassCastException.
    	this.context = (WebAppContext)config.getServletContext ();
    }

    public final void service (ServletRequest req, ServletResponse res) throws IOException, ServletException
	{
		// This depends on init having run, since context is set only there.
		context.serveJsp (req, res);
	}

    public final ServletConfig getServletConfig ()
    {
	   return servletConfig;
    }
}
