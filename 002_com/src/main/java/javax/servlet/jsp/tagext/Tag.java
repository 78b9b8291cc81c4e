/*
 * Defines the callbacks and return codes a custom tag handler uses with its page: context and
 * parent wiring, start and end handling, and release.
 */
package javax.servlet.jsp.tagext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public interface Tag {
    /**
     * The body codes 0 and 1 differ from the page codes 5 and 6, so each returned value names one
     * choice.
     */
    public static final int EVAL_BODY_INCLUDE  = 1;
    public static final int EVAL_PAGE                = 6;
    public static final int SKIP_BODY                   = 0;
    public static final int SKIP_PAGE                     = 5;

    public abstract void release();

    public abstract javax.servlet.jsp.tagext.Tag getParent();
    public abstract void setParent( javax.servlet.jsp.tagext.Tag parent );

    public abstract int doEndTag() throws javax.servlet.jsp.JspException;
    public abstract int doStartTag() throws javax.servlet.jsp.JspException;

    public abstract void setPageContext( javax.servlet.jsp.PageContext context );
}
