/*
 * Represents literal template text in a JSP page: writeXml emits it inside a CDATA section, and
 * compile appends its characters to the compiler's static content with pageInfo.language as the
 * charset argument, writing that content out as static text when the node allows it and the buffer
 * has grown past the compiler's static offset.
 */
package com.dorbevel;

import com.dorbevel.server.http.jsp.JSPCompilationException;
import com.dorbevel.util.CharString;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

public class JspTextNode extends ConfigNode {
	private CharString text;
	private boolean flushOnOverflow;

	public void writeXml(PrintWriter out, String indent) {
		out.print(indent + "<jsp:text>");
		out.print("<![CDATA[");
		out.print(this.text.toString());
		out.print("]]>");
		out.println("</jsp:text>");
	}

	public void compile(JspPageCompiler compiler) throws JSPCompilationException {
		try {
			compiler.staticContent.appendWithCharset(this.text.data, this.text.offset, this.text.length, compiler.pageInfo.language);
		} catch (UnsupportedEncodingException e) {
			throw new JSPCompilationException("Character encoding error: " + e.getMessage(), compiler, this);
		}
		if (this.flushOnOverflow && compiler.staticContent.length > compiler.staticOffset)
			compiler.writeStaticText(getLine(), this);
	}

	public JspTextNode(CharString text, boolean flushOnOverflow) {
		this.text = text;
		this.flushOnOverflow = flushOnOverflow;
	}
}
