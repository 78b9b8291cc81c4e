/*
 * Base class for JSP pages plus static output helpers. init stores the config and its
 * ServletContext, then calls the jspInit hook. service casts the request and response to their
 * HTTP types and hands them to _jspService, which subclasses override. destroy runs
 * releaseResources and then jspDestroy. The helpers write bytes, objects, included static files
 * and ';jsessionid=' URL suffixes, taking a raw-byte path for DorbevelJSPWriter and
 * DorbevelBodyContent and a character path for any other JspWriter.
 */
package com.norradex.http;

import com.dorbevel.WebAppContext;
import com.dorbevel.server.http.DorbevelBodyContent;
import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpSession;
import com.dorbevel.server.http.DorbevelJSPWriter;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.TimeZone;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.HttpJspPage;
import javax.servlet.jsp.JspWriter;

public class OrionHttpJspPage implements HttpJspPage, Servlet
{
	/**
	 * Looked up once when the class loads and shared by every page instance.
	 */
	final static public javax.servlet.jsp.JspFactory __jspFactory = javax.servlet.jsp.JspFactory.getDefaultFactory();

	protected ServletConfig config;
	protected ServletContext application;

	/**
	 * Both fields are set before jspInit runs, so an overriding jspInit can already use
	 * getServletConfig and the application context.
	 */
	public void init(ServletConfig config)
		throws ServletException
	{
		this.config = config;
		this.application = config.getServletContext();
		this.jspInit();
	}

	public void jspInit() 
	{
	}

	public void jspDestroy() 
	{
	}

  
	public void _jspService(HttpServletRequest request,
							HttpServletResponse response) throws IOException, ServletException
	{
	}

  
	/**
	 * The casts throw ClassCastException for a non-HTTP request or response, and nothing is caught
	 * here.
	 */
	public void service(ServletRequest request, ServletResponse response)
		throws IOException, ServletException
	{
		_jspService((HttpServletRequest)request, (HttpServletResponse)response);
	}

	public void destroy()
	{
		this.releaseResources();
		jspDestroy();
	}

	public ServletConfig getServletConfig() {
	    return config;
	}
	
	public String getServletInfo() {
		return "JSP Page";
	}
	
	public void releaseResources()
	{
	}

	public static final boolean dummyCheck()
	{
		return true;
	}


	/**
	 * ISO-8859-1 gives one byte per char, and chars above U+00FF become '?' bytes. Every Java
	 * platform must support this charset, so the catch is not expected to run.
	 */
	public static byte[] toLatin1Bytes(String s)
	{
		try
		{
			return s.getBytes("ISO-8859-1");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new InternalError("ISO-8859-1 encoding support required");
		}
	}

	/**
	 * Encoded once at class load so writeURLEncoding can copy the prefix without re-encoding it on
	 * each request.
	 */
	public static final byte[] jsessionIdPrefix = toLatin1Bytes(";jsessionid=");
	public final static byte[] trueBytes = toLatin1Bytes("true");
	public final static byte[] falseBytes = toLatin1Bytes("false");

