/*
 * Contract for a custom tag: setters for its page context and parent tag, start and end callbacks
 * that return one of the int codes declared here, and release.
 */
package javax.servlet.jsp.tagext;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public abstract interface Tag {
	public static final int SKIP_BODY = 0;
	public static final int EVAL_BODY_INCLUDE = 1;
	public static final int EVAL_PAGE = 6;
	public static final int SKIP_PAGE = 5;

	public abstract int doStartTag() throws JspException;

	public abstract int doEndTag() throws JspException;

	public abstract Tag getParent();

	public abstract void release();

	public abstract void setPageContext(PageContext pageContext);

	public abstract void setParent(Tag parent);
}
