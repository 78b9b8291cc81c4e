/*
 * Records one include directive: the page compiler it belongs to, the included name and the start
 * and end lines, which toString prints as "include name, start-end".
 */
package com.dorbevel;

/**
 * Wrapper class for include directive
 */
public class IncludeDirective
{
	public JspPageCompiler file;
	public String         name;
	public int            startLine;
	public int            endLine;
	
	public String toString()
	{
		return "include "+name+", "+startLine+"-"+endLine;
	}
	
	public IncludeDirective(JspPageCompiler file, String name, int startLine, int endLine)
	{
		this.file      = file;
		this.name      = name;
		this.startLine = startLine;
		this.endLine   = endLine;
	}

}
