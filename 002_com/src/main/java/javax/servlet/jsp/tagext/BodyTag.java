/*
 * Extends the iteration tag contract with callbacks for a buffered tag body.
 */
package javax.servlet.jsp.tagext;

import javax.servlet.jsp.JspException;

public interface BodyTag extends javax.servlet.jsp.tagext.IterationTag {
    /**
     * All three codes share the value 2, so a returned value cannot tell them apart.
     */
    public static final int EVAL_BODY_BUFFERED = 2;
    public static final int EVAL_BODY_TAG = 2;
    public static final int EVAL_BODY_AGAIN      = 2;

    public abstract void doInitBody() throws javax.servlet.jsp.JspException;
    public abstract void setBodyContent( javax.servlet.jsp.tagext.BodyContent body );

    public abstract int doAfterBody() throws javax.servlet.jsp.JspException;
}
