/*
 * Serves an HTML index of one directory's files as a request dispatcher. include answers 404 for
 * the WEB-INF and META-INF directories at the context root, then builds a table with a parent link
 * and one row per entry (linked name, size in kB for files, last-modified time), and writes it in
 * a single print. forward attaches the web app to the request, creates a session when session
 * cookies are on, and then delegates to include.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelHttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class DirectoryListing implements RequestDispatcher {
    private File directory;
    private WebAppContext context;
    private boolean hideWebInf;
    /**
     * Shared across all requests, so each format call is synchronized on it, because DateFormat is
     * not thread-safe.
     */
    private static DateFormat dateFormat = DateFormat.getDateTimeInstance();

	public void include(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;

		res.setContentType("text/html");

		String requestURI;																   
		try {
			requestURI = req.getRequestURI();
		} catch (ClassCastException e) {
			// fall back to the servlet path when the request URI is unavailable
			requestURI = req.getServletPath();
		}

		if (requestURI.endsWith("/WEB-INF/")) {
			// Strips the context path: /app/WEB-INF/ under context /app gives /WEB-INF/ and is
			// refused, while /app/x/WEB-INF/ gives /x/WEB-INF/ and is listed.
			String prefix = requestURI.substring(req.getContextPath().length());
			if (prefix.equals("/WEB-INF/")) {
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		} else if (requestURI.endsWith("/META-INF/")) {
			String prefix = requestURI.substring(req.getContextPath().length());
			if (prefix.equals("/META-INF/")) {
				res.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}

		// A URI without a trailing slash means each entry link needs a slash after the request
		// path; with one, entry names are appended directly.
		boolean defaultDir = !requestURI.endsWith("/");

		String contextPath = req.getContextPath();
		boolean rootDir = requestURI.equals("/");

		File toDir = directory;

		File[] entries = toDir.listFiles();

		StringBuffer buffer = new StringBuffer();

		res.setContentType("text/html");

		buffer.append("<HTML><HEAD><TITLE>Index of ");
		buffer.append(escapeHtml(requestURI));
		buffer.append("</TITLE></HEAD><BODY>");
		buffer.append("<H1>Index of ");
		buffer.append(escapeHtml(requestURI));
		buffer.append("</H1>");
		buffer.append("<TABLE COLS=3>");

		String requestPath = StringUtils.replaceChar(requestURI, ' ', "%20");

		if (!rootDir) {
			String pathName = requestPath;

			// Example: /docs/a/ loses its trailing slash to become /docs/a, then cutting after the
			// last slash gives /docs/ as the parent link; /docs/a also gives /docs/.
			if (!defaultDir)
				pathName = pathName.substring(0, pathName.length() - 1);

			int absPathIndex = pathName.lastIndexOf("/");
			pathName = pathName.substring(0, absPathIndex + 1);

			buffer.append("<TR>");
			buffer.append("<TD WIDTH=150><A HREF=\"");
			buffer.append(escapeHtml(pathName));
			buffer.append("\">..</A></TD>");
			buffer.append("<TD WIDTH=100 ALIGN=RIGHT></TD>");
			buffer.append("<TD WIDTH=200 ALIGN=RIGHT></TD>");
			buffer.append("</TR>");
		}

		for (int j = 0; j < entries.length; j++) {
			// With hideWebInf set, WEB-INF and META-INF entries are left out at every level, not
			// only at the root.
			if (this.hideWebInf) {
				String name = entries[j].getName();
				if (name.equals("WEB-INF") || name.equals("META-INF"))
					continue;
			}

			boolean isDir = entries[j].isDirectory();

			buffer.append("<TR>");
			buffer.append("<TD WIDTH=150><A HREF=\"");
			buffer.append(escapeHtml(requestPath));

			if (defaultDir)
				buffer.append('/');

			buffer.append(escapeHtml(StringUtils.replaceChar(entries[j].getName(), ' ', "%20")));

			if (isDir)
				buffer.append('/');

			buffer.append("\">");
			buffer.append(escapeHtml(entries[j].getName()));
			buffer.append("</A></TD>");
			buffer.append("<TD WIDTH=100 ALIGN=RIGHT>");
			if (!isDir) {
				// Rounds up to whole 1000-byte kilobytes: 1 and 1000 bytes show 1kB, 1001 shows
				// 2kB, and an empty file shows 0kB.
				buffer.append(((entries[j].length() + 999) / 1000));
				buffer.append("kB");
			}
			buffer.append("</TD>");
			buffer.append("<TD WIDTH=200 ALIGN=RIGHT>");
			synchronized (dateFormat) {
				buffer.append(this.dateFormat
					      .format(new Date(entries[j]
							       .lastModified())));
			}
			buffer.append("</TD>");
			buffer.append("</TR>");
		}

		buffer.append("</TABLE>");
		buffer.append("</BODY>");
		buffer.append("</HTML>");

		PrintWriter writer = res.getWriter();
		writer.print(buffer.toString());
		writer.flush();
	}

	// escapes text placed into the generated HTML page
	private static String escapeHtml(String text) {
		// Replaces ampersand, angle brackets and double quote with entities, so names and the URI
		// cannot close the quoted HREF attribute or open markup; single quotes pass through
		// unchanged.
		StringBuffer out = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '&')
				out.append("&amp;");
			else if (ch == '<')
				out.append("&lt;");
			else if (ch == '>')
				out.append("&gt;");
			else if (ch == '"')
				out.append("&quot;");
			else
				out.append(ch);
		}
		return out.toString();
	}

	public void forward(ServletRequest request, ServletResponse response) throws IOException, ServletException {
		if (response.isCommitted())
			throw new IllegalStateException("Response has already been committed");

		// Requests not of the server's own request type skip this assignment.
		try {
		        ((DorbevelHttpServletRequest) request).application = context;
                } catch (ClassCastException e) {
		}

		// will create the session, if it is enabled
		if (context.useSessionCookie)
			((HttpServletRequest) request).getSession(true);

		include(request, response);
	}

	DirectoryListing(File directory, WebAppContext context, boolean hideWebInf) {
		this.directory = directory;
		this.context = context;
		this.hideWebInf = hideWebInf;
	}
}
