/*
 * Answers a forward with a 301 redirect to this path plus a trailing slash. The absolute URL is
 * built from the request's Host header or the host's name, the scheme and port from the host
 * context, and the servlet prefix; include goes straight to the wrapped dispatcher.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class RedirectDispatcher implements RequestDispatcher {
	ByteString path;
	WebAppContext context;
	RequestDispatcher delegate;

	public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		// will create the session, if it is enabled
		((HttpServletRequest) request).getSession(this.context.useSessionCookie);

		// get the original request info
		HttpServletRequest req = (HttpServletRequest) request;
		req.getProtocol();
		String hostname = req.getHeader("host");

		// A port is stripped only when the last colon comes after any closing bracket, so
		// host:8080 becomes host while an IPv6 literal such as [::1] stays intact.
		if (hostname == null)
			hostname = this.context.hostContext.getHostName();
		else if (hostname.lastIndexOf(':') > hostname.lastIndexOf(']'))
			hostname = hostname.substring(0, hostname.lastIndexOf(':'));

		StringBuffer buf = new StringBuffer();

		// build the absolute redirect URL
		buf.append(this.context.hostContext.ssl ? "https://" : "http://");
		buf.append(hostname);

		// append the port unless it is the default one for the scheme
		if ((this.context.hostContext.ssl && this.context.hostContext.islandPort != 443) || (!this.context.hostContext.ssl && this.context.hostContext.islandPort != 80)) {
			buf.append(':');
			buf.append(this.context.hostContext.islandPort);
		}

		if (this.context.servletPrefix != null)
			buf.append(this.context.servletPrefix);

		buf.append(this.path);
		buf.append('/');

		HttpServletResponse resp = (HttpServletResponse) response;
		resp.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
		resp.setHeader("Location", buf.toString());
	}

	public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		this.delegate.include(request, response);
	}

	public RedirectDispatcher(RequestDispatcher delegate) {
		this.delegate = delegate;
	}
}
