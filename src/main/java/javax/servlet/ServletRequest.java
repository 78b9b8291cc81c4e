/*
 * Declares access to an incoming request's parameters, body streams, content details, connection
 * and server details, and locales, plus a per-request attribute map and a dispatcher lookup by
 * path.
 */
package javax.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

public interface ServletRequest {
    Object getAttribute(String name);

    Enumeration getAttributeNames();

    /**
     * The only declared way to change how the body is decoded; it may throw
     * UnsupportedEncodingException for an unknown encoding name.
     */
    void setCharacterEncoding( String enc) throws UnsupportedEncodingException;

    Map getParameterMap();

    String getCharacterEncoding();

    int getContentLength();

    String getContentType();

    ServletInputStream getInputStream() throws IOException;

    String getParameter(String name);

    Enumeration getParameterNames();

    /**
     * Returns every value of a repeated parameter as an array, where getParameter returns a single
     * String.
     */
    String[] getParameterValues(String name);

    String getProtocol();

    String getScheme();

    String getServerName();

    int getServerPort();

    BufferedReader getReader() throws IOException;

    String getRemoteAddr();

    String getRemoteHost();

    void setAttribute(String name, Object value);

    String getRealPath(String path);

    Locale getLocale();

    Enumeration getLocales();

    boolean isSecure();

    RequestDispatcher getRequestDispatcher(String path);

    void removeAttribute(String name);
}