	/**
	 * The Dorbevel writers take the raw bytes. Any other JspWriter gets the bytes decoded to a
	 * String, with the platform default charset when charset is null.
	 */
	public static void writeBytes(JspWriter out, byte[] bytes, int off, int len, String charset)
		throws IOException
	{
		try
		{
			boolean streams = true;

			if (out instanceof DorbevelJSPWriter)
			{
				streams=false;
				((DorbevelJSPWriter)out).write(bytes, off, len);
			}
			else
				if (out instanceof DorbevelBodyContent)
				{
					streams=false;
					((DorbevelBodyContent)out).write(bytes, off, len);
				}
			if (streams)
				if (charset == null)
					out.write(new String(bytes, off, len));
				else
					out.write(new String(bytes, off, len, charset));
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Writes o.toString(). For a null o it writes defValue, and it writes nothing when both are
	 * null.
	 */
	public static final void writeObject(Writer out, Object o, String defValue)
		throws IOException
	{
		if (o != null)
			out.write(o.toString());
		else
			if (defValue != null)
				out.write(defValue);
	}


	public static final void includeFile(ServletContext ctx, File f, HttpServletRequest request, HttpServletResponse response)
		throws ServletException, IOException
	{
		((WebAppContext)ctx).serveStaticFile(request, response, f, new ByteString("*"+f.getPath()), true, null);
	}
	
	/**
	 * Appends ";jsessionid=" and the session id. Without a session nothing is written. A request
	 * that is not an DorbevelHttpServletRequest cannot report the rewriting flag, so rewriting
	 * goes ahead.
	 */
	public static final void writeURLEncoding(HttpServletRequest request, DorbevelJSPWriter out, HttpSession session)
		throws IOException
	{
		if (session == null)
			return;
		try
		{
			// The flag is checked before anything is written, so with rewriting disabled the
			// output stays untouched.
			if (((DorbevelHttpServletRequest)request).urlRewritingDisabled == true)
				return;
		}
		catch(ClassCastException e) { }

		out.write(jsessionIdPrefix);
		
		try
		{
			// Dorbevel sessions hold the id as bytes. Other sessions encode getId() with the
			// request encoding, or ISO-8859-1 when none is set.
			out.write(((DorbevelHttpSession)session).idByte);
		}
		catch(ClassCastException e)
		{
			// getBytes throws UnsupportedEncodingException, an IOException, when the request names
			// an unknown charset. It propagates after the prefix has already been written.
			out.write(session.getId().getBytes(request.getCharacterEncoding()==null ? "ISO-8859-1" : request.getCharacterEncoding()));
		}
	}
	
	/**
	 * The two Dorbevel writer types take the byte path. Any other writer gets characters.
	 */
	public static final void writeURLEncoding(HttpServletRequest request, JspWriter out, HttpSession session)
		throws IOException
	{
		if (session == null)
			return;

		try
		{	
			if (((DorbevelHttpServletRequest)request).urlRewritingDisabled == true)
				return;
		}
		catch(ClassCastException e) { }

		// The overload is chosen at compile time by out's declared type, so a DorbevelJSPWriter
		// passed as a JspWriter lands here and is routed by its runtime type.
		if (out instanceof DorbevelJSPWriter)
		{
			((DorbevelJSPWriter)out).write(jsessionIdPrefix);
			try
			{
				((DorbevelJSPWriter)out).write(((DorbevelHttpSession)session).idByte);
			}
			catch(ClassCastException e)
			{
				((DorbevelJSPWriter)out).write(session.getId().getBytes(request.getCharacterEncoding()==null ? "ISO-8859-1" : request.getCharacterEncoding()));
			}
		}
		else if (out instanceof DorbevelBodyContent)
		{
			((DorbevelBodyContent)out).write(jsessionIdPrefix);
			try
			{
				((DorbevelBodyContent)out).write(((DorbevelHttpSession)session).idByte);
			}
			catch(ClassCastException e)
			{
				((DorbevelBodyContent)out).write(session.getId().getBytes(request.getCharacterEncoding() == null ? "ISO-8859-1" : request.getCharacterEncoding()));
			}
		}	
		else
		{
			// new String(byte[]) decodes the prefix with the platform default charset, giving the
			// text ';jsessionid=' since the prefix is plain ASCII.
			out.write(new String(jsessionIdPrefix));
			try
			{
				out.write(((DorbevelHttpSession)session).getId());
			}
			catch(ClassCastException e)
			{
				out.write(session.getId());
			}
		}		
	}

	/**
	 * 'GMT+00:00' is read as a custom zone with zero offset.
	 */
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT+00:00");

	/**
	 * A null value yields the four letters 'null' instead of an exception. The one-argument
	 * URLEncoder.encode uses the platform default charset and turns spaces into '+', so 'a b&c'
	 * becomes 'a+b%26c'.
	 */
	public static String urlEncode(String value)
	{
		return value == null ? "null" : URLEncoder.encode(value);
	}
}
