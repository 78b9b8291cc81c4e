/*
 * Implements the JSP page context for pages run by this server. initialize binds a page servlet,
 * request and response, prepares a reusable JSP writer and takes a charset from the response
 * content type. Attribute lookups then search the implicit objects and the page, request, session
 * and application scopes. forward and include resolve relative paths against the current servlet
 * path before dispatching, and include briefly points the buffered output's body writer at the
 * current writer. pushBody and popBody keep a stack of body-content buffers, each enclosing the
 * one below it or the JSP writer; release clears per-request state, and initialize must run again
 * before reuse.
 */
package com.dorbevel.server.http;

import com.dorbevel.BufferedServletOutputStream;
import com.dorbevel.JspResponseWrapper;
import com.dorbevel.SystemProperties;
import com.dorbevel.server.ApplicationServerThread;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

public class DorbevelPageContext extends PageContext {
	/**
	 * Read once at class load, defaulting to 0; when positive, release drops pooled body buffers
	 * larger than this many elements, and at 0 every buffer is kept.
	 */
	public static final int bodyContentMaxSize
			= SystemProperties.getIntProperty(
					"jsp.bodycontent.buffer.maxsize", 0);

	private String charset;
	private HashMap attributes;
	private ServletContext servletContext;
	private boolean createSession;
	private DorbevelJSPWriter jspWriter;
	/**
	 * Set only when initialize receives this server's own request or response type, otherwise
	 * null, and code then falls back to the current thread's response.
	 */
	DorbevelHttpServletRequest dorbevelRequest;
	DorbevelHttpServletResponse dorbevelResponse;
	HttpServletRequest request;
	HttpServletResponse response;
	private Servlet page;
	private String errorPage;
	/**
	 * Entries are reused across pushes; bodyDepth counts the active ones, so the innermost is at
	 * bodyDepth - 1.
	 */
	private DorbevelBodyContent[] bodyStack;
	private int bodyDepth;

	/**
	 * Return the pre-defined, implicit objects
	 */
	private final Object getPredefinedAttribute(String name) {
		// Implicit names are matched before any scoped attribute, so a page attribute with one of
		// these names is never returned by getAttribute or findAttribute.
		if (name.equals(javax.servlet.jsp.PageContext.APPLICATION))
			return servletContext;
		if (name.equals(javax.servlet.jsp.PageContext.PAGE))
			return page;
		if (name.equals(javax.servlet.jsp.PageContext.CONFIG))
			return getServletConfig();
		if (name.equals(javax.servlet.jsp.PageContext.REQUEST))
			return request;
		if (name.equals(javax.servlet.jsp.PageContext.RESPONSE))
			return response;
		if (name.equals(javax.servlet.jsp.PageContext.EXCEPTION))
			return getException();
		if (name.equals(javax.servlet.jsp.PageContext.OUT))
			return jspWriter;
		if (name.equals(javax.servlet.jsp.PageContext.PAGECONTEXT))
			return this;
		// last because it uses session creation
		if (name.equals(javax.servlet.jsp.PageContext.SESSION))
			return request.getSession(true);
		return null;
	}

	/**
	 * Searches implicit objects, then page, request, session and application scope, and returns
	 * the first non-null value.
	 */
	public Object findAttribute(String name) {
		Object att = getPredefinedAttribute(name);
		if (att != null)
			return att;
		if ((att = getAttribute(name)) != null)
			return att;
		if ((att = request.getAttribute(name)) != null)
			return att;
		// getSession(false) means this lookup never creates a session.
		HttpSession session = request.getSession(false);
		if (session != null && (att = session.getValue(name)) != null)
			return att;
		return servletContext.getAttribute(name);
	}

	public static DorbevelHttpServletRequest getThreadRequest() {
		// Works only on an ApplicationServerThread; any other thread fails this cast with
		// ClassCastException.
		return ((ApplicationServerThread) Thread.currentThread()).sendQueue.request;
	}

	public static DorbevelHttpServletResponse getThreadResponse() {
		return ((ApplicationServerThread) Thread.currentThread()).sendQueue.response;
	}

