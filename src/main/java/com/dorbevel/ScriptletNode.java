/*
 * Holds the raw text of one JSP scriptlet and either hands it to the page compiler as generated
 * code tied to its source line, or writes it back as an escaped jsp:scriptlet XML element.
 */
package com.dorbevel;

import com.dorbevel.util.CharString;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

/**
 *  Describes a scriptlet section in a JSP page.
 */
public class ScriptletNode extends ConfigNode
{
    private CharString scriptletText;

    public void compile(JspPageCompiler compiler)
    {
        CharString contents = (CharString)scriptletText.clone();
        compiler.toAsciiBytes(contents);
        
        // The text is wrapped in a newline plus four tabs and a closing newline, so it starts on
        // its own indented line in the generated source; getLine() passes the scriptlet's source
        // line along with it.
        compiler.addCodeWithLines("\n\t\t\t\t" + contents + '\n', getLine(), false);
    }
    
    
    public void writeXml(PrintWriter out, String prefix) 
    {
        out.println(prefix + "<jsp:scriptlet>" + XMLUtils.escapeXml(scriptletText.toString()) + "</jsp:scriptlet>");
    }
    
    
    public ScriptletNode(CharString text)
    {
        scriptletText = text;
    }
}
