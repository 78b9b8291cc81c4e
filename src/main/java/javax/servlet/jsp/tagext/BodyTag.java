/*
 * Extends IterationTag with body-content callbacks; all three EVAL_ constants equal 2, so callers
 * cannot tell them apart.
 */
package javax.servlet.jsp.tagext;

import javax.servlet.jsp.JspException;

public interface BodyTag extends IterationTag {
	int EVAL_BODY_BUFFERED = 2;
	int EVAL_BODY_TAG = 2;
	int EVAL_BODY_AGAIN = 2;

	int doAfterBody() throws JspException;

	void doInitBody() throws JspException;

	void setBodyContent(BodyContent bodyContent);
}
