/*
 * Provides a base tag handler whose lifecycle methods skip the body and continue the page by
 * default, so subclasses override only the steps they need. It keeps the page context and parent
 * tag passed to the setters, a string-keyed value store held in one flat array, and a static
 * search that climbs the chain of parents.
 */
package javax.servlet.jsp.tagext;

import com.dorbevel.util.ObjectPairEnumeration;

import java.io.Serializable;
import java.util.Enumeration;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class TagSupport implements IterationTag, Serializable
{
    protected PageContext pageContext;
    protected String      id;
    private   Tag         parent;
    
    /**
     * Each key sits at an even index and its value at the next odd index, so the length stays
     * even. The array stays null until the first setValue call, and removing the last pair leaves
     * an empty array rather than null.
     */
    private Object[] values;

    public TagSupport() {
    }

    public void release() {
    }

    public void setParent(Tag parent) {
	this.parent = parent;
    }
    
    public int doStartTag() throws JspException {
        return Tag.SKIP_BODY;
    }
    
    public int doAfterBody() throws JspException {
        return Tag.SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        return Tag.EVAL_PAGE;
    }

    public Tag getParent() {
        return this.parent;
    }

    public void setPageContext(PageContext pageContext) {
	this.pageContext = pageContext;
    }

    /**
     * Checks only the key slots. A null result can mean that no such key exists or that the key
     * was stored with a null value.
     */
    public Object getValue(String key) {
        if (this.values == null) {
            return null;
        }
        for (int i = 0; i < this.values.length; i += 2) {
            if (this.values[i].equals(key)) {
                return this.values[i + 1];
            }
        }
        return null;
    }

    /**
     * An existing key is overwritten in place. Otherwise the pair is added at the end of a copy
     * two slots longer, so [a,1] plus setValue("b",2) gives [a,1,b,2].
     */
    public void setValue(String key, Object value) {
        if (this.values != null) {
            for (int i = 0; i < this.values.length; i += 2) {
                if (this.values[i].equals(key)) {
                    this.values[i + 1] = value;
                    return;
                }
            }

            Object grown[] = new Object[this.values.length + 2];
            System.arraycopy(this.values, 0, grown, 0, this.values.length);
            this.values = grown;
        } else {
            this.values = new Object[2];
        }
        // In both branches the last two slots are the new, still empty ones.
        this.values[this.values.length - 2] = key;
        this.values[this.values.length - 1] = value;
    }

    public void removeValue(String key) {
        if (this.values == null) {
            return;
        }
        for (int i = 0; i < this.values.length; i += 2) {
            if (this.values[i].equals(key)) {
                Object shrunk[] = new Object[this.values.length - 2];
                System.arraycopy(this.values, 0, shrunk, 0, i);
                // Removing b at i=2 from [a,1,b,2,c,3] copies [a,1] and then the tail [c,3], which
                // gives [a,1,c,3].
                System.arraycopy(this.values, i + 2, shrunk, i, this.values.length - (i + 2));
                this.values = shrunk;
                // The next pair has shifted into index i, so stepping back two makes the loop
                // check it again, and every duplicate of the key is removed.
                i -= 2;
            }
        }
    }

    public Enumeration getValues() {
        return new ObjectPairEnumeration((this.values == null) ? new Object[0] : this.values);
    }

    /**
     * The search starts at from's parent, not at from itself. It returns the first ancestor whose
     * class is klass or a subtype of it, or null once the chain ends.
     */
    public static final Tag findAncestorWithClass(Tag from, Class klass) {
        Tag tag = from;
        while ((tag = tag.getParent()) != null) {
            if (klass == tag.getClass() || klass.isAssignableFrom(tag.getClass())) {
		return tag;
	    }
        }
        return null;
    }

    public String getId() {
	return this.id;
    } 

    public void setId(String id) {
	this.id = id;
    }
}
