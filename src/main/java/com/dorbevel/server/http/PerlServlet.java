/*
 * Runs a Perl script per request by starting the interpreter named by the interpreter init
 * parameter, which defaults to perl. Its standard input receives CGI-style environment
 * assignments, then the script file, and for POST and PUT the request body after an __END__
 * marker. The output is parsed as CGI headers up to the first empty line, with Content-Type,
 * Content-Length and Location handled separately, and the rest is copied to the response, followed
 * by the collected standard error. The process is destroyed in a finally block whether or not
 * serving succeeds.
 */
package com.dorbevel.server.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PerlServlet extends HttpServlet
{
	private ServletContext context;
	private String interpreter;

public void init (ServletConfig config) throws ServletException
{
	super.init (config);
	context = config.getServletContext ();
	String tmp = config.getInitParameter ("interpreter");
	if (tmp == null)
		interpreter = "perl";
	else
		interpreter = tmp;
}

public void service (HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
{
	Process process;
	try
	{
		// If the interpreter cannot be started, the client gets a 500 response and nothing else
		// runs.
		process = Runtime.getRuntime ().exec (interpreter);
	}
	catch (Exception e)
	{
		res.sendError (HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
				"Could not find/launch the perl interpreter, searched for \""
				+ interpreter + '"');
		return;
	}
	try
	{

	String uri = req.getRequestURI ();
	// The script path is the request URI with the context path removed, resolved through the
	// servlet context.
	String realPath = context.getRealPath (uri.substring (req.getContextPath ().length ()));

	// read in the perl script
	File file = new File (realPath);
	// The buffer is sized to the file's length, cast to int.
	byte[] script = new byte[(int) file.length ()];
	FileInputStream scriptStream = new FileInputStream (file);
	scriptStream.read (script);
	scriptStream.close ();

	InputStream in = process.getInputStream ();
	OutputStream out = process.getOutputStream ();
	InputStream err = process.getErrorStream ();
	ByteArrayOutputStream errBytes = new ByteArrayOutputStream ();
	// Standard error is gathered into errBytes through CGIServlet.drain; the thread it returns is
	// handed to writeDrained at the end.
	Thread errReader = CGIServlet.drain (err, errBytes);


	// First we must collect up all the data that goes into the environment variables
	// and write it as perl assignments to the interpreter's input, ahead of the script
	req.getHeaderNames ();
	String userAgent = req.getHeader ("User-Agent");
	String query = req.getQueryString ();
	String pathInfo = req.getPathInfo ();
	String user = req.getRemoteUser ();
	req.getAuthType ();
	String accept = req.getHeader ("Accept");
	String method = req.getMethod ();
	String contentType = req.getContentType ();

	// Each value becomes a Perl single-quoted assignment, escaped by escapeQuotes; headers that
	// are absent are left out.
	if (userAgent != null)
		out.write (("$ENV{'HTTP_USER_AGENT'} = '" + escapeQuotes (userAgent)+"';\n").getBytes ());
	if (accept != null)
		out.write (("$ENV{'HTTP_ACCEPT'} = '" + escapeQuotes (accept)+"';\n").getBytes ());
	if (userAgent != null)
		out.write (("$ENV{'HTTP_USER_AGENT'} = '" +escapeQuotes (userAgent)+"';\n").getBytes ());
	if (contentType != null)
		out.write (("$ENV{'CONTENT_TYPE'} = '" +escapeQuotes (contentType)+"';\n").getBytes ());
	if (query != null)
		out.write (("$ENV{'QUERY_STRING'} = '" +escapeQuotes (query)+"';\n").getBytes ());
	if (user != null)
		out.write (("$ENV{'REMOTE_USER'} = '" +escapeQuotes (user)+"';\n").getBytes ());
	if (pathInfo != null)
	{
		out.write (("$ENV{'PATH_INFO'} = '" +escapeQuotes (pathInfo)+"';\n").getBytes ());
		if (req.getPathTranslated () != null)
			out.write (("$ENV{'PATH_TRANSLATED'} = '" +escapeQuotes (req.getPathTranslated ())+"';\n").getBytes ());
	}
	out.write (("$ENV{'REQUEST_URI'} = '" +escapeQuotes (uri)+"';\n").getBytes ());
	out.write (("$ENV{'SERVER_SOFTWARE'} = '" +escapeQuotes (context.getServerInfo ())+"';\n").getBytes ());
	out.write (("$ENV{'SERVER_NAME'} = '" +escapeQuotes (req.getServerName ())+"';\n").getBytes ());
	out.write (("$ENV{'GATEWAY_INTERFACE'} = 'CGI/1.0';\n").getBytes ());
	// Port, remote address and content length are numbers or addresses and are written unescaped;
	// content length is -1 when the request does not state it.
	out.write (("$ENV{'SERVER_PORT'} = '" +req.getServerPort ()+"';\n").getBytes ());
	out.write (("$ENV{'REQUEST_METHOD'} = '" +escapeQuotes (method)+"';\n").getBytes ());
	out.write (("$ENV{'REMOTE_HOST'} = '" +escapeQuotes (req.getRemoteHost ())+"';\n").getBytes ());
	out.write (("$ENV{'REMOTE_ADDR'} = '" +req.getRemoteAddr ()+"';\n").getBytes ());
	out.write (("$ENV{'SCRIPT_NAME'} = '" +escapeQuotes (uri)+"';\n").getBytes ());
	out.write (("$ENV{'REQUEST_URI'} = '" +escapeQuotes (uri)+"';\n").getBytes ());
	out.write (("$ENV{'CONTENT_LENGTH'} = '" +req.getContentLength ()+"';\n").getBytes ());

	out.write (script);
	int read;
	byte[] buffer = new byte[1024];

	// Without __END__, Perl would parse the request body as program text.
	if (method.equals ("POST") || method.equals ("PUT"))
	{
		// We write __END__ first as by default, the __END__ marker will stop perl
		// DONT COMMENT THIS OFF!!!
		out.write ("\n__END__\n".getBytes ());

		// pipe the input from the request directly through to the script
		InputStream postInput = req.getInputStream ();
		while ((read = postInput.read (buffer)) != -1)
			out.write (buffer, 0, read);
	}
	// Closing standard input gives the interpreter end-of-file, so it can finish reading and run
	// the program.
	out.close ();



	//read the http headers they produce, and pass them forward to our client
	boolean scanningHeaders = true;
	int fillPointer = 0;

	// signal that the content inside is in html
	res.setContentType ("text/html");

	// Header bytes build up in buffer until a newline, and carriage returns are skipped; the loop
	// ends at an empty line or end of stream. Lines without a colon are ignored, and a non-numeric
	// Content-Length throws NumberFormatException.
	while (scanningHeaders)
	{
		int character = in.read ();
		if (character == -1)  // eof
			break;
		if (character == '\r')
			continue;
		if (character == '\n')
		{
			if (fillPointer == 0) // empty newline, signals end of headers
				break;

			String header = new String (buffer, 0, fillPointer);
			fillPointer = 0;
			int colonIndex = header.indexOf (':');
			if (colonIndex < 0)
				continue;
			String headerName = header.substring (0, colonIndex).trim ();
			String headerValue = header.substring (colonIndex+1, header.length ()).trim ();

			if (headerName.equalsIgnoreCase ("Content-Type"))
				res.setContentType (headerValue);
			else
			if (headerName.equalsIgnoreCase ("Content-Length"))
				res.setContentLength (Integer.parseInt (headerValue));
			else
			if (headerName.equalsIgnoreCase ("Location"))
			{
				// For example, Location: /next redirects the client, and any body the script
				// writes is not sent.
				res.sendRedirect (headerValue);
				in.close ();
				return;
			}
			else
				res.setHeader (headerName, headerValue);
		}
		else
		{
			// Header lines longer than the 1024-byte buffer are cut off.
			if (fillPointer < buffer.length)
				buffer[fillPointer++] = (byte) character;
		}
	}

	// finally write the response out
	OutputStream resOut = res.getOutputStream ();
	int read2 = 0;
	// Everything after the headers is copied unchanged, followed by the drained standard error.
	while ((read = in.read (buffer)) != -1)
		resOut.write (buffer, 0, read);
	// errors can also be sent here, kind of makes sense...
	CGIServlet.writeDrained (errReader, errBytes, resOut);
	resOut.flush ();
	}
	finally
	{
		process.destroy ();
		process.getErrorStream ().close ();
	}
}

/**
 * Backslashes are doubled first, then each quote gets a backslash; the reverse order would double
 * the backslashes just added. Example: a'b\ becomes a'b\\ and then a\'b\\. A null argument throws
 * NullPointerException.
 */
public String escapeQuotes (String data)
{
	// backslashes must be escaped too, or a trailing one would escape the closing quote
	if (data.indexOf ('\\') >= 0)
		data = data.replace ("\\", "\\\\");
	if (data.indexOf ("'") < 0)
		return data;

	StringBuffer buffer = new StringBuffer ();
	int lastIndex = 0;
	int i = 0;
	int index;
	while ((index = data.indexOf ("'", lastIndex)) >= 0)
	{
		buffer.append (data.substring (lastIndex, index));
		buffer.append ("\\'");
		lastIndex = index + 1;
	}
	buffer.append (data.substring (lastIndex, data.length ()));
	return buffer.toString ();
}
}
