/*
 * Runs an external CGI script for an HTTP request. service maps the request to a script file,
 * either under the web application or under the configured root. It builds the CGI environment
 * from the request and the configured extra entries, then starts the script, directly or through
 * the configured interpreter, in the script's directory when execWithFallback allows. A POST or
 * PUT body is fed to the script's standard input. Its standard output is parsed for header lines
 * up to the first empty line and the rest becomes the response body, while standard error is
 * gathered on a separate thread by drain and appended by writeDrained.
 */
package com.dorbevel.server.http;

import com.dorbevel.ClassPathUtils;
import com.dorbevel.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CGIServlet extends HttpServlet {
  private ServletContext context;
  /**
   * Program to run the script with; when null the script file itself is executed.
   */
  private String interpreter;
  /**
   * When set, scripts addressed through path info are looked up under this directory instead of
   * the web application's real path.
   */
  private String root;
  /**
   * Extra entries from the environment init parameter, appended after the request-derived
   * variables.
   */
  private String[] environment;
  private boolean commaSeparateMultipleValues;

  private boolean debug;
  /**
   * Set once exec with a working directory fails with NoSuchMethodException or an Error; from then
   * on scripts run without a working directory.
   */
  private boolean not_1_3;
  /**
   * True only when responseWithHeaders is "false" in any letter case, so a missing parameter keeps
   * header parsing on.
   */
  private boolean responseWithoutHeaders;

  public void init(ServletConfig config) throws ServletException {
    super.init(config);

    context = config.getServletContext();
    interpreter = config.getInitParameter("interpreter");
    root = config.getInitParameter("root");

    commaSeparateMultipleValues =
      "true".equalsIgnoreCase(config.getInitParameter("commaSeparateMultipleValues"));

    debug = "true".equalsIgnoreCase(config.getInitParameter("debug"));

    responseWithoutHeaders = "false".equalsIgnoreCase(config.getInitParameter("responseWithHeaders"));

    String environmentVar = config.getInitParameter("environment");

    if (environmentVar != null) {
      List list = new ArrayList();

      // Splits on commas only and does not trim, so "A=1,B=2" gives the two entries "A=1" and
      // "B=2".
      for (StringTokenizer t = new StringTokenizer(environmentVar, ","); t.hasMoreTokens();) {
        list.add(t.nextToken());
      }

      environment = (String[]) list.toArray(new String[list.size()]);
    }

    // A relative root is resolved against the application's real root directory; when there is no
    // real path or resolution throws an IOException, root keeps its configured value.
    if ((root != null) && (context.getRealPath("/") != null)) {
      try {
        root =
          new File(ClassPathUtils.resolveUrl(new File(context.getRealPath("/")).
                                             toURL(), root).getFile()).
          getAbsolutePath();
      } catch (IOException ignored) {
      }
    }
  }

  public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    // For an included request the include URI names the resource, not the outer request's URI.
    String resource = (String) request.getAttribute("javax.servlet.include.request_uri");
    
    if (resource == null) {
      resource = request.getRequestURI();
    }

    String context = request.getContextPath();
    
    // Strips the context path, e.g. "/app/cgi-bin/x.cgi" in context "/app" becomes
    // "/cgi-bin/x.cgi".
    if ((context != null) && (context.length() > 0)) {
      resource = resource.substring(context.length());
    }
    
    String resourceLocation = this.context.getRealPath(resource);

    List params = new ArrayList();
    String queryString = request.getQueryString();
    String pathInfo = request.getPathInfo();
    String scriptPath = request.getServletPath(); // used for the SCRIPT_NAME environment variable

    String remoteUser;

    try {
      remoteUser = request.getRemoteUser();
    } catch (ClassCastException e) {
      remoteUser = request.getRemoteUser();
    }

    String method = request.getMethod();
    String contentType = request.getContentType();
    Enumeration headerNames = request.getHeaderNames();

    String physicalPathToScript = null;
    String pathTranslated = null;
    boolean couldFindResource = false;
    boolean havePathInfo = false;

    if (pathInfo != null) {
      havePathInfo = true;
    }

    // Tries the path info and then ever shorter prefixes cut at the last slash until one is an
    // existing file, and the cut-off tail becomes the new path info. Example: "/a/b.cgi/extra/x"
    // tries itself, then "/a/b.cgi/extra", then finds "/a/b.cgi" with startIndex 8, so pathInfo
    // becomes "/extra/x".
    if (havePathInfo) {
      scriptPath = pathInfo;

      String originalScriptPath = scriptPath;
      int startIndex = 0;
      int maxIndex = scriptPath.length();
      int idx;

      while ((idx = scriptPath.lastIndexOf('/', maxIndex)) >= 0) {
        physicalPathToScript = resolveScriptPath(request, scriptPath);

        File f = (physicalPathToScript == null) ? null : new File(physicalPathToScript);

        if ((f != null) && (f.exists()) && (!f.isDirectory())) {
        	couldFindResource = true;

        	// Reference inequality serves as a was-shortened test because substring returned a new
        	// string; a match on the first try leaves no path info.
        	if (scriptPath != originalScriptPath)
        		if (originalScriptPath.length() > startIndex) {
        			pathInfo = originalScriptPath.substring(startIndex);
        			pathTranslated = request.getRealPath(pathInfo);
        		} else {
        			pathInfo = null;
        			pathTranslated = null;
        		}
        	else {
        		pathInfo = null;
        	} 
      	    break;
        }

        scriptPath = scriptPath.substring(0, idx);
        maxIndex = idx + 1;

        startIndex = idx;
      }

      // When no prefix matched, the shortest remaining prefix is resolved anyway, and the
      // existence check below turns a missing file or a directory into a 404.
      if (!couldFindResource) {
      	physicalPathToScript = resolveScriptPath(request, scriptPath);

      	pathInfo = null;
      }
    } else {
    	// Without path info the servlet path itself names the script.
    	physicalPathToScript = request.getRealPath(request.getServletPath());
    }

    // With a root and path info, a null path means resolveScriptPath refused a ".." segment, so it
    // is a 404; any other null means the container gave no real path.
    if ((physicalPathToScript == null) && havePathInfo && (root != null)) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    if (physicalPathToScript == null) {
    	response.setContentType("text/html");

    	ServletOutputStream s = response.getOutputStream();
    	s.println("<html><head><title>CGI error</title></head><body><h1>CGI Error</h1>CGI cannot be run from within a WAR file - it requires standalone files.</body></html>");
    	s.close();
    	return;
    }

    if ((!new File(physicalPathToScript).exists()) || (new File(physicalPathToScript).isDirectory())) {
      response.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }

    // Each header except Content-Length, Content-Type and Proxy becomes an HTTP_ variable, e.g.
    // "User-Agent: x" becomes "HTTP_USER_AGENT=x"; the two content headers get their own variables
    // below.
    while (headerNames.hasMoreElements()) {
      String k = (String) headerNames.nextElement();

      if ((!k.equalsIgnoreCase("Content-Length")) && (!k.equalsIgnoreCase("Content-Type")) && (!k.equalsIgnoreCase("Proxy"))) {
        params.add(new StringBuffer("HTTP_").append(k.replace('-', '_').toUpperCase()).
                   append('=').append(request.getHeader(k))
                   .toString());
      }
    }

    // If path info survived but the container gave no real path for it, the script's own path is
    // used as PATH_TRANSLATED.
    if ((pathTranslated == null) && (pathInfo != null) && (pathInfo.length() > 0)) {
    	pathTranslated = physicalPathToScript;
    }

    if (contentType != null)
    	params.add("CONTENT_TYPE=".concat(contentType));

    if (queryString != null)
    	params.add("QUERY_STRING=".concat(queryString));

    if (remoteUser != null)
    	params.add("REMOTE_USER=".concat(remoteUser));

    if (pathInfo != null)
    	params.add("PATH_INFO=".concat(pathInfo));

    if (pathTranslated != null)
    	params.add("PATH_TRANSLATED=".concat(pathTranslated));

    // With path info, SCRIPT_NAME is the servlet path plus the matched script part, e.g.
    // "/cgi-bin" and "/a/b.cgi" give "/cgi-bin/a/b.cgi".
    if (havePathInfo)
    	scriptPath = request.getServletPath().concat(scriptPath);
    
    params.add("SERVER_SOFTWARE=".concat(this.context.getServerInfo()));
    params.add("SERVER_NAME=".concat(request.getServerName()));
    params.add("SERVER_PORT=".concat(String.valueOf(request.getServerPort())));
    params.add("SERVER_PROTOCOL=".concat(request.getProtocol()));
    params.add("GATEWAY_INTERFACE=CGI/1.1");

    params.add("DOCUMENT_ROOT=".concat(this.context.getRealPath("")));
    params.add("REQUEST_METHOD=".concat(method));
    params.add("REMOTE_HOST=".concat(request.getRemoteHost()));
    params.add("REMOTE_ADDR=".concat(request.getRemoteAddr()));
    params.add("SCRIPT_NAME=".concat(scriptPath));
    params.add("SCRIPT_FILENAME=".concat(physicalPathToScript));
    params.add("REQUEST_URI=".concat(queryString == null ? resource : new StringBuffer().append(resource).append('?').append(queryString).toString()));

    int contentLength = request.getContentLength();

    // getContentLength gives -1 when the length is unknown, so CONTENT_LENGTH is set only for a
    // positive length.
    if (contentLength > 0) {
      params.add("CONTENT_LENGTH=".concat(String.valueOf(contentLength)));
    }

    Process p;

    try {
      String[] environmentVars = new String[params.size() +
                                  (environment == null ? 0 : environment.length)];
      params.toArray(environmentVars);

      if (environment != null) {
        System.arraycopy(environment, 0, environmentVars, params.size(),
                         environment.length);
      }

      // The text before the last separator, the script's directory, becomes the process's working
      // directory.
      String path = physicalPathToScript.substring(0, physicalPathToScript.lastIndexOf(File.separatorChar));

      p = execWithFallback((interpreter == null) ? new String[] { physicalPathToScript } : new String[] { interpreter, physicalPathToScript }, environmentVars, path);
    } catch (Exception e) {
      // With an interpreter configured, any launch failure is reported as the interpreter not
      // being found.
      if (interpreter == null) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           new StringBuffer("Unable to execute the file (").append(e.getClass().
          getName()).append(": ").append(e.getMessage()).append(')').
                           toString());
      } else {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                           new StringBuffer("Could not find/launch the interpreter, searched for \"").append(interpreter).append('"')
                           .toString());
      }

      return;
    }

    InputStream input = p.getInputStream();
    InputStream error = p.getErrorStream();
    OutputStream output = p.getOutputStream();
    byte[] data = new byte[1024];
    ByteArrayOutputStream errorData = new ByteArrayOutputStream();
    // Standard error is read on its own thread so a script writing much to it cannot block on a
    // full pipe while standard output is read here.
    Thread errorReader = drain(error, errorData);

    try {
    if ((method.equals("POST")) || (method.equals("PUT"))) {
      if (debug)
        System.out.println("Post content:");

      try {
        // When the request has a cached form body, getFormBody re-encodes it and it is sent first;
        // a request of another type raises ClassCastException, which is ignored, and the raw input
        // stream follows in both cases.
        if (((DorbevelHttpServletRequest) request).bodyCache != null) {
          if (debug)
            System.out.println(new String(((DorbevelHttpServletRequest) request).getFormBody(commaSeparateMultipleValues)));

          output.write(((DorbevelHttpServletRequest) request).getFormBody(commaSeparateMultipleValues));
        }
      } catch (ClassCastException e) {
      }

      InputStream in = request.getInputStream();

      int length;

      while ((length = in.read(data)) != -1) {
        if (debug)
          System.out.write(data, 0, length);

        output.write(data, 0, length);
      }

      if (debug)
        System.out.println();
    }

    // Closing standard input gives the script end of input, for every method, so a script that
    // reads its body does not wait forever.
    output.close();

    // Default type, replaced if the script sends a Content-Type header.
    response.setContentType("text/html");

    // parse the script's response headers up to the first empty line
    if (!responseWithoutHeaders) {
      String locationRedirect = null;
      int currentPos = 0;
      int headerCount = 0;
      int pos = 0;

      // Reads one byte at a time, drops carriage returns and gathers each line in data, keeping
      // only its first 1024 bytes; an empty line ends the headers and the rest of the stream is
      // the body.
      readHeaders:
      while ((pos = input.read()) != -1) {
        if (pos == '\r') {
          continue;
        }

        switch (pos) {
        case 10:

          if (currentPos == 0) {
            break readHeaders;
          }

          String x = new String(data, 0, currentPos);
          currentPos = 0;

          int idx = x.indexOf(':');

          if (idx < 0) {
            // Before any header with a colon, a line longer than 9 chars starting with "http/" is
            // a status line, and from index 9 on, e.g. "HTTP/1.1 404 Not Found", it gives "404 Not
            // Found"; other lines without a colon are skipped.
            if ((headerCount == 0) && (x.length() > 9) && (x.substring(0, 5).equalsIgnoreCase("http/"))) {
              String statusLine = x.substring(9);

              applyStatusLine(response, statusLine);
            }

            break;
          }

          String name = x.substring(0, idx).trim();
          String value = x.substring(idx + 1, x.length()).trim();

          // Content-Type, Content-Length, Location and Status are applied through the servlet API,
          // and every other header is added as it is.
          if (name.equalsIgnoreCase("Content-Type")) {
            response.setContentType(value);
          } else if (name.equalsIgnoreCase("Content-Length")) {
            response.setContentLength(Integer.parseInt(value));
          } else if (name.equalsIgnoreCase("Location")) {
            locationRedirect = value;
          } else if (name.equalsIgnoreCase("Status")) {
            applyStatusLine(response, value);
          } else {
            response.addHeader(name, value);
          }

          headerCount++;

          break;
        default:

          if (currentPos < 1024) {
            data[(currentPos++)] = ((byte) pos);
          }

          break;
        }
      }

      // A Location header sends a redirect and returns, so the rest of standard output and any
      // standard error text are not sent.
      if (locationRedirect != null) {
        response.sendRedirect(locationRedirect);
        input.close();
        return;
      }
    }

    OutputStream out = response.getOutputStream();

    int count;

    while ((count = input.read(data)) != -1) {
      out.write(data, 0, count);
    }

    writeDrained(errorReader, errorData, out);

    out.flush();
    } finally {
      // Runs on every path, including the redirect return, and destroy stops a script still
      // running.
      output.close();
      input.close();
      error.close();
      p.destroy();
    }
  }

  static Thread drain(final InputStream in, final ByteArrayOutputStream buffer) {
    Thread t = new Thread() {
      public void run() {
        try {
          IOUtils.copyStream(in, buffer);
        } catch (IOException e) {
        }
      }
    };

    // A daemon thread cannot keep the JVM alive; an IOException just ends the copy with what was
    // read so far.
    t.setDaemon(true);
    t.start();
    return t;
  }

  /** Waits until the drain thread has read its stream to the end, then writes what it read to out. */
  static void writeDrained(Thread reader, ByteArrayOutputStream buffer, OutputStream out) throws IOException {
    try {
      reader.join();
    } catch (InterruptedException e) {
      // An interrupted wait restores the interrupt flag and still writes whatever the buffer holds
      // at that moment.
      Thread.currentThread().interrupt();
    }

    buffer.writeTo(out);
  }

  private final String resolveScriptPath(HttpServletRequest request, String scriptPath) {
    // With path info and a root, the path is joined to root with separators converted, e.g. root
    // "/srv/cgi" and "/a/b.cgi" give "/srv/cgi/a/b.cgi", and a ".." segment gives null; without a
    // root it resolves under the servlet path, and without path info scriptPath is resolved as
    // given.
    if (request.getPathInfo() != null) {
      if (root == null)
        return request.getRealPath(new StringBuffer().append(request.getServletPath()).append(scriptPath).toString());

      if (hasParentSegment(scriptPath))
        return null;

      return new StringBuffer().append(root).append(scriptPath.replace('/', File.separatorChar)).toString();
    }

    return request.getRealPath(scriptPath);
  }

  private static boolean hasParentSegment(String path) {
    // Splits on both '/' and the platform separator, so "/a/../b" gives true and "/a..b" gives
    // false, since only a segment equal to ".." counts.
    for (StringTokenizer t = new StringTokenizer(path, "/" + File.separatorChar); t.hasMoreTokens();) {
      if (t.nextToken().equals("..")) {
        return true;
      }
    }

    return false;
  }

  /**
   * "404 Not Found" gives code 404 with reason "Not Found", and "302" gives 302 with a null
   * reason; a code that does not parse as an integer leaves 200.
   */
  public void applyStatusLine(HttpServletResponse response, String statusLine) {
    String reasonPhrase = null;
    int statusEnd;

    if (statusLine.indexOf(' ') >= 0) {
      statusEnd = statusLine.indexOf(' ');
      reasonPhrase = statusLine.substring(statusEnd + 1);
    } else {
      statusEnd = statusLine.length();
    }

    int statusCode = HttpServletResponse.SC_OK;

    try {
      statusCode =
          Integer.parseInt((statusEnd == statusLine.length()) ? statusLine : statusLine.substring(0, statusEnd));
    } catch (NumberFormatException e) {
    }

    response.setStatus(statusCode, reasonPhrase);
  }

  private final Process execWithFallback(String[] args, String[] envVars, String path) throws IOException {
    // The first Error or NoSuchMethodException sets not_1_3 and falls back to exec without a
    // working directory for this and all later calls; an IOException passes through without
    // setting it.
    if (!not_1_3) {
      try {
        return execInDirectory(args, envVars, path);
      } catch (NoSuchMethodException e) {
        not_1_3 = true;
      } catch (Error e) {
        not_1_3 = true;
      }
    }

    return Runtime.getRuntime().exec(args, envVars);
  }
  
  private final Process execInDirectory(String[] args, String[] envVars, String path) throws IOException, NoSuchMethodException {
    return Runtime.getRuntime().exec(args, envVars, new File(path));
  }

  private final void resetDefaults() {
    commaSeparateMultipleValues = false;
  }

  public CGIServlet()
  {
    // commaSeparateMultipleValues starts false, and init sets it again from its parameter.
    resetDefaults();
  }
}
