/*
 * Filter that sets the request attribute stamp and a response header named by its init parameter,
 * then passes both down the chain.
 */
package webexample;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Stamps each request with an attribute and each response with the header its init parameter
 * names.
 */
public class StampFilter implements Filter
{
  private String header;

  public void init(FilterConfig config)
  {
    // Read once at init; every request reuses this header name.
    header = config.getInitParameter("header");
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
  {
    request.setAttribute("stamp", "filtered");
    ((HttpServletResponse) response).setHeader(header, "filtered");
    // Both marks are set before passing on, so the servlet already sees the attribute.
    chain.doFilter(request, response);
  }

  public void destroy()
  {
  }
}
