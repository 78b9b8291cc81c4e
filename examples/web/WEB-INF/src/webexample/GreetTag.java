/*
 * Custom JSP tag that prints a greeting for its name attribute and skips its body.
 */
package webexample;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Writes a greeting for its name attribute.
 */
public class GreetTag extends TagSupport
{
  private String name;

  public void setName(String name)
  {
    this.name = name;
  }

  public int doStartTag() throws JspException
  {
    try
    {
      // An unset name prints "Greetings, null!".
      pageContext.getOut().print("Greetings, " + name + "!");
    }
    catch (IOException e)
    {
      throw new JspException(e.getMessage());
    }
    // The tag's body is never evaluated.
    return SKIP_BODY;
  }
}
