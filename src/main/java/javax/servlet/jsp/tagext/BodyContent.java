/*
 * Abstract JspWriter whose content subclasses expose as a Reader, a String or through writeOut,
 * keeping the enclosing writer it was built over.
 */
package javax.servlet.jsp.tagext;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;

public abstract class BodyContent extends JspWriter {
	private JspWriter enclosingWriter;

	protected BodyContent(JspWriter writer) {
		// Buffer size 256, autoFlush off.
		super(256, false);
		this.enclosingWriter = writer;
	}

	public void clearBody() {
	}

	public abstract Reader getReader();

	public abstract String getString();

	public abstract void writeOut(Writer writer) throws IOException;

	public void flush() throws IOException {
	}

	public JspWriter getEnclosingWriter() {
		return this.enclosingWriter;
	}
}
