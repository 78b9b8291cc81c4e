package com.dorbevel.server.http;

import com.dorbevel.SsiPage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Simple servlet that processes server-side includes.
 *
 */
public class SSIServlet extends HttpServlet
{
	public HashMap pages;

public void doGet (HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException
{
	SsiPage page;
	ServletContext context;
	String uri;
	
	// if we are processing an include, this will be set
	// we should use this as we may not directly serve the file
	// as if we we were executing it.
	uri = (String) req.getAttribute ("javax.servlet.include.servlet_path");
	// For an include, the included servlet path is used, so the included file is served rather
	// than the outer request's.
	if (uri == null)
		uri = req.getServletPath ();

	res.setContentType ("text/html");

	// Lookup, staleness check, compile and store run under one lock, so a changed page is compiled
	// once. page.service runs outside the lock.
	synchronized (pages)  // only one instance of this, scalability is fried
	{
		page = (SsiPage) pages.get (uri);
		if (page == null || ! page.isModified ())
		{
			// translate
			context = getServletContext ();
			String realPath = context.getRealPath (uri);
			File file = new File (realPath);
			// A missing file answers 404 and leaves the cache unchanged.
			if (! file.exists ())
			{
				res.sendError (HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			page = SsiPage.compile (context, uri, file);
			pages.put (uri, page);
		}
	}
	// serve the page
	page.service (req, res);
}

private final void initPages ()
{
	pages = new HashMap ();
}

public SSIServlet ()
{
	super ();
	initPages ();
}
}
