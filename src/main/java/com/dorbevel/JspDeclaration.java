package com.dorbevel;

import com.dorbevel.util.CharString;
import com.dorbevel.xml.XMLUtils;

import java.io.PrintWriter;

/**
* A class to represent the class level declarations in a JSP Page.
* This is responsible both for representing the tag as XML, as 
* well as writing itself into the JSP class.
* 
**/
public class JspDeclaration extends ConfigNode
{
	private CharString code;

	/**
	* Write the declaration as XML.
	**/
	public void writeXml(PrintWriter pw, String indent)
	{
		pw.println(indent + "<jsp:declaration>" +
					XMLUtils.escapeXml(code.toString()) + "</jsp:declaration>");
	}

	/**
	* Write the declaration into the class's code. Since it is class level
	* declaration, it is written in the class level fields area.
	**/
	public void compile(JspPageCompiler page)
	{
		// Works on a copy so toAsciiBytes leaves this node's code as it was for writeXml and later
		// compiles.
		CharString code = (CharString)this.code.clone();
		page.toAsciiBytes(code);
		
		// Declarations go among the class fields, not into the service method.
		page.classFields.append(code);
	}

	public JspDeclaration (CharString code)
	{
		this.code = code;
	}
}