	public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPage, boolean createSession, int bufferSize, boolean autoFlush)
			throws IOException, IllegalStateException, IllegalArgumentException {
		page = servlet;
		// Both a general and a server-typed view of the request are kept, so server-only fields
		// can be used when available.
		if (request instanceof DorbevelHttpServletRequest) {
			this.request = (HttpServletRequest) (this.dorbevelRequest = (DorbevelHttpServletRequest) request);
		} else {
			this.request = (HttpServletRequest) request;
			dorbevelRequest = null;
		}
		if (response instanceof DorbevelHttpServletResponse) {
			this.response = (HttpServletResponse) (this.dorbevelResponse = (DorbevelHttpServletResponse) response);
		} else {
			this.response = (HttpServletResponse) response;
			dorbevelResponse = null;
		}
		this.createSession = createSession;
		this.errorPage = errorPage;
		servletContext = servlet.getServletConfig().getServletContext();

		// The writer is built once and only rebuffered on later calls, so a reused context keeps
		// the same writer object.
		if (jspWriter == null)
			jspWriter = new DorbevelJSPWriter(this, response.getOutputStream(), bufferSize, autoFlush);
		else
			jspWriter.initBuffer(response.getOutputStream(), bufferSize, autoFlush);

		String contentType = dorbevelResponse == null ? getThreadResponse().contentType : dorbevelResponse.contentType;
		// A null or plain text/html content type leaves charset null, and the writer keeps its
		// existing encoding.
		if (contentType == null || contentType == "text/html")
			charset = null;
		else {
			charset = null;
			int sep = contentType.indexOf(';');
			if (sep >= 0) {
				// For "text/html; charset=UTF-8; x=y" the ';' is at 9, "charset=" at 11, the value
				// starts at 19 and ends at the ';' at 24, giving "UTF-8"; without a trailing ';'
				// it runs to the end.
				int k = contentType.indexOf("charset=", sep + 1);
				if (k >= 0) {
					int k2 = contentType.indexOf(';', k + 8);
					charset = contentType.substring(k + 8, k2 < 0 ? contentType.length() : k2).trim();
					jspWriter.setEncoding(charset);
				}
			}
		}
		// Creating the session here means a later SESSION lookup never has to create it mid-page.
		if (createSession)
			this.request.getSession(true);
	}

	public void forward(String path) throws IOException, ServletException {
		// A relative path is joined to the directory of the current servlet path, e.g. "/a/b.jsp"
		// with "c.jsp" gives "/a/c.jsp"; servletPathHolder takes precedence when set.
		if (!path.startsWith("/")) {
			String servletPath;
			if (dorbevelRequest != null) {
				if (dorbevelRequest.servletPathHolder == null) {
					servletPath = dorbevelRequest.getServletPath();
				} else {
					servletPath = dorbevelRequest.servletPathHolder.toString();
				}
			} else {
				// Inside an include this attribute names the included servlet, so relative paths
				// resolve against the included page rather than the outer one.
				servletPath = (String) request.getAttribute("javax.servlet.include.servlet_path");
				if (servletPath == null) {
					servletPath = request.getServletPath();
				}
			}
			path = servletPath.substring(0, servletPath.lastIndexOf('/') + 1).concat(path);
		}
		RequestDispatcher dispatcher = servletContext.getRequestDispatcher(path);
		if (dispatcher == null) {
			throw new IllegalArgumentException(new StringBuffer("Resource ").append(path).append(" not found").toString());
		}
		// Output already buffered by this page is discarded so only the forward target's output is
		// sent.
		jspWriter.clear();
		dispatcher.forward(request, response);
	}

	public DorbevelHttpServletResponse getDorbevelResponse() {
		if (dorbevelResponse != null)
			return dorbevelResponse;
		return getThreadResponse();
	}

	public void include(String path) throws IOException, ServletException {
		if (!path.startsWith("/")) {
			String servletPath;
			if (dorbevelRequest != null) {
				if (dorbevelRequest.servletPathHolder == null) {
					servletPath = dorbevelRequest.getServletPath();
				} else {
					servletPath = dorbevelRequest.servletPathHolder.toString();
				}
			} else {
				servletPath = (String) request.getAttribute("javax.servlet.include.servlet_path");
				if (servletPath == null) {
					servletPath = request.getServletPath();
				}
			}
			path = servletPath.substring(0, servletPath.lastIndexOf('/') + 1).concat(path);
		}
		RequestDispatcher dispatcher = servletContext.getRequestDispatcher(path);
		if (dispatcher == null) {
			throw new IllegalArgumentException(new StringBuffer("Resource ").append(path).append(" not found").toString());
		}
		// A foreign response is still handled directly when its stream is this server's buffered
		// stream; getOutputStream may throw IllegalStateException, which leaves resp null so the
		// wrapper path is used.
		DorbevelHttpServletResponse resp = dorbevelResponse;
		if (resp == null) {
			try {
				if (response.getOutputStream() instanceof BufferedServletOutputStream) {
					resp = getDorbevelResponse();
				}
			} catch (IllegalStateException ise) {
			}
		}
		ServletResponse iw;
		JspWriter tmpWriter = null;
		if (resp != null) {
			// The previous body writer is saved so the finally block can restore it, which lets
			// includes nest.
			tmpWriter = resp.bufferedOutput.bodyWriter;
			// The flush is skipped only when the response is committed and either a body writer is
			// already set or nothing is buffered.
			if ((resp.bufferedOutput.bodyWriter != null || resp.bufferedOutput.count <= 0) && resp.committed)
				;
			else
				resp.bufferedOutput.flushBuffer();
			// Included output is routed through the innermost body content, or the JSP writer, so
			// it lands in order with this page's output.
			if (bodyDepth > 0)
				resp.bufferedOutput.bodyWriter = bodyStack[bodyDepth - 1];
			else
				resp.bufferedOutput.bodyWriter = jspWriter;
			iw = resp;
		} else {
			iw = new JspResponseWrapper(response, bodyDepth > 0 ? (JspWriter)bodyStack[bodyDepth - 1] : jspWriter);
		}
		try {
			dispatcher.include(request, iw);
		} finally {
			// Runs even if the include throws, so the body writer is always restored and pending
			// output flushed.
			if (resp != null) {
				if (resp.writer != null)
					resp.writer.flush();
				resp.bufferedOutput.flush();
				resp.bufferedOutput.bodyWriter = tmpWriter;
			} else if (((JspResponseWrapper) iw).writer != null)
				((JspResponseWrapper) iw).writer.flush();
		}
	}

	public Enumeration getAttributeNamesInScope(int scope) {
		switch (scope) {
		case PageContext.PAGE_SCOPE:
			return attributes == null ? Collections.enumeration(Collections.EMPTY_LIST) : Collections.enumeration(attributes.keySet());
		case PageContext.REQUEST_SCOPE:
			return request.getAttributeNames();
		case PageContext.SESSION_SCOPE:
			HttpSession sess = request.getSession(false);
			return sess != null ? Collections.enumeration(Arrays.asList(sess.getValueNames())) : Collections.enumeration(Collections.EMPTY_LIST);
		case PageContext.APPLICATION_SCOPE:
			return servletContext.getAttributeNames();
		}
		// An unknown scope returns null rather than an empty enumeration.
		return null;
	}

	public Exception getException() {
		try {
			return (Exception) request.getAttribute(javax.servlet.jsp.PageContext.EXCEPTION);
		} catch (ClassCastException e) {
			return null;
		}
	}

	public JspWriter getOut() {
		if (bodyDepth > 0)
			return bodyStack[bodyDepth - 1];
		return jspWriter;
	}

	public ServletConfig getServletConfig() {
		return page.getServletConfig();
	}

	public Object getPage() {
		return page;
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public ServletRequest getRequest() {
		return request;
	}

	public ServletResponse getResponse() {
		return response;
	}

	public HttpSession getSession() {
		return request.getSession(false);
	}

	public void removeAttribute(String name) {
		removeAttribute(name, PageContext.PAGE_SCOPE);
		removeAttribute(name, PageContext.REQUEST_SCOPE);
		removeAttribute(name, PageContext.SESSION_SCOPE);
		removeAttribute(name, PageContext.APPLICATION_SCOPE);
	}

	public void removeAttribute(String name, int scope) {
		switch (scope) {
		case PageContext.PAGE_SCOPE:
			if (attributes == null)
				return;
			attributes.remove(name);
			return;
		case PageContext.REQUEST_SCOPE:
			// Setting a request attribute to null is how request scope is cleared here.
			request.setAttribute(name, null);
			return;
		case PageContext.SESSION_SCOPE:
			HttpSession sess = request.getSession(false);
			if (sess != null)
				sess.removeValue(name);
			return;
		case PageContext.APPLICATION_SCOPE:
			servletContext.removeAttribute(name);
			return;
		}
	}

	public int getAttributesScope(String name) {
		// Page scope checks key presence, while the other scopes require a non-null value; 0 means
		// the name was found nowhere.
		if (attributes != null && attributes.containsKey(name))
			return PageContext.PAGE_SCOPE;
		if (request.getAttribute(name) != null)
			return PageContext.REQUEST_SCOPE;
		HttpSession sess = request.getSession(false);
		if (sess != null && sess.getAttribute(name) != null)
			return PageContext.SESSION_SCOPE;
		if (servletContext.getAttribute(name) != null)
			return PageContext.APPLICATION_SCOPE;
		return 0;
	}

	public Object getAttribute(String name) {
		Object att = getPredefinedAttribute(name);
		if (att != null)
			return att;
		if (attributes == null)
			return null;
		return attributes.get(name);
	}

	public Object getAttribute(String name, int scope) {
		switch (scope) {
		case PageContext.PAGE_SCOPE:
			return getAttribute(name);
		case PageContext.REQUEST_SCOPE:
			return request.getAttribute(name);
		case PageContext.SESSION_SCOPE:
			HttpSession sess = request.getSession(false);
			return sess == null ? null : sess.getValue(name);
		case PageContext.APPLICATION_SCOPE:
			return servletContext.getAttribute(name);
		}
		return null;
	}

	public void setAttribute(String name, Object value) {
		// A null value removes the page attribute, whereas the scoped setter stores null as given.
		if (value == null) {
			removeAttribute(name, PageContext.PAGE_SCOPE);
			return;
		}
		if (attributes == null)
			attributes = new HashMap();
		attributes.put(name, value);
	}

	public void setAttribute(String name, Object value, int scope) {
		switch (scope) {
		case PageContext.PAGE_SCOPE:
			if (attributes == null)
				attributes = new HashMap();
			attributes.put(name, value);
			return;
		case PageContext.REQUEST_SCOPE:
			request.setAttribute(name, value);
			return;
		case PageContext.SESSION_SCOPE:
			// Storing in session scope creates the session if none exists.
			request.getSession(true).putValue(name, value);
			return;
		case PageContext.APPLICATION_SCOPE:
			servletContext.setAttribute(name, value);
			return;
		}
	}

	/**
	 * Only per-request fields are cleared; the writer, body stack and other fields stay for the
	 * next initialize.
	 */
	public void release() {
		attributes = null;
		request = null;
		response = null;
		bodyDepth = 0;
		if (bodyContentMaxSize > 0 && bodyStack != null)
			for (int i = 0; i < bodyStack.length; i++) {
				DorbevelBodyContent body = bodyStack[i];
				// Oversized buffers are dropped while the DorbevelBodyContent objects themselves
				// stay in the stack for reuse.
				if (body != null && body.buffer != null && body.buffer.length > bodyContentMaxSize) {
					body.buffer = null;
					body.count = 0;
				}
			}
	}

	public void handlePageException(Exception e) throws IOException, ServletException {
		handlePageException((Throwable) e);
	}

	/**
	 * Includes the error page, if any, with the exception stored as request
	 * attribute; otherwise the exception is wrapped in a ServletException.
	 */
	public void handlePageException(Throwable e) throws IOException, ServletException {
		// Rethrown unchanged so HTTP I/O failures bypass the error page.
		if (e instanceof HttpIOException)
			throw (IOException) e;
		if (errorPage != null) {
			if (!errorPage.startsWith("/")) {
				String servletPath;
				servletPath = request.getServletPath();
				// The resolved absolute path is written back into errorPage, so later calls skip
				// this step.
				errorPage = new StringBuffer().append(servletPath.substring(0, servletPath.lastIndexOf('/') + 1)).append(errorPage).toString();
			}
			RequestDispatcher dispatcher = servletContext.getRequestDispatcher(errorPage);
			if (dispatcher != null)
				try {
					request.setAttribute(javax.servlet.jsp.PageContext.EXCEPTION, e);
					dispatcher.include(request, response);
					return;
				} catch (Exception e2) {
					// If the error page itself fails, that failure replaces the original exception
					// in the ServletException.
					e = e2;
				}
		}
		throw new ServletException(e);
	}

	public BodyContent pushBody() {
		// Starts with 4 slots and doubles when full, e.g. the fifth push grows the array to 8.
		if (bodyStack == null)
			bodyStack = new DorbevelBodyContent[4];
		if (bodyDepth >= bodyStack.length) {
			DorbevelBodyContent[] newStack = new DorbevelBodyContent[bodyStack.length * 2];
			System.arraycopy(bodyStack, 0, newStack, 0, bodyStack.length);
			bodyStack = newStack;
		}
		if (bodyStack[bodyDepth] == null)
			bodyStack[bodyDepth] = new DorbevelBodyContent();
		else
			bodyStack[bodyDepth].clearBody();
		// Each body encloses the one below it, and the bottom one encloses the JSP writer, so
		// popped content can be written outward level by level.
		if (bodyDepth == 0)
			bodyStack[bodyDepth].setEnclosingWriter(jspWriter);
		else
			bodyStack[bodyDepth].setEnclosingWriter(bodyStack[bodyDepth - 1]);
		// Bodies use the charset found in initialize, matching the JSP writer.
		bodyStack[bodyDepth].encoding = charset;
		return bodyStack[bodyDepth++];
	}

	public JspWriter popBody() {
		// Popping an empty stack clamps depth at 0 and returns the JSP writer, so extra pops are
		// harmless.
		if (--bodyDepth < 1) {
			bodyDepth = 0;
			return jspWriter;
		}
		return bodyStack[bodyDepth - 1];
	}
}
