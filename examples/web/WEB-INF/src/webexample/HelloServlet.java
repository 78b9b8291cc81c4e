/*
 * Servlet that greets the name parameter with its greeting init parameter, echoes the filter's
 * stamp, the user agent and the previous visitor cookie, then includes another page unless that
 * path points into WEB-INF or META-INF.
 */
package webexample;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Greets the name the request gives, with the greeting of its init parameter, tells the filter's
 * stamp and the visitor's cookie, and includes the page that the include parameter names.
 */
public class HelloServlet extends HttpServlet
{
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    String name = request.getParameter("name");
    Cookie[] cookies = request.getCookies();
    String visitor = null;
    // The cookie is read before the new one is set, so the output shows the previous request's
    // name; a first visit prints "visitor: null".
    for (int i = 0; cookies != null && i < cookies.length; i++)
      if (cookies[i].getName().equals("visitor"))
        visitor = cookies[i].getValue();
    response.addCookie(new Cookie("visitor", name == null ? "guest" : name));
    response.setContentType("text/plain");
    PrintWriter out = response.getWriter();
    out.println(getInitParameter("greeting") + ", " + (name == null ? "world" : name) + "!");
    out.println("stamp: " + request.getAttribute("stamp"));
    out.println("agent: " + request.getHeader("User-Agent"));
    out.println("visitor: " + visitor);
    String include = request.getParameter("include");
    if (include != null && !isProtected(include))
    {
      // Flushes the lines written so far so they come before the included page's output.
      out.flush();
      request.getRequestDispatcher(include).include(request, response);
    }
  }

  private static boolean isProtected(String path)
  {
    // Normalizes before matching: "web-inf\x.jsp" becomes "/WEB-INF/X.JSP/", and wrapping the path
    // in slashes lets a bare "META-INF" match as well.
    String p = "/" + path.replace('\\', '/').replace('?', '/').toUpperCase(Locale.ROOT) + "/";
    return p.contains("/WEB-INF/") || p.contains("/META-INF/");
  }
}
