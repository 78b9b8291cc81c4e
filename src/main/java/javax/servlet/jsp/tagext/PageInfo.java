/*
 * An abstract page source that supplies its content as an InputStream.
 */
package javax.servlet.jsp.tagext;

import java.io.InputStream;

public abstract class PageInfo {
    public abstract InputStream getInputStream();
}
