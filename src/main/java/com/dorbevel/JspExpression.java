/*
 * A JSP expression node that writes itself as an escaped jsp:expression XML element and compiles
 * into an out.print call in the page's service body.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

public class JspExpression extends ConfigNode
{
    private CharString expression;

    public void writeXml(PrintWriter pw, String indent)
    {
        pw.println(indent + "<jsp:expression>" +
                   XMLUtils.escapeXml(expression.toString()) +
                   "</jsp:expression>");
    }

    public void compile(JspPageCompiler page)
    {
        // The ASCII conversion is applied to a clone, not to the stored expression that writeXml
        // reads.
        CharString expression = (CharString)this.expression.clone();
        page.toAsciiBytes(expression);

        page.serviceBody.append("\t\t\tout.print(");
        // The generated call spans three lines (out.print(, the expression, then the closing
        // parenthesis), and getLine() is passed so the code is tied to the JSP source line.
        page.addCodeWithLines("\n\t\t\t\t" + expression + "\n",
                              getLine(), false);
        page.serviceBody.append("\t\t\t);\n");
    }

    public JspExpression(CharString expression)
    {
        this.expression = expression;
    }
}
