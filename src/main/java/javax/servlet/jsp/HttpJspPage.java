/*
 * The page contract for HTTP: the page's service method takes typed HTTP request and response
 * objects and may throw IOException or ServletException.
 */
package javax.servlet.jsp;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface HttpJspPage extends JspPage {
    public abstract void _jspService( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException;
}
