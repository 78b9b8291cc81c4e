/*
 * A JspWriter that buffers a tag's body output and remembers the writer it was nested inside.
 */
package javax.servlet.jsp.tagext;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;

public abstract class BodyContent extends JspWriter {
    private JspWriter      enclosingWriter;

    protected BodyContent( JspWriter enclosingWriter ) {
        // Starts with a buffer size of 256 and autoflush off. The empty flush below keeps buffered
        // body text until it is written out.
        super( 256, false );
        this.enclosingWriter = enclosingWriter;
    }

    public abstract String      getString();
    public abstract Reader      getReader();
    public abstract void writeOut( Writer out ) throws IOException;

    public void clearBody(){
    }

    public JspWriter      getEnclosingWriter(){
        return enclosingWriter;
    }

    public void flush() throws IOException {
    }
}
