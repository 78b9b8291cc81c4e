/*
 * Holds one process-wide default factory that creates and releases page contexts and reports
 * engine info. The default can be set only while the slot is empty, and any later attempt fails.
 */
package javax.servlet.jsp;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public abstract class JspFactory {
    private static JspFactory      factory;

    public JspFactory(){
    }

    public abstract javax.servlet.jsp.JspEngineInfo getEngineInfo();

    public static javax.servlet.jsp.JspFactory      getDefaultFactory(){
        return factory;
    }

    /**
     * A call throws SecurityException whenever a factory is already stored. A null argument leaves
     * the slot empty, so a later call can still set it.
     */
    public static void setDefaultFactory( javax.servlet.jsp.JspFactory aFactory ) {
        if ( factory != null ) {
            throw new SecurityException( "JspFactory already set" );
        }
        factory = aFactory;
    }

    public abstract void releasePageContext( javax.servlet.jsp.PageContext context );
    public abstract PageContext getPageContext( Servlet servlet, ServletRequest request,
                                                ServletResponse response, String error_page,
                                                boolean need_session, int buffer_size,
                                                boolean autoflush );
}
