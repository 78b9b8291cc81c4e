/*
 * A default tag handler that skips its body and lets the page continue. It keeps a parent, a page
 * context, an id and a small name-value store. The store is a flat Object array of alternating
 * keys and values: it grows by two slots for each new key, shrinks by two for each removal, and
 * getValues hands it to ObjectPairEnumeration.
 */
package javax.servlet.jsp.tagext;

import com.dorbevel.util.ObjectPairEnumeration;

import java.io.Serializable;
import java.util.Enumeration;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class TagSupport implements IterationTag, Serializable {
    protected String id;
    protected PageContext pageContext;
    private Tag parent;
    /**
     * Keys sit at even indexes and each value at the next odd index. The array is null until the
     * first setValue.
     */
    private Object[] values;

    public String getId(){
        return id;
    }

    public void setId( String s ){
        this.id = s;
    }

    public void release(){
    }

    public Object getValue( String k ){
        if ( values == null ) {
            return null;
        }

        // Steps by two so that only key slots are compared.
        for ( int i = 0; i < values.length; i = i + 2 ) {
            if ( values[i].equals( k ) ) {
                return values[i + 1];
            }
        }
        return null;
    }

    public void setValue( String k, Object o ){
        if ( values != null ) {
            for ( int i = 0; i < values.length; i = i + 2 ) {
                if ( values[i].equals( k ) ) {
                    values[i + 1] = o;
                    return;
                }
            }

            // A new key copies the array into one two slots longer and writes the pair at the end.
            // For example, {a,1} followed by setValue(b,2) gives {a,1,b,2}.
            Object[] newValues = new Object[values.length + 2];
            System.arraycopy( values, 0, newValues, 0, values.length );
            values = newValues;
        }
        else {
            values = new Object[2];
        }

        values[values.length - 2] = k;
        values[values.length - 1] = o;
    }

    public Tag getParent(){
        return parent;
    }

    public void setParent( Tag t ){
        this.parent = t;
    }

    /**
     * Starts from the parent, never from the given tag itself, and climbs until a parent is null.
     * The isAssignableFrom test also accepts subclasses and implementations of klass.
     */
    public static final Tag findAncestorWithClass( Tag from, Class klass ){
        while ( true ) {
            from = from.getParent();

            if ( from == null ) {
                return null;
            }

            if ( klass == from.getClass() || klass.isAssignableFrom( from.getClass() ) ) {
                return from;
            }
        }
    }

    public Enumeration getValues() {
        return new ObjectPairEnumeration( values == null ? new Object[0] : values );
    }

    public void removeValue( String k ){
        if ( values == null ) {
            return;
        }

        for ( int i = 0; i < values.length; i = i + 2 ) {
            if ( values[i].equals( k ) ) {
                Object[] newValues = new Object[values.length - 2];
                System.arraycopy( values, 0, newValues, 0, i );
                System.arraycopy( values, i + 2, newValues, i, values.length - (i + 2) );
                values = newValues;
                // Steps back two so the next pass re-checks the pair that moved into slot i, which
                // removes every copy of k. For example, removing a from {a,1,b,2} gives {b,2}, and
                // i returns to 0 to check b.
                i = i - 2;
            }
        }
    }

    /**
     * 0 equals SKIP_BODY, so the body is not evaluated again.
     */
    public int doAfterBody() throws JspException {
        return 0;
    }

    public int doEndTag() throws JspException {
        return Tag.EVAL_PAGE;
    }

    /**
     * By default the body is skipped, and the page then continues.
     */
    public int doStartTag() throws JspException {
        return Tag.SKIP_BODY;
    }

    public void setPageContext( PageContext pageContext ){
        this.pageContext = pageContext;
    }
}
