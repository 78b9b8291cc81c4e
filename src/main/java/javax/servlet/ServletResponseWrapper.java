/*
 * Forwards every ServletResponse method to one stored response, held in a single field that the
 * constructor sets and setResponse can swap later, so a wrapper can be retargeted without being
 * rebuilt.
 */
package javax.servlet;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * Passes each call straight to the wrapped response. Subclasses override only the methods they
 * need to alter.
 */
public class ServletResponseWrapper implements ServletResponse {
    public ServletOutputStream getOutputStream() throws IOException {
        return __response.getOutputStream();
    }

    public void setContentLength(int length) {
        __response.setContentLength(length);
    }

    public void setContentType(String type) {
        __response.setContentType(type);
    }

    public String getCharacterEncoding() {
        return __response.getCharacterEncoding();
    }

    /**
     * Writes through the returned writer or stream go straight to the wrapped response and skip
     * this wrapper unless a subclass overrides these methods.
     */
    public PrintWriter getWriter() throws IOException {
        return __response.getWriter();
    }

    public boolean isCommitted() {
        return __response.isCommitted();
    }

    public void reset() {
        __response.reset();
    }

    public void flushBuffer() throws IOException {
        __response.flushBuffer();
    }

    public void setLocale(Locale locale) {
        __response.setLocale(locale);
    }

    public int getBufferSize() {
        return __response.getBufferSize();
    }

    public void setBufferSize(int size) {
        __response.setBufferSize(size);
    }

    public Locale getLocale() {
        return __response.getLocale();
    }

    public void resetBuffer() {
        __response.resetBuffer();
    }

    /**
     * Returns the last argument given to the constructor or setResponse.
     */
    public ServletResponse getResponse() {
        return __response;
    }

    /**
     * Throws IllegalArgumentException on null. Every later call goes to the new response.
     */
    public void setResponse(ServletResponse response) {
        if (response == null)
            throw new IllegalArgumentException("response was null");
        __response = response;
    }

    /**
     * Unlike setResponse, stores the argument without a null check.
     */
    public ServletResponseWrapper(ServletResponse response) {
        __response = response;
    }

    /**
     * Each forwarding method reads this at call time, so a replacement applies to every later
     * call.
     */
    private ServletResponse __response;
}
