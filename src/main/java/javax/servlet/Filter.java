/*
 * Filter contract: init takes a config, doFilter handles one request and its chain, and destroy
 * ends use.
 */
package javax.servlet;

import java.io.IOException;

public interface Filter {
    void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException;

    void init(FilterConfig config) throws ServletException;
    
    void destroy();
}
