/*
 * A JspException subtype for tag handler failures, with an optional message.
 */
package javax.servlet.jsp;

public class JspTagException extends javax.servlet.jsp.JspException {
    public JspTagException(){
    }

    public JspTagException( String reason ) {
        super( reason );
    }
}
