/*
 * Decorates a ServletRequest by forwarding every interface method unchanged to a held request.
 * Subclasses can override single methods and inherit the rest. The held request can be read or
 * replaced later through getRequest and setRequest.
 */
package javax.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

public class ServletRequestWrapper implements ServletRequest {
    public void setCharacterEncoding(String enc) throws UnsupportedEncodingException {
        __request.setCharacterEncoding(enc);
    }
    public Map getParameterMap() {
    	return __request.getParameterMap();
    }
    public String getParameter(String name) {
        return __request.getParameter(name);
    }

    /**
     * Synchronized on the wrapper, unlike the other forwarders; the wrapped request still decides
     * what repeated calls return.
     */
    public synchronized ServletInputStream getInputStream() throws IOException {
        return __request.getInputStream();
    }

    public synchronized BufferedReader getReader() throws IOException {
        return __request.getReader();
    }

    public String getRealPath(String path) {
        return __request.getRealPath(path);
    }

    public Enumeration getParameterNames() {
        return __request.getParameterNames();
    }

    public String getScheme() {
        return __request.getScheme();
    }

    public String getRemoteAddr() {
        return __request.getRemoteAddr();
    }

    public String getRemoteHost() {
        return __request.getRemoteHost();
    }

    public String getContentType() {
        return __request.getContentType();
    }

    public int getContentLength() {
        return __request.getContentLength();
    }

    public String getProtocol() {
        return __request.getProtocol();
    }

    public String[] getParameterValues(String name) {
        return __request.getParameterValues(name);
    }

    public String getServerName() {
        return __request.getServerName();
    }

    public int getServerPort() {
        return __request.getServerPort();
    }

    public String getCharacterEncoding() {
        return __request.getCharacterEncoding();
    }

    public Object getAttribute(String name) {
        return __request.getAttribute(name);
    }

    public void setAttribute(String name, Object value) {
        __request.setAttribute(name, value);
    }

    public Enumeration getAttributeNames() {
        return __request.getAttributeNames();
    }

    public boolean isSecure() {
        return __request.isSecure();
    }

    public Enumeration getLocales() {
        return __request.getLocales();
    }

    public Locale getLocale() {
        return __request.getLocale();
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return __request.getRequestDispatcher(path);
    }

    public void removeAttribute(String name) {
        __request.removeAttribute(name);
    }

    /**
     * Gives access to the wrapped object, which may itself be another wrapper.
     */
    public ServletRequest getRequest() {
        return __request;
    }

    /**
     * Rejects null with IllegalArgumentException so that later forwarded calls have a target. The
     * constructor performs no such check, so a wrapper built with null fails with
     * NullPointerException on its first forwarded call.
     */
    public void setRequest(ServletRequest req) {
    	if (req == null)
    		throw new IllegalArgumentException("request was null");
        __request = req;
    }

    public ServletRequestWrapper(ServletRequest req) {
        __request = req;
    }

    /**
     * Every forwarding method reads this field at call time, so a request set through setRequest
     * affects all later calls.
     */
    private ServletRequest __request;
}
