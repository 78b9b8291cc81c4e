/*
 * Runs CGI scripts from a servlet container. service finds the script file from the path info or
 * servlet path, builds the CGI environment from request data, headers and configured entries, and
 * starts the script (through the interpreter if one is set) in the script's directory. It feeds
 * POST and PUT bodies to the script, parses the script's header lines into the response, then
 * copies the body and finally the script's stderr output. init reads the interpreter, root, extra
 * environment and flags from init parameters, and root, when set, governs script lookup for
 * path-info requests.
 */
package com.dorbevel.server.http;

import com.dorbevel.UrlUtil;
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
  public static final String CGI_SPECIFICATION = "CGI/1.1";
  /**
   * Set in init; used for real paths and the server info.
   */
  public ServletContext context;
  /**
   * When set, scripts are launched as 'interpreter script' instead of directly.
   */
  public String interpreter;
  /**
   * Absolute base directory for path-info lookups; null uses the container's real paths.
   */
  public String root;
  /**
   * Extra NAME=value entries from the comma-separated 'environment' init parameter, appended after
   * the request-derived ones.
   */
  public String[] environment;
  /**
   * Passed to getPostData when parsed POST parameters are written to the script.
   */
  public boolean commaSeparateMultipleValues = false;
  /**
   * Echoes request bodies to standard output.
   */
  public boolean debug;
  /**
   * Set once exec with a working directory fails with NoSuchMethodException or an Error; after
   * that, the directory form is never tried again.
   */
  public boolean not_1_3;

  private Process startProcess(String[] cgiparams, String[] environment,
      String root) throws IOException {
    // The fallback exec has no working directory, so the script then runs in the server's current
    // directory.
    if (!not_1_3) {
      try {
        return execInDirectory(cgiparams, environment, root);
      } catch (NoSuchMethodException nsme) {
        not_1_3 = true;
      } catch (java.lang.Error e) {
        not_1_3 = true;
      }
    }

    return Runtime.getRuntime().exec(cgiparams, environment);
  }

  /**
   * Parses 'code message' into setStatus: '404 Not Found' gives 404 with 'Not Found', '302' gives
   * 302 with a null message, and a non-numeric code such as 'OK' falls back to 200.
   */
  public void applyStatus(HttpServletResponse response, String status) {
    String message = null;
    int size = 0;
    int iWhichSpace = -1;
    boolean noWhiteSpace = false;

    if (status.indexOf(' ') >= 0) {
      iWhichSpace = status.indexOf(' ');
    } else {
      noWhiteSpace = true;
      // entire status if composed of just the number
      iWhichSpace = status.length();
    }

    if (!noWhiteSpace) {
      message = status.substring(iWhichSpace + 1);
    }

    try {
      size = Integer.parseInt((iWhichSpace == status.length()) ? status
          : status.substring(0, iWhichSpace));
    } catch (NumberFormatException nfe) {
      size = 200;
    }

    response.setStatus(size, message);
  }

  public void service(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // An included request reports the including URI through this attribute, so it is preferred
    // over getRequestURI.
    String uri = (String) request
        .getAttribute("javax.servlet.include.request_uri");
    if (uri == null) { // Not included, we participate from the start
      uri = request.getRequestURI();
    }
    String context = request.getContextPath();
    // Makes uri relative to the web application, e.g. '/app/cgi/x' with context '/app' becomes
    // '/cgi/x'.
    if (context != null && context.length() > 0) {
      uri = uri.substring(context.length());
    }
    String realPath = this.context.getRealPath(uri); // full path
                                                     // "/whatever/context/servletpath/pathinfo"
    String pathTranslated = null; // full path, where "pathinfo" is "/pathinfo" and no
                                  // servlet path
    List envs = new ArrayList();

    String agent = request.getHeader("User-Agent");
    String queryString = request.getQueryString();
    String pathInfo = request.getPathInfo();
    String scriptName = request.getServletPath(); // always the same, named by servlet
                                                  // mapping
    String remoteUser;

    try {
      DorbevelHttpServletRequest emss2 = (DorbevelHttpServletRequest) request;

      remoteUser = request.getRemoteUser();
      String authty = request.getAuthType();
    } catch (ClassCastException cce) {
      remoteUser = request.getRemoteUser();
      String authty = request.getAuthType();
    }

    String accept = request.getHeader("Accept");
    String contentMethod = request.getMethod();
    String contentType = request.getContentType();
    Enumeration env = request.getHeaderNames();

    String cgiPathTranslated = null;
    boolean found = false;
    boolean hasPathInfo = pathInfo != null;

    // With path info, the path is trimmed from the end at each '/' until it translates to an
    // existing non-directory file; the cut-off tail becomes PATH_INFO.
    if (hasPathInfo) {
      String scriptPath = pathInfo;
      String originalScriptPath = scriptPath;
      // position where the remaining path info starts once the script is found
      int scriptEnd = 0;
      int cgiPathSeparatorPos = 0;
      int pos = scriptPath.length();

      // E.g. '/tools/run.pl/a/b': the full path and '/tools/run.pl/a' miss, then '/tools/run.pl'
      // is found with scriptEnd 13, so PATH_INFO is '/a/b'.
      while ((cgiPathSeparatorPos = scriptPath.lastIndexOf('/', pos)) >= 0) {
        cgiPathTranslated = translatePath(request, scriptPath);

        File checking = (cgiPathTranslated == null) ? null : new File(
            cgiPathTranslated);

        if (checking == null || !checking.exists() || checking.isDirectory()) {
          scriptPath = scriptPath.substring(0, cgiPathSeparatorPos);
          pos = cgiPathSeparatorPos + 1;
          scriptEnd = cgiPathSeparatorPos;
        } else {
          found = true;

          // scriptPath is a different object only after at least one trim, so != tells whether a
          // tail was removed.
          if (scriptPath != originalScriptPath) { // there's pathinfo
            if (originalScriptPath.length() > scriptEnd) {
              pathInfo = originalScriptPath
                  .substring(scriptEnd);
              pathTranslated = request.getRealPath(pathInfo);
            } else {
              // scriptname points to a full cgi script path
              pathInfo = null;
              pathTranslated = null;
            }
          } else { // full scriptpath, no pathinfo
            pathInfo = null;
          }

          break;
        }
      }

      // With no match, the fully trimmed path is translated once more and no PATH_INFO is sent;
      // the checks below decide the response.
      if (!found) {
        // couldn't find the exact script
        // assume there's no pathinfo
        cgiPathTranslated = translatePath(request, scriptPath);
        pathInfo = null;
      }

      // SCRIPT_NAME later gets the servlet path prefixed to this script part.
      scriptName = scriptPath;
    } else {
      // Without path info, the servlet path itself names the script file.
      cgiPathTranslated = request.getRealPath(request.getServletPath());
    }

    // A null path, whether from a resource with no file on disk or from a '..' segment under root,
    // gets an HTML error page instead of a status code.
    if (cgiPathTranslated == null) { // Can't get it from a WAR archive
      response.setContentType("text/html");
      ServletOutputStream out = response.getOutputStream();
      out.println("<html><head><title>CGI error</title></head><body><h1>CGI Error</h1>CGI cannot be run from within a WAR file - it requires standalone files.</body></html>");
      out.close();
      return;
    }

    File f = new File(cgiPathTranslated);

    // Only an existing file that is not a directory is executed; anything else gets 404.
    if (!f.exists() || f.isDirectory()) {
      response.sendError(response.SC_NOT_FOUND);
      return;
    }

    // Every header but Content-Length, Content-Type and Proxy becomes HTTP_<NAME>, e.g. 'User-Agent'
    // gives HTTP_USER_AGENT. The first two are passed as CONTENT_LENGTH and CONTENT_TYPE instead.
    while (env.hasMoreElements()) {
      String name = (String) env.nextElement();
      if (!name.equalsIgnoreCase("Content-Length")
          && !name.equalsIgnoreCase("Content-Type")
          && !name.equalsIgnoreCase("Proxy")) {
        envs.add("HTTP_" + name.replace('-', '_').toUpperCase() + '='
            + request.getHeader(name));
      }
    }

    // When path info is left over but has no translation, PATH_TRANSLATED falls back to the script
    // file path.
    if (pathTranslated == null && pathInfo != null
        && pathInfo.length() > 0) {
      pathTranslated = cgiPathTranslated;
    }

    if (contentType != null)
      envs.add("CONTENT_TYPE=" + contentType);

    if (queryString != null)
      envs.add("QUERY_STRING=" + queryString);

    if (remoteUser != null)
      envs.add("REMOTE_USER=" + remoteUser);

    if (pathInfo != null)
      envs.add("PATH_INFO=" + pathInfo);

    if (pathTranslated != null)
      envs.add("PATH_TRANSLATED=" + pathTranslated);

    // Makes SCRIPT_NAME the full URL path of the script, e.g. '/cgi' + '/tools/run.pl'.
    if (hasPathInfo)
      scriptName = request.getServletPath() + scriptName;

    envs.add("SERVER_SOFTWARE=" + this.context.getServerInfo());
    envs.add("SERVER_NAME=" + request.getServerName());
    envs.add("SERVER_PORT=" + request.getServerPort());
    envs.add("SERVER_PROTOCOL=" + request.getProtocol());
    envs.add("GATEWAY_INTERFACE=" + CGI_SPECIFICATION);

    envs.add("DOCUMENT_ROOT=" + this.context.getRealPath(""));
    envs.add("REQUEST_METHOD=" + contentMethod);
    envs.add("REMOTE_HOST=" + request.getRemoteHost());
    envs.add("REMOTE_ADDR=" + request.getRemoteAddr());
    envs.add("SCRIPT_NAME=" + scriptName);

    // SCRIPT_FILENAME is the script file that was found.
    envs
        .add("SCRIPT_FILENAME=" + cgiPathTranslated);

    // REQUEST_URI is the context-relative uri with the query string re-attached.
    envs
        .add("REQUEST_URI="
            + ((queryString == null) ? uri : (uri + '?' + queryString)));
    // CONTENT_LENGTH is left out when the length is unknown (-1) or zero.
    int contentLength = request.getContentLength();
    if (contentLength > 0)
      envs.add("CONTENT_LENGTH=" + contentLength);

    Process process;

    try {
      // Configured entries are appended after the request-derived ones, not merged with them by
      // name.
      String[] toEnv = new String[envs.size()
          + ((environment == null) ? 0 : environment.length)];
      envs.toArray(toEnv);

      if (environment != null) {
        // Add our own environments
        System.arraycopy(environment, 0, toEnv, envs.size(),
            environment.length);
      }

      // The working directory is the script's parent directory. A path without a platform
      // separator throws here, which ends in the 500 response below.
      String parent = cgiPathTranslated.substring(0, cgiPathTranslated
          .lastIndexOf(File.separatorChar));

      process = startProcess(
          (interpreter == null) ? (new String[] { cgiPathTranslated })
              : (new String[] { interpreter, cgiPathTranslated }), toEnv,
          parent);
    } catch (Exception ex) {
      // Any launch failure returns 500. The message names the exception for a direct launch, or
      // the interpreter when one is configured.
      if (interpreter == null)
        response.sendError(
            500,
            "Unable to execute the file (" + ex.getClass().getName()
                + ": " + ex.getMessage() + ")");
      else
        response.sendError(500,
            "Could not find/launch the interpreter, searched for \""
                + interpreter + '"');

      return;
    }

    InputStream cgiIn = process.getInputStream();
    InputStream cgiErr = process.getErrorStream();
    OutputStream cgiOut = process.getOutputStream();
    byte[] bytes = new byte[1024];
    int read;
    ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
    // Stderr is drained on its own thread into memory, so a script writing a lot to stderr cannot
    // block while stdout is read.
    Thread errReader = drainInBackground(cgiErr, errBuffer);
    try {
    // copying request input to CGI output

    if (contentMethod.equals("POST") || contentMethod.equals("PUT")) {
      if (debug)
        System.out.println("Post content:");

      // For a DorbevelHttpServletRequest with parsed post data, the re-encoded parameters are
      // written first; other request types throw ClassCastException, which skips this step. The
      // raw request stream is then copied as well.
      try {
        if (((DorbevelHttpServletRequest) request).postData != null) {
          if (debug) {
            System.out
                .println(new String(
                    ((DorbevelHttpServletRequest) request)
                        .getPostData(commaSeparateMultipleValues)));
          }

          // We need to unpack parameters in a POST/PUT CGI script
          cgiOut.write(((DorbevelHttpServletRequest) request)
              .getPostData(commaSeparateMultipleValues));
        }
      } catch (ClassCastException cce) {
      }

      InputStream requestIn = request.getInputStream();

      while ((read = requestIn.read(bytes)) != -1) {
        if (debug)
          System.out.write(bytes, 0, read);

        cgiOut.write(bytes, 0, read);
      }

      if (debug)
        System.out.println();
    }

    // Closing stdin signals end of input to the script, even for methods with no body.
    cgiOut.close();

    // read CGI response headers and apply them
    String line;
    int lb;
    int length = 0;
    // This default holds until the script sends a Content-Type header.
    response.setContentType("text/html");

    String location = null;
    int lines = 0;

    // Header lines are read byte by byte until an empty line or the end of the stream. '\r' is
    // ignored, and bytes past 1024 in a line are dropped.
    while (true) {
      lb = cgiIn.read();

      if (lb == -1)
        break;

      if (lb == '\r' // line break check
      ) {
        // Ignore \r's, let only \n determine whether we're in a
        // new line
        continue;
      } else if (lb == '\n') { // newline, process collected data....
        // if there's no line, we're at the header end
        if (length == 0)
          break;

        // Decoded with the default charset from the bytes buffer, which the body copy later
        // reuses.
        line = new String(bytes, 0, length);
        length = 0;
      } else {
        if (length < 1024) {
          bytes[length++] = (byte) lb;
        }

        continue;
      }

      String header;
      String value;
      int col = line.indexOf(':');

      if (col < 0) {
        // A first line such as 'HTTP/1.0 404 Not Found' sets the status from the text after its
        // first 9 characters, here '404 Not Found'.
        if (lines == 0 && line.length() > 9
            && (line.substring(0, 5).equalsIgnoreCase("http/"))) {
          applyStatus(response, line.substring(9));
        }

        // Header must contain colon
        continue;
      }

      header = line.substring(0, col).trim();
      value = line.substring(col + 1, line.length()).trim();

      // Four headers are applied specially; all others are added, so repeated headers are kept. A
      // non-numeric Content-Length throws NumberFormatException out of service.
      if (header.equalsIgnoreCase("Content-Type"))
        response.setContentType(value);
      else if (header.equalsIgnoreCase("Content-Length"))
        response.setContentLength(Integer.parseInt(value));
      else if (header.equalsIgnoreCase("Location"))
        location = value;
      else if (header.equalsIgnoreCase("Status"))
        applyStatus(response, value);
      else
        response.addHeader(header, value);

      // Only colon headers advance lines, so any 'HTTP/' line seen before the first header is
      // taken as a status line.
      lines++;
    }

    // A Location header turns the response into a redirect, and the script body is not copied.
    if (location != null) {
      response.sendRedirect(location);
      cgiIn.close();
      return;
    }

    OutputStream out = response.getOutputStream();

    read = 0;

    while ((read = cgiIn.read(bytes)) != -1) {
      out.write(bytes, 0, read);
    }

    // Waits for stderr to be fully read before appending it; if interrupted, the flag is restored
    // and only what was buffered so far is written.
    try {
      errReader.join();
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
    }
    errBuffer.writeTo(out);

    out.flush();
    } finally {
      // Runs on every path, including redirects and I/O errors, so the streams are closed and the
      // process is destroyed.
      cgiOut.close();
      cgiIn.close();
      cgiErr.close();
      process.destroy();
    }
  }

  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    context = config.getServletContext();
    interpreter = config.getInitParameter("interpreter");
    root = config.getInitParameter("root");
    // These flags are true only for the value 'true', in any case.
    commaSeparateMultipleValues = "true".equalsIgnoreCase(config
        .getInitParameter("commaSeparateMultipleValues"));
    debug = "true".equalsIgnoreCase(config.getInitParameter("debug"));

    String env = config.getInitParameter("environment");

    if (env != null) {
      List vec = new ArrayList();
      // E.g. 'A=1,B=2' gives two entries, so a value cannot itself contain a comma.
      StringTokenizer st = new StringTokenizer(env, ",");

      while (st.hasMoreTokens()) {
        vec.add(st.nextToken());
      }

      environment = (String[]) vec.toArray(new String[vec.size()]);
    }

    // root is resolved against the application's root directory and made absolute. It stays as
    // given when that directory has no real path or resolution throws IOException.
    if (root != null && context.getRealPath("/") != null) {
      try {
        // Resolve root against the application directory and make it absolute
        root = com.dorbevel.UrlUtil.resolveUrl(
            new File(context.getRealPath("/")).toURL(), root).getFile();
        root = new File(root).getAbsolutePath();
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * With path info, the path resolves under the servlet path's real path, or under root when that
   * is set, where any '..' segment gives null. Without path info, it is the real path of path
   * itself.
   */
  private String translatePath(HttpServletRequest request, String path) {
    if (request.getPathInfo() != null) { // using /servlet/pathinfo, no filename
      if (root == null) {
        return request.getRealPath(request.getServletPath() + path);
      } else {
        if (hasParentSegment(path))
          return null;

        return root + path.replace('/', File.separatorChar);
      }
    } else { // using /filename.so/*, no extra path info
      return request.getRealPath(path);
    }
  }

  private static boolean hasParentSegment(String path) {
    // Splits on both '/' and '\' and trims each segment, so ' .. ' also counts.
    StringTokenizer st = new StringTokenizer(path, "/\\");

    while (st.hasMoreTokens()) {
      if (st.nextToken().trim().equals(".."))
        return true;
    }

    return false;
  }

  private static Thread drainInBackground(final InputStream in,
      final ByteArrayOutputStream buffer) {
    // A copy error just ends the thread, keeping whatever was buffered.
    Thread t = new Thread() {
      public void run() {
        try {
          IOUtils.copyStream(in, buffer);
        } catch (IOException ioe) {
        }
      }
    };
    // A daemon thread cannot keep the JVM alive.
    t.setDaemon(true);
    t.start();
    return t;
  }

  private Process execInDirectory(String[] commandLine, String[] envs, String dir)
      throws IOException, NoSuchMethodException {
    // Starts the command with the given environment and dir as its working directory.
    return Runtime.getRuntime().exec(commandLine, envs, new File(dir));
  }
}
